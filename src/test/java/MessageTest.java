/*
 * Drives the browser in the emulator through messaging and telephone links, the other link blocks,
 * an exit through a .jad address, and stopping, pausing and starting the MIDlet. The emulator is
 * started once, and a listener collects every text the host is told. Tests press FIRE on a block
 * by pointing the page view's focus at that block's start, or they call navigate directly.
 * alertText reads an alert and puts the canvas back so the next test starts from it. Flags and the
 * server address that a test changes are put back in finally blocks, because all tests share the
 * one MIDlet and Main's static state.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** sms: and tel: links, the other link blocks, the exit through a .jad, recent pages over a restart. */
public class MessageTest
{
	static Browser midlet;
	
	/** What the host was told (platform requests). */
	static final List<String> hostMessages = new CopyOnWriteArrayList<>();
	
	@BeforeClass
	public static void start() throws Exception
	{
		midlet = Emulator.start();
		org.microemu.app.ui.Message.addListener((level, title, text, e) -> hostMessages.add(text));
	}
	
	/** Presses FIRE on the page view's block b. */
	static void fire(int b)
	{
		BrowserCanvas canvas = Browser.canvas;
		// Focus is a markup offset, not a block number, so block b is mapped through blockStarts.
		canvas.pageView.focusIndex = canvas.pageView.loader.blockStarts[b];
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
	}
	
	static void fireFirstLink(String path, String html) throws Exception
	{
		Emulator.open(Emulator.page(path, html));
		fire(0);
	}
	
