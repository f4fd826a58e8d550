/*
 * Declares the dialog operations that DialogThread implements: showing an alert, a choice list, a
 * text form, messages or a badge. Each of these returns a Task and takes a Callback for the
 * result. The rest covers sizing, dimming, painting the overlay and busy indicator, pointer hit
 * tests and state queries.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface DialogFactory {

	/**
	 * In DialogThread the button at index defButton becomes the CANCEL-type command and all other
	 * buttons become OK-type.
	 */
	public abstract Task showAlert(String title, String message, Button[] buttons, int defButton, Callback resultWriter);

	public abstract Task showChoice(String title, String message, Button[] buttons, boolean exclusive, Button commandLeft, Button commandRight, Callback resultWriter);

	public abstract Task showForm(String title, String message, TextInput[] textFields, Button commandLeft, Button commandRight, Callback resultWriter);

	public abstract Task showMessages(int messageDepth, Prompt[] message, Callback resultWriter);

	public abstract Task showBadge(int count, int x, int y,
			int align, int unused, Callback resultWriter,
			Callback cancelWriter);

	public abstract void setSize(int width, int height);

	public abstract void clearState();

	public abstract void paintOverlay(Graphics g);

	public abstract void setDimmed(boolean b);

	public abstract boolean isDimmed();

	public abstract void paintBusy(Graphics g, String text);

	public abstract boolean isHit(int pointerId, int x, int y);

	public abstract boolean isActive();

	public abstract boolean isFinished();

	public abstract boolean isReady();

}
