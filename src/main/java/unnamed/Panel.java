package unnamed;

/**
 * Base class for modal overlay panels.
 * Panels manage their own enable/disable state and event routing.
 */
public abstract class Panel extends Widget implements Resizable, LayoutItem, Tickable, Task {

    /** Manager that owns this panel. */
    public PanelManager manager;

    /** Listeners notified when the panel is enabled. */
    public ListenerRegistry2 enableListeners;

    /** Listeners notified when the panel is disabled. */
    private ListenerRegistry2 disableListeners;

    /** Whether panel is currently visible. */
    public boolean visible;

    /**
     * Creates a panel with no dimensions.
     */
    public Panel() {
        // Starts at 1 x 1; the real size comes from the manager's onResize call in enable.
        super(1, 1);
        this.manager = null;
        this.enableListeners = new ListenerRegistry2();
        this.disableListeners = new ListenerRegistry2();
        new ListenerRegistry2();
        // PanelManager.instance must already exist, or enable and disable fail.
        this.manager = PanelManager.instance;
        visible = true;
        // Panels start hidden; PanelManager.push makes them visible.
        disable();
    }

    /**
     * Delivers an event to this panel.
     * Flagged events get the manager as target; others are routed on.
     *
     * @param evt event to process
     */
    public final void deliverEvent(Event evt) {

        // Consumed events are only retargeted to the manager, never routed.
        if (evt.consumed) {
            if (manager != null) {
                evt.target = manager;
            }
        } else {
            routeEvent(evt);
        }
    }

    /**
     * Enables this panel, making it visible and active.
     * Triggers the enable listeners.
     */
    public final void enable() {
        // Resized before listeners run, so they see the final size; the panel becomes visible only
        // after they return.
        manager.sizeChild(this);
        notifyListeners(enableListeners, null);
        super.location.visible = true;
    }

    /**
     * Disables this panel, hiding it and stopping events.
     * Triggers the disable listeners.
     */
    public final void disable() {
        manager.clearDrag(this);
        notifyListeners(disableListeners, null);
        super.location.visible = false;
    }

    /**
     * Returns whether this panel accepts the given input.
     *
     * @return false by default
     */
    public boolean accepts(int x, int y) {
        return false;
    }

    /**
     * Handles panel resize.
     * @param widthS new display width
     * @param heightS new display height
     */
    public abstract void onResize(int widthS, int heightS);
}
