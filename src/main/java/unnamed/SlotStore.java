/*
 * Keeps a list of profiles as {id, name} string pairs in the static profiles vector, plus one
 * loaded ProfileInfo that is current. initialize must run first: it stores the ProfileInfo
 * subclass that newProfile creates by reflection, registers GuardRegistry entries, then restores
 * the list and saved current index from a record store and activates that entry. add, activate and
 * advance replace the current profile, saving the outgoing one first, and persist then writes the
 * whole list and the current index back. Every method synchronizes on profiles; locks nest safely
 * when methods call each other, since Java monitors are reentrant.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Manages a list of up to 20 saved profiles, persisted in a record store.
 */
public final class SlotStore {
    /**
     * Each element is a String[2]: [0] the numeric id as text, [1] the display name; the vector
     * order is the order stored and indexed by persist.
     */
    static final Vector profiles = new Vector();
    private static ProfileInfo currentProfile = null;
    /**
     * Instantiated with newInstance, so it needs a public no-argument constructor.
     */
    private static Class profileClass = null;

    private SlotStore() {
        // prevent instantiation
    }

    static final ProfileInfo getCurrent() {
        synchronized (profiles) {
            return currentProfile;
        }
    }

    static final void initialize(Class cls) {
        profileClass = cls;

        String prefix = new String(new byte[] {});
        // Registers seven entries keyed by the prefix followed by 0 through 6, then binds an
        // ArrayFactory(5) under the name decoded from the bytes stored for key 6.
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(0).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(1).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(2).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(3).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(4).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(5).toString(), new byte[] {});
        GuardRegistry.putEntry(new StringBuffer().append(prefix).append(6).toString(), new byte[] {});
        GuardRegistry.bind(AppUtils.decodeUtf((byte[]) GuardRegistry.resolve(new StringBuffer().append(prefix).append(6).toString()), true), new ArrayFactory(5));

