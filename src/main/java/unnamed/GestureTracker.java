/*
 * Turns queued pointer events into a gesture state and a decaying scroll offset, all held in
 * static fields shared by every caller. Input code queues [x, y, type] triples through addEvent,
 * and processEvent is then called once per frame to consume one queued event. It runs the state
 * machine, updates the current and previous positions, and grows or decays offsetX and offsetY.
 * isPressed, isDragging and justStopped read the mode set by the latest processEvent call, while
 * registerTap detects double taps on its own.
 */
package unnamed;

import java.util.Vector;

public final class GestureTracker {
	private static boolean enabled = true;
	private static boolean smoothing = true;
	private static boolean tracking = false;
	private static int jitterThreshold = 10;
	private static int doubleTapRadius = 40;
	private static int lastX = 0;
	private static int lastY = 0;
	private static final int RELEASED = -1;
	private static final int FREE = -2;
	/**
	 * Holds RELEASED, FREE or an event type; POINTER_UP and POINTER_DOWN last one processEvent
	 * call before becoming RELEASED and FREE.
	 */
	private static int gestureState = RELEASED;
	private static long eventTime;
	private static final int NO_EVENTS = -1;
	private static final int POINTER_UP = 0;
	private static final int POINTER_DOWN = 1;
	private static final int DRAGGING = 2;
	private static int motionMode = NO_EVENTS;
	private static int prevMode;
	static int deltaX = 0;
	static int deltaY = 0;
	public static int currentX;
	public static int currentY;
	private static int previousX;
	public static int previousY;
	private static int accumX = 0;
	private static int accumY = 0;
	private static long lastTapTime = 0l;
	private static int tapX;
	private static int tapY;
	private static final int DOUBLE_TAP = 0;
	private static int tapState = RELEASED;
	private static long gestureStartTime;
	private static boolean wasDragging = false;
	private static int offsetX;
	private static int offsetY;
	private static final Vector events = new Vector(10);

