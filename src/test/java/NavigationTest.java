/*
 * Exercises moving between pages in the emulator: links, back and forward, the thirty-entry
 * history, the page cache and reload, the load timeout and the stop command, anchors and fold
 * links, held keys, and pointer taps and drags. All tests share one canvas and its page view, a
 * Main instance. go runs an action and waits until a new loader has reached state 8 and the view
 * is no longer loading; fire focuses a markup offset and presses FIRE through the view. Where
 * timing matters, ActionTask.run is called directly and its time stamps are moved back instead of
 * waiting.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Links, history, the page cache, reload, the load timeout and the pointer, through the page view and the canvas. */
public class NavigationTest
{
	static BrowserCanvas canvas;
	
	static Main view;
	
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		canvas = Browser.canvas;
		view = canvas.pageView;
	}
	
	static String lines(int n, String link)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append("<p>Line ").append(i).append(link == null ? "" : " <a href='" + link + "?" + i + "'>go</a>").append("</p>");
		return s.toString();
	}
	
	/** The first link whose address ends with end. */
	static int link(String end)
	{
		PageLoader p = view.loader;
		for (int b = 0; b < p.blockStarts.length; b++)
			if (p.linkAt(p.blockStarts[b]) != null && p.linkAt(p.blockStarts[b]).endsWith(end))
				return p.blockStarts[b];
		// When no link matches, the test fails with the wanted ending as the message.
		throw new AssertionError(end);
	}
	
	/** Runs action and waits until another page is shown. */
	static void go(Runnable action) throws Exception
	{
		// The loader is captured before the action, so the page already shown cannot satisfy the
		// wait.
		PageLoader old = view.loader;
		action.run();
		Emulator.waitFor(() -> view.loader != old && view.loader.state == 8 && !view.isLoading());
	}
	
	static void fire(int idx)
	{
		view.setFocus(idx);
		view.handleKey(Canvas.FIRE, 0);
	}
	
	@Test
	public void followLinkThenBackRestoresFocusAndScrollAndForwardReturns() throws Exception
	{
		Emulator.page("/nav-b.html", "<p><a href='nav-a.html'>A</a></p>");
		String a = Emulator.open(Emulator.page("/nav-a.html", lines(40, "nav-b.html"))).url();
		view.scrollBy(Main.dirDown, 300, true);
		view.moveFocus(Main.dirDown, view.cacheSize);
		int focus = view.focusIndex, scroll = view.scrollY;
		// Scrolling down makes scrollY negative, and the focus has moved off the first link.
		assertTrue(scroll < 0 && focus > 0);
		String b = view.loader.linkAt(focus);
		go(() -> view.handleKey(Canvas.FIRE, 0));
		assertEquals(b, view.loader.url());
		go(() -> canvas.commandAction(BrowserCanvas.backCommand, canvas));
		assertEquals(a, view.loader.url());
		// Back must restore both focus and scroll on page a; this can settle after the load ends,
		// so it is waited for.
		Emulator.waitFor(() -> view.scrollY == scroll && view.focusIndex == focus);
		go(() -> {
			view.handleKey('*', 0);
			view.handleKey('#', 0);
		});
		// Pressing '*' and then '#' leads forward to b again.
		assertEquals(b, view.loader.url());
	}
	
	@Test
	public void historyKeepsThirtyEntriesAndANewPageCutsForward() throws Exception
	{
		for (int i = 0; i < 33; i++)
			Emulator.open(Emulator.page("/h" + i, "<p>Page " + i + "</p>"));
		// 33 pages were opened, but only the latest 30 remain, the last at index 29.
		assertEquals(30, view.history.size());
		assertEquals(29, view.historyIndex);
		assertEquals(view.loader.url(), view.historyUrl(29));
		assertTrue(view.recentPages.size() <= 30);
		go(() -> view.goBack(false));
		go(() -> view.goBack(false));
		assertTrue(view.hasNextPage());
		int recent = view.recentPages.size();
		String revisit = Emulator.open(Emulator.page("/h20", "<p>Page 20</p>")).url();
		assertFalse(view.hasNextPage());
		// After two steps back the index is 27; opening a page drops the two forward entries and
		// adds one: 30 - 2 + 1 = 29.
		assertEquals(29, view.history.size());
		// The revisit of /h20 moves that page to the end of the recent pages without adding an
		// entry.
		assertEquals(recent, view.recentPages.size());
		assertEquals(revisit, ((Object[]) view.recentPages.lastElement())[0]);
	}
	
	@Test
	public void backOnTheFirstPageOpensTheHomePageAndHistoryGoesOn() throws Exception
	{
		Emulator.open(Emulator.page("/first", "<p>first</p>"));
		// Clearing the history and recording the current page makes that page the only entry.
		view.history = null;
		view.historyIndex = view.historyMark = -1;
		view.recordHistory(true);
		go(() -> view.goBack(false));
		// Back from the only entry opens the home page, and history goes on from there: back from
		// after-home2 reaches after-home.
		assertEquals(Main.homePage, view.loader.url());
		Emulator.open(Emulator.page("/after-home", "<p>after</p>"));
		Emulator.open(Emulator.page("/after-home2", "<p>after</p>"));
		go(() -> view.goBack(false));
		assertTrue(view.loader.url().endsWith("/after-home"));
	}
	
	@Test
	public void revisitComesFromTheCacheAndReloadLoadsAgainWithItsPostData() throws Exception
	{
		String a = Emulator.open(Emulator.page("/cache-a", "<p>a</p>")).url();
		Emulator.open(Emulator.page("/cache-b", "<p>b</p>"));
		int requests = Emulator.requests.size();
		// A relative address resolved against the base returns to cache-a with no new request, so
		// the page came from the cache.
		go(() -> canvas.navigate("cache-a", view.loader.baseUrl, null));
		assertEquals(a, view.loader.url());
		assertEquals(requests, Emulator.requests.size());
		go(() -> canvas.commandAction(BrowserCanvas.reloadCommand, canvas));
		// Reload sends a new GET; each request is recorded as method, path and body, and the body
		// is empty here.
		assertEquals("GET /cache-a ", Emulator.requests.get(requests));
		String form = Emulator.page("/cache-form", "<p>$body</p>");
		go(() -> canvas.navigate(form, form, "q=1"));
		go(() -> view.reloadCurrent());
		assertEquals("POST /cache-form q=1", Emulator.requests.get(Emulator.requests.size() - 1));
		// The form page was posted with q=1 and the reload posts the same data again, so both of
		// the last two requests are that POST.
		assertEquals("POST /cache-form q=1", Emulator.requests.get(Emulator.requests.size() - 2));
	}
	
	@Test
	public void stalledLoadIsAbortedByTheTimeoutAndAStopRequest() throws Exception
	{
		String server = Main.serverUrl;
		// A socket that listens but never accepts or answers, so a load through it stalls.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
		{
			Main.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/";
			canvas.navigate("http://127.0.0.1:9/stall");
			assertTrue(view.isLoading());
			// Moves ActionTask.timeout back by 121000 ms, so the next check treats the stalled
			// load as timed out without a real wait.
			ActionTask.timeout -= 121000;
			Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Alert);
			assertEquals(Main.getString(133) + " (Error: t120)", ((Alert) canvas.display.getCurrent()).getString());
			assertFalse(view.isLoading());
			canvas.display.setCurrent(canvas);
			Emulator.waitFor(() -> canvas.display.getCurrent() == canvas);
			PageLoader page = view.loader;
			canvas.navigate("http://127.0.0.1:9/stall2");
			// Stop on a second stalled load gives the same alert, sets progress to -1 and leaves
			// the page shown before in place.
			canvas.commandAction(BrowserCanvas.stopCommand, canvas);
			Emulator.waitFor(() -> canvas.display.getCurrent() instanceof Alert);
			assertEquals(Main.getString(133) + " (Error: t120)", ((Alert) canvas.display.getCurrent()).getString());
			assertFalse(view.isLoading());
			assertEquals(-1, canvas.progress);
			assertSame(page, view.loader);
		}
		finally
		{
			Main.serverUrl = server;
			// The canvas is shown again even on failure, so the next test does not start on an
			// alert.
			canvas.display.setCurrent(canvas);
		}
	}
	
	@Test
	public void anchorLinkScrollsAndFoldLinkShowsAndHides() throws Exception
	{
		Emulator.open(Emulator.page("/anchors", "<p><a href='#s2'>to s2</a></p>" + lines(30, null) + "<h2 id='s2'>S2</h2>"
				+ lines(30, null) + "<details><summary>More</summary><p>hidden</p></details>"));
		view.history = null;
		view.historyIndex = view.historyMark = -1;
		view.recordHistory(true);
		fire(link("#s2"));
		// The jump scrolls so that the line before the anchor's line ends at the top, making
		// scrollY minus that line's bottom; it also adds one history entry.
		assertEquals(-view.loader.lineBottoms[view.loader.anchorLine("s2") - 1], view.scrollY);
		assertEquals(2, view.history.size());
		int height = view.loader.contentHeight;
		// Firing the fold link makes the page taller, and firing it again brings the height back
		// to what it was.
		fire(link("0/togglefold:0"));
		assertTrue(view.loader.contentHeight > height);
		fire(link("0/togglefold:0"));
		assertEquals(height, view.loader.contentHeight);
	}
	
	@Test
	public void heldKeyRepeatsMovingTheFocusThenScrollsAndSmoothScrollingPages() throws Exception
	{
		Emulator.open(Emulator.page("/held", lines(60, "held-x")));
		Emulator.waitFor(() -> view.focusIndex >= 0);
		int focus = view.focusIndex;
		canvas.heldKey = Canvas.DOWN;
		// Simulates DOWN held from now: the flags and both time stamps are set as a press would
		// set them, and action 2 is run by hand.
		canvas.keyHeld = canvas.repeatWaiting = true;
		canvas.keyPressTime = canvas.lastRepeatTime = System.currentTimeMillis();
		ActionTask repeat = new ActionTask(canvas, 2);
		repeat.run();
		assertEquals("waits repeatDelay", focus, view.focusIndex);
		// Once more than repeatDelay has passed since the last repeat, the run moves the focus to
		// the next focusable block.
		canvas.lastRepeatTime -= Main.repeatDelay + 1;
		repeat.run();
		assertEquals(view.loader.nextFocusable(focus, false, false), view.focusIndex);
		// Held past longPressMs, the run scrolls by cacheNext and leaves the focus where it was.
		canvas.keyPressTime -= Main.longPressMs + 1;
		int scroll = view.scrollY, next = view.focusIndex;
		repeat.run();
		canvas.keyHeld = false;
		assertEquals(scroll - view.cacheNext, view.scrollY);
		assertEquals(next, view.focusIndex);
		Main.smoothScrolling = true;
		view.handleKey(Canvas.RIGHT, 0);
		Main.smoothScrolling = false;
		// With smooth scrolling on, RIGHT moves the page on by at least pageStep less 4 pixels.
		assertTrue(view.scrollY < scroll - view.cacheNext - view.pageStep + 4);
	}
	
	@Test
	public void tapFocusesSecondTapOpensAndDragScrolls() throws Exception
	{
		String target = Emulator.page("/tap-target", "<p>t</p>");
		Emulator.open(Emulator.page("/tap", "<p>x <a href='tap-target'>first</a> <a href='tap-target'>second</a></p>" + lines(40, null)));
		// Waits until both links have hit regions, so the bounds of the second one are known.
		Emulator.waitFor(() -> view.hitRegions.size() == 2);
		Bounds second = (Bounds) view.hitRegions.elementAt(1);
		int x = second.x + second.width / 2, y = second.y + second.height / 2;
		canvas.pointerPressed(x, y);
		canvas.pointerReleased(x, y);
		// A first tap only focuses the link under it; a second tap on the focused link opens it.
		assertEquals(second.node, view.focusIndex);
		assertFalse(view.isLoading());
		go(() -> {
			canvas.pointerPressed(x, y);
			canvas.pointerReleased(x, y);
		});
		assertEquals(target, view.loader.url());
		go(() -> view.goBack(false));
		Emulator.waitFor(() -> !view.needsScroll);
		canvas.pointerPressed(10, 100);
		canvas.pointerDragged(10, 60);
		canvas.pointerReleased(10, 60);
		// The page was left unscrolled, so dragging from y 100 to 60 moves it by 60 - 100 = -40.
		assertEquals(-40, view.scrollY);
	}
}
