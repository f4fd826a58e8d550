/*
 * Runs the ad paths end to end against the test resource /res-ads.dat: a launch that allows ads,
 * the interstitial fetched at start and shown over the game until its timer closes it, a purchase
 * that leaves ads on, and the banner slideshow loaded from a local HTTP server, drawn at the
 * bottom of the screen and taking taps there. Each test starts from a fresh guard and string
 * table, and the teardown resets the slideshow cache, reloads /res.dat and deletes the IA and
 * slideshow stores so no state reaches other test classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** In-app ads with FRMMVR on (test data /res-ads.dat): the interstitial, the banner slideshow, the remove-ads purchase. */
public class AdsTest {
    private MM midlet;
    private Display display;

    /** What MainCanvas.run does up to the ads, with /res-ads.dat for /res.dat, on a launch that saved "IA" before. */
    @Before
    public void launch() throws Exception {
        midlet = MeTestSupport.newMidlet();
        display = Display.getDisplay(midlet);
        // AppGuard.start refuses a second start while its initialized flag is set, so the flag is
        // cleared by reflection after stopping.
        AppGuard.stop();
        Field f = AppGuard.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(null, false);
        AppGuard.start(240, 320, "/res-ads.dat", false, 0, 1, 83, o.class, new LoadCallback());
        // Loaded after the guard starts so getString returns the ads texts; _eop_ separates the
        // settings block from the language blocks.
        Strings.loadResource("/res-ads.dat", null, null, "_eop_");
        // Both static flags are forced so the fetch and the overlay run whatever an earlier test
        // left in them.
        MainCanvas.noAds = false;
        MainCanvas.showAds = true;
    }

    @After
    public void restore() throws Exception {
        SlideshowCache.reset();
        AppGuard.stop();
        Strings.loadResource("/res.dat", null, null, "_eop_");
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            // Only stores this class creates are dropped: IA and those named by the guard's store
            // key followed by ss.
            if (names[i].equals("IA") || names[i].startsWith(AppGuard.getStoreKey() + "ss")) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
    }

