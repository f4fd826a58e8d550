package unnamed;

/**
 * Builds a 3x3 grid of images.
 */
public final class BoardLayouts {

    /**
     * Creates the image grid.
     *
     * @return grid of images, one row per state
     */
    public static GameImage[][] create() {
        // Every row passes the same first arguments 12, 13 and 15 to CardFactory.get; the row
        // index 0, 1 or 2 is the second argument.
        return new GameImage[][] {
                {
                        CardFactory.get(12, 0),
                        CardFactory.get(13, 0),
                        CardFactory.get(15, 0)
                },
                {
                        CardFactory.get(12, 1),
                        CardFactory.get(13, 1),
                        CardFactory.get(15, 1)
                },
                {
                        CardFactory.get(12, 2),
                        CardFactory.get(13, 2),
                        CardFactory.get(15, 2)
                }
        };
    }
}
