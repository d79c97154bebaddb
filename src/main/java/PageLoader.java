import javax.microedition.lcdui.Image;

/**
 * SKELETON: loads one page for a page view and holds its laid-out markup.
 */
public final class PageLoader
{
	public static String deviceModel;
	public static String deviceVendor;

	public int state;
	public boolean interrupted, recordable, reloadPending;
	public String baseUrl, referrer;
	public Object[] entry;
	public int kind;
	public boolean nativeView, isTransient, printable, nativeFonts, keepBackground, wrapFocus, scrollRestorable;
	public int contentWidth, contentHeight;
	public byte[] markup;
	public int[] lineStarts, lineHeights, lineBottoms, lineIndents;
	public int lineCount;
	public int[] foldLines;
	public int markLine;
	public int[] blockStarts, blockEnds, blockFirstLine, blockLastLine;
	public FormItem[] fields;
	public FontSpec[] styles;
	public int highlightColor, highlightTextColor;

	public PageLoader(BrowserCanvas canvas, Main view, String url, String baseUrl, String postData, int kind) {}
	public void start(boolean forceLoad) {}
	public void finish() {}
	public String url() { return null; }
	public String currentUrl(boolean b) { return null; }
	public void setUrl(String url) {}
	public String originalUrl() { return null; }
	public String postData() { return null; }
	public boolean cacheable() { return false; }
	public void layout() {}
	public int lineAt(int idx) { return -1; }
	public int lineAtScroll(int scroll) { return -1; }
	public boolean isLineShown(int line) { return true; }
	public void setLineShown(int line, boolean shown) {}
	public int blockOf(int idx) { return -1; }
	public int blockTop(int block) { return -1; }
	public int blockBottom(int block) { return -1; }
	public int blockType(int idx) { return -1; }
	public int nextFocusable(int idx, boolean wrap, boolean inclusive) { return -1; }
	public int prevFocusable(int idx, boolean wrap) { return -1; }
	public String linkAt(int idx) { return null; }
	public int anchorLine(String name) { return -1; }
	public Image imageAt(int idx) { return null; }
	public boolean isSpecialPage() { return false; }
	public void setDelay(int ms) {}
	public static String formData(FormItem[] fields, FormItem submitter) { return null; }
	public static int colorOf(int index) { return 0; }
}
