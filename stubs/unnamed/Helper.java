package unnamed;

/**
 * Stand-in for the SDK's licence activation client, whose server can't be had. Activation always refuses:
 * activate answers "not activated" as a negative value, the way AppGuard marks a failed check.
 */
final class Helper {
    static final void start() {
    }

    static final void checkActivation(byte[] key) {
    }

    static final ArrayFactory activate(byte[] key) {
        return new ArrayFactory(-1 - Math.abs(AppGuard.computeHash()));
    }
}
