import javax.microedition.lcdui.Image;

/**
 * SKELETON: decodes and keeps images by key.
 */
public final class ImageCache
{
	public static byte[] menuIcon;

	public static Image getImage(String key, byte[] bytes) { return null; }
}
