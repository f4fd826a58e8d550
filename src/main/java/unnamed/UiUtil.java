/*
 * Combines a Painter that fills a box's size with static helpers: a point-in-rectangle test,
 * lookup of a button by tag, rendering a painter into a new image, a blank-string check, and
 * integer percentage conversions both ways.
 */
package unnamed;

public final class UiUtil implements Painter {
	private Box box;

	UiUtil(final Box box) {
		this.box = box;
	}

	public final void paint(final GraphicsState r) {
		SpriteSheet.tileRegion(r, this.box.width, this.box.height);
	}

	public UiUtil() {
	}

	public static boolean isInsideRect(final int px, final int py, final int rx, final int ry, final int rw,
			final int rh) {
		// The left and top edges are inclusive and the right and bottom edges exclusive: with rx
		// 10 and rw 5, px 14 is inside but 15 is not.
		if (px >= rx && py >= ry && px < rx + rw) {
			if (py < ry + rh) {
				return true;
			}
		}
		return false;
	}

	public static Button findItem(final String key, final Button[] items) {
		Button result = null;
		if (items == null) {
			return null;
		}
		for (int i = 0; i < items.length; ++i) {
			// The first matching tag wins, and a null tag simply does not match.
			if (key.equals(items[i].tag)) {
				result = items[i];
				break;
			}
		}
		return result;
	}

	public static GameImage renderToImage(final int width, final int height, final Painter painter) {
		final GameImage image = GameImage.createBlank(width, height);
		// The painter draws through the blank image's Graphics, so what it draws becomes the
		// image's pixels.
		painter.paint(new GraphicsState(image.getGraphics()));
		return image;
	}

	public static boolean isBlank(final String text) {
		boolean result = false;
		if (text == null) {
			result = true;
		} else if (text.length() == 0) {
			result = true;
		}
		return result;
	}

	public static int percent(final int max, final int value) {
		if (max == 0) {
			return 0;
		}
		// The float result is truncated toward zero and the mask clears the sign bit: max 200 and
		// value 50 give 25.
		return (int) ((float) value / max * 100.0f) & Integer.MAX_VALUE;
	}

	public static int inversePercent(final int max, final int percent) {
		if (percent == 0) {
			return 0;
		}
		// Divides max by 100/percent in float: max 200 and percent 25 give 200 / 4 = 50. A percent
		// of 0 returns 0 before any division.
		return (int) (max / (100.0f / percent)) & Integer.MAX_VALUE;
	}
}
