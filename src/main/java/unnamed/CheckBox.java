/*
 * Checkbox that draws sprite frame 1 when checked and frame 0 when not, followed by a medium-font
 * label. A press then release toggles the state and runs the optional callback. The one-argument
 * constructor uses sprite 16 and no callback, and the two-argument one uses sprite 28.
 */
package unnamed;

public final class CheckBox extends Widget implements Resizable, LayoutItem {
	boolean checked;
	private TextElement label;
	private Command2 callback;
	private int spriteId;
	private boolean pressed;

	/**
	 * Widget.notifyListeners calls this once per registered listener for a type 2 event targeted
	 * at this widget.
	 */
	public final void onTap(final int x, final int y) {
		this.checked = !this.checked;
	}

	public final void draw(final GraphicsState r) {
		SpriteSheet.drawFrame(r.graphics, 0, 0, this.spriteId, this.checked ? 1 : 0);
		r.drawItem(this.label);
	}

	public CheckBox(final String text) {
		this(text, null, 16);
	}

	public CheckBox(final String text, final Command2 callback) {
		this(text, callback, 28);
	}

	private CheckBox(final String text, final Command2 callback, final int spriteId) {
		super(0, 0);
		this.label = null;
		this.callback = null;
		this.spriteId = 0;
		this.pressed = false;
		final int boxW = SpriteSheet.getFrameWidth(spriteId, 0);
		final int boxH = SpriteSheet.getFrameHeight(spriteId, 0);
		// Example: a 24-pixel-wide box gives an 8-pixel gap between box and label.
		final int gap = boxW / 3;
		final TextRenderer labelFont = ResourceCache.load(FontSizes.medium());
		this.label = new TextElement(new TextBlock(text, labelFont, labelFont.measure(text) + gap, 10));
		this.width = boxW + gap + this.label.width;
		// Flag 8 centers the label vertically on the middle of the box.
		this.label.alignTo(boxW + gap, boxH >> 1, 8);
		this.height = Math.max(this.label.content.getHeight(), boxH);
		this.setOffset(0, 0);
		this.callback = callback;
		this.spriteId = spriteId;
	}

	public final boolean isVisible() {
		return super.location.enabled;
	}

	public final boolean handleEvent(final Event ev) {
		boolean consumedEvent = false;
		if (ev.type == 1) {
			this.pressed = true;
		} else if (ev.type == 2) {
			if (this.pressed) {
				// Toggled before the callback runs, so the callback sees the new value.
				this.checked = !this.checked;
				if (this.callback != null) {
					this.callback.execute();
				}
				consumedEvent = true;
			}
			this.pressed = false;
		} else if (ev.type == 13) {
			consumedEvent = true;
			this.pressed = false;
		} else {
			consumedEvent = super.handleEvent(ev);
		}
		return consumedEvent;
	}

	public final String toString() {
		return "checkbox";
	}

	public final void accept(final Visitor v) {
		v.visitCheckBox(this);
	}
}
