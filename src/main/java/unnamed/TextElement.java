package unnamed;

/** A widget that shows a TextBlock; its size is the laid-out text's (the full width for centred text). */
public class TextElement extends Widget {
	public TextBlock content;

	public TextElement(final TextBlock block) {
		// Centred text takes the full maxWidth, so its lines centre inside this widget.
		super(block.getAreaWidth(), block.getHeight());
		this.content = block;
	}

	/** Text wrapped to width (-1: one line per '\n'), with the TextBlock anchor. */
	public TextElement(final TextRenderer font, final int width, final String text, final int anchor) {
		this(new TextBlock(text, font, width, anchor));
	}

	public TextElement(final TextRenderer font, final int width, final String text) {
		this(font, width, text, 0);
	}

	public void draw(final GraphicsState r) {
		r.drawItem(this.content);
	}
}
