package unnamed;

/** A dialog shown by a DialogFactory. */
public interface Task {
}
