package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/** A Graphics with a stack of translations and a stack of clips, through which the widgets draw. */
public final class GraphicsState {
	public Graphics graphics;
	/**
	 * Every push needs a pop in reverse order; a pop on an empty stack throws EmptyStackException.
	 */
	private final Stack translations = new Stack();
	private final Stack clips = new Stack();

	public GraphicsState(final Graphics g) {
		this.graphics = g;
	}

	public final void pushTranslate(final int x, final int y) {
		// Graphics.translate is cumulative, so each pop undoes only its own shift.
		this.translations.push(new int[] { x, y });
		this.graphics.translate(x, y);
	}

	public final void popTranslate() {
		final int[] t = (int[]) this.translations.pop();
		this.graphics.translate(-t[0], -t[1]);
	}

	/** Narrows the clip to the rectangle (within the current clip); popClip restores it. */
	public final void pushClip(final int x, final int y, final int w, final int h) {
		final Graphics g = this.graphics;
		// Clip values are relative to the current translation, so popClip must run under the same
		// translation as its pushClip.
		this.clips.push(new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
		g.clipRect(x, y, w, h);
	}

	public final void popClip() {
		final int[] c = (int[]) this.clips.pop();
		this.graphics.setClip(c[0], c[1], c[2], c[3]);
	}

	/** Sets the colour (0xAARRGGBB; the alpha is dropped). */
	public final void setColor(final int argb) {
		// 0x80FF0000 is drawn as 0xFF0000.
		this.graphics.setColor(argb & 0xffffff);
	}

	public final void fillRow(final int y, final int w, final int h) {
		// Fills from x 0 of the current translation.
		this.graphics.fillRect(0, y, w, h);
	}

	public final void drawDrawable(final GameImage img, final int x, final int y) {
		img.draw(this.graphics, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a widget at its offset. */
	public final void drawItem(final Widget w) {
		this.drawItemAt(w, w.getX(), w.getY());
	}

	public final void drawItemAt(final Widget w, final int x, final int y) {
		this.pushTranslate(x, y);
		w.draw(this);
		this.popTranslate();
	}

	/**
	 * Drawn at the current origin; the block's own position is not applied.
	 */
	public final void drawItem(final TextBlock b) {
		b.draw(this);
	}

	public final void drawItemAt(final TextBlock b, final int x, final int y) {
		this.pushTranslate(x, y);
		b.draw(this);
		this.popTranslate();
	}
}
