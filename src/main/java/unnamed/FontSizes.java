package unnamed;

/** The toolkit's fonts and sprite root, from PathsLarge on screens 480 pixels wide or more, else PathsSmall. */
public final class FontSizes {
	private static PathSet paths;

	/** Picks the path set for the screen width; the first pick stays (fonts and sprites are cached). */
	static void select(final int screenWidth) {
		if (FontSizes.paths == null) {
			FontSizes.paths = screenWidth >= 480 ? (PathSet) new PathsLarge() : (PathSet) new PathsSmall();
		}
	}

	static PathSet paths() {
		FontSizes.select(0);
		return FontSizes.paths;
	}

	/** Dialog titles. */
	public static String small() {
		return paths().headlineFontPath();
	}

	/** Dialog text, check box labels, text fields. */
	public static String medium() {
		return paths().mainFontPath();
	}

	/** Button labels. */
	public static String large() {
		return paths().headlineBoldFontPath();
	}

	/** The counter badge's number. */
	public static String fontPath() {
		return paths().logoCounterFontPath();
	}

	/** A read news title. */
	public static String title() {
		return paths().headlineFontPath();
	}

	/** A news text. */
	public static String body() {
		return paths().droidFontPath();
	}

	/** An unread news title. */
	public static String selected() {
		return paths().headlineBoldFontPath();
	}

	/** The news list's close button. */
	public static String list() {
		return paths().mainFontPath();
	}
}
