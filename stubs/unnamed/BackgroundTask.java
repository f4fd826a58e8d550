package unnamed;

/** Stand-in for the SDK's server requests (activation and key look-ups), whose server can't be had: no answer. */
final class BackgroundTask {
    static final Object runAndWait(byte kind, String arg) {
        return null;
    }
}
