/*
 * Wraps an MIDP Image, either loaded as a PNG from the /yourcraft/images/ resources or created
 * blank so it can be drawn into. A static placeholder is loaded once when the class initialises,
 * and it is returned whenever a named image fails to load.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameImage {
	public Image image;
	private static GameImage placeholder;

	private static GameImage loadImage(final String fileName) {
		final String path = "/yourcraft/images/" + fileName;
		try {
			final GameImage img = new GameImage();
			// The path gets ".png" appended, so fileName "grass" reads
			// /yourcraft/images/grass.png.
			img.image = Image.createImage(String.valueOf(path) + ".png");
			return img;
		} catch (IOException ex) {
			// The placeholder is itself loaded through this method while it is still null, so if
			// "no_image" fails to load, the placeholder stays null.
			return GameImage.placeholder;
		}
	}

	public static GameImage createBlank(final int width, final int height) {
		final GameImage img = new GameImage();
		img.image = Image.createImage(width, height);
		return img;
	}

	public void draw(final Graphics g, final int x, final int y, final int anchor) {
		g.drawImage(this.image, x, y, anchor);
	}

	public int getWidth() {
		return this.image.getWidth();
	}

	public int getHeight() {
		return this.image.getHeight();
	}

	/**
	 * MIDP hands out a Graphics only for mutable images, so this works on images from createBlank
	 * but not on loaded PNGs.
	 */
	public final Graphics getGraphics() {
		return this.image.getGraphics();
	}

	public GameImage() {
		this.image = null;
	}

	static {
		GameImage.placeholder = loadImage("no_image");
	}
}
