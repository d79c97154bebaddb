import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Decodes and keeps images by key.
 */
public final class ImageCache
{
	public static byte[] menuIcon = Main.readResource(14);

	private static Hashtable images = new Hashtable();

	/** The image kept for key, else decoded from bytes; null bytes give the built-in icon of key. */
	public static Image getImage(String key, byte[] bytes) {
		Image image = (Image) images.get(key);
		if (image != null) {
			return image;
		}
		try {
			if (bytes == null) {
				image = "goto:///".equals(key) ? Main.loadIconImage(13) : null;
			} else if (!Main.hasImageSupport && bytes.length > 1 && (bytes[0] & 255) == 0xFF && (bytes[1] & 255) == 0xD8) {
				JpegDecoder decoder = new JpegDecoder();
				decoder.decode(bytes, 0, bytes.length);
				if (decoder.pixels != null) {
					image = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
				}
			} else {
				image = Image.createImage(bytes, 0, bytes.length);
			}
		} catch (Exception e) {
			return null;
		}
		if (image != null) {
			images.put(key, image);
		}
		return image;
	}
}
