package unnamed;

/** A column of widgets, left-aligned; its height grows with every child added. */
public class LinearLayout extends Widget {
	public LinearLayout(final int width) {
		super(width, 0);
	}

	/** A column at (x, y) of width w; h, gap and cols describe its rows (one column of rows h high). */
	public LinearLayout(final int x, final int y, final int w, final int h, final int gap, final int cols) {
		super(w, 0);
		this.setOffset(x, y);
	}

	public void addChild(final Widget child) {
		// Each child goes below the previous one. Children 20 and 30 high get offsets 0 and 20,
		// and the column becomes 50 high.
		child.setOffset(0, this.height);
		this.height += child.getHeight();
		super.addChild(child);
	}
}
