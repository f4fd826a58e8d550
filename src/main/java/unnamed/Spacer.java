package unnamed;

/** An empty widget that keeps room in a layout. */
public final class Spacer extends Widget {
	/**
	 * Adds no drawing of its own to Widget; only its size counts.
	 */
	public Spacer(final int width, final int height) {
		super(width, height);
	}
}
