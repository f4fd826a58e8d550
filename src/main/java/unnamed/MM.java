/*
 * Main MIDlet: the first startApp records the version, publishes itself as GameCanvas.midlet,
 * shows a MainCanvas and starts it, while later calls only resume it. It also runs an ad cycle.
 * startFetch sets running and starts a thread on run, which refetches an image and a text through
 * AdLoader every nine minutes or when pendingRefresh is set, storing both under adLock. refreshAd,
 * reached from refreshIfIdle and stopFetch, shows the stored image in a form, blocks until
 * commandAction sets dialogResult, and on OK opens the text as a URL. startFetch, stopFetch and
 * refreshIfIdle do nothing when MainCanvas.noAds is set.
 */
package unnamed;

import com.jalrorel.sdk.HCMIDlet;

import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

public final class MM extends HCMIDlet implements Runnable, CommandListener {
    private static final Random rng = new Random();
    private static MainCanvas screen;
    static String appVersion;
    private static boolean firstStart = true;
    static boolean active = false;

    private static final byte[] adLock = new byte[] {};
    private static long lastCheckTime = 0L;
    private static volatile int dialogResult = -1;
    private static boolean running = false;
    private static boolean pendingRefresh = false;
    private static boolean loading = false;

    private static Image adImage = null;
    private static String adText = null;
    private static long lastFetchTime = 0L;

    /**
     * Returns an inclusive value in min..max, or min when the range is empty or inverted; the
     * first draw only decides how many further draws to skip before the one that is used.
     */
    public static int randomInRange(int min, int max) {
        if (min >= max) {
            return min;
        }
        int rand = Math.abs(rng.nextInt());
        // A non-negative rand gives 3 to 7 skipped draws, e.g. rand 12 gives 12 % 5 + 3 = 5.
        int extra = rand % 5 + 3;
        for (int i = 0; i < extra; i++) {
            rand = rng.nextInt();
        }
        rand = Math.abs(rand);
        // The modulus is the count of values in the range: min 2, max 4, rand 10 gives 10 % 3 = 1,
        // so 3.
        return min + (rand % (max - min + 1));
    }

