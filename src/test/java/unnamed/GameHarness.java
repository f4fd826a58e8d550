package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Shared by the game tests: a MainCanvas is made and started as MM makes it (splashes, settings, fonts, sounds,
 * the first menu), then its render loop is ended, so a test ticks the game itself the way the loop does
 * (GestureTracker.processEvent, then tick while displayMode is 2).
 */
final class GameHarness {
    /**
     * Made and started once per JVM and shared by every game test; later calls only reset the
     * state below.
     */
    private static MainCanvas canvas;
    private static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    static final DataOutputStream out = new DataOutputStream(bytes);

    static synchronized MainCanvas canvas() throws Exception {
        if (canvas == null) {
            MM midlet = MeTestSupport.newMidlet();
            MainCanvas c = new MainCanvas();
            Display.getDisplay(midlet).setCurrent(c);
            MainCanvas.startOrResume(true);
            // Waits at most 30 s for the first menu (displayMode 3), checking every 50 ms, and
            // fails with the mode reached.
            long end = System.currentTimeMillis() + 30000;
            while (GameCanvas.displayMode != 3) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the program did not reach its first menu: " + GameCanvas.displayMode);
                }
                Thread.sleep(50);
            }
            c.setExitUrl(null);
            Thread.sleep(500);
            canvas = c;
            SoundPlayer.appPaused = false;
        }
        // Every call, first or not, puts the shared canvas back into game mode, keys only, so a
        // test does not inherit the last one's state.
        canvas.tsEnabled = false;
        GameCanvas.lastKey = 999999;
        GameCanvas.displayMode = 2;
        return canvas;
    }

    /** One frame of the render loop for the game. */
    static void tick(Screen game) {
        GestureTracker.processEvent();
        // Once a menu opens (win screen, displayMode 3), later ticks only process gestures and the
        // game stands still.
        if (GameCanvas.displayMode == 2) {
            game.tick();
        }
    }

    static void ticks(Screen game, int n) {
        for (int i = 0; i < n; i++) {
            tick(game);
        }
    }

    /** Presses a key and lets the game run until its cards stand still. */
    static void key(Screen game, int code) {
        canvas.keyPressed(code);
        tick(game);
        // One tick takes the press, then 150 more let the moves finish before the test looks.
        ticks(game, 150);
    }

    static void tap(Screen game, int x, int y) {
        canvas.pointerPressed(x, y);
        // Two ticks between press and release so the press is seen on its own; 40 after it let the
        // tap play out.
        ticks(game, 2);
        canvas.pointerReleased(x, y);
        ticks(game, 40);
    }

    /** Draws a frame as MainCanvas.render does. */
    static void paint(Screen game) {
        game.needsRedraw = true;
        game.paint(javax.microedition.lcdui.Image.createImage(GameCanvas.tickCount, GameCanvas.counter).getGraphics());
    }

    /** Presses a key until the field reaches the value (at most 12 presses). */
    static void keyUntil(Screen game, int code, String field, int value) throws Exception {
        // Stops as soon as the field holds the value; after 12 presses it gives up without
        // failing, so callers assert themselves.
        for (int i = 0; i < 12 && num(game, field) != value; i++) {
            key(game, code);
        }
    }

    static Object get(Object target, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static int num(Object target, String name) throws Exception {
        // The field must hold a number; boxed primitives read through reflection do.
        return ((Number) get(target, name)).intValue();
    }

    static int counter(int n) {
        return o.current.getCounters()[n];
    }

    static boolean winShown() {
        return GameCanvas.displayMode == 3 && canvas.menuId == 8;
    }

    static boolean hasStore(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the null check.
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Writes what was put into out as record 1 of the store. */
    static void save(String name) throws Exception {
        // Starts the program first so the emulator's record stores exist.
        canvas();
        try {
            // Fails when the store is absent; ignored, so the data always goes into a fresh store.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] data = bytes.toByteArray();
        // out is shared by every writer; resetting starts the next save from empty.
        bytes.reset();
        // The first record of a fresh store gets id 1.
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** Cards as the card games save them: id, face shown, dimmed, lifted. */
    static void cards(int[] ids) throws Exception {
        // The count is one byte, so only its low 8 bits are kept.
        out.writeByte(ids.length);
        for (int i = 0; i < ids.length; i++) {
            card(ids[i]);
        }
    }

    static void card(int id) throws Exception {
        out.writeByte(id);
        // A negative id is written alone, without the three flags.
        if (id >= 0) {
            out.writeBoolean(true);
            out.writeBoolean(false);
            out.writeBoolean(false);
        }
    }

    private GameHarness() {
    }
}
