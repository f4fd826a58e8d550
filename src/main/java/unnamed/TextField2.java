/*
 * Text input widget whose state picks a row of the shared static skin: 0 idle, 1 active with a
 * blinking cursor, 2 after a failed validation, and 3 read-only, which ignores events. A press
 * then release moves the single static focus to this field, activates it and starts an InputThread
 * for editing. updateContent stores the new text, masks it for passwords, moves the cursor after
 * it and asks to reactivate the field. The background is painted once into a cached image, which
 * every state change and resize clears.
 */
package unnamed;

public final class TextField2 extends Widget implements Resizable, LayoutItem {
	private boolean pointerDown;
	private static GameImage[][] defaultSkin;
	private static TextField2 focused;
	private int state;
	private GameImage cache;
	protected boolean password;
	protected int maxLength;
	protected String content;
	private TextElement contentLabel;
	private TextElement cursorLabel;
	private int contentX;
	private int innerHeight;
	private TextElement hintLabel;
	private String result;
	private TextInputMode inputMode;

	public static void setDefaultSkin(final GameImage[][] skin) {
		TextField2.defaultSkin = skin;
	}

	public final GameImage[] getSkinRow() {
		return TextField2.defaultSkin[this.state];
	}

	public final void onTap(final int x, final int y) {
	}

	public final boolean handleEvent(final Event ev) {
		boolean consumed = false;
		if (this.state == 3) {
			return false;
		}
		if (ev.type == 1) {
			this.pointerDown = true;
		} else if (ev.type == 2) {
			if (this.pointerDown) {
				final TextField2 self = this;
				// The previously focused field returns to 0, unless it is in state 2 with content
				// that still fails validation.
				if (TextField2.focused != null) {
					TextField2.focused.setState(0);
				}
				// Focus must be assigned first, because setState refuses state 1 for any field
				// that is not focused.
				TextField2.focused = self;
				self.setState(1);
				final InputThread editThread = new InputThread(this);
				editThread.start();
				consumed = true;
			}
			this.pointerDown = false;
		} else if (ev.type == 13) {
			consumed = true;
			this.pointerDown = false;
		} else {
			consumed = super.handleEvent(ev);
		}
		return consumed;
	}

	public final void draw(final GraphicsState r) {
		int yOffset = 0;
		if (this.hintLabel != null) {
			r.drawItem(this.hintLabel);
			yOffset = this.hintLabel.content.getHeight();
		}
		if (this.cache == null) {
			this.cache = UiUtil.renderToImage(super.width, this.height, new TextFieldPainter(this));
		}
		r.drawDrawable(this.cache, 0, yOffset);
		r.drawItem(this.contentLabel);
		// cursor is shown during the first half of every second
		if (this.state == 1 && (int) Clock.time % 1000 < 500) {
			r.drawItem(this.cursorLabel);
		}
	}

	public final void setSize(final int w, final int h) {
		super.setSize(w, h);
		final GameImage[] skinRow = this.getSkinRow();
		final TextRenderer font = ResourceCache.load(FontSizes.medium());
		// Labels are rebuilt at the new width from their current text, which for the content is
		// already masked.
		this.contentLabel = new TextElement(font, w, this.contentLabel.content.text);
		this.cursorLabel = new TextElement(font, w, "|");
		if (this.hintLabel != null) {
			this.hintLabel = new TextElement(font, w, this.hintLabel.content.text);
			this.hintLabel.setOffset(skinRow[0].getWidth(), 0);
			this.height = this.innerHeight + this.hintLabel.content.getHeight();
		}
		this.contentX = skinRow[0].getWidth();
		this.contentLabel.alignTo(this.contentX, skinRow[0].getHeight(), 12);
		this.cursorLabel.setOffset(this.contentLabel.getX() + this.contentLabel.content.getWidth(),
				this.contentLabel.getY());
		this.cache = null;
	}

