/*
 * Shows its children through a fixed w by h window scrolled vertically; one offset, changed by
 * drag events, shifts both event coordinates and drawing so children always work in content
 * coordinates.
 */
package unnamed;

/** A w x h viewport on its content, scrolled vertically by drag events (type 3, delta in Event.param). */
public final class ScrollBar extends Widget {
	private int scroll;

	public ScrollBar(final int w, final int h) {
		super(w, Math.max(h, 0));
	}

	private int contentHeight() {
		int total = 0;
		final Widget[] children = this.getChildren();
		for (int i = 0; i < children.length; ++i) {
			total = Math.max(total, children[i].getY() + children[i].getHeight());
		}
		return total;
	}

	public final boolean handleEvent(final Event event) {
		if (event.type == 3) {
			final int max = this.contentHeight() - this.height;
			// Content that fits the window has nothing to scroll, so the drag is reported as not
			// consumed.
			if (max <= 0) {
				return false;
			}
			// Clamped to [0, max]: children ending at 300 in a 200-high bar give max 100, so an
			// offset of 80 dragged by 50 stops at 100.
			this.scroll = Math.max(0, Math.min(max, this.scroll + event.param));
			return true;
		}
		event.y += this.scroll;
		final boolean consumed = super.handleEvent(event);
		event.y -= this.scroll;
		return consumed;
	}

	public final void draw(final GraphicsState r) {
		r.pushClip(0, 0, this.width, this.height);
		r.pushTranslate(0, -this.scroll);
		super.draw(r);
		r.popTranslate();
		r.popClip();
	}
}
