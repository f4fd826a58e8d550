package unnamed;

/** Receives the result of a dialog or of a registered listener. */
public interface Callback {
    void onResult(Object result);
}
