package unnamed;

/** A panel on the PanelManager's stack; onExit runs when it is popped. */
public interface Tickable {
	public abstract void onExit();
}
