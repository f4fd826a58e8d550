package unnamed;

/** The status line of the news rows. */
public final class StatusText {
	public static String text = "";
}