	public static final void addEvent(int x, int y, int type) {
		synchronized (events) {
			try {
				int[] coords;
				// Consecutive drags merge: dragging to (5,5) and then to (8,9) leaves one queued
				// entry (8,9,DRAGGING).
				if (type == DRAGGING && events.size() > 0 && ((int[]) events.lastElement())[2] == DRAGGING) {
					coords = (int[]) events.lastElement();
					coords[0] = x;
					coords[1] = y;
				} else {
					coords = new int[]{x, y, type};
					events.addElement(coords);
					// Past 100 entries the whole queue, the new event included, is dropped rather
					// than trimmed.
					if (events.size() > 100) {
						clearEvents();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static final void clearEvents() {
		synchronized (events) {
			events.removeAllElements();
		}
	}

	public static final void processEvent() {
		synchronized (events) {
			if (events.size() > 0) {
				final int[] coords = (int[]) events.elementAt(0);
				events.removeElementAt(0);
				int x = coords[0];
				int y = coords[1];
				int type = coords[2];

				switch (gestureState) {
					case RELEASED:
						lastX = x;
						lastY = y;
						gestureState = type;
						break;
					case POINTER_DOWN:
						// Right after a press, a drag that moves less than jitterThreshold on both
						// axes is ignored: from (100,100), a drag to (105,108) is dropped and one
						// to (112,100) is accepted.
						if (smoothing && type == GestureTracker.DRAGGING) {
							int deltaX = x - lastX;
							int deltaY = y - lastY;
							if (Math.abs(deltaX) < jitterThreshold && Math.abs(deltaY) < jitterThreshold) {
								break;
							}
						}
						// falls through to POINTER_UP
					case POINTER_UP:
						lastX = x;
						lastY = y;
						if (type != GestureTracker.DRAGGING) {
							gestureState = type;
						} else {
							// A drag straight after a press or release is recorded as a press,
							// which the next call turns into FREE, and from FREE the following
							// drag becomes DRAGGING.
							gestureState = GestureTracker.POINTER_DOWN;
						}
						break;
					case DRAGGING:
						lastX = x;
						lastY = y;
						if (type != GestureTracker.POINTER_DOWN) {
							gestureState = type;
						} else {
							gestureState = GestureTracker.DRAGGING;
						}
						break;
					case FREE:
						if (smoothing && type == GestureTracker.DRAGGING) {
							int deltaX = x - lastX;
							int deltaY = y - lastY;
							if (Math.abs(deltaX) < jitterThreshold && Math.abs(deltaY) < jitterThreshold) {
								break;
							}
						}
						lastX = x;
						lastY = y;
						gestureState = type;
						break;
				}
			}
		}

		eventTime = System.currentTimeMillis();

		if (motionMode != POINTER_UP) {
			previousX = currentX;
			previousY = currentY;
			// The delta is the old position minus the new one, so it points against the movement;
			// after a release, previous and current are both set to the release point.
			deltaX = previousX - lastX;
			deltaY = previousY - lastY;
			currentX = lastX;
			currentY = lastY;
		} else {
			currentY = lastY;
			previousY = currentY;

			currentX = lastX;
			previousX = currentX;
		}

		// RELEASED and FREE leave motionMode unchanged; prevMode catches up with POINTER_UP so
		// that justStopped is true for one call only.
		if (gestureState == RELEASED || gestureState == FREE) {
			if (motionMode == POINTER_UP) {
				prevMode = motionMode;
			}
		} else {
			prevMode = motionMode;
			switch (gestureState) {
				case POINTER_UP:
					motionMode = POINTER_UP;
					break;
				case POINTER_DOWN:
					accumX = 0;
					accumY = 0;
					motionMode = POINTER_DOWN;
					break;
				case DRAGGING:
					motionMode = DRAGGING;
					accumX += deltaX;
					accumY += deltaY;
					// Integer damping keeps about two thirds of the sum: deltas of 9 and then 9
					// give 9-3=6, then 15-5=10.
					accumX = accumX - (accumX / 3);
					accumY = accumY - (accumY / 3);
					break;
			}
		}

		if (gestureState == POINTER_UP) {
			gestureState = RELEASED;
		}
		if (gestureState == POINTER_DOWN) {
			gestureState = FREE;
		}

		if (!enabled) {
			return;
		}

		if (offsetX != 0) {
			// Offsets shrink to seven eighths with truncation, so 100 becomes 87, while 1 and -1
			// become 0.
			offsetX = offsetX * 7 / 8;
		}
		if (offsetY != 0) {
			offsetY = offsetY * 7 / 8;
		}

		if (isPressed()) {
			wasDragging = false;
			if (gestureStartTime == -1) {
				gestureStartTime = eventTime;
			}
			if ((offsetX != 0 || offsetY != 0) && (eventTime - lastTapTime) > 70) {
				offsetX = offsetY = 0;
				return;
			}
		} else if (isDragging()) {
			wasDragging = true;
			offsetX = offsetY = 0;
			return;
		} else if (justStopped()) {
			// On a release after a drag, the damped drag sum becomes the offset, and results under
			// 15 on both axes are dropped, so a sum of (10,6) leaves no offset.
			if (wasDragging) {
				offsetX += accumX;
				offsetY += accumY;
				if (Math.abs(offsetX) < 15 && Math.abs(offsetY) < 15) {
					offsetX = offsetY = 0;
				}
			} else {
				offsetX = offsetY = 0;
			}
			gestureStartTime = -1;
		}
	}

	public static final void registerTap(int x, int y) {
		// A tap within 300 ms of the last one and closer than doubleTapRadius on both axes is a
		// double tap; setting lastTapTime to 0 stops a third tap from also counting.
		if (System.currentTimeMillis() - lastTapTime < 300 && (Math.abs(tapX - x) < doubleTapRadius && Math.abs(tapY - y) < doubleTapRadius)) {
			lastTapTime = 0;
			tapState = DOUBLE_TAP;
		} else {
			tapState = RELEASED;
			lastTapTime = System.currentTimeMillis();
		}
		tapX = x;
		tapY = y;
	}

	public static final boolean hasOffset() {
		return offsetY != 0;
	}

	public static final boolean isPressed() {
		return motionMode == POINTER_DOWN;
	}

	public static final boolean isDragging() {
		return motionMode == DRAGGING;
	}

	public static final boolean justStopped() {
		return motionMode == POINTER_UP && prevMode != POINTER_UP;
	}
}
