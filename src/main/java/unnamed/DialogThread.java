/*
 * Shows modal LCDUI screens for alerts, choice lists and text forms, each run by a fresh
 * DialogThread of matching kind. A show method builds the screen and its Commands, starts that
 * thread and returns once run has begun. run puts the screen on the Display, polls until
 * commandAction stores a result and calls finish, passes the result to the callback, then restores
 * the prior screen. The static current field and displayLock stack open dialogs, so one opened
 * over another, such as an input error alert, closes first. The class also paints a dimming
 * overlay, a progress badge and a busy spinner.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class DialogThread extends Thread implements DialogFactory, Task,
		CommandListener {

	public DialogThread(MIDlet midlet) {
		// The factory instance is KIND_NONE with no screen, so its own run returns at once; it
		// only spawns dialog threads.
		this(midlet, KIND_NONE, null, null, null, null);
	}

	public final Task showAlert(String title, String message, Button[] buttons, int defButton, Callback resultWriter) {
		final Displayable d;
		Command[] commands = null;
		// With at least one button the message goes in an Alert carrying one Command per button;
		// otherwise a Form holding just the message, with no Commands, is shown.
		if (buttons != null && buttons.length > 0) {
			final Alert a = new Alert(title, message, null, null);
			// FOREVER keeps the alert up until a command is pressed instead of timing out.
			a.setTimeout(Alert.FOREVER);
			commands = new Command[buttons.length];
			for (int i = 0; i < buttons.length; ++i) {
				// Priority i + 1 encodes the button index, which commandAction recovers as
				// priority - 1; e.g. of three buttons the second gets priority 2 and yields result
				// 1.
				commands[i] = new Command(buttons[i].label,
						(i == defButton ? Command.CANCEL : Command.OK), i + 1);
				a.addCommand(commands[i]);
			}
			d = a;
		} else {
			final Form f = new Form(title);
			if (message != null) {
				f.append(new StringItem(null, message));
			}
			d = f;
		}
		// The payload is null because the chosen index travels in the command priority.
		final DialogThread t = new DialogThread(midlet, KIND_ALERT, d,
				commands, null, resultWriter);
		// Returns once run has started, not when the user answers; the answer arrives through
		// resultWriter.
		t.startAndWait();
		return t;
	}

	private Task showSimpleAlert(String title, String message, Button[] buttons, Callback resultWriter) {
		// One button becomes the default, CANCEL-type command; with none or several, -1 matches no
		// index, so every command is OK-type.
		final int defButton = (buttons != null && buttons.length == 1) ? 0 : -1;
		return showAlert(title, message, buttons, defButton, null);
	}

	public final Task showChoice(String title, String message, Button[] buttons, boolean exclusive, Button commandLeft, Button commandRight, Callback resultWriter) {
		final Form f = new Form(title);
		if (message != null) {
			f.append(new StringItem(null, message));
		}
		ChoiceGroup cg = null;
		if (buttons != null && buttons.length > 0) {
			// The group is EXCLUSIVE and its first entry preselected, so commandAction normally
			// reads a single index.
			cg = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
			f.append(cg);
			for (int i = 0; i < buttons.length; ++i) {
				cg.append(buttons[i].label, null);
			}
			cg.setSelectedIndex(0, true);
		}
		// Soft commands are counted first so the array has no empty slots: left goes to index 0
		// and right to the last index, so a lone right command sits at index 0.
		int commandCount = 0;
		if (commandLeft != null) {
			++commandCount;
		}
		if (commandRight != null) {
			++commandCount;
		}
		Command[] commands = null;
		if (commandCount > 0) {
			commands = new Command[commandCount];
		}
		if (commands != null) {
			if (commandLeft != null) {
				// The left command is OK-type, so pressing it returns the selection.
				commands[0] = new Command(
						commandLeft.label, Command.OK, 1);
			}
			if (commandRight != null) {
				// The right command is CANCEL-type; commandAction then leaves the result null but
				// still closes the dialog.
				commands[commands.length - 1] = new Command(
						commandRight.label, Command.CANCEL, 2);
			}
			for (int i = 0; i < commands.length; ++i) {
				f.addCommand(commands[i]);
			}
		}
		// The ChoiceGroup is the payload so commandAction can read the selection; it is null when
		// there are no buttons.
		final DialogThread t = new DialogThread(midlet, KIND_CHOICE, f,
				commands, cg, resultWriter);
		t.startAndWait();
		return t;
	}

	public final Task showForm(String title, String message, TextInput[] textFields, Button commandLeft, Button commandRight, Callback resultWriter) {
		final Form f = new Form(title);
		if (textFields != null && textFields.length > 0) {
			for (int i = 0; i < textFields.length; ++i) {
				// Every field is case-sensitive and non-predictive; UNEDITABLE and PASSWORD are
				// added from the TextInput flags, and maxSize becomes the field's character limit.
				int modes = TextField.SENSITIVE | TextField.NON_PREDICTIVE;
				if (!textFields[i].editable)
					modes |= TextField.UNEDITABLE;
				if (textFields[i].password)
					modes |= TextField.PASSWORD;
				final TextField tf = new TextField(textFields[i].label,
						textFields[i].value, textFields[i].maxSize, modes);
				tf.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_EXPAND);
				f.append(tf);
			}
		}

		int commandCount = 0;
		if (commandLeft != null) {
			++commandCount;
		}
		if (commandRight != null) {
			++commandCount;
		}
		Command[] commands = null;
		if (commandCount > 0) {
			commands = new Command[commandCount];
		}
		if (commands != null) {
			if (commandLeft != null) {
				commands[0] = new Command(commandLeft.label, Command.OK, 1);
			}
			if (commandRight != null) {
				commands[commands.length - 1] = new Command(commandRight.label, Command.CANCEL, 2);
			}
			for (int i = 0; i < commands.length; ++i) {
				f.addCommand(commands[i]);
			}
		}

		// The TextInput array is the payload; commandAction pairs it with the form's TextFields in
		// order and writes the entered text back into it.
		final DialogThread t = new DialogThread(midlet, KIND_FORM, f,
				commands, textFields, resultWriter);
		t.startAndWait();
		return t;
	}

	public final Task showMessages(int messageDepth, Prompt[] message, Callback resultWriter) {
		return null;
	}

	public final Task showBadge(int count, int x, int y, int align, int unused, Callback resultWriter, Callback cancelWriter) {
		return null;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;

	}

	public final void clearState() {

	}

	public final void paintOverlay(Graphics g) {
		if (g == null)
			return;
		if (dimmed) {
			try {
				// The 10 by 10 tile, created with alpha processing on, is built once and cached in
				// the static shadow field for all instances.
				if (shadow == null) {
					int[] pixels = new int[10 * 10];
					for (int i = 0; i < pixels.length; ++i) {
						pixels[i] = 1879048192;
					}
					shadow = Image.createRGBImage(pixels, 10, 10, true);
				}
				int offX, offY;
				// Tiles start at 0 and continue until past width + 1 and height + 1, covering the
				// setSize area; e.g. width 240 places tiles at x 0, 10, …, 240.
				for (offY = 0; offY <= height + 1; offY += shadow.getHeight()) {
					for (offX = 0; offX <= width + 1; offX += shadow.getWidth()) {
						g.drawImage(shadow, offX, offY, 20);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// progress -1 means no badge; otherwise a red disc fills hitBox (left, top, right, bottom)
		// with the count centred on it.
		if (progress >= 0) {
			g.setColor(0xff0000);
			g.fillArc(hitBox[0], hitBox[1], hitBox[2] - hitBox[0],
					hitBox[3] - hitBox[1], 0, 360);
			g.setColor(0xbbffbb);
			g.drawString("" + progress, hitBox[0] + (hitBox[2] - hitBox[0]) / 2,
					hitBox[1] + (hitBox[3] - hitBox[1]) / 2,
					Graphics.BASELINE | Graphics.HCENTER);
		}

	}

	public final void paintBusy(Graphics g, String message) {
		// The value serves as a diameter of at least 20; e.g. width 240 gives 24, an outer black
		// disc of 24, arcs of 20 and an inner black disc of 16 (20 - 20 / 5).
		int radiusOuter = Math.max(width / 10, 20);
		final int cx = width >> 1;
		final int cy = height >> 1;
		// angle is static and advances 5 degrees per call, so repeated repaints rotate the arcs.
		angle = (angle + 5) % 360;
		g.setColor(0x000000);
		g.fillArc(cx - (radiusOuter >> 1), cy - (radiusOuter >> 1),
				radiusOuter, radiusOuter, 0, 360);
		// Shrinking by 4 leaves a 2 pixel black rim; the lighter 220 degree arc covers most of the
		// 270 degree one, leaving a 50 degree darker tail.
		radiusOuter -= 4;
		g.setColor(0xd0d0d0);
		g.fillArc(cx - (radiusOuter >> 1), cy - (radiusOuter >> 1),
				radiusOuter, radiusOuter, angle, 270);
		g.setColor(0xf0f0f0);
		g.fillArc(cx - (radiusOuter >> 1), cy - (radiusOuter >> 1),
				radiusOuter, radiusOuter, angle, 220);
		final int radiusInner = radiusOuter - radiusOuter / 5;
		g.setColor(0x000000);
		g.fillArc(cx - (radiusInner >> 1), cy - (radiusInner >> 1),
				radiusInner, radiusInner, 0, 360);
	}

	public final boolean isHit(int pointerId, int x, int y) {
		try {
			// While a badge shows, only points inside hitBox, edges included, count as hits.
			if (progress >= 0) {
				if (x >= hitBox[0] && x <= hitBox[2] && y >= hitBox[1]
						&& y <= hitBox[3]) {
					return true;
				}
				return false;
			}
			// Otherwise any open dialog other than a progress one takes every pointer event.
			if (isActive() && current.kind != KIND_PROGRESS)
				return true;
		} catch (Exception err) {
			return false;
		}
		return false;
	}

	public final boolean isActive() {
		// True while a dialog screen is on top, a badge is shown or the overlay is dimmed.
		if (current != null || progress >= 0 || dimmed) {
			return true;
		}
		return false;
	}

	public final boolean isFinished() {
		return false;
	}

	public final boolean isReady() {
		return false;
	}

	public final void setDimmed(boolean flag) {
		dimmed = flag;
	}

	public final boolean isDimmed() {
		return dimmed;
	}

	public final void finish() {
		// The factory instance never finishes; a progress dialog also hides the shared badge by
		// resetting progress to -1.
		if (kind != KIND_NONE)
			finished = true;
		if (kind == KIND_PROGRESS)
			progress = -1;
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			// Each case stores a result and then reaches finish; the default case and any
			// exception return without finishing, so the dialog stays open.
			switch (kind) {
			case KIND_ALERT:
				result = new Integer(c.getPriority() - 1);
				break;
			case KIND_CHOICE:
				// CANCEL skips the selection, so result stays null.
				if (c.getCommandType() != Command.CANCEL) {
					final ChoiceGroup cg = (ChoiceGroup) payload;
					if (cg != null) {
						// -1 means no single selected entry; the flag array then carries every
						// entry's state.
						int choice = cg.getSelectedIndex();
						if (choice >= 0) {
							result = new Integer(choice);
						} else {
							final boolean[] flags = new boolean[cg.size()];
							cg.getSelectedFlags(flags);
							result = flags;
						}
					}
				}
				break;
			case KIND_FORM:
				if (c.getCommandType() != Command.CANCEL) {
					final TextInput[] info = (TextInput[]) payload;
					final Form f = (Form) displayable;
					// Without fields or a form the result stays null, but the dialog still
					// finishes.
					if (info != null && info.length > 0 && f != null) {
						final int itemCount = f.size();
						final int textFieldCount = info.length;
						int k = 0;
						// validate every text field before taking any value
						for (int i = 0; i < itemCount && k < textFieldCount; ++i) {
							final Item item = f.get(i);
							if (item instanceof TextField) {
								final String value = ((TextField) item)
										.getString();
								final TextInput ti = info[k++];
								// Every character of the value must appear in allowedChars; e.g.
								// allowedChars "0123456789" rejects "12a" at 'a'.
								if (ti.allowedChars != null) {
									for (int alloweds = 0; alloweds < value
											.length(); ++alloweds) {
										if (ti.allowedChars.indexOf(""
												+ value.charAt(alloweds)) < 0) {
											final Button dismiss = new Button(
													Strings.getString(Strings.DISMISS_LABEL),
													null, null, null);
											final String text = Strings.getString(Strings.INPUT_ERROR_TITLE) + ": "
													+ (ti.label == null ? "" : ti.label);
											// The error alert opens as a nested dialog over the
											// form; returning without finish keeps the form open
											// for correction.
											showSimpleAlert(Strings.getString(Strings.INPUT_ERROR_TITLE), text, new Button[] { dismiss }, null);
											return;
										}
									}
								}
								// A validator returning null accepts the value; any other string
								// rejects it, and only a non-empty one is shown as advice.
								if (ti.validator != null) {
									final String advice = ti.validator
											.validate(value);
									if (advice != null) {
										if (advice.length() > 0) {
											final Button dismiss = new Button(
													Strings.getString(Strings.DISMISS_LABEL),
													null, null, null);
											final String text = Strings.getString(Strings.INPUT_ERROR_TITLE) + ": "
													+ (ti.label == null ? "" : ti.label) + ""
													+ " (" + advice + ")";
											showSimpleAlert(Strings.getString(Strings.INPUT_ERROR_TITLE), text, new Button[] { dismiss }, null);
										}
										// An empty advice string rejects the input without showing
										// an alert.
										return;
									}
								}
							}
						}
						// Values are copied only after every field passes, so a rejected submit
						// leaves the TextInput values untouched.
						k = 0;
						for (int i = 0; i < itemCount && k < textFieldCount; ++i) {
							final Item item = f.get(i);
							if (item instanceof TextField) {
								final String value = ((TextField) item)
										.getString();
								info[k++].value = value;
							}
						}
						// The result is the same array given to showForm, now holding the entered
						// text.
						result = info;
					}
				}
				break;
			case KIND_MESSAGE:
				result = payload;
				break;
			default:
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reached only when a case completed without an exception.
		finish();
	}

	public final void run() {
		// Each thread runs once; the factory and any dialog the constructor left without a
		// displayable do nothing.
		if (started || kind == KIND_NONE || displayable == null)
			return;
		started = true;
		final Display d = Display.getDisplay(midlet);
		Displayable lastDisplay = null;
		DialogThread lastOwner = null;
		// Under the shared lock the previous screen and owner are saved and this dialog becomes
		// the top of the stack.
		synchronized (displayLock) {
			lastDisplay = d.getCurrent();
			lastOwner = current;
			d.setCurrent(displayable);
			current = this;
			Thread.yield();
		}
		// Polls every 20 ms for finish, which commandAction calls from the UI event thread.
		while (!finished) {
			AppUtils.sleepQuietly(20);
		}
		// The callback runs on this thread before the screen is restored; a cancelled dialog
		// passes null.
		if (callback != null) {
			callback.onResult(result);
		}
		synchronized (displayLock) {
			// If a dialog was opened over this one, wait until it has restored itself; wait(15)
			// releases the lock so it can.
			while (current != this) {
				try {
					displayLock.wait(15);
				} catch (InterruptedException e) {
				}
			}
			// Restoring in stack order puts back exactly the screen and owner that were current
			// when this dialog opened.
			d.setCurrent(lastDisplay);
			current = lastOwner;
		}
	}

	private DialogThread(MIDlet midlet, int kind, Displayable displayable,
			Command[] commands, Object payload, Callback resultWriter) {
		// Fields are set only for a non-null MIDlet with a displayable, or for NONE and PROGRESS
		// kinds; otherwise the instance stays KIND_NONE and run ignores it.
		if (midlet != null && (kind == KIND_NONE || kind == KIND_PROGRESS
				|| displayable != null)) {
			this.midlet = midlet;
			this.kind = kind;
			this.displayable = displayable;
			// Registering this instance routes the screen's commands to its own commandAction and
			// kind.
			if (displayable != null)
				displayable.setCommandListener(this);
			this.commands = commands;
			this.payload = payload;
			this.callback = resultWriter;
		}
	}

	/**
	 * Sleeps in 5 ms steps until run sets started, so the caller continues only once the thread is
	 * live.
	 */
	private void startAndWait() {
		start();
		Thread.yield();
		while (!started) {
			AppUtils.sleepQuietly(5);
		}
	}

	private static final int KIND_NONE = 0;
	private static final int KIND_ALERT = 1;
	private static final int KIND_CHOICE = 2;
	private static final int KIND_FORM = 3;
	private static final int KIND_PROGRESS = 5;
	private static final int KIND_MESSAGE = 6;
	/**
	 * Guards current and the Display swaps across all dialog threads.
	 */
	private static final Object displayLock = new Object();

	/**
	 * Dialog whose screen is on top; each run saves the previous owner and puts it back when done.
	 */
	private static DialogThread current = null;

	private MIDlet midlet = null;
	private int kind = KIND_NONE;
	private Displayable displayable = null;
	private Command[] commands = null;
	private Object payload = null;
	private boolean started = false;
	private boolean finished = false;
	private boolean visible = false;
	private Callback callback = null;
	private Object result = null;
	private static Image shadow = null;
	private static int angle = 0;
	private int width = 0;
	private int height = 0;
	private boolean dimmed = false;
	/**
	 * Badge bounds as left, top, right, bottom, shared by all instances.
	 */
	private static final int[] hitBox = { 0, 0, 0, 0 };
	/**
	 * Badge count; -1 hides the badge and makes isHit ignore hitBox.
	 */
	private static int progress = -1;

}
