package unnamed;

/**
 * Modal option selector menu.
 * Displays a list of options with optional title and pre-selected index.
 */
public final class OptionMenu extends Box {

    /** Menu title. */
    private String title;

    /** Available options. */
    private String[] items;

    /** Pre-selected option index. */
    private int selectedIndex;

    /**
     * Creates an option menu.
     *
     * @param title box title
     * @param headline headline text (shown above options)
     * @param items array of option strings
     * @param selectedIndex index of pre-selected option, or -2 to pick the only option
     */
    public OptionMenu(String title, String headline, String[] items, int selectedIndex) {
        super(title);
        // A null headline becomes an empty title.
        String headline2 = headline == null ? "" : headline;
        this.title = headline2;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Called when menu is exited.
     * Removes listener 3.
     */
    public final void onExit() {
        LoadCallback.pop(3);
    }

    public final void onTap(int x, int y) {
    }

    /**
     * Returns whether menu is visible.
     *
     * @return true if visible
     */
    public final boolean isVisible() {
        return location.visible;
    }

    /**
     * Positions menu to fill viewport.
     *
     * @param newWidth new working area width
     * @param newHeight new working area height
     */
    public final void onResize(int newWidth, int newHeight) {
        setSize(newWidth, newHeight);
    }

    /**
     * Builds menu layout with option buttons and title.
     */
    protected final int buildContent(int y, int flags) {
        super.buildContent(y, flags);
        TextElement titleLabel = createLabel(title);
        LinearLayout buttonRow = null;
        Object target = null;
        int highlight;
        if (selectedIndex == -2) {
            // With -2, an option is highlighted only when there is exactly one; otherwise -1
            // matches no button.
            highlight = items.length == 1 ? 0 : -1;
        } else {
            highlight = selectedIndex;
        }
        int i;
        int rLen = items.length;
        for (i = 0; i < rLen; i++) {
            String itmTxt = items[i];
            int itmIdx = i;
            BoxButton button = new BoxButton(width, itmTxt, new OptionSelector(itmIdx, this, i == highlight));
            if (buttonRow == null) {
                // The row takes its height from the first button. items must hold at least one
                // entry, because buttonRow is only created here and is used below.
                buttonRow = new LinearLayout(0, 0, width, button.getHeight(), 0, 1);

            }
            buttonRow.addChild(button);
        }
        Separator divider;
        LinearLayout contentArea = new LinearLayout(width);
        contentArea.addChild(titleLabel);
        // Spacer height is twice centerY.
        contentArea.addChild(new Spacer(width, centerY << 1));
        // The title area is capped so the button row still fits in availableHeight; longer titles
        // scroll inside the ScrollBar.
        int topHeight = Math.min(contentArea.getHeight(), availableHeight - buttonRow.getHeight());
        ScrollBar scrollBar = new ScrollBar(width, topHeight);
        // Children are stacked by placing each one at the running height and then adding its
        // height.
        scrollBar.setOffset(0, height);
        scrollBar.addChild(contentArea);
        addChild(scrollBar);
        height += scrollBar.getHeight();
        divider = new Separator(buttonRow.getWidth(), buttonRow.getHeight());
        divider.addChild(buttonRow);
        divider.setOffset(0, height);
        addChild(divider);
        height += divider.getHeight();
        return width / height;
    }
}
