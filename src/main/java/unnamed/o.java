package unnamed;

import java.io.IOException;

/**
 * The game's profile: the saved counters (language, background, card back and the per-game played, won and best
 * values; indexes in MainCanvas.showStats) and the links of the profile menus.
 */
public final class o extends ProfileInfo {
    static o current = null;
    /**
     * Index 1 is the language that Strings.setLanguage(-1) reads.
     */
    private final int[] counters = new int[28];

    public o() {
    }

    protected final void writeExtra(DataSink w) throws IOException {
        // Count first, so readExtra can load a save written with another count.
        w.writeInt(counters.length);
        for (int i = 0; i < counters.length; i++) {
            w.writeInt(counters[i]);
        }
    }

    protected final void readExtra(DataReader r) throws IOException {
        // Values past the array are read and dropped; counters a shorter save lacks stay as they
        // are.
        int n = r.readInt();
        for (int i = 0; i < n; i++) {
            int value = r.readInt();
            if (i < counters.length) {
                counters[i] = value;
            }
        }
    }

    /** Called when SlotStore makes this profile the active one. */
    protected final void onClear() {
        current = this;
    }

    final int[] getCounters() {
        // The live array: changes made through it are stored only by a later save().
        return counters;
    }

    /** Counts one at counter n and saves. */
    final void incrementCounter(int n) {
        // n must be 0 to 27.
        counters[n]++;
        save();
    }

    final String getMoreGamesUrl() {
        return (String) GuardRegistry.resolve("MOREGAMES_URL");
    }

    final String getDiscussUrl() {
        return (String) GuardRegistry.resolve("DISCUSS_URL");
    }

    /** Starts the purchase of product (0: remove ads). */
    final void openPartner(int product) {
        BillingService.purchase(product);
    }

    /** Whether product can still be bought. */
    static final boolean isAdAvailable(int product) {
        return !BillingService.isPaid(product);
    }
}
