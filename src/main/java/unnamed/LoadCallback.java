package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The SDK's dialogs on the game's canvas (MainCanvas hands one to AppGuard.start; callers reach it through
 * AppGuard.getHandler()). Each dialog is a toolkit panel pushed on PanelManager.instance; AppUtils.paintOverlay
 * draws them over the game and AppUtils.checkAccess hands them the pointer (isHit). The caller's Callback waits
 * on a stack of a ListenerRegistry until its panel reports with fire(id, result) and leaves with pop(id):
 * 0 news list (the Prompt[] with read flags), 1 counter badge tapped, 2 counter badge closed,
 * 3 alert (Integer index of the pressed button), 4 choice (Integer checked option, boolean[] flags, or null
 * for the right button). A form is DialogThread's LCDUI form.
 */
public final class LoadCallback implements DialogFactory {
	/**
	 * Static, so all instances share the same listener stacks.
	 */
	private static final ListenerRegistry listeners = new ListenerRegistry();
	private DialogThread lcdui;
	private boolean dimmed;

	/** Hands result to the Callback waiting on stack id. */
	static void fire(final int id) {
		LoadCallback.fire(id, null);
	}

	static void fire(final int id, final Object result) {
		LoadCallback.listeners.callListener(id, result);
	}

	/** Drops the Callback waiting on stack id. */
	static void pop(final int id) {
		synchronized (LoadCallback.listeners.stacks) {
			// Popping an empty Stack throws, so a pop without a waiting Callback does nothing.
			if (!LoadCallback.listeners.stacks[id].empty()) {
				LoadCallback.listeners.stacks[id].pop();
			}
		}
	}

	private static Task show(final int id, final Callback callback, final Panel panel) {
		// id -1 registers no Callback; showAlert uses it for the box that reports nothing.
		if (id >= 0) {
			LoadCallback.listeners.addListener(id, callback);
		}
		// The Callback is on its stack before the panel is pushed.
		PanelManager.instance.push(panel);
		return panel;
	}

	private static String[] labels(final Button[] buttons) {
		// null buttons give an empty label array.
		final String[] labels = new String[buttons == null ? 0 : buttons.length];
		for (int i = 0; i < labels.length; ++i) {
			labels[i] = buttons[i].label;
		}
		return labels;
	}

	private DialogThread lcdui() {
		// Created on first use, which is a form, setSize or paintBusy.
		if (this.lcdui == null) {
			this.lcdui = new DialogThread(AppGuard.getMidlet());
		}
		return this.lcdui;
	}

	/** An OptionMenu with a button per Button; without buttons a SystemMessageBox with OK, which reports nothing. */
	public final Task showAlert(final String title, final String message, final Button[] buttons, final int defButton,
			final Callback resultWriter) {
		if (buttons == null || buttons.length == 0) {
			return LoadCallback.show(-1, null, new SystemMessageBox(title, message));
		}
		return LoadCallback.show(3, resultWriter, new OptionMenu(title, message, LoadCallback.labels(buttons), defButton));
	}

	/** A DialogPanel: radio buttons when exclusive, else check boxes, over the left (OK) and right (cancel) buttons. */
	public final Task showChoice(final String title, final String message, final Button[] buttons,
			final boolean exclusive, final Button commandLeft, final Button commandRight, final Callback resultWriter) {
		return LoadCallback.show(4, resultWriter, new DialogPanel(title, message, LoadCallback.labels(buttons),
				exclusive, commandLeft == null ? null : commandLeft.label, commandRight == null ? null : commandRight.label));
	}

	public final Task showForm(final String title, final String message, final TextInput[] textFields,
			final Button commandLeft, final Button commandRight, final Callback resultWriter) {
		return this.lcdui().showForm(title, message, textFields, commandLeft, commandRight, resultWriter);
	}

	/** The full-screen NewsList of the messages. */
	public final Task showMessages(final int messageDepth, final Prompt[] messages, final Callback resultWriter) {
		final NewsList list = new NewsList();
		list.setTabs(messages);
		return LoadCallback.show(0, resultWriter, list);
	}

	/**
	 * The counter badge showing count, placed at x, y by Widget.alignTo's flags (1 centre, 2 right, 8 middle,
	 * 0x20 bottom). resultWriter hears each tap on it, cancelWriter its closing.
	 */
	public final Task showBadge(final int count, final int x, final int y, final int align, final int unused,
			final Callback resultWriter, final Callback cancelWriter) {
		final CounterPanel badge = new CounterPanel(count);
		badge.alignTo(x, y, align);
		// The close Callback waits on stack 2, apart from the tap Callback on stack 1.
		LoadCallback.listeners.addListener(2, cancelWriter);
		return LoadCallback.show(1, resultWriter, badge);
	}

	public final void setSize(final int width, final int height) {
		// Fonts are selected from the width before the form and the panels take the new size.
		FontSizes.select(width);
		this.lcdui().setSize(width, height);
		PanelManager.instance.setSize(width, height);
	}

	/** Closes every dialog. */
	public final void clearState() {
		Panel top;
		// Loops until top() is null, so it relies on pop(top) removing that panel.
		while ((top = PanelManager.instance.top()) != null) {
			PanelManager.instance.pop(top);
		}
	}

	public final void paintOverlay(final Graphics g) {
		PanelManager.instance.paint(new GraphicsState(g), this.dimmed);
	}

	public final void setDimmed(final boolean dimmed) {
		this.dimmed = dimmed;
	}

	public final boolean isDimmed() {
		return this.dimmed;
	}

	public final void paintBusy(final Graphics g, final String text) {
		this.lcdui().paintBusy(g, text);
	}

	/**
	 * Hands a pointer event (0 press, 1 release, 2 drag) to the PanelManager; true (the game must not see it)
	 * while a dialog is up, or for the counter badge when it is on the badge.
	 */
	public final boolean isHit(final int type, final int x, final int y) {
		final PanelManager manager = PanelManager.instance;
		final Panel top = manager.top();
		// A badge claims only points inside it; any other dialog claims every event.
		final boolean hit = top != null && (!(top instanceof CounterPanel)
				|| UiUtil.isInsideRect(x, y, top.getX(), top.getY(), top.getWidth(), top.getHeight()));
		// Every event reaches the PanelManager, whether claimed or not.
		if (type == 0) {
			Input.pressedAt = Clock.time;
			manager.onPointerPress(x, y);
		} else if (type == 2) {
			// Only vertical drags are dispatched. Moving up 10 px gives +10.
			if (y != Input.lastY) {
				manager.dispatchDrag(0, Input.lastY - y);
			}
		} else if (type == 1) {
			manager.onPointerRelease(x, y);
			// -1 marks that no press is held.
			Input.pressedAt = -1;
		}
		// Stored after every event, so the next drag is measured from here.
		Input.lastX = x;
		Input.lastY = y;
		return hit;
	}

	public final boolean isActive() {
		// Dimming alone counts as active, even with no dialog up.
		return PanelManager.instance.top() != null || this.dimmed;
	}

	public final boolean isFinished() {
		return false;
	}

	public final boolean isReady() {
		return false;
	}
}
