package unnamed;

/** The resource roots of one screen size (PathsLarge, PathsSmall). */
public interface PathSet {
	public abstract String logoCounterFontPath();

	public abstract String mainFontPath();

	public abstract String headlineFontPath();

	public abstract String headlineBoldFontPath();

	public abstract String droidFontPath();

	/**
	 * CardFactory appends "/n.pak" to this path, so it has no trailing slash.
	 */
	public abstract String animsPath();
}
