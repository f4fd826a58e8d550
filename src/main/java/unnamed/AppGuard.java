/*
 * Guards a MIDlet's lifetime. setMidlet must be called first. start then loads configuration, a
 * persisted key-value store and a guard record from record stores. verify runs the activation and
 * environment checks once, and stop writes both records back and releases the slot and profile.
 * All lifecycle methods synchronize on the lock holder, whose value is saved and restored together
 * with GuardRegistry. Check results are written into GuardRegistry's table as encoded numbers,
 * usually the hash on success and its negation on failure paths.
 */
package unnamed;

import com.jalrorel.sdk.HCMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class AppGuard extends BaseMidletScreen {
    /**
     * Set by start and cleared by stop; paint and stop both test it before doing any work.
     */
    private static boolean started = false;
    /**
     * Set in verify's finally block, so a verify that throws is still not retried until stop
     * clears the flag.
     */
    private static boolean verified = false;
    /**
     * Set together with started but never cleared, so calling start again after stop still throws.
     */
    private static boolean initialized = false;
    private static HCMIDlet midlet = null;
    static String appName = null;
    static int sessionId = 0;
    static int pageCount = 0;
    static int maxPages = 0;
    static int depth = 0;
    static String label = null;
    private static String version = null;
    static boolean ready = false;
    static boolean loaded = false;
    static int startTime = 0;
    static int endTime = 0;
    static boolean timed = false;
    static int sentinelA = 0x77ffffff;
    static int sentinelB = 0x77ffffff;
    static final ArrayFactory sessionKeyA = new ArrayFactory(0);
    /**
     * Serves both as the monitor for every lifecycle method and as persisted state. It is seeded
     * from the clock and masked with 0x7FFFFFFF so it starts non-negative. start then overwrites
     * it from the saved guard record.
     */
    static final ArrayFactory lock = new ArrayFactory(((int) System.currentTimeMillis()) & 0x7FFFFFFF);
    /**
     * Key-value pairs persisted under the store key plus the suffix. loadState fills it during
     * start and stop writes it back, both while holding its monitor.
     */
    private static final Hashtable store = new Hashtable();
    private static final byte[] storeSuffix = "kv".getBytes();
    private static final int seed = MM.randomInRange(3980, 10987);
    /**
     * Both slots start equal. isTampered depends on that equality, and nextId breaks it by
     * incrementing the second slot.
     */
    private static final int[] seeds = new int[]{seed, seed};
    static DialogFactory handler = null;
    static int startValue = 0;
    static int endValue = 0;
    static Thread ownerThread = null;
    private static final ArrayFactory keyFactorA = new ArrayFactory(101335);
    private static final ArrayFactory keyFactorB = new ArrayFactory(62693);
    static byte[] propNameA = new byte[]{};
    static byte[] bytesB = new byte[]{};
    static byte[] propNameB = new byte[]{};
    static byte[] bytesD = new byte[]{};
    static byte[] bytesE = new byte[]{};
    static byte[] propNameC = new byte[]{};
    static byte[] propNameD = new byte[]{};
    static byte[] bytesH = new byte[]{};
    private static byte[] propNameE = new byte[]{};
    private static byte[] resourceName = new byte[]{};
    static byte[] bytesI = new byte[]{};
    static byte[] bytesJ = new byte[]{};
    static byte[] bytesK = new byte[]{};
    static byte[] bytesL = new byte[]{};
    static byte[] keyName = new byte[]{};
    static byte[] bytesN = new byte[]{};
    static byte[] bytesO = new byte[]{};
    static byte[] bytesP = new byte[]{};
    static byte[] bytesQ = new byte[]{};
    static final ArrayFactory keyFactorC = new ArrayFactory(3);
    /**
     * Six rows, filled by GuardRegistry.fillKeys during start.
     */
    static final byte[][] keyTable = new byte[6][];
    static String tagA = "";
    static String tagB = "";
    static final byte[] prefixBytes = new byte[]{};
    private static boolean busy = false;

    /**
     * Preconditions: setMidlet has been called and start has never run before; otherwise it throws
     * IllegalStateException. The whole body holds the lock, and the nested block on the same
     * monitor re-enters it.
     */
    public static final void start(int startTime, int endTime, String configData, boolean flag, int mode, int pageCount, int initStep, Class slotClass, DialogFactory handler) {
        synchronized (lock) {
            if (started || initialized)
                throw new IllegalStateException(AppUtils.decodeUtf(new byte[]{}, true));
            if (AppGuard.midlet == null)
                throw new IllegalStateException(AppUtils.decodeUtf(new byte[]{}, true));
            AppGuard.startTime = startTime;
            AppGuard.endTime = endTime;
            // timed is true only when the start value exceeds the end value, for example 10 and 5.
            AppGuard.timed = AppGuard.startTime > AppGuard.endTime;
            sessionKeyA.set(0x53);
            GuardRegistry.loadConfig(configData, false);
            loadState();
            // Counter 0 receives the positive or negated hash from checkAppProperty, which
            // compares manifest properties with registry values.
            GuardRegistry.counters()[0].assign(checkAppProperty(((byte[][]) GuardRegistry.keyEntries)[1]));
            synchronized (lock) {
                try {
                    // The read order must match saveState: an int header that is read and ignored,
                    // then the lock's value, then the registry. Any failure, including a missing
                    // record on first run, rewrites the record from the current state.
                    DataReader reader = AppUtils.loadRecordStore(getStoreKey());
                    reader.readInt();
                    lock.read(reader);
                    GuardRegistry.readFrom(reader);
                    AppUtils.closeReader(reader);
                } catch (Exception e) {
                    saveState();
                }
            }
            Helper.start();
            version = "1.0.0";
            try {
                // Falls back to 1.0.0 when reading the manifest version throws.
                version = AppUtils.getAppProperty2("MIDlet-Version");
            } catch (Exception e) {
            }
            AppUtils.resetState();
            ProfileInfo.setVersion(0, 1);
            SlotStore.initialize(slotClass);
            GuardRegistry.attach(AppUtils.configTable, new String(new byte[]{}));
            GuardRegistry.fillKeys(GuardRegistry.resolve(AppUtils.configTable), keyTable);
            if (!Display.getDisplay(AppGuard.midlet).equals(GuardRegistry.table())) {
                GuardRegistry.putEncoded(new String(keyName), ArrayFactory.encode(-1941));
                GuardRegistry.counters()[5].assign(ArrayFactory.copyOf((ArrayFactory) GuardRegistry.resolve((Object) new String(keyName))));
            }
            // A null handler is replaced by a DialogThread bound to the MIDlet. The chosen handler
            // then receives the start and end values as its size.
            if (handler == null)
                handler = new DialogThread(AppGuard.midlet);
            AppGuard.startValue = AppGuard.startTime;
            endValue = AppGuard.endTime;
            AppGuard.handler = handler;
            handler.setSize(AppGuard.startTime, AppGuard.endTime);
            long nowMillis = System.currentTimeMillis();
            ownerThread = Thread.currentThread();
            started = true;
            initialized = true;
        }
    }

    /**
     * Returns at once after the first run. It needs the registry to be loaded and throws
     * IllegalStateException otherwise. Exceptions from the activation calls still propagate after
     * verified is set.
     */
    public static final void verify() {
        synchronized (lock) {
            if (verified)
                return;
            if (!GuardRegistry.isLoaded())
                throw new IllegalStateException(AppUtils.decodeUtf(new byte[]{}, true));
            ownerThread = Thread.currentThread();
            try {
                byte[] key;
                AppUtils.decodeUtf(key = ((byte[][]) GuardRegistry.keyEntries)[5], true);
                Helper.checkActivation(key);
                ArrayFactory counter = GuardRegistry.counters()[4];
                AppUtils.decodeUtf(key, true);
                counter.assign(Helper.activate(key));
                // Emulator detection is reported to ProfileInfo. A tamper hit or an emulator
                // stores a 0 flag in the registry.
                if (isEmulator())
                    ProfileInfo.onPlatformDetected();
                if (isTampered() || isEmulator())
                    GuardRegistry.putFlag(new String(new byte[]{}), "0");
            } finally {
                verified = true;
            }
        }
    }

    /**
     * Does nothing unless start has run. started is cleared first, so a nested call returns early.
     */
    public static final void stop() {
        synchronized (lock) {
            if (!started)
                return;
            started = false;
            synchronized (store) {
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataSink writer = new DataSink(buffer);
                    // This is the format loadState reads back: a count written through an
                    // ArrayFactory, then each key followed by its value.
                    new ArrayFactory(store.size()).write(writer);
                    Enumeration keys = store.keys();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        writer.writeString(key);
                        writer.writeString((String) store.get(key));
                    }
                    AppUtils.closeWriter(writer);
                    // Write errors are swallowed, so stop still saves the guard record and
                    // releases the slot and profile.
                    AppUtils.saveRecordStore(getStoreKey() + new String(storeSuffix), buffer.toByteArray());
                } catch (Exception e) {
                }
            }
            saveState();
            if (SlideshowCache.enabled)
                SlideshowCache.reset();
            ownerThread = null;
            SlotStore.closeCurrent();
            ProfileInfo.release();
            // Only verified is reset, so verify can run again; start cannot, because initialized
            // stays true.
            verified = false;
        }
    }

    public static final boolean isReady() {
        return ready;
    }

    public static final boolean isLoaded() {
        return loaded;
    }

    /**
     * The check fails when seeds[0] differs from seeds[1], or when the sum goes negative. For a
     * value r with both seeds at 5000, it computes r+5000-5000 = r and returns false. After one
     * nextId call, seeds[1] is 5001, so it computes r-1 and returns true.
     */
    public static final boolean isTampered() {
        int seed = MM.randomInRange(289, 9876);
        if (seed + seeds[0] < 0 || seed + seeds[0] - seeds[1] != seed)
            return true;
        return false;
    }

    /**
     * Records the caller as the owner thread before running the periodic tasks, and returns their
     * result.
     */
    public static final boolean checkThread() {
        ownerThread = Thread.currentThread();
        return AppUtils.runPeriodicTasks();
    }

    public static final boolean hasLicense() {
        return AppUtils.isReady();
    }

    /**
     * The guarded task runs only while started, when at least one listener buffer holds a
     * non-negative value and the registry matches the key built from the prefix, both holders and
     * 1. The overlay is painted in every case, after that task has finished.
     */
    public static final void paint(Graphics g) {
        if (started) {
            NullCommandListener listener = ProfileInfo.getListener();
            ArrayFactory[] entries = listener.buffers;
            boolean hasPositive = false;
            for (int i = 0; i < entries.length; i++) {
                if (entries[i].get() >= 0) {
                    hasPositive = true;
                    break;
                }
            }
            if (hasPositive && GuardRegistry.matches(AppUtils.decodeUtf(prefixBytes, false) + sessionKeyA + lock + 1, false))
                BackgroundTask.runAndWait((byte) 6, null);
        }
        AppUtils.paintOverlay(g);
    }

    public static boolean check(int type, int a, int b) {
        return AppUtils.checkAccess(type, a, b);
    }

    public static final String getAppName() {
        return appName;
    }

    public static final int getSessionId() {
        return sessionId;
    }

    public static final int getPageCount() {
        return pageCount;
    }

    public static final int getMaxPages() {
        return maxPages;
    }

    public static final int getDepth() {
        return depth;
    }

    public static final String getLabel() {
        return label;
    }

    public static final String getVersion() {
        return version;
    }

    public static final DialogFactory getHandler() {
        return handler;
    }

    public static final HCMIDlet getMidlet() {
        return midlet;
    }

    /**
     * The bounds come from the two factor holders. Before reset, these are 62693 and 101335.
     */
    public static final int computeHash() {
        return MM.randomInRange(keyFactorB.get(), keyFactorA.get());
    }

    /**
     * Replaces both factors with 250998 and 290333 and ignores both arguments.
     */
    public static final void reset(int a, int b) {
        keyFactorB.set(250998);
        keyFactorA.set(290333);
    }

    /**
     * True only when the decoded marker is non-empty and its first character appears in the build
     * status string.
     */
    public static final boolean isEmulator() {
        String marker = AppUtils.decodeUtf(new byte[]{}, false);
        if (marker.length() > 0 && AppUtils.buildStatus().indexOf(marker.charAt(0)) >= 0)
            return true;
        return false;
    }

    /**
     * Binds the new instance to a hash holder in the registry. It then resolves the property name
     * from the given value and looks it up in the application properties, then in the system
     * properties, then in a resource file.
     */
    private AppGuard(String value) {
        ArrayFactory hash = new ArrayFactory(Math.abs(computeHash()));
        GuardRegistry.bind(this, hash);
        String key = new String(propNameD);
        value = AppUtils.decodeUtf((byte[]) GuardRegistry.resolve((Object) value), true);
        try {
            String signature = AppUtils.getAppProperty2(key);
            String data = AppUtils.getAppProperty2(value);
            if (data == null)
                data = System.getProperty(value);
            if (data == null) {
                InputStream inputStream = MM.openResource(new String(resourceName));
                DataReader reader = new DataReader(inputStream);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines without a colon are skipped. The value starts two characters after
                        // the colon, so "Name: abc", with the colon at index 4, gives "abc".
                        int separatorIndex = line.indexOf(':');
                        if (separatorIndex < 0)
                            continue;
                        String propertyName = line.substring(0, separatorIndex);
                        if (propertyName.equals(value)) {
                            data = line.substring(separatorIndex + 2, line.length());
                            break;
                        }
                    }
                } catch (EOFException e) {
                }
                reader.close();
            }
            // A property found nowhere is recorded under the signature key as the negated hash.
            if (data == null) {
                hash.set(-hash.get());
                GuardRegistry.table().put(key, ArrayFactory.encode(hash.get()));
                return;
            }
            if (data != null)
                return;
            byte[] bytes = AppUtils.hexToBytes(data, keyFactorC.get(), false);
            int expectedHash = signature == null ? -1 : Integer.parseInt(signature);
            int actualHash = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
            String str = new String();
            if (Math.abs(expectedHash - actualHash) < 3 && Math.abs((expectedHash >> 2) - (actualHash >> 2)) < 2) {
                hash.set(-computeHash());
                GuardRegistry.table().put(key, ArrayFactory.encode(hash.get()));
            }
            key = new String(propNameE);
            signature = ((MIDlet) midlet).getAppProperty(key);
            if (signature.equals(str)) {
                GuardRegistry.table().put(key, str);
                return;
            }
            key = "";
            for (int idx = signature.length() - 1; idx >= 0; idx--)
                key = key + signature.charAt(idx);
            if (signature.equals(key)) {
                hash.set(hash.get() - keyFactorA.get() - (Integer.parseInt(signature) >> 8));
                GuardRegistry.table().put(key, ArrayFactory.encode(hash.get()));
            }
        } catch (Exception e) {
            // Any exception records the negated hash under the current key in the same way.
            hash.set(-hash.get());
            GuardRegistry.table().put(key, ArrayFactory.encode(hash.get()));
            return;
        }
    }

    static final boolean isStarted() {
        return started;
    }

    static final boolean isInitialized() {
        return initialized;
    }

    static final boolean isVerified() {
        return verified;
    }

    public static final void setMidlet(HCMIDlet midlet) {
        AppGuard.midlet = midlet;
    }

    /**
     * A null target is rejected before the registry is touched.
     */
    public static final boolean isValid(Object target) {
        if (target == null)
            return false;
        return AppUtils.touchEntry(target);
    }

    /**
     * Writes header 1, the lock's value and the registry, in the order start reads them. Failures
     * are ignored.
     */
    static final void saveState() {
        synchronized (lock) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataSink writer = new DataSink(buffer);
                writer.writeInt(1);
                lock.write(writer);
                GuardRegistry.writeTo(writer);
                AppUtils.closeWriter(writer);
                AppUtils.saveRecordStore(getStoreKey(), buffer.toByteArray());
            } catch (Exception e) {
            }
        }
    }

    /**
     * The decoded prefix is followed by sessionId, so sessions 0 and 3 use separate records. The
     * key-value store appends its suffix to this key.
     */
    static final String getStoreKey() {
        return new String(AppUtils.decodeUtf("guard".getBytes(), true)) + sessionId;
    }

    /**
     * Returns the second seed and then increments it. The first call returns the seed itself, and
     * any isTampered call after it reports true.
     */
    static final String nextId() {
        return "" + seeds[1]++;
    }

    /**
     * The store is cleared only after the record opens, so a missing record keeps the existing
     * entries. A failure partway through keeps the pairs already read.
     */
    private static final void loadState() {
        synchronized (store) {
            try {
                DataReader reader = AppUtils.loadRecordStore(getStoreKey() + new String(storeSuffix));
                store.clear();
                ArrayFactory count = reader.readCounter();
                for (int i = 0; i < count.get(); i++) {
                    String key = reader.readString();
                    String val = reader.readString();
                    store.put(key, val);
                }
                AppUtils.closeReader(reader);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Compares the manifest value of the first property name with the hex-decoded registry value
     * for entry. A match records the positive hash. A mismatch records the negated hash only when
     * the second property equals the decoded value.
     */
    private static ArrayFactory checkAppProperty(byte[] entry) {
        int hashVal = Math.abs(computeHash());
        String ret = null;
        try {
            String name = new String(propNameA);
            String manifestVal = ((MIDlet) midlet).getAppProperty(name);
            ret = (String) GuardRegistry.table().get(AppUtils.decodeUtf(entry, true));
            byte[] decoded = AppUtils.hexToBytes(ret, keyFactorC.get(), false);
            String decodedVal = new String(decoded);
            if (!manifestVal.equals(decodedVal)) {
                String property = new String(propNameB);
                if (((MIDlet) midlet).getAppProperty(property).equals(decodedVal))
                    GuardRegistry.table().put(name, ArrayFactory.encode(-hashVal));
            } else {
                // The later puts overwrite the same name, so after this branch the name maps to
                // 1.0 or 2.0, depending only on the last property checked.
                GuardRegistry.table().put(name, ArrayFactory.encode(hashVal));
                String property = new String(propNameC);
                if (((MIDlet) midlet).getAppProperty(property).equals("1.1"))
                    GuardRegistry.table().put(name, "1.1");
                else
                    GuardRegistry.table().put(name, "1.0");
                property = new String(propNameE);
                if (((MIDlet) midlet).getAppProperty(property).equals("1.0"))
                    GuardRegistry.table().put(name, "1.0");
                else
                    GuardRegistry.table().put(name, "2.0");
            }
        } catch (Exception e) {
            // A negative result comes back only when no registry value was obtained. Failures
            // after the lookup still return the positive hash.
            if (ret == null) {
                int neg = -hashVal;
                String name = new String(propNameA);
                GuardRegistry.table().put(name, ArrayFactory.encode(neg));
                return new ArrayFactory(neg);
            }
        }
        return new ArrayFactory(hashVal);
    }

    /**
     * Publishes the decoded entry and mode 2 under a session key, then runs background task 2 with
     * that key and resolves its result. The conditional yields 2 for every key.
     */
    static ArrayFactory loadAsset(int key, byte[] entry) {
        byte keyType = (byte) key;
        String sessionKey = AppUtils.decodeUtf(new byte[]{}, true);
        GuardRegistry.putArgs(sessionKey, new String[]{AppUtils.decodeUtf(entry, true), "2"});
        ArrayFactory ret = (ArrayFactory) GuardRegistry.resolve(BackgroundTask.runAndWait(keyType == 2 ? keyType : (byte) 2, sessionKey));
        return ret;
    }

    /**
     * The caller's key is used only when it is the same object that keyFor returns, compared by
     * reference; otherwise the session key is used. The temporary guard is resolved to read the
     * holder its constructor bound, then removed from the table.
     */
    static ArrayFactory storeAsset(String key, byte[] entry) {
        String sessionKey = AppUtils.decodeUtf(new byte[]{}, true);
        GuardRegistry.putEntry(sessionKey, entry);
        AppGuard guard = new AppGuard(key != null && key == GuardRegistry.keyFor(entry) ? key : sessionKey);
        ArrayFactory ret = (ArrayFactory) GuardRegistry.resolve(guard);
        GuardRegistry.table().remove(guard);
        return ret;
    }

    /**
     * Works like loadAsset, but publishes mode 4 instead of 2.
     */
    static ArrayFactory loadKey(byte[] entry) {
        String sessionKey = AppUtils.decodeUtf(new byte[]{}, true);
        GuardRegistry.putArgs(sessionKey, new String[]{AppUtils.decodeUtf(entry, true), "4"});
        ArrayFactory ret = (ArrayFactory) GuardRegistry.resolve(BackgroundTask.runAndWait((byte) 2, sessionKey));
        return ret;
    }
}
