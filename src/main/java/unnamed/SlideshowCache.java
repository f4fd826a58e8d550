/*
 * Runs a cached advertising slideshow. It fetches an XML slide list over HTTP, keeps each slide's
 * image in its own numbered RMS record store, and slides one image at a time onto and off the
 * screen. It also reports the current slide's link when a tap lands inside it. launch starts two
 * threads: a loader (run with loaderThread true) that builds the slide list, and a display loop
 * (loadLoop) that loads the image for slideIndex each time pendingCount is raised. paint, on the
 * UI thread, drives the animate state machine; when a slide has fully left, requestSlide raises
 * pendingCount and wakes the display loop through waitLock. All state is static and shared by
 * these threads, and every change to loadStatus except the one in launch goes through setStatus,
 * which ignores changes once reset has set it to -1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Only launch creates instances; each one is a Runnable whose loaderThread flag makes run either
 * fetch and cache the list or run the display loop.
 */
public final class SlideshowCache implements Runnable {
    private boolean loaderThread = false;
    /**
     * Also the number of numbered image stores (0 to 14) and the most slides the loader adds to
     * the list.
     */
    private static final int ADSLIDESHOW_MAX_NUMBER_OF_SLIDES_TO_CACHE = 15;
    static boolean enabled = false;
    /**
     * As animate uses it: 0 drops in from above, 1 rises from below, 2 and 3 enter from the left
     * at the top or bottom edge, and 4 and 5 enter from the right at the top or bottom edge.
     */
    private static int direction = 2;
    /**
     * Sets the resting x position: 0 left edge, 1 right edge, 2 centred.
     */
    private static int horizontalAlign = 2;
    /**
     * A slide rests for intervalSeconds * 1000 ms (5000) before leaving; after a change, the next
     * slide waits delaySeconds * 1000 ms (1000) before entering.
     */
    private static long intervalSeconds = 5;
    private static long delaySeconds = 1;
    /**
     * The per-frame step is baseSpeed + accumulator / 10, and accumulator grows by speedStep each
     * frame, so the slide speeds up as it moves.
     */
    private static int baseSpeed = 1;
    private static int speedStep = 5;
    private static boolean pendingStart = false;
    /**
     * While true, a slide that is alone in the list never leaves once it is resting.
     */
    private static boolean multiSlide = true;
    /**
     * These three are written by the display thread and read by paint and getLinkAt on the UI
     * thread.
     */
    private static volatile Image currentImage = null;
    private static volatile String currentLink = null;
    private static volatile boolean slideVisible = false;
    /**
     * Animation phase: 0 waiting to enter, 1 resting, 2 sliding in, 3 sliding out.
     */
    private static int state = 0;
    private static final int Y = 1;
    private static final int W = 2;
    private static final int H = 3;
    /**
     * Holds x, y, width and height; x uses index 0 directly, and moveSlide changes bounds[axis].
     */
    private static final int[] bounds = {0, 0, 0, 0};
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static long lastChangeTime = 0;
    private static long stepDistance = 0;
    private static long accumulator = 0;
    /**
     * Position where the current move stops: the resting spot while sliding in, endPos while
     * sliding out.
     */
    private static int targetPos = 0;
    /**
     * Off-screen exit position along the moving axis.
     */
    private static int endPos = 0;
    /**
     * Index into bounds: 0 moves x, 1 moves y.
     */
    private static int axis = 0;
    private static boolean forward = false;
    private static String url = null;
    private static String storeName = null;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    /**
     * Each slide is a String[FIELD_COUNT]; FIELD_SRC holds the image URL until the image is
     * cached, and after that the number of its image store.
     */
    private static final int FIELD_GAME_ID = 0;
    private static final int FIELD_LINK = 1;
    private static final int FIELD_SRC = 2;
    private static final int FIELD_TIMESTAMP = 3;
    private static final int FIELD_COUNT = 4;
    /**
     * Width and height read from the slideshow tag; they stay -1 if those attributes are missing
     * or not numbers.
     */
    private static final int[] slideSize = {-1, -1};
    /**
     * -1 stopped, 0 loading with nothing to show, 1 slides available, 2 finished with no slides.
     */
    private static int loadStatus = -1;
    private static volatile boolean running = false;
    /**
     * Number of slide advances requested but not yet applied; loadLoop applies them all at once.
     */
    private static volatile int pendingCount = 0;
    private static final Object waitLock = new Object();
    /**
     * Starts at -1 so the first advance lands on slide 0.
     */
    private static int slideIndex = -1;
    private static final Vector slides = new Vector();
    /**
     * Keeps the loader thread to one per startSlideshow; listLoaded turns true only after the
     * loader has finished.
     */
    private static boolean loaderStarted = false;
    private static boolean listLoaded = false;
    /**
     * loadLock makes loader runs one at a time; the display loop holds runLock for as long as it
     * runs.
     */
    private static final Object loadLock = new Object();
    private static final Object runLock = new Object();
    /**
     * Set by hide and reset and cleared by resume; while set, no new slide enters, and a moving
     * slide speeds up and leaves.
     */
    private static boolean resetPending = true;
    /**
     * Lets animate start the next slide without waiting out delaySeconds.
     */
    private static boolean needsInit = false;
    private static final byte[] emptyBytes = new byte[0];

