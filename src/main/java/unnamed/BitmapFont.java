package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lightweight bitmap font renderer that loads character glyphs from a PNG sprite sheet
 * and a character metrics file (.dti or .dat). Supports multiple font variants via
 * numbered suffixes (e.g. "font0", "font1") that get merged into a single font.
 *
 * Characters are stored in a sorted array for binary search lookup, with special handling
 * for punctuation, A-Z, a-z, Cyrillic \u0410-\u042f, and Cyrillic \u0430-\u044f ranges.
 */
public final class BitmapFont {
    /** All loaded character codes (sorted by character value for binary search) */
    private char[] glyphChars;

    /** Per-character metrics (each is a byte[] with x offset, y offset and advance width) */
    private byte[][] glyphMetrics;

    /** Per-character glyph images (could be null, sorted same as glyphChars) */
    private Image[] glyphImages;

    /** Line height in pixels */
    private int lineHeight;

    /** Width of a space character in pixels (taken from the ' ' entry if present) */
    private int spaceWidth;

    /** Start and end indices of the punctuation/symbols range ([!@]) in the sorted arrays */
    private int punctStart = -1;
    private int punctEnd = -1;

    /** Start and end indices of the A-Z range in the sorted arrays */
    private int upperStart = -1;
    private int upperEnd = -1;

    /** Start and end indices of the a-z range in the sorted arrays */
    private int lowerStart = -1;
    private int lowerEnd = -1;

    /** Start and end indices of the Cyrillic uppercase \u0410-\u042f range */
    private int cyrUpperStart = -1;
    private int cyrUpperEnd = -1;

    /** Start and end indices of the Cyrillic lowercase \u0430-\u044f range */
    private int cyrLowerStart = -1;
    private int cyrLowerEnd = -1;

    /** Marker character, only used by the static initializer */
    private static char separator = '^';

    static {
        new StringBuffer().append("").append(separator).toString();
    }

