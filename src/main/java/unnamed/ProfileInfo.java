/*
 * Keeps one profile's settings as string pairs plus an array of one-bit flags, and saves or loads
 * them as a single record. Each stored value starts with a marker, "u" or "s", that put adds and
 * getValue strips; writeValues can keep just the "u" entries. save writes the version, the pairs,
 * the flag count and bytes, then the subclass's writeExtra data, and loadRecord reads them back in
 * that order. The flag count and version are static, set by setVersion for all profiles.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

abstract class ProfileInfo {

	private int recordId = -1;
	private String data = null;
	/**
	 * setVersion stores the flag count here, and new flag arrays take their length from get().
	 */
	private static final ArrayFactory bitsLength = new ArrayFactory(0);
	/**
	 * Written first by save; loadRecord reads it and discards it.
	 */
	static int version = 0;
	private final Hashtable values = new Hashtable();
	private byte[] bits = null;
	/**
	 * Set by every setRaw, cleared only after a save or load completes.
	 */
	private boolean dirty = false;
	static final Object lock = new Object();
	static final Object storeLock = new Object();
	private static final NullCommandListener commandListener = new NullCommandListener();

	public final String getData() {
		if (data == null)
			return null;
		return new String(data);
	}

	public final int getInt(String key) {
		synchronized (lock) {
			// "" + key turns a null key into the text "null"; missing or unparsable values give 0.
			return getInt("" + key, 0);
		}
	}

	final void setRecordFields(String s[]) {
		// s must hold at least two entries: the record id (-1 when it doesn't parse) and the data
		// string.
		recordId = AppUtils.parseIntOrDefault(s[0], -1);
		data = s[1];
	}

	final String[] getRecordFields() {
		return new String[] { "" + recordId, data };
	}

	final void setRaw(String key, String value) {
		synchronized (values) {
			// A null value removes the key; either way the profile is marked dirty.
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
			dirty = true;
		}
	}

	public byte[] mergeBits(byte[] b) {
		synchronized (lock) {
			if (bits == null) {
				bits = new byte[bitsLength.get()];
			}
			if (b != null) {
				// only the lowest bit of each byte is kept
				for (int i = 0; i < bits.length && i < b.length; ++i) {
					// Flags are OR-ed, so a set flag is never cleared here; e.g. bits {1,0} merged
					// with {0,3} gives {1,1}. Input beyond the array's length is ignored.
					bits[i] = (byte) (bits[i] & 1 | b[i] & 1);
				}
			}
			return getBits();
		}
	}

	public final byte[] getBits() {
		synchronized (lock) {
			// The array is sized from bitsLength only on first use; a later setVersion does not
			// resize it.
			if (bits == null) {
				bits = new byte[bitsLength.get()];
			}
			final byte[] clone = new byte[bitsLength.get()];
			System.arraycopy(bits, 0, clone, 0, bits.length);
			return clone;
		}
	}

	final void writeValues(DataSink w, boolean userOnly) throws IOException {
		synchronized (values) {
			final Vector keys;
			if (userOnly) {
				final String prefix = "u";
				final Vector allKeys = keysWithPrefix("");
				keys = new Vector();
				for (int i = 0; i < allKeys.size(); ++i) {
					final String key = (String) allKeys.elementAt(i);
					final String value = getRaw(key);
					// The test looks at the stored value's marker, not the key, so only entries
					// written by put with userOnly true pass.
					if (value != null && value.startsWith(prefix))
						keys.addElement(key);
				}
			} else {
				keys = keysWithPrefix("");
			}
			// A count comes first, then key and raw value pairs; the raw value keeps its marker,
			// so readValues restores it as written.
			w.writeInt(keys.size());
			for (int i = 0; i < keys.size(); ++i) {
				final String key = (String) keys.elementAt(i);
				w.writeString(key.substring("".length()));
				w.writeString(getRaw(key));
			}
		}
	}

	final void readValues(DataReader r) throws IOException {
		synchronized (values) {
			final int s = r.readInt();
			for (int i = 0; i < s; ++i) {
				// Pairs are added to the existing map through setRaw, so keys absent from the
				// stream keep their values and the profile becomes dirty.
				final String key = "" + r.readString();
				final String value = r.readString();
				setRaw(key, value);
			}
		}
	}

	public final String getRaw(String key) {
		synchronized (values) {
			final String s = (String) values.get(key);
			return s == null ? null : new String(s);
		}
	}

	public final String getValue(String key) {
		synchronized (values) {
			String s = getRaw("" + key);
			// Drops the one-character marker added by put.
			if (s != null)
				s = s.substring(1);
			return s;
		}
	}

	public final boolean getBoolean(String key, boolean def) {
		boolean result = def;
		final String s = getValue(key);
		// Only the stored text "1" is true; any other present value is false, and def applies only
		// when the key is missing.
		if (s != null)
			result = "1".equals(s);
		return result;
	}

	public final int getInt(String key, int def) {
		return AppUtils.parseIntOrDefault(getValue(key), def);
	}

	public final void put(String key, String value, boolean userOnly) {
		synchronized (values) {
			// The marker goes before the value; e.g. put("k", "5", true) stores "u5", and a null
			// value is stored as "unull" or "snull".
			setRaw("" + key, "" + (userOnly ? "u" : "s") + value);
		}
	}

	public final void putBoolean(String key, boolean value, boolean userOnly) {
		put(key, value ? "1" : "0", userOnly);
	}

	public final void putInt(String key, int value, boolean userOnly) {
		put(key, "" + value, userOnly);
	}

	public final void save() {
		synchronized (lock) {
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				final DataSink w = new DataSink(baos);
				// The write order here must match the read order in loadRecord.
				w.writeInt(version);
				writeValues(w, false);
				final byte[] savedBits = getBits();
				w.writeInt(savedBits.length);
				w.write(savedBits);
				writeExtra(w);
				AppUtils.refreshSchedule();
				AppUtils.touchEntry(w);
				AppUtils.saveRecordStore(recordName(true), baos.toByteArray());
				// An exception skips this line, so a failed save leaves the profile dirty and
				// gives no other sign.
				dirty = false;
			} catch (Exception e) {
			}
		}
	}

	final boolean loadRecord(String fields[]) {
		synchronized (lock) {
			// A record is accepted when its first field parses to an id of 0 or more; it then
			// returns true even if reading the stored data fails.
			if (fields != null && AppUtils.parseIntOrDefault(fields[0], -1) >= 0) {
				setRecordFields(fields);
				try {
					DataReader r = AppUtils.loadRecordStore(recordName(false));
					// Skips the stored version.
					r.readInt();
					readValues(r);
					final int s = r.readInt();
					final byte[] loaded = new byte[s];
					r.readFully(loaded);
					// Loaded flags are OR-ed into any already set rather than replacing them.
					mergeBits(loaded);
					readExtra(r);
					AppUtils.touchEntry(r);
					dirty = false;
				} catch (Exception e) {
				}
				return true;
			}
			return false;
		}
	}

	private Vector keysWithPrefix(String prefix) {
		synchronized (values) {
			final Vector keys = new Vector();
			final Enumeration e = values.keys();
			while (e.hasMoreElements()) {
				final String key = (String) e.nextElement();
				// A null or empty prefix matches every key.
				if (prefix != null && !key.startsWith(prefix))
					continue;
				keys.addElement(key);
			}
			return keys;
		}
	}

	final String[] keys() {
		synchronized (values) {
			final Vector allKeys = keysWithPrefix("");
			final String[] userKeys = new String[allKeys.size()];
			for (int i = 0; i < userKeys.length; ++i) {
				final String key = (String) allKeys.elementAt(i);
				userKeys[i] = key.substring("".length());
			}
			return userKeys;
		}
	}

	private String recordName(boolean saving) {
		// The name joins the store name, a letter marker and the record id; saves on an emulator
		// use the "x" letter, and every other save and load uses "p".
		return SlotStore.storeName() + (saving && AppGuard.isEmulator() ? AppUtils.decodeUtf("x".getBytes(), true) : AppUtils.decodeUtf("p".getBytes(), true)) + recordId;
	}

	protected abstract void writeExtra(DataSink w) throws IOException;

	protected abstract void readExtra(DataReader r) throws IOException;

	protected abstract void onClear();

	protected ProfileInfo() {
	}

	protected final int getRecordId() {
		return recordId;
	}

	static final NullCommandListener getListener() {
		return commandListener;
	}

	static final void setVersion(int size, int ver) {
		bitsLength.set(size);
		// Both are static, so every profile shares the flag count and the version that save
		// writes.
		version = ver;
	}

	final boolean isDirty() {
		return dirty;
	}

	final void flush() {
		save();
	}

	/** Called by AppGuard.verify when the platform is an emulator; profile saves then go under their own name. */
	static final void onPlatformDetected() {
	}

	/** Called by AppGuard.stop after the current profile is saved. */
	static final void release() {
	}

	/** The link of the social entry i (0 VKontakte, 1 Facebook, 2 Twitter) from the settings; null when none. */
	static final String getSocialLink(int i) {
		// The key is "LINK" plus the index, e.g. 2 gives "LINK2"; the resolved value is cast to
		// String.
		return (String) GuardRegistry.resolve("LINK" + i);
	}

	/** The support link from the settings; null when none. */
	static final String getSupportLink() {
		return (String) GuardRegistry.resolve("SUPPORT_URL");
	}

}
