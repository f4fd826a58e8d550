/*
 * Mutable event record; routing code shifts x and y in place as it descends, and type selects how
 * each widget handles it.
 */
package unnamed;

public final class Event {
	public EventTarget target;
	public int type;
	public boolean consumed;
	public int x;
	public int y;
	public int param;
	public int key;

	public Event(final EventTarget target, final EventTarget source, final int type, final int x, final int y,
			final int key) {
		// The source argument is not stored; consumed starts false.
		this(target, false, type, x, y, key);
	}

	public Event(final EventTarget target, final boolean consumed, final int type, final int x, final int y,
			final int key) {
		this.type = 0;
		this.target = target;
		this.consumed = consumed;
		this.type = type;
		this.x = x;
		this.y = y;
		this.param = 0;
		this.key = key;
	}
}