    /**
     * Loads a bitmap font from numbered .dti/.dat + .pak file pairs.
     * Starting from index 0, tries each font variant until no more are found.
     * Characters from all variants are merged into a single font.
     *
     * @param resourceName  the base name for the font files (e.g. "font")
     * @return the loaded BitmapFont, or null if a metrics file could not be read
     */
    public static BitmapFont load(String resourceName) {
        BitmapFont font = new BitmapFont();

        // Vectors to collect character data from all font variants
        Vector images = new Vector();
        Vector metricsList = new Vector();

        // Collect all characters here for sorting
        String chars = "";

        int fontIndex = 0;      // Current font file index
        // Loading probes font0.dat, font1.dat, ... until one is missing, then retries that same
        // index as .dti and continues with .dti files only.
        int bigFont = 0;        // Set once no .dat file was found; .dti files are used from then on
        boolean done = false;

        // Track whether 'I' and 'i' have been seen (later occurrences are hidden)
        int tickI = 0;
        int tickIL = 0;

        // Loop through numbered font files until one isn't found
        while (!done) {
            // Build the file name: "font0.dti" or "font0.dat"
            String fileName = new StringBuffer().append(resourceName).append(fontIndex).toString();
            String metricsFile = new StringBuffer().append(fileName).append(".dti").toString();
            if (bigFont == 0) {
                metricsFile = new StringBuffer().append(fileName).append(".dat").toString();
            }

            // Try to open the metrics file
            InputStream metricsStream;
            if ((metricsStream = MM.openResource(metricsFile)) == null) {
                // A missing .dti file ends the loading; a missing .dat file switches to .dti
                if (bigFont != 0) {
                    // The message appears only if neither font0.dat nor font0.dti exists; the font
                    // is then returned with empty arrays, where every lookup yields -1.
                    done = true;
                    if (fontIndex == 0) {
                        System.out.print(new StringBuffer().append("Font not found: ").append(fileName).append("\n").toString());
                    }
                    continue;
                }

                bigFont = 1;
                // fontIndex is not advanced, so the same index is retried with the .dti extension.
                continue;
            }

            DataInputStream dis = new DataInputStream(metricsStream);

            char[] cl;
            byte[][] metrics;
            int maxChars;

            try {
                // Read character set size (stored as a single byte, 0-255)
                cl = new char[maxChars = (int) dis.readByte() & 255];
                metrics = new byte[maxChars][3];

                for (int i = 0; i < maxChars; i++) {
                    // Read character code; codes from .dti files get the high byte set to 0xff
                    if (bigFont != 0) {
                        // ORing 0xff00 moves .dti codes into a separate block, e.g. 0x0049 becomes
                        // 0xff49; such codes never equal 'I', 'i' or ' ', so the duplicate and
                        // space checks only act on .dat codes.
                        cl[i] = (char) (0xff00 | (int) dis.readChar());
                    } else {
                        cl[i] = (char) dis.readChar();
                    }

                    // Keep only the first 'I' and 'i'; later occurrences are hidden
                    if (!(tickI != 0)) {
                        if (cl[i] == 'I') {
                            tickI = 1;
                        }
                    } else if (cl[i] == 'I') {
                        // 65535 sorts after every other code, so hidden entries collect at the end
                        // of the sorted arrays; tickI persists across files, so only the first 'I'
                        // over all .dat files is kept.
                        cl[i] = 65535;      // Hidden duplicate
                    }

                    if (!(tickIL != 0)) {
                        if (cl[i] == 'i') {
                            tickIL = 1;
                        }
                    } else if (cl[i] == 'i') {
                        cl[i] = 65535;
                    }

                    // Read metrics: BBox offset X, BBox offset Y, Advance X
                    metrics[i][0] = (byte) dis.readByte();
                    metrics[i][1] = (byte) dis.readByte();
                    metrics[i][2] = (byte) dis.readByte();
                }

                // Read the line height (always the last byte)
                font.lineHeight = (int) dis.readByte();

                dis.close();
            } catch (Exception exception1) {
                return null;
            }

            // Load the corresponding glyph image sheet
            InputStream pakStream = MM.openResource(new StringBuffer().append(fileName).append(".pak").toString());
            PngSpriteSheet psa = new PngSpriteSheet(pakStream);
            psa.recolor(0, 0, 0, false);    // Rebuilds the palettes and their CRCs

            // Merge all characters from this font variant into the master lists
            for (int i = 0; i < maxChars; i++) {
                if (cl[i] != 32) {
                    // Regular character: add to our lists
                    chars = new StringBuffer().append(chars).append(cl[i]).toString();
                    metricsList.addElement(metrics[i]);
                    // Image i of the .pak must match character i of the metrics file, and the
                    // sheet must hold at least maxChars images.
                    images.addElement(psa.images[i]);
                } else {
                    // Space character: store its width and don't add to glyph list
                    font.spaceWidth = (int) metrics[i][2];
                }
            }

            fontIndex++;

            try {
                pakStream.close();
            } catch (Exception e) {
            }

            psa.images = null;  // Release the images (they're now held by the images vector)
        }

        // Convert the collected Vectors into compact arrays
        int arraySize = chars.length();

        font.glyphChars = new char[arraySize];
        chars.getChars(0, arraySize, font.glyphChars, 0);

        // Characters, metrics and images are appended together, so all three lists have the same
        // length.
        font.glyphImages = new Image[metricsList.size()];
        images.copyInto(font.glyphImages);

        font.glyphMetrics = new byte[metricsList.size()][];
        metricsList.copyInto(font.glyphMetrics);

        // Sort the character array to enable binary search
        // Simple selection sort with swaps of chars, images, and metrics
        for (int i = 0; i < arraySize; i++) {
            char key = font.glyphChars[i];
            int j = i;

            // Find the smallest character from position i onward
            for (int k = i + 1; k < arraySize; k++) {
                if (key > font.glyphChars[k]) {
                    key = font.glyphChars[k];
                    j = k;
                }
            }

            // Swap elements at positions i and j
            if (i != j) {
                char tc = font.glyphChars[i];
                Image ti = font.glyphImages[i];
                byte[] tm = font.glyphMetrics[i];

                font.glyphChars[i] = font.glyphChars[j];
                font.glyphImages[i] = font.glyphImages[j];
                font.glyphMetrics[i] = font.glyphMetrics[j];

                font.glyphChars[j] = tc;
                font.glyphImages[j] = ti;
                font.glyphMetrics[j] = tm;
            }

            // Record the index ranges for special character groups
            switch (font.glyphChars[i]) {
                case '!': {
                    font.punctStart = i;
                    break;
                }
                case '@': {
                    font.punctEnd = i;
                    break;
                }
                case 'A': {
                    font.upperStart = i;
                    break;
                }
                case 'Z': {
                    font.upperEnd = i;
                    break;
                }
                case 'a': {
                    font.lowerStart = i;
                    break;
                }
                case 'z': {
                    font.lowerEnd = i;
                    break;
                }
                case '\u0410': {
                    font.cyrUpperStart = i;
                    break;
                }
                case '\u042f': {
                    font.cyrUpperEnd = i;
                    break;
                }
                case '\u0430': {
                    font.cyrLowerStart = i;
                    break;
                }
                case '\u044f': {
                    font.cyrLowerEnd = i;
                    break;
                }
            }
        }

        return font;
    }

