package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * Checks a text input against a type given as a MIDP TextField constraint (ANY, EMAILADDR, NUMERIC, PHONENUMBER,
 * DECIMAL; others accept any text). validate gives the reason it fails, or null when the text is valid.
 */
final class InputValidator2 extends InputValidator {
	private final int type;
	private final boolean required;

	InputValidator2(final int type, final boolean required) {
		this.type = type;
		this.required = required;
	}

	public final String validate(final String s) {
		final String text = s == null ? "" : s.trim();
		if (text.length() == 0) {
			return this.required ? "empty" : null;
		}
		String allowed = null;
		switch (this.type) {
			case TextField.NUMERIC:
				allowed = "0123456789";
				break;
			case TextField.DECIMAL:
				allowed = "0123456789.";
				break;
			case TextField.PHONENUMBER:
				allowed = "0123456789+-() ";
				break;
			case TextField.EMAILADDR: {
				final int at = text.indexOf('@');
				if (at <= 0 || text.indexOf('.', at) < at + 2 || text.endsWith(".") || text.indexOf(' ') >= 0) {
					return "e-mail";
				}
				return null;
			}
		}
		if (allowed != null) {
			for (int i = text.charAt(0) == '-' && this.type != TextField.PHONENUMBER ? 1 : 0; i < text.length(); ++i) {
				if (allowed.indexOf(text.charAt(i)) < 0) {
					return "0-9";
				}
			}
		}
		return null;
	}
}