        if (profileClass != null) {
            // restore returns the saved current index or -1; activate rejects -1, so on a first
            // run or failed read no profile becomes current.
            activate(restore());
            ProfileInfo info = getCurrent();
            if (info != null) {
                // A restored profile that reports itself dirty is flushed straight away.
                if (info.isDirty()) {
                    info.flush();
                }
            } else {
                count();
            }
        }
    }

    public static final int count() {
        synchronized (profiles) {
            return profiles.size();
        }
    }

    static final void closeCurrent() {
        try {
            ProfileInfo current = getCurrent();
            if (current != null) {
                current.save();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The outgoing profile is saved before it is replaced so its changes survive; null is refused
     * without touching the current one. The list is not persisted here; callers do that.
     */
    private static final boolean switchTo(ProfileInfo profile) {
        synchronized (profiles) {
            if (profile == null) {
                return false;
            } else {
                if (currentProfile != null) {
                    currentProfile.save();
                }
                currentProfile = profile;
                currentProfile.onClear();
                AppUtils.collectGarbage();
                return true;
            }
        }
    }

    static final String[] getKeys() {
        synchronized (profiles) {
            String[] keys = new String[profiles.size()];
            for (int i = 0; i < keys.length; i++) {
                // Returns the ids (field 0) in list order; an empty list gives an empty array.
                keys[i] = ((String[]) profiles.elementAt(i))[0];
            }
            return keys;
        }
    }

    private static ProfileInfo openProfile(int index) {
        synchronized (profiles) {
            if (index >= 0 && index < profiles.size()) {
                // Asking for the current index returns the live current object rather than a
                // second copy loaded from its record; this method never changes which profile is
                // current.
                if (index == currentIndex()) {
                    return getCurrent();
                }

                String[] fields = (String[]) profiles.elementAt(index);
                ProfileInfo profile = newProfile();
                if (profile.loadRecord(fields)) {
                    return profile;
                }
            }
            return null;
        }
    }

    static final ProfileInfo openById(int id) {
        synchronized (profiles) {
            // The id is turned into decimal text and matched against field 0; an unknown id gives
            // index -1 and so null.
            return openProfile(indexOf(new StringBuffer().append("").append(id).toString(), true));
        }
    }

    static final ProfileInfo newProfile() {
        synchronized (profiles) {
            try {
                return (ProfileInfo) profileClass.newInstance();
            } catch (Exception e) {
                // Reflection failures surface as a RuntimeException whose message is the original
                // exception's text.
                throw new RuntimeException(new StringBuffer().append("").append(e).toString());
            }
        }
    }

    public static final int add(String name) {
        synchronized (profiles) {
            // Refuses with -1 at 20 entries, for a null name, or for a name already present
            // (exact, case-sensitive match).
            if (profiles.size() >= 20 || name == null || containsName(name)) {
                return -1;
            } else {
                int id = nextId();
                String[] fields = new String[] {new StringBuffer().append("").append(id).toString(), name};
                ProfileInfo info = newProfile();
                info.setRecordFields(fields);
                // The new profile is saved here because switchTo saves only the outgoing one.
                info.save();
                profiles.addElement(fields);
                switchTo(info);
                persist();
                // The new entry is always last: with ids "0", "1", "4" it gets id 5 and returns
                // index 3.
                return profiles.size() - 1;
            }
        }
    }

    private static boolean containsName(String name) {
        synchronized (profiles) {
            for (int i = 0; i < profiles.size(); i++) {
                try {
                    String[] fields = (String[]) profiles.elementAt(i);
                    // Entries that fail the cast or lack a name field are skipped by the catch
                    // instead of ending the search.
                    if (fields[1].equals(name)) {
                        return true;
                    }
                } catch (Exception e) {
                    // continue checking other entries
                }
            }
            return false;
        }
    }

    private static final void persist() {
        synchronized (profiles) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataSink ds = new DataSink(baos);
                int count = profiles.size();
                // Layout: entry count, then id and name per entry, then the current index (-1 when
                // there is none or its id is not listed); restore reads the same order.
                ds.writeInt(count);
                for (int i = 0; i < count; i++) {
                    String[] fields = (String[]) profiles.elementAt(i);
                    ds.writeString(fields[0]);
                    ds.writeString(fields[1]);
                }
                int currentIdx = -1;
                if (currentProfile != null) {
                    currentIdx = indexOf(new StringBuffer().append("").append(currentProfile.getRecordId()).toString(), true);
                }
                ds.writeInt(currentIdx);
                AppUtils.closeWriter(ds);
                // Any failure is swallowed, so the stored list can lag behind the one in memory.
                AppUtils.saveRecordStore(storeName(), baos.toByteArray());
            } catch (Exception e) {
                // ignore save failures
            }
        }
    }

    private static final int restore() {
        synchronized (profiles) {
            int currentIdx = -1;
            try {
                DataReader dr = AppUtils.loadRecordStore(storeName());
                // The list is cleared only after the store opened, so a failed open keeps the old
                // list; a failure partway through leaves a partial list and returns -1.
                profiles.removeAllElements();
                int count = dr.readInt();
                for (int i = 0; i < count; i++) {
                    String key = dr.readString();
                    String value = dr.readString();
                    String[] fields = new String[] {key, value};
                    profiles.addElement(fields);
                }
                currentIdx = dr.readInt();
                AppUtils.closeReader(dr);
            } catch (Exception e) {
                // return -1 if restore fails
            }
            return currentIdx;
        }
    }

    static final String storeName() {
        // The store name is AppGuard's store key followed by "slots" passed through decodeUtf.
        return new StringBuffer().append(AppGuard.getStoreKey()).append(AppUtils.decodeUtf("slots".getBytes(), true)).toString();
    }

    private static final int indexOf(String value, boolean asRecordId) {
        synchronized (profiles) {
            for (int i = 0; i < profiles.size(); i++) {
                try {
                    String[] fields = (String[]) profiles.elementAt(i);
                    // Only field 0, the id, is compared.
                    if (fields[0].equals(value)) {
                        return i;
                    }
                } catch (Exception e) {
                    // continue searching
                }
            }
            return -1;
        }
    }

    private static final int currentIndex() {
        synchronized (profiles) {
            ProfileInfo info = getCurrent();
            if (info == null) {
                return -1;
            }
            // -1 when nothing is current or the current id is not in the list.
            return indexOf(new StringBuffer().append("").append(info.getRecordId()).toString(), true);
        }
    }

    private static final int nextId() {
        synchronized (profiles) {
            int maxId = -1;
            for (int i = 0; i < profiles.size(); i++) {
                String[] fields = (String[]) profiles.elementAt(i);
                int val;
                // Unparsable ids count as -1 and never raise the maximum: ids "0", "3", "x" give
                // 4, and an empty list gives 0.
                if ((val = AppUtils.parseIntOrDefault(fields[0], -1)) > maxId) {
                    maxId = val;
                }
            }
            return maxId + 1;
        }
    }

    public static final int advanceNext() {
        synchronized (profiles) {
            return advance(true);
        }
    }

    private static final int advance(boolean reverse) {
        synchronized (profiles) {
            // Needs a current profile and at least two entries, otherwise -1.
            if (currentProfile != null && profiles.size() > 1) {
                int idx;
                idx = indexOf(new StringBuffer().append("").append(currentProfile.getRecordId()).toString(), true) + 1;

                if (idx >= profiles.size()) {
                    // Wraps past the end: with three entries and the current one at index 2, idx 3
                    // becomes 0. A current id not in the list gives -1 + 1 = 0.
                    idx = idx % profiles.size();
                } else {
                    if (idx < 0) {
                        idx = profiles.size() - Math.abs(idx);
                    }
                }

                if (activate(idx)) {
                    // Returns the new index, or -1 when loading or switching fails.
                    return idx;
                }
            }
            return -1;
        }
    }

    private static boolean activate(int index) {
        synchronized (profiles) {
            if (index >= 0 && index < profiles.size()) {
                ProfileInfo profile = newProfile();
                // Always loads a fresh instance from the stored fields, even for the current
                // index, then persists so the saved current index follows the switch; out-of-range
                // indexes, including -1, return false.
                if (profile.loadRecord((String[]) profiles.elementAt(index))) {
                    if (switchTo(profile)) {
                        persist();
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
