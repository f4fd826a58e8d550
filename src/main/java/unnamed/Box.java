/*
 * Abstract framed panel that measures its border padding from sprite frames, lays out an optional
 * small-font label above its content, and draws a cached content image surrounded by tiled edge
 * and corner sprites. setSize drops the cached image and calls buildContent. When that returns
 * more than 2, it rebuilds with the width fixed at three times the height, then centers the box.
 * The size and position getters add the padding, so the outer size and position include the
 * border.
 */
package unnamed;

public abstract class Box extends Panel {
	private int padX;
	private int padY;
	private int padBottom;
	private String label;
	private GameImage image;
	private int contentWidth;
	public final int centerY;
	public int availableHeight;

	public Box(String label) {
		this.image = null;
		this.padX = SpriteSheet.getFrameWidth(9, 0);
		this.padY = SpriteSheet.getFrameHeight(8, 0);
		this.padBottom = SpriteSheet.getFrameHeight(11, 0);
		this.centerY = this.padY >> 1;
		this.label = label;
	}

	public void onTap(final int width, final int height) {
	}

	public boolean isVisible() {
		return this.location.enabled;
	}

	public void onResize(final int w, final int h) {
		this.setSize(w, h);
	}

	public final void setSize(final int w, final int h) {
		this.image = null;
		final int result = this.buildContent(w, h);
		final int newW = w;
		final int totalH = h;
		final Box box = this;
		// The base buildContent returns 1, so only a subclass can take this branch; passing -1
		// keeps buildContent from overwriting contentWidth.
		if (result > 2) {
			box.contentWidth = 3 * box.height;
			box.buildContent(-1, totalH);
		}
		// Flags 9 (bits 1 and 8) center the box on the middle of the given area.
		box.alignTo(newW >> 1, totalH >> 1, 9);
	}

	protected int buildContent(final int w, final int h) {
		final TextRenderer labelFont = ResourceCache.load(FontSizes.small());
		if (w != -1) {
			// Example: w 200 with padX 8 gives a content width of 200 - 40 = 160.
			this.contentWidth = w - this.padX * 5;
		}
		this.availableHeight = h - (this.padBottom + this.padY * 5);
		this.width = this.contentWidth;
		this.clearChildren();

		if (this.label != null) {
			final TextElement labelBlock = new TextElement(labelFont, this.width, this.label, 10);
			labelBlock.alignTo(this.width >> 1, -(this.padBottom >> 1), 9);
			this.addChild(labelBlock);
		}
		this.height = 0;
		return 1;
	}

	public String toString() {
		return "box";
	}

	public final void draw(final GraphicsState r) {
		// Rendered once and reused until setSize clears it.
		if (this.image == null) {
			this.image = UiUtil.renderToImage(this.width, this.height, new UiUtil(this));
		}
		r.drawDrawable(this.image, 0, 0);
		SpriteSheet.tileRow(r, 11, -this.padBottom, this.width, 20);
		SpriteSheet.tileRow(r, 8, this.height + this.padY, this.width, 36);
		SpriteSheet.tileArea(r, 9, 0, -this.padX, 0, this.height, 20);
		SpriteSheet.tileArea(r, 10, 0, this.width + this.padX, 0, this.height, 24);
		SpriteSheet.drawAligned(r.graphics, 0, -this.padBottom, 6, 24);
		SpriteSheet.drawFrame(r.graphics, this.width, -this.padBottom, 7, 0);
		SpriteSheet.drawAligned(r.graphics, 0, this.height, 4, 24);
		SpriteSheet.drawFrame(r.graphics, this.width, this.height, 5, 0);
		// Children draw last, on top of the cached image and the border.
		super.draw(r);
	}

	public final TextElement createLabel(final String text) {
		final TextRenderer labelFont = ResourceCache.load(FontSizes.medium());
		return new TextElement(labelFont, this.width, text, 96);
	}

	public final int getWidth() {
		return this.width + (this.padX << 1);
	}

	public final int getHeight() {
		return this.height + this.padY + this.padBottom;
	}

	public final int getX() {
		return super.getX() + this.padX;
	}

	public final int getY() {
		return super.getY() + this.padBottom;
	}
}
