package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame of the toolkit's sprite table. Sprite id n is the PngSpriteSheet file
 * FontSizes.paths().animsPath() + "/n.pak" (e.g. /yourcraft/240/anims/13.pak); its frames are the sheet's images.
 * Each sheet is loaded once.
 */
public class CardFactory extends GameImage {
	/**
	 * Sheets are keyed by Integer id and are never removed, so each loaded sheet stays in memory.
	 */
	private static final Hashtable sheets = new Hashtable();
	private final Image[] frames;

	private CardFactory(final Image[] frames, final int frame) {
		this.frames = frames;
		// frame must lie within the sheet's frame count.
		this.image = frames[frame];
	}

	/** The frames of sprite id. */
	static Image[] frames(final int id) {
		// Held across the load, so two threads never load the same sheet twice.
		synchronized (CardFactory.sheets) {
			final Integer key = new Integer(id);
			Image[] frames = (Image[]) CardFactory.sheets.get(key);
			if (frames == null) {
				final InputStream in = MM.openResource(FontSizes.paths().animsPath() + "/" + id + ".pak");
				frames = new PngSpriteSheet(in).images;
				try {
					in.close();
				} catch (Exception e) {
				}
				CardFactory.sheets.put(key, frames);
			}
			return frames;
		}
	}

	public static CardFactory get(final int id, final int frame) {
		return new CardFactory(CardFactory.frames(id), frame);
	}

	/** Draws the animation frame for tick (top-left at x, y). */
	public void render(final Graphics g, final int x, final int y, final int tick) {
		// tick must not be negative. With 5 frames, tick 12 draws frame 2.
		g.drawImage(this.frames[tick % this.frames.length], x, y, Graphics.TOP | Graphics.LEFT);
	}
}
