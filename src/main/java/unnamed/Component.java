package unnamed;

/**
 * Base class for components
 */
public abstract class Component {
    String[] items = null;
    String name = null;

    /** Initialize the component */
    public abstract void init();

    /** Release resources used by the component */
    public abstract void release();

    /** Check if the component is busy */
    public boolean isBusy() {
        return false;
    }

    /** Check if the component handles the given key */
    public boolean isKeyConsumed(int keyCode) {
        return false;
    }

    /** Handle an event with optional profile info */
    public abstract boolean handleEvent(int eventType, ProfileInfo profile);

    /** Get the component's name */
    public String getName() {
        return name;
    }

    /** Get the component's type */
    public abstract String getType();

    /** Get description text for the specified item/state */
    public String describe(int index) {
        return null;
    }

    protected void setName(String componentName) {
        this.name = componentName;
    }
}
