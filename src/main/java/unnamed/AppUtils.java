/*
 * Static helpers for the SDK: text and number parsing, persistence of a single record in a record
 * store, HTTP requests, opening URLs on the platform, and the per-frame hooks. Those hooks paint
 * and route pointer events to the banner slideshow and to the dialog handler from
 * AppGuard.getHandler(). Several are pass-throughs to AppGuard's MIDlet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/** The SDK's static helpers. */
final class AppUtils {
    static final Object configTable = new Object();

    static final String decodeUtf(byte[] data, boolean inPlace) {
        if (data == null) {
            // A null array yields an empty string rather than an exception.
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // If UTF-8 decoding throws, the bytes are decoded with the platform's default charset
            // instead.
            return new String(data);
        }
    }

    static final void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static final int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            // Catches any exception, including NumberFormatException on null, blank or non-numeric
            // text, and returns def.
            return def;
        }
    }

    /** Reads record 1 of a record store; throws when the store is missing. */
    static final DataReader loadRecordStore(String name) throws Exception {
        // With create set to false the open throws when the store does not exist, which is how the
        // caller learns there is no saved data.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // The first record added to a store gets ID 1, and saveRecordStore keeps the data
            // there.
            return new DataReader(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            // Closed in finally so that a failing getRecord does not leave the store open.
            rs.closeRecordStore();
        }
    }

    /** Creates the store, or replaces its record 1. */
    static final void saveRecordStore(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                // In a new or empty store addRecord creates record 1; later saves overwrite it in
                // place.
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    static final void closeReader(DataReader r) {
        try {
            r.close();
        } catch (Exception e) {
        }
    }

    static final void closeWriter(DataSink w) {
        try {
            w.close();
        } catch (Exception e) {
        }
    }

    static final String getAppProperty2(String key) {
        return AppGuard.getMidlet().getAppProperty(key);
    }

    static final String buildStatus() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }

    static final boolean touchEntry(Object target) {
        return target == AppGuard.getMidlet();
    }

    static final byte[] hexToBytes(String hex, int key, boolean unused) {
        // Two hex digits per byte; a trailing odd digit is dropped by the division. For example
        // "0aff" gives {10, -1}.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    static final void resetState() {
    }

    static final void refreshSchedule() {
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final boolean isReady() {
        return AppGuard.isReady();
    }

    /** The per-frame hook: advances the toolkit's animation clock. */
    static final boolean runPeriodicTasks() {
        Clock.advance();
        // Always false; its only work is advancing Clock.time for the toolkit's animations.
        return false;
    }

    static final void paintOverlay(Graphics g) {
        // The slideshow is painted first, so any dialog is drawn over it.
        SlideshowCache.paint(g);
        DialogFactory handler = AppGuard.getHandler();
        if (handler != null) {
            handler.paintOverlay(g);
        }
    }

    static final boolean checkAccess(int type, int x, int y) {
        DialogFactory handler = AppGuard.getHandler();
        // The dialog handler sees every event first; when it claims one, the banner is not
        // consulted.
        if (handler != null && handler.isHit(type, x, y)) {
            return true;
        }
        // a tap on the banner slideshow opens its link; the banner takes the press, drag and release
        String link = SlideshowCache.getLinkAt(x, y);
        // Only a press opens the link, yet drags and releases over the banner are also claimed so
        // the game never sees half a gesture.
        if (link != null && type == 0) {
            openUrl(link);
        }
        return link != null;
    }

    static final boolean matchesPair(String a, String b) {
        return a != null && a.equals(b);
    }

    /** HTTP GET of url (a POST when a body is given); the response body. */
    static final byte[] httpRequest(String url, String contentType, byte[] body) throws Exception {
        HttpConnection c = (HttpConnection) Connector.open(url);
        try {
            if (body != null) {
                // Any body switches the request to POST with the given content type; otherwise the
                // default GET is sent.
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream out = c.openOutputStream();
                out.write(body);
                out.close();
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any status other than 200 is thrown as an exception, so callers never see an
                // error body.
                throw new Exception("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            return buf.toByteArray();
        } finally {
            // The connection is closed in finally even when the status check throws.
            c.close();
        }
    }

    /** Asks the platform to open url; true when the MIDlet must exit for it. */
    static final boolean openUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            // Null or blank URLs are refused without asking the platform.
            return false;
        }
        try {
            return AppGuard.getMidlet().platformRequest(url);
        } catch (Exception e) {
            // A refused request, such as a ConnectionNotFoundException from platformRequest, is
            // reported as false instead of propagating.
            return false;
        }
    }
}