	public TextField2(final int w, final int h, final int maxLength, final boolean password, final boolean editable,
			final String hint, final String text, final TextInputMode inputType) {
		super(-1, -1);
		this.pointerDown = false;
		this.password = false;
		this.content = null;
		this.contentLabel = null;
		this.cursorLabel = null;
		final TextRenderer font = ResourceCache.load(FontSizes.medium());
		this.maxLength = maxLength;
		this.setState(editable ? 0 : 3);
		this.password = password;
		// A null initial text becomes empty, so content is non-null from here on.
		this.content = ((text == null) ? "" : text);
		this.contentLabel = new TextElement(font, -1, this.maskText(this.content));
		this.cursorLabel = new TextElement(font, -1, "|");
		this.inputMode = inputType;
		final GameImage[] skinRow = this.getSkinRow();
		this.innerHeight = skinRow[0].getHeight();
		if (hint != null) {
			this.hintLabel = new TextElement(font, -1, hint);
			this.hintLabel.setOffset(skinRow[0].getWidth(), 0);
			this.height = this.innerHeight + this.hintLabel.content.getHeight();
		}
		this.contentX = skinRow[0].getWidth();
		this.contentLabel.alignTo(this.contentX, skinRow[0].getHeight(), 12);
		this.cursorLabel.setOffset(this.contentLabel.getX() + this.contentLabel.content.getWidth(),
				this.contentLabel.getY());
	}

	/**
	 * Returns true when there is no input mode, the selected option has no validator, or the
	 * validator returns null. Otherwise the message is kept for getResult and the field enters
	 * state 2.
	 */
	public final boolean acceptInput() {
		boolean accepted = true;
		if (this.inputMode != null) {
			final TextInputMode mode = this.inputMode;
			final String candidate = this.content;
			String errorMsg = null;
			if (mode.options[mode.index].validator != null) {
				errorMsg = mode.options[mode.index].validator.validate(candidate);
			}
			if (errorMsg != null) {
				this.result = errorMsg;
				this.setState(2);
				accepted = false;
			}
		}
		return accepted;
	}

	public final String getResult() {
		return this.result;
	}

	public final boolean isVisible() {
		return super.location.enabled;
	}

	private String maskText(final String text) {
		String result = text;
		if (this.password) {
			result = "";
			// Each character becomes an asterisk, so "abc" is shown as "***".
			for (int len = text.length(), i = 0; i < len; ++i) {
				result = String.valueOf(result) + '*';
			}
		}
		return result;
	}

	/**
	 * Cases 0 and 1 fall through to the default assignment only when their checks pass. Example:
	 * in state 2 with invalid content, setState(0) runs acceptInput, which re-enters state 2 and
	 * refreshes the message, and the break then leaves state 2 in place.
	 */
	private void setState(final int newState) {
		switch (newState) {
			case 0:
			case 1:
				// only the focused field may become active; leaving the error state needs valid input
				if (newState == 1 && TextField2.focused != this || this.state == 2 && !this.acceptInput()) {
					break;
				}
			default:
				this.state = newState;
				this.cache = null;
				break;
		}
	}

	public final String getContent() {
		return new String(this.content);
	}

	public final String getHint() {
		// Needs a hint from the constructor; hintLabel stays null otherwise.
		return new String(this.hintLabel.content.text);
	}

	public final void accept(final Visitor v) {
		v.visitField(this);
	}

	static TextElement getHintLabel(final TextField2 t) {
		return t.hintLabel;
	}

	static void updateContent(final TextField2 textField, final String newText) {
		final TextField2 t = textField;
		if (textField.content == null) {
			return;
		}
		t.content = newText;
		final TextElement label = t.contentLabel;
		final String masked = t.maskText(t.content);
		final TextBlock text = label.content;
		text.text = masked;
		text.setMaxSize(text.maxWidth, text.maxHeight);
		t.cursorLabel.setOffset(t.contentLabel.getX() + t.contentLabel.content.getWidth(),
				t.contentLabel.getY());
		// Succeeds only while the field is still focused; from state 2 it also needs the new
		// content to validate, so a valid edit clears the error.
		t.setState(1);
	}

	static {
		// Three empty rows; setDefaultSkin must supply real images before any field is built,
		// since the constructor reads the first image of its row.
		TextField2.defaultSkin = new GameImage[][] { null, null, null };
	}
}
