/*
 * Pairs a child widget with its x/y offset, which starts at (0,0), and two flags: enabled starts
 * true and visible false.
 */
package unnamed;

public final class ChildSlot {
	public Widget widget;
	public boolean enabled;
	public boolean visible;
	public int offsetX;
	public int offsetY;

	public ChildSlot(final Widget widget) {
		this.enabled = true;
		this.widget = widget;
		final int n = 0;
		this.offsetY = n;
		this.offsetX = n;
	}
}
