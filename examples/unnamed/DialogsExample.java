/*
 * Runs the SDK's canvas dialogs one after another on a full-screen canvas. startApp makes the
 * canvas current and starts a worker thread. run waits for the canvas, starts the SDK, then loops
 * every 40 ms: it repaints, and it shows the next dialog whenever the volatile flag next is set.
 * Each dialog reports to onResult, except the badge, whose closing reports to its own callback.
 * These set next again, so step advances only after the previous dialog answers.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import com.jalrorel.sdk.HCMIDlet;

/**
 * Example of the SDK's canvas dialogs (not part of the game). It starts the SDK as MainCanvas does, then shows
 * through AppGuard.getHandler() an alert, a choice, the news list, the counter badge and a form, one after the
 * other, and prints each result its Callback gets. Start: see README.md ("The SDK dialogs example").
 */
public final class DialogsExample extends HCMIDlet implements Runnable, Callback {
	private final Canvas canvas = new Canvas() {
		protected void paint(final Graphics g) {
			// Background and step text come first and AppGuard.paint last, so the dialogs are
			// drawn over them.
			g.setColor(0x207040);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.drawString("Dialogs example: step " + step, 4, 4, Graphics.TOP | Graphics.LEFT);
			AppGuard.paint(g);
		}

		protected void pointerPressed(final int x, final int y) {
			// Pointer codes are 0 press, 2 drag, 1 release, the same codes LoadCallback.isHit
			// reads.
			AppGuard.check(0, x, y);
		}

		protected void pointerDragged(final int x, final int y) {
			AppGuard.check(2, x, y);
		}

		protected void pointerReleased(final int x, final int y) {
			AppGuard.check(1, x, y);
		}
	};
	/**
	 * Index of the dialog to show next; written by the worker thread and read by paint and
	 * onResult on other threads, hence volatile.
	 */
	private volatile int step;
	private volatile boolean next;
	private volatile boolean running;

	protected void startApp() {
		// Guards against a second worker thread when startApp is called again after a pause.
		if (!this.running) {
			this.running = true;
			this.canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(this.canvas);
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
		this.running = false;
	}

	public void tick() {
		this.canvas.repaint();
	}

	public void run() {
		// Waits until the canvas is on screen, so the width and height handed to AppGuard.start
		// are read after it became current.
		while (!this.canvas.isShown()) {
			AppUtils.sleepQuietly(10);
		}
		AppGuard.reset(250998, 290333);
		try {
			AppGuard.start(this.canvas.getWidth(), this.canvas.getHeight(), "/res.dat", false, 0, 1, 83,
					Class.forName("unnamed.o"), new LoadCallback());
		} catch (ClassNotFoundException e) {
			// run cannot throw a checked exception, so the failure is rethrown unchecked and ends
			// the worker thread.
			throw new RuntimeException(e.toString());
		}
		Strings.loadResource("/res.dat", null, null, "_eop_");
		AppGuard.verify();
		// Makes the first loop pass show dialog 0.
		this.next = true;
		while (this.running) {
			if (this.next) {
				this.next = false;
				// show receives the current value while step already names the next dialog, so
				// onResult prints step - 1: after show(1), step is 2 and the choice's answer
				// prints as "step 1".
				this.show(this.step++);
			}
			AppGuard.checkThread();
			this.tick();
			AppUtils.sleepQuietly(40);
		}
	}

	private static Button button(final String label, final String url, final String tag) {
		return new Button(label, null, url, tag);
	}

	private void show(final int step) {
		final DialogFactory dialogs = AppGuard.getHandler();
		final Button[] colours = { button("Red", null, ""), button("Green", null, ""), button("Blue", null, "") };
		switch (step) {
			case 0:
				dialogs.showAlert("Alert", "Save the game before leaving?",
						new Button[] { button("Yes", null, ""), button("No", null, "") }, 0, this);
				break;
			case 1:
				dialogs.showChoice("Choice", "Pick a colour", colours, true, button("OK", null, ""),
						button("Cancel", null, ""), this);
				break;
			case 2: {
				final Prompt older = new Prompt();
				older.header = "Welcome";
				older.footer = "Tap a row to open it; it is then read.";
				final Prompt newer = new Prompt();
				newer.header = "New game";
				newer.footer = "Spider is here. Tap the lower right of this open row for more.";
				newer.buttons = new Button[] { button("more", "http://localhost/", "more") };
				dialogs.showMessages(0, new Prompt[] { older, newer }, this);
				break;
			}
			case 3:
				// two unread news at the top right (alignTo flag 2: x is its right edge); a tap reports here
				dialogs.showBadge(2, this.canvas.getWidth() - 4, 24, 2, 0, this, new Callback() {
					public void onResult(final Object result) {
						System.out.println("step 3 badge closed");
						// Closing the badge sets next, so the form (step 4) is shown next.
						DialogsExample.this.next = true;
					}
				});
				break;
			case 4:
				dialogs.showForm("Form", null, new TextInput[] {
						new TextInput("Name", "Player", true, false, null, InputValidator.create(TextField.ANY, true), 20),
						new TextInput("Age", "", true, false, "0123456789", InputValidator.create(TextField.NUMERIC, false), 3) },
						button("OK", null, ""), button("Cancel", null, ""), this);
				break;
			// Step 5 and on shows nothing, so next stays false and the loop only repaints.
			default:
				System.out.println("example done");
		}
	}

	/** Prints the result of the dialog shown last, then shows the next one. */
	public void onResult(final Object result) {
		final StringBuffer out = new StringBuffer("step ").append(this.step - 1).append(" result: ");
		// Each branch unpacks one array type a dialog can return; any other result, an Integer or
		// null included, goes through StringBuffer.append(Object).
		if (result instanceof Prompt[]) {
			final Prompt[] items = (Prompt[]) result;
			for (int i = 0; i < items.length; ++i) {
				out.append(items[i].header).append(items[i].read ? " (read) " : " (unread) ");
			}
		} else if (result instanceof boolean[]) {
			final boolean[] flags = (boolean[]) result;
			for (int i = 0; i < flags.length; ++i) {
				out.append(flags[i]).append(' ');
			}
		} else if (result instanceof TextInput[]) {
			final TextInput[] fields = (TextInput[]) result;
			for (int i = 0; i < fields.length; ++i) {
				out.append(fields[i].label).append('=').append(fields[i].value).append(' ');
			}
		} else {
			out.append(result);
		}
		System.out.println(out.toString());
		// While the badge is up, step is already 4 because show(3) advanced it, so a tap arrives
		// here; returning without setting next leaves the step to the badge's close callback.
		if (this.step == 4) {
			// the badge was tapped: close it (its close callback goes on)
			AppGuard.getHandler().clearState();
			return;
		}
		this.next = true;
	}
}
