package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The string and config table read from /res.dat: UTF-8 text of KEY=value lines. The first block holds the
 * settings; each block after an end-marker line is one language, named by its LANG_NAME entry.
 */
final class Strings {
    /**
     * Keys for getString; with no entry in the file the key itself is returned, so OK shows as
     * "OK".
     */
    static final String OK = "OK";
    static final String CANCEL = "CANCEL";
    static final String TITLE = "TITLE";
    static final String DISMISS_LABEL = "DISMISS";
    static final String INPUT_ERROR_TITLE = "INPUT_ERROR";

    private static Hashtable settings = new Hashtable();
    private static Vector languages = new Vector();
    private static Hashtable current = new Hashtable();
    private static int language = 0;

    static final void loadResource(String path, Object unused1, Object unused2, String endMarker) {
        Vector blocks = readBlocks(path, endMarker);
        // readBlocks always returns at least one block, so element 0 exists even when the file is
        // missing.
        settings = (Hashtable) blocks.elementAt(0);
        blocks.removeElementAt(0);
        languages = blocks;
        // Re-applies the chosen index to the new blocks; if the file has too few blocks, language
        // and current are left as they were.
        setLanguage(language);
    }

    /** The blocks of a KEY=value file split by end-marker lines; an absent file gives one empty block. */
    static final Vector readBlocks(String path, String endMarker) {
        Vector blocks = new Vector();
        Hashtable block = new Hashtable();
        blocks.addElement(block);
        try {
            // A missing resource makes the read below throw inside the try, which leaves only the
            // single empty block.
            InputStream in = Strings.class.getResourceAsStream(path);
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            in.close();
            String text = new String(buf.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops a trailing '\r'.
                String line = text.substring(start, end).trim();
                start = end + 1;
                int eq = line.indexOf('=');
                // The marker is tested before '=', so a marker line always opens a new block.
                if (line.equals(endMarker)) {
                    block = new Hashtable();
                    blocks.addElement(block);
                } else if (eq > 0 && !line.startsWith("#")) {
                    block.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception e) {
        }
        return blocks;
    }

    /** Selects a language block; -1 selects the saved one. */
    static final void setLanguage(int lang) {
        if (lang < 0) {
            // Any negative index reads counter 1 of the active profile, the saved language; with
            // no profile, 0.
            lang = o.current != null ? o.current.getCounters()[1] : 0;
        }
        // An index past the last block changes nothing.
        if (lang < languages.size()) {
            language = lang;
            current = (Hashtable) languages.elementAt(lang);
        }
    }

    static final int getLanguage() {
        return language;
    }

    static final Vector getLanguages() {
        Vector names = new Vector();
        for (int i = 0; i < languages.size(); i++) {
            // A block without LANG_NAME gives null here.
            names.addElement(((Hashtable) languages.elementAt(i)).get("LANG_NAME"));
        }
        return names;
    }

    static final boolean hasLanguageChoice() {
        return languages.size() > 1;
    }

    /** The value for key in the current language or the settings; the key itself when it is absent. */
    static final String getString(String key) {
        // The language block wins over the settings.
        String value = (String) current.get(key);
        if (value == null) {
            value = (String) settings.get(key);
        }
        return value == null ? key : value;
    }

    static final int getInt(String key, int def) {
        try {
            // parseInt throws on an absent key or a non-number, giving def.
            return Integer.parseInt((String) settings.get(key));
        } catch (Exception e) {
            return def;
        }
    }

    static final boolean getFlag(String key, boolean def) {
        String value = (String) settings.get(key);
        if (value == null) {
            return def;
        }
        // Only "1" and "true" count; any other present value, even "TRUE", is false.
        return value.equals("1") || value.equals("true");
    }
}
