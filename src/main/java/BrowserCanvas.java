/*
 * Owns the page view (a Main built for this screen), paints it, and adds a status strip at the
 * bottom where a block slides along while a load runs. Keys, pointer events and commands are
 * routed from here; commandAction tells the URL box, PhoneTextBox and OptionList apart by the
 * displayable that sent the command. Deferred work runs on the shared Timer as ActionTask objects
 * of numbered kinds. Up to five finished pages are kept in pages for revisits without a request,
 * and freeMemory empties that list when memory runs short.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The screen of the browser: it holds the page view, the status bar with the progress of a load,
 * the commands and the timer, and hands keys, pointer events and commands on to the page view and
 * the form controls.
 */
public final class BrowserCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Static so that text boxes and lists built elsewhere add these same instances, which
	 * commandAction compares by identity.
	 */
	public static Command backCommand = new Command("Back", Command.BACK, 1);
	
	public static Command okCommand = new Command("OK", Command.OK, 1);
	
	public static Command selectCommand = new Command("Select", Command.OK, 1);
	
	public static Command moreCommand = new Command("More", Command.SCREEN, 2);
	
	public static Command reloadCommand = new Command("Reload", Command.SCREEN, 1);
	
	public static Command stopCommand = new Command("Stop", Command.SCREEN, 2);
	
	public static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	public static Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	// Pages kept for a revisit without a request.
	private static final int CACHED_PAGES = 5;
	
	public Display display;
	
	public Timer timer = new Timer();
	
	public Browser midlet;
	
	public Main pageView;
	
	public OptionList currentList;
	
	public boolean listShortcut, pendingRepaint;
	
	public ActionTask hintTask, repeatTask, progressTask, timeoutTask;
	
	public boolean hintShown, hintDismissed, hideScrollbar, sliding, backTransition;
	
	/**
	 * statusHeight is the text line height plus 2; viewTop copies pageView.viewY, which Main adds
	 * to the thumb offset when hit-testing the scrollbar.
	 */
	public int statusHeight, viewTop, slideOffset;
	
	public boolean shortcutMode, pendingGo;
	
	public FormItem pendingField;
	
	public String pendingText, pendingTitle, pendingUrl, pendingLink;
	
	public boolean blinkOn, keyHeld, repeatWaiting, repeatBlocked, stopRequested;
	
	public int heldKey;
	
	public long keyPressTime, lastEventTime, lastRepeatTime;
	
	// Ticks of the running load, -1 when none runs.
	public int progress = -1;
	
	public TextBox urlBox;
	
	/**
	 * Oldest page first, newest last; cachePage evicts from index 0 and cachedPage searches from
	 * the end.
	 */
	public Vector pages = new Vector(CACHED_PAGES);
	
	public BrowserCanvas(Browser midlet)
	{
		this.midlet = midlet;
		display = midlet.display;
		// Runs before pageView exists, which is why sizeChanged checks pageView for null.
		setFullScreenMode(Main.fullScreen);
		loadPalette();
		FormItem.font = textFont;
		FormItem.icons = new Image[] { Main.loadIconImage(9), Main.loadIconImage(10), Main.loadIconImage(11), Main.loadIconImage(12) };
		Main.loadSavedLists();
		Main.initRenderCache();
		Main.checkImageSupport();
		// Must follow initRenderCache: lineHeightFor returns a fixed 11 only while useFontCache
		// holds, and initRenderCache clears it when it runs out of memory.
		statusHeight = Main.lineHeightFor(textFont, false) + 2;
		pageView = new Main(this, getWidth(), getHeight() - statusHeight, 0, 0, 2, 2);
		viewTop = pageView.viewY;
		// recent pages saved by destroyApp come back
		Main.loadRecordStore("h");
		pageView.recentPages = Main.historyRecords;
		addCommand(backCommand);
		addCommand(reloadCommand);
		addCommand(stopCommand);
		setCommandListener(this);
	}
	
	private static void loadPalette()
	{
		try
		{
			DataInputStream in = Main.openResource(2);
			// Resource 2 is an unsigned short count followed by that many ints.
			int[] colors = new int[in.readUnsignedShort()];
			for (int i = 0; i < colors.length; i++)
				colors[i] = in.readInt();
			in.close();
			Main.palette = colors;
		}
		catch (Exception e)
		{
			// 37 zeros keep every palette index read during painting, up to 36, in range.
			Main.palette = new int[37];
		}
	}
	
	public void run()
	{
		display.setCurrent(this);
		navigate(Main.homePage);
	}
	
	protected void paint(Graphics g)
	{
		// An image link's hint stays until ActionTask kind 13 ends its blink or the focus moves on.
		if (hintTask == null)
			blinkOn = true;
		// Each flip of blinkOn sets hintDismissed to its opposite and drops the cached page, so
		// the next paint adds or removes the image-link hint.
		if (hintDismissed == blinkOn)
		{
			hintDismissed = !blinkOn;
			pageView.paintCached = false;
		}
		pageView.paint(g);
		int top = getHeight() - statusHeight;
		if (g.getClipY() + g.getClipHeight() <= top)
			return;
		int width = getWidth();
		g.setColor(Main.palette[19]);
		g.fillRect(0, top, width, statusHeight);
		g.setColor(Main.palette[16]);
		g.drawLine(0, top, width, top);
		if (progress >= 0)
		{
			// a block runs along the bar while the load goes on
			int block = width / 5;
			// With width 240 the block is 48 wide and x = progress * 4 % 288 - 48: tick 0 gives
			// -48 (just off the left), tick 12 gives 0, tick 71 gives 236, and tick 72 wraps back
			// to -48, so one pass takes 7.2 s at 100 ms a tick.
			int x = progress * 4 % (width + block) - block;
			g.setColor(Main.palette[10]);
			g.fillRect(x, top + 2, block, statusHeight - 3);
		}
	}
	
	public void showProgress()
	{
		progress = 0;
		repaint(0, getHeight() - statusHeight, getWidth(), statusHeight);
	}
	
	public void startTimer()
	{
		progressTask = new ActionTask(this, 1);
		// Ticks every 100 ms, starting after 100 ms; the kind-11 task runs each second against the
		// stamp kept in ActionTask.timeout, which stopProgress sets to -1.
		timer.schedule(progressTask, 100, 100);
		timeoutTask = new ActionTask(this, 11);
		ActionTask.timeout = timeoutTask.lastTime = System.currentTimeMillis();
		timer.schedule(timeoutTask, 1000, 1000);
	}
	
	public void tick()
	{
		// Ticks that arrive after stopProgress leave the strip alone.
		if (progress >= 0)
		{
			progress++;
			repaint(0, getHeight() - statusHeight, getWidth(), statusHeight);
		}
	}
	
	public void stopProgress()
	{
		progress = -1;
		ActionTask.timeout = -1L;
		if (progressTask != null)
			progressTask.cancel();
		progressTask = null;
		repaint(0, getHeight() - statusHeight, getWidth(), statusHeight);
	}
	
	public void beginLoad()
	{
		pageView.paintCached = false;
	}
	
	public void endLoad()
	{
		pageView.repaintNeeded = true;
		repaint();
	}
	
	public void cachePage(PageLoader page)
	{
		// Only pages in state 8 that report themselves cacheable are kept.
		if (page == null || page.state != 8 || !page.cacheable())
			return;
		// Removing first moves a page already held to the newest end instead of keeping it twice;
		// with five held, re-caching one of them leaves four, so nothing is evicted.
		pages.removeElement(page);
		if (pages.size() >= CACHED_PAGES)
			pages.removeElementAt(0);
		pages.addElement(page);
	}
	
	public PageLoader cachedPage(String url, String current)
	{
		for (int i = pages.size() - 1; i >= 0; i--)
		{
			PageLoader page = (PageLoader) pages.elementAt(i);
			// Either the requested address or the page's current address may match; Main passes
			// the same string for both.
			if (url.equals(page.url()) || current.equals(page.currentUrl(true)))
				return page;
		}
		return null;
	}
	
	/**
	 * Attempt 0 drops the kept pages; later attempts also collect garbage.
	 */
	public void freeMemory(int attempt)
	{
		pages.removeAllElements();
		if (attempt > 0)
			Main.collectGarbage();
	}
	
	public void repaintView()
	{
		pageView.paintCached = false;
		repaint(pageView.viewX, pageView.viewY, pageView.viewWidth, pageView.viewHeight);
	}
	
	public void repaintRect(int x, int y, int w, int h)
	{
		pageView.paintCached = false;
		repaint(x, y, w, h);
	}
	
	public void refresh()
	{
		pageView.repaintNeeded = true;
		repaintView();
	}
	
	public void reload()
	{
		pageView.reloadCurrent();
	}
	
	public void layout()
	{
		// The view takes the full width and everything above the status strip; the loaded page is
		// then laid out again for the new size.
		pageView.setViewWidth(getWidth());
		pageView.setViewHeight(getHeight() - statusHeight);
		if (pageView.loader != null)
			pageView.loader.layout();
	}
	
	public void stop(boolean interrupted)
	{
		pageView.cancelLoads(interrupted);
	}
	
	public void open(String url)
	{
		navigate(url);
	}
	
	public void navigate(String url)
	{
		navigate(url, null, null);
	}
	
	/**
	 * Relative addresses are resolved against base; an sms: address is sent as a text message.
	 */
	public void navigate(String url, String base, String post)
	{
		if (url.startsWith("sms:"))
		{
			if (!Main.smsSupported)
			{
				showError(Main.getString(66));
				return;
			}
			int query = url.indexOf('?');
			// For "sms:12345?body=Hi%20there" the number is "12345" and the body "Hi there";
			// transformUrl with both flags false decodes the escapes, and a missing body becomes
			// "".
			String number = url.substring(4, query < 0 ? url.length() : query);
			String body = query < 0 ? null : Main.transformUrl(Main.queryParam(url.substring(query + 1), "body"), false, false);
			new SmsSender(this, number, body == null ? "" : body, true).send();
			return;
		}
		int colon = url.indexOf(':');
		// Only addresses without a scheme are resolved: no colon at all, or a colon that comes
		// after the first slash.
		if (base != null && (colon < 0 || colon > url.indexOf('/') && url.indexOf('/') >= 0))
			url = resolve(base, url);
		pageView.navigate(url, false, true, base, post);
	}
	
	private static String resolve(String base, String url)
	{
		int query = base.indexOf('?');
		if (query >= 0)
			base = base.substring(0, query);
		int host = base.indexOf("//") + 2;
		int path = base.indexOf('/', host);
		if (path < 0)
			base += "/";
		if (url.startsWith("/"))
			return base.substring(0, path < 0 ? base.length() - 1 : path) + url;
		if (url.startsWith("?"))
			return base + url;
		return base.substring(0, base.lastIndexOf('/') + 1) + url;
	}
	
	public void openUrlInput(String text)
	{
		urlBox = new TextBox(null, text == null ? "http://" : text, 400, TextField.URL);
		urlBox.addCommand(okCommand);
		urlBox.addCommand(backCommand);
		prepareTextBox(urlBox);
		urlBox.setCommandListener(this);
		display.setCurrent(urlBox);
	}
	
	/**
	 * Text boxes keep the platform's own input mode and title here.
	 */
	public static void prepareTextBox(TextBox box)
	{
		box.setTicker(null);
	}
	
	public void showError(String text)
	{
		showAlert(null, text, null);
	}
	
	public void showAlert(String title, String text, String kind)
	{
		// A null kind gives an error alert, any other value an info alert; either stays until
		// dismissed and then returns to this canvas.
		Alert alert = new Alert(title, text, null, kind == null ? AlertType.ERROR : AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (d == urlBox)
		{
			display.setCurrent(this);
			if (c == okCommand)
			{
				String url = urlBox.getString();
				// Worked out before pendingField is touched: plain address entry always navigates,
				// a field edit only when pendingGo was set.
				boolean go = pendingGo || pendingField == null;
				if (pendingField != null)
				{
					pendingField.text = url;
					pendingField.truncatedText = null;
					refresh();
				}
				if (go)
					navigate(url);
			}
			// Cleared after OK and Back alike, so a later address entry is not taken for a field
			// edit.
			pendingField = null;
			urlBox = null;
		}
		else if (d instanceof PhoneTextBox)
		{
			PhoneTextBox box = (PhoneTextBox) d;
			if (c == okCommand)
			{
				box.item.text = box.getString();
				box.item.truncatedText = null;
				// Unlike Back, OK does not switch the display here; the box is handed to a kind-4
				// task on the timer.
				ActionTask task = new ActionTask(this, 4);
				task.box = box;
				timer.schedule(task, 0);
			}
			else
			{
				display.setCurrent(this);
			}
		}
		else if (d instanceof OptionList)
		{
			OptionList list = (OptionList) d;
			FormItem item = list.formItem;
			if (c == backCommand)
			{
				display.setCurrent(this);
				return;
			}
			if (item.multiSelect)
			{
				boolean[] flags = new boolean[list.size()];
				list.getSelectedFlags(flags);
				item.setSelected(flags);
			}
			// The length of item.selected is the number of pages currentPage cycles through; with
			// 3 it runs 0, 1, 2, 0.
			int pageCount = item.selected.length;
			int index = list.getSelectedIndex();
			// the last entry of a long single-choice list turns the page, as the more command does
			if (c == moreCommand || !item.multiSelect && item.itemCount > 50 && index == list.size() - 1)
			{
				item.currentPage = (item.currentPage + 1) % pageCount;
				list.refresh();
				return;
			}
			if (!item.multiSelect)
				item.selectOption(index);
			item.truncatedText = null;
			display.setCurrent(this);
			refresh();
			// Submits the field's form when the field is set to submit on change.
			pageView.activate(item);
		}
		else if (c == backCommand)
		{
			pageView.goBack(true);
		}
		else if (c == reloadCommand)
		{
			// Reload and stop run as timer tasks of kinds 0 and 12, off the event thread.
			timer.schedule(new ActionTask(this, 0), 0);
		}
		else if (c == stopCommand)
		{
			timer.schedule(new ActionTask(this, 12), 0);
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		int key = keyOf(keyCode);
		// Keys that are neither digits, star, pound nor one of the five game actions map to 0 and
		// are dropped.
		if (key == 0)
			return;
		lastEventTime = System.currentTimeMillis();
		pageView.handleKey(key, 0);
		// Only the arrows repeat; FIRE and digits act once per press.
		if (key == UP || key == DOWN || key == LEFT || key == RIGHT)
			startKeyRepeat(key);
	}
	
	protected void keyReleased(int keyCode)
	{
		stopKeyRepeat();
	}
	
	private int keyOf(int keyCode)
	{
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND)
			return keyCode;
		try
		{
			// getGameAction may reject an unknown code with IllegalArgumentException; such keys
			// fall through to 0.
			int action = getGameAction(keyCode);
			if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE)
				return action;
		}
		catch (IllegalArgumentException e)
		{
		}
		return 0;
	}
	
	public void startKeyRepeat(int key)
	{
		keyHeld = true;
		heldKey = key;
		repeatWaiting = true;
		keyPressTime = lastRepeatTime = System.currentTimeMillis();
		// The repeat task is created once and stays scheduled; stopKeyRepeat only clears keyHeld,
		// so a later press just resets the held key and the times.
		if (repeatTask == null)
		{
			repeatTask = new ActionTask(this, 2);
			timer.schedule(repeatTask, Main.repeatInterval, Main.repeatInterval);
		}
	}
	
	public void stopKeyRepeat()
	{
		keyHeld = false;
	}
	
	public void repeatKey(int key, int heldMs)
	{
		pageView.handleKey(key, heldMs);
	}
	
	public void onStarKey()
	{
		// The next key is then read by Main.handleKey as a shortcut and the mode is cleared.
		shortcutMode = true;
	}
	
	protected void pointerPressed(int x, int y)
	{
		lastEventTime = System.currentTimeMillis();
		pageView.handlePress(x, y);
	}
	
	protected void pointerReleased(int x, int y)
	{
		pageView.handleRelease(x, y);
	}
	
	protected void pointerDragged(int x, int y)
	{
		pageView.handleDrag(x, y);
	}
	
	protected void sizeChanged(int w, int h)
	{
		if (pageView != null)
			timer.schedule(new ActionTask(this, 3), 0);
	}
	
	protected void showNotify()
	{
		// the screen shown before (a text box, a list, an alert) left none of the page on the display
		pageView.repaintNeeded = true;
		// The page must be drawn in full again, not from the cached paint.
		pageView.paintCached = false;
	}
}
