/*
 * Message box with a single OK button. buildContent puts the text in a scroll box that is capped
 * to leave room for the button row, then adds the button under a separator.
 */
package unnamed;

public final class SystemMessageBox extends Box
{
    private String text;

    public SystemMessageBox(String title, String text)
    {
        super(title);
        // A null message is shown as empty text.
        this.text = text == null ? "" : text;
    }

    protected final int buildContent(int width, int height)
    {
        super.buildContent(width, height);
        TextElement textElement = createLabel(text);
        Widget button = new BoxButton(this.width, Strings.getString(Strings.OK), new SystemMessageBoxHandler(this));
        LinearLayout content;
        content = new LinearLayout(this.width);
        content.addChild(textElement);
        content.addChild(new Spacer(this.width, centerY << 1));
        // Cap example: content 500, availableHeight 280 and button 40 give a scroll box 240 high.
        int maxHeight = Math.min(content.getHeight(), availableHeight - button.getHeight());
        int boxHeight = maxHeight;
        ScrollBar scrollbox = new ScrollBar(this.width, boxHeight);
        scrollbox.setOffset(0, this.height);
        scrollbox.addChild(content);
        addChild(scrollbox);
        this.height += scrollbox.getHeight();
        Widget separator = new Separator(button.getWidth(), button.getHeight());
        separator.addChild(button);
        separator.setOffset(0, this.height);
        addChild(separator);
        this.height += separator.getHeight();
        // Integer ratio of width to the final height.
        return this.width / this.height;
    }

    public final String toString()
    {
        // Fixed name returned when the box is turned into a string.
        return "systemmsgbox";
    }

    public final void onExit()
    {
    }
}
