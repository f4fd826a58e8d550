/*
 * Pairs an array of TextInput options with an index into it; both references are final.
 */
package unnamed;

public final class TextInputMode {
	final TextInput[] options;
	final int index;

	TextInputMode(final TextInput[] options, final int index) {
		this.options = options;
		this.index = index;
	}
}
