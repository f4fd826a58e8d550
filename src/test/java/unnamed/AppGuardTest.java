package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class AppGuardTest {

    /** Starts the guard as a new launch does: after stop, with the once-per-process flag of a fresh class load. */
    static void launch() throws Exception {
        MeTestSupport.newMidlet();
        AppGuard.stop();
        Field f = AppGuard.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(null, false);
        AppGuard.start(240, 320, "/res.dat", false, 0, 1, 83, o.class, null);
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
        } finally {
            AppGuard.stop();
        }
    }

    @Test
    public void theCurrentProfileAndItsCountersComeBackOnTheNextLaunch() throws Exception {
        launch();
        assertTrue(SlotStore.add("guard-test-" + System.currentTimeMillis()) >= 0);
        o first = o.current;
        assertNotNull(first);
        first.selectSlot(13);
        first.selectSlot(13);
        first.selectSlot(25);
        first.getCounters()[1] = 1;
        first.save();
        AppGuard.stop();
        o.current = null;

        launch();
        assertNotSame(first, o.current);
        assertEquals(first.getRecordId(), o.current.getRecordId());
        assertEquals(2, o.current.getCounters()[13]);
        assertEquals(1, o.current.getCounters()[25]);
        assertEquals(1, o.current.getCounters()[1]);
        Strings.loadResource("/res.dat", null, null, "_eop_");
        Strings.setSlot(-1);
        assertEquals(1, Strings.getSlot());
        Strings.setSlot(0);
        AppGuard.stop();
    }

    @Test
    public void profileValuesComeBackAsStored() throws Exception {
        launch();
        assertTrue(SlotStore.add("values-test-" + System.currentTimeMillis()) >= 0);
        o p = o.current;
        p.putInt("score", 42, true);
        p.putBoolean("sound", true, false);
        p.putBoolean("music", false, false);
        p.save();
        ProfileInfo back = SlotStore.newHandler();
        assertTrue(back.loadRecord(p.getRecordFields()));
        assertEquals(42, back.getInt("score", 0));
        assertTrue(back.getBoolean("sound", false));
        assertFalse(back.getBoolean("music", true));
        AppGuard.stop();
    }
}
