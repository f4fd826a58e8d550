package unnamed;

/** A widget that takes taps: PanelManager calls onTap(x, y) on pointer release, x/y relative to the widget. */
public interface Resizable {
	public abstract void onTap(int x, int y);
}
