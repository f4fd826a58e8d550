/*
 * Sets up a headless emulator once per JVM, so the program's MIDlet, display and record stores can
 * run inside JUnit. init wires together a 240x320 device, an emulator whose record stores live
 * only in memory and whose platformRequest records the link it gets, and a do-nothing MIDlet.
 * newMidlet then makes the program's MM on top of that setup, and flush lets a test wait until the
 * display's event queue has caught up.
 */
package unnamed;

import java.io.InputStream;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator for tests: a 240x320 device, in-memory record stores and the app properties. */
public final class MeTestSupport {
    /**
     * Served through the emulator's getAppProperty below, where the program would read its
     * manifest attributes.
     */
    public static final Properties APP = new Properties();
    /** The last link the program handed to the device through platformRequest. */
    public static volatile String requested;
    /**
     * Read and set only inside the synchronized init, so concurrent callers set the emulator up
     * once.
     */
    private static boolean initialized;

    public static synchronized void init() throws Exception {
        if (initialized) {
            return;
        }
        // Set before any AWT class loads, so the J2SE display and font code run without a screen.
        System.setProperty("java.awt.headless", "true");
        APP.setProperty("MIDlet-Name", "Card Games");
        APP.setProperty("MIDlet-Vendor", "Jalrorel");
        APP.setProperty("MIDlet-Version", "1.0.0");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent dc = new NoUiDisplayComponent();
            private final InputMethod im = new J2SEInputMethod();
            // Built with this context, through which it reaches the display component and input
            // method declared alongside it.
            private final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            private final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return MeTestSupport.class.getResourceAsStream(n); }
            public boolean platformRequest(String url) { return false; }
        };
        // Builds the device with MeTestSupport's class loader; the display rectangle then fixes
        // the screen at 240x320, the size the tests' coordinates assume.
        DeviceImpl device = DeviceImpl.create(ctx, MeTestSupport.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        ((DeviceDisplayImpl) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        DeviceFactory.setDevice(device);
        // One in-memory store manager serves the whole run, so a store written by one test is seen
        // by later ones until deleted.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String k) { return APP.getProperty(k); }
            public InputStream getResourceAsStream(String n) { return MeTestSupport.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Answers 1 to every permission check without prompting.
            public int checkPermission(String p) { return 1; }
            // Records the link for tests to read and returns false, which under MIDP tells the
            // program it need not exit first.
            public boolean platformRequest(String url) { requested = url; return false; }
        });
        // A do-nothing MIDlet is current until newMidlet replaces it with MM.
        MIDlet dummy = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean u) { }
        };
        MIDletBridge.setCurrentMIDlet(dummy);
        MIDletBridge.setThreadMIDletContext(null);
        initialized = true;
    }

    /** The program's MIDlet, made as the emulator makes it, and set where the program keeps it. */
    public static MM newMidlet() throws Exception {
        init();
        MIDletBridge.setThreadMIDletContext(null);
        MM m = new MM();
        MIDletBridge.setCurrentMIDlet(m);
        // GameCanvas.midlet is where the program reaches its MIDlet, so it must point at the new
        // MM before any canvas is made.
        GameCanvas.midlet = m;
        return m;
    }

    /** Waits until the display's event queue has run what was queued before. */
    public static void flush(Display d) throws InterruptedException {
        final boolean[] done = new boolean[1];
        // callSerially runs the Runnable after the events already queued, so seeing done means
        // those have been handled.
        d.callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            // Waits in 100 ms steps for at most 5 s, then returns quietly whether or not the
            // Runnable ran.
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }
}
