/*
 * Paints a text field's background. It first fills the field's whole size, then draws the field's
 * skin row as a left cap, a clipped run of repeated middle tiles and a right cap, the same layout
 * SkinnedWidget uses. When the field returns no skin row, only the fill is drawn.
 */
package unnamed;

final class TextFieldPainter implements Painter {
	private final TextField2 textField;

	TextFieldPainter(final TextField2 textField) {
		this.textField = textField;
	}

	public final void paint(final GraphicsState r) {
		SpriteSheet.tileRegion(r, this.textField.width, this.textField.height);
		GameImage[] skinRow;
		if ((skinRow = this.textField.getSkinRow()) != null) {
			int left = skinRow[0].getWidth();
			final int right = this.textField.width - skinRow[2].getWidth();
			final int rowH = skinRow[0].getHeight();
			r.drawDrawable(skinRow[0], 0, 0);
			// The clip runs from the end of the left cap to the start of the right cap, so a
			// partial final middle tile is cut off there.
			r.pushClip(left, 0, right - left, rowH);
			while (left < right) {
				r.drawDrawable(skinRow[1], left, 0);
				left += skinRow[1].getWidth();
			}
			r.popClip();
			r.drawDrawable(skinRow[2], right, 0);
		}
	}
}
