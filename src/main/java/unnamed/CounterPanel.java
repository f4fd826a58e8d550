package unnamed;

/**
 * Counter display panel.
 * Shows an icon with a blinking numeric label.
 */
public final class CounterPanel extends Panel implements Resizable, LayoutItem {

    /** Whether the number is shown. */
    private boolean countdownOn;

    /** Display state. */
    private int x;
    private int y;
    private int labelWidth;
    private int labelHeight;

    /** Counter icon. */
    private CardFactory icon;

    /** Label with the value. */
    private TextElement label;

    /**
     * Creates a counter panel with the given initial value.
     *
     * @param value initial count value (if != 0, the number is shown)
     */
    public CounterPanel(int value) {
        this.countdownOn = false;
        this.icon = CardFactory.get(26, 0);
        setSize(icon.getWidth(), icon.getHeight());
        this.countdownOn = value != 0;
        this.labelWidth = SpriteSheet.getFrameWidth(27, 0);
        this.labelHeight = SpriteSheet.getFrameHeight(27, 0);
        // The label box fills the bottom right corner of the icon.
        this.x = width - labelWidth;
        this.y = height - labelHeight;
        TextRenderer renderer = ResourceCache.load(FontSizes.fontPath());
        this.label = new TextElement(renderer, labelWidth, new StringBuffer().append("").append(value).toString());

        // The label is aligned on the centre point of that box.
        this.label.alignTo(x + (labelWidth >> 1), y + (labelHeight >> 1), 9);

        // The visible field starts false; isVisible reads location.visible instead, which Panel's
        // constructor already cleared through disable.
        this.visible = false;
    }

    /**
     * Draws the counter with icon and optional label.
     *
     * @param g graphics sink for the panel
     */
    public final void draw(GraphicsState g) {
        int blinkPhase;
        // Blinks with a period of 1250 Clock.time units: the frame and label show for phases 501
        // to 1249 and hide for the rest.
        blinkPhase = (int) Clock.time % 1250;
        icon.draw(g.graphics, 0, 0, 20);
        if (countdownOn && blinkPhase > 500) {
            SpriteSheet.drawFrame(g.graphics, x, y, 27, 0);
            g.drawItem(label);
        }
    }

    /**
     * Handles counter events.
     *
     * @param evt event to process
     * @return always false
     */
    public final boolean handleEvent(Event evt) {
        // Type 2 is the release type PanelManager sends when the pointer is not held.
        if (evt.type == 2) {
            LoadCallback.fire(1);
        }
        return false;
    }

    /**
     * Returns whether counter is visible.
     *
     * @return true if visible
     */
    public final boolean isVisible() {
        return location.visible;
    }

    /**
     * Called when counter is exited.
     * Fires and removes listener 2.
     */
    public final void onExit() {
        // Fires before pop so listener 2 still receives the call.
        LoadCallback.fire(2);
        LoadCallback.pop(2);
    }

    public final void onTap(int widthS, int heightS) {
    }

    public final void onResize(int newWidth, int newHeight) {
    }
}