    private SlideshowCache(boolean loaderThread) {
        this.loaderThread = loaderThread;
    }

    /**
     * Returns at once unless both the SSAD and ADSLIDESHOW flags are true; otherwise it sets up
     * the URL and store name, clears the list, and calls launch.
     */
    public static final void startSlideshow(int appId, int productId, int infoId, int variant) {
        direction = 3;
        horizontalAlign = 2;
        String u = Strings.getString("SADURL");
        // The store name is the guard's store key plus "ss"; the list store uses this name as it
        // is, and image stores add the index, so store 3 is that name followed by "3".
        String gk = new StringBuffer().append(AppGuard.getStoreKey()).append("ss").toString();
        int ap = AppGuard.startTime;
        int ad = AppGuard.endTime;
        int ao = AppGuard.getPageCount();
        int ar = AppGuard.getMaxPages();
        // ao2 and ar2 are read once more from AppGuard if negative, then appended as the port and
        // prod parameters.
        int ao2 = ao;
        int ar2 = ar;
        if (!Strings.getFlag("SSAD", false) || !Strings.getFlag("ADSLIDESHOW", false)) {
            return;
        }
        enabled = true;
        screenWidth = ap;
        screenHeight = ad;
        String base = u == null ? new String(emptyBytes) : u;
        StringBuffer append = new StringBuffer().append(base);
        String separator = "?";
        // If the base URL already has a query, the parameters are joined with '&': "a?b=1" becomes
        // "a?b=1&width=240&port=..&prod=..".
        if (base.indexOf("?") != -1) separator = "&";
        url = append.append(separator).append("width=").append(screenWidth).toString();
        StringBuffer append2 = new StringBuffer().append(url).append("&port=");
        if (ao2 < 0) {
            ao2 = AppGuard.getPageCount();
        }
        url = append2.append(ao2).toString();
        StringBuffer append3 = new StringBuffer().append(url).append("&prod=");
        if (ar2 < 0) {
            ar2 = AppGuard.getMaxPages();
        }
        url = append3.append(ar2).toString();
        storeName = gk;
        offsetX = 0;
        offsetY = 0;
        // Clearing loaderStarted and listLoaded here lets launch start a new loader for the new
        // URL.
        synchronized (slides) {
            slides.removeAllElements();
            loaderStarted = false;
            listLoaded = false;
        }
        launch();
    }

    /**
     * Does nothing unless enabled and stopped (loadStatus -1), so a second call while running
     * starts no more threads.
     */
    public static final void launch() {
        if (loadStatus != -1 || !enabled) {
            return;
        }
        // reset runs first, so the earlier display loop is told to stop and is woken before
        // loadStatus becomes 0 again.
        reset();
        // Set directly because setStatus would ignore the change while the status is -1.
        loadStatus = 0;
        if (!loaderStarted) {
            loaderStarted = true;
            new Thread(new SlideshowCache(true)).start();
            Thread.yield();
        }
        // Taking runLock waits for an earlier display loop, which holds the lock until it returns,
        // to finish.
        synchronized (runLock) {
            running = true;
        }
        new Thread(new SlideshowCache(false)).start();
        Thread.yield();
    }

