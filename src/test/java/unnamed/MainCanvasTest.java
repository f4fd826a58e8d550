/*
 * Runs the whole program in the emulator as MM starts it, steering it only with key events and
 * checking menu ids, the current overlay and stored counters. The test methods run in name order
 * and share one program instance, so each starts where the previous one left off, mostly on the
 * main menu (menuId 1). waitFor polls the static displayMode and menuId that the render thread
 * sets. key holds each key long enough for that thread's once-a-frame poll, and pick, pause and
 * openGame build menu navigation from these two.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The program as MM starts it, driven with keys: the start, the game menus, the pause and system menus, stats, help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainCanvasTest {
    /**
     * The soft key codes are negative; DOWN, RIGHT and FIRE are the MIDP keypad 8, 6 and 5 codes.
     */
    private static final int LSK = -6, RSK = -7, DOWN = 56, RIGHT = 54, FIRE = 53;
    /** The menuId of each game's menu (Minesweeper, FreeCell, Spider, Klondike). */
    private static final int[] GAME_MENU = {4, 5, 6, 13};
    private static MM midlet;
    private static Display display;
    private static DisplayAccess access;

    @BeforeClass
    public static void start() throws Exception {
        midlet = MeTestSupport.newMidlet();
        display = Display.getDisplay(midlet);
        // startApp is called as the emulator would; the flush lets its queued display work finish
        // before any test runs.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        MeTestSupport.flush(display);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) { // About -> Support closes the program itself
            // destroyApp ends the program; the join below waits up to 5 s for its render thread to
            // stop.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("renderThread");
        f.setAccessible(true);
        ((Thread) f.get(null)).join(5000);
    }

    private static MainCanvas canvas() {
        return MainCanvas.instance;
    }

    private static Object field(String name) throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas());
    }

    /** Waits until the shell shows menu `focus` (-1 the game, -2 any menu); its loop paints every frame itself. */
    private static void waitFor(int focus) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // displayMode 2 is a game on screen and 3 a menu; for -2 any menu will do, otherwise
            // menuId must match too.
            if (focus == -1 ? MainCanvas.displayMode == 2 : MainCanvas.displayMode == 3 && (focus == -2 || canvas().menuId == focus)) {
                return;
            }
            Thread.sleep(20);
        }
        fail("menu " + focus + " not shown; displayMode " + MainCanvas.displayMode + ", focus " + canvas().menuId);
    }

    /** Holds the key at least 200 ms and two frames of the render loop, which polls the key once a frame. */
    private static void key(int code) throws Exception {
        access.keyPressed(code);
        MeTestSupport.flush(display);
        long start = System.currentTimeMillis();
        long seen = Clock.time;
        // Counts changes of Clock.time as frames; the loop ends after two frames and 200 ms, or
        // after 5 s in any case.
        for (int frames = 0; (frames < 2 || System.currentTimeMillis() - start < 200) && System.currentTimeMillis() - start < 5000; Thread.sleep(5)) {
            if (Clock.time != seen) {
                seen = Clock.time;
                frames++;
            }
        }
        access.keyReleased(code);
        MeTestSupport.flush(display);
    }

    /** Picks row `row` of the current graphic list (pause, system and game menus). */
    private static void pick(int row) throws Exception {
        // selection is relative to the visible rows, so scrollOffset is added to get the absolute
        // row; at most 10 DOWN presses are allowed.
        for (int i = 0; canvas().selection + ((Integer) field("scrollOffset")).intValue() != row; i++) {
            assertTrue("row " + row + " not reached", i < 10);
            key(DOWN);
        }
        key(FIRE);
    }

    /** The soft key opens the pause menu once the deal's animation is over. */
    private static void pause() throws Exception {
        // LSK is retried because it has no effect while the deal is still animating.
        for (int i = 0; MainCanvas.displayMode != 3; i++) {
            assertTrue("no pause menu", i < 20);
            key(LSK);
        }
        waitFor(7);
    }

    private static void openGame(int game) throws Exception {
        waitFor(1);
        // RIGHT steps along the main menu's four games, with at most four presses.
        for (int i = 0; canvas().selection != game; i++) {
            assertTrue("game " + game + " not reached", i < 4);
            key(RIGHT);
        }
        key(FIRE);
        waitFor(GAME_MENU[game]);
    }

    @Test
    public void a_startAsksForSoundThenShowsTheMainMenuOfFourGames() throws Exception {
        waitFor(-2);
        // If the first menu is 12, FIRE takes its current row and leads to menu 0; LSK there
        // switches sound on and reaches the main menu with its four games.
        if (canvas().menuId == 12) {
            key(FIRE);
            waitFor(0);
        }
        key(LSK);
        waitFor(1);
        assertTrue(SoundPlayer.enabled);
        assertEquals(4, ((java.util.Vector) field("menuItems")).size());
    }

    @Test
    public void b_eachGameMenuOpensItsGame() throws Exception {
        Class[] games = {MinesweeperScreen.class, SolitaireGame.class, SpiderGame.class, FreeCellGame.class};
        for (int game = 0; game < 4; game++) {
            // FIRE on the game menu starts that game; its Screen class and index must match the
            // menu picked. Row 5 of the pause menu leaves to the game menu, and RSK goes on to the
            // main menu.
            openGame(game);
            key(FIRE);
            waitFor(-1);
            assertSame(games[game], canvas().overlay.getClass());
            assertEquals(game, canvas().overlay.index);
            pause();
            pick(5);
            waitFor(GAME_MENU[game]);
            key(RSK);
            waitFor(1);
        }
    }

    @Test
    public void c_pauseMenuContinuesStartsAnewShowsHelpAndAsksBeforeQuitting() throws Exception {
        openGame(1);
        key(FIRE);
        waitFor(-1);
        Screen game = canvas().overlay;
        pause();
        // Row 0 continues; row 1 starts anew but keeps the same Screen object.
        pick(0);
        waitFor(-1);
        pause();
        pick(1);
        waitFor(-1);
        assertSame(game, canvas().overlay);
        pause();
        pick(4);
        // Row 4 opens help (menu 11), and LSK returns to the game.
        waitFor(11);
        key(LSK);
        waitFor(-1);
        pause();
        boolean sound = SoundPlayer.enabled;
        // Row 3 toggles sound without leaving the pause menu, so pick(6) can follow directly.
        pick(3);
        assertEquals(!sound, SoundPlayer.enabled);
        pick(6);
        // Row 6 asks before quitting (menu 2); RSK declines and returns to the pause menu, and row
        // 5 then leaves the game, clearing the overlay.
        waitFor(2);
        key(RSK);
        waitFor(7);
        pick(5);
        waitFor(GAME_MENU[1]);
        assertNull(canvas().overlay);
        key(RSK);
        waitFor(1);
    }

    @Test
    public void d_systemMenuChangesCardBackBackgroundAndLanguageAndShowsAbout() throws Exception {
        key(LSK);
        waitFor(3);
        // The array is read once and checked again after each change, so the test relies on
        // getCounters returning the live array.
        int[] counters = o.current.getCounters();
        int back = counters[3];
        pick(1);
        waitFor(16);
        key(LSK);
        // Each LSK on the card-back screen (menu 16) advances counter 3 by one, wrapping after 7:
        // a back of 6 becomes (6+1)%7 = 0. The background screen (menu 14) wraps after 5.
        assertEquals((back + 1) % 7, counters[3]);
        key(RSK);
        waitFor(3);
        int background = counters[2];
        pick(2);
        waitFor(14);
        key(LSK);
        assertEquals((background + 1) % 5, counters[2]);
        key(RSK);
        waitFor(3);
        pick(3);
        waitFor(9);
        key(LSK);
        waitFor(3);
        pick(4);
        waitFor(12);
        // On the language list (menu 12), row 1 sets language 1, which is also stored in counter
        // 1; row 0 below sets it back to 0.
        pick(1);
        waitFor(1);
        assertEquals(1, Strings.getLanguage());
        assertEquals(1, counters[1]);
        key(LSK);
        waitFor(3);
        pick(4);
        waitFor(12);
        pick(0);
        waitFor(1);
        assertEquals(0, Strings.getLanguage());
    }

    @Test
    public void e_statsCountPlayedGamesAndHelpShows() throws Exception {
        openGame(2);
        // Rows are counted from the end of the Spider menu: rows-6 starts a game, rows-3 opens
        // stats (menu 10) and rows-1 opens help (menu 11).
        int rows = ((java.util.Vector) field("menuItems")).size();
        int played = o.current.getCounters()[15];
        pick(rows - 6);
        waitFor(-1);
        pause();
        pick(5);
        waitFor(GAME_MENU[2]);
        rows = ((java.util.Vector) field("menuItems")).size();
        pick(rows - 3);
        waitFor(10);
        // Starting the game counted it: counter 15 rose by one.
        assertEquals(played + 1, o.current.getCounters()[15]);
        // No '{' left in the stats rows means every placeholder in their text was filled in.
        assertTrue(((java.util.Vector) field("menuItems")).toString().indexOf('{') < 0);
        key(LSK);
        waitFor(GAME_MENU[2]);
        pick(rows - 1);
        waitFor(11);
        assertTrue(((java.util.Vector) field("menuItems")).size() > 0);
        key(LSK);
        waitFor(GAME_MENU[2]);
        key(RSK);
        waitFor(1);
    }

    @Test
    public void f_aboutOffersSupportWhoseOkClosesTheProgramHandingTheLinkToTheDevice() throws Exception {
        // System menu row 3 is About (menu 9); RSK there offers support (menu 15), and LSK makes
        // the program hand a link to the device.
        key(LSK);
        waitFor(3);
        pick(3);
        waitFor(9);
        key(RSK);
        waitFor(15);
        key(LSK);
        // The request comes from the program's own thread, so the test polls for it for up to 5 s.
        for (int i = 0; MeTestSupport.requested == null && i < 250; i++) {
            Thread.sleep(20);
        }
        assertEquals("http://127.0.0.1:18765/support", MeTestSupport.requested);
    }
}
