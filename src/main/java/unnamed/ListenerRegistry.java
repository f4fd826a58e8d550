package unnamed;

import java.util.Stack;

/**
 * Registry for managing stacks of callback listeners.
 * Supports push/pop operations for handling nested listener scenarios.
 */
public final class ListenerRegistry {

    /** Array of callback stacks, one per listener type. */
    public Stack[] stacks;

    /**
     * Creates a registry with stacks for all listener types.
     */
    public ListenerRegistry() {
        // One stack per id, so ids must be 0 to 5; any other id throws
        // ArrayIndexOutOfBoundsException.
        this.stacks = new Stack[6];
        for (int i = 0, len = stacks.length; i < len; i++) {
            stacks[i] = new Stack();
        }
    }

    /**
     * Pushes a listener onto the stack for the given ID.
     *
     * @param id listener type identifier
     * @param callback listener to add
     */
    public final void addListener(int id, Callback callback) {
        // Locks the shared array, so pushes and calls from different threads are serialised.
        synchronized (stacks) {
            // A null callback is ignored.
            if (callback != null) {
                stacks[id].push(callback);
                new StringBuffer().append("addListener(): id = ").append(id).toString();
            }
        }
    }

    /**
     * Calls the top listener in the stack for the given ID.
     *
     * @param id listener type identifier
     * @param param parameter to pass to the listener
     */
    public final void callListener(int id, Object param) {
        synchronized (stacks) {
            // Only the top listener is called, and onResult runs while the lock is held. An empty
            // stack does nothing.
            if (stacks[id].size() > 0) {
                ((Callback)stacks[id].peek()).onResult(param);
                new StringBuffer().append("callListener(): id = ").append(id).append(", arg = ").append(param).toString();
            }
        }
    }
}