    /**
     * Stops the display loop and clears all slide state; hidden stays set until resume is called.
     */
    public static final void reset() {
        setStatus(-1);
        running = false;
        pendingCount = 0;
        slideIndex = -1;
        slideVisible = false;
        currentImage = null;
        currentLink = null;
        state = 0;
        lastChangeTime = 0;
        resetPending = true;
        needsInit = false;
        // Wakes the display loop so it sees running false and returns instead of waiting.
        wakeLoader();
    }

    /**
     * synchronized so reads pair with setStatus across the loader, display and UI threads.
     */
    private static synchronized int getStatus() {
        return loadStatus;
    }

    /**
     * Called when a slide has fully left or the first slide is ready; the display loop then loads
     * the next image while nothing is drawn.
     */
    private static void requestSlide() {
        slideVisible = false;
        lastChangeTime = System.currentTimeMillis();
        pendingCount++;
        wakeLoader();
    }

    static final void paint(Graphics g) {
        // The single & means animate runs even when g is null, so the animation still moves
        // forward.
        if (g != null & animate()) {
            try {
                // offsetX and offsetY shift both the drawn image and the tap area in getLinkAt.
                g.drawImage(currentImage, bounds[0] + offsetX, bounds[Y] + offsetY, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current link only while slides are available, a slide is shown and moving or
     * resting, and the link is not blank; otherwise it returns null.
     */
    static final String getLinkAt(int px, int py) {
        String linkResult = null;
        try {
            // Edges count as hits: with bounds[0] 20, offsetX 0 and width 200, taps at x 20
            // through 220 match.
            if (getStatus() == 1 && slideVisible && currentLink != null && currentLink.trim().length() > 0 && state != 0 && px >= bounds[0] + offsetX && px <= bounds[0] + offsetX + bounds[W] && py >= bounds[Y] + offsetY && py <= bounds[Y] + offsetY + bounds[H]) {
                linkResult = currentLink;
            }
        } catch (Exception e) {
        }
        return linkResult;
    }

    /**
     * Moves the animation one frame forward and reports whether the current image should be drawn;
     * it runs only while loadStatus is 1, and while holding bounds.
     */
    private static boolean animate() {
        boolean drawn = false;
        if (loadStatus == 1) {
            synchronized (bounds) {
                try {
                    switch (state) {
                        case 0:
                            // Waits out delaySeconds after the last change unless needsInit is
                            // set, and never starts while the slide is not ready or the show is
                            // hidden.
                            if ((Math.abs(System.currentTimeMillis() - lastChangeTime) < delaySeconds * 1000 && !needsInit) || !slideVisible || resetPending) {
                                drawn = false;
                                break;
                            } else {
                                needsInit = false;
                                bounds[W] = currentImage.getWidth();
                                bounds[H] = currentImage.getHeight();
                                if (direction == 0 || direction == 1) {
                                    axis = 1;
                                    switch (horizontalAlign) {
                                        case 0:
                                            bounds[0] = 0;
                                            break;
                                        case 1:
                                            bounds[0] = screenWidth - bounds[W];
                                            break;
                                        case 2:
                                            // Subtraction binds tighter than the shift, so a
                                            // 240-wide screen and a 200-wide image give (240 -
                                            // 200) >> 1 = 20.
                                            bounds[0] = screenWidth - bounds[W] >> 1;
                                            break;
                                    }
                                    if (direction == 0) {
                                        // Direction 0 starts one pixel above the screen and moves
                                        // down to y 0; direction 1 starts below and moves up to
                                        // rest on the bottom edge.
                                        bounds[Y] = -(bounds[H] + 1);
                                        targetPos = 0;
                                        forward = true;
                                    } else {
                                        bounds[Y] = screenHeight + 1;
                                        targetPos = screenHeight - bounds[H];
                                        forward = false;
                                    }
                                    // Vertical slides leave back the way they came, so the exit
                                    // point is the starting y.
                                    endPos = bounds[Y];
                                } else {
                                    axis = 0;
                                    // With direction 3, a 240x320 screen and a 200x50 image, the
                                    // slide starts at x -201 and y 270, rests at x 20, and leaves
                                    // at x 241.
                                    switch (direction) {
                                        case 2:
                                            bounds[0] = -(bounds[W] + 1);
                                            bounds[Y] = 0;
                                            endPos = screenWidth + 1;
                                            forward = true;
                                            break;
                                        case 3:
                                            bounds[0] = -(bounds[W] + 1);
                                            bounds[Y] = screenHeight - bounds[H];
                                            endPos = screenWidth + 1;
                                            forward = true;
                                            break;
                                        case 4:
                                            bounds[0] = screenWidth + 1;
                                            bounds[Y] = 0;
                                            endPos = -(bounds[W] + 1);
                                            forward = false;
                                            break;
                                        case 5:
                                            bounds[0] = screenWidth + 1;
                                            bounds[Y] = screenHeight - bounds[H];
                                            endPos = -(bounds[W] + 1);
                                            forward = false;
                                            break;
                                    }
                                    switch (horizontalAlign) {
                                        case 0:
                                            targetPos = 0;
                                            break;
                                        case 1:
                                            targetPos = screenWidth - bounds[W];
                                            break;
                                        case 2:
                                            targetPos = screenWidth - bounds[W] >> 1;
                                            break;
                                    }
                                }
                                // Each slide starts at baseSpeed; state 2 begins the slide-in on
                                // the next frame.
                                accumulator = 0;
                                state = 2;
                                drawn = true;
                                break;
                            }
                        case 1:
                            drawn = waitPhase();
                            break;
                        case 2:
                            drawn = moveSlide(true);
                            break;
                        case 3:
                            drawn = moveSlide(false);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return drawn && slideVisible;
    }

    /**
     * Ends the rest once intervalSeconds has passed and there is another slide (or multiSlide is
     * off), or at once when hidden, by turning the slide toward endPos in state 3. It always
     * returns true, so the slide is drawn while it rests.
     */
    private static final boolean waitPhase() {
        boolean leaveForward;
        if ((Math.abs(System.currentTimeMillis() - lastChangeTime) >= intervalSeconds * 1000 && (slides.size() > 1 || !multiSlide)) || resetPending) {
            targetPos = endPos;
            // When hidden, the speed built up so far is kept so the slide leaves quickly.
            if (!resetPending) {
                accumulator = 0;
            }
            // Vertical slides go back the way they came; horizontal ones keep going in the
            // direction they entered.
            if (direction == 0) {
                leaveForward = false;
            } else if (direction == 1) {
                leaveForward = true;
            } else if (direction == 2 || direction == 3) {
                leaveForward = true;
            } else {
                leaveForward = false;
            }
            forward = leaveForward;
            state = 3;
        }
        return true;
    }

    /**
     * Moves bounds[axis] one step toward targetPos; on arrival it either starts the rest (sliding
     * in) or asks for the next slide (sliding out).
     */
    private static final boolean moveSlide(boolean slidingIn) {
        // With baseSpeed 1 and speedStep 5, the steps go 1, 1, 2, 2, 3...; when hidden the
        // accumulator grows by 10 each frame, so the steps go 1, 2, 3...
        stepDistance = baseSpeed + (accumulator / 10);
        accumulator += speedStep;
        if (resetPending) {
            accumulator += speedStep;
        }
        bounds[axis] += (int) (forward ? stepDistance : -stepDistance);
        // The check uses >= or <= because a step can pass the target.
        if ((forward && bounds[axis] >= targetPos) || (!forward && bounds[axis] <= targetPos)) {
            lastChangeTime = System.currentTimeMillis();
            // When hidden, a slide that is still arriving is not snapped into place, since
            // waitPhase turns it straight back out.
            if (!slidingIn || !resetPending) {
                bounds[axis] = targetPos;
            }
            if (!slidingIn) {
                state = 0;
                requestSlide();
                // Returning false hides the slide for this frame while the next image loads.
                return false;
            }
            state = 1;
            if (resetPending) {
                waitPhase();
            }
        }
        return true;
    }

    /**
     * Makes the show visible again with needsInit set, so the next slide enters without the usual
     * delay.
     */
    public static final void resume() {
        if (enabled && resetPending) {
            needsInit = true;
            resetPending = false;
        }
    }

    public static final void hide() {
        resetPending = true;
    }

    /**
     * notify wakes only the display loop waiting on waitLock; yield gives it a chance to run at
     * once.
     */
    private static void wakeLoader() {
        synchronized (waitLock) {
            waitLock.notify();
        }
        Thread.yield();
    }

    /**
     * Returns the slides from the server's XML, or null on a failed request, a parse error, or an
     * empty list.
     */
    private static Vector fetchSlideList() {
        try {
            byte[] data = AppUtils.httpRequest(url, "", null);
            if (data == null) {
                return null;
            }
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(new ByteArrayInputStream(data)));
            String[] entry = null;
            Vector result = new Vector();
            while (true) {
                int ev = parser.next();
                if (ev == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (ev == XmlPullParser.START_TAG) {
                    if ("slideshow".equals(parser.getName())) {
                        try {
                            slideSize[0] = Integer.parseInt(parser.getAttributeValue(null, "width"));
                            slideSize[1] = Integer.parseInt(parser.getAttributeValue(null, "height"));
                        } catch (Exception e) {
                        }
                    } else if ("slide".equals(parser.getName())) {
                        // A slide is added only when its end tag is seen; missing attributes stay
                        // null in the entry.
                        entry = new String[FIELD_COUNT];
                        entry[FIELD_GAME_ID] = parser.getAttributeValue(null, "game_id");
                        entry[FIELD_LINK] = parser.getAttributeValue(null, "link");
                        entry[FIELD_SRC] = parser.getAttributeValue(null, "src");
                        entry[FIELD_TIMESTAMP] = parser.getAttributeValue(null, "timestamp");
                    }
                } else if (ev == XmlPullParser.END_TAG && "slide".equals(parser.getName()) && entry != null) {
                    result.addElement(entry);
                    entry = null;
                }
            }
            if (result.size() > 0) {
                return result;
            }
            return null;
        } catch (Exception e2) {
            return null;
        }
    }

    /**
     * Loads the cached image for the slide at idx into currentImage and currentLink; it returns
     * false if the index is out of range, the store number is not a number, the record is missing,
     * or the image or link is null.
     */
    private static boolean showSlide(int idx) {
        try {
            if (slides.size() <= idx) {
                return false;
            }
            String[] data = (String[]) slides.elementAt(idx);
            byte[] imgData = loadImageRecord(Integer.parseInt(data[FIELD_SRC]));
            currentImage = Image.createImage(imgData, 0, imgData.length);
            currentLink = data[FIELD_LINK];
            if (currentImage != null && currentLink != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads back the list written by saveList (a count, then four UTF strings per slide); it
     * returns null on any error or when the count is not positive.
     */
    private static Vector readCachedList() {
        try {
            byte[] listData = loadImageRecord(-1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(listData));
            int count = dis.readInt();
            if (count <= 0) {
                return null;
            }
            Vector result = new Vector(count);
            for (int i = 0; i < count; i++) {
                String[] fields = new String[FIELD_COUNT];
                for (int f = 0; f < fields.length; f++) {
                    fields[f] = dis.readUTF();
                }
                result.addElement(fields);
            }
            dis.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // The slide list lives in the store without an index suffix; links are not persisted.
    private static void saveList(Vector vector) throws Exception {
        RecordStore s = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int count = vector.size();
            dos.writeInt(count);
            for (int i = 0; i < count; i++) {
                String[] fields = (String[]) vector.elementAt(i);
                for (int f = 0; f < fields.length; f++) {
                    // Every field is written as a string, so each one must be non-null or writeUTF
                    // throws and the caller's catch clears the cache.
                    dos.writeUTF(f == FIELD_LINK ? "" : fields[f]);
                }
            }
            baos.flush();
            byte[] raw = baos.toByteArray();
            baos.close();
            deleteStore(-1);
            s = RecordStore.openRecordStore(storeName, true);
            s.addRecord(raw, 0, raw.length);
        } finally {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // Stores the image in the first empty numbered store and returns its index.
    private static int saveImage(byte[] data) throws Exception {
        RecordStore s = null;
        int i = 0;
        while (i < ADSLIDESHOW_MAX_NUMBER_OF_SLIDES_TO_CACHE) {
            try {
                String name = new StringBuffer().append(storeName).append("").append(i).toString();
                s = RecordStore.openRecordStore(name, true);
                if (s.getNumRecords() == 0) {
                    s.addRecord(data, 0, data.length);
                    return i;
                }
                i++;
            } finally {
                try {
                    if (s != null) {
                        s.closeRecordStore();
                    }
                } catch (Exception e) {
                }
            }
        }
        throw new Exception();
    }

    /**
     * An index of -1 opens the list store; 0 and above open image stores. A missing store throws,
     * because openRecordStore is called with create false.
     */
    private static byte[] loadImageRecord(int i) throws Exception {
        RecordStore s = null;
        try {
            String name = new StringBuffer().append(storeName).append(i >= 0 ? new StringBuffer().append("").append(i).toString() : "").toString();
            s = RecordStore.openRecordStore(name, false);
            return s.getRecord(1);
        } finally {
            try {
                if (s != null) {
                    s.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Errors such as a missing store are ignored, so deleting an absent store does nothing.
     */
    private static void deleteStore(int i) {
        try {
            String name = new StringBuffer().append(storeName).append(i >= 0 ? new StringBuffer().append("").append(i).toString() : "").toString();
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Starts at -1 so the list store is deleted along with every image store.
     */
    private static final void clearStores() {
        for (int i = -1; i < ADSLIDESHOW_MAX_NUMBER_OF_SLIDES_TO_CACHE; i++) {
            deleteStore(i);
        }
    }

    /**
     * Once the status is -1 (after reset), updates are ignored, so older threads cannot bring a
     * stopped show back; only launch moves it away from -1.
     */
    private static synchronized void setStatus(int status) {
        if (loadStatus != -1) {
            loadStatus = status;
        }
    }

    /**
     * Displays slides until the show stops: it waits on waitLock, then turns all pending advances
     * into one image load.
     */
    private static void loadLoop() {
        synchronized (slides) {
            // If the loader has already finished with no slides, the status becomes 2 and the loop
            // below does not run.
            if (listLoaded && slides.size() <= 0) {
                setStatus(2);
            } else {
                if (getStatus() == 0 && slides.size() > 0) {
                    setStatus(1);
                }
                // Requests the first slide when slides exist before this loop starts, since the
                // loader only makes that request when it moves the status from 0 to 1.
                if (getStatus() == 1 && pendingCount == 0) {
                    requestSlide();
                    needsInit = true;
                }
            }
        }
        while ((loadStatus == 0 || loadStatus == 1) && running) {
            synchronized (waitLock) {
                // The wait is skipped while requests are pending, so a failed load is retried on
                // the next pass.
                if (pendingCount <= 0) {
                    try {
                        waitLock.wait();
                        if (!running) {
                            return;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
            synchronized (slides) {
                if (pendingCount > 0) {
                    slideVisible = false;
                    // Pending advances are combined: with three slides, slideIndex 1 and
                    // pendingCount 3, the index goes 2, 0, 1 and only slide 1 is loaded.
                    while (pendingCount > 0) {
                        slideIndex++;
                        if (slideIndex >= slides.size()) {
                            slideIndex = 0;
                        }
                        pendingCount--;
                    }
                    if (showSlide(slideIndex)) {
                        if (pendingCount <= 0) {
                            slideVisible = true;
                        }
                    } else {
                        // A failed load leaves one request pending, so the next pass tries the
                        // following slide.
                        pendingCount++;
                    }
                }
            }
            Thread.yield();
            // The 50 ms pause limits how often the loop retries when images keep failing to load.
            AppUtils.sleepQuietly(50L);
        }
    }

    /**
     * The loader branch builds the list once and ends; the display branch holds runLock for all of
     * loadLoop.
     */
    public final void run() {
        if (this.loaderThread) {
            synchronized (loadLock) {
                try {
                    Vector server = fetchSlideList();
                    if (server != null) {
                        Vector cached = readCachedList();
                        // A list that cannot be read means the stores cannot be matched, so every
                        // store is cleared and all slides are downloaded again.
                        if (cached == null) {
                            synchronized (slides) {
                                clearStores();
                                cached = null;
                                slides.removeAllElements();
                            }
                        }
                        Vector download = new Vector();
                        for (int i = 0; i < server.size(); i++) {
                            String[] serverSlide = (String[]) server.elementAt(i);
                            boolean found = false;
                            for (int k = 0; cached != null && k < cached.size(); k++) {
                                try {
                                    String[] cachedSlide = (String[]) cached.elementAt(k);
                                    // A cached image is reused only when both game_id and
                                    // timestamp match; the slide then takes over that cached store
                                    // number.
                                    if (cachedSlide[FIELD_GAME_ID].equals(serverSlide[FIELD_GAME_ID]) && cachedSlide[FIELD_TIMESTAMP].equals(serverSlide[FIELD_TIMESTAMP]) && Integer.parseInt(cachedSlide[FIELD_SRC]) >= 0) {
                                        serverSlide[FIELD_SRC] = cachedSlide[FIELD_SRC];
                                        found = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (found) {
                                synchronized (slides) {
                                    slides.addElement(serverSlide);
                                    // The list is saved after each added slide, so a finished
                                    // download stays matched to its store even if a later step
                                    // fails.
                                    saveList(slides);
                                    // The first usable slide moves the status from 0 to 1 and
                                    // starts the display, before the rest have loaded.
                                    if (getStatus() == 0) {
                                        setStatus(1);
                                        requestSlide();
                                        needsInit = true;
                                    }
                                }
                            } else {
                                download.addElement(serverSlide);
                            }
                        }
                        // Delete image stores no longer referenced by any slide.
                        for (int store = 0; store < ADSLIDESHOW_MAX_NUMBER_OF_SLIDES_TO_CACHE; store++) {
                            boolean unused = true;
                            int j = 0;
                            while (true) {
                                if (j >= slides.size()) {
                                    break;
                                }
                                // By now every slide in the list holds a store number, so parseInt
                                // here compares store indexes.
                                if (store == Integer.parseInt(((String[]) slides.elementAt(j))[FIELD_SRC])) {
                                    unused = false;
                                    break;
                                }
                                j++;
                            }
                            if (unused) {
                                synchronized (slides) {
                                    deleteStore(store);
                                }
                            }
                            Thread.yield();
                        }
                        // Stops once 15 slides are listed; each image gets two tries, and a slide
                        // whose image cannot be fetched is skipped.
                        for (int i = 0; i < download.size() && slides.size() < ADSLIDESHOW_MAX_NUMBER_OF_SLIDES_TO_CACHE; i++) {
                            String[] frame = (String[]) download.elementAt(i);
                            byte[] image = null;
                            for (int attempt = 0; attempt < 2; attempt++) {
                                try {
                                    image = AppUtils.httpRequest(frame[FIELD_SRC], "", null);
                                } catch (Exception e2) {
                                    Thread.yield();
                                }
                                if (image != null) {
                                    break;
                                }
                            }
                            if (image != null) {
                                // saveImage picks the first empty store, so the store numbers need
                                // not follow the list order.
                                frame[FIELD_SRC] = new StringBuffer().append("").append(saveImage(image)).toString();
                                synchronized (slides) {
                                    slides.addElement(frame);
                                    saveList(slides);
                                    if (getStatus() == 0) {
                                        setStatus(1);
                                        requestSlide();
                                        needsInit = true;
                                    }
                                }
                                Thread.yield();
                            }
                        }
                    }
                } catch (Exception e3) {
                    // Any failure, including running out of stores, clears the whole cache and the
                    // list, so nothing half-written is matched next time.
                    synchronized (slides) {
                        clearStores();
                        slides.removeAllElements();
                        e3.printStackTrace();
                    }
                }
                // The final status is 1 if any slide was kept and 2 if none, unless reset has set
                // it to -1 in the meantime.
                setStatus(slides.size() > 0 ? 1 : 2);
                listLoaded = true;
                return;
            }
        } else {
            synchronized (runLock) {
                loadLoop();
            }
        }
    }
}