    /** Returns the line height in pixels */
    public final int getHeight() {
        return lineHeight;
    }

    /** Returns true if this font contains a glyph for the given character */
    public final boolean contains(char ch) {
        return findGlyph(ch) != -1;
    }

    /**
     * Finds the index of a character in the sorted glyph array via binary search.
     * Uses special range handling for punctuation, A-Z, a-z, and Cyrillic ranges.
     *
     * @param ch the character to find
     * @return the index in the glyph arrays, or -1 if not found
     */
    private int findGlyph(char ch) {
        int lo = 0;
        int hi = glyphChars.length - 1;     // Default search range: entire array

        // Check if the character is a punctuation symbol ([!@])
        if (punctStart != -1) {
            if (ch >= 33 && ch <= 64) {
                // Character is within the punctuation range; use direct offset
                int index = punctStart + (ch - 33);
                return index;
            }
            // Not punctuation, but continue with binary search in adjusted range
            if (ch < 33) {
                hi = punctStart - 1;
            } else {
                lo = punctEnd + 1;
            }
        }

        // Check if the character is an uppercase letter (A-Z)
        if (upperStart != -1) {
            if (ch >= 'A' && ch <= 'Z') {
                return upperStart + (ch - 'A');
            }
            if (ch < 'A') {
                hi = upperStart - 1;
            } else {
                lo = upperEnd + 1;
            }
        }

        // Check if the character is a lowercase letter (a-z)
        if (lowerStart != -1) {
            if (ch >= 'a' && ch <= 'z') {
                return lowerStart + (ch - 'a');
            }
            if (ch < 'a') {
                hi = lowerStart - 1;
            } else {
                lo = lowerEnd + 1;
            }
        }

        // Check if the character is a Cyrillic uppercase letter (\u0410-\u042f)
        if (cyrUpperStart != -1) {
            if (ch >= '\u0410' && ch <= '\u042f') {
                return cyrUpperStart + (ch - '\u0410');
            }
            if (ch < '\u0410') {
                hi = cyrUpperStart - 1;
            } else {
                lo = cyrUpperEnd + 1;
            }
        }

        // Check if the character is a Cyrillic lowercase letter (\u0430-\u044f)
        if (cyrLowerStart != -1) {
            if (ch >= '\u0430' && ch <= '\u044f') {
                return cyrLowerStart + (ch - '\u0430');
            }
            if (ch < '\u0430') {
                hi = cyrLowerStart - 1;
            } else {
                lo = cyrLowerEnd + 1;
            }
        }

        // If the search range is collapsed, the character is not in this font
        if (lo > hi) {
            return -1;
        }

        // Standard binary search for the remaining range
        if (glyphChars[hi] == ch) {
            lo = hi;
        }

        // lo only moves to entries below ch and hi only to entries above it, so if ch is present
        // it ends at lo; otherwise the final test fails and -1 is returned.
        while (hi - lo > 1) {
            // + binds tighter than >>, so this is (hi + lo) >> 1, the midpoint rounded down.
            int mid = hi + lo >> 1;

            if (glyphChars[mid] > ch) {
                hi = mid;
            } else if (glyphChars[mid] < ch) {
                lo = mid;
            } else {
                lo = hi = mid;      // Exact match
            }
        }

        if (ch == glyphChars[lo]) {
            return lo;
        }
        return -1;
    }