    public static boolean hasStore(String name) {
        boolean result = false;
        RecordStore rs = null;
        try {
            // With createIfNecessary false a missing store throws, which is caught and yields
            // false; the finally block closes whatever was opened.
            rs = RecordStore.openRecordStore(name, false);
            if (rs != null && rs.getNumRecords() > 0) {
                result = true;
                rs.getRecord(1);
            }
        } catch (Exception e) {
            // store may be empty or missing
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                // ignore
            }
            rs = null;
        }
        return result;
    }

    public static final InputStream openResource(String name) {
        return MM.class.getResourceAsStream(name);
    }

    public static final DeviceInfo openFile(String name) {
        // The leading "/" makes the name an absolute resource path.
        return DeviceInfo.open(GameCanvas.midlet, "/" + name, 0, 3);
    }

    public final void startApp() {
        // MIDP calls startApp again after each pause, so firstStart separates the one-time setup
        // from a resume.
        if (firstStart) {
            appVersion = getAppProperty("MIDlet-Version");
            if (appVersion == null) {
                appVersion = "1.0";
            }
            // Published before the canvas is created; the ad code here reaches the MIDlet only
            // through this field.
            GameCanvas.midlet = this;
            screen = new MainCanvas();
            Display.getDisplay(this).setCurrent(screen);
            MainCanvas.startOrResume(true);
            firstStart = false;
        } else {
            MainCanvas.requestResume();
        }
    }

    public final void pauseApp() {
        MainCanvas.requestPause();
        // notifyPaused tells the application manager the MIDlet has entered the paused state.
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        synchronized (this) {
            if (screen != null) {
                // screen is nulled after cleanup, so a second destroyApp call skips cleanup.
                screen.cleanup();
                screen = null;
            }
            if (unconditional) {
                AppUtils.sleepQuietly(1L);
            }
        }
    }

    public static void refreshIfIdle() {
        if (!MainCanvas.noAds) {
            refreshAd();
        }
    }

    public static boolean startFetch() {
        if (!MainCanvas.noAds) {
            Strings.setLanguage(-1);
            MainCanvas.showAlert(new String(adLock), Strings.getString("ANDR_IA_MSG"));
            // running must be true before the thread starts, because run's loop exits as soon as
            // it sees it false.
            running = true;
            new Thread(GameCanvas.midlet).start();
        }
        return true;
    }

    public static void stopFetch() {
        if (!MainCanvas.noAds) {
            // Clearing running ends run's loop after its current pass; the yield gives that thread
            // a chance to notice before settings are saved.
            running = false;
            Thread.yield();
            MainCanvas.saveSettings();
            refreshAd();
        }
    }

    public final void tick() {
        try {
            // Exceptions are swallowed, e.g. a NullPointerException when screen is null before
            // startApp or after destroyApp.
            screen.repaintNow();
        } catch (Exception e) {
            // screen might not be available
        }
    }

    /**
     * Static synchronized, so only one refresh runs at a time. Calls within 30000 ms of the last
     * completed check return early without updating lastCheckTime: a check at t=0 blocks a call at
     * t=20000 but not one at t=35000.
     */
    private static final synchronized void refreshAd() {
        try {
            if (Math.abs(System.currentTimeMillis() - lastCheckTime) < 30000L) {
                return;
            }
            if (adImage == null || adText == null || loading) {
                // A one-second wait gives a fetch in progress time to store its result before the
                // check under adLock.
                AppUtils.sleepQuietly(1000L);
            }
            // Reading under adLock pairs with run's writes, so the image and text checked belong
            // to the same fetch.
            synchronized (adLock) {
                if (adImage == null || adText == null) {
                    if (running) {
                        MainCanvas.showAlert(new String(adLock), new String(new byte[] {}));
                        MainCanvas.instance.setExitUrl(null);
                    }
                } else {
                    if (showAdDialog()) {
                        if (AppUtils.openUrl(adText) || MainCanvas.patchZero) {
                            MainCanvas.instance.setExitUrl(null);
                        }
                        AppUtils.sleepQuietly(100L);
                    }
                    if (running) {
                        // Asks run to fetch a new ad on its next pass instead of waiting out the
                        // nine-minute interval.
                        pendingRefresh = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception as well, so a failed attempt still starts a new 30-second
        // wait.
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Blocks the calling thread, polling every 40 ms until dialogResult leaves 0; commandAction
     * must run on another thread for the loop to end. Returns true only when the result is 1 (OK).
     */
    private static final boolean showAdDialog() {
        Form form = new Form(new String(adLock));
        form.append(" ");
        form.append(new ImageItem(null, adImage, ImageItem.LAYOUT_CENTER, null));
        form.addCommand(new Command("", Command.OK, 1));
        form.setCommandListener(GameCanvas.midlet);
        Display display = Display.getDisplay(GameCanvas.midlet);
        Displayable prev = display.getCurrent();
        Timer timer = new Timer();
        timer.schedule(new DialogTimeoutTask(form), 5000L);
        // Reset before showing the form so a 1 or 2 left from an earlier dialog cannot end the
        // wait at once; the field is volatile so a value written by another thread is seen by this
        // loop.
        dialogResult = 0;
        display.setCurrent(form);
        Thread.yield();
        while (dialogResult == 0) {
            AppUtils.sleepQuietly(40L);
        }
        // Cancelling stops the five-second timeout task if the user answered first; the previous
        // screen is then restored.
        timer.cancel();
        display.setCurrent(prev);
        if (dialogResult == 1) {
            return true;
        }
        return false;
    }

    public final void run() {
        while (running) {
            // Fetches when a refresh is pending or 540000 ms (nine minutes) have passed;
            // lastFetchTime starts at 0, so the first pass fetches at once.
            if (pendingRefresh || Math.abs(System.currentTimeMillis() - lastFetchTime) >= 540000L) {
                pendingRefresh = false;
                try {
                    loading = true;
                    Vector result = AdLoader.fetch(GameCanvas.midlet);
                    // Updated whenever fetch returns, even with an unusable result, so a bad
                    // response waits for the next interval; a thrown exception leaves the time
                    // unchanged.
                    lastFetchTime = System.currentTimeMillis();
                    // Only a two-element vector of image then text replaces the stored ad;
                    // anything else keeps the previous one.
                    if (result != null && result.size() == 2) {
                        synchronized (adLock) {
                            adImage = (Image) result.elementAt(0);
                            adText = (String) result.elementAt(1);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    loading = false;
                }
            } else {
                // Idle passes sleep 200 ms, which bounds how quickly a cleared running flag or a
                // new pendingRefresh is noticed.
                AppUtils.sleepQuietly(200L);
            }
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd.getCommandType() == Command.OK) {
            // Any command other than OK counts as a refusal (2).
            dialogResult = 1;
        } else {
            dialogResult = 2;
        }
    }
}
