/*
 * Drives forms end to end: each test puts a form aimed at /echo on the web server, opens it as the
 * address box would, works its fields through the page view's keys, boxes and lists, and checks
 * the request the echo page got. Helpers find a field by key and text, focus it through its
 * position as block index, and wait for the display or the next loaded page. sent() also asserts
 * that exactly one web request arrived.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Forms filled in and sent through the page view, its boxes and lists, as a user does. */
public class FormTest
{
	static BrowserCanvas canvas;
	
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		canvas = Browser.canvas;
		// The echo page shows the query and body it got, so each sent form loads a page of its
		// own.
		Emulator.page("/echo", "<p>$query $body</p>");
	}
	
	static PageLoader form(String html) throws Exception
	{
		// Each distinct form gets its own path from its HTML's hash; the fragment closes the form
		// tag's attributes itself.
		return Emulator.open(Emulator.page("/form" + html.hashCode(), "<form action='/echo'" + html + "</form>"));
	}
	
	static FormItem field(String key, String text)
	{
		for (FormItem f : canvas.pageView.loader.fields)
			if (f.key.equals(key) && (text == null || text.equals(f.text)))
				return f;
		throw new AssertionError(key);
	}
	
	/** FIRE on the field, as the user does with the field focused. */
	static void press(String key, String text)
	{
		// A field's position is its block index, so blockStarts gives the markup offset to focus.
		canvas.pageView.setFocus(canvas.pageView.loader.blockStarts[field(key, text).position]);
		canvas.pageView.handleKey(8, 0);
	}
	
	/** FIRE on a field that opens a box or list; returns it once shown. */
	static Object open(String key) throws Exception
	{
		// Waits first so a previous box has gone before pressing.
		Emulator.waitFor(() -> canvas.display.getCurrent() == canvas);
		press(key, null);
		Emulator.waitFor(() -> canvas.display.getCurrent() != canvas);
		return canvas.display.getCurrent();
	}
	
	/** FIRE on the page's b-th focusable element; waits for the page at url. */
	static void follow(int b, String url) throws Exception
	{
		PageLoader old = canvas.pageView.loader;
		canvas.pageView.setFocus(old.blockStarts[b]);
		canvas.pageView.handleKey(8, 0);
		Emulator.waitFor(() -> canvas.pageView.loader != old && canvas.pageView.loader.state == 8 && url.equals(canvas.pageView.loader.url()));
	}
	
	interface Action
	{
		void run() throws Exception;
	}
	
	/** Waits for the page that the action sends the form to; returns what the web server got. */
	static String sent(Action action) throws Exception
	{
		PageLoader old = canvas.pageView.loader;
		int n = Emulator.requests.size();
		action.run();
		Emulator.waitFor(() -> canvas.pageView.loader != old && canvas.pageView.loader.state == 8);
		// Expected strings end in a space when the body is empty, as for a GET.
		assertEquals(n + 1, Emulator.requests.size());
		return Emulator.requests.get(n);
	}
	
	static void type(String key, String text) throws Exception
	{
		PhoneTextBox box = (PhoneTextBox) open(key);
		// The box is titled with the field's label.
		assertEquals(field(key, null).label(), box.getTitle());
		box.setString(text);
		canvas.commandAction(BrowserCanvas.okCommand, box);
		Emulator.waitFor(() -> canvas.display.getCurrent() == canvas);
	}
	
	@Test
	public void everyKindGoesInTheQuery() throws Exception
	{
		form(" name=f><input name=t value=a><input type=password name=pw value=p><input type=tel name=ph>"
				+ "<input name=ro value=r readonly><input type=hidden name=h value='x y'><textarea name=ta>z</textarea>"
				+ "<input type=checkbox name=c1 value=1 checked><input type=checkbox name=c2>"
				+ "<input type=radio name=r value=a checked><input type=radio name=r value=b>"
				+ "<select name=s><option>A<option value=b>B</select>"
				+ "<select name=m multiple><option>m1<option selected>m2<option>m3</select>"
				+ "<input type=submit name=go value=Go><input type=image name=img src=/i.png>");
		PhoneTextBox box = (PhoneTextBox) open("pw");
		assertEquals("p", box.getString());
		assertEquals(TextField.PASSWORD, box.getConstraints());
		box.setString("q");
		// Back discards the typed 'q', so pw still sends p.
		canvas.commandAction(BrowserCanvas.backCommand, box);
		type("t", "a&b");
		// A read-only field opens no box.
		press("ro", null);
		Thread.sleep(100);
		assertSame("read-only", canvas, canvas.display.getCurrent());
		// Pressing toggles checkboxes: c1 goes off and c2 on, so only c2=on is sent.
		press("c1", null);
		press("c2", null);
		OptionList list = (OptionList) open("m");
		list.setSelectedIndex(0, true);
		list.setSelectedIndex(1, false);
		list.setSelectedIndex(2, true);
		canvas.commandAction(BrowserCanvas.selectCommand, list);
		// Only the pressed button goes, the image input stays out; the '&' typed in t and the
		// hidden value's space are encoded.
		assertEquals("GET /echo?t=a%26b&pw=p&ph=&ro=r&h=x%20y&ta=z&c2=on&r=a&s=A&m=m1&m=m3&go=Go ",
				sent(() -> press("go", null)));
	}
	
	@Test
	public void onlyThePressedSubmitGoes() throws Exception
	{
		String html = " method=post><input name=q value=1><input type=submit name=a value=A><input type=submit name=b value=B>"
				+ "<input type=image name=i src=/i.png>";
		form(html);
		// Only the pressed one of the two submits appears; the image sends click coordinates
		// instead of a value.
		assertEquals("POST /echo q=1&b=B", sent(() -> press("b", null)));
		form(html);
		assertEquals("POST /echo q=1&i.x=0&i.y=0", sent(() -> press("i", null)));
	}
	
	@Test
	public void eachFormGoesWithItsOwnMethodWhenTheyShareAnAction() throws Exception
	{
		String html = " method=get><input name=q value=1><input type=submit name=g value=G></form>"
				+ "<form action='/echo' method=post><textarea name=note>a &amp; b</textarea><input type=submit name=p value=P>";
		form(html);
		// Both forms share /echo as action; the GET check goes by form index, so the textarea's
		// form stays a POST.
		assertEquals("POST /echo note=a%20%26%20b&p=P", sent(() -> press("p", null)));
		form(html);
		assertEquals("GET /echo?q=1&g=G ", sent(() -> press("g", null)));
	}
	
	@Test
	public void radioButtonClearsTheOthersOfItsGroup() throws Exception
	{
		form("><input type=radio name=r value=a checked><input type=radio name=r value=b><input type=radio name=o value=c checked>");
		press("r", "b");
		assertFalse(field("r", "a").checked);
		assertTrue(field("r", "b").checked && field("o", "c").checked);
		// Pressing a checked radio again leaves it checked.
		press("r", "b");
		assertTrue("a pressed radio button stays on", field("r", "b").checked);
	}
	
	@Test
	public void longListPagesBy50AndKeepsOneSelection() throws Exception
	{
		StringBuilder options = new StringBuilder();
		for (int i = 1; i <= 120; i++)
			options.append("<option value=v" + i + (i == 3 ? " selected>" : ">") + i);
		form("><select name=s>" + options + "</select>");
		OptionList list = (OptionList) open("s");
		// Each page shows 50 options plus a More entry.
		assertEquals(51, list.size());
		assertEquals(2, list.getSelectedIndex());
		assertEquals("More...", list.getString(50));
		// Choosing the More entry shows the next 50, starting at 51.
		list.setSelectedIndex(50, true);
		canvas.commandAction(List.SELECT_COMMAND, list);
		assertEquals("51", list.getString(0));
		canvas.commandAction(BrowserCanvas.moreCommand, list);
		// The last page holds 101 to 120 plus its entry; one more wraps to the first page and
		// another to 51 to 100, where index 4 is 55.
		assertEquals(21, list.size());
		canvas.commandAction(BrowserCanvas.moreCommand, list);
		assertEquals("1", list.getString(0));
		canvas.commandAction(BrowserCanvas.moreCommand, list);
		list.setSelectedIndex(4, true);
		canvas.commandAction(List.SELECT_COMMAND, list);
		Emulator.waitFor(() -> canvas.display.getCurrent() == canvas);
		// The new choice replaces the preselected v3; a null submitter sends every form's fields.
		assertEquals("s=v55", PageLoader.formData(canvas.pageView.loader.fields, null));
	}
	
	@Test
	public void phoneFieldKeepsTheDialableCharactersOfATypedNumber() throws Exception
	{
		form("><input type=tel name=ph>");
		// Dots and letters are dropped while digits, spaces, plus and brackets stay.
		type("ph", "+1 (555) 12.34x");
		assertEquals(TextField.PHONENUMBER, field("ph", null).constraints);
		assertEquals("+1 (555) 1234", field("ph", null).text);
	}
	
	@Test
	public void changedFieldSendsItsForm() throws Exception
	{
		form("><select name=s onchange=go()><option>x<option>y</select><input name=t onchange=go()>");
		OptionList list = (OptionList) open("s");
		list.setSelectedIndex(1, true);
		// Changing a list marked onchange sends its form at once, with the other fields as they
		// are.
		assertEquals("GET /echo?s=y&t= ", sent(() -> canvas.commandAction(List.SELECT_COMMAND, list)));
		form("><input name=t onchange=go()>");
		assertEquals("GET /echo?t=hi ", sent(() -> type("t", "hi")));
	}
	
	@Test
	public void searchAndAddressFields() throws Exception
	{
		// Starts from the first search engine.
		Main.searchIndex = 0;
		String search = form("><input name=q value=search:///>").url();
		assertEquals("Google", field("q", null).label());
		// Block 1 of the form page leads to o:r, block 0 there to the engine list, and block 1 of
		// that list picks the second engine and returns to the form.
		follow(1, "o:r"); // the field's square button
		follow(0, "se:?google=s&wikipedia=s&");
		follow(1, search); // the second engine, back to the page
		assertEquals("Wikipedia", field("q", null).label());
		Main.searchIndex = 0;
		// Restarting the MIDlet after resetting searchIndex checks that the chosen engine is
		// stored.
		Browser.canvas.midlet.destroyApp(true);
		Browser.canvas.midlet.startApp();
		Emulator.waitFor(() -> Browser.canvas != canvas && Browser.canvas.pageView.loader != null && Browser.canvas.pageView.loader.state == 8);
		canvas = Browser.canvas;
		Emulator.open(search);
		assertEquals("the chosen engine is read back", "Wikipedia", field("q", null).label());
		form("><input name=g value=goto:///>");
		Object box = open("g");
		assertSame(canvas.urlBox, box);
		// An address field opens the shared address box, prefilled.
		assertEquals("www.", canvas.urlBox.getString());
		canvas.urlBox.setString("www.example.org");
		canvas.commandAction(BrowserCanvas.okCommand, canvas.urlBox);
		assertEquals("OK fills the field", "www.example.org", field("g", null).text);
		// With selectKeyGo set, OK on the box loads the typed address instead of only filling the
		// field.
		Main.selectKeyGo = true;
		open("g");
		canvas.urlBox.setString(Emulator.page("/echo", "<p>$query</p>") + "?via=goto");
		assertEquals("pendingGo goes there", "GET /echo?via=goto ", sent(() -> canvas.commandAction(BrowserCanvas.okCommand, canvas.urlBox)));
	}
}