    /**
     * Calculates the pixel width of a string by summing the advance widths
     * of each character (including space width for spaces).
     *
     * @param str the string to measure
     * @return the total width in pixels
     */
    public final int getStringWidth(String str) {
        int hposition = 0;
        int spaceXIncrease = 0;

        int spaceWidth = this.spaceWidth;

        int len = str.length();
        char ch;

        for (int i = 0; i < len; i++) {
            // Add space width for space characters
            if ((ch = str.charAt(i)) == ' ') {
                hposition += spaceWidth;
            }

            // Add the character's advance width from its metrics
            int charIndex;
            if ((charIndex = findGlyph(ch)) != -1) {
                hposition += (int) glyphMetrics[charIndex][2];
            }
        }

        return hposition;
    }

    /**
     * Renders a string at the specified position with anchor (alignment) support.
     * Each character's glyph image is drawn at x + bbox_offset_x, y + bbox_offset_y.
     * The x position advances by the character's advance width after each glyph.
     *
     * @param g      the graphics context to draw on
     * @param str    the string to render
     * @param x      the x anchor position
     * @param y      the y anchor position
     * @param anchor the anchor flags (HCENTER, RIGHT, BASELINE, BOTTOM)
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        // Adjust x position based on horizontal anchor
        if ((anchor & 1) == 1) {
            // Bit values are MIDP's Graphics.HCENTER (1), RIGHT (8), BOTTOM (32) and BASELINE
            // (64). Halving rounds down, e.g. width 41 shifts x by 20; if HCENTER and RIGHT are
            // both set, both shifts apply.
            x -= this.getStringWidth(str) >> 1;     // HCENTER: shift left by half width
        }
        if ((anchor & 8) == 8) {
            x -= this.getStringWidth(str);           // RIGHT: shift left by full width
        }

        // Adjust y position based on vertical anchor
        if ((anchor & 64) == 64) {
            // BASELINE is treated as the vertical middle of the line: lineHeight 12 moves y up by
            // 6.
            y -= this.lineHeight >> 1;               // BASELINE: shift up by half height
        }
        if ((anchor & 32) == 32) {
            y -= this.lineHeight;                    // BOTTOM: shift up by full height
        }

        // Draw each character
        int spaceWidth = this.spaceWidth;

        for (int i = 0; i < str.length(); i++) {
            char ch;

            // Advance x for spaces
            if ((ch = str.charAt(i)) == ' ') {
                x += spaceWidth;
            }

            // Draw the character glyph (if it exists)
            int charIndex;
            if ((charIndex = findGlyph(ch)) != -1) {
                g.drawImage(this.glyphImages[charIndex],
                        x + glyphMetrics[charIndex][0],     // x + BBox offset X
                        y + glyphMetrics[charIndex][1],     // y + BBox offset Y
                        Graphics.TOP | Graphics.LEFT);
                // The pen moves by the advance width, not the image width, so neighbouring glyphs
                // may overlap or leave gaps.
                x += glyphMetrics[charIndex][2];            // Advance by character width
            }
        }
    }
}
