/*
 * Checks AppGuard's start, verify and stop cycle and the profile storage it drives: a second start
 * is refused, verification with an arbitrary key leaves the guard verified with counters 4 and 0
 * negative, and the current profile's counters and typed values come back after a relaunch or a
 * reload from record fields. Each launch clears the guard's once-per-process flag; cleanUp drops
 * the current profile, empties key entry 5 and deletes every record store under the guard's key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class AppGuardTest {

    /** Stops the guard and clears its once-per-process flag, as the next launch (a fresh class load) has it. */
    static void stopGuard() throws Exception {
        AppGuard.stop();
        set(AppGuard.class, "initialized", Boolean.FALSE);
    }

    /**
     * Writes a static field by reflection whatever its access; the null target works only for
     * static fields.
     */
    private static void set(Class c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts the guard as a new launch does. */
    static void launch() throws Exception {
        MeTestSupport.newMidlet();
        stopGuard();
        AppGuard.start(240, 320, "/res.dat", false, 0, 1, 83, o.class, null);
    }

    /** Leaves no profile and no store behind for the next test. */
    @After
    public void cleanUp() throws Exception {
        stopGuard();
        set(SlotStore.class, "currentProfile", null);
        SlotStore.profiles.removeAllElements();
        o.current = null;
        ((byte[][]) GuardRegistry.keyEntries)[5] = new byte[]{};
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(AppGuard.getStoreKey())) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
    }

    @Test
    public void startVerifyStopRunsWithTheActivationRefused() throws Exception {
        launch();
        assertTrue(AppGuard.isStarted());
        assertTrue(AppGuard.getHandler() instanceof DialogThread);
        ((byte[][]) GuardRegistry.keyEntries)[5] = "any key at all".getBytes();
        AppGuard.verify();
        assertTrue(AppGuard.isVerified());
        assertTrue(GuardRegistry.counters()[4].get() < 0);
        assertTrue(GuardRegistry.counters()[0].get() < 0);
        assertFalse(AppGuard.isEmulator());
        AppGuard.stop();
        assertFalse(AppGuard.isStarted());
        assertFalse(AppGuard.isVerified());
    }

    @Test
    public void secondStartWithoutStopIsRefused() throws Exception {
        launch();
        try {
            AppGuard.start(240, 320, "/res.dat", false, 0, 1, 83, o.class, null);
            throw new AssertionError("started twice");
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void theCurrentProfileAndItsCountersComeBackOnTheNextLaunch() throws Exception {
        launch();
        // add returns a non-negative value on success and leaves the new profile in o.current; the
        // timestamp keeps names distinct across runs.
        assertTrue(SlotStore.add("guard-test-" + System.currentTimeMillis()) >= 0);
        o first = o.current;
        assertNotNull(first);
        // incrementCounter saves on each call, while the direct write to counter 1 below relies on
        // the explicit save.
        first.incrementCounter(13);
        first.incrementCounter(13);
        first.incrementCounter(25);
        first.getCounters()[1] = 1;
        first.save();
        AppGuard.stop();
        // Cleared so the next launch has to load the profile again, which assertNotSame then
        // checks.
        o.current = null;

        launch();
        assertNotSame(first, o.current);
        assertEquals(first.getRecordId(), o.current.getRecordId());
        assertEquals(2, o.current.getCounters()[13]);
        assertEquals(1, o.current.getCounters()[25]);
        assertEquals(1, o.current.getCounters()[1]);
        Strings.loadResource("/res.dat", null, null, "_eop_");
        // -1 takes the language from counter 1 of o.current, saved as 1; the switch happens only
        // when /res.dat holds at least two language blocks.
        Strings.setLanguage(-1);
        assertEquals(1, Strings.getLanguage());
        // Back to language 0 so later tests read the first block.
        Strings.setLanguage(0);
    }

    @Test
    public void profileValuesComeBackAsStored() throws Exception {
        launch();
        assertTrue(SlotStore.add("values-test-" + System.currentTimeMillis()) >= 0);
        o p = o.current;
        // The third argument marks a value as user-only for writeValues(..., true) below: score is
        // marked, sound and music are not.
        p.putInt("score", 42, true);
        p.putBoolean("sound", true, false);
        p.putBoolean("music", false, false);
        p.save();
        ProfileInfo back = SlotStore.newProfile();
        // loadRecord rebuilds a second profile from the fields of the saved record.
        assertTrue(back.loadRecord(p.getRecordFields()));
        assertEquals(42, back.getInt("score", 0));
        assertTrue(back.getBoolean("sound", false));
        assertFalse(back.getBoolean("music", true));
        assertTrue("a missing key gives the default", back.getBoolean("absent", true));

        // a user-only write carries the values put with userOnly, and only those
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        back.putBoolean("shown", true, true);
        back.writeValues(new DataSink(bytes), true);
        ProfileInfo user = SlotStore.newProfile();
        user.readValues(new DataReader(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(42, user.getInt("score", 0));
        assertTrue(user.getBoolean("shown", false));
        // sound was put without the user-only mark, so the user-only stream leaves it out and
        // getValue gives null.
        assertEquals(null, user.getValue("sound"));
    }
}
