/*
 * Checks, on the MIDlet that Emulator starts once, that the home page loads through the server
 * named in the descriptor, that address coding round-trips, and how the phone box and list field
 * treat their values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, address coding, the phone number box and the list field. */
public class BrowserTest
{
	static BrowserCanvas canvas;
	
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		canvas = Browser.canvas;
	}
	
	@Test
	public void startOpensTheHomePageThroughTheConfiguredServer() throws Exception
	{
		// The port is the one Emulator's server got, passed in through the descriptor.
		assertEquals("http://127.0.0.1:" + Emulator.server.getAddress().getPort() + "/", Main.serverUrl);
		assertNotNull("the home page came from the server", canvas.pageView.loader);
		assertEquals(Main.homePage, canvas.pageView.loader.url());
	}
	
	@Test
	public void urlsAreEncodedAndDecodedBothWays()
	{
		String encoded = Main.transformUrl("a b&c=\u00fc/\u20ac", true, true);
		// Hex digits are lower case and non-ASCII chars go as their UTF-8 bytes, two for ü and
		// three for the euro sign.
		assertEquals("a%20b%26c%3d%c3%bc%2f%e2%82%ac", encoded);
		assertEquals("a b&c=\u00fc/\u20ac", Main.transformUrl(encoded, false, false));
	}
	
	@Test
	public void phoneFieldKeepsOnlyDialableCharacters()
	{
		PhoneTextBox box = new PhoneTextBox("t", "", 40, TextField.PHONENUMBER, null);
		box.setString("+1 (555) 12-34");
		assertEquals("+1 (555) 12-34", box.getString());
		// Without the phone constraint the text is kept as typed.
		assertEquals("abc", new PhoneTextBox("t", "abc", 40, TextField.ANY, null).getString());
	}
	
	@Test
	public void listFieldSendsEachSelectedValue()
	{
		FormItem list = new FormItem(115, "k y", "", null, 0, 100, true, 3);
		list.addItem("A", "1", true);
		list.addItem("B", "2", false);
		list.addItem("C", "3&", true);
		// Only selected options go, each as its own pair; the key's space and the value's '&' are
		// encoded.
		assertEquals("k%20y=1&k%20y=3%26", list.toQueryString());
	}
}
