/*
 * Checks entered text; DialogThread accepts a value when validate returns null, and create returns
 * an InputValidator2.
 */
package unnamed;

public abstract class InputValidator {

    public abstract String validate(String s);

	public static final InputValidator create(int validationType, boolean required) {
		return new InputValidator2(validationType, required);
	}
}
