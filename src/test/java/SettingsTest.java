/*
 * Tests, run on one emulator started once for the class, that settings and saved bookmark and
 * search-engine lists survive their record stores, that the string table and bitmap font behave,
 * that a page JPEG decodes without platform image support, and that startup sets the device type
 * from the platform property. All tests share static Main state, so each restores what it changes.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, bookmarks and search engines, strings, the bitmap font and device detection. */
public class SettingsTest
{
	/**
	 * Shared with the device test, which restarts it once per platform with destroyApp and
	 * startApp.
	 */
	static Browser midlet;
	
	@BeforeClass
	public static void start() throws Exception
	{
		midlet = Emulator.start();
	}
	
	@Test
	public void settingsSurviveTheRecordStore()
	{
		String server = Main.serverUrl;
		Main.serverUrl = "http://127.0.0.1:9/x/";
		Main.searchIndex = 1;
		Main.smoothScrolling = true;
		// Fields are overwritten after saving, so the asserts prove loadRecordStore read store "s"
		// rather than kept memory.
		Main.saveSettings();
		Main.serverUrl = server;
		Main.searchIndex = 0;
		Main.smoothScrolling = false;
		Main.loadRecordStore("s");
		assertEquals("http://127.0.0.1:9/x/", Main.serverUrl);
		assertEquals(1, Main.searchIndex);
		assertTrue(Main.smoothScrolling);
		Main.serverUrl = server;
		Main.smoothScrolling = false;
		// Saved again so later tests and runs start from the original settings.
		Main.saveSettings();
	}
	
	@Test
	public void defaultsFillEmptyStoresAndSavedEntriesAreReadBack()
	{
		// With both stores gone, loadSavedLists falls back to defaults: two bookmarks and two
		// engines, the first engine's field 1 being "Google".
		Main.deleteStore("b1");
		Main.deleteStore("se");
		Main.loadSavedLists();
		assertEquals(2, Main.bookmarks.size());
		assertEquals(2, Main.searchEngines.size());
		assertEquals("Google", Main.entryField(0, 1));
		Main.addBookmark(new Object[] { "Mine", "http://127.0.0.1:9/", null, new Byte((byte) 2) }, true);
		// Reloading reads the added entry back as the third bookmark, with flag 2 from its Byte
		// element.
		Main.loadSavedLists();
		assertEquals(3, Main.bookmarks.size());
		assertEquals("Mine", Main.bookmarkAt(2)[0]);
		assertTrue(Main.hasFlag(Main.bookmarkAt(2), 2));
		Main.deleteStore("b1");
	}
	
	@Test
	public void stringsComeFromTheTableAndMissingIdsGiveQuestionMark()
	{
		assertEquals("The page could not be loaded.", Main.getString(64));
		// Id 500 has no table entry, so "?" comes back.
		assertEquals("?", Main.getString(500));
		assertEquals("The connection timed out.", Main.formatString(133, "x"));
	}
	
	@Test
	public void bitmapFontMeasuresTruncatesAndDraws()
	{
		Main.useFontCache = true;
		try
		{
			Main.initRenderCache();
			Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			int a = Main.stringWidth(plain, "a", false), m = Main.stringWidth(plain, "m", false);
			assertTrue(a > 1 && m > a);
			// Widths add per character; charsWidth with offset 1 and length 3 on "xamax" measures
			// "ama" too.
			assertEquals(a + m + a, Main.stringWidth(plain, "ama", false));
			assertEquals(a + m + a, Main.charsWidth(plain, "xamax".toCharArray(), 1, 3, false));
			assertEquals(11, Main.lineHeightFor(plain, false));
			// The cut text fits 60 px with "...", and one more "m" would not fit, so it is the
			// longest fit; "ama" fits whole and is returned unchanged.
			String cut = Main.truncate(bold, "mmmmmmmmmmmm", 60, false);
			assertTrue(cut, cut.endsWith("...") && Main.stringWidth(bold, cut, false) <= 60);
			assertTrue(Main.stringWidth(bold, "m" + cut, false) > 60);
			assertEquals("ama", Main.truncate(plain, "ama", 60, false));
			Image image = Image.createImage(60, 20);
			// The drawing calls carry no asserts; they only have to run, the euro sign being
			// outside ASCII.
			Main.drawString(image.getGraphics(), bold, "Hi \u20ac", 0, 0, 20, 0xffffff, false);
			Main.drawStyled(image.getGraphics(), plain, "clipped text", 0, 0, 20, 0x0000ff, 30, 0xff0000, false);
		}
		finally
		{
			// Reset in finally so a failing assert cannot leave the cache on for other tests.
			Main.useFontCache = false;
		}
	}
	
	@Test
	public void pageJpegsAreDecodedByJpegDecoderWithoutPlatformSupport() throws Exception
	{
		java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 24; x++)
			for (int y = 0; y < 16; y++)
				picture.setRGB(x, y, x < 12 ? 0xd02020 : 0x2040e0);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(picture, "jpeg", jpeg);
		// ISO-8859-1 maps each byte to one char, so the JPEG bytes pass through the String
		// unchanged.
		Emulator.page("/p.jpg", new String(jpeg.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1));
		Main.hasImageSupport = false;
		PageLoader page = Emulator.open(Emulator.page("/jpeg.html", "<p>Photo <img src=\"p.jpg\"></p>"));
		Image image = page.imageAt(0);
		assertEquals(24, image.getWidth());
		assertEquals(16, image.getHeight());
		int[] rgb = new int[2];
		// Pixel (3,8) lies in the red half and (20,8) in the blue half; loose thresholds allow for
		// JPEG loss.
		image.getRGB(rgb, 0, 1, 3, 8, 1, 1);
		image.getRGB(rgb, 1, 1, 20, 8, 1, 1);
		assertTrue(Integer.toHexString(rgb[0]), (rgb[0] >> 16 & 255) > 180 && (rgb[0] & 255) < 70);
		assertTrue(Integer.toHexString(rgb[1]), (rgb[1] & 255) > 180 && (rgb[1] >> 16 & 255) < 70);
	}
	
	@Test
	public void startDetectsTheHandsetFromItsPlatform() throws Exception
	{
		String[] platforms = { "Nokia6630/4.09.1", "SonyEricssonP910/R3A", "RIM Wireless Handheld", "Palm OS 5" };
		int[] types = { 0, 3, 10, 7 };
		for (int i = 0; i < platforms.length; i++)
		{
			System.setProperty("microedition.platform", platforms[i]);
			midlet.destroyApp(true);
			midlet.startApp();
			// Waits for the start page's loader to reach state 8, so startup has finished before
			// deviceType is read.
			Emulator.waitFor(() -> Browser.canvas.pageView.loader != null && Browser.canvas.pageView.loader.state == 8);
			assertEquals(platforms[i], types[i], Main.deviceType);
		}
		// Checked after the loop, these expect flags set by earlier platforms to stay set through
		// later restarts.
		assertTrue(Main.newNokiaQuirk && Main.nokia6630Quirk && !Main.oldSeries60Quirk);
		assertTrue(Main.p910Device && Main.uiqDevice);
		assertTrue(Main.smsDisabled && Main.blackBerryDevice);
		assertTrue(Main.limitedDevice && Main.palmInput);
		assertEquals(1000, Main.repeatDelay);
	}
}
