/*
 * Describes one text field for showForm: label, value, edit and password flags, allowed
 * characters, an optional validator and a length limit; DialogThread writes the accepted text back
 * into value.
 */
package unnamed;

public final class TextInput {

    public TextInput() {
    }

    public TextInput(String label0, String text, boolean textEditable, boolean isPassword, String allowedChars0, InputValidator validator0, int maxSize0) {
        label = label0;
        value = text;
        editable = textEditable;
        password = isPassword;
		allowedChars = allowedChars0;
        validator = validator0;
        maxSize = maxSize0;
    }

    public final String toString() {
        return (new StringBuffer()).append(super.toString()).append(" (").append(label).append(": ").append(value).append(")").toString();
    }

    public String label;
    public String value;
    public boolean editable;
    public boolean password;
    /**
     * Every entered character must occur in this string; null allows any.
     */
    public String allowedChars;
    public InputValidator validator;
    /**
     * The limit kept by the no-argument constructor.
     */
    public int maxSize = 255;
}
