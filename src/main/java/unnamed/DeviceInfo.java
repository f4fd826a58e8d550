package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's bitmap font (MM.openFile("font") / "font_tb": the files /font0.dat + /font0.pak)
 * drawn through TextRenderer/BitmapFont, with line wrapping, template filling and the
 * layout flags read from res.dat (DF, SWRAP).
 */
public final class DeviceInfo {
    /** res.dat DF=1: draw plain boxes instead of the decorative images. */
    public static boolean layoutFlag;

    /** res.dat SWRAP=1: wrap at any character, not only between words. */
    public static boolean softWrap;

    /** Draws and measures the glyphs, putting '?' for the ones the font lacks. */
    private TextRenderer renderer;

    /**
     * Loads the font at path (files path+"0.dat", path+"0.pak", ...); null if it has no glyphs.
     * The last two numbers (0 and 3 from MM.openFile) have no visible meaning; they are not used.
     */
    public static DeviceInfo open(MIDlet midlet, String path, int first, int last) {
        TextRenderer renderer;
        try {
            renderer = new TextRenderer(path);
        } catch (Exception e) {
            return null;
        }
        if (renderer.font == null || renderer.font.getHeight() == 0) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.renderer = renderer;
        return info;
    }

    public int lineHeight() {
        return renderer.font.getHeight();
    }

    public int measure(String text) {
        return renderer.measure(text);
    }

    /** Anchors as BitmapFont: 1 centre, 8 right, 64 up half a line, 32 up a whole line. */
    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        renderer.drawString(g, text, x, y, anchor);
    }

    /** Draws text that may run past the clip; with clipped set, text wholly outside the clip is skipped. */
    public void drawStringClipped(Graphics g, String text, int x, int y, int anchor, boolean clipped) {
        if (clipped) {
            int width = measure(text);
            int left = x - ((anchor & 1) != 0 ? width >> 1 : (anchor & 8) != 0 ? width : 0);
            if (left >= g.getClipX() + g.getClipWidth() || left + width <= g.getClipX()) {
                return;
            }
        }
        drawString(g, text, x, y, anchor);
    }

    /** Splits text into lines no wider than width; '$' forces a line break. */
    public Vector wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('$', start);
            if (end < 0) {
                wrapLine(text.substring(start), width, lines);
                return lines;
            }
            wrapLine(text.substring(start, end), width, lines);
            start = end + 1;
        }
    }

    private void wrapLine(String text, int width, Vector lines) {
        int length = text.length();
        int start = 0;
        while (measure(text.substring(start)) > width) {
            int end = start + 1;
            while (end < length && measure(text.substring(start, end + 1)) <= width) {
                end++;
            }
            int space = text.lastIndexOf(' ', end);
            if (!softWrap && space > start) {
                end = space;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
            if (start == length) {
                return;
            }
        }
        lines.addElement(text.substring(start));
    }

    /** Fills the placeholders {0}, {1}, ... of template with args. */
    public static String formatText(String template, Object[] args) {
        StringBuffer out = new StringBuffer();
        int i = 0;
        int length = template.length();
        while (i < length) {
            char c = template.charAt(i);
            int close = template.indexOf('}', i);
            if (c == '{' && close > i + 1) {
                try {
                    int n = Integer.parseInt(template.substring(i + 1, close));
                    if (n >= 0 && n < args.length) {
                        out.append(args[n]);
                        i = close + 1;
                        continue;
                    }
                } catch (NumberFormatException e) {
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }
}
