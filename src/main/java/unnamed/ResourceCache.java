package unnamed;

import java.util.Hashtable;

/**
 * Cache for text renderers keyed by resource path.
 * Provides reuse of loaded renderers.
 */
public final class ResourceCache {

    /** Cached renderers keyed by path. */
    private static Hashtable cache;

    static {
        cache = new Hashtable();
    }

    private ResourceCache() {
    }

    /**
     * Loads a text renderer from a resource path.
     * Returns cached instance if already loaded.
     *
     * @param url resource path
     * @return renderer instance, or null on error
     */
    public static TextRenderer load(String url) {
        TextRenderer text = null;

        Object cached = cache.get(url);
        if (cached != null) {
            return (TextRenderer) cached;
        }

        try {
            text = new TextRenderer(url);
            cache.put(url, text);
        } catch (RuntimeException ex) {
        }

        return text;
    }
}
