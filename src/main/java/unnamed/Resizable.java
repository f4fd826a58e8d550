package unnamed;

/** A widget that takes taps: PanelManager calls resize(x, y) on pointer release, x/y relative to the widget. */
public interface Resizable {
	public abstract void resize(int x, int y);
}
