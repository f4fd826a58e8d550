package unnamed;

/** The toolkit's animation time: milliseconds since the class was loaded, advanced once a frame. */
public final class Clock {
	public static long time;
	private static final long start = System.currentTimeMillis();

	static void advance() {
		Clock.time = System.currentTimeMillis() - Clock.start;
	}
}