    @Test
    public void interstitialIsFetchedShownAndClosedByItsTimerAndThePurchaseIsRefused() throws Exception {
        assertTrue(MainCanvas.checkLicense());
        Form game = new Form("the game");
        display.setCurrent(game);
        MeTestSupport.flush(display);
        // The fetch runs on its own thread so this thread can wait for the notice alert and answer
        // it.
        Thread start = new Thread(new Runnable() {
            public void run() {
                MM.startFetch();
            }
        });
        start.start();
        Displayable alert = waitForCurrent(Alert.class);
        assertEquals("This free version shows ads.", ((Alert) alert).getString());
        // The alert's listener is reached by reflection and handed an OK command, acting as the
        // user's press.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(alert)).commandAction(new Command("OK", Command.OK, 1), alert);
        // startFetch must have returned once the alert is answered.
        start.join(5000);
        assertFalse(start.isAlive());
        Field adImage = MM.class.getDeclaredField("adImage");
        adImage.setAccessible(true);
        // Polls up to 100 times at 50 ms, about 5 s, for the loader to fill the static adImage.
        for (int i = 0; i < 100 && adImage.get(null) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("AdLoader ran on MM's thread", adImage.get(null));

        assertSame(game, display.getCurrent());
        // refreshIfIdle is expected to show the ad form and return only after the form has closed,
        // so it too runs on a thread of its own.
        Thread leave = new Thread(new Runnable() {
            public void run() {
                MM.refreshIfIdle();
            }
        });
        long t0 = System.currentTimeMillis();
        leave.start();
        Displayable shown = null;
        // Samples the current screen every 20 ms, up to 250 times, to catch the ad form while it
        // is up.
        for (int i = 0; i < 250 && shown == null; i++) {
            if (display.getCurrent() != game) {
                shown = display.getCurrent();
            }
            Thread.sleep(20);
        }
        leave.join(9000);
        long took = System.currentTimeMillis() - t0;
        assertFalse("the ad form closes", leave.isAlive());
        assertTrue("the ad form was shown", shown instanceof Form);
        // Item 1 of the shown form must hold the very image the loader fetched.
        assertSame(adImage.get(null), ((ImageItem) ((Form) shown).get(1)).getImage());
        // took spans the thread start to its join, so it bounds the form's timer between 5 and 9
        // seconds.
        assertTrue("closed by its timer after 5 s, not before: " + took, took >= 5000 && took < 9000);
        MeTestSupport.flush(display);
        assertSame(game, display.getCurrent());

        // remove ads: the store stand-in answers unpaid, so the ads stay
        assertTrue(o.isAdAvailable(0));
        (o.current != null ? o.current : new o()).openPartner(0);
        assertTrue(o.isAdAvailable(0));
        MM.stopFetch();
        assertFalse(MainCanvas.noAds);
    }

    @Test
    public void slideshowLoadsFromTheBannerServerAndIsDrawnAndTapped() throws Exception {
        // Every slideshow test that serves banners uses port 18766, so each stops its server in
        // finally before the next binds it.
        HttpServer server = BannerServer.start(18766);
        try {
            SlideshowCache.startSlideshow(3, 2, 0, 0);
            SlideshowCache.launch();
            SlideshowCache.resume();
            Image screen = Image.createImage(240, 320);
            int[] px = new int[1];
            // Repaints over black up to 400 times at 25 ms until the pixel at (120, 310) takes the
            // first slide's colour and a link is known there.
            for (int i = 0; i < 400; i++) {
                screen.getGraphics().setColor(0);
                screen.getGraphics().fillRect(0, 0, 240, 320);
                AppUtils.paintOverlay(screen.getGraphics());
                screen.getRGB(px, 0, 1, 120, 310, 1, 1);
                if ((px[0] & 0xFFFFFF) == 0x3366CC && SlideshowCache.getLinkAt(120, 310) != null) {
                    break;
                }
                Thread.sleep(25);
            }
            assertEquals("the first slide, bottom-aligned", 0x3366CC, px[0] & 0xFFFFFF);
            // A point on the banner is taken by the overlay; a point at y 100 is left to the game.
            assertTrue("a tap on the banner is taken", AppUtils.checkAccess(0, 120, 310));
            assertFalse("elsewhere it is the game's", AppUtils.checkAccess(0, 120, 100));
            assertEquals("http://127.0.0.1:18766/game/1", SlideshowCache.getLinkAt(120, 310));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSlideListLongerThanTheCacheKeepsWhatFits() throws Exception {
        HttpServer server = BannerServer.start(18766);
        // Registers a /slideshow handler that lists 16 slides, one more than the cache keeps.
        server.createContext("/slideshow", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                StringBuffer xml = new StringBuffer("<slideshow width=\"240\" height=\"40\">");
                for (int i = 0; i < 16; i++) {
                    // The &amp; in src is the XML escape of the query's &.
                    xml.append("<slide game_id=\"").append(i).append("\" link=\"http://127.0.0.1:18766/game/").append(i)
                            .append("\" src=\"http://127.0.0.1:18766/img/").append(i).append("?w=240&amp;h=40\" timestamp=\"1\"/>");
                }
                byte[] body = xml.append("</slideshow>").toString().getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        try {
            SlideshowCache.startSlideshow(3, 2, 0, 0);
            // Nothing is drawn in this test, so the private listLoaded flag is polled by
            // reflection instead.
            Field loaded = SlideshowCache.class.getDeclaredField("listLoaded");
            loaded.setAccessible(true);
            for (int i = 0; i < 400 && !loaded.getBoolean(null); i++) {
                Thread.sleep(25);
            }
            Field slides = SlideshowCache.class.getDeclaredField("slides");
            slides.setAccessible(true);
            assertEquals("the fifteen slides the cache holds", 15, ((Vector) slides.get(null)).size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void slideshowWithoutItsServerShowsNothingAndTakesNoTap() throws Exception {
        // No server runs here, so the loader fails; the test waits up to 5 s for loadStatus 2.
        SlideshowCache.startSlideshow(3, 2, 0, 0);
        SlideshowCache.resume();
        Field status = SlideshowCache.class.getDeclaredField("loadStatus");
        status.setAccessible(true);
        for (int i = 0; i < 200 && status.getInt(null) != 2; i++) {
            Thread.sleep(25);
        }
        assertEquals("the loader gave up", 2, status.getInt(null));
        Image screen = Image.createImage(240, 320);
        AppUtils.paintOverlay(screen.getGraphics());
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, 120, 310, 1, 1);
        // A new mutable image starts white, so white at (120, 310) means the overlay drew nothing
        // there.
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        assertFalse(AppUtils.checkAccess(0, 120, 310));
    }

    /**
     * Polls every 20 ms, up to about 5 s, then fails with the type's name if another screen is
     * still current.
     */
    private Displayable waitForCurrent(Class type) throws InterruptedException {
        for (int i = 0; i < 250 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        assertTrue(type + " shown", type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }
}
