/*
 * Runs the application on one canvas. startOrResume(true) starts a thread on run(), which loads
 * resources, settings, images and sounds, shows splashes and the first menu, then loops in
 * gameLoop() until running is cleared and the midlet is destroyed. The inherited displayMode picks
 * what render() paints and what the loop updates: -1 paused, 0 first paint, 1 splash, 2 game
 * overlay, 3 menu, 4 rotation prompt. Menu input becomes an action code (-1 confirm or left key,
 * -2 right key, -3 none) that handleSoftKey() turns into a menu, a game or an exit. Pause and
 * resume arrive as volatile flags that the loop serves, stopping and restarting music around them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Fields used here without being declared (displayMode, tickCount, counter, overlay, menuId,
 * menuKind, selection, dirty, lastKey, the soft key codes, midlet) are inherited through
 * GameCanvas. The instance is also the Runnable of the render thread. Once render(), gameLoop or
 * sizeChanged has set them, tickCount and counter hold the canvas width and height.
 */
final class MainCanvas
extends GameCanvas
implements Runnable {
    /**
     * When true, the next frame of key handling in a graphic list consumes the flag. If the last
     * menu opened was the system menu (4), that menu is rebuilt with storeChecked cleared instead
     * of moving the selection. Otherwise the flag is dropped and the key is handled normally.
     */
    public static boolean pendingBack = false;
    /**
     * Taken from the MUS_ONLY resource flag. When true, resuming over a game or the pause menu
     * restarts music directly, and turning sound back on in the pause menu asks the overlay to
     * restart its music.
     */
    public static boolean musicOnly = false;
    /**
     * True only when AppGuard.isReady() holds and the MENU_MOREGAMES string differs from its own
     * key text. openMenu(4) lists the more-games entry only with this set and a non-blank URL.
     */
    private static boolean moreGamesEnabled = false;
    /**
     * Set by sizeChanged when no ESW width is configured. gameLoop then copies getWidth() and
     * getHeight() into tickCount and counter at the start of a frame, so the new size is applied
     * between frames.
     */
    private boolean sizeDirty = false;
    /**
     * noAds is the single value saveSettings writes. After startup, showAds is kept as its inverse
     * and gates every SlideshowCache call.
     */
    public static boolean noAds = false;
    public static boolean showAds = false;
    /**
     * Derived from the TSM resource value: 1 sets touchSmall, 2 sets touchLarge, and 3 sets both.
     * touchSmall makes showHelp pick the help text keys ending in _HS.
     */
    public static boolean touchSmall = false;
    public static boolean touchLarge = false;
    /**
     * Set by "#0" in PATCHES. After an external link opens successfully from the system menu or
     * the discuss prompt, setExitUrl(null) ends the app.
     */
    public static boolean patchZero = false;
    /**
     * Set by "#5". Pausing stops the current track outright, and resuming schedules the restart
     * through musicRetry instead of restarting at once.
     */
    private static boolean patchSingleLoop = false;
    /**
     * Set by "#6": sound slot 5 is loaded from "/open" instead of "/open2".
     */
    private static boolean patchAltOpen = false;
    /**
     * TIMEOUT_S converted to milliseconds; 0 turns off the long-stall check in gameLoop.
     */
    private static int timeoutMs = 0;
    private static boolean paused = false;
    /**
     * Each flag records whether one game has a saved game. They are looked up by record store name
     * at startup and updated when a game is left or its save is deleted. The game follows
     * overlay.index as handleSoftKey uses it: 0 MinesweeperScreen, 1 SolitaireGame, 2 SpiderGame,
     * 3 FreeCellGame. A true value puts a MENU_CONT entry at the top of that game's menu.
     */
    private static boolean saveGame1Exists;
    private static boolean saveGame3Exists;
    private static boolean saveGame2Exists;
    private static boolean saveGame0Exists;
    /**
     * True while render() runs its mode drawing. It is volatile so that gameLoop sees the change,
     * and the loop does no input or update work until it is false again.
     */
    private static volatile boolean painting;
    /**
     * Started by startOrResume(true); its body is run().
     */
    private static Thread renderThread;
    /**
     * Keeps gameLoop iterating. setExitUrl clears it, after which the loop returns without another
     * repaint.
     */
    private static boolean running;
    /**
     * Built in run() from fifteen sound paths. The menus play it by index: 12 for the main menu
     * and 8, 9, 10 and 14 for the four game menus. gameLoop and startOrResume stop and restart it
     * around pauses.
     */
    static SoundPlayer music;
    public static MainCanvas instance;
    /**
     * The displayMode in effect when gameLoop paused; startOrResume(false) puts it back.
     */
    private static int savedMode;
    /**
     * Holds the current splash image inside showSplash. After the splashes it becomes a
     * full-screen image created in run(), which drawMenu paints behind menus opened over a game.
     */
    public static Image screenBuffer;
    /**
     * Created once at screen size and filled by loadBackground with the tiled background and the
     * title header. It is drawn behind every menu that does not use screenBuffer.
     */
    public static Image backBuffer;
    /**
     * Mutable copy of the chosen card back, drawn above the text of menu 16.
     */
    private static Image cardBackImage;
    /**
     * The "nor" image drawn centred in mode 4; set to null once sizeChanged accepts the new size.
     */
    private Image resizeImage;
    /**
     * Content box computed in loadBackground: [0] left x, [1] top y, [2] width, [3] height, and
     * [4] the width passed to font.wrap for text pages. The menu geometry in setupMenu and
     * drawMenu is derived from these values.
     */
    public static int[] layoutRects = new int[5];
    /**
     * Both are loaded in run() through MM.openFile. smallFont falls back to font when its own load
     * throws or yields null.
     */
    public static DeviceInfo font;
    public static DeviceInfo smallFont;
    /**
     * Cursor image and size. The menu code moves cursorX and cursorY, and drawCursor reads them.
     */
    private static Image cursorImage;
    public static int cursorX;
    public static int cursorY;
    private static int cursorW;
    private static int cursorH;
    /**
     * The frame column used at each animation step. Every entry is 0, so drawCursor always shows
     * the first column while still cycling cursorFrame through eight steps.
     */
    private static int[] cursorFrames = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int cursorFrame = 0;
    /**
     * Four images named touchBtn_0 to touchBtn_3, drawn by drawBottomBar and drawCardBar.
     */
    private Image[] touchButtons = null;
    private Image downArrow;
    private Image downTile;
    private Image downLeft;
    private Image downRight;
    /**
     * Bottom bar metrics taken from the "down" images. tileH is the bar height, replaced by
     * lineHeight() + 4 when DeviceInfo.layoutFlag is set. The pointer code uses it to tell taps on
     * the bar from taps on the content.
     */
    private int arrowHalfW;
    private int tileW;
    private int tileH;
    /**
     * The images array follows this order, and the menu code addresses it by position. Entries 0
     * and 1 frame a graphic list, and 2 and 3 are the normal and selected rows (3 also fixes the
     * row height). Entries 5 and 6 are the more-below and more-above marks, 9 to 12 the scrollbar,
     * and 13 to 20 the edges and corners of a text page.
     */
    private String[] imageNames = {"m_top", "m_bot", "m_norm", "m_sel", "m_lock", "ab", "at", "al", "ar", "scr_down", "scr_up",
            "scr_back", "scr_polz", "text_t", "text_b", "text_l", "text_r", "text_rt", "text_lt", "text_rb", "text_lb"};
    private Image[] images;
    /**
     * The menu id last passed to openMenu (0 to 4), or the game index set by showHelp. Message
     * screens return to it on OK.
     */
    private int lastMenu;
    /**
     * Splash settings from showSplash: the background colour, and whether the image is centred
     * vertically or drawn from the top.
     */
    private int bgColor;
    private boolean fullImage;
    /**
     * Set when o.current is null at startup. It makes the language menu come first, with only an
     * OK button, and is cleared once a language is confirmed.
     */
    private static boolean firstLaunch = false;
    private boolean extraFlag = false;
    /**
     * Width from the ESW resource, -1 when absent. While it is set and the canvas width differs,
     * gameLoop switches to mode 4. Only sizeChanged with a portrait size leaves that mode.
     */
    private int resizeTarget = -1;
    private int savedModeBeforeResize;
    /**
     * The TS resource flag. It enables the touch layout: wider soft keys, a hidden left key on
     * most graphic lists, the highlight on every main menu card and the GNAME caption.
     */
    public boolean tsEnabled;
    /**
     * Deferred restart used with patchSingleLoop. startOrResume sets musicRetry, and gameLoop
     * counts musicRetryFrames down from 10 and restarts the track on the following frame. With 10,
     * the restart therefore happens on the eleventh frame after resuming, and the counter goes
     * back to 10.
     */
    private static boolean musicRetry = false;
    private static int musicRetryFrames = 10;
    /**
     * Written by hideNotify, showNotify, requestPause and requestResume, and polled by gameLoop.
     * They are volatile because the platform callbacks run on another thread than the loop.
     */
    private static volatile boolean pauseRequested = false;
    private static volatile boolean resumeRequested = false;
    /**
     * Frame timing. frameStart is taken after each repaint and the sleep is computed against the
     * previous value, so one 60 ms budget covers logic, repaint and the rest of a pass.
     */
    private long sleepMs;
    private long frameStart = 0L;
    private long prevFrameStart = 0L;
    /**
     * Caption drawn at the top; in the main menu it follows the selected card.
     */
    private String menuTitle;
    private Vector menuItems;
    /**
     * Two slots: [0] is the left soft key label and [1] the right. A null slot hides that key and
     * disables its input.
     */
    private String[] menuButtons;
    /**
     * The displayMode that was active when a chain of menus started. A value of 2 means the menu
     * sits over a game, which decides both the background image and where help returns.
     */
    private int prevMode;
    /**
     * In a graphic list, selection is the row on screen and scrollOffset the first item shown. On
     * confirm the two are added, so handleSoftKey receives the absolute item index.
     */
    private int scrollOffset;
    private int visibleRows;
    private int itemCount;
    /**
     * Y of the first row or line. For graphic lists it is also the base for pointer hit tests.
     */
    private int listTop;
    private boolean scrollable;
    /**
     * When true, drawMenu also paints the frame and scrollbar of a text page. showListMenu passes
     * false, so only the lines are drawn over the background.
     */
    private boolean fullRedraw;
    /**
     * Half a font line in touch mode. toggleSound adds it to the row pitch when it puts the cursor
     * back.
     */
    private int fontExtra = 0;
    private int rowHeight;
    /**
     * Game key code of the last handled key, from toGameKey. A touch on the left key sets it to 12
     * so that handleSoftKey treats it like the left soft key.
     */
    private int selAction;
    /**
     * The GNAME string, read only in touch mode and shown as the main menu caption instead of the
     * selected card name.
     */
    private String gameName = null;
    private String menuCaption = null;
    private Image menuBg = null;
    /**
     * Main menu cards: the width and left padding of each of the four card slices of menuBg, and
     * menuCardH, the height of one row, which is half of menuBg.
     */
    private int[] menuCardW;
    private int[] menuCardPad;
    private int menuCardH;
    /**
     * Height of the title header tile. On screens at least 480 pixels wide the menu caption is
     * centred in it.
     */
    public static int headerH = 0;
    /**
     * Baseline y for the soft key labels, recomputed on each soft key draw.
     */
    private int footerY = 0;
    /** Touch: the row or card pressed (-1 none) and the one under the finger. */
    private int pressedItem = -1;
    private int hoverItem;
    /**
     * Data for a pending message. [0] is the title and [1] the text. [2] and [3] are a pair handed
     * to AppUtils.matchesPair when the user confirms and both are set. [4] is the URL given to
     * setExitUrl when the message closes. Menus 3 and 9 read it.
     */
    public String[] alertButtons = null;
    /**
     * Cleared by pointerPressed and pointerDragged.
     */
    static boolean pointerConsumed;
    /**
     * The first URL given to setExitUrl; run() opens it after the loop ends.
     */
    private String pendingUrl = null;
    private static char[] base64Table;
    private static boolean storeChecked;
    private static String recordStoreName;
    /**
     * Lock shared by saveSettings and loadSettings so that reads and writes of the record store do
     * not overlap.
     */
    private static final Object storeLock;
    /**
     * Counts painted frames and is reset by setupMenu. drawMenu uses it to time the scrolling of
     * long selected labels.
     */
    private static int animTick;
    /**
     * Bytes of the resource flag name that checkLicense reads.
     */
    private static final byte[] keyBytes;
    /**
     * showAlert synchronises on alertListener and waits while alertShowing is true; clearAlertFlag
     * ends the wait.
     */
    private static final AlertListener alertListener;
    private static volatile boolean alertShowing;
    /**
     * Cached result of loadClass("unnamed.o"), passed to AppGuard.start.
     */
    private static Class resourceClass;

    static {
        byte[] marker0 = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        byte[] marker1 = {77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        byte[] marker2 = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110};
        byte[] marker3 = {77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        byte[] marker4 = {109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114,
                109};
        byte[] marker5 = {77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        byte[] marker6 = {77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        byte[] marker7 = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        byte[] marker8 = {77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        byte[] marker9 = {77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        byte[] marker10 = {47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        byte[] marker11 = {102, 105, 108, 101, 58, 47, 47};
        byte[] marker12 = {104, 116, 116, 112, 58, 47, 47};
        byte[] marker13 = {104, 116, 116, 112, 115, 58, 47, 47};
        byte[] marker14 = {82, 73, 80, 32, 79, 46, 68, 46, 66, 46};
        byte[] marker15 = {67, 82, 67, 51, 50, 95, 65, 73, 95, 66, 79, 76, 73, 84};
        pointerConsumed = false;
        // Fills the 64-slot table in standard Base64 order: A to Z at 0 to 25, a to z at 26 to 51,
        // 0 to 9 at 52 to 61, '+' at 62 and '/' at 63.
        base64Table = new char[64];
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            base64Table[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            base64Table[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            base64Table[index++] = c;
        }
        base64Table[index++] = '+';
        base64Table[index] = '/';
        storeChecked = false;
        // Name of the record store that holds the single settings record.
        recordStoreName = "IA";
        storeLock = new Object();
        new Random(System.currentTimeMillis());
        keyBytes = new byte[]{70, 82, 77, 77, 86, 82};
        alertListener = new AlertListener();
        alertShowing = false;
    }

    /**
     * Registers this canvas both as CardView.game and as the static instance, so card drawing and
     * the static helpers reach the same object. startOrResume relies on instance being set before
     * it is called.
     */
    public MainCanvas() {
        CardView.game = this;
        instance = this;
    }

    final int getTileH() {
        return this.tileH;
    }

    /**
     * Also clears resumeRequested, so the wait after pausing in gameLoop lasts until a later
     * showNotify or requestResume rather than ending on an old request.
     */
    public static final void requestPause() {
        pauseRequested = true;
        resumeRequested = false;
    }

    public static final void requestResume() {
        resumeRequested = true;
    }

    /**
     * With start true, this prepares mode 0 and launches the render thread, whose run() does the
     * startup. With false, it undoes a pause: it restores savedMode, then resumes the overlay or
     * the music according to the SoundPlayer options and the patch flags. Paths that reach the end
     * clear pending gestures. gameLoop calls the false form after its resume wait.
     */
    public static void startOrResume(boolean start) {
        painting = false;
        if (start) {
            displayMode = 0;
            running = true;
            renderThread = new Thread(instance);
            renderThread.start();
        } else {
            // Restores the mode saved at pause only while the mode is still -1. If that mode was
            // the rotation prompt, sizeChanged is re-run with the current size so the prompt
            // closes when the device is already portrait.
            if (displayMode == -1 && (displayMode = savedMode) == 4) {
                instance.sizeChanged(instance.getWidth(), instance.getHeight());
            }
            if (displayMode == 2) {
                SoundPlayer.appPaused = false;
                // Back in a game, the overlay resumes and its visible flag is cleared. The left
                // soft key code is then passed to keyPressed, so the game gets that key press as
                // its first input after resuming.
                if (instance.overlay != null) {
                    instance.overlay.resume();
                    instance.overlay.visible = false;
                }
                instance.keyPressed(leftSoftKey);
                // Music-only builds restart music here after a 10 ms pause: playNext by default,
                // or restartCurrent when "#1" set recreateOnResume.
                if (musicOnly) {
                    AppUtils.sleepQuietly(10L);
                    if (!SoundPlayer.recreateOnResume) {
                        music.playNext();
                    } else {
                        music.restartCurrent();
                    }
                }
            } else if (music != null && SoundPlayer.appPaused) {
                SoundPlayer.appPaused = false;
                // Over the pause menu (id 7), music is restarted only in music-only builds, with
                // the same choice as above, and nothing else runs.
                if (instance.menuId == 7) {
                    if (musicOnly) {
                        AppUtils.sleepQuietly(10L);
                        if (!SoundPlayer.recreateOnResume) {
                            music.playNext();
                            return;
                        }
                        music.restartCurrent();
                    }
                    return;
                }
                // With "#5" the track is stopped, and musicRetry makes gameLoop restart it about
                // ten frames later.
                if (patchSingleLoop) {
                    music.stopCurrent();
                    musicRetry = true;
                    SoundPlayer.appPaused = false;
                    return;
                }
                // Without a music thread delay, the player is restarted here. With one,
                // restartRequested hands the restart to SoundPlayer, after a playNext when "#4"
                // closed the player on pause.
                if (SoundPlayer.pollDelay <= 0) {
                    if (!SoundPlayer.recreateOnResume) {
                        music.playNext();
                    } else {
                        music.restartCurrent();
                    }
                } else {
                    if (SoundPlayer.closeOnPause) {
                        music.playNext();
                    }
                    SoundPlayer.stopRequested = false;
                    SoundPlayer.restartRequested = true;
                }
            }
            // Reached by every resume path that does not return early. Pending gestures are
            // dropped so taps made during the pause are not applied.
            SoundPlayer.appPaused = false;
            System.gc();
        }
        GestureTracker.clearEvents();
    }

    /**
     * Only the first non-null URL is kept, and running is cleared in every case. gameLoop then
     * returns, and run()'s finally block opens the URL and destroys the midlet. Passing null
     * simply quits.
     */
    final void setExitUrl(String url) {
        if (this.pendingUrl == null) {
            this.pendingUrl = url;
        }
        running = false;
    }

    /**
     * Paint entry for the canvas. It draws according to displayMode, then lets AppGuard draw over
     * everything and counts the frame. painting is true only while the mode switch runs and is
     * cleared in finally whatever path is taken. Exceptions are printed and swallowed.
     */
    public final void render(Graphics graphics) {
        if (graphics == null) {
            painting = false;
            return;
        }
        try {
            // isDemo() returns false, so the mode switch always runs. Mode -1 returns before
            // AppGuard.paint and before animTick counts the frame.
            if (!MainCanvas.isDemo()) {
                if (displayMode == -1) {
                    return;
                }
                painting = true;
                switch (displayMode) {
                    case 0:
                        // First paint: after 100 ms the screen is cleared to white over up to 1500
                        // by 1500 pixels, and the canvas size is copied into tickCount and
                        // counter. run() polls until tickCount is non-zero, so startup cannot
                        // continue before this happens.
                        if (tickCount == 0) {
                            AppUtils.sleepQuietly(100L);
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(0, 0, 1500, 1500);
                            tickCount = this.getWidth();
                            counter = this.getHeight();
                        }
                        break;
                    case 1:
                        // Splash: the whole screen takes bgColor. The image is then drawn either
                        // centred (anchor 3, HCENTER|VCENTER) or hanging from the top centre
                        // (anchor 17, HCENTER|TOP).
                        graphics.setColor(this.bgColor);
                        graphics.setClip(0, 0, tickCount, counter);
                        graphics.fillRect(0, 0, tickCount, counter);
                        if (screenBuffer != null) {
                            if (this.fullImage) {
                                graphics.drawImage(screenBuffer, tickCount >> 1, counter >> 1, 3);
                                break;
                            }
                            graphics.drawImage(screenBuffer, tickCount >> 1, 0, 17);
                        }
                        break;
                    case 2:
                        // Game mode hands all drawing to the overlay. With no overlay, nothing is
                        // drawn but the guard layer.
                        if (this.overlay != null) {
                            this.overlay.paint(graphics);
                        }
                        break;
                    case 3:
                        this.drawMenu(graphics);
                        break;
                    case 4:
                        // Rotation prompt: a light grey background with the "nor" image centred,
                        // if it loaded.
                        graphics.setColor(192, 192, 192);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        if (this.resizeImage != null) {
                            graphics.drawImage(this.resizeImage, this.getWidth() >> 1, this.getHeight() >> 1, 3);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The clip is reset to the full screen so that AppGuard.paint is not limited by a clip
            // left over from the mode's drawing. animTick then advances once per painted frame.
            graphics.setClip(0, 0, tickCount, counter);
            AppGuard.paint(graphics);
            animTick++;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        } finally {
            painting = false;
        }
    }

    /**
     * Thread body. In mode 0 it performs startup in a fixed order: wait for the first paint, start
     * AppGuard and load res.dat, read settings and flags, show splashes, load fonts, images and
     * sounds, then open the first menu. gameLoop runs next. When the loop ends, by return or by
     * exception, the finally block opens a pending URL, stops AppGuard and destroys the midlet.
     */
    public final void run() {
        if (displayMode == 0) {
            // tickCount stays 0 until render() sees the first paint. This loop therefore repaints
            // and sleeps 10 ms per round until the canvas size is known, and every size-based step
            // below depends on it.
            while (tickCount == 0) {
                AppUtils.sleepQuietly(10L);
                this.repaintNow();
            }
            // AppGuard is reset and then started with the screen size, the resource file name, the
            // cached class and a LoadCallback, all before any string or image resource is read.
            AppGuard.reset(250998, 290333);
            AppGuard.start(tickCount, counter, "/res.dat", false, 0, 1, 83, resourceClass == null ? (resourceClass = loadClass("unnamed.o")) : resourceClass, new LoadCallback());
            // Loads the resources that every Strings.getString, getInt and getFlag call below
            // reads.
            Strings.loadResource("/res.dat", null, null, "_eop_");
            // When checkLicense() finds its flag, the stored ad setting is loaded and
            // MM.startFetch() is called. Otherwise ads are turned off for this run without reading
            // the store.
            if (checkLicense()) {
                loadSettings();
                "IAContentName".equals(Strings.getString("IAContentName"));
                MM.startFetch();
            } else {
                noAds = true;
                showAds = false;
            }
            // Shows two provider splashes of 2 s on the ProvColor background (white by default),
            // then a 1 s logo. showSplash skips the wait when an image is missing.
            this.showSplash("prov", 2000, Strings.getInt("ProvColor", 0xFFFFFF), true);
            this.showSplash("prov2", 2000, Strings.getInt("ProvColor", 0xFFFFFF), true);
            this.showSplash("logo", 1000, 0xFFFFFF, true);
            Strings.setLanguage(-1);
            // A null o.current is treated as the first launch: firstLaunch is set and a slot named
            // "theOne" is added through SlotStore.
            if (o.current == null) {
                firstLaunch = true;
                SlotStore.add("theOne");
            }
            if (showAds) {
                SlideshowCache.startSlideshow(3, 2, 0, 0);
            }
            loadCardBack();
            // Layout and touch options are read from the resources. The TSM value is read three
            // times so that a value of 3 can set both touch flags.
            musicOnly = Strings.getFlag("MUS_ONLY", false);
            DeviceInfo.layoutFlag = Strings.getInt("DF", 0) == 1;
            DeviceInfo.softWrap = Strings.getInt("SWRAP", 0) == 1;
            this.tsEnabled = Strings.getFlag("TS", false);
            this.gameName = this.tsEnabled ? Strings.getString("GNAME") : null;
            touchSmall = 1 == Strings.getInt("TSM", 0);
            touchLarge = 2 == Strings.getInt("TSM", 0);
            if (Strings.getInt("TSM", 0) == 3) {
                touchLarge = true;
                touchSmall = true;
            }
            // Soft key codes default to -6 (left) and -7 (right), with optional alternates. USE_CL
            // below forces the defaults back.
            leftSoftKey = Strings.getInt("LSK1", -6);
            altLeftKey = Strings.getInt("LSK2", 0);
            rightSoftKey = Strings.getInt("RSK1", -7);
            altRightKey = Strings.getInt("RSK2", 0);
            moreGamesEnabled = AppGuard.isReady() && !"MENU_MOREGAMES".equals(Strings.getString("MENU_MOREGAMES"));
            // With USE_CL set, the canvas also listens to commands, adds the two commands and uses
            // -6 and -7 for the soft keys. SKI sets softKeysSwapped.
            if (Strings.getInt("USE_CL", 0) == 1) {
                softKeysSwapped = Strings.getInt("SKI", 0) == 1;
                this.setCommandListener(this);
                this.addCommand(okCommand);
                this.addCommand(screenCommand);
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
            // Recomputed because loadSettings or the license branch may have changed noAds.
            showAds = !noAds;
            font = MM.openFile("font");
            // In touch mode, graphic list rows get an extra half line of pitch through fontExtra.
            if (this.tsEnabled) {
                this.fontExtra = font.lineHeight() >> 1;
            }
            try {
                // The smaller font is optional. Any exception is ignored, and the finally block
                // falls back to font when nothing was loaded.
                smallFont = MM.openFile("font_tb");
            } catch (Exception exception) {
            } finally {
                if (smallFont == null) {
                    smallFont = font;
                }
            }
            String patches;
            // Each "#n" token found anywhere in PATCHES switches one behaviour, so "#1#4" sets
            // both recreateOnResume and closeOnPause. Tokens 0 to 6 map, in order, to patchZero,
            // the four SoundPlayer options, patchSingleLoop and patchAltOpen.
            if ((patches = Strings.getString("PATCHES")) != null) {
                if (patches.indexOf("#0") >= 0) {
                    patchZero = true;
                }
                if (patches.indexOf("#1") >= 0) {
                    SoundPlayer.recreateOnResume = true;
                }
                if (patches.indexOf("#2") >= 0) {
                    SoundPlayer.useRestartDelay = true;
                }
                if (patches.indexOf("#3") >= 0) {
                    SoundPlayer.waitOnResume = true;
                }
                if (patches.indexOf("#4") >= 0) {
                    SoundPlayer.closeOnPause = true;
                }
                if (patches.indexOf("#5") >= 0) {
                    patchSingleLoop = true;
                }
                if (patches.indexOf("#6") >= 0) {
                    patchAltOpen = true;
                }
            }
            // Music thread delay and restart delay come from the resources, 0 and 500 ms by
            // default. Both are zeroed when SMTYPE equals SoundPlayer.modePaused or modeMax.
            SoundPlayer.pollDelay = Strings.getInt("MUSIC_THREAD_DL", 0);
            SoundPlayer.restartDelay = Strings.getInt("MUSIC_AHANG_DL", 500);
            int soundType;
            if ((soundType = Strings.getInt("SMTYPE", 0)) == SoundPlayer.modePaused || soundType == SoundPlayer.modeMax) {
                SoundPlayer.pollDelay = 0;
                SoundPlayer.restartDelay = 0L;
            }
            // SMT_OFF and AUDIO_DEVICE_STATE count as on for any non-zero value.
            SoundPlayer.skipRewind = 0 != Strings.getInt("SMT_OFF", 0);
            SoundPlayer.deviceEvents = 0 != Strings.getInt("AUDIO_DEVICE_STATE", 0);
            // Example: TIMEOUT_S = 5 gives 5000 ms. A frame that ends more than 5060 ms after the
            // previous one then triggers the pause and resume cycle in gameLoop.
            timeoutMs = Strings.getInt("TIMEOUT_S", 0) * 1000;
            // If ESW names a width and the canvas has a different one, the "nor" prompt is shown
            // in mode 4. This loop then repaints about every 60 ms until sizeChanged restores the
            // saved mode, which it does only for a portrait size.
            this.resizeTarget = Strings.getInt("ESW", -1);
            if (this.resizeTarget > 0 && tickCount != this.resizeTarget) {
                this.savedModeBeforeResize = displayMode;
                displayMode = 4;
                this.resizeImage = loadImage("nor");
                while (displayMode == 4) {
                    long start = System.currentTimeMillis();
                    this.repaintNow();
                    // What remains of a 60 ms frame: a repaint taking 15 ms leaves a 45 ms sleep,
                    // and one taking 70 ms leaves none.
                    this.sleepMs = 60L - (System.currentTimeMillis() - start);
                    if (this.sleepMs > 0L) {
                        AppUtils.sleepQuietly(this.sleepMs);
                    }
                }
            }
            // Last splash, on black, drawn from the top centre for 1 s. It must come before
            // screenBuffer is created below, because showSplash sets screenBuffer to null.
            this.showSplash("splash", 1000, 0, false);
            // The cursor image must exist, since its width and height are read straight away.
            cursorW = (cursorImage = loadImage("cursor")).getWidth();
            cursorH = cursorImage.getHeight();
            this.images = new Image[this.imageNames.length];
            // Images are loaded in imageNames order. loadImage returns null for a missing file, so
            // optional entries such as 0 and 1 are tested before use.
            for (int i = 0; i < this.imageNames.length; i++) {
                this.images[i] = loadImage(this.imageNames[i]);
            }
            // A missing "scr_down" is made from "scr_up" rotated by 180 degrees, so the scrollbar
            // has both arrows.
            if (this.images[9] == null) {
                this.images[9] = Image.createImage(this.images[10], 0, 0, this.images[10].getWidth(), this.images[10].getHeight(), Sprite.TRANS_ROT180);
            }
            // Must follow the image and font loading, because loadBackground measures text with
            // font and uses images[15] for layoutRects[4].
            this.loadBackground();
            this.downArrow = loadImage("down");
            this.downLeft = loadImage("down_l");
            this.downRight = loadImage("down_r");
            this.downTile = loadImage("down_tile");
            // arrowHalfW is half the arrow width, used to place the arrow against the key area.
            // tileW steps the bar tiles.
            this.arrowHalfW = this.downArrow.getWidth() >> 1;
            this.tileW = this.downTile.getWidth();
            this.tileH = this.downTile.getHeight();
            if (DeviceInfo.layoutFlag) {
                this.tileH = font.lineHeight() + 4;
            }
            this.touchButtons = new Image[4];
            for (int i = 0; i < 4; i++) {
                this.touchButtons[i] = loadImage(new StringBuffer().append("touchBtn_").append(i).toString());
            }
            // Slot order matters because the menus play sounds by index (8, 9, 10, 12 and 14).
            // "#6" swaps only slot 5.
            if (!patchAltOpen) {
                music = new SoundPlayer(new String[]{"/dealing", "/jump", "/mark", "/open", "/bomb", "/open2", "/move", "/teleport", "/minesweeper", "/freecell", "/spider", "/lose", "/mainmenu", "/win", "/kosinka"}, Strings.getInt("SMTYPE", 0));
            } else {
                music = new SoundPlayer(new String[]{"/dealing", "/jump", "/mark", "/open", "/bomb", "/open", "/move", "/teleport", "/minesweeper", "/freecell", "/spider", "/lose", "/mainmenu", "/win", "/kosinka"}, Strings.getInt("SMTYPE", 0));
            }
            // Thread priority of the sound player, taken from the SOUND_PRIORITY string.
            music.setThreadPriority(Strings.getString("SOUND_PRIORITY"));
            // Each save flag comes from whether that game's record store exists. The flags decide
            // the MENU_CONT entries in openMenu.
            saveGame1Exists = MM.hasStore(SolitaireGame.recordStoreName);
            saveGame3Exists = MM.hasStore(FreeCellGame.saveName);
            saveGame2Exists = MM.hasStore(SpiderGame.recordStoreName);
            saveGame0Exists = MM.hasStore(MinesweeperScreen.recordName);
            // Full-screen image created after all splashes, since showSplash assigns this same
            // field and then clears it.
            screenBuffer = Image.createImage(tickCount, counter);
            // On a first launch with several languages, the chooser comes first. Otherwise menu 0
            // asks whether to turn sound on, and its answer leads to the main menu.
            if (Strings.hasLanguageChoice() && firstLaunch) {
                this.showLanguageMenu();
            } else {
                this.showListMenuKeep(0, Strings.getString("SND"), font.wrap(Strings.getString("SNDQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
            }
            // Events gathered during startup are dropped so the first menu starts without stale
            // taps.
            AppGuard.verify();
            GestureTracker.clearEvents();
        }
        // The finally block runs however gameLoop ends, including by exception, so the pending URL
        // is opened and the midlet is destroyed after the loop for any reason.
        try {
            this.gameLoop();
        } finally {
            if (this.pendingUrl != null) {
                AppUtils.openUrl(this.pendingUrl);
            }
            AppGuard.stop();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Called to tear the app down. It stops the loop if it is running and yields so the loop
     * thread can see that. It then either deletes the game's save, when menu 8 (whose confirm
     * deletes the save) is showing, or lets the overlay leave. Finally it marks the mode -1 and
     * releases music. Exceptions there are ignored so that MM.stopFetch() still runs.
     */
    public final void cleanup() {
        if (running) {
            this.setExitUrl(null);
            Thread.yield();
        }
        try {
            if (this.overlay != null) {
                if (displayMode == 3 && this.menuId == 8) {
                    this.overlay.deleteSave();
                } else {
                    this.overlay.leave();
                }
            }
            displayMode = -1;
            if (music != null) {
                music.release();
            }
        } catch (Exception exception) {
        }
        MM.stopFetch();
    }

    /**
     * Main loop, one pass per frame. Each pass serves pause requests, applies the deferred music
     * restart and size changes, and feeds gestures. It then runs the overlay or the menu input for
     * the current mode, repaints, and sleeps to keep about 60 ms per frame. It returns only when
     * running is false.
     */
    private final void gameLoop() {
        this.frameStart = System.currentTimeMillis();
        while (running) {
            // Nothing happens while a paint is running; the loop tests again at once without
            // sleeping.
            if (!painting) {
                // A while loop, because a new pause can arrive during the wait. Each round saves
                // the mode once, stops music, waits for a resume and then resumes.
                while (pauseRequested) {
                    pauseRequested = false;
                    // Only the first request saves the mode; while the mode is already -1, the
                    // loop just waits again.
                    if (displayMode != -1) {
                        savedMode = displayMode;
                        displayMode = -1;
                        painting = false;
                        // Music is stopped only once per pause. SoundPlayer.appPaused guards this,
                        // and startOrResume clears it later.
                        if (music != null && !SoundPlayer.appPaused) {
                            SoundPlayer.appPaused = true;
                            if (patchSingleLoop) {
                                music.stopCurrent();
                            } else {
                                // With a music thread delay and neither "#3" nor "#4", the stop is
                                // requested through SoundPlayer's flags. Otherwise the player is
                                // stopped here, and with "#4" it is also cleared.
                                if (SoundPlayer.pollDelay > 0 && !SoundPlayer.waitOnResume && !SoundPlayer.closeOnPause) {
                                    SoundPlayer.stopRequested = true;
                                    SoundPlayer.restartRequested = false;
                                } else {
                                    music.stopCurrent();
                                    if (SoundPlayer.closeOnPause) {
                                        music.clearCurrent();
                                        SoundPlayer.stopSilently = false;
                                    }
                                }
                                // "#3" makes the player wait on the next restart.
                                if (SoundPlayer.waitOnResume) {
                                    SoundPlayer.restartWait = true;
                                }
                                GestureTracker.clearEvents();
                            }
                        } else {
                            GestureTracker.clearEvents();
                        }
                    }
                    // Sleeps in 100 ms steps. The loop thread stays here until showNotify or
                    // requestResume sets resumeRequested.
                    do {
                        AppUtils.sleepQuietly(100L);
                    } while (!resumeRequested);
                    // If a new pause came in during the wait, resuming is skipped and the outer
                    // while pauses again.
                    if (!pauseRequested) {
                        startOrResume(false);
                    }
                    GestureTracker.clearEvents();
                    // frameStart is reset so the pause is not counted as one very late frame,
                    // which would trip the stall checks at the end of the pass.
                    this.frameStart = System.currentTimeMillis();
                }
                // Countdown for the "#5" restart: 10 frames down to 0. The track then restarts
                // directly, or through SoundPlayer's flags when a thread delay is set.
                if (patchSingleLoop && musicRetry) {
                    if (musicRetryFrames > 0) {
                        musicRetryFrames--;
                    } else {
                        musicRetryFrames = 10;
                        musicRetry = false;
                        if (SoundPlayer.pollDelay <= 0) {
                            music.restartCurrent();
                        } else {
                            SoundPlayer.stopRequested = false;
                            SoundPlayer.restartRequested = true;
                        }
                    }
                }
                // With an ESW width, any width that differs from it switches to the rotation
                // prompt and remembers the current mode. Without one, a size reported by
                // sizeChanged is applied here.
                if (this.resizeTarget != -1) {
                    if (this.resizeTarget != this.getWidth() && displayMode != 4 && displayMode != -1) {
                        this.savedModeBeforeResize = displayMode;
                        displayMode = 4;
                        this.resizeImage = loadImage("nor");
                    }
                } else if (this.sizeDirty) {
                    this.sizeDirty = false;
                    tickCount = this.getWidth();
                    counter = this.getHeight();
                }
                // GestureTracker.processEvent() is called once per frame, before any mode logic
                // reads GestureTracker.
                GestureTracker.processEvent();
                try {
                    // AppGuard.checkThread() runs inside the try, so an exception from it or from
                    // the mode logic is printed and the frame continues.
                    AppGuard.checkThread();
                    switch (displayMode) {
                        // In game mode the overlay advances one tick per frame.
                        case 2:
                            if (this.overlay != null) {
                                this.overlay.tick();
                            }
                            break;
                        case 3: {
                            int action;
                            select: {
                                int touchAction;
                                // Any result other than -3 from handlePointerInput is used as the
                                // action. A result of -3 falls through to key handling, even when
                                // touch has already moved the list.
                                if (this.tsEnabled && (touchAction = this.handlePointerInput()) != -3) {
                                    action = touchAction;
                                } else {
                                    this.selAction = this.toGameKey(lastKey);
                                    // Confirm is code 12 while a left label exists, or code 10 (&&
                                    // binds tighter than ||). lastKey is set to 999999 so the same
                                    // press is not handled again on the next frame. In graphic
                                    // lists, scrollOffset is added so selection becomes the
                                    // absolute item index.
                                    if (this.selAction == 12 && this.menuButtons[0] != null || this.selAction == 10) {
                                        lastKey = 999999;
                                        if (this.menuKind == 0) {
                                            this.selection += this.scrollOffset;
                                        }
                                        action = -1;
                                    } else if (this.selAction == 13 && this.menuButtons[1] != null) {
                                        lastKey = 999999;
                                        action = -2;
                                    } else if (!this.scrollable && this.menuKind == 1) {
                                        action = -3;
                                    } else {
                                        // The main menu is a 2 by 2 grid. Codes 2 and 3 move up
                                        // and down by two with a wrap of four, and codes 4 and 5
                                        // step through all items with wrap. Example: from card 1,
                                        // code 2 gives -1, and adding 4 gives card 3.
                                        if (this.menuId == 1) {
                                            switch (this.selAction) {
                                                case 2:
                                                    this.dirty = true;
                                                    this.selection -= 2;
                                                    if (this.selection < 0) {
                                                        this.selection += 4;
                                                    }
                                                    break;
                                                case 3:
                                                    this.dirty = true;
                                                    this.selection += 2;
                                                    if (this.selection > this.itemCount - 1) {
                                                        this.selection -= 4;
                                                    }
                                                    break;
                                                case 4:
                                                    this.dirty = true;
                                                    this.selection--;
                                                    if (this.selection < 0) {
                                                        this.selection = this.itemCount - 1;
                                                    }
                                                    break;
                                                case 5:
                                                    this.dirty = true;
                                                    this.selection++;
                                                    if (this.selection > this.itemCount - 1) {
                                                        this.selection = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The caption follows the selected card.
                                            if (this.dirty) {
                                                this.menuTitle = (String) this.menuItems.elementAt(this.selection);
                                            }
                                        } else if (this.menuKind == 0) {
                                            // pendingBack is served before movement; when it
                                            // reopens the system menu, the key is dropped.
                                            if (pendingBack) {
                                                pendingBack = false;
                                                if (this.lastMenu == 4) {
                                                    storeChecked = false;
                                                    this.openMenu(4);
                                                    action = -3;
                                                    break select;
                                                }
                                            }
                                            // Graphic list movement with wrap, for 10 items and 6
                                            // visible rows. Code 2 on row 0 with scrollOffset 0
                                            // jumps to row 5 with scrollOffset 4 (item 9), and
                                            // cursorY moves to the middle of the last row. On row
                                            // 0 with scrollOffset 2, the list scrolls to 1 and the
                                            // row stays 0. In every other case cursorY moves by
                                            // one row.
                                            switch (this.selAction) {
                                                case 2:
                                                    this.dirty = true;
                                                    this.selection--;
                                                    if (this.selection < 0) {
                                                        if (this.scrollOffset > 0) {
                                                            this.selection = 0;
                                                            this.scrollOffset--;
                                                            break;
                                                        }
                                                        this.selection = this.visibleRows - 1;
                                                        this.scrollOffset = this.itemCount - this.visibleRows;
                                                        cursorY = this.listTop + this.visibleRows * this.rowHeight - (this.rowHeight >> 1);
                                                        break;
                                                    }
                                                    cursorY -= this.rowHeight;
                                                    break;
                                                // Code 3 on the last visible row scrolls while items
                                                // remain below. On the last item (row 5,
                                                // scrollOffset 4) it wraps to row 0 with
                                                // scrollOffset 0, and the cursor returns to the
                                                // middle of the first row.
                                                case 3:
                                                    this.dirty = true;
                                                    this.selection++;
                                                    if (this.selection >= this.visibleRows) {
                                                        if (this.scrollOffset + this.visibleRows < this.itemCount) {
                                                            this.scrollOffset++;
                                                            this.selection--;
                                                            break;
                                                        }
                                                        this.selection = 0;
                                                        this.scrollOffset = 0;
                                                        cursorY = this.listTop + (this.rowHeight >> 1);
                                                        break;
                                                    }
                                                    cursorY += this.rowHeight;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (this.menuKind == 1) {
                                            // Text page scrolling: codes 2 and 3 move one line,
                                            // and codes 7 and 9 move a page. The result stays
                                            // between 0 and itemCount - visibleRows. Example: with
                                            // 30 lines, 11 visible and scrollOffset 15, code 9
                                            // gives 26, clamped to 19.
                                            switch (this.selAction) {
                                                case 2:
                                                    if (this.scrollOffset > 0) {
                                                        this.scrollOffset--;
                                                        this.dirty = true;
                                                    }
                                                    break;
                                                case 3:
                                                    if (this.scrollOffset + this.visibleRows < this.itemCount) {
                                                        this.scrollOffset++;
                                                        this.dirty = true;
                                                    }
                                                    break;
                                                case 7:
                                                    if (this.scrollOffset > 0) {
                                                        this.scrollOffset -= this.visibleRows;
                                                        if (this.scrollOffset < 0) {
                                                            this.scrollOffset = 0;
                                                        }
                                                        this.dirty = true;
                                                    }
                                                    break;
                                                case 9:
                                                    if (this.scrollOffset + this.visibleRows < this.itemCount) {
                                                        this.scrollOffset += this.visibleRows;
                                                        if (this.scrollOffset + this.visibleRows > this.itemCount) {
                                                            this.scrollOffset = this.itemCount - this.visibleRows;
                                                        }
                                                        this.dirty = true;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // The key is consumed and no action is produced. The dirty
                                        // flag set above makes the next paint show the move.
                                        lastKey = 999999;
                                        action = -3;
                                    }
                                }
                            }
                            // Every path ends here; handleSoftKey returns at once for -3.
                            this.handleSoftKey(action);
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // A handled action may have called setExitUrl. The loop then returns without
                // repainting, so run()'s finally block can shut down.
                if (!running) {
                    return;
                }
                // Example: if the previous frame started at 1000 ms and this one reaches here at
                // 1045 ms, sleepMs is 60 - 45 = 15.
                this.repaintNow();
                this.prevFrameStart = this.frameStart;
                this.frameStart = System.currentTimeMillis();
                this.sleepMs = 60L - (System.currentTimeMillis() - this.prevFrameStart);
                // Long stalls are handled here. A frame later than the TIMEOUT_S limit requests a
                // pause followed by an immediate resume, so the next pass runs the full pause and
                // resume cycle, including the music restart. A frame over 3000 ms late in game
                // mode only sets resumeRequested. Both cases skip the sleep. In all other cases a
                // budget of 2 ms or less, overruns included, is raised to 3 ms.
                if (timeoutMs > 0 && this.sleepMs < -timeoutMs) {
                    requestPause();
                    resumeRequested = true;
                } else if (this.sleepMs < -3000L && displayMode == 2) {
                    resumeRequested = true;
                } else if (this.sleepMs <= 2L) {
                    this.sleepMs = 3L;
                }
                if (this.sleepMs > 0L) {
                    AppUtils.sleepQuietly(this.sleepMs);
                }
            }
        }
    }

    /**
     * Platform callback for when the canvas is hidden. It only flags a pause, which gameLoop
     * serves on its next pass.
     */
    protected final void hideNotify() {
        requestPause();
    }

    /**
     * Platform callback for when the canvas is shown again. It lets a waiting pause finish.
     */
    protected final void showNotify() {
        resumeRequested = true;
    }

    /**
     * Loads "/<name>.png" from the application resources. Any exception, such as a missing file,
     * gives null, so callers test optional images for null.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * Switches to mode 1. When the image loads, it is shown, the calling thread is blocked for
     * durationMs, and the image is then dropped. With a missing image nothing waits, and the mode
     * stays 1 with no image.
     */
    private void showSplash(String name, int durationMs, int color, boolean centered) {
        displayMode = 1;
        if ((screenBuffer = loadImage(name)) != null) {
            this.bgColor = color;
            this.fullImage = centered;
            this.repaintNow();
            AppUtils.sleepQuietly(durationMs);
            screenBuffer = null;
            System.gc();
        }
    }

    /**
     * Text page (kind 1) drawn without its frame.
     */
    private void showListMenu(int id, String title, Vector items, String[] buttons, boolean unused) {
        this.setupMenu(1, id, title, items, null, buttons, false);
    }

    /**
     * Text page (kind 1) drawn with its frame and scrollbar.
     */
    final void showListMenuKeep(int id, String title, Vector items, String[] buttons) {
        this.setupMenu(1, id, title, items, null, buttons, true);
    }

    /**
     * Graphic list (kind 0) built from an array of labels.
     */
    private void showDialog(int id, String title, String[] items, String[] buttons) {
        this.setupMenu(0, id, title, null, items, buttons, true);
    }

    /**
     * Builds the current menu. It drops the previous items, then stores the kind, id, title, items
     * and up to two button labels. It computes how many rows fit in layoutRects and where the list
     * starts, then switches to mode 3 with selection 0 and the cursor on the first row.
     */
    private void setupMenu(int kind, int id, String title, Vector items, String[] itemArray, String[] buttons, boolean redraw) {
        this.menuTitle = null;
        // The previous Vector is emptied and released before System.gc().
        if (this.menuItems != null) {
            this.menuItems.removeAllElements();
        }
        this.menuItems = null;
        this.menuButtons = null;
        System.gc();
        this.fullRedraw = redraw;
        this.menuKind = kind;
        this.menuId = id;
        this.menuTitle = title;
        if (itemArray != null) {
            this.menuItems = new Vector();
            for (int i = 0; i < itemArray.length; i++) {
                this.menuItems.addElement(itemArray[i]);
            }
        } else {
            this.menuItems = items;
        }
        // with touch input the left soft key is hidden on plain graphic lists
        int showFirst = this.tsEnabled && this.menuKind == 0 && this.menuId != 1 ? 0 : 1;
        // Uses two fixed slots so that drawMenu and the input code can test each key for null. A
        // one-label array leaves the right key empty.
        this.menuButtons = new String[2];
        if (buttons != null) {
            if (showFirst != 0) {
                this.menuButtons[0] = buttons[0];
            }
            if (buttons.length > 1) {
                this.menuButtons[1] = buttons[1];
            }
        }
        // prevMode is kept when moving from one menu to another, so it still tells whether the
        // chain of menus started over a game.
        if (displayMode != 3) {
            this.prevMode = displayMode;
        }
        this.scrollOffset = 0;
        this.itemCount = this.menuItems.size();
        // Graphic list: the selected row image sets the pitch, and the optional top frame height
        // is reserved above and below. Example: with layoutRects[3] 260, a 10-pixel frame and
        // 30-pixel rows, space is 240 and 8 rows fit. With only 5 items, visibleRows is 5 and
        // listTop is layoutRects[1] + 10 + 45.
        if (this.menuKind == 0) {
            this.rowHeight = this.images[3].getHeight();
            int edge = 0;
            if (this.images[0] != null) {
                edge = this.images[0].getHeight();
            }
            int space = layoutRects[3] - edge - edge;
            this.visibleRows = space / this.rowHeight;
            if (this.itemCount < this.visibleRows) {
                this.visibleRows = this.itemCount;
            }
            this.listTop = layoutRects[1] + edge + (space - this.visibleRows * this.rowHeight) / 2;
        } else {
            int lineHeight = font.lineHeight();
            int space = layoutRects[3] - lineHeight - lineHeight;
            this.visibleRows = space / lineHeight;
            this.listTop = layoutRects[1] + lineHeight;
            if (this.itemCount < this.visibleRows) {
                this.visibleRows = this.itemCount;
                this.listTop = layoutRects[1] + (space - this.visibleRows * lineHeight) / 2;
            }
        }
        // Only a list longer than what fits is scrollable; text pages that fit ignore movement
        // keys.
        this.scrollable = this.itemCount > this.visibleRows;
        displayMode = 3;
        this.dirty = true;
        this.selection = 0;
        // The cursor starts at the horizontal centre, at the middle of the first font line.
        setCursorPos(tickCount >> 1, this.listTop + (font.lineHeight() >> 1));
        // animTick restarts so that a long selected label begins at its left edge.
        animTick = 0;
        // Pending gestures are dropped so the tap that opened the menu is not applied to it.
        GestureTracker.clearEvents();
    }

    /**
     * Paints the menu in mode 3. It draws the background, the caption and both soft keys, then one
     * of three bodies: the four-card main menu (id 1), a graphic list (kind 0) or a text page
     * (kind 1). It clears dirty at the end, and for a graphic list it keeps cursorY on the
     * selected row.
     */
    private void drawMenu(Graphics graphics) {
        int lineHeight = font.lineHeight();
        if (this.menuKind == 0) {
            lineHeight += this.fontExtra;
        }
        graphics.setColor(3604480);
        // A menu opened over a game shows screenBuffer behind it, except help (11) and messages
        // (9), which use the plain background.
        if (this.prevMode == 2 && this.menuId != 11 && this.menuId != 9) {
            graphics.drawImage(screenBuffer, 0, 0, 20);
        } else {
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
        if (this.menuTitle != null) {
            this.menuCaption = this.menuTitle;
            if (this.menuId == 1 && this.gameName != null) {
                this.menuCaption = this.gameName;
            }
            // On screens 480 or more pixels wide the caption is centred vertically in the header;
            // on smaller ones it hangs from the top edge.
            if (tickCount >= 480) {
                font.drawString(graphics, this.menuCaption, tickCount >> 1, (headerH >> 1) - (font.lineHeight() >> 1), 17);
            } else {
                font.drawString(graphics, this.menuCaption, tickCount >> 1, 0, 17);
            }
        }
        // Each key is passed the other label so the two keys can share the wider width.
        this.drawSoftKeyLeft(graphics, this.menuButtons[0], this.menuButtons[1]);
        this.drawSoftKeyRight(graphics, this.menuButtons[1], this.menuButtons[0]);
        // Four cards in a 2 by 2 grid, cut from menuBg. x centres each card on its quarter column,
        // plus its padding, and the right column adds half the screen width. y centres the two
        // rows at a quarter and at three quarters of the content height. srcX shifts the image so
        // the card's slice sits under the clip. Example: card 2 uses -(106 + 125) = -231, and card
        // 3 uses -385.
        if (this.menuId == 1) {
            for (int i = 0; i < 4; i++) {
                int x = (tickCount >> 2) - (this.menuCardW[i] >> 1) + this.menuCardPad[i];
                int y;
                int srcX;
                if (i < 2) {
                    y = layoutRects[1] + (layoutRects[3] >> 2) - (this.menuCardH >> 1);
                    srcX = 0;
                    if (i == 1) {
                        srcX = 0 - this.menuCardW[0];
                        x += tickCount >> 1;
                    }
                } else {
                    y = layoutRects[1] + (layoutRects[3] >> 1) + (layoutRects[3] >> 2) - (this.menuCardH >> 1);
                    srcX = -(this.menuCardW[0] + this.menuCardW[1]);
                    if (i == 3) {
                        srcX -= this.menuCardW[2];
                        x += tickCount >> 1;
                    }
                }
                graphics.setClip(x, y, this.menuCardW[i], this.menuCardH);
                int drawY = y;
                int drawX = srcX + x;
                // The selected card, or every card in touch mode, is drawn from the lower half of
                // menuBg by shifting the image up one card height.
                if (i == this.selection || this.tsEnabled) {
                    drawY -= this.menuCardH;
                }
                graphics.drawImage(this.menuBg, drawX, drawY, 20);
            }
            graphics.setClip(0, 0, tickCount, counter);
        } else if (this.menuKind == 0) {
            // Graphic list. It draws the optional top frame, the "at" mark when scrolled, and each
            // visible row from images[2] or images[3] with its label. Then come the optional
            // bottom frame and, when items remain below, the "ab" mark.
            int y = this.listTop;
            if (this.images[0] != null) {
                graphics.drawImage(this.images[0], tickCount >> 1, y, 33);
            }
            if (this.scrollOffset != 0) {
                graphics.drawImage(this.images[6], tickCount >> 1, y - this.images[13].getHeight(), 33);
            }
            int item = this.scrollOffset;
            while (item < this.scrollOffset + this.visibleRows && item < this.itemCount) {
                String text = (String) this.menuItems.elementAt(item);
                // The text room is the row image width minus a quarter of it and 4 pixels, and 6
                // pixels less when the label does not fit. Example: a 160-pixel row leaves 116, or
                // 110 for a long label.
                int textWidth = this.images[3].getWidth() - (this.images[3].getWidth() >> 2) - 4;
                if (font.measure(text) > textWidth) {
                    textWidth -= 6;
                }
                // textLeft centres that room on the canvas width.
                int textLeft = (instance.getWidth() >> 1) - (textWidth >> 1);
                // item is absolute and selection is relative, so scrollOffset is added before
                // comparing them.
                if (item == this.scrollOffset + this.selection) {
                    graphics.drawImage(this.images[3], tickCount >> 1, y, 17);
                    // cursorY follows the middle of the selected row on each paint.
                    cursorY = y + this.rowHeight / 2;
                    if (font.measure(text) > textWidth) {
                        int textY = y + this.rowHeight / 2;
                        int fullWidth;
                        if ((fullWidth = font.measure(text)) > textWidth) {
                            // scroll a long label back and forth, pausing 40 frames at each end
                            int shift;
                            if (fullWidth <= textWidth) {
                                shift = 0;
                            } else {
                                int overflow = fullWidth - textWidth;
                                int phase;
                                // One cycle lasts overflow + 40 + 40 + overflow frames: hold at 0,
                                // slide one pixel per frame out to overflow, hold, then slide
                                // back. Example with overflow 20 and animTick 105: phase is 105,
                                // minus 40 gives 65, which is past the slide, so back is 45. That
                                // is past the hold, so back becomes 5 and shift is 15.
                                if ((phase = animTick % (overflow + 40 + 40 + overflow)) < 40) {
                                    shift = 0;
                                } else {
                                    phase -= 40;
                                    if (phase < overflow) {
                                        shift = phase;
                                    } else {
                                        int back;
                                        if ((back = phase - overflow) < 40) {
                                            shift = overflow;
                                        } else {
                                            back -= 40;
                                            shift = overflow - back;
                                        }
                                    }
                                }
                            }
                            // The clip limits the label to its column while it is drawn shifted
                            // left; the full-screen clip is restored afterwards.
                            graphics.setClip(textLeft, 0, textWidth, instance.getHeight());
                            font.drawStringClipped(graphics, text, textLeft - shift, textY, 68, true);
                            graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
                        }
                    } else {
                        font.drawString(graphics, (String) this.menuItems.elementAt(item), tickCount >> 1, y + this.rowHeight / 2, 65);
                    }
                } else {
                    // Unselected long labels are cut at the column edge without scrolling.
                    graphics.drawImage(this.images[2], tickCount >> 1, y, 17);
                    if (font.measure(text) > textWidth) {
                        int textY = y + this.rowHeight / 2;
                        if (font.measure(text) > textWidth) {
                            graphics.setClip(textLeft, 0, textWidth, instance.getHeight());
                            font.drawStringClipped(graphics, text, textLeft, textY, 68, true);
                            graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
                        }
                    } else {
                        font.drawString(graphics, (String) this.menuItems.elementAt(item), tickCount >> 1, y + this.rowHeight / 2, 65);
                    }
                }
                item++;
                y += this.rowHeight;
            }
            if (this.images[1] != null) {
                graphics.drawImage(this.images[1], tickCount >> 1, y, 17);
            }
            // After the loop, item < itemCount means items remain below, so the "ab" mark is drawn
            // under the bottom frame.
            if (item < this.itemCount) {
                int arrowY = y + this.images[14].getHeight();
                graphics.drawImage(this.images[5], tickCount >> 1, arrowY, 17);
            }
        } else {
            // Frame of a text page, drawn only when fullRedraw is set. It fills the box, tiles the
            // top, bottom and side edges, then draws the four corners over them.
            if (this.fullRedraw) {
                graphics.setClip(layoutRects[0], layoutRects[1], layoutRects[2], layoutRects[3]);
                graphics.setColor(3408386);
                graphics.fillRect(layoutRects[0], layoutRects[1], layoutRects[2], layoutRects[3]);
                int width = this.images[13].getWidth();
                for (int x = layoutRects[0] + this.images[18].getWidth(); x < layoutRects[2]; x += width) {
                    graphics.drawImage(this.images[13], x, layoutRects[1], 20);
                    graphics.drawImage(this.images[14], x, layoutRects[1] + layoutRects[3], 36);
                }
                int height = this.images[15].getHeight();
                for (int y = layoutRects[1] + this.images[18].getHeight(); y < layoutRects[3] + height + height; y += height) {
                    graphics.drawImage(this.images[15], layoutRects[0], y, 20);
                    graphics.drawImage(this.images[16], layoutRects[0] + layoutRects[2], y, 24);
                }
                graphics.drawImage(this.images[18], layoutRects[0], layoutRects[1], 20);
                graphics.drawImage(this.images[17], layoutRects[0] + layoutRects[2], layoutRects[1], 24);
                graphics.drawImage(this.images[20], layoutRects[0], layoutRects[1] + layoutRects[3], 36);
                graphics.drawImage(this.images[19], layoutRects[0] + layoutRects[2], layoutRects[1] + layoutRects[3], 40);
                // Scrollbar along the right edge: the up arrow, the track tiles, the down arrow
                // and then the thumb.
                if (this.scrollable) {
                    int trackHeight = this.images[11].getHeight();
                    graphics.drawImage(this.images[10], layoutRects[0] + layoutRects[2], layoutRects[1], 24);
                    for (int y = layoutRects[1] + this.images[10].getHeight(); y <= layoutRects[1] + layoutRects[3]; y += trackHeight) {
                        graphics.drawImage(this.images[11], layoutRects[0] + layoutRects[2], y, 24);
                    }
                    graphics.drawImage(this.images[9], layoutRects[0] + layoutRects[2], layoutRects[1] + layoutRects[3], 40);
                    // The thumb travels over the track height left after the thumb and both
                    // arrows, in proportion to scrollOffset over its maximum. This branch requires
                    // scrollable, so the divisor is at least 1. Example: a 258-pixel box with a
                    // 20-pixel thumb and 15-pixel arrows leaves 208. With 30 lines, 11 visible and
                    // scrollOffset 10, the thumb sits 10 * 208 / 19 = 109 pixels below the up
                    // arrow.
                    int thumbOffset = this.scrollOffset * (layoutRects[3] - this.images[12].getHeight() - this.images[10].getHeight() - this.images[9].getHeight()) / (this.itemCount - this.visibleRows);
                    int thumbY = layoutRects[1] + this.images[10].getHeight() + thumbOffset;
                    graphics.drawImage(this.images[12], layoutRects[0] + layoutRects[2], thumbY, 24);
                }
            }
            int y = this.listTop;
            // Card back menu: the card is centred on listTop, and the text starts one and a half
            // card heights below the card's top. Example: a 60-pixel card is drawn from listTop -
            // 30, and the first line goes at listTop + 60.
            if (this.menuId == 16) {
                int cardY = y - (cardBackImage.getHeight() >> 1);
                graphics.drawImage(cardBackImage, tickCount >> 1, cardY, 17);
                y = cardY + (cardBackImage.getHeight() + (cardBackImage.getHeight() >> 1));
            }
            int item = this.scrollOffset;
            // Lines are drawn centred, one font line apart, starting at scrollOffset and showing
            // at most visibleRows lines.
            while (item < this.scrollOffset + this.visibleRows && item < this.itemCount) {
                font.drawString(graphics, (String) this.menuItems.elementAt(item), tickCount >> 1, y, 17);
                item++;
                y += lineHeight;
            }
            graphics.setClip(0, 0, tickCount, counter);
        }
        // dirty is cleared once the menu has been drawn.
        this.dirty = false;
    }

    /**
     * Turns the current gesture into a menu action: -1 confirm, -2 right key, -3 none. A release
     * is checked first against the soft key areas, then against the row or card pressed earlier. A
     * drag scrolls the list or moves the main menu highlight. A press records the touched row or
     * card in pressedItem and selection. A list item is therefore confirmed only when press and
     * release hit the same one.
     */
    private int handlePointerInput() {
        if (GestureTracker.justStopped()) {
            // Bottom bar tap: both key areas are as wide as the wider label, with a minimum of 60
            // pixels on screens up to 320 wide and 75 on screens 352 or wider.
            if (GestureTracker.currentY >= counter - this.tileH) {
                int keyWidth = 0;
                int rightWidth = 0;
                if (this.menuButtons[0] != null) {
                    keyWidth = font.measure(this.menuButtons[0]);
                }
                if (this.menuButtons[1] != null) {
                    rightWidth = font.measure(this.menuButtons[1]);
                }
                if (rightWidth > keyWidth) {
                    keyWidth = rightWidth;
                }
                if (this.tsEnabled && tickCount <= 320 && keyWidth < 60) {
                    keyWidth = 60;
                }
                if (this.tsEnabled && tickCount >= 352 && keyWidth < 75) {
                    keyWidth = 75;
                }
                // A tap in the left area with a left label present confirms, marked as code 12 so
                // that menu 1 opens the system menu. Graphic lists first make the selection
                // absolute.
                if (GestureTracker.currentX <= keyWidth && this.menuButtons[0] != null) {
                    if (this.menuKind == 0) {
                        this.selection += this.scrollOffset;
                    }
                    this.selAction = 12;
                    return -1;
                }
                if (GestureTracker.currentX >= tickCount - keyWidth && this.menuButtons[1] != null) {
                    return -2;
                }
            }
            if (this.menuKind == 0 && this.pressedItem >= 0) {
                // Main menu: a release confirms only the card that was pressed and is still
                // selected, and hides the slideshow first.
                if (this.menuId == 1) {
                    if (this.pressedItem == this.selection) {
                        this.selection += this.scrollOffset;
                        if (showAds) {
                            SlideshowCache.hide();
                        }
                        return -1;
                    }
                } else {
                    // Other lists: the row under the finger is (y - listTop) / rowHeight. Example:
                    // with listTop 50 and 30-pixel rows, y 115 is row 2. The release confirms only
                    // if that is the pressed row.
                    this.hoverItem = (GestureTracker.currentY - this.listTop) / this.rowHeight;
                    if (this.hoverItem == this.pressedItem) {
                        this.selection = this.hoverItem;
                        this.selection += this.scrollOffset;
                        return -1;
                    }
                }
            }
        } else {
            if (GestureTracker.isDragging()) {
                // Text page drag: the list moves by whole lines, one per layoutRects[3] /
                // itemCount pixels of finger travel, clamped to the valid range. Dragging up shows
                // later lines. Example: 240 pixels and 24 lines make 10 pixels per line, so a drag
                // of -35 pixels gives -3 and moves 3 lines further into the text.
                if (this.menuKind == 1) {
                    if (!this.scrollable) {
                        return -3;
                    }
                    if (!GestureTracker.hasOffset()) {
                        int rows = (GestureTracker.currentY - GestureTracker.previousY) / (layoutRects[3] / this.itemCount);
                        this.scrollOffset -= rows;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        } else if (this.scrollOffset + this.visibleRows > this.itemCount) {
                            this.scrollOffset = this.itemCount - this.visibleRows;
                        }
                        this.dirty = true;
                    }
                    return -3;
                }
                if (this.menuKind != 0) {
                    return -3;
                }
                if (this.menuId != 1) {
                    // Graphic list drag: the finger movement times 10 must exceed 30 either way,
                    // which means at least 4 pixels. The list then scrolls one item, up when the
                    // scaled movement divided by the per-item height is positive and down
                    // otherwise, and is clamped. Example: 240 pixels and 8 items give 30 per item.
                    // A 5-pixel drag gives 50, and 50 / 30 is 1, doubled to 2, so scrollOffset
                    // drops by one.
                    int delta = (GestureTracker.currentY - GestureTracker.previousY) * 10;
                    int rows = delta / (layoutRects[3] / this.itemCount) << 1;
                    if (delta != 0 && (delta > 30 || delta < -30)) {
                        this.scrollOffset = rows > 0 ? this.scrollOffset - 1 : this.scrollOffset + 1;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                            return -3;
                        }
                        if (this.scrollOffset + this.visibleRows > this.itemCount) {
                            this.scrollOffset = this.itemCount - this.visibleRows;
                            return -3;
                        }
                    }
                    return -3;
                }
                // Main menu drag: the quadrant under the finger picks the card. Moving to another
                // card clears pressedItem, so the release does not confirm.
                if (GestureTracker.currentX < tickCount >> 1) {
                    if (GestureTracker.currentY < counter >> 1) {
                        this.hoverItem = 0;
                    } else {
                        this.hoverItem = 2;
                    }
                } else if (GestureTracker.currentY < counter >> 1) {
                    this.hoverItem = 1;
                } else {
                    this.hoverItem = 3;
                }
                if (this.hoverItem == this.selection) {
                    return -3;
                }
                this.pressedItem = -1;
                this.selection = this.hoverItem;
            } else {
                // On a press, only graphic lists react.
                if (!GestureTracker.isPressed() || this.menuKind != 0) {
                    return -3;
                }
                if (this.menuId == 1) {
                    // A main menu press above the bar selects and presses the card in that
                    // quadrant.
                    if (GestureTracker.currentY < counter - this.tileH) {
                        if (GestureTracker.currentX < tickCount >> 1) {
                            if (GestureTracker.currentY < counter >> 1) {
                                this.hoverItem = 0;
                            } else {
                                this.hoverItem = 2;
                            }
                        } else if (GestureTracker.currentY < counter >> 1) {
                            this.hoverItem = 1;
                        } else {
                            this.hoverItem = 3;
                        }
                        this.pressedItem = this.selection = this.hoverItem;
                    }
                } else {
                    int width = this.images[3].getWidth();
                    // Row hit test: the touch must be vertically inside the visible rows and
                    // horizontally within the row image centred on screen. Shift binds more
                    // loosely than + and -, so the bounds are (tickCount - width) >> 1 and
                    // (tickCount + width) >> 1. Example: 40 and 280 for a 240-pixel row on a
                    // 320-pixel screen. A press elsewhere clears pressedItem.
                    if (GestureTracker.currentY >= this.listTop && GestureTracker.currentY <= this.listTop + this.rowHeight * this.visibleRows && GestureTracker.currentX >= tickCount - width >> 1 && GestureTracker.currentX <= tickCount + width >> 1) {
                        this.hoverItem = (GestureTracker.currentY - this.listTop) / this.rowHeight;
                        this.pressedItem = this.selection = this.hoverItem;
                    } else {
                        this.pressedItem = -1;
                        this.hoverItem = this.selection;
                    }
                }
            }
            // Any press or drag that reaches this point asks for a redraw.
            this.dirty = true;
        }
        return -3;
    }

    /**
     * Executes a menu action for the current menuId; -3 does nothing. -1 is the left key or a
     * confirmed item, and -2 is the right key. Selections in graphic lists arrive as absolute item
     * indexes. Pending gestures are cleared at the end, except on the early returns.
     */
    final void handleSoftKey(int action) {
        if (action == -3) {
            return;
        }
        menu: switch (this.menuId) {
            case 0:
                // Sound question: the left answer turns sound on, and either answer goes on to the
                // main menu.
                SoundPlayer.enabled = action == -1;
                this.showMainMenu();
                break;
            case 1:
                // Code 12 means the left soft key, which opens the system menu. A confirmed card
                // (selection 0 to 3) opens the menu of that game.
                if (action == -1) {
                    if (this.selAction == 12) {
                        this.openMenu(4);
                        break;
                    }
                    this.openMenu(this.selection);
                    break;
                }
                if (action == -2) {
                    // The right key on the main menu asks whether to quit (menu 2).
                    this.showListMenuKeep(2, null, font.wrap(Strings.getString("ENDQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
                }
                break;
            case 2:
                // Quit confirmed: the overlay leaves and the app exits. Quit refused: back to the
                // pause menu over a running game, or else to the main menu.
                if (action == -1) {
                    if (this.overlay != null) {
                        this.overlay.leave();
                        this.overlay = null;
                    }
                    this.setExitUrl(null);
                    break;
                }
                if (action == -2) {
                    if (this.overlay != null) {
                        this.showPauseMenu();
                        break;
                    }
                    this.showMainMenu();
                }
                break;
            case 3:
                if (action == -1) {
                    boolean ready = AppGuard.isReady();
                    // Example: the app is ready, with no more-games entry, only the first social
                    // link and no ad entry, so the list begins with that link, then sound and card
                    // back. Choosing sound (selection 1) raises index to 2 for the missing
                    // more-games entry, then to 3 and 4 for the two missing links and to 5 for the
                    // missing ad entry. Case 5 then toggles sound.
                    int index = this.selection;
                    // skip the entries that openMenu(4) left out
                    if (!ready || !moreGamesEnabled || isBlank(o.current.getMoreGamesUrl())) {
                        index++;
                    }
                    if (index > 0 && (isBlank(ProfileInfo.getSocialLink(0)) || !ready)) {
                        index++;
                    }
                    if (index > 1 && (isBlank(ProfileInfo.getSocialLink(1)) || !ready)) {
                        index++;
                    }
                    if (index > 2 && (isBlank(ProfileInfo.getSocialLink(2)) || !ready)) {
                        index++;
                    }
                    if (index > 3 && (noAds || !o.isAdAvailable(0))) {
                        index++;
                    }
                    // A selection of -100 maps to 100 / 10 - 2 = 8, the about entry.
                    if (this.selection == -100) {
                        index = -this.selection / 10 - 2;
                    }
                    switch (index) {
                        case 0:
                            // More games: a successful open returns here without clearing
                            // gestures, and with "#0" it also quits.
                            if (AppUtils.openUrl(o.current.getMoreGamesUrl())) {
                                if (patchZero) {
                                    this.setExitUrl(null);
                                }
                                return;
                            }
                            break menu;
                        case 1:
                            // Each social link opens only when it is non-blank; with "#0", a
                            // successful open quits.
                            if (!isBlank(ProfileInfo.getSocialLink(0)) && AppUtils.openUrl(ProfileInfo.getSocialLink(0)) && patchZero) {
                                this.setExitUrl(null);
                            }
                            break menu;
                        case 2:
                            if (!isBlank(ProfileInfo.getSocialLink(1)) && AppUtils.openUrl(ProfileInfo.getSocialLink(1)) && patchZero) {
                                this.setExitUrl(null);
                            }
                            break menu;
                        case 3:
                            if (!isBlank(ProfileInfo.getSocialLink(2)) && AppUtils.openUrl(ProfileInfo.getSocialLink(2)) && patchZero) {
                                this.setExitUrl(null);
                            }
                            break menu;
                        case 4:
                            o.current.openPartner(0);
                            break menu;
                        case 5:
                            // toggleSound(3) rebuilds the system menu with the new sound label.
                            this.toggleSound(3);
                            break menu;
                        case 6:
                            // The card back and background choosers are text pages whose left key
                            // (MORE) cycles the choice.
                            loadCardBack();
                            this.showListMenu(16, Strings.getString("SYS_CARD_BACK"), font.wrap(Strings.getString("CHOOSE_CARD_BACK"), layoutRects[4]), new String[]{Strings.getString("MORE"), Strings.getString("BACK")}, false);
                            break menu;
                        case 7:
                            this.showListMenu(14, Strings.getString("SYS_GAME_BACK"), font.wrap(Strings.getString("CHOOSE_BACK"), layoutRects[4]), new String[]{Strings.getString("MORE"), Strings.getString("BACK")}, false);
                            break menu;
                        case 8: {
                            // A pending message replaces the about text. It gets two answer
                            // buttons when the pair in [2] and [3] is set, and one OK button
                            // otherwise.
                            if (this.alertButtons != null && this.alertButtons[1] != null) {
                                String[] buttons;
                                if (this.alertButtons[2] != null && this.alertButtons[3] != null) {
                                    buttons = new String[]{Strings.getString("YES"), Strings.getString("NO")};
                                } else {
                                    buttons = new String[]{Strings.getString("OK")};
                                }
                                this.showListMenuKeep(9, this.alertButtons[0], font.wrap(this.alertButtons[1], layoutRects[4]), buttons);
                                break menu;
                            }
                            // About text: the app version, with the provider in brackets, is
                            // formatted into ABOUT. versionMark and licenseMark append "." to the
                            // template and to the version when AppGuard reports those states.
                            String provider = Strings.getString("PROVID");
                            String version = new StringBuffer().append(MM.appVersion).append(provider != null ? new StringBuffer().append(" (").append(provider).append(")").toString() : "").toString();
                            String about = DeviceInfo.formatText(new StringBuffer().append(Strings.getString("ABOUT")).append(versionMark()).toString(), new Object[]{new StringBuffer().append(version).append(licenseMark()).toString()});
                            // On 320-pixel-wide screens a "$" is inserted right after the
                            // eight-character prefix being searched for (uppercase first), when it
                            // occurs.
                            if (instance.getWidth() == 320) {
                                int atIndex;
                                if ((atIndex = about.indexOf("SUPPORT@")) == -1) {
                                    atIndex = about.indexOf("support@");
                                }
                                if (atIndex >= 0) {
                                    about = new StringBuffer().append(about.substring(0, atIndex + 8)).append("$").append(about.substring(atIndex + 8)).toString();
                                }
                            }
                            // A second SYS_SUPPORT button appears when a support link exists; menu
                            // 9 turns a press on it into menu 15.
                            this.showListMenuKeep(9, Strings.getString("MENU_ABOUT"), font.wrap(about, layoutRects[4]), ProfileInfo.getSupportLink() != null ? new String[]{Strings.getString("OK"), Strings.getString("SYS_SUPPORT")} : new String[]{Strings.getString("OK")});
                            break menu;
                        }
                        case 9: {
                            String discuss;
                            // The discuss prompt appears when a URL exists. Otherwise this break
                            // leaves only the inner switch, and the language menu opens, as for
                            // case 10.
                            if ((discuss = o.current.getDiscussUrl()) != null && discuss.length() > 0) {
                                this.showListMenuKeep(19, Strings.getString("SYS_DISCUSS"), font.wrap(Strings.getString("DISCUSSQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
                                break menu;
                            }
                            break;
                        }
                        case 10:
                            break;
                        default:
                            break menu;
                    }
                    this.showLanguageMenu();
                    break;
                }
                if (action == -2) {
                    this.showMainMenu();
                }
                break;
            case 4:
                if (action == -1) {
                    // Without a save, the list has no MENU_CONT entry, so the selection is shifted
                    // by one to match the numbering of the full list. In that numbering, 0 is
                    // continue, 1 to 4 are the levels started by overlay.start(selection), 5 is
                    // statistics, 6 is sound and 7 is help. Example: without a save, the first row
                    // gives 1.
                    if (!saveGame0Exists) {
                        this.selection++;
                    }
                    switch (this.selection) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            this.overlay = new MinesweeperScreen(this, this.menuTitle);
                            this.overlay.start(this.selection);
                            displayMode = 2;
                            break;
                        case 5:
                            this.showStats(0);
                            break;
                        case 6:
                            this.toggleSound(4);
                            break;
                        case 7:
                            this.showHelp(0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (action == -2) {
                    this.showMainMenu();
                }
                break;
            case 5:
                if (action == -1) {
                    // The same shift, for the game with index 1: 0 (continue) and 1 (new game)
                    // both start it, followed by statistics, sound and help.
                    if (!saveGame1Exists) {
                        this.selection++;
                    }
                    switch (this.selection) {
                        case 0:
                        case 1:
                            this.overlay = new SolitaireGame(this, this.menuTitle);
                            this.overlay.start(this.selection);
                            displayMode = 2;
                            break;
                        case 2:
                            this.showStats(1);
                            break;
                        case 3:
                            this.toggleSound(5);
                            break;
                        case 4:
                            this.showHelp(1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (action == -2) {
                    this.showMainMenu();
                }
                break;
            case 6:
                if (action == -1) {
                    // Index 2: 0 is continue and 1 to 3 are the three suit variants, followed by
                    // statistics, sound and help.
                    if (!saveGame2Exists) {
                        this.selection++;
                    }
                    switch (this.selection) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            this.overlay = new SpiderGame(this, this.menuTitle);
                            this.overlay.start(this.selection);
                            displayMode = 2;
                            break;
                        case 4:
                            this.showStats(2);
                            break;
                        case 5:
                            this.toggleSound(6);
                            break;
                        case 6:
                            this.showHelp(2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (action == -2) {
                    this.showMainMenu();
                }
                break;
            case 7:
                // Pause menu: any action except the right key acts on the selected row.
                if (action != -2) {
                    switch (this.selection) {
                        case 0:
                            this.overlay.continueGame();
                            displayMode = 2;
                            break;
                        case 1:
                            // New game: for the game with index 0 in mode 4, start(4) begins mode
                            // 4 again; every other case calls restart(0). The Restart row calls
                            // restart(1).
                            if (this.overlay.index == 0 && ((MinesweeperScreen) this.overlay).getMode() == 4) {
                                this.overlay.start(4);
                            } else {
                                this.overlay.restart(0);
                            }
                            displayMode = 2;
                            break;
                        case 2:
                            this.overlay.restart(1);
                            displayMode = 2;
                            break;
                        case 3:
                            this.toggleSound(7);
                            break;
                        case 4:
                            this.showHelp(this.overlay.index);
                            break;
                        case 5:
                            // Main menu from a game: the overlay leaves, and its game's save flag
                            // is set. For index 0 the flag is set only while that game is not
                            // over. The game's menu then opens and the overlay is dropped.
                            // prevMode 3 makes the following menus use the plain background.
                            this.prevMode = 3;
                            this.overlay.leave();
                            if (this.overlay.index == 1) {
                                saveGame1Exists = true;
                            } else if (this.overlay.index == 2) {
                                saveGame2Exists = true;
                            } else if (this.overlay.index == 3) {
                                saveGame3Exists = true;
                            } else if (this.overlay.index == 0) {
                                if (!((MinesweeperScreen) this.overlay).isOver()) {
                                    saveGame0Exists = true;
                                } else {
                                    saveGame0Exists = false;
                                }
                            }
                            storeChecked = true;
                            this.openMenu(this.overlay.index);
                            this.overlay = null;
                            break;
                        case 6:
                            // Quitting from the pause menu asks for confirmation first.
                            this.showListMenuKeep(2, null, font.wrap(Strings.getString("ENDQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                // Confirmed delete: the overlay leaves, its save is deleted and the game's save
                // flag is cleared before its menu is rebuilt without MENU_CONT.
                if (action == -1) {
                    this.prevMode = 3;
                    this.overlay.leave();
                    this.overlay.deleteSave();
                    if (this.overlay.index == 1) {
                        saveGame1Exists = false;
                    } else if (this.overlay.index == 2) {
                        saveGame2Exists = false;
                    } else if (this.overlay.index == 3) {
                        saveGame3Exists = false;
                    } else if (this.overlay.index == 0) {
                        saveGame0Exists = false;
                    }
                    storeChecked = true;
                    this.openMenu(this.overlay.index);
                    this.overlay = null;
                }
                break;
            case 9:
                if (this.alertButtons != null) {
                    // With a pending message, the left key answers it through matchesPair when the
                    // pair exists. Either key then exits, opening alertButtons[4] if it is set.
                    if (action == -1 && this.alertButtons[2] != null && this.alertButtons[3] != null) {
                        AppUtils.matchesPair(this.alertButtons[2], this.alertButtons[3]);
                    }
                    this.setExitUrl(this.alertButtons[4]);
                    break;
                }
                // About screen: the right key, present only with a support link, asks before
                // opening that link.
                if (action == -2 && ProfileInfo.getSupportLink() != null) {
                    this.showListMenuKeep(15, Strings.getString("SYS_SUPPORT"), font.wrap(Strings.getString("SUPPORTQ"), layoutRects[4]), new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                    break;
                }
                // falls through to close like a plain message
            case 10:
                // Returns to the menu recorded in lastMenu.
                if (action == -1) {
                    this.openMenu(this.lastMenu);
                }
                break;
            case 11:
                if (action == -1) {
                    // Help opened over a game goes straight back to the game. Otherwise it returns
                    // to lastMenu, which showHelp set to that game's index.
                    if (this.prevMode == 2) {
                        displayMode = 2;
                        this.overlay.continueGame();
                        break;
                    }
                    this.openMenu(this.lastMenu);
                }
                break;
            case 12:
                if (action == -1) {
                    // A new language is stored in counters[1] of o.current and applied, and the
                    // profile is saved either way. On the first launch, the sound question
                    // follows.
                    if (this.selection != Strings.getLanguage()) {
                        o.current.getCounters()[1] = this.selection;
                        Strings.setLanguage(this.selection);
                    }
                    o.current.save();
                    if (firstLaunch) {
                        firstLaunch = false;
                        this.showListMenuKeep(0, Strings.getString("SND"), font.wrap(Strings.getString("SNDQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
                        break;
                    }
                    this.showMainMenu();
                    break;
                }
                if (action == -2) {
                    this.openMenu(this.lastMenu);
                }
                break;
            case 13:
                if (action == -1) {
                    // Index 3: 0 is continue and 1 and 2 are the two deal variants, followed by
                    // statistics, sound and help.
                    if (!saveGame3Exists) {
                        this.selection++;
                    }
                    switch (this.selection) {
                        case 0:
                        case 1:
                        case 2:
                            this.overlay = new FreeCellGame(this, this.menuTitle);
                            this.overlay.start(this.selection);
                            displayMode = 2;
                            break;
                        case 3:
                            this.showStats(3);
                            break;
                        case 4:
                            this.toggleSound(13);
                            break;
                        case 5:
                            this.showHelp(3);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (action == -2) {
                    this.showMainMenu();
                }
                break;
            case 14:
                if (action == -1) {
                    // The background cycles 0 to 4 in counters[2] (4 wraps to 0) and is redrawn at
                    // once. The right key saves and returns to the system menu.
                    o.current.getCounters()[2]++;
                    if (o.current.getCounters()[2] >= 5) {
                        o.current.getCounters()[2] = 0;
                    }
                    this.loadBackground();
                    break;
                }
                if (action == -2) {
                    o.current.save();
                    this.openMenu(4);
                }
                break;
            case 15:
                if (action == -1) {
                    // Confirmed support: the app exits with the support link, which run() opens
                    // after the loop.
                    this.setExitUrl(ProfileInfo.getSupportLink());
                    break;
                }
                if (action == -2) {
                    this.openMenu(4);
                }
                break;
            case 16:
                if (action == -1) {
                    // The card back cycles 0 to 6 in counters[3] and is reloaded; saving happens
                    // on the right key.
                    o.current.getCounters()[3]++;
                    if (o.current.getCounters()[3] >= 7) {
                        o.current.getCounters()[3] = 0;
                    }
                    loadCardBack();
                    break;
                }
                if (action == -2) {
                    o.current.save();
                    this.openMenu(4);
                }
                break;
            case 17:
                if (action == -1) {
                    this.openMenu(4);
                    break;
                }
                if (action == -2) {
                    this.openMenu(4);
                }
                break;
            case 19:
                if (action == -1) {
                    this.openMenu(4);
                    // Returns to the system menu first, then opens the discuss URL; with "#0", a
                    // successful open quits.
                    if (AppUtils.openUrl(o.current.getDiscussUrl()) && patchZero) {
                        this.setExitUrl(null);
                    }
                    break;
                }
                if (action == -2) {
                    this.openMenu(4);
                }
                break;
            case 21:
                // The left key goes on to the language chooser (first launch with choices) or to
                // the sound question; the right key quits.
                if (action == -1) {
                    if (Strings.hasLanguageChoice() && firstLaunch) {
                        this.showLanguageMenu();
                        break;
                    }
                    this.showListMenuKeep(0, Strings.getString("SND"), font.wrap(Strings.getString("SNDQ"), layoutRects[4]), new String[]{Strings.getString("YES"), Strings.getString("NO")});
                    break;
                }
                if (action == -2) {
                    this.setExitUrl(null);
                }
                break;
            default:
                break;
        }
        // Drops pending gestures so the tap that caused the action is not reused by the next
        // screen.
        GestureTracker.clearEvents();
    }

    /**
     * Passes the card back variant in counters[3] to CardView, then copies "card_back<n>" into a
     * new mutable image of the same size for menu 16. That image file must exist.
     */
    private static void loadCardBack() {
        CardView.setVariant(o.current.getCounters()[3]);
        Image image = loadImage(new StringBuffer().append("card_back").append(o.current.getCounters()[3]).toString());
        cardBackImage = Image.createImage(image.getWidth(), image.getHeight());
        cardBackImage.getGraphics().drawImage(image, 0, 0, 0);
    }

    /**
     * Loads the card strip on first use, with fixed card widths and paddings and menuCardH as half
     * its height. It starts the main menu music unless slot 12 is already current, then shows menu
     * 1 with the four game names and the MENU and QUIT keys. The cursor goes to the centre of the
     * top-left quadrant, and the slideshow resumes when ads are on.
     */
    private void showMainMenu() {
        if (this.menuBg == null) {
            this.menuBg = loadImage("menu");
            this.menuCardW = new int[]{106, 125, 154, 94};
            this.menuCardPad = new int[]{16, 0, 16, 0};
            this.menuCardH = this.menuBg.getHeight() >> 1;
        }
        if (music.getCurrentIndex() != 12) {
            music.stopCurrent();
            music.play(12, -1);
        }
        this.showDialog(1, Strings.getString("GAME_1"), new String[]{Strings.getString("GAME_1"), Strings.getString("GAME_2"), Strings.getString("GAME_3"), Strings.getString("GAME_4")}, new String[]{Strings.getString("MENU"), Strings.getString("QUIT")});
        cursorX = tickCount >> 2;
        cursorY = counter >> 2;
        if (showAds) {
            SlideshowCache.launch();
            SlideshowCache.resume();
        }
    }

    /**
     * Label for the sound entry: SND followed by ON or OFF. It is rebuilt each time a menu is
     * built.
     */
    private static String sndLabel() {
        if (SoundPlayer.enabled) {
            return new StringBuffer().append(Strings.getString("SND")).append(" ").append(Strings.getString("ON")).toString();
        }
        return new StringBuffer().append(Strings.getString("SND")).append(" ").append(Strings.getString("OFF")).toString();
    }

    /**
     * Language chooser (menu 12) with the current language selected. It has only OK on the first
     * launch, and OK and BACK later.
     */
    private void showLanguageMenu() {
        String[] buttons;
        if (firstLaunch) {
            buttons = new String[]{Strings.getString("OK")};
        } else {
            buttons = new String[]{Strings.getString("OK"), Strings.getString("BACK")};
        }
        this.setupMenu(0, 12, Strings.getString("LNG"), Strings.getLanguages(), null, buttons, true);
        this.selection = Strings.getLanguage();
        // Keeps the current language visible. Example: language 9 with 6 visible rows gives
        // scrollOffset 4 and row 5.
        if (this.selection >= this.visibleRows) {
            this.scrollOffset = this.selection - this.visibleRows + 1;
            this.selection = this.visibleRows - 1;
        }
    }

    /**
     * Draws one cursorW-wide column of cursorImage at the cursor through a clip, then advances
     * cursorFrame, wrapping after the eighth step.
     */
    static void drawCursor(Graphics graphics) {
        graphics.setClip(cursorX, cursorY, cursorW, cursorH);
        graphics.drawImage(cursorImage, cursorX - cursorW * cursorFrames[cursorFrame], cursorY, 20);
        graphics.setClip(0, 0, tickCount, counter);
        if (++cursorFrame == cursorFrames.length) {
            cursorFrame = 0;
        }
    }

    static void setCursorPos(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * Composes backBuffer. It tiles the bg<n> image selected by counters[2] over the screen, draws
     * a title header sized to the widest game name, then fills layoutRects for the content area.
     * It is called at startup after fonts and images are loaded, and again whenever the background
     * changes. backBuffer is created only when it is still null.
     */
    private void loadBackground() {
        Image background = loadImage(new StringBuffer().append("bg").append(o.current.getCounters()[2]).toString());
        Image header = loadImage("up");
        Image headerLeft = loadImage("up_l");
        Image headerRight = loadImage("up_r");
        Image headerTile = loadImage("up_tile");
        if (backBuffer == null) {
            backBuffer = Image.createImage(tickCount, counter);
        }
        Graphics graphics = backBuffer.getGraphics();
        int width = background.getWidth();
        int height = background.getHeight();
        for (int x = 0; x < tickCount; x += width) {
            for (int y = 0; y < counter; y += height) {
                graphics.drawImage(background, x, y, 20);
            }
        }
        // The header width is the widest of the four game names plus 4. Example: names of 80, 96,
        // 70 and 64 pixels give 100. On a 240-pixel screen titleX is then (240 - 100) >> 1 = 70,
        // since the shift applies after the subtraction.
        int titleWidth = 4 + Math.max(Math.max(font.measure(Strings.getString("GAME_1")), font.measure(Strings.getString("GAME_2"))),
                Math.max(font.measure(Strings.getString("GAME_3")), font.measure(Strings.getString("GAME_4"))));
        int titleX = tickCount - titleWidth >> 1;
        // layoutFlag draws a flat black box with a coloured frame instead of images.
        if (DeviceInfo.layoutFlag) {
            graphics.setClip(0, 0, tickCount, counter);
            graphics.setColor(0);
            graphics.fillRect(titleX - 1, 0, titleWidth + 3, font.lineHeight() + 4);
            graphics.setColor(15245902);
            graphics.drawRect(titleX, -1, titleWidth, font.lineHeight() + 3);
        } else {
            // Image header: the tiles span the title plus one side width at each end when the left
            // cap exists. The two halves of "up" are clipped onto the title's ends, and the
            // optional caps are drawn outside them.
            int capHalf = header.getWidth() >> 1;
            int sideWidth = 0;
            if (headerLeft != null) {
                sideWidth = capHalf;
            }
            int tileWidth = headerTile.getWidth();
            graphics.setClip(titleX - sideWidth, 0, titleWidth + sideWidth + sideWidth, headerTile.getHeight());
            for (int x = titleX - sideWidth; x < titleX + titleWidth + sideWidth + sideWidth; x += tileWidth) {
                graphics.drawImage(headerTile, x, 0, 20);
            }
            int half = header.getWidth() >> 1;
            graphics.setClip(titleX - half, 0, half, header.getHeight());
            graphics.drawImage(header, titleX - half, 0, 20);
            graphics.setClip(titleX + titleWidth, 0, half, header.getHeight());
            graphics.drawImage(header, titleX + titleWidth - half, 0, 20);
            graphics.setClip(0, 0, tickCount, counter);
            // headerH is set only in the image branch.
            headerH = headerTile.getHeight();
            if (headerLeft != null) {
                graphics.drawImage(headerLeft, titleX - sideWidth, 0, 24);
            }
            if (headerRight != null) {
                graphics.drawImage(headerRight, titleX + titleWidth + sideWidth, 0, 20);
            }
        }
        // Example on a 240 by 320 screen with an 8-pixel "A", a 6-pixel "text_l" and a 30-pixel
        // header tile: [0] 8, [2] 224, [4] 212, [1] 31 and [3] 320 - 31 - 30 - 1 = 258.
        layoutRects[0] = font.measure("A");
        layoutRects[2] = tickCount - layoutRects[0] - layoutRects[0];
        layoutRects[4] = layoutRects[2] - 2 * this.images[15].getWidth();
        if (DeviceInfo.layoutFlag) {
            layoutRects[1] = font.lineHeight() + 6;
            layoutRects[3] = counter - layoutRects[1] - font.lineHeight() - 2;
        } else {
            layoutRects[1] = headerTile.getHeight() + 1;
            layoutRects[3] = counter - layoutRects[1] - headerTile.getHeight() - 1;
        }
        System.gc();
    }

    /**
     * Right soft key: draws the key background at the bottom right with the label centred in it.
     * Nothing is drawn for a null label.
     */
    private void drawSoftKeyRight(Graphics graphics, String label, String other) {
        if (label == null) {
            return;
        }
        // The other label's width is used only when it is wider and no larger than half the screen
        // minus half the arrow height minus 10. Both keys then match without crowding the middle.
        int maxWidth = (this.getWidth() >> 1) - (this.downArrow.getHeight() >> 1) - 10;
        int labelWidth;
        int width = labelWidth = font.measure(label);
        int otherWidth;
        if (other != null && (otherWidth = font.measure(other)) > labelWidth && otherWidth <= maxWidth) {
            width = otherWidth;
        }
        // Adds 4 pixels of padding, then applies the touch minimums: 60 pixels below 320 pixels of
        // screen width and 75 from 352.
        width += 4;
        if (this.tsEnabled && tickCount < 320 && width < 60) {
            width = 60;
        }
        if (this.tsEnabled && tickCount >= 352 && width < 75) {
            width = 75;
        }
        // With layoutFlag, a black box with two frame lines replaces the tiled images.
        if (DeviceInfo.layoutFlag) {
            graphics.setColor(0);
            graphics.fillRect(tickCount - width - 2, counter - this.tileH, width + 2, this.tileH);
            graphics.setColor(15245902);
            graphics.drawLine(tickCount, counter - this.tileH - 1, tickCount - width - 1, counter - this.tileH - 1);
            graphics.drawLine(tickCount - width - 1, counter - this.tileH - 1, tickCount - width - 1, counter);
        } else {
            int side = 0;
            if (this.downLeft != null) {
                side = this.arrowHalfW;
            }
            // Tiles run from the key's left edge to the screen edge, extended by half an arrow
            // when the cap exists. The arrow half is clipped in on the key's inner side.
            for (int x = tickCount - width - side; x < tickCount; x += this.tileW) {
                graphics.drawImage(this.downTile, x, counter, 36);
            }
            graphics.setClip(tickCount - width - this.arrowHalfW, counter - this.tileH, this.arrowHalfW, this.tileH);
            graphics.drawImage(this.downArrow, tickCount - width - this.arrowHalfW, counter, 36);
            graphics.setClip(0, 0, tickCount, counter);
            if (this.downLeft != null) {
                graphics.drawImage(this.downLeft, tickCount - width - this.arrowHalfW, counter, 40);
            }
        }
        // Label baseline: on screens 480 or wider it is derived from the bar and font heights,
        // capped 2 pixels above the bottom; otherwise it is 1 pixel above the bottom.
        if (tickCount >= 480) {
            this.footerY = counter - (this.downTile.getHeight() >> 1) + (font.lineHeight() >> 1) + 10;
            if (this.footerY > counter - 2) {
                this.footerY = counter - 2;
            }
        } else {
            this.footerY = counter - 1;
        }
        // The x position keeps the label centred within the key width.
        font.drawString(graphics, label, tickCount - (width - labelWidth) / 2 - 2, this.footerY, 40);
    }

    /**
     * Mirror of drawSoftKeyRight for the bottom-left corner. It uses the same width rule, with the
     * tiles starting at x 0 and the arrow at the key's right edge.
     */
    public final void drawSoftKeyLeft(Graphics graphics, String label, String other) {
        if (label == null) {
            return;
        }
        int maxWidth = (this.getWidth() >> 1) - (this.downArrow.getHeight() >> 1) - 10;
        int labelWidth;
        int width = labelWidth = font.measure(label);
        int otherWidth;
        if (other != null && (otherWidth = font.measure(other)) > labelWidth && otherWidth <= maxWidth) {
            width = otherWidth;
        }
        width += 4;
        if (this.tsEnabled && tickCount < 320 && width < 60) {
            width = 60;
        }
        if (this.tsEnabled && tickCount >= 352 && width < 75) {
            width = 75;
        }
        if (DeviceInfo.layoutFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, counter - this.tileH, width + 2, this.tileH);
            graphics.setColor(15245902);
            graphics.drawLine(0, counter - this.tileH - 1, width + 1, counter - this.tileH - 1);
            graphics.drawLine(width + 1, counter - this.tileH - 1, width + 1, counter);
        } else {
            int side = 0;
            if (this.downRight != null) {
                side = this.arrowHalfW;
            }
            graphics.setClip(0, counter - this.tileH, width + side, this.tileH);
            for (int x = 0; x < width + side; x += this.tileW) {
                graphics.drawImage(this.downTile, x, counter, 36);
            }
            graphics.setClip(width, counter - this.tileH, this.arrowHalfW, this.tileH);
            graphics.drawImage(this.downArrow, width - this.arrowHalfW, counter, 36);
            graphics.setClip(0, 0, tickCount, counter);
            if (this.downRight != null) {
                graphics.drawImage(this.downRight, width + this.arrowHalfW, counter, 36);
            }
        }
        if (tickCount >= 480) {
            this.footerY = counter - (this.downTile.getHeight() >> 1) + (font.lineHeight() >> 1) + 10;
            if (this.footerY > counter - 2) {
                this.footerY = counter - 2;
            }
        } else {
            this.footerY = counter - 1;
        }
        // 2 pixels in from the left, plus half the spare width, centres the label in the key.
        font.drawString(graphics, label, 2 + (width - labelWidth) / 2, this.footerY, 36);
    }

    /**
     * Touch bar: tiles the whole bottom bar and centres the four touch buttons in the four
     * quarters, slightly below the bar's middle (3 pixels, or 2 on screens up to 320). Example: on
     * a 240-pixel screen the button centres are at 30, 90, 150 and 210.
     */
    public final void drawBottomBar(Graphics graphics) {
        int offset = 3;
        if (tickCount <= 320) {
            offset = 2;
        }
        graphics.setClip(0, counter - this.tileH, tickCount, this.tileH);
        for (int x = 0; x < tickCount; x += this.tileW) {
            graphics.drawImage(this.downTile, x, counter, 36);
        }
        int step = tickCount >> 2;
        int x = tickCount >> 3;
        int button = 0;
        for (; x < tickCount; x += step) {
            graphics.drawImage(this.touchButtons[button++], x, counter - (this.tileH >> 1) + offset, 3);
        }
    }

    /**
     * Partial touch bar covering only the first quarter, with the arrow at its right end and touch
     * button 0 inside. With null graphics nothing is drawn and only the right edge is returned,
     * the same value as arrowEdgeX(). Example: 60 + arrowHalfW on a 240-pixel screen.
     */
    public final int drawCardBar(Graphics graphics) {
        int offset = 3;
        if (tickCount <= 320) {
            offset = 2;
        }
        int side = 0;
        if (this.downRight != null) {
            side = this.arrowHalfW;
        }
        if (graphics != null) {
            graphics.setClip(0, counter - this.tileH, (tickCount >> 2) + side, this.tileH);
            for (int x = 0; x < (tickCount >> 2) + side; x += this.tileW) {
                graphics.drawImage(this.downTile, x, counter, 36);
            }
            graphics.setClip(tickCount >> 2, counter - this.tileH, this.arrowHalfW, this.tileH);
            graphics.drawImage(this.downArrow, (tickCount >> 2) - this.arrowHalfW, counter, 36);
            graphics.setClip(0, 0, tickCount, counter);
            if (this.downRight != null) {
                graphics.drawImage(this.downRight, (tickCount >> 2) + this.arrowHalfW, counter, 36);
            }
            graphics.drawImage(this.touchButtons[0], (tickCount >> 3) + (this.downArrow.getWidth() >> 3), counter - (this.tileH >> 1) + offset, 3);
        }
        return (tickCount >> 2) + this.arrowHalfW;
    }

    /**
     * The x of the right edge of the partial bar drawn by drawCardBar.
     */
    public final int arrowEdgeX() {
        return (tickCount >> 2) + this.arrowHalfW;
    }

    /**
     * Builds the menu for 0 to 3 (one per game) or 4 (the system menu) and records it in lastMenu.
     * Each game menu starts that game's music when its slot loaded and is not already current. It
     * lists MENU_CONT first only when the game's save flag is set, and handleSoftKey shifts the
     * selection to match.
     */
    private void openMenu(int menu) {
        this.lastMenu = menu;
        switch (menu) {
            case 0:
                if (music.hasPlayer(8) && music.getCurrentIndex() != 8) {
                    music.stopCurrent();
                    music.play(8, -1);
                }
                if (saveGame0Exists) {
                    this.showDialog(4, Strings.getString("GAME_1"), new String[]{Strings.getString("MENU_CONT"), Strings.getString("MENU_BEGINER"), Strings.getString("MENU_AMATEUR"), Strings.getString("MENU_PROFI"), Strings.getString("MENU_LUCKY"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")}, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                    return;
                }
                this.showDialog(4, Strings.getString("GAME_1"), new String[]{Strings.getString("MENU_BEGINER"), Strings.getString("MENU_AMATEUR"), Strings.getString("MENU_PROFI"), Strings.getString("MENU_LUCKY"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")}, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                return;
            case 1: {
                String[] items;
                if (saveGame1Exists) {
                    items = new String[]{Strings.getString("MENU_CONT"), Strings.getString("MENU_NEW"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                } else {
                    items = new String[]{Strings.getString("MENU_NEW"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                }
                if (music.hasPlayer(9) && music.getCurrentIndex() != 9) {
                    music.stopCurrent();
                    music.play(9, -1);
                }
                this.showDialog(5, Strings.getString("GAME_2"), items, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                return;
            }
            case 2: {
                String[] items;
                if (saveGame2Exists) {
                    items = new String[]{Strings.getString("MENU_CONT"), Strings.getString("MENU_1SUIT"), Strings.getString("MENU_2SUIT"), Strings.getString("MENU_4SUIT"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                } else {
                    items = new String[]{Strings.getString("MENU_1SUIT"), Strings.getString("MENU_2SUIT"), Strings.getString("MENU_4SUIT"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                }
                if (music.hasPlayer(10) && music.getCurrentIndex() != 10) {
                    music.stopCurrent();
                    music.play(10, -1);
                }
                this.showDialog(6, Strings.getString("GAME_3"), items, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                return;
            }
            case 3: {
                String[] items;
                if (saveGame3Exists) {
                    items = new String[]{Strings.getString("MENU_CONT"), Strings.getString("MENU_1CARD"), Strings.getString("MENU_3CARD"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                } else {
                    items = new String[]{Strings.getString("MENU_1CARD"), Strings.getString("MENU_3CARD"), Strings.getString("MENU_STAT"), sndLabel(), Strings.getString("MENU_HELP")};
                }
                if (music.hasPlayer(14) && music.getCurrentIndex() != 14) {
                    music.stopCurrent();
                    music.play(14, -1);
                }
                this.showDialog(13, Strings.getString("GAME_4"), items, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                return;
            }
            case 4: {
                // System menu: four fixed entries (sound, card back, background, about) plus
                // optional ones. The count and order built here must agree with the index mapping
                // in handleSoftKey case 3.
                boolean ready = AppGuard.isReady();
                int count = 4;
                if (Strings.hasLanguageChoice()) {
                    count++;
                }
                if (ready && !isBlank(o.current.getDiscussUrl())) {
                    count++;
                }
                if (ready && moreGamesEnabled && !isBlank(o.current.getMoreGamesUrl())) {
                    count++;
                }
                if (!noAds && o.isAdAvailable(0)) {
                    count++;
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(0))) {
                    count++;
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(1))) {
                    count++;
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(2))) {
                    count++;
                }
                String[] items = new String[count];
                int next = 0;
                // Order: more games, the three social links, ad removal, the fixed entries,
                // discuss, then language. Each optional entry appears only when its condition
                // holds.
                if (ready && moreGamesEnabled && !isBlank(o.current.getMoreGamesUrl())) {
                    next++;
                    items[0] = Strings.getString("MENU_MOREGAMES");
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(0))) {
                    items[next++] = "VKONTAKTE";
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(1))) {
                    items[next++] = "FACEBOOK";
                }
                if (ready && !isBlank(ProfileInfo.getSocialLink(2))) {
                    items[next++] = "TWITTER";
                }
                if (!noAds && o.isAdAvailable(0)) {
                    items[next++] = Strings.getString("NO_ADV");
                }
                items[next++] = sndLabel();
                items[next++] = Strings.getString("SYS_CARD_BACK");
                items[next++] = Strings.getString("SYS_GAME_BACK");
                items[next++] = Strings.getString("MENU_ABOUT");
                if (ready && !isBlank(o.current.getDiscussUrl())) {
                    items[next++] = Strings.getString("SYS_DISCUSS");
                }
                if (Strings.hasLanguageChoice()) {
                    // The language entry, when present, is last and fills the final slot.
                    items[next] = Strings.getString("LNG");
                }
                this.showDialog(3, Strings.getString("SYS_MENU"), items, new String[]{Strings.getString("OK"), Strings.getString("BACK")});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Statistics text page (menu 10): GAME_STAT_<n> is formatted with that game's counters from
     * o.current. Game 0 takes counters 4, 7, 10, 5, 8, 11, 6, 9, 12 in that order, and game 2
     * takes 15 to 23 in the same pattern. Game 1 takes two counters and game 3 four. The text is
     * wrapped to layoutRects[2].
     */
    private void showStats(int game) {
        String text = Strings.getString(new StringBuffer().append("GAME_STAT_").append(game + 1).toString());
        Object[] values = null;
        int[] counters = o.current.getCounters();
        switch (game) {
            case 0:
                values = new Object[]{new Integer(counters[4]), new Integer(counters[7]), new Integer(counters[10]), new Integer(counters[5]), new Integer(counters[8]), new Integer(counters[11]), new Integer(counters[6]), new Integer(counters[9]), new Integer(counters[12])};
                break;
            case 1:
                values = new Object[]{new Integer(counters[13]), new Integer(counters[14])};
                break;
            case 2:
                values = new Object[]{new Integer(counters[15]), new Integer(counters[18]), new Integer(counters[21]), new Integer(counters[16]), new Integer(counters[19]), new Integer(counters[22]), new Integer(counters[17]), new Integer(counters[20]), new Integer(counters[23])};
                break;
            case 3:
                values = new Object[]{new Integer(counters[24]), new Integer(counters[25]), new Integer(counters[26]), new Integer(counters[27])};
                break;
            default:
                break;
        }
        this.showListMenuKeep(10, Strings.getString(new StringBuffer().append("GAME_").append(game + 1).toString()), font.wrap(DeviceInfo.formatText(text, values), layoutRects[2]), new String[]{Strings.getString("OK")});
    }

    /**
     * Help page (menu 11) for the given game. lastMenu is set so that OK returns to that game's
     * menu when the help was not opened over a game. touchSmall picks the _HS text.
     */
    public final void showHelp(int game) {
        this.lastMenu = game;
        this.showListMenuKeep(11, Strings.getString(new StringBuffer().append("GAME_").append(game + 1).toString()), font.wrap(Strings.getString(new StringBuffer().append("GAME_HLP_").append(game + 1).append(touchSmall ? "_HS" : "").toString()), layoutRects[4]), new String[]{Strings.getString("OK")});
    }

    /**
     * Pause menu (id 7) with seven entries and only a left key. Its rows match the cases of menu 7
     * in handleSoftKey.
     */
    public final void showPauseMenu() {
        this.showDialog(7, null, new String[]{Strings.getString("MENU_CONT"), Strings.getString("MENU_NEW"), Strings.getString("MENU_RESTART"), sndLabel(), Strings.getString("MENU_HELP"), Strings.getString("MENU_MAINMENU"), Strings.getString("QUIT")}, new String[]{Strings.getString("OK")});
    }

    /**
     * Flips sound, stopping music first when it was on, and rebuilds the menu it came from, given
     * by that menu's id. It then puts back the scroll position and selected row so the cursor
     * stays on the sound entry. For game menus, the shift added in handleSoftKey is undone first,
     * because the rebuilt menu has the same entries.
     */
    private void toggleSound(int menu) {
        if (SoundPlayer.enabled) {
            music.stopCurrent();
        }
        SoundPlayer.enabled = !SoundPlayer.enabled;
        int index = this.selection;
        int savedOffset = this.scrollOffset;
        switch (menu) {
            case 3:
                if (SoundPlayer.enabled && !music.isPlaying()) {
                    music.play(12, -1);
                }
                this.openMenu(4);
                break;
            case 4:
                if (!saveGame0Exists) {
                    index--;
                }
                this.openMenu(0);
                break;
            case 5:
                if (!saveGame1Exists) {
                    index--;
                }
                this.openMenu(1);
                break;
            case 6:
                if (!saveGame2Exists) {
                    index--;
                }
                this.openMenu(2);
                break;
            case 7:
                this.showPauseMenu();
                if (SoundPlayer.enabled && musicOnly && this.overlay != null) {
                    this.overlay.restartMusic();
                }
                break;
            case 13:
                if (!saveGame3Exists) {
                    index--;
                }
                this.openMenu(3);
                break;
            default:
                break;
        }
        this.scrollOffset = savedOffset;
        // Example: in a list scrolled by 2, the sound entry at absolute item 5 arrives as 6 after
        // the shift, which is undone above. The row becomes 5 - 2 = 3, and the cursor goes to
        // listTop + 3 pitches + half a pitch.
        this.selection = index - this.scrollOffset;
        int rowStep = font.lineHeight() + this.fontExtra;
        setCursorPos(tickCount >> 1, this.listTop + this.selection * rowStep + (rowStep >> 1));
    }

    /**
     * Platform size callback. With an ESW width, a portrait size (height greater than width) ends
     * the rotation prompt: it restores the saved mode, takes the new size and resumes a game
     * overlay. Without an ESW width, sizeDirty defers the update to gameLoop.
     */
    protected final void sizeChanged(int width, int height) {
        super.sizeChanged(width, height);
        if (this.resizeTarget != -1) {
            if (displayMode == 4 && height > width) {
                displayMode = this.savedModeBeforeResize;
                tickCount = width;
                counter = height;
                this.resizeImage = null;
                if (displayMode == 2 && this.overlay != null) {
                    this.overlay.resume();
                    return;
                }
            }
        } else {
            this.sizeDirty = true;
        }
    }

    /**
     * Touch press: skipped when AppGuard.check claims it; otherwise queued with type 1 and
     * registered as a tap.
     */
    protected final void pointerPressed(int x, int y) {
        if (AppGuard.check(0, x, y)) {
            return;
        }
        GestureTracker.addEvent(x, y, 1);
        GestureTracker.registerTap(x, y);
        pointerConsumed = false;
    }

    /**
     * Drag: queued with type 2 unless AppGuard claims it.
     */
    protected final void pointerDragged(int x, int y) {
        if (AppGuard.check(2, x, y)) {
            return;
        }
        GestureTracker.addEvent(x, y, 2);
        pointerConsumed = false;
    }

    /**
     * Release: queued with type 0 unless AppGuard claims it. handlePointerInput acts on releases.
     */
    protected final void pointerReleased(int x, int y) {
        if (AppGuard.check(1, x, y)) {
            return;
        }
        GestureTracker.addEvent(x, y, 0);
    }

    /**
     * True for null or for a string of only whitespace; the optional links and URLs are tested
     * with it.
     */
    private static boolean isBlank(String string) {
        return string == null || "".equals(string.trim());
    }

    /**
     * Writes noAds as the only field of record 1 in the settings store, adding the record when the
     * store is empty. Errors are ignored, and the store and streams are closed in finally.
     */
    public static void saveSettings() {
        synchronized (storeLock) {
            RecordStore recordStore = null;
            ByteArrayOutputStream byteStream = null;
            DataOutputStream dataStream = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
                byteStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(byteStream);
                dataStream.writeBoolean(noAds);
                byte[] data = byteStream.toByteArray();
                // Record IDs start at 1 in a RecordStore, so the first addRecord creates the
                // record that setRecord(1) and getRecord(1) use later.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (Exception exception) {
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        if (byteStream != null) {
                            byteStream.close();
                        }
                    } catch (Exception exception) {
                    }
                }
                System.gc();
            }
        }
    }

    /**
     * Reads noAds from record 1 and sets showAds to its inverse. When the store does not exist,
     * openRecordStore throws and both values stay as they were.
     */
    private static void loadSettings() {
        synchronized (storeLock) {
            RecordStore recordStore = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, false);
                byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
                dataStream = new DataInputStream(byteStream);
                noAds = dataStream.readBoolean();
                showAds = !noAds;
            } catch (Exception exception) {
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        if (byteStream != null) {
                            byteStream.close();
                        }
                    } catch (Exception exception) {
                    }
                }
                System.gc();
            }
        }
    }

    /**
     * Returns "." when AppGuard.isEmulator() is true, else an empty string; it is appended to the
     * about template.
     */
    private static final String versionMark() {
        if (AppGuard.isEmulator()) {
            return ".";
        }
        return "";
    }

    /**
     * Returns "." when AppGuard.isTampered() is true, else an empty string; it is appended to the
     * version in the about text.
     */
    private static final String licenseMark() {
        if (AppGuard.isTampered()) {
            return ".";
        }
        return "";
    }

    /**
     * Always false, so render() always draws the current mode.
     */
    public static final boolean isDemo() {
        return false;
    }

    /**
     * Forwards to o.current.incrementCounter(n).
     */
    public static final void incrementCounter(int n) {
        o.current.incrementCounter(n);
    }

    /**
     * A new String built from keyBytes names the resource flag; the result is false when the flag
     * is absent.
     */
    public static final boolean checkLicense() {
        return Strings.getFlag(new String(keyBytes), false);
    }

    /**
     * Shows a modal system alert with one OK command and blocks the caller, polling every 30 ms,
     * until clearAlertFlag clears alertShowing. It then restores the previous screen and waits 100
     * ms. Holding the lock on alertListener means only one alert shows at a time.
     */
    public static final void showAlert(String title, String text) {
        synchronized (alertListener) {
            Display display = Display.getDisplay(midlet);
            Displayable current = display.getCurrent();
            Alert alert = new Alert(title, text, null, null);
            alert.setTimeout(Alert.FOREVER);
            alert.addCommand(new Command("OK", Command.OK, 1));
            alert.setCommandListener(alertListener);
            alertShowing = true;
            display.setCurrent(alert);
            while (alertShowing) {
                AppUtils.sleepQuietly(30L);
            }
            display.setCurrent(current);
            AppUtils.sleepQuietly(100L);
        }
    }

    /**
     * Calls Class.forName and rethrows a ClassNotFoundException as a NoClassDefFoundError with the
     * same message.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    /**
     * Ends the wait in showAlert and returns false.
     */
    static boolean clearAlertFlag(boolean unused) {
        alertShowing = false;
        return false;
    }
}
