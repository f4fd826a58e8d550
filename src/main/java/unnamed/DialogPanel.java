/*
 * Dialog that shows a message above either a single-choice group or a column of check boxes, with
 * up to two buttons. buildContent stacks the text, spacers and choice body in a scroll box that is
 * capped so the button row still fits, then hangs the buttons below a separator. The left button
 * passes the choices to ResultHandler and the right one runs CloseHandler.
 */
package unnamed;

public final class DialogPanel extends Box
{
    private String text;
    private String[] options;
    private String leftLabel;
    private String rightLabel;
    boolean exclusive;

    public DialogPanel(String title, String text, String[] options, boolean exclusive, String leftLabel, String rightLabel)
    {
        super(title);
        // A null message becomes empty, so createLabel gets a string.
        this.text = text == null ? "" : text;
        this.options = options;
        this.exclusive = exclusive;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    protected final int buildContent( int width, int height)
    {
        super.buildContent(width, height);
        TextElement textElement = createLabel(text);
        LinearLayout buttons = new LinearLayout(0, 0, super.width, BoxButton.iconHeight, 0, 1);
        if(leftLabel != null)
            buttons.addChild( new BoxButton(super.width, leftLabel, new ResultHandler( this, options.length, this)));
        if(rightLabel != null)
            buttons.addChild(new BoxButton(super.width, rightLabel, new CloseHandler(this)));
        Widget body;
        if(exclusive)
        {
            body = new ChoiceGroup2(options);
        } else
        {
            CheckBox flags[] = new CheckBox[options.length];
            int maxWidth = 0;
            for(int j = 0; j < options.length; j++)
            {
                flags[j] = new CheckBox(options[j]);
                // Tracking the widest box makes the column wide enough for every label.
                maxWidth = Math.max(flags[j].getWidth(), maxWidth);
            }

            LinearLayout linearLayout1 = new LinearLayout(maxWidth);
            for(int k = 0; k < flags.length; k++)
                linearLayout1.addChild(flags[k]);
            body = linearLayout1;
        }
        LinearLayout content;
        content = new LinearLayout(super.width);
        content.addChild(textElement);
        content.addChild(new Spacer(super.width, centerY));
        content.addChild(body);
        content.addChild(new Spacer(super.width, centerY << 1));
        // Caps the scroll area so the buttons still fit: content 400, available 300 and buttons 40
        // give 260.
        int scrollHeight = Math.min( content.getHeight(), super.availableHeight - buttons.getHeight());
        ScrollBar scrollbox = new ScrollBar(super.width, scrollHeight);
        // Each part is placed at the height used so far, and the height then grows by that part.
        scrollbox.setOffset(0, this.height);
        scrollbox.addChild(content);
        addChild( scrollbox);
        this.height += scrollbox.getHeight();
        Widget separator = new Separator( buttons.getWidth(), buttons.getHeight());
        separator.addChild(buttons);
        separator.setOffset(0, this.height);
        addChild(separator);
        this.height += separator.getHeight();
        // Integer division of width by the final height, so 240 / 300 gives 0.
        return super.width / this.height;
    }

    public final boolean isVisible()
    {
        return location.visible;
    }

    public final void onTap(int x, int y)
    {
    }

    public final void onResize(int width, int height)
    {
        setSize(width, height);
    }

    public final void onExit()
    {
        LoadCallback.pop(4);
    }
}
