package unnamed;

/** A button's action: execute() on a tap, onDefaultKey() on the default (soft) key. */
public interface Command2 {
	/**
	 * Called when the button is tapped.
	 */
	public abstract boolean execute();

	public abstract boolean onDefaultKey();
}
