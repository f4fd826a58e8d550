/*
 * Keeps static state shared by all callers in two hashtables and a counter array. table holds the
 * loaded settings and anything stored by the put methods, bind and attach; resolve and keyFor look
 * entries up. flags is kept apart under its own lock and travels through writeTo and readFrom.
 * attach stores whatever config holds then, an empty Hashtable until loadConfig succeeds.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/** The SDK's key/object registry: the settings of the config file, the guard's values and its persisted flags. */
final class GuardRegistry {
    static final Object keyEntries = new byte[][]{new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{}};
    private static final Hashtable table = new Hashtable();
    private static final Hashtable flags = new Hashtable();
    /**
     * Six separate boxes starting at 0; counters() returns the array itself, so callers change the
     * shared values.
     */
    private static final ArrayFactory[] counters = ArrayFactory.createArray(6, 0);
    private static Hashtable config = new Hashtable();
    private static boolean loaded = false;

    /** Reads the settings block of the config file (KEY=value lines before the first "_eop_" line). */
    static final void loadConfig(String path, boolean unused) {
        // Opened only to test that the resource exists; a missing file leaves config, table and
        // loaded unchanged.
        InputStream in = Strings.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        config = (Hashtable) Strings.readBlocks(path, "_eop_").elementAt(0);
        Enumeration keys = config.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Settings share the table with other entries, so a setting overwrites any earlier
            // value under an equal key.
            table.put(key, config.get(key));
        }
        loaded = true;
    }

    static final boolean isLoaded() {
        return loaded;
    }

    static final ArrayFactory[] counters() {
        return counters;
    }

    static final Hashtable table() {
        return table;
    }

    static final Object resolve(Object key) {
        // Hashtable.get throws on a null key, so null is answered here.
        return key == null ? null : table.get(key);
    }

    /** Registers the loaded settings under key. */
    static final void attach(Object key, String name) {
        table.put(key, config);
    }

    /** Copies the config key entries into keys once a config is attached. */
    static final void fillKeys(Object config, byte[][] keys) {
        if (config == null) {
            return;
        }
        // Slots are filled by reference up to the shorter length; remaining slots of keys are left
        // as they are.
        byte[][] entries = (byte[][]) keyEntries;
        for (int i = 0; i < keys.length && i < entries.length; i++) {
            keys[i] = entries[i];
        }
    }

    static final void putEncoded(String key, Object value) {
        table.put(key, value);
    }

    static final void putEntry(String key, byte[] value) {
        table.put(key, value);
    }

    static final void putArgs(String key, String[] args) {
        table.put(key, args);
    }

    static final void bind(Object key, ArrayFactory value) {
        table.put(key, value);
    }

    /** The key under which entry itself is registered, or null. */
    static final String keyFor(byte[] entry) {
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Matches by identity, so an equal but distinct array is not found; non-String keys
            // are skipped.
            if (table.get(key) == entry && key instanceof String) {
                return (String) key;
            }
        }
        return null;
    }

    static final void putFlag(String key, String value) {
        synchronized (flags) {
            flags.put(key, value);
        }
    }

    /** Whether the flag is set ("1"); def when it is absent. */
    static final boolean matches(String key, boolean def) {
        String value;
        synchronized (flags) {
            value = (String) flags.get(key);
        }
        // Any stored value other than "1" counts as false.
        return value == null ? def : value.equals("1");
    }

    static final void writeTo(DataSink w) throws IOException {
        synchronized (flags) {
            // Layout: the flag count, then each key and value through writeString, as readFrom
            // expects.
            w.writeInt(flags.size());
            Enumeration keys = flags.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                w.writeString(key);
                w.writeString((String) flags.get(key));
            }
        }
    }

    static final void readFrom(DataReader r) throws IOException {
        synchronized (flags) {
            int n = r.readInt();
            for (int i = 0; i < n; i++) {
                String key = r.readString();
                // Read flags are added to those already held; an existing key is overwritten and
                // none are removed.
                flags.put(key, r.readString());
            }
        }
    }
}
