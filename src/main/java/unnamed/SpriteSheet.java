package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing helpers over CardFactory's sprite table (MIDP anchors). */
public final class SpriteSheet {
	private SpriteSheet() {
	}

	public static int getFrameWidth(final int id, final int frame) {
		return CardFactory.frames(id)[frame].getWidth();
	}

	public static int getFrameHeight(final int id, final int frame) {
		return CardFactory.frames(id)[frame].getHeight();
	}

	/** Draws a frame with its top-left corner at x, y. */
	public static void drawFrame(final Graphics g, final int x, final int y, final int id, final int frame) {
		g.drawImage(CardFactory.frames(id)[frame], x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws frame 0 at x, y with the anchor. */
	public static void drawAligned(final Graphics g, final int x, final int y, final int id, final int anchor) {
		g.drawImage(CardFactory.frames(id)[0], x, y, anchor);
	}

	/** Repeats frame 0 over [0, width) at y; the anchor's vertical part places it (TOP, VCENTER, BOTTOM). */
	public static void tileRow(final GraphicsState r, final int id, final int y, final int width, final int anchor) {
		final Image img = CardFactory.frames(id)[0];
		final int h = img.getHeight();
		int top = y;
		if ((anchor & Graphics.BOTTOM) != 0) {
			top -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			top -= h >> 1;
		}
		r.pushClip(0, top, width, h);
		for (int x = 0; x < width; x += img.getWidth()) {
			r.graphics.drawImage(img, x, top, Graphics.TOP | Graphics.LEFT);
		}
		r.popClip();
	}

	/** Repeats a frame over [y, y + height) at x; the anchor's horizontal part places it (LEFT, HCENTER, RIGHT). */
	public static void tileArea(final GraphicsState r, final int id, final int frame, final int x, final int y,
			final int height, final int anchor) {
		final Image img = CardFactory.frames(id)[frame];
		final int w = img.getWidth();
		int left = x;
		if ((anchor & Graphics.RIGHT) != 0) {
			left -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			left -= w >> 1;
		}
		r.pushClip(left, y, w, height);
		for (int top = y; top < y + height; top += img.getHeight()) {
			r.graphics.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
		}
		r.popClip();
	}

	/** Fills [0, w) x [0, h) with the background tile, sprite 0. */
	public static void tileRegion(final GraphicsState r, final int w, final int h) {
		final Image img = CardFactory.frames(0)[0];
		r.pushClip(0, 0, w, h);
		for (int y = 0; y < h; y += img.getHeight()) {
			for (int x = 0; x < w; x += img.getWidth()) {
				r.graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		r.popClip();
	}
}
