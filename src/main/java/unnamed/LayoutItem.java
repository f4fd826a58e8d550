package unnamed;

/** Marker type of every widget of the toolkit. */
public interface LayoutItem {
}
