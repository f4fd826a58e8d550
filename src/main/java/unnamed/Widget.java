/*
 * Base of the widget tree. Each widget keeps a locked child list used for sizing, drawing, visitor
 * traversal and handleEvent hit-testing. It also keeps a separate childSlots registry of
 * positioned ChildSlot entries that routeEvent walks. routeEvent hands a pointer event to the last
 * enabled slot containing it, in that child's coordinates, or retargets the event to itself.
 * dispatch on the targeted widget then notifies its listeners, which turns a type 2 event into
 * onTap. location holds this widget's offset and enabled flag.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Widget implements LayoutItem, EventTarget {
	public int width;
	public int height;
	public ListenerRegistry2 childSlots = new ListenerRegistry2();
	public ListenerRegistry2 listeners = new ListenerRegistry2();
	public ChildSlot location;
	private Vector children;

	/**
	 * Every child gets the same w and h as this widget, not a share of it.
	 */
	public void setSize(final int w, final int h) {
		this.width = w;
		this.height = h;
		synchronized (this.children) {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((Widget) e.nextElement()).setSize(w, h);
			}
		}
	}

	public Widget(final int width, final int height) {
		new ListenerRegistry2();
		this.location = new ChildSlot(this);
		this.children = new Vector();
		this.width = width;
		this.height = height;
	}

	public void enable() {
		this.location.enabled = true;
	}

	public void disable() {
		this.location.enabled = false;
	}

	/**
	 * Bits 1 and 2 center or right-align x, and bits 8 and 0x20 center or bottom-align y. Example:
	 * flags 9 for a 40 by 20 widget at (100, 50) gives offset (80, 40).
	 */
	public final void alignTo(int x, final int y, final int flags) {
		if ((flags & 0x1) == 0x1) {
			x -= this.getWidth() >> 1;
		}
		if ((flags & 0x2) == 0x2) {
			x -= this.getWidth();
		}
		int refY = y;
		if ((flags & 0x8) == 0x8) {
			refY -= this.getHeight() >> 1;
		}
		if ((flags & 0x20) == 0x20) {
			refY -= this.getHeight();
		}
		this.setOffset(x, refY);
	}

	public final void setOffset(final int offsetX, final int offsetY) {
		this.location.offsetX = offsetX;
		this.location.offsetY = offsetY;
	}

	public final void dispatch(final Event ev) {
		if (ev.target == this) {
			final Hashtable event = new Hashtable();
			event.put("ARG_MSG", ev);
			this.notifyListeners(this.listeners, event);
			return;
		}
		this.deliverEvent(ev);
	}

	public void deliverEvent(final Event ev) {
		this.routeEvent(ev);
	}

	public final void routeEvent(final Event ev) {
		final Vector slots = this.childSlots.values();
		if (ev.type == 1 || ev.type == 2 || ev.type == 3) {
			// Walks from the last slot down, so later slots win where they overlap; coordinates
			// are shifted in place and not restored.
			for (int i = slots.size() - 1; i >= 0; --i) {
				final ChildSlot slot = (ChildSlot) slots.elementAt(i);
				if (slot.widget != null && slot.widget.location.enabled
						&& UiUtil.isInsideRect(ev.x, ev.y, slot.offsetX, slot.offsetY, slot.widget.getWidth(),
								slot.widget.getHeight())) {
					ev.x -= slot.offsetX;
					ev.y -= slot.offsetY;
					slot.widget.dispatch(ev);
					return;
				}
			}
		}
		ev.target = this;
		this.dispatch(ev);
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public int getX() {
		return this.location.offsetX;
	}

	public int getY() {
		return this.location.offsetY;
	}

	/**
	 * The listener objects themselves are never used; for a type 2 event onTap runs once per
	 * listener. arguments must map "ARG_MSG" to an Event, and this widget must implement
	 * Resizable.
	 */
	public final void notifyListeners(final ListenerRegistry2 listeners, final Hashtable arguments) {
		final Vector targets = listeners.values();
		final Enumeration e = targets.elements();
		while (e.hasMoreElements()) {
			e.nextElement();
			final Event event = (Event) arguments.get("ARG_MSG");
			switch (event.type) {
				case 2:
					((Resizable) this).onTap(event.x, event.y);
			}
		}
	}

	public void addChild(final Widget child) {
		synchronized (this.children) {
			this.children.addElement(child);
		}
	}

	public final void clearChildren() {
		synchronized (this.children) {
			this.children.removeAllElements();
		}
	}

	public final Widget[] getChildren() {
		synchronized (this.children) {
			final Widget[] items = new Widget[this.children.size()];
			// Returns a snapshot, so callers can iterate without holding the lock.
			this.children.copyInto(items);
			return items;
		}
	}

	public boolean handleEvent(final Event event) {
		final int x0 = event.x;
		final int y0 = event.y;
		boolean cancelled = false;
		synchronized (this.children) {
			try {
			final Enumeration e = this.children.elements();
			final Event event2 = event;
			event2.x -= this.getX();
			final Event event3 = event;
			event3.y -= this.getY();
			while (e.hasMoreElements()) {
				final Widget widget = (Widget) e.nextElement();
				final Event event4 = event;
				boolean consumed = false;
				// Pointer types 1, 2, 3, 9 and 11 reach only children containing the point; types
				// 4, 5, 6 and 13 reach every child.
				switch (event4.type) {
					default: {
						consumed = false;
						break;
					}
					case 1:
					case 2:
					case 3:
					case 9:
					case 11: {
						if (UiUtil.isInsideRect(event4.x, event4.y, widget.getX(), widget.getY(),
								widget.getWidth(), widget.getHeight())) {
							consumed = widget.handleEvent(event4);
							break;
						}
						break;
					}
					case 4:
					case 5:
					case 6:
					case 13: {
						consumed = widget.handleEvent(event4);
						break;
					}
				}
				// The first child to consume an event ends the walk with true, except for type 13,
				// which keeps going so every child sees the cancel.
				if (consumed && event4.type == 13) {
					cancelled = true;
				} else if (consumed) {
					return true;
				}
			}
			return cancelled;
			} finally {
				// Coordinates are restored even on an early return, so the caller sees the event
				// unshifted.
				event.x = x0;
				event.y = y0;
			}
		}
	}

	public void draw(final GraphicsState r) {
		synchronized (this.children) {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				final Widget item = (Widget) e.nextElement();
				r.pushTranslate(item.getX(), item.getY());
				item.draw(r);
				r.popTranslate();
			}
		}
	}

	public String toString() {
		return "gnode";
	}

	public void accept(final Visitor v) {
		synchronized (this.children) {
			final Enumeration e = this.children.elements();
			while (e.hasMoreElements()) {
				((Widget) e.nextElement()).accept(v);
			}
		}
	}
}
