/*
 * Large-font labelled button that runs its Command2 when a press is followed by a release, and
 * hands one key code to the callback's default-key handler.
 */
package unnamed;

public final class BoxButton extends LabeledWidget {
	private static final int margin;
	public static final int iconHeight;
	private Command2 callback;
	private boolean pressed;

	public final void onTap(final int width, final int height) {
	}

	public BoxButton(final int width, final String text, final Command2 callback) {
		super(width, BoxButton.iconHeight, new TextBlock(text, ResourceCache.load(FontSizes.large()),
				BoxButton.margin, 0, width - BoxButton.margin, BoxButton.iconHeight, 96));
		this.pressed = false;
		LayoutProvider.instance();
		this.setSkin(BoardLayouts.create());
		this.callback = callback;
	}

	public final String toString() {
		return "boxbutton";
	}

	public final boolean handleEvent(final Event ev) {
		boolean consumedEvent = false;
		if (ev.type == 5) {
			// Other type 5 events, and this key with no callback, return false without reaching
			// super.
			if (ev.key == 1048560 && this.callback != null) {
				consumedEvent = this.callback.onDefaultKey();
			}
		} else if (ev.type == 1) {
			this.pressed = true;
		} else if (ev.type == 2) {
			if (this.pressed && this.callback != null) {
				consumedEvent = this.callback.execute();
			}
			this.pressed = false;
		} else if (ev.type == 13) {
			// Type 13 is consumed and drops the press, so a later release does not fire the
			// callback.
			consumedEvent = true;
			this.pressed = false;
		} else {
			consumedEvent = super.handleEvent(ev);
		}
		return consumedEvent;
	}

	static {
		// Half the card frame width is used as the label's left inset.
		margin = CardFactory.get(12, 2).getWidth() >> 1;
		iconHeight = CardFactory.get(13, 0).getHeight();
	}
}
