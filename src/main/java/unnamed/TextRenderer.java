package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Renders text using a bitmap font with automatic character substitution
 * for characters not present in the loaded font.
 */
public final class TextRenderer {
    /** The font used for rendering */
    BitmapFont font;

    /** Renders a string at the given position with the specified anchor */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        str = substituteUnknown(str);
        this.font.drawString(g, str, x, y, anchor);
    }

    /** Returns the width of a string in pixels using the font's metrics */
    public final int measure(String str) {
        str = substituteUnknown(str);
        return this.font.getStringWidth(str);
    }

    /** Creates a TextRenderer using the specified bitmap font resource name */
    public TextRenderer(String font) {
        this.font = BitmapFont.load(font);
    }

    /** Replaces unsupported characters in the string with a fallback character */
    private String substituteUnknown(String str) {
        int sub = 32;

        // Choose a fallback character that the font supports
        if (this.font.contains('?')) {
            sub = '?';
        } else if (this.font.contains('*')) {
            sub = '*';
        } else if (this.font.contains('x')) {
            sub = 'x';
        }

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char c = str.charAt(i);
            if (c != ' ' && c != '\t' && c != '\n' && !this.font.contains(c)) {
                str = str.replace(c, (char) sub);
            }
        }

        return str;
    }
}
