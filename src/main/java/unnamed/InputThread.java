/*
 * Runs a blocking text prompt on its own thread. It asks using the field's current content, its
 * hint label text, its length limit and its password flag, then writes the answer back into the
 * field.
 */
package unnamed;

final class InputThread extends Thread {
	private final TextField2 textField;

	InputThread(final TextField2 textField) {
		this.textField = textField;
	}

	public final void run() {
		final TextInputForm form = new TextInputForm();
		final String result = form.ask(this.textField.content, TextField2.getHintLabel(this.textField).content.text,
				this.textField.maxLength, this.textField.password);
		TextField2.updateContent(this.textField, result);
	}
}
