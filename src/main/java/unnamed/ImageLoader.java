package unnamed;

import javax.microedition.lcdui.Image;

/** Makes images from PNG bytes and from ImageRefs. */
public final class ImageLoader {
	private ImageLoader() {
	}

	/** The image of PNG data, or null when the platform cannot decode it (the caller then falls back). */
	public static Image decodePng(final byte[] png) {
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			return null;
		}
	}

	/** The image an ImageRef names, or null when there is none. */
	public static GameImage load(final ImageRef ref) {
		if (ref == null || ref.path == null) {
			return null;
		}
		try {
			final GameImage img = new GameImage();
			img.image = Image.createImage(ref.path);
			return img;
		} catch (Exception e) {
			return null;
		}
	}
}
