package unnamed;

import java.util.Vector;

/**
 * Text laid out in lines of a TextRenderer: wrapped at spaces to maxWidth (no wrapping when maxWidth <= 0)
 * and broken at '\n'. Drawn at (x, y); anchor bits: 64 centres each line horizontally in maxWidth (in the
 * widest line when maxWidth <= 0), 32 centres the lines vertically in maxHeight; otherwise lines are left-aligned
 * from the top.
 */
public final class TextBlock {
	public String text;
	public int maxWidth;
	public int maxHeight;
	private final TextRenderer font;
	private final int x;
	private final int y;
	private final int anchor;
	private final boolean boxed;
	private Vector lines;
	private int width;
	private int height;

	public TextBlock(final String text, final TextRenderer font, final int x, final int y, final int w, final int h,
			final int anchor) {
		this.text = text;
		this.font = font;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		this.boxed = true;
		this.setMaxSize(w, h);
	}

	public TextBlock(final String text, final TextRenderer font, final int w, final int anchor) {
		this.text = text;
		this.font = font;
		this.x = 0;
		this.y = 0;
		this.anchor = anchor;
		this.boxed = false;
		// maxHeight -1 turns off vertical centring, which needs maxHeight > 0.
		this.setMaxSize(w, -1);
	}

	/** The height of text wrapped to width. */
	public static int measureHeight(final String text, final TextRenderer font, final int width) {
		return new TextBlock(text, font, width, 0).getHeight();
	}

	/** Width of the widest line. */
	public final int getWidth() {
		return this.width;
	}

	/** Height of all lines. */
	public final int getHeight() {
		return this.height;
	}

	/** Sets the box and lays out text again. */
	public final void setMaxSize(final int w, final int h) {
		this.maxWidth = w;
		this.maxHeight = h;
		this.lines = new Vector();
		this.width = 0;
		// Null text lays out as one empty line, so the height is still one line.
		final String t = this.text == null ? "" : this.text;
		int start = 0;
		while (true) {
			final int nl = t.indexOf('\n', start);
			this.wrap(nl < 0 ? t.substring(start) : t.substring(start, nl));
			if (nl < 0) {
				break;
			}
			start = nl + 1;
		}
		// Height counts whole lines: 3 lines of a 12-pixel font give 36.
		this.height = this.lines.size() * this.font.font.getHeight();
	}

	private void wrap(final String para) {
		String line = "";
		int i = 0;
		// do-while, so an empty paragraph still adds one empty line.
		do {
			final int sp = para.indexOf(' ', i);
			final String word = sp < 0 ? para.substring(i) : para.substring(i, sp);
			i = sp < 0 ? para.length() : sp + 1;
			final String joined = line.length() == 0 ? word : line + " " + word;
			// The first word of a line never moves, so a word wider than maxWidth stands alone on
			// its line unbroken.
			if (this.maxWidth > 0 && line.length() > 0 && this.font.measure(joined) > this.maxWidth) {
				this.addLine(line);
				line = word;
			} else {
				line = joined;
			}
		} while (i < para.length());
		this.addLine(line);
	}

	private void addLine(final String line) {
		this.lines.addElement(line);
		this.width = Math.max(this.width, this.font.measure(line));
	}

	/** The width the lines are aligned in. */
	final int getAreaWidth() {
		// Boxed or centred text with a set width aligns in maxWidth; otherwise in the widest line.
		return (this.boxed || (this.anchor & 64) != 0) && this.maxWidth > 0 ? this.maxWidth : this.width;
	}

	public final void draw(final GraphicsState r) {
		final int areaW = this.getAreaWidth();
		int top = this.y;
		if ((this.anchor & 32) != 0 && this.maxHeight > 0) {
			// maxHeight 100, height 60: top moves down 20; text taller than the box starts above
			// y.
			top += (this.maxHeight - this.height) >> 1;
		}
		final int lineH = this.font.font.getHeight();
		for (int i = 0; i < this.lines.size(); ++i) {
			final String line = (String) this.lines.elementAt(i);
			int left = this.x;
			if ((this.anchor & 64) != 0) {
				// areaW 100 and a 40-pixel line: left moves 30.
				left += (areaW - this.font.measure(line)) >> 1;
			}
			this.font.drawString(r.graphics, line, left, top + i * lineH, 0);
		}
	}
}
