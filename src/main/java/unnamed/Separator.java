/*
 * Draws a horizontal divider at half its height, with pieces at the left edge and the right edge
 * and one piece tiled across the width, then draws its children. It counts as visible only while
 * its location is enabled.
 */
package unnamed;

public final class Separator extends Widget {
	public Separator(final int width, final int height) {
		super(width, height);
	}

	public final boolean isVisible() {
		return this.location.enabled;
	}

	public final void draw(final GraphicsState r) {
		// Shifting right by one halves the height and rounds down, so a height of 15 gives 7.
		final int cy = this.height >> 1;
		SpriteSheet.drawAligned(r.graphics, 0, cy, 1, 10);
		SpriteSheet.drawAligned(r.graphics, this.width, cy, 2, 6);
		SpriteSheet.tileRow(r, 3, cy, this.width, 6);
		super.draw(r);
	}
}
