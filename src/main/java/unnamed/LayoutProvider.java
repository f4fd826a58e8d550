/*
 * Keeps one shared BoardLayouts object in a static field and registers default image grids for
 * skinned widgets and text fields. instance() creates the object lazily, but initialize() always
 * builds a new one, so a reference taken from instance() before initialize() is not the one held
 * afterwards. initialize() fills each grid with CardFactory.get(column, row) images and hands it
 * to a static setDefaultSkin method.
 */
package unnamed;

/**
 * Provides board layout configurations.
 * Holds a single BoardLayouts instance and sets up widget skins.
 */
public final class LayoutProvider {

    /** Singleton instance of layouts. */
    private static BoardLayouts layouts;

    // Initialize singleton
    static {
        // Starting at null lets the first instance() or initialize() call create the object.
        layouts = null;
    }

    /**
     * Gets the singleton instance of board layouts.
     *
     * @return the Layouts instance
     */
    public static BoardLayouts instance() {
        if (layouts == null) {
            layouts = new BoardLayouts();
        }
        return layouts;
    }

    /**
     * Initializes widget skins and layouts.
     */
    public static void initialize() {
        // Replaces any instance already handed out rather than reusing it.
        layouts = new BoardLayouts();

        // Each row uses the second CardFactory.get argument (0 to 2) and each column the first (12
        // to 14), so widgetSkin1[1][2] is CardFactory.get(14, 1).
        GameImage[][] widgetSkin1 = {
                {
                        CardFactory.get(12, 0),
                        CardFactory.get(13, 0),
                        CardFactory.get(14, 0)
                },
                {
                        CardFactory.get(12, 1),
                        CardFactory.get(13, 1),
                        CardFactory.get(14, 1)
                },
                {
                        CardFactory.get(12, 2),
                        CardFactory.get(13, 2),
                        CardFactory.get(14, 2)
                }
        };
        SkinnedWidget.setDefaultSkin(widgetSkin1);

        // Same arrangement with four rows, 0 to 3, over columns 32 to 34.
        GameImage[][] splashScreenSpec = {
                {
                        CardFactory.get(32, 0),
                        CardFactory.get(33, 0),
                        CardFactory.get(34, 0)
                },
                {
                        CardFactory.get(32, 1),
                        CardFactory.get(33, 1),
                        CardFactory.get(34, 1)
                },
                {
                        CardFactory.get(32, 2),
                        CardFactory.get(33, 2),
                        CardFactory.get(34, 2)
                },
                {
                        CardFactory.get(32, 3),
                        CardFactory.get(33, 3),
                        CardFactory.get(34, 3)
                }
        };
        TextField2.setDefaultSkin(splashScreenSpec);

        GameImage[][] widgetSkin = BoardLayouts.create();
        // Called after the fixed grid above, so SkinnedWidget receives the generated grid last.
        SkinnedWidget.setDefaultSkin(widgetSkin);
    }

}
