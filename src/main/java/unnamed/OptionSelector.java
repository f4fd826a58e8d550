package unnamed;

/**
 * Command behind one OptionMenu button; it reports the chosen index and closes the menu.
 */
final class OptionSelector implements Command2 {

    /** Option ID. */
    private final int index;

    /** Parent menu. */
    private final OptionMenu menu;

    /** Whether this is the pre-selected option. */
    private final boolean enabled;

    /**
     * Creates an option selector.
     *
     * @param index option index
     * @param menu menu to notify
     * @param enabled whether this is the pre-selected option
     */
    OptionSelector(int index, OptionMenu menu, boolean enabled) {
        this.index = index;
        this.menu = menu;
        this.enabled = enabled;
    }

    /**
     * Handles selection.
     * Notifies listeners and exits the menu.
     *
     * @return true (always succeeds)
     */
    public final boolean execute() {
        // Must fire before pop, because pop runs the menu's onExit, which removes listener 3.
        LoadCallback.fire(3, new Integer(index));
        PanelManager.instance.pop(menu);
        return true;
    }

    /**
     * Executes if this is the pre-selected option.
     *
     * @return result of execute(), or false otherwise
     */
    public final boolean onDefaultKey() {
        boolean result = false;
        // Only the pre-selected option reacts to the default key; the others return false.
        if (enabled) {
            result = execute();
        }
        return result;
    }
}