	/** Waits for an alert and gives its text; the canvas is shown again. */
	static String alertText() throws Exception
	{
		BrowserCanvas canvas = Browser.canvas;
		Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Alert);
		String text = ((Alert) canvas.display.getCurrent()).getString();
		// Showing the canvas again and waiting until the display reports it keeps the next wait
		// for an alert from finding this one still current.
		canvas.display.setCurrent(canvas);
		Emulator.waitFor(() -> canvas.display.getCurrent() == canvas);
		return text;
	}
	
	static Vector<String> urls(Vector pages)
	{
		Vector<String> urls = new Vector<>();
		for (Object page : pages)
			urls.add((String) ((Object[]) page)[0]);
		return urls;
	}
	
	@Test
	public void smsLinkSendsTheMessageThroughTheStandIn() throws Exception
	{
		org.microemu.cldc.sms.Connection.sent.clear();
		fireFirstLink("/sms.html", "<a href='sms:+1 (555) 12-34?body=Hi%20there'>text us</a>");
		assertEquals(Main.getString(76), alertText());
		// The number loses its spaces, brackets and dash, and %20 is decoded: '+1 (555) 12-34'
		// becomes '+15551234', sent to port 5000 with 'Hi there'.
		assertEquals("[sms://+15551234:5000 Hi there]", org.microemu.cldc.sms.Connection.sent.toString());
	}
	
	@Test
	public void failedSendShowsTheFailureAlert() throws Exception
	{
		// no digits in the number: the stand-in refuses to send
		Browser.canvas.navigate("sms:none?body=x");
		assertEquals(Main.getString(77), alertText());
	}
	
	@Test
	public void smsWithoutMessagingShowsTheError() throws Exception
	{
		Main.smsSupported = false;
		try
		{
			Browser.canvas.navigate("sms:123");
			assertEquals(Main.getString(66), alertText());
		}
		finally
		{
			// Restored even when the assertion fails, since later tests need messaging on.
			Main.smsSupported = true;
		}
	}
	
	@Test
	public void telLinkIsHandedToThePlatform() throws Exception
	{
		fireFirstLink("/tel.html", "<p>Call <a href='tel:+15551234'>the shop</a></p>");
		Emulator.waitFor(() -> hostMessages.contains("MIDlet requests that the device handle the following URL: tel:+15551234"));
		assertEquals("tel:+15551234", Browser.canvas.pendingText);
		// The host receives the tel: address as a platform request and the address stays in
		// pendingText; setupPending stays false because destroyApp did not run.
		assertFalse("still running", Browser.setupPending);
	}
	
	@Test
	public void jadAddressExitsAndSavesRecentPages() throws Exception
	{
		Emulator.open(Emulator.page("/before-exit.html", "<title>Before exit</title>x"));
		BrowserCanvas canvas = Browser.canvas;
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		// The store is deleted first, so the history read back can only come from what the exit
		// saved.
		Main.deleteStore("h");
		canvas.pendingText = "http://127.0.0.1:9/app.jad";
		// Action 7 with a .jad address in pendingText runs destroyApp, which sets setupPending and
		// saves the recent pages to store "h".
		new ActionTask(canvas, 7).run();
		assertTrue("destroyApp ran", Browser.setupPending);
		Main.loadRecordStore("h");
		assertEquals(urls(canvas.pageView.recentPages), urls(Main.historyRecords));
		assertTrue(urls(Main.historyRecords).contains(Emulator.page("/before-exit.html", "x")));
		// notifyDestroyed dropped the MIDlet from the host: it is started again as a new launch would
		MIDletBridge.registerMIDletContext(context);
		restart();
	}
	
	static void restart() throws Exception
	{
		midlet.startApp();
		// Waits until the new page view has a loader that has reached state 8, the state the tests
		// treat as a finished load.
		Emulator.waitFor(() -> Browser.canvas.pageView.loader != null && Browser.canvas.pageView.loader.state == 8);
	}
	
	@Test
	public void recentPagesSurviveAStopAndStart() throws Exception
	{
		String url = Emulator.page("/recent.html", "<title>Recent</title>x");
		Emulator.open(url);
		BrowserCanvas old = Browser.canvas;
		midlet.destroyApp(true);
		restart();
		// destroyApp and startApp build a new canvas, yet the page opened before is still among
		// its recent pages, so those were saved and read back.
		assertNotSame(old, Browser.canvas);
		assertTrue(urls(Browser.canvas.pageView.recentPages).contains(url));
	}
	
	@Test
	public void pauseAndResumeKeepTheCanvas()
	{
		BrowserCanvas canvas = Browser.canvas;
		midlet.pauseApp();
		midlet.startApp();
		// startApp after pauseApp reuses the same canvas and clears paused.
		assertSame(canvas, Browser.canvas);
		assertFalse(midlet.paused);
	}
	
	// ---- 'P', 'W' and 'm' blocks, from a server of the test's own ----
	
	static void block(DataOutputStream o, int code, String s) throws IOException
	{
		// Each block is its code, a two-byte length and the UTF-8 text, followed by a 'T' fragment
		// "link" and an 'E'.
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		o.writeByte(code);
		o.writeShort(b.length);
		o.write(b);
		o.writeByte('T');
		o.writeShort(4);
		o.write("link".getBytes());
		o.writeByte('E');
	}
	
	/** Presses FIRE on block b and waits for the page it opens; gives the address the server was asked for. */
	static String fireAndLoad(int b, List<String> asked) throws Exception
	{
		PageLoader before = Browser.canvas.pageView.loader;
		fire(b);
		// The loader must differ from the one shown before FIRE, because the old page is already
		// in state 8 and would satisfy the wait at once.
		Emulator.waitFor(() -> Browser.canvas.pageView.loader != before && Browser.canvas.pageView.loader.state == 8);
		return asked.get(asked.size() - 1);
	}
	
	@Test
	public void otherLinkBlocksRequestTheProgramsPages() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// Same header layout that PageLoaderTest.stream writes: 32 bytes beginning with 24, here
		// all zero after it, then 0xFFFF, 0 and the address as a UTF string.
		o.writeByte(24);
		o.write(new byte[31]);
		o.writeShort(0xFFFF);
		o.writeShort(0);
		o.writeUTF("http://example.test/links");
		block(o, 'P', "+15550001");
		block(o, 'W', "wap text");
		block(o, 'm', "Title\0http://example.test/u\0link");
		o.writeByte('Q');
		List<String> asked = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body begins with a UTF string, which is recorded so the test can check
			// what each block asked for; every request gets the same page back.
			asked.add(new DataInputStream(exchange.getRequestBody()).readUTF());
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.start();
		String old = Main.serverUrl;
		boolean extras = Main.extrasEnabled;
		Main.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		BrowserCanvas canvas = Browser.canvas;
		try
		{
			Emulator.open("http://example.test/links");
			assertEquals("o:h", fireAndLoad(0, asked));
			assertEquals("+15550001", canvas.pendingText);
			assertEquals("o:h", fireAndLoad(1, asked));
			assertEquals("wap text", canvas.pendingText);
			Main.extrasEnabled = false;
			// With extras off, the 'm' block makes no request and only alert 99 appears, so there
			// is no page to wait for.
			fire(2);
			assertEquals(Main.getString(99), alertText());
			Main.extrasEnabled = true;
			assertEquals("o:i", fireAndLoad(2, asked));
			// The NUL-separated text of the 'm' block is split into pendingTitle, pendingUrl and
			// pendingLink.
			assertEquals("Title http://example.test/u link", canvas.pendingTitle + " " + canvas.pendingUrl + " " + canvas.pendingLink);
		}
		finally
		{
			Main.extrasEnabled = extras;
			Main.serverUrl = old;
			server.stop(0);
		}
	}
}
