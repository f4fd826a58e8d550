package unnamed;

/** The pointer state that LoadCallback.isHit records for the PanelManager. */
public final class Input {
	public static int lastX;
	public static int lastY;
	/** Clock.time of the last press, -1 while the pointer is up. */
	static long pressedAt = -1;

	/** True when the pointer has been held down for a second (a long press). */
	public static boolean isHolding() {
		return Input.pressedAt >= 0 && Clock.time - Input.pressedAt >= 1000;
	}
}
