/*
 * A base widget that paints a three-part strip along its top: a left cap, a middle image repeated
 * across, and a right cap. It uses its own skin if one is set, otherwise the shared default, and
 * only row 0 is drawn. The default rows start as null, so nothing is painted until setDefaultSkin
 * supplies images.
 */
package unnamed;

public abstract class SkinnedWidget extends Widget implements Resizable, LayoutItem {
	private static GameImage[][] defaultSkin;
	private GameImage[][] skin;

	public static void setDefaultSkin(final GameImage[][] skinData) {
		SkinnedWidget.defaultSkin = skinData;
	}

	protected final void setSkin(final GameImage[][] value) {
		this.skin = value;
	}

	public final void draw(final GraphicsState r) {
		GameImage[] skinRow;
		if (this.skin != null) {
			skinRow = this.skin[0];
		} else {
			skinRow = SkinnedWidget.defaultSkin[0];
		}
		if (skinRow != null) {
			int left = skinRow[0].getWidth();
			// right is the x where the right cap starts, so the cap ends flush with the widget's
			// width.
			final int right = this.width - skinRow[2].getWidth();
			final int rowH = skinRow[0].getHeight();
			r.drawDrawable(skinRow[0], 0, 0);
			// The clip keeps the last middle tile from spilling under the right cap. With caps 4
			// px wide, a width of 50 and a 10 px tile, tiles start at 4, 14, 24, 34 and 44, and
			// the last one is cut at 46.
			r.pushClip(left, 0, right - left, rowH);
			while (left < right) {
				r.drawDrawable(skinRow[1], left, 0);
				left += skinRow[1].getWidth();
			}
			r.popClip();
			r.drawDrawable(skinRow[2], right, 0);
		}
		// The strip is painted before the base drawing, so whatever the base draws lands on top of
		// it.
		super.draw(r);
	}

	public final void setSize(final int w, final int h) {
		super.setSize(w, h);
	}

	public SkinnedWidget(final int width, final int height) {
		super(width, height);
		this.skin = null;
	}

	public final boolean isVisible() {
		return super.location.enabled;
	}

	static {
		SkinnedWidget.defaultSkin = new GameImage[][] { null, null, null };
	}
}
