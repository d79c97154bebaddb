import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Main {

    // Glyph spacing for font instances; page views keep the previously focused index here.
    public int glyphGap;

    // Focused markup offset for page views; font instances keep the glyph sheet width here.
    public int focusIndex;

    // Page scroll step for page views; font instances keep the glyph sheet height here.
    public int pageStep;

    public byte[] glyphAdvance;

    private byte[] glyphX;

    private byte[] glyphRow;

    public byte[] glyphPixels;

    // Colour cache size for font instances; page views keep the focus move step here.
    public int cacheSize;

    private ResourceTable[] cacheEntries;

    // Next colour cache slot for font instances; page views keep the line scroll step here.
    public int cacheNext;

    public ResourceTable cacheCurrent;

    private static byte[] baseAdvance;

    private static byte[] boldAdvance;

    public static int[] scratchRow;

    public BrowserCanvas canvas;

    public long lastNavTime;

    public PageLoader loader;

    public static int dirUp;

    public static int dirDown;

    public Vector recentPages;

    public Vector history;

    public int historyIndex;

    public int historyMark;

    public boolean selectPending;

    public int savedScroll;

    public int anchorIndex;

    public int scrollY;

    public boolean hitActive;

    public boolean cursorHit;

    public boolean repaintNeeded;

    public int[] nodeStack;

    public int nodeDepth;

    public Vector hitRegions;

    public int thumbLen;

    public int thumbPos;

    public long lastDragTime;

    public int trackPressY;

    public boolean scrollbarOn;

    public PageLoader pendingLoader;

    public static boolean bigScreenFlag;

    public boolean needsScroll;

    public int scrollTarget;

    public int scrollMode;

    public static int modeReset;

    public static int modeAnchor;

    public static int modeTarget;

    public static int modeRestore;

    public int contentWidth;

    public int leftPad;

    public int rightPad;

    public static int scrollWidth;

    public int viewWidth;

    public int viewHeight;

    public int viewX;

    public int viewY;

    public int colorSave;

    public FormItem focusedField;

    public int focusBlock;

    public boolean iconHinted;

    public boolean thumbDragging;

    public static char[] charBuf;

    public int dragY;

    public Object[] spareSlots;

    public boolean paintCached;

    public int cachedScroll;

    public int cachedFocus;

    public boolean skipSelect;

    public static int[] palette;

    public static long freeBytes;

    public static long lastGc;

    public static int textLimit = 400;

    public static int longPressMs = 1000;

    public static int prefWidth = -1;

    public static int prefHeight = -1;

    public static int clipMark = -1;

    public static String cachedKey;

    public static int fontSize = 8;

    public static boolean wideScreen;

    public static int modeNone;

    public static boolean extrasEnabled;

    public static boolean plainText;

    public static boolean jsEnabled;

    public static boolean localBuild;

    public static boolean suspended;

    public static boolean fitsWidth;

    public static boolean largeHeap;

    public static boolean reuseMemory;

    public static boolean useCache = true;

    public static boolean noImages;

    public static boolean showImages;

    public static boolean selectKeyGo;

    public static boolean slowRepaint;

    public static boolean zoomEnabled;

    public static boolean sendAuth;

    public static boolean fullScreen;

    public static boolean hideTitle;

    public static boolean allowFlash;

    public static int noSelection = -2;

    public static boolean appendNoise;

    public static boolean useSms;

    public static boolean useBrowser;

    public static boolean fixedMemory;

    public static boolean debugMode;

    public static boolean textMode;

    public static boolean compactLayout;

    public static boolean useDrawString;

    public static boolean showLinks;

    public static boolean hasImageSupport;

    public static boolean autoScrollbar;

    public static boolean sortLists;

    public static boolean wrapLines;

    public static boolean isMidlet;

    public static boolean homeIsUrl;

    public static boolean smoothScrolling;

    public static boolean sendReport;

    public static boolean restoreTab;

    public static boolean recordEnabled = true;

    public static boolean autoLogin;

    public static boolean foundLocale;

    public static boolean showMenu;

    public static boolean compatMode;

    public static Main plainFont;

    public static Main boldFont;

    public static boolean fontsReady;

    public static int pageSize;

    public static int maxCacheKb = -1;

    public static int minCacheKb = -1;

    public static int cacheMode;

    public static int timeoutSec = -1;

    public static String skinName = "classic";

    public static String userName;

    public static String secret;

    public static String homeUrl;

    public static String[] localeCodes;

    public static String[] localeNames;

    public static String localeCode = "";

    public static boolean deferPressRepaint;

    public static long lastCheck;

    public static long lastSync;

    public static int probeChunks = 256;

    public static String[] strings;

    public static boolean jumpToAnchors;

    public static boolean autoSave;

    public static boolean useCacheRead = true;

    public static boolean debugLog;

    public static boolean useFontCache;

    public static String searchEngine = "google";

    public static boolean showHints = true;

    public static int tzHours;

    public static int tzMinutes;

    public static boolean dnsOn;

    public static boolean allowJs;

    public static boolean noPopups;

    public static String serverUrl = "http://203.0.113.10:8080/";

    public static String defaultServerUrl = "http://203.0.113.10:8080/";

    public static int screenSlot = -1;

    public static boolean sslPref;

    public static boolean gzipOn;

    public static String deviceId;

    public static Vector bookmarks;

    public static Vector searchEngines;

    public static int searchIndex;

    public static Vector historyRecords;

    public static Vector urlList;

    public static int fontAscent;

    public static int fontDescent;

    public static String deviceName;

    public static String homePage;

    // Handset facts that Browser.startApp detects once.
    public static boolean appletMode, smsDisabled, smsSupported, alphaBlending, limitedDevice, motorolaKeys, sprintDevice;

    public static boolean palmInput, palmDisplay, palmMenu, p910Device, uiqDevice, communicatorDevice, blackBerryDevice;

    public static boolean nokia6600Quirk, oldSeries60Quirk, nokia6630Quirk, newNokiaQuirk;

    public static boolean deviceDetected, pdpEnabled, richGraphics = true, runDirectly, destroyed;

    public static String platform, userAgent, pendingTarget;

    public static int deviceType = -1, layoutMode;

    // Key repeat: the wait after a press and the period of ActionTask kind 2, in milliseconds.
    public static int repeatDelay = 400, repeatInterval = 100;

    // Form controls: drawn instead of icons; FIRE opens a list at once; 1 exclusive, 3 select command lists.
    public static boolean drawnControls, quickList;

    public static int uiMode;

    static {
        dirDown = 1;
        modeAnchor = 1;
        modeTarget = 2;
        modeRestore = 3;
    }

    public Main(boolean bold) {
        glyphGap = 1;
        if (baseAdvance == null) {
            baseAdvance = new byte[353];
            boldAdvance = new byte[353];
            DataInputStream stream = null;
            try {
                stream = openResource(0);
                short sum = 0;
                for (int i = 0; i < 353; i++) {
                    baseAdvance[i] = (byte) (sum += stream.readByte());
                }
                for (int i = 0; i < 353; i++) {
                    boldAdvance[i] = (byte) (baseAdvance[i] + stream.readByte());
                }
            } catch (IOException ignored) {
                try { stream.close(); } catch (Throwable ignored2) {}
                return;
            } catch (RuntimeException | Error e) {
                try { stream.close(); } catch (Throwable ignored2) {}
                throw e;
            }
            try { stream.close(); } catch (Throwable ignored2) {}
        }
        Image image;
        if (bold) {
            image = loadIconImage(6);
            glyphAdvance = boldAdvance;
            glyphGap = 0;
            cacheSize = 4;
        } else {
            image = loadIconImage(7);
            glyphAdvance = baseAdvance;
            glyphGap = 1;
            cacheSize = 7;
        }
        if (image == null) {
            return;
        }
        focusIndex = image.getWidth();
        pageStep = image.getHeight();
        cacheEntries = new ResourceTable[cacheSize];
        for (int i = 0; i < cacheSize; i++) {
            cacheEntries[i] = new ResourceTable(null, 0);
        }
        cacheNext = 0;
        int[] pixels = new int[focusIndex * pageStep];
        image.getRGB(pixels, 0, focusIndex, 0, 0, focusIndex, pageStep);
        glyphPixels = new byte[focusIndex * pageStep];
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            // 3-bit shade: 0 is background, 7 is foreground
            glyphPixels[i] = (byte) (7 - ((pixels[i] & 255) >> 5));
        }
        glyphX = new byte[353];
        glyphRow = new byte[353];
        byte x = 0;
        byte row = 0;
        for (int i = 0; i < 353; i++) {
            if (x + glyphAdvance[i] >= focusIndex) {
                x = 0;
                row++;
            }
            glyphX[i] = x;
            glyphRow[i] = row;
            x += glyphAdvance[i];
        }
        glyphAdvance[0] -= glyphGap;
    }

    public static int charIndex(int ch) {
        if (ch >= 32 && ch <= 383) {
            return (char) (ch - 32);
        }
        switch (ch) {
            case 8211:
                return 118;
            case 8212:
                return 119;
            case 8216:
                return 113;
            case 8217:
                return 114;
            case 8220:
                return 115;
            case 8221:
                return 116;
            case 8226:
                return 117;
            case 8230:
                return 101;
            default:
                return 352;
        }
    }

    public final int textWidth(String s) {
        int total = 0;
        for (int k = 0; k < s.length(); k++) {
            total += glyphAdvance[charIndex(s.charAt(k))] + glyphGap;
        }
        return total;
    }

    public int drawGlyph(Graphics graphics, int ch, int x, int y) {
        int index;
        if ((index = charIndex(ch)) != 0) {
            if (cacheCurrent.cacheImages != null) {
                byte row = glyphRow[index];
                if (cacheCurrent.cacheImages[row] == null) {
                    int rowWidth = 11 * focusIndex;
                    int rowStart = row * rowWidth;
                    for (int p = 0; p < rowWidth; p++) {
                        scratchRow[p] = cacheCurrent.palette[glyphPixels[p + rowStart]];
                    }
                    cacheCurrent.cacheImages[row] = Image.createRGBImage(scratchRow, focusIndex, 11, false);
                }
                graphics.drawRegion(cacheCurrent.cacheImages[row], glyphX[index], 0, glyphAdvance[index], 11, 0, x, y, 0);
            } else {
                byte row = glyphRow[index];
                if (!cacheCurrent.cacheFlags[row]) {
                    cacheCurrent.cacheFlags[row] = true;
                    int rowWidth = 11 * focusIndex;
                    int rowStart = row * rowWidth;
                    if (cacheCurrent.cacheRgb[row] == null) {
                        cacheCurrent.cacheRgb[row] = new int[focusIndex * 11];
                    }
                    int[] dst = (int[]) cacheCurrent.cacheRgb[row];
                    int[] palette = cacheCurrent.palette;
                    for (int p = 0; p < rowWidth; p++) {
                        dst[p] = palette[glyphPixels[p + rowStart]];
                    }
                }
                graphics.drawRGB((int[]) cacheCurrent.cacheRgb[row], glyphX[index], focusIndex, x, y, glyphAdvance[index], 11, false);
            }
        }
        return glyphAdvance[index] + glyphGap;
    }

    public final void drawText(Graphics graphics, String s, int x, int y, int align, int color, int limit, int altColor) {
        int length;
        if ((length = s.length()) == 0) {
            return;
        }
        if ((align & Graphics.HCENTER) != 0) {
            x -= textWidth(s) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        if ((align & Graphics.BOTTOM) != 0) {
            y -= 11;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        buildCache(graphics.getColor(), color);
        for (int k = 0; k < length; k++) {
            int advance = drawGlyph(graphics, s.charAt(k), x, y);
            if (x + advance > limit) {
                // past the limit the rest is drawn again with the second background
                buildCache(graphics.getColor(), altColor);
                int max = Math.max(limit, clipX);
                graphics.setClip(max, clipY, clipWidth + clipX - max, clipHeight);
                limit = Integer.MAX_VALUE;
                k--;
            } else {
                x += advance;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void buildCache(int fg, int bg) {
        if (cacheCurrent != null && cacheCurrent.fg == fg && cacheCurrent.bg == bg) {
            return;
        }
        for (int k = 0; k < cacheSize; k++) {
            if (fg == cacheEntries[k].fg && bg == cacheEntries[k].bg) {
                cacheCurrent = cacheEntries[k];
                return;
            }
        }
        cacheNext = (cacheNext + 1) % cacheSize;
        cacheCurrent = cacheEntries[cacheNext];
        cacheCurrent.cacheImages = new Image[15];
        if (scratchRow == null || scratchRow.length < focusIndex * 11) {
            scratchRow = new int[focusIndex * 11];
        }
        cacheCurrent.fg = fg;
        cacheCurrent.bg = bg;
        int[] ramp = new int[8];
        int fr = fg >> 16 & 255;
        int fgG = fg >> 8 & 255;
        int fb = fg >> 0 & 255;
        int br = bg >> 16 & 255;
        int bgG = bg >> 8 & 255;
        int bb = bg >> 0 & 255;
        ramp[0] = bg;
        // blend the six intermediate shades between background and foreground
        for (int step = 1; step < 7; step++) {
            ramp[step] = br * (8 - step) + fr * step >> 3 << 16 | bgG * (8 - step) + fgG * step >> 3 << 8
                    | bb * (8 - step) + fb * step >> 3 << 0;
        }
        ramp[7] = fg;
        cacheCurrent.palette = ramp;
    }

    public Main(BrowserCanvas canvas, int width, int height, int x, int y, int padLeft, int padRight) {
        focusIndex = -1;
        glyphGap = -1;
        historyIndex = -1;
        historyMark = -1;
        nodeStack = new int[20];
        hitRegions = new Vector<>();
        trackPressY = -1;
        needsScroll = true;
        scrollTarget = -1;
        this.canvas = canvas;
        this.viewWidth = width;
        if (autoScrollbar) {
            scrollWidth = Math.max(6, canvas.getWidth() / 26);
        } else {
            scrollWidth = 6;
        }
        setViewHeight(height);
        this.viewX = x;
        this.viewY = y;
        this.leftPad = padLeft;
        this.rightPad = padRight;
        contentWidth = this.viewWidth - scrollWidth;
        if (charBuf == null) {
            charBuf = new char[512];
        }
    }

    public void setViewHeight(int h) {
        if (h != this.viewHeight) {
            this.viewHeight = h;
            cacheNext = this.viewHeight >> 3;
            cacheSize = this.viewHeight >> 2;
            pageStep = this.viewHeight - lineHeightFor(BrowserCanvas.textFont, false) - 4;
        }
    }

    public void setViewWidth(int w) {
        this.viewWidth = w;
        contentWidth = this.viewWidth - scrollWidth;
    }

    public void cancelLoads(boolean interrupted) {
        boolean stopped = false;
        if (pendingLoader != null && pendingLoader.state != 8) {
            pendingLoader.interrupted = interrupted;
            pendingLoader.finish();
            pendingLoader = null;
            stopped = true;
        }
        if (loader != null && loader.state != 8) {
            loader.interrupted = interrupted;
            loader.finish();
            stopped = true;
        }
        if (canvas != null) {
            collectGarbage();
            if (interrupted && stopped) {
                canvas.showError(new StringBuffer().append(getString(133)).append(" (Error: t").append(120).append(")").toString());
            }
            canvas.stopProgress();
        }
    }

    public void reloadCurrent() {
        if (loader == null) {
            return;
        }
        scrollMode = modeRestore;
        savedScroll = scrollY;
        anchorIndex = focusBlock;
        navigate(loader.url(), true, false, loader.baseUrl, loader.postData());
    }

    public void navigate(String url, boolean forceLoad, boolean recordable, String baseUrl, String postData) {
        if (actionCode(url) != -1 && actionCode(url) != 65) {
            scrollMode = modeReset;
        }
        if (url.equals("se:")) {
            url = new StringBuffer().append(url).append("?").toString();
            for (int k = 0; k < searchEngines.size(); k++) {
                String name = (String) ((Object[]) searchEngines.elementAt(k))[0];
                url = new StringBuffer().append(url).append(transformUrl(name, true, true)).append("=s&").toString();
            }
        } else {
            if (url.startsWith("setsrh:///")) {
                searchIndex = parseSuffixIndex(url);
                saveSettings();
                // the kept pages' search fields name the engine they were read with
                canvas.freeMemory(0);
                goBack(false);
                moveFocus(dirUp, cacheNext);
                return;
            }
            if (url.equals("sk:select")) {
                selectPending = true;
                url = new StringBuffer().append(url).append("?current=").append(transformUrl(skinName, true, true)).toString();
            }
        }
        updateHistoryEntry();
        boolean ok = false;
        for (int attempt = 0; attempt <= 3 && !(ok = tryNavigate(url, forceLoad, recordable, baseUrl, postData)) && canvas != null; attempt++) {
            canvas.freeMemory(attempt);
        }
        if (!ok) {
            throw new OutOfMemoryError();
        }
    }

    public boolean tryNavigate(String url, boolean forceLoad, boolean recordable, String baseUrl, String postData) {
        try {
            cancelLoads(false);
            if (useCacheRead) {
                canvas.cachePage(loader);
            }
            PageLoader found;
            if (useCacheRead && !forceLoad && postData == null && (found = canvas.cachedPage(url, url)) != null) {
                canvas.beginLoad();
                String current;
                if ((current = loader.currentUrl(true)) == null) {
                    current = "";
                }
                found.setUrl(url);
                loader = found;
                needsScroll = true;
                if (loader != null && history != null && !current.equals(url) && !skipSelect) {
                    for (int k = 0; k < history.size(); k++) {
                        if (historyUrl(k).equals(loader.currentUrl(true))) {
                            savedScroll = historyValue(1, k);
                            scrollY = savedScroll;
                            anchorIndex = historyValue(0, k);
                            break;
                        }
                        savedScroll = 0;
                        anchorIndex = -1;
                    }
                }
                recordHistory(true);
                repaintNeeded = true;
                refreshView();
                canvas.endLoad();
            } else {
                pendingLoader = new PageLoader(canvas, this, url, baseUrl, postData, 0);
                pendingLoader.recordable = recordable;
                pendingLoader.start(forceLoad);
            }
        } catch (OutOfMemoryError e) {
            return false;
        }
        return true;
    }

    public void recordHistory(boolean fromCache) {
        if (loader != null && loader.recordable && !loader.reloadPending && loader.cacheable() && !fromCache) {
            if (loader.entry != null && loader.url() != null) {
                if (recentPages == null) {
                    recentPages = new Vector<>(30);
                }
                int idx;
                if ((idx = recentPageIndex(loader.currentUrl(false))) == -1) {
                    idx = recentPageIndex(loader.url());
                }
                if (idx == -1) {
                    if (recentPages.size() >= 30) {
                        recentPages.removeElement(recentPages.firstElement());
                    }
                    recentPages.addElement(loader.entry);
                } else {
                    Object[] entry = (Object[]) recentPages.elementAt(idx);
                    recentPages.removeElementAt(idx);
                    recentPages.addElement(entry);
                }
            }
        }
        if (loader != null && !selectPending) {
            String url = loader.currentUrl(true);
            if (url != null && (loader == null || loader.kind != 2)) {
                if (history == null) {
                    history = new Vector<>(30);
                }
                if (historyMark != -1 && (historyMark < historyIndex || historyMark > historyIndex)) {
                    historyIndex = historyMark;
                } else if (historyMark == historyIndex) {
                    String cur;
                    if ((cur = historyUrl(historyIndex)) != null && url.equals(cur)) {
                        updateHistoryEntry();
                    } else if (!skipSelect) {
                        pushHistory(url);
                    }
                }
            }
        }
        selectPending = false;
        skipSelect = false;
    }

    // Entry layout: focus block (2 bytes), scroll offset (2 bytes), length (2 bytes), UTF-8 url.
    public void pushHistory(String url) {
        if (history == null) {
            history = new Vector<>(30);
        }
        historyIndex++;
        if (historyIndex >= 30 && history.size() > 0) {
            history.removeElementAt(0);
            historyIndex--;
        }
        char[] chars;
        byte[] bs = new byte[4 + encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true) + 2];
        writeShort((short) focusBlock, bs, 0);
        writeShort((short) scrollY, bs, 2);
        encodeUtf8(chars, 0, url.length(), bs, 6, false);
        writeShort((short) url.length(), bs, 4);
        if (historyIndex > -1 && historyIndex < history.size()) {
            history.setElementAt(bs, historyIndex);
        } else {
            history.addElement(bs);
        }
        int idx = history.size() - 1;
        while (idx > historyIndex) {
            history.removeElementAt(idx);
            idx--;
        }
        historyMark = historyIndex;
    }

    public void updateHistoryEntry() {
        if (loader != null
                && loader.kind != 2
                && !selectPending
                && history != null
                && historyIndex > -1 && historyIndex < history.size()) {
            String url;
            if ((url = loader.currentUrl(true)) == null) {
                return;
            }
            char[] chars;
            byte[] bs;
            if ((bs = new byte[4 + encodeUtf8(chars = url.toCharArray(), 0, url.length(), null, 6, true) + 2]).length >= 4) {
                writeShort((short) focusBlock, bs, 0);
                writeShort((short) scrollY, bs, 2);
                encodeUtf8(chars, 0, url.length(), bs, 6, false);
                writeShort((short) url.length(), bs, 4);
                history.setElementAt(bs, historyIndex);
            }
        }
    }

    public int recentPageIndex(String s) {
        if (recentPages == null || s == null || s.length() == 0) {
            return -1;
        }
        for (int k = 0; k < recentPages.size(); k++) {
            Object[] entry;
            String name = (String) (entry = (Object[]) recentPages.elementAt(k))[0];
            String host = (String) entry[3];
            String path = (String) entry[4];
            if (name != null && host != null) {
                if (!name.endsWith("/") && !host.startsWith("/")) {
                    name = new StringBuffer().append(name).append("/").toString();
                }
                name = new StringBuffer().append(name).append(host).toString();
            }
            if (s.equals(name) || s.equals(path)) {
                return k;
            }
        }
        return -1;
    }

    public boolean canGoBack() {
        if (history == null) {
            return false;
        } else if (!history.isEmpty()) {
            return historyIndex > 0;
        }
        return false;
    }

    public boolean hasNextPage() {
        if (history == null) {
            return false;
        } else if (!history.isEmpty()) {
            return historyIndex + 1 < history.size();
        }
        return false;
    }

    public void goBack(boolean transition) {
        String url = null;
        historyMark = historyIndex;
        if (loader != null && loader.url() != null && actionCode(loader.url()) >= 98
                && actionCode(loader.url()) <= 102) {
            url = actionString(97);
        } else if (loader != null && loader.kind == 2) {
            selectPending = true;
            url = historyUrl(historyIndex);
        } else if (history != null && history.size() > 0) {
            String cur = "";
            if (loader != null) {
                cur = loader.currentUrl(true);
            }
            if (!stripPrefix(cur).startsWith("sk:select")) {
                historyMark--;
            }
            url = historyUrl(historyMark);
        }
        skipSelect = true;
        canvas.backTransition = transition;
        if (url != null) {
            needsScroll = true;
            scrollMode = modeRestore;
            savedScroll = historyValue(1, historyMark);
            anchorIndex = historyValue(0, historyMark);
            navigate(url, false, false, null, null);
            return;
        }
        // before the first entry: the home page opens and the history stays where it was
        historyMark = historyIndex;
        navigate(homePage, false, false, null, null);
    }

    public void goForward() {
        if (!hasNextPage()) {
            return;
        }
        if (history != null) {
            historyMark = historyIndex;
            historyMark++;
            needsScroll = true;
            scrollMode = modeRestore;
            savedScroll = historyValue(1, historyMark);
            anchorIndex = historyValue(0, historyMark);
            skipSelect = true;
            navigate(historyUrl(historyMark), false, false, null, null);
        }
    }

    public String historyUrl(int idx) {
        try {
            if (history == null) {
                return null;
            }
            byte[] bs;
            if (idx <= -1 || idx >= history.size() || (bs = (byte[]) history.elementAt(idx)) == null) {
                return null;
            }
            return readString(bs, 4);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public int historyValue(int which, int idx) {
        try {
            byte[] bs = (byte[]) history.elementAt(idx);
            if (which == 0) {
                return readShort(bs, 0);
            } else if (which == 1) {
                return readShort(bs, 2);
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    public synchronized void onLoaderEvent(PageLoader page) {
        if (page == null) {
            return;
        }
        switch (page.state) {
            case 1:
                lastNavTime = System.currentTimeMillis();
                canvas.stopProgress();
                canvas.showProgress();
                canvas.startTimer();
                return;
            case 2:
                return;
            case 3:
                return;
            case 5:
                if (!page.nativeView) {
                    canvas.beginLoad();
                }
                collectGarbage();
                loader = page;
                recordHistory(false);
                focusIndex = -1;
                scrollY = 0;
                if (!page.nativeView && !page.isTransient) {
                    canvas.endLoad();
                    return;
                }
                break;
            case 6:
                return;
            case 8:
                canvas.stopProgress();
                if (page.contentHeight <= viewHeight) {
                    repaintNeeded = true;
                }
                if (actionCode(page.url()) != -1) {
                    applyScrollCheck();
                }
                switch (actionCode(page.url())) {
                    case 66:
                    case 68:
                        viewHeight = Math.min(page.contentHeight, canvas.getHeight() - 4 - canvas.statusHeight);
                        viewY = canvas.getHeight() - viewHeight - 2 - canvas.statusHeight;
                        viewWidth = page.contentWidth + leftPad + rightPad;
                        if (page.contentHeight > viewHeight) {
                            viewWidth += scrollWidth;
                        }
                        viewWidth = Math.min(viewWidth, canvas.getWidth() - 2);
                        viewX = 0;
                        repaintNeeded = false;
                        page.layout();
                        break;
                    case 67:
                        viewHeight = Math.min(page.contentHeight, canvas.getHeight() - 4 - canvas.statusHeight);
                        viewY = Math.min(canvas.pageView.viewY + canvas.pageView.viewHeight - 14 - viewHeight, canvas.getHeight() - viewHeight - 2 - canvas.statusHeight);
                        viewY = Math.max(viewY, 2);
                        viewWidth = page.contentWidth + leftPad + rightPad;
                        if (page.contentHeight > viewHeight) {
                            viewWidth += scrollWidth;
                        }
                        viewWidth = Math.min(viewWidth, canvas.getWidth() - 4);
                        viewX = Math.min(viewX, canvas.getWidth() - viewWidth - 10);
                        viewX = Math.max(viewX, 2);
                        repaintNeeded = true;
                        break;
                    case 70:
                        viewWidth = Math.max(64, page.contentWidth + leftPad + rightPad);
                        viewHeight = page.contentHeight;
                        viewX = canvas.getWidth() - viewWidth >> 1;
                        viewY = canvas.getHeight() - viewHeight >> 1;
                        repaintNeeded = true;
                        break;
                    default:
                        break;
                }
                if (!page.nativeView && page.isTransient) {
                    canvas.endLoad();
                }
                canvas.repaint();
                return;
            case 9:
                if (canvas != null) {
                    canvas.showError(getString(64));
                    return;
                }
                break;
            case 10: {
                if (canvas != null) {
                    canvas.stopProgress();
                }
                repaintNeeded = true;
                canvas.repaintView();
                if (canvas != null) {
                    canvas.repaint();
                }
                break;
            }
            default:
                break;
        }
    }

    public void refreshView() {
        if (canvas != null) {
            canvas.stopProgress();
        }
        applyScrollCheck();
        if (anchorIndex == -1) {
            setFocus(-1);
        }
        anchorIndex = -1;
        if (loader != null && loader.scrollRestorable) {
            needsScroll = true;
        }
        paintCached = false;
        if (canvas != null) {
            canvas.repaint();
        }
        if (loader != null && loader.reloadPending) {
            navigate(loader.url(), true, loader.recordable, loader.referrer, loader.postData());
        }
    }

    public void applyScrollCheck() {
        if (loader == null || loader.blockStarts == null || anchorIndex <= -1 || anchorIndex >= loader.blockStarts.length || scrollMode == modeAnchor) {
            return;
        }
        setFocus(loader.blockStarts[anchorIndex]);
    }

    public boolean isLoading() {
        if (pendingLoader != null && (pendingLoader.state == 1 || pendingLoader.state == 2 || pendingLoader.state == 3 || pendingLoader.state == 5 || pendingLoader.state == 6)) {
            return true;
        }
        return false;
    }

    public void scrollToTop() {
        needsScroll = false;
        if (canvas == null || loader == null || loader.contentHeight <= viewHeight) {
            return;
        }
        scrollY = 0;
        setFocus(firstVisibleIndex());
        canvas.repaintView();
    }

    public void scrollToBottom() {
        needsScroll = false;
        if (loader == null || canvas == null || loader.contentHeight <= viewHeight) {
            return;
        }
        scrollY = viewHeight - loader.contentHeight;
        setFocus(firstVisibleIndex());
        canvas.repaintView();
    }

    public void scrollToLine(int line) {
        needsScroll = false;
        if (loader == null || canvas == null || loader.contentHeight <= viewHeight || loader.lineBottoms == null || line <= 0 || line > loader.lineCount) {
            return;
        }
        if (!loader.isLineShown(line)) {
            loader.setLineShown(line, true);
        }
        scrollY = -loader.lineBottoms[line - 1];
        setFocus(firstVisibleIndex());
        canvas.repaintView();
    }

    public boolean scrollBy(int dir, int amount, boolean repaint) {
        int oldScroll = scrollY;
        needsScroll = false;
        anchorIndex = -2;
        if (loader != null) {
            int size;
            if ((size = loader.contentHeight) < viewHeight) {
                return false;
            }
            if (dir == dirUp) {
                if (scrollY == 0) {
                    return false;
                } else if (scrollY + amount <= 0) {
                    scrollY += amount;
                } else {
                    scrollY = 0;
                }
            } else if (scrollY == viewHeight - size) {
                return false;
            } else if (Math.abs(scrollY) + viewHeight + amount < size) {
                scrollY -= amount;
            } else {
                scrollY = viewHeight - size;
            }
        }
        if (trackPressY >= 0) {
            // stop track paging once the thumb has reached the pressed point
            int thumbTop = canvas.viewTop + thumbPos;
            if (trackPressY > thumbTop && dir == dirUp || trackPressY < thumbTop + thumbLen && dir == dirDown) {
                trackPressY = -1;
                canvas.stopKeyRepeat();
                thumbDragging = true;
            }
        }
        hitActive = false;
        if (!isLineVisible(focusIndex)) {
            setFocus(-2);
        }
        if (repaint) {
            canvas.repaintView();
        }
        if (oldScroll != scrollY) {
            return true;
        }
        return false;
    }

    public boolean isLineVisible(int idx) {
        if (loader == null || loader.markup == null || loader.lineHeights == null || loader.lineBottoms == null || loader.lineStarts == null || idx < 0 || idx > loader.markup.length) {
            return false;
        }
        int line = loader.lineAt(idx);
        if (!loader.isLineShown(line)) {
            return false;
        }
        if (loader.markup[idx] == 76 || loader.markup[idx] == 87 || loader.markup[idx] == 94 || loader.markup[idx] == 80 || loader.markup[idx] == 109 || loader.markup[idx] == 90) {
            int next = idx + readShort(loader.markup, idx + 1) + 2;
            if (line < loader.lineCount && next == loader.lineStarts[line + 1] - 1) {
                line++;
            }
        }
        if (line == -1) {
            return false;
        }
        int nodeH = nodeHeight(idx);
        int top = loader.lineBottoms[line] - loader.lineHeights[line];
        int abs = Math.abs(scrollY);
        int bottom;
        if ((bottom = top + nodeH) > abs && top < abs + viewHeight) {
            return true;
        }
        return false;
    }

    public void setFocus(int idx) {
        // page views keep the previous focus in glyphGap
        glyphGap = focusIndex;
        focusIndex = idx;
        if (loader != null) {
            focusBlock = loader.blockOf(focusIndex);
        }
    }

    public int firstVisibleIndex() {
        if (loader == null || loader.lineStarts == null) {
            return -1;
        }
        int line;
        if ((line = loader.lineAtScroll(scrollY)) >= loader.lineStarts.length || line < 0) {
            return -1;
        }
        if (loader.lineBottoms[line] - loader.lineHeights[line] < -scrollY && ++line >= loader.lineStarts.length) {
            return -1;
        }
        return loader.nextFocusable(loader.lineStarts[line] - 1, loader.wrapFocus, true);
    }

    public void repaintSelection(boolean whole) {
        if (loader == null || loader.lineHeights == null || loader.lineBottoms == null) {
            return;
        }
        if (whole) {
            canvas.repaintView();
            return;
        }
        synchronized (this) {
            int a = loader.blockOf(focusIndex);
            int b = loader.blockOf(glyphGap);
            int min = Math.min(loader.blockTop(a), loader.blockTop(b));
            int max = Math.max(loader.blockBottom(a), loader.blockBottom(b));
            if (min >= 0 && max >= 0) {
                int pad = loader.printable ? 0 : 3;
                int top = loader.lineBottoms[min] - loader.lineHeights[min] - pad;
                int bottom = loader.lineBottoms[max] + pad;
                canvas.repaintRect(viewX, viewY + top + scrollY, viewWidth - (scrollbarOn ? scrollWidth : 0), bottom - top);
            } else {
                canvas.repaintView();
            }
        }
    }

    public int nodeHeight(int idx) {
        if (idx < 0 || idx >= loader.markup.length) {
            return -1;
        }
        if (loader.markup[idx] != 76 && loader.markup[idx] != 87 && loader.markup[idx] != 94 && loader.markup[idx] != 109 && loader.markup[idx] != 90) {
            int line;
            if ((line = loader.lineAt(idx)) < 0 || line > loader.lineCount) {
                return -1;
            }
            return loader.lineHeights[line];
        }
        int block;
        if ((block = loader.blockOf(idx)) < 0 || block >= loader.blockStarts.length) {
            return -1;
        }
        return loader.lineBottoms[loader.blockLastLine[block]] - loader.lineBottoms[loader.blockFirstLine[block]] + loader.lineHeights[loader.blockFirstLine[block]];
    }

    public int controlOffset() {
        if (loader.blockType(focusIndex) == 90) {
            return 19;
        }
        return 0;
    }

    // Draws one layout line; the highlight pass only paints the focused element's decorations.
    public void paintLine(Graphics graphics, int line, int x, int y, boolean highlight, boolean drawFrames) {
        if (loader == null || loader.markup == null || loader.lineStarts == null) {
            return;
        }
        if (canvas.hintTask != null && canvas.hintTask.focus != focusIndex) {
            canvas.hintTask.cancel();
            canvas.hintTask = null;
            canvas.hintShown = false;
        }
        int startX = x;
        FontSpec style = null;
        int idx = loader.lineStarts[line];
        if (!highlight && !loader.nativeView) {
            fillRow(16777215, graphics, x, y, line);
        }
        int lineX = x + (leftPad + loader.lineIndents[line]);
        do {
            char c = (char) loader.markup[idx];
            idx++;
            if (focusBlock >= 0 && focusBlock < loader.blockStarts.length && idx >= loader.blockStarts[focusBlock]
                    && idx <= loader.blockEnds[focusBlock]) {
                cursorHit = true;
                hitActive = true;
            } else {
                hitActive = false;
            }
            switch (c) {
                case '%':
                case 'c':
                case 'i':
                case 'p':
                case 'r':
                case 's':
                case 'u':
                case 'x': {
                    int fieldIdx = readShort(loader.markup, idx);
                    idx += 2;
                    FormItem field;
                    (field = loader.fields[fieldIdx]).focused = hitActive;
                    if (c == '%') {
                        lineX += 2;
                    }
                    if (highlight) {
                        if (hitActive && drawFrames) {
                            if (c == 'i') {
                                iconHinted = true;
                            } else {
                                drawBorder(graphics, lineX + 2, y + 2 + field.verticalOffset, field.getWidth(true) - 4, field.getHeight() - 4, 0);
                            }
                        }
                    } else {
                        field.paint(graphics, lineX, y, loader.lineHeights[line]);
                    }
                    nodeStack[++nodeDepth] = loader.blockStarts[field.position];
                    if (c == 'i') {
                        // image inputs are framed by the following image record
                        focusedField = field;
                        break;
                    }
                    addHitRegion(lineX, y, field.getWidth(false), field.getHeight(), highlight);
                    nodeDepth--;
                    lineX += field.getWidth(false);
                    hitActive = false;
                    break;
                }
                case 'D':
                    if (!highlight && !loader.nativeView) {
                        fillRow(PageLoader.colorOf(readShort(loader.markup, idx)), graphics, viewX, y, line);
                    }
                    idx += 2;
                    break;
                case 'E':
                    hitActive = false;
                    nodeDepth--;
                    if (nodeDepth < -1) {
                        nodeDepth = -1;
                    }
                    break;
                case 'F':
                    idx += readShort(loader.markup, idx) + 2 + 1;
                    break;
                case 'I':
                case 'K': {
                    idx += 2;
                    idx += 2;
                    int imgIdx = readShort(loader.markup, idx);
                    idx += 2;
                    byte flags = loader.markup[idx];
                    idx++;
                    if (c == 'I') {
                        int len = readShort(loader.markup, idx);
                        idx += 2;
                        int end = idx + len;
                        int extra = readInt(loader.markup, end);
                        end += 4;
                        idx = end + extra;
                    }
                    Image image;
                    if ((image = loader.imageAt(imgIdx)) == null) {
                        break;
                    }
                    if ((flags & 1) != 0) {
                        lineX = startX + (contentWidth - image.getWidth() >> 1);
                    } else if ((flags & 2) != 0) {
                        lineX -= leftPad;
                    }
                    if ((flags & 4) != 0 ? hitActive : (flags & 8) != 0 && !hitActive) {
                        break;
                    }
                    if ((flags & 16) != 0) {
                        lineX = startX + viewWidth - image.getWidth();
                    } else if ((flags & 32) != 0) {
                        lineX = startX + leftPad;
                    }
                    int imgY = y + (loader.lineHeights[line] - image.getHeight() >> 1);
                    if (highlight && !loader.printable) {
                        if (hitActive && drawFrames || drawFrames && iconHinted) {
                            drawBorder(graphics, lineX - 1, imgY - 1, image.getWidth() + 2, image.getHeight() + 2, controlOffset());
                            iconHinted = false;
                            if (canvas.hintTask == null && loader.blockType(focusIndex) == 90) {
                                canvas.hintTask = new ActionTask(canvas, 13);
                                canvas.hintTask.focus = focusIndex;
                                canvas.hintShown = true;
                                canvas.timer.schedule(canvas.hintTask, 2500);
                            }
                            if (canvas.hintShown && !canvas.hintDismissed && loader.blockType(focusIndex) == 90) {
                                try {
                                    String hint = getString(130);
                                    String link;
                                    String host = (link = loader.linkAt(focusIndex)).substring(0, link.indexOf(0));
                                    int boxW = stringWidth(BrowserCanvas.hintFont, hint, true);
                                    int w2;
                                    if ((w2 = stringWidth(BrowserCanvas.hintFont, host, true)) > boxW) {
                                        boxW = w2;
                                    }
                                    int bx = lineX + image.getWidth() - boxW;
                                    int by = imgY + image.getHeight() - (lineHeightFor(BrowserCanvas.hintFont, true) << 1);
                                    int mid = bx + lineX + image.getWidth() >> 1;
                                    int savedColor = graphics.getColor();
                                    int bg1 = palette[35];
                                    int bg2 = palette[36];
                                    if (bg1 == bg2) {
                                        bg1 = 16777215;
                                        bg2 = 0;
                                    }
                                    graphics.setColor(bg1);
                                    graphics.fillRect(bx, by, boxW + 1, (lineHeightFor(BrowserCanvas.hintFont, true) << 1) + 1);
                                    graphics.setColor(bg2);
                                    drawString(graphics, BrowserCanvas.hintFont, hint, mid, by, 17, 11277844, true);
                                    drawString(graphics, BrowserCanvas.hintFont, host, mid, by + lineHeightFor(BrowserCanvas.hintFont, true), 17, 11277844, true);
                                    graphics.setColor(savedColor);
                                } catch (Throwable ignored) {}
                            }
                        }
                    } else if (image != null) {
                        graphics.drawImage(image, lineX, imgY, 20);
                    }
                    if (focusedField != null) {
                        hitActive = false;
                        addHitRegion(lineX, imgY, focusedField.getWidth(false), focusedField.getHeight(), highlight);
                        nodeDepth--;
                        focusedField = null;
                    } else if (!loader.printable) {
                        addHitRegion(lineX, imgY, image.getWidth(), image.getHeight(), highlight);
                    }
                    lineX += image.getWidth();
                    break;
                }
                case 'J': {
                    int w = readShort(loader.markup, idx);
                    idx += 2;
                    int h = readShort(loader.markup, idx);
                    idx += 2;
                    if (w > 38 || h > 38) {
                        lineX = startX + (contentWidth - w >> 1);
                    }
                    graphics.setColor(palette[25]);
                    graphics.drawRect(lineX, y, w - 1, h - 1);
                    if (highlight && !loader.printable && (hitActive && drawFrames || drawFrames && iconHinted)) {
                        drawBorder(graphics, lineX - 1, y - 1, w + 2, h + 2, controlOffset());
                        iconHinted = false;
                    }
                    if (focusedField != null) {
                        hitActive = false;
                        addHitRegion(lineX, y, focusedField.getWidth(false), focusedField.getHeight(), highlight);
                        nodeDepth--;
                        focusedField = null;
                    } else if (!loader.printable) {
                        addHitRegion(lineX, y, w, h, highlight);
                    }
                    lineX += w;
                    break;
                }
                case 'L':
                case 'P':
                case 'W':
                case 'Z':
                case '^':
                case 'm':
                    nodeStack[++nodeDepth] = idx - 1;
                    if (loader.printable) {
                        addHitRegion(lineX - leftPad, y, viewWidth, loader.lineHeights[line], highlight);
                        if (hitActive) {
                            if (loader.nativeView) {
                                int rx = lineX - leftPad;
                                int rw = viewWidth;
                                if (scrollbarOn) {
                                    rw -= scrollWidth;
                                }
                                drawGradient(graphics, rx, y, rw, loader.lineHeights[line], palette[7], palette[8]);
                            } else {
                                fillRow(loader.highlightColor, graphics, lineX - leftPad, y, line);
                            }
                        }
                    }
                    idx += readShort(loader.markup, idx) + 2;
                    break;
                case 'O':
                    idx += 2;
                    break;
                case 'R': {
                    int rule = PageLoader.colorOf(readShort(loader.markup, idx));
                    idx += 2;
                    graphics.setColor(rule);
                    graphics.drawLine(lineX, y + 1, (scrollbarOn ? viewWidth - scrollWidth - 2 : viewWidth - 2) + 0, y + 1);
                    break;
                }
                case 'T': {
                    int textW = loader.markup[idx] & 255;
                    idx++;
                    int len = readShort(loader.markup, idx);
                    idx += 2;
                    int nChars = decodeUtf8(loader.markup, idx, len, charBuf, 0);
                    idx += len;
                    if (style != null && style.font != null) {
                        graphics.setFont(style.font);
                        graphics.setColor(style.color);
                        int lineH = lineHeightFor(style.font, loader.nativeFonts);
                        if (textW >= 255) {
                            textW = charsWidth(style.font, charBuf, 0, nChars, loader.nativeFonts);
                        }
                            int textY = y + (loader.lineHeights[line] - lineH >> 1);
                        if (highlight == hitActive && !drawFrames || loader.printable) {
                            int savedBg = colorSave;
                            if (hitActive) {
                                if (!loader.printable) {
                                    if (loader.blockType(focusIndex) == 80) {
                                        colorSave = palette[11];
                                        graphics.setColor(palette[11]);
                                        graphics.fillRect(lineX - 1, textY, textW + 2, lineH);
                                        graphics.setColor(palette[12]);
                                    } else {
                                        colorSave = palette[10];
                                        graphics.setColor(palette[10]);
                                        graphics.fillRect(lineX - 1, textY, textW + 2, lineH);
                                        graphics.setColor(palette[12]);
                                    }
                                } else {
                                    graphics.setColor(loader.highlightTextColor);
                                }
                            }
                            if (useFontCache && !loader.nativeFonts) {
                                Main glyph = fontFor(style.font);
                                int tx = lineX;
                                glyph.buildCache(graphics.getColor(), colorSave);
                                for (int p = 0; p < nChars; p++) {
                                    tx += glyph.drawGlyph(graphics, charBuf[p], tx, textY);
                                }
                            } else if (useDrawString) {
                                graphics.drawString(new String(charBuf, 0, nChars), lineX, textY + fontAscent, 20);
                            } else {
                                graphics.drawChars(charBuf, 0, nChars, lineX, textY + fontAscent, 20);
                            }
                            if (hitActive) {
                                colorSave = savedBg;
                            }
                        }
                        if (!loader.printable) {
                            addHitRegion(lineX, textY, textW, lineH, highlight);
                        }
                        lineX += textW;
                        }
                    break;
                }
                case 'Y': {
                    int styleIdx = loader.markup[idx] & 255;
                    style = loader.styles[styleIdx];
                    idx++;
                    break;
                }
                case 'h':
                    idx += 2;
                    break;
                case 'y': {
                    int styleIdx = readShort(loader.markup, idx);
                    style = loader.styles[styleIdx];
                    idx += 2;
                    break;
                }
                case 'z':
                    lineX += readShort(loader.markup, idx);
                    idx += 2;
                    break;
                default:
                    break;
            }
        } while (loader != null && loader.lineStarts != null && idx < loader.lineStarts[line + 1]);
    }

    public void fillRow(int color, Graphics graphics, int x, int y, int line) {
        int width = viewWidth;
        if (scrollbarOn) {
            width -= scrollWidth;
        }
        int h = Math.min(loader.lineHeights[line], graphics.getClipY() + graphics.getClipHeight() - y);
        colorSave = color;
        graphics.setColor(color);
        graphics.fillRect(x, y, width, h);
    }

    public void addHitRegion(int x, int y, int w, int h, boolean highlight) {
        int depth = nodeDepth;
        int found;
        // the innermost enclosing node that is not a plain link or image link
        while (true) {
            if (depth < 0) {
                found = -1;
                break;
            }
            int node = nodeStack[depth];
            if (depth == 0 || loader.blockType(node) != 80 && loader.blockType(node) != 90) {
                found = node;
                break;
            }
            depth--;
        }
        if (found != -1 && !highlight && canvas.hasPointerEvents()) {
            hitRegions.addElement(new Bounds(x, y, w, h, found));
        }
    }

    public void paint(Graphics graphics) {
        if (canvas.sliding) {
            repaintNeeded = true;
            viewX = canvas.slideOffset;
            if (!canvas.backTransition) {
                viewX -= canvas.getWidth();
            }
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int clipBottom = clipY + clipHeight;
        try {
            render: {
                int x1 = Math.max(clipX, viewX);
                int y1 = Math.max(viewY, clipY);
                int x2 = Math.min(clipRight, viewWidth + viewX);
                int y2 = Math.min(clipBottom, viewHeight + viewY);
                if (x1 >= x2 || y1 >= y2) {
                    break render;
                }
                graphics.setClip(x1, y1, x2 - x1, y2 - y1);

                if (loader != null && graphics != null && repaintNeeded && !loader.keepBackground
                        || loader == null && graphics != null && repaintNeeded) {
                    int bgX = graphics.getClipX();
                    int bgY = graphics.getClipY();
                    int bgW = graphics.getClipWidth();
                    int bgH = graphics.getClipHeight();
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    int savedColor = graphics.getColor();
                    graphics.setColor(16777215);
                    graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
                    graphics.setColor(savedColor);
                    graphics.setClip(bgX, bgY, bgW, bgH);
                    paintCached = false;
                }
                repaintNeeded = false;
                if (needsScroll && scrollTarget > 1 && loader != null && loader.contentHeight > viewHeight
                        && (scrollMode == modeAnchor && jumpToAnchors || scrollMode == modeTarget)) {
                    if (!loader.isLineShown(scrollTarget)) {
                        loader.setLineShown(scrollTarget, true);
                    }
                    if (loader.lineBottoms[scrollTarget - 1] > loader.contentHeight - viewHeight) {
                        scrollY = viewHeight - loader.contentHeight;
                    } else {
                        scrollY = -loader.lineBottoms[scrollTarget - 1];
                    }
                    needsScroll = false;
                    scrollTarget = -1;
                    focusIndex = -1;
                    anchorIndex = -2;
                } else if (needsScroll && !bigScreenFlag && scrollMode == modeRestore && loader != null && loader.blockStarts != null) {
                    scrollY = savedScroll;
                    needsScroll = false;
                }
                if (!canvas.hideScrollbar) {
                    if (loader != null && loader.contentHeight > viewHeight && loader.contentHeight > 0) {
                        scrollbarOn = true;
                        int color = graphics.getColor();
                        int sbClipX = graphics.getClipX();
                        int sbClipY = graphics.getClipY();
                        int vh = viewHeight;
                        int sbX = Math.max(sbClipX, viewWidth + viewX - scrollWidth);
                        int sbY = Math.max(sbClipY, viewY);
                        int inner = vh - 2;
                        int thumbMin = Math.max((1024 * vh / loader.contentHeight * inner >> 10) + 3,
                                autoScrollbar ? viewHeight >> 3 : 0);
                        int thumbOff;
                        if (Math.abs(scrollY) + viewHeight >= loader.contentHeight) {
                            thumbOff = inner - thumbMin + 1;
                        } else {
                            thumbOff = Math.min(1024 * Math.abs(scrollY) / (loader.contentHeight - vh) * (vh - thumbMin) >> 10,
                                    inner - thumbMin + 1);
                        }
                        graphics.setColor(palette[16]);
                        graphics.drawLine(sbX, sbY, sbX, sbY + vh - 1);
                        graphics.drawLine(sbX + scrollWidth - 1, sbY, sbX + scrollWidth - 1, sbY + vh - 1);
                        int[] shades = new int[]{0, 0, 0, 0};
                        shades[0] = palette[21];
                        shades[1] = palette[22];
                        shades[2] = palette[23];
                        shades[3] = palette[24];
                        for (int s = 0; s < 4; s++) {
                            graphics.setColor(shades[s]);
                            graphics.drawLine(sbX + 1 + s, sbY, sbX + 1 + s, sbY + vh - 1);
                        }
                        graphics.fillRect(sbX + 1 + 4, sbY, scrollWidth - 6, vh);
                        int tx = sbX + 1;
                        int ty1 = thumbOff + viewY;
                        int tx2 = tx + scrollWidth - 3;
                        int ty2 = thumbOff + viewY + Math.max(thumbMin, 4);
                        graphics.setColor(palette[16]);
                        graphics.drawLine(tx - 1, ty1, tx2 + 1 + 0, ty1);
                        graphics.drawLine(tx - 1, ty2, tx2 + 1, ty2);
                        graphics.setColor(palette[17]);
                        graphics.drawLine(tx, ty1 + 1, tx, ty2 - 1);
                        graphics.drawLine(tx, ty1 + 1, tx2 + 0, ty1 + 1);
                        graphics.setColor(palette[18]);
                        graphics.drawLine(tx + 1, ty2 - 1, tx2 + 0, ty2 - 1);
                        graphics.drawLine(tx2, ty2 - 1, tx2, ty1 + 2);
                        graphics.setColor(palette[19]);
                        graphics.fillRect(tx + 1, ty1 + 2, tx2 - tx - 1, ty2 - ty1 - 3);
                        graphics.setColor(palette[20]);
                        graphics.drawLine(tx2 - 1, ty1 + 3, tx2 - 1, ty2 - 2);
                        graphics.setColor(color);
                        thumbLen = thumbMin;
                        thumbPos = thumbOff;
                    } else {
                        scrollbarOn = false;
                    }
                }

                if (loader != null && (loader.nativeView || actionCode(loader.originalUrl()) == 70)) {
                    paintCached = false;
                } else if (!fixedMemory && paintCached && cachedScroll == scrollY && cachedFocus == focusIndex) {
                    paintCached = true;
                } else {
                    paintCached = false;
                }
                cursorHit = false;
                int startNode = 0;
                if (loader == null || loader.markup == null || loader.lineHeights == null || loader.lineBottoms == null || graphics == null || loader.lineCount <= 0 || paintCached) {
                    break render;
                }
                int cx = graphics.getClipX();
                int cy = graphics.getClipY();
                int cw = graphics.getClipWidth();
                int ch = graphics.getClipHeight();
                if (loader.contentHeight > viewHeight) {
                    int scrollLeft = viewWidth - scrollWidth;
                    // keep the content from painting over the scrollbar
                    if (cx + cw >= scrollLeft && cy + ch >= 0 && scrollLeft + scrollWidth >= cx && 0 + viewHeight >= cy) {
                        cw = viewX + viewWidth - cx - scrollWidth;
                    }
                    if (scrollY > 0) {
                        scrollY = 0;
                    } else if (scrollY < viewHeight - loader.contentHeight) {
                        scrollY = viewHeight - loader.contentHeight;
                    }
                }
                int firstLine = loader.lineAtScroll(scrollY - (cy - viewY));
                int lastLine = loader.lineAtScroll(scrollY - (cy - viewY) - ch);
                if (firstLine == -1) {
                    break render;
                }
                if (lastLine == -1) {
                    lastLine = loader.lineCount;
                }
                int rowY = startNode + scrollY;
                if (firstLine > 0) {
                    rowY += loader.lineBottoms[firstLine - 1];
                }
                hitRegions.removeAllElements();
                nodeDepth = -1;
                if (focusIndex == -1) {
                    setFocus(firstVisibleIndex());
                }
                graphics.setClip(cx, cy, cw, ch);
                int yy = rowY + viewY;
                for (int line = firstLine; line <= lastLine; line++) {
                    if (loader.isLineShown(line)) {
                        paintLine(graphics, line, viewX, yy, false, false);
                        yy += loader.lineHeights[line];
                    }
                }
                if (yy < ch + cy) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, yy, viewWidth, ch + cy - yy);
                }
                if (yy > viewHeight) {
                    if (!canvas.sliding) {
                        paintCached = true;
                    }
                    cachedScroll = scrollY;
                    cachedFocus = focusIndex;
                }
                if (loader.printable || focusBlock == -1) {
                    break render;
                }
                int hlFirst = Math.max(firstLine, loader.blockFirstLine[focusBlock]);
                int hlLast = Math.min(lastLine, loader.blockLastLine[focusBlock]);
                int hlTop = scrollY + viewY;
                if (hlFirst > 0) {
                    hlTop += loader.lineBottoms[hlFirst - 1];
                }
                int frameY = hlTop;
                for (int line = hlFirst; line <= hlLast; line++) {
                    if (loader.isLineShown(line)) {
                        paintLine(graphics, line, viewX, frameY, true, true);
                        frameY += loader.lineHeights[line];
                    }
                }
                int textY = hlTop;
                for (int line = hlFirst; line <= hlLast; line++) {
                    if (loader.isLineShown(line)) {
                        paintLine(graphics, line, viewX, textY, true, false);
                        textY += loader.lineHeights[line];
                    }
                }
            }
        } catch (Throwable e) {
            try {
                if (e instanceof OutOfMemoryError) {
                    throw new OutOfMemoryError("OOM error in Window#paint.");
                }
            } finally {
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void scrollBurst(int dir, int amount) {
        if (slowRepaint) {
            scrollBy(dir, amount / 6, true);
            canvas.serviceRepaints();
            scrollBy(dir, amount / 3, true);
            canvas.serviceRepaints();
            scrollBy(dir, amount / 6, true);
            canvas.serviceRepaints();
            scrollBy(dir, amount / 6, true);
            canvas.serviceRepaints();
            scrollBy(dir, amount / 12, true);
            canvas.serviceRepaints();
            scrollBy(dir, amount / 12, true);
            canvas.serviceRepaints();
            return;
        }
        scrollBy(dir, amount >> 2, true);
        canvas.serviceRepaints();
        scrollBy(dir, amount / 3, true);
        canvas.serviceRepaints();
        scrollBy(dir, amount / 3, true);
        canvas.serviceRepaints();
        scrollBy(dir, amount / 12, true);
        canvas.serviceRepaints();
    }

    public void handleKey(int key, int heldMs) {
        int held = heldMs > 0 ? 1 : 0;
        try {
            int longPress = heldMs > longPressMs && loader != null && !loader.wrapFocus ? 1 : 0;
            if (canvas.shortcutMode) {
                canvas.shortcutMode = false;
                int menuKey = 0;
                switch (key) {
                    case Canvas.KEY_POUND:
                        goForward();
                        break;
                    case Canvas.KEY_NUM0:
                        canvas.navigate(actionString(84));
                        break;
                    case Canvas.KEY_NUM1:
                        canvas.openUrlInput(null);
                        break;
                    case Canvas.KEY_NUM2:
                        canvas.navigate(homePage);
                        break;
                    case Canvas.KEY_NUM3:
                        canvas.navigate(actionString(97));
                        break;
                    case Canvas.KEY_NUM4: {
                        int abs = Math.abs(scrollY);
                        if (loader != null && loader.lineBottoms != null) {
                            int mark = loader.markLine;
                            if (abs == loader.contentHeight - viewHeight) {
                                scrollToTop();
                                break;
                            }
                            if (mark > 0 && abs >= loader.lineBottoms[mark - 1]) {
                                scrollToBottom();
                                break;
                            }
                            if (mark > 0 && abs >= 0) {
                                scrollToLine(mark);
                                break;
                            }
                            if (mark <= 0 && abs >= 0) {
                                scrollToBottom();
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_NUM5:
                        canvas.navigate(actionString(87));
                        break;
                    case Canvas.KEY_NUM6:
                        if (loader != null && !canvas.pageView.loader.isSpecialPage()) {
                            canvas.navigate(actionString(90));
                        }
                        break;
                    case Canvas.KEY_NUM7:
                        if (loader != null && !canvas.pageView.loader.isSpecialPage()) {
                            canvas.navigate(actionString(77));
                        }
                        break;
                    case Canvas.KEY_NUM8:
                        canvas.navigate(actionString(73));
                        break;
                    default:
                        menuKey = 1;
                        break;
                }
                if (menuKey == 0) {
                    return;
                }
            }
            // digits go to the focused text field
            if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && (loader.blockType(focusIndex) == 120 || loader.blockType(focusIndex) == 112)) {
                key = Canvas.FIRE;
            }
            switch (key) {
                case Canvas.UP:
                    if (scrollY == 0) {
                        longPress = 0;
                    }
                    if (longPress != 0) {
                        scrollBy(dirUp, cacheNext, true);
                        return;
                    }
                    moveFocus(dirUp, cacheSize);
                    return;
                case Canvas.LEFT:
                    if (held == 0 && smoothScrolling) {
                        scrollBurst(dirUp, pageStep);
                        return;
                    }
                    scrollBy(dirUp, pageStep, true);
                    return;
                case Canvas.RIGHT:
                    if (held == 0 && smoothScrolling) {
                        scrollBurst(dirDown, pageStep);
                        return;
                    }
                    scrollBy(dirDown, pageStep, true);
                    return;
                case Canvas.DOWN:
                    if (loader != null && loader.contentHeight <= Math.abs(scrollY) + viewHeight) {
                        longPress = 0;
                    }
                    if (longPress != 0) {
                        scrollBy(dirDown, cacheNext, true);
                        return;
                    }
                    moveFocus(dirDown, cacheSize);
                    return;
                case Canvas.FIRE: {
                    if (loader == null) {
                        return;
                    }
                    int type = loader.blockType(focusIndex);
                    if (focusIndex < 0) {
                        return;
                    }
                    cancelLoads(false);
                    if (type == 76 || type == 90) {
                        String s = loader.linkAt(focusIndex);
                        if (type == 90) {
                            s = s.substring(s.indexOf(0) + 1);
                        }
                        String postData = null;
                        if (s != null) {
                            if (stripPrefix(s).startsWith("javascript:")) {
                                postData = PageLoader.formData(loader.fields, null);
                            }
                            if (canvas != null) {
                                canvas.pendingGo = selectKeyGo && key == Canvas.FIRE && actionCode(s) == 81;
                            }
                            if (s.startsWith("#")) {
                                updateHistoryEntry();
                                scrollToLine(loader.anchorLine(s.substring(1)));
                                pushHistory(loader.url());
                                return;
                            }
                            if (s.startsWith("0/togglefold:")) {
                                int parsed = Integer.parseInt(s.substring(13));
                                int line = loader.foldLines[parsed];
                                loader.setLineShown(line, !loader.isLineShown(line));
                                canvas.refresh();
                                return;
                            }
                            canvas.navigate(s, loader.baseUrl, postData);
                            return;
                        }
                        return;
                    }
                    if (type == 87) {
                        String s;
                        if ((s = loader.linkAt(focusIndex)) != null) {
                            canvas.pendingText = s;
                            navigate(actionString(104), false, false, null, null);
                            return;
                        }
                        return;
                    } else if (type == 94) {
                        String s;
                        if ((s = loader.linkAt(focusIndex)) != null) {
                            canvas.pendingText = s;
                            ActionTask task = new ActionTask(canvas, 7);
                            new Thread(task).start();
                            return;
                        }
                        return;
                    } else if (type == 80) {
                        String s;
                        if ((s = loader.linkAt(focusIndex)) != null) {
                            canvas.pendingText = s;
                            navigate(actionString(104), false, false, null, null);
                            return;
                        }
                        return;
                    } else if (type == 109) {
                        String s;
                        if ((s = loader.linkAt(focusIndex)) != null) {
                            if (extrasEnabled) {
                                canvas.pendingTitle = s.substring(0, s.indexOf(0));
                                String rest = s.substring(canvas.pendingTitle.length() + 1);
                                canvas.pendingUrl = rest.substring(0, rest.indexOf(0));
                                canvas.pendingLink = rest.substring(canvas.pendingUrl.length() + 1);
                                navigate(actionString(105), false, false, null, null);
                                return;
                            }
                            canvas.showError(getString(99));
                            return;
                        }
                        return;
                    } else if (type == 117 || type == 105) {
                        FormItem field = fieldAt(focusIndex);
                        String s = null;
                        if (field != null) {
                            s = field.action;
                        }
                        String postData = PageLoader.formData(loader.fields, field);
                        navigate(s != null ? s : loader.baseUrl, false, true, loader.baseUrl, postData);
                        return;
                    } else if (type == 120 || type == 112) {
                        FormItem field;
                        if ((field = fieldAt(focusIndex)) != null && field.readOnly) {
                            return;
                        }
                        if (fullScreen) {
                            canvas.setFullScreenMode(false);
                        }
                        int len = 400;
                        if (field != null && field.action != null && field.action.equals("goto:///")) {
                            canvas.pendingGo = selectKeyGo && key == Canvas.FIRE;
                            canvas.pendingField = field;
                            canvas.openUrlInput(field.text.equals("") ? "www." : field.text);
                            return;
                        }
                        String s;
                        if ((s = field.text == null ? "" : field.text).length() > 400) {
                            len = s.length() << 1;
                        }
                        PhoneTextBox box;
                        try {
                            box = new PhoneTextBox(field.label(), s, len, field.constraints, field);
                        } catch (IllegalArgumentException ignored) {
                            box = new PhoneTextBox(field.label(), "", len, field.constraints, field);
                        }
                        box.addCommand(BrowserCanvas.backCommand);
                        box.addCommand(BrowserCanvas.okCommand);
                        BrowserCanvas.prepareTextBox(box);
                        canvas.pendingGo = selectKeyGo && key == Canvas.FIRE;
                        box.setCommandListener(canvas);
                        canvas.display.setCurrent(box);
                        return;
                    } else if (type == 115) {
                        FormItem field = fieldAt(focusIndex);
                        if (loader != null) {
                            loader.setDelay(field.itemCount * 6);
                        }
                        field.show(canvas, key);
                        return;
                    } else if (type == 37) {
                        canvas.navigate(actionString(114));
                        return;
                    } else if (type == 99 || type == 114) {
                        FormItem field;
                        if ((field = fieldAt(focusIndex)) != null) {
                            if (field.type == 99) {
                                field.checked = !field.checked;
                                paintCached = false;
                                canvas.repaintView();
                            } else if (field.type == 114 && !field.checked) {
                                field.checked = true;
                                // clear the other radio buttons of the same group
                                if (loader != null && loader.fields != null) {
                                    int count = loader.fields.length;
                                    for (int k = 0; k < count; k++) {
                                        FormItem other;
                                        if ((other = loader.fields[k]) != null && other != field && other.type == 114 && other.key.equals(field.key)) {
                                            other.checked = false;
                                        }
                                    }
                                }
                                paintCached = false;
                                canvas.repaintView();
                            }
                            activate(field);
                            return;
                        }
                        return;
                    }
                    break;
                }
                case Canvas.KEY_STAR:
                    canvas.onStarKey();
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                if (canvas != null) {
                    canvas.freeMemory(2);
                    return;
                }
            } else {
                canvas.showError(getString(66));
                canvas.stopKeyRepeat();
            }
        }
    }

    public void activate(FormItem field) {
        if (field == null) {
            return;
        }
        if (!field.submitsOnChange) {
            return;
        }
        String s = PageLoader.formData(loader.fields, field);
        // the form goes to its own action, as a submit button sends it
        canvas.navigate(field.formIndex < 0 ? loader.baseUrl : (String) loader.formActions.elementAt(field.formIndex), loader.baseUrl, s);
    }

    public void moveFocus(int navDir, int amount) {
        if (loader == null) {
            return;
        }
        needsScroll = false;
        if (!isLineVisible(focusIndex)) {
            focusIndex = -1;
        }
        int next;
        if (loader == null) {
            next = -1;
        } else {
            needsScroll = false;
            anchorIndex = -2;
            int candidate;
            if (navDir == dirDown) {
                candidate = focusIndex != -1 ? loader.nextFocusable(focusIndex, loader.wrapFocus, false) : firstVisibleIndex();
            } else if (focusIndex == -1 && (!loader.wrapFocus || scrollY != 0)) {
                // without focus, moving up starts at the last element fully inside the view
                if (loader != null && loader.lineStarts != null) {
                    int line;
                    if ((line = loader.lineAtScroll(Math.abs(scrollY) + viewHeight)) < 0) {
                        line = loader.lineCount - 1;
                    }
                    int pos;
                    if (line >= 0 && line <= loader.lineCount) {
                        pos = loader.lineStarts[line + 1];
                    } else {
                        pos = loader.lineStarts[loader.lineCount];
                    }
                    int prev = loader.prevFocusable(pos, loader.wrapFocus);
                    int block = loader.blockOf(prev);
                    int viewBottom = viewHeight + Math.abs(scrollY);
                    for (; prev >= 0 && block >= 0 && loader.lineBottoms[loader.blockLastLine[block]] > viewBottom; prev = loader.prevFocusable(prev
                            - 1, false), block = loader.blockOf(prev)) {}
                    candidate = block >= 0 ? prev : -1;
                } else {
                    candidate = -1;
                }
            } else {
                candidate = loader.prevFocusable(focusIndex, loader.wrapFocus);
            }
            next = loader.wrapFocus && loader.contentHeight > viewHeight && focusIndex > -1 && (candidate > focusIndex && navDir == dirUp
                    && scrollY != 0 || candidate < focusIndex && navDir == dirDown && scrollY != viewHeight - loader.contentHeight) ? -1 : candidate;
        }
        if (!loader.wrapFocus && next == -1 && (navDir == dirUp && scrollY == 0 || navDir == dirDown && scrollY == viewHeight - loader.contentHeight)) {
            return;
        }
        boolean moved = false;
        boolean changed = false;
        if (loader.wrapFocus && (scrollY == 0 && navDir == dirUp || scrollY == viewHeight - loader.contentHeight && navDir == dirDown)
                && (navDir == dirUp && next > focusIndex || navDir == dirDown && next < focusIndex || focusIndex < 0)) {
            if (navDir == dirUp) {
                scrollToBottom();
            } else {
                scrollToTop();
            }
            setFocus(next);
            moved = true;
        }
        if (!isLineVisible(next)) {
            moved = moved || scrollBy(navDir, amount, false);
        } else {
            setFocus(next);
            // scroll just enough to bring the focused element into view
            if (loader != null && loader.lineHeights != null && loader.lineBottoms != null) {
                int line;
                if ((line = loader.lineAt(focusIndex)) >= 0 && line <= loader.lineHeights.length) {
                    int nodeH = nodeHeight(focusIndex);
                    if (line != -1) {
                        int top;
                        int bottom = (top = loader.lineBottoms[line] - loader.lineHeights[line]) + nodeH;
                        int abs = Math.abs(scrollY);
                        int oldScroll = scrollY;
                        if (top < abs && line != -1) {
                            scrollY = -top;
                        } else if (bottom > abs + viewHeight && line != -1) {
                            scrollY = -(bottom - viewHeight);
                        }
                        if (loader.contentHeight > viewHeight) {
                            if (scrollY > 0) {
                                scrollY = 0;
                            } else if (scrollY < viewHeight - loader.contentHeight) {
                                scrollY = viewHeight - loader.contentHeight;
                            }
                        }
                        changed = oldScroll != scrollY;
                    }
                }
            }
        }
        repaintSelection(moved || changed);
    }

    public FormItem fieldAt(int idx) {
        return loader.fields[readShort(loader.markup, idx + 1)];
    }

    public void handlePress(int x, int y) {
        thumbDragging = false;
        dragY = y;
        int hit = hitTest(x, y);
        if (x > viewX + viewWidth - (scrollbarOn ? scrollWidth : 0) && canvas != null) {
            int thumbTop = canvas.viewTop + thumbPos;
            if (y > thumbTop && y < thumbTop + thumbLen) {
                thumbDragging = true;
                return;
            }
            if (y < thumbTop) {
                trackPressY = y;
                canvas.startKeyRepeat(Canvas.LEFT);
                scrollBy(dirUp, pageStep, true);
                return;
            }
            if (y > thumbTop + thumbLen) {
                trackPressY = y;
                canvas.startKeyRepeat(Canvas.RIGHT);
                scrollBy(dirDown, pageStep, true);
                return;
            }
        } else {
            if (hit != -1) {
                setFocus(((Bounds) hitRegions.elementAt(hit)).node);
            } else {
                setFocus(-2);
            }
            if (!deferPressRepaint) {
                canvas.repaint();
            }
        }
    }

    public void handleRelease(int x, int y) {
        int hit;
        int target;
        // only a tap on the element that was already focused before the press activates it
        if (!thumbDragging && (hit = hitTest(x, y)) != -1 && (target = ((Bounds) hitRegions.elementAt(hit)).node) == focusIndex && glyphGap == target) {
            setFocus(target);
            handleKey(Canvas.FIRE, 0);
        }
        trackPressY = -1;
        canvas.stopKeyRepeat();
    }

    public void handleDrag(int x, int y) {
        if (thumbDragging) {
            int delta;
            if ((delta = y - dragY) == 0) {
                return;
            }
            int amount = Math.abs(delta * (loader.contentHeight - viewHeight) / (viewHeight - thumbLen));
            if (y > dragY) {
                scrollBy(dirDown, amount, false);
            } else {
                scrollBy(dirUp, amount, false);
            }
            dragY = y;
            if (System.currentTimeMillis() - lastDragTime > 100) {
                canvas.repaintView();
                lastDragTime = System.currentTimeMillis();
            }
        } else {
            if (trackPressY >= 0) {
                trackPressY = y;
                return;
            }
            if (focusIndex == -2 && loader != null && !loader.nativeView) {
                int abs;
                if ((abs = Math.abs(y - dragY)) == 0) {
                    return;
                }
                if (y < dragY) {
                    scrollBy(dirDown, abs, false);
                } else {
                    scrollBy(dirUp, abs, false);
                }
                dragY = y;
                if (System.currentTimeMillis() - lastDragTime > 25) {
                    canvas.repaintView();
                    lastDragTime = System.currentTimeMillis();
                }
            } else if (loader != null && loader.nativeView) {
                int hit = hitTest(x, y);
                int target = -2;
                if (hit != -1) {
                    target = ((Bounds) hitRegions.elementAt(hit)).node;
                }
                if (target != focusIndex) {
                    handlePress(x, y);
                }
            }
        }
    }

    public int hitTest(int x, int y) {
        for (int k = 0; k < hitRegions.size(); k++) {
            Bounds b = (Bounds) hitRegions.elementAt(k);
            if (y >= b.y && y <= b.y + b.height && x >= b.x && x <= b.x + b.width && loader.blockOf(b.node) != -1) {
                return k;
            }
        }
        return -1;
    }

    public boolean contains(int x, int y) {
        if (x < viewX || x > viewX + viewWidth || y < viewY || y > viewY + viewHeight) {
            return false;
        } else {
            return true;
        }
    }

    public Main() {}

    public static String systemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void collectGarbage() {
        System.gc();
        if (fixedMemory) {
            freeBytes = 1000000L;
            return;
        }
        if (largeHeap) {
            freeBytes = Runtime.getRuntime().freeMemory() * 10 >> 3;
            return;
        }
        if (reuseMemory && freeBytes > 0) {
            return;
        }
        // probe the heap by allocating 8 KB chunks until it fails
        Vector vector = new Vector<>(probeChunks);
        int count = 0;
        try {
            System.gc();
            while (vector.size() <= probeChunks) {
                vector.addElement(new byte[8192]);
                count++;
            }
        } catch (Throwable err) {
            System.gc();
            freeBytes = (count << 13) + 4;
            return;
        }
        System.gc();
        freeBytes = (count << 13) + 4;
    }

    public static void appendEscape(StringBuffer buffer, int value) {
        buffer.append('%');
        if (value < 16) {
            buffer.append('0');
        }
        buffer.append(Integer.toHexString(value));
    }

    // Percent-encodes when encode is set (reserved also escapes reserved characters), otherwise decodes UTF-8 escapes.
    public static String transformUrl(String s, boolean z, boolean z1) {
        if (s == null) {
            return s;
        }
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < s.length(); k++) {
            char ch;
            if ((ch = s.charAt(k)) >= '\u0001' && ch <= '\u007f') {
                if (ch == '%' && z1) {
                    appendEscape(buffer, 37);
                } else if (ch == '%') {
                    int parsed;
                    if ((parsed = Integer.parseInt(s.substring(k + 1, k + 3), 16)) < 32) {
                        buffer.append(ch);
                    } else if (parsed <= 127) {
                        buffer.append((char) parsed);
                        k += 2;
                    } else if (parsed <= 223) {
                        buffer.append((char) ((parsed & 0x1f) << 6
                                | Integer.parseInt(s.substring(k + 4, k + 6), 16) & 0x3f));
                        k += 5;
                    } else if (parsed <= 239) {
                        buffer.append((char) ((parsed & 0xf) << 12
                                | (Integer.parseInt(s.substring(k + 4, k + 6), 16) & 0x3f) << 6
                                | (Integer.parseInt(s.substring(k + 7, k + 9), 16) & 0x3f) << 0));
                        k += 8;
                    }
                } else if (z1 && z && (ch == '$' || ch == '&' || ch == '+' || ch == ',' || ch == '/' || ch == ':' || ch == ';' || ch == '=' || ch == '?' || ch == '@' || ch == '#' || ch == '~')) {
                    appendEscape(buffer, ch);
                } else if (z1 && ch <= ' ') {
                    appendEscape(buffer, ch);
                } else {
                    buffer.append(ch);
                }
            } else if (ch > '\u07ff') {
                appendEscape(buffer, (char) (0xe0 | ch >> 12 & 0xf));
                appendEscape(buffer, (char) (0x80 | ch >> 6 & 0x3f));
                appendEscape(buffer, (char) (0x80 | ch >> 0 & 0x3f));
            } else {
                appendEscape(buffer, (char) (0xc0 | ch >> 6 & 0x1f));
                appendEscape(buffer, (char) (0x80 | ch >> 0 & 0x3f));
            }
        }
        return buffer.toString();
    }

    public static int readShort(byte[] bs, int off) {
        return (short) (((bs[off] & 255) << 8) + ((bs[off + 1] & 255) << 0));
    }

    public static void writeShort(int value, byte[] bs, int off) {
        bs[off] = (byte) (value >>> 8 & 255);
        bs[off + 1] = (byte) (value >>> 0 & 255);
    }

    public static int readInt(byte[] bs, int off) {
        return ((bs[off] & 255) << 24) + ((bs[off + 1] & 255) << 16) + ((bs[off + 2] & 255) << 8) + ((bs[off + 3] & 255) << 0);
    }

    public static int decodeUtf8(byte[] bs, int off, int len, char[] out, int outOff) {
        int inPos = off;
        int inEnd = len + off;
        int outPos = outOff;
        int outLen = out.length;
        while (inPos < inEnd && outPos < outLen) {
            int lead;
            switch ((lead = bs[inPos] & 255) >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    inPos++;
                    out[outPos++] = (char) lead;
                    break;
                case 12:
                case 13:
                    inPos += 2;
                    if (inPos > inEnd) {
                        return outPos - outOff;
                    } else {
                        byte b;
                        if (((b = bs[inPos - 1]) & 192) == 128) {
                            out[outPos++] = (char) ((lead & 31) << 6 | b & 63);
                        } else {
                            return outPos - outOff;
                        }
                    }
                    break;
                case 14:
                    inPos += 3;
                    if (inPos > inEnd) {
                        return outPos - outOff;
                    } else {
                        byte b = bs[inPos - 2];
                        byte b1 = bs[inPos - 1];
                        if ((b & 192) == 128 && (b1 & 192) == 128) {
                            out[outPos++] = (char) ((lead & 15) << 12 | (b & 63) << 6 | (b1 & 63) << 0);
                        } else {
                            return outPos - outOff;
                        }
                    }
                    break;
                default:
                    return outPos - outOff;
            }
        }
        return outPos - outOff;
    }

    // With measure set only the encoded length is returned and bs may be null.
    public static int encodeUtf8(char[] cs, int off, int len, byte[] bs, int outOff, boolean measure) {
        int pos = outOff;
        for (int k = off; k < off + len; k++) {
            char c;
            if ((c = cs[k]) < '\u0001' || c > '\u007f') {
                if (c > '\u07ff') {
                    if (measure) {
                        pos += 3;
                    } else {
                        bs[pos++] = (byte) (-32 | c >> 12 & 15);
                        bs[pos++] = (byte) (-128 | c >> 6 & 63);
                        bs[pos++] = (byte) (-128 | c >> 0 & 63);
                    }
                } else if (measure) {
                    pos += 2;
                } else {
                    bs[pos++] = (byte) (-64 | c >> 6 & 31);
                    bs[pos++] = (byte) (-128 | c >> 0 & 63);
                }
            } else if (measure) {
                pos++;
            } else {
                bs[pos++] = (byte) c;
            }
        }
        return pos - outOff;
    }

    public static String readString(byte[] bs, int off) {
        try {
            char[] cs = new char[readShort(bs, off)];
            decodeUtf8(bs, off + 2, bs.length - (off + 2), cs, 0);
            return new String(cs);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void loadLocale() {
        if (localeCode.length() == 0) {
            localeCode = systemProperty("microedition.locale");
            if (localeCode != null) {
                if (localeCode.startsWith("no")) {
                    localeCode = "nb-NO";
                } else if (localeCode.startsWith("sv")) {
                    localeCode = "sv-SE";
                } else if (localeCode.startsWith("da")) {
                    localeCode = "da-DK";
                } else if (localeCode.startsWith("fi")) {
                    localeCode = "fi-FI";
                } else if (localeCode.startsWith("is")) {
                    localeCode = "nb-NO";
                } else if (localeCode.startsWith("de")) {
                    localeCode = "de-DE";
                } else if (localeCode.startsWith("nl")) {
                    localeCode = "nl-NL";
                } else if (localeCode.startsWith("bg")) {
                    localeCode = "bg-BG";
                }
            }
            if (localeCode == null) {
                localeCode = "";
            }
        }
        DataInputStream stream = null;
        try {
            stream = openResource(65);
            if (3 != stream.readShort()) { return; }
            byte count = stream.readByte();
            byte match = -1;
            localeCodes = new String[count];
            localeNames = new String[count];
            for (byte li = 0; li < count; li++) {
                String tag;
                if ((tag = stream.readUTF()).startsWith(localeCode)) {
                    localeCode = tag;
                    match = li;
                }
                localeCodes[li] = tag;
            }
            if (match == -1) {
                match = 0;
                localeCode = localeCodes[0];
            }
            strings = new String[stream.readShort() - 1];
            int idx = 0;
            // every locale's table is read through; only the matching one is kept
            while (idx < count) {
                localeNames[idx] = stream.readUTF();
                for (int k = 0; k < strings.length; k++) {
                    String s1 = stream.readUTF();
                    if (idx == match) {
                        strings[k] = s1;
                    }
                }
                idx++;
            }
        } catch (IOException ignored) {
        } finally {
            try { stream.close(); } catch (Throwable ignored2) {}
        }
    }

    public static String getString(int id) {
        if (strings == null) {
            loadLocale();
        }
        if (strings == null || id >= strings.length || strings[id] == null) {
            return "?";
        } else {
            return strings[id];
        }
    }

    public static String formatString(int id, String arg) {
        String template;
        int idx;
        if ((idx = (template = getString(id)).indexOf("%s")) < 0) {
            return template;
        }
        return new StringBuffer().append(template.substring(0, idx)).append(arg).append(template.substring(idx + 2)).toString();
    }

    public static void saveSettings() {
        writeStore("s", true);
    }

    public static void loadRecordStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (name.equals("s")) {
                RecordEnumeration enumeration;
                if (store != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    byte[] bs = enumeration.nextRecord();
                    ByteArrayInputStream in = new ByteArrayInputStream(bs);
                    DataInputStream stream;
                    int version;
                    if ((version = (stream = new DataInputStream(in)).readUnsignedByte()) < 9) {
                        stream.skipBytes(5);
                        stream.readUTF();
                        stream.skipBytes(6);
                        String s2;
                        if ((s2 = stream.readUTF()).length() == 64) {
                            userName = s2;
                        }
                    } else if (version == 9) {
                        userName = stream.readUTF();
                        serverUrl = stream.readUTF();
                        if (serverUrl == null || serverUrl.length() == 0) {
                            serverUrl = defaultServerUrl;
                        }
                        stream.readLong();
                        stream.readLong();
                        if (stream.readUnsignedByte() == 11) {
                            jumpToAnchors = stream.readBoolean();
                            autoSave = stream.readBoolean();
                            sslPref = stream.readBoolean();
                            smoothScrolling = stream.readBoolean();
                            useCacheRead = stream.readBoolean();
                            allowJs = stream.readBoolean();
                            showHints = stream.readBoolean();
                            dnsOn = stream.readBoolean();
                            tzHours = stream.readInt();
                            tzMinutes = stream.readInt();
                            prefWidth = stream.readInt();
                            prefHeight = stream.readInt();
                            freeBytes = stream.readLong();
                            lastSync = stream.readLong();
                            localeCode = stream.readUTF();
                            secret = stream.readUTF();
                            stream.readUTF();
                            String s2;
                            if ((s2 = stream.readUTF()) != null) {
                                searchEngine = s2;
                            }
                            screenSlot = stream.readInt();
                            fontSize = stream.readInt();
                            useFontCache = stream.readBoolean();
                            useSms = stream.readBoolean();
                            recordEnabled = stream.readBoolean();
                            pageSize = stream.readByte();
                            maxCacheKb = stream.readInt();
                            minCacheKb = stream.readInt();
                            cacheMode = stream.readByte();
                            timeoutSec = stream.readInt();
                            String s3;
                            if ((s3 = stream.readUTF()) != null) {
                                skinName = s3;
                            }
                            searchIndex = stream.readInt();
                        }
                    }
                }
            } else if (name.equals("h")) {
                historyRecords = new Vector<>();
                RecordEnumeration enumeration;
                if (store != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    byte[] bs = enumeration.nextRecord();
                    ByteArrayInputStream in = new ByteArrayInputStream(bs);
                    DataInputStream stream;
                    int version;
                    if ((version = (stream = new DataInputStream(in)).readUnsignedByte()) == 1) {
                        int count = stream.readInt();
                        for (int k = 0; k < count; k++) {
                            Object[] os;
                            (os = new Object[9])[0] = stream.readUTF();
                            os[1] = stream.readUTF();
                            int len;
                            byte[] data = new byte[len = stream.readInt()];
                            stream.readFully(data);
                            if (len > 0) {
                                os[2] = data;
                            }
                            String s1;
                            if ((s1 = stream.readUTF()) != null && s1.length() > 0) {
                                os[3] = s1;
                            }
                            historyRecords.addElement(os);
                        }
                    }
                }
            } else if (name.equals("eurls")) {
                urlList = new Vector<>();
                RecordEnumeration enumeration;
                if (store != null && (enumeration = store.enumerateRecords(null, null, false)).hasNextElement()) {
                    byte[] bs = enumeration.nextRecord();
                    ByteArrayInputStream in = new ByteArrayInputStream(bs);
                    DataInputStream stream;
                    int count = (stream = new DataInputStream(in)).readInt();
                    for (int k = 0; k < count; k++) {
                        urlList.addElement(stream.readUTF());
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored2) {}
            }
        }
    }

    public static void loadDeviceInfo() {
        DataInputStream stream = null;
        try {
            deviceName = (stream = openResource(64)).readUTF();
            PageLoader.deviceModel = stream.readUTF();
            PageLoader.deviceVendor = stream.readUTF();
            homePage = stream.readUTF();
            homeIsUrl = actionCode(homePage) == -1;
            autoSave = stream.readBoolean();
            sslPref = stream.readBoolean();
            jumpToAnchors = stream.readBoolean();
            smoothScrolling = stream.readBoolean();
            useFontCache = stream.readBoolean();
            dnsOn = stream.readBoolean();
            sendReport = stream.readBoolean();
            restoreTab = stream.readBoolean();
            recordEnabled = stream.readBoolean();
            showMenu = stream.readBoolean();
        } catch (Exception ignored) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ignored2) {}
            }
        }
    }

    public static boolean hasFlag(Object[] os, int flag) {
        if ((((Byte) os[3]).byteValue() & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void loadSavedLists() {
        bookmarks = new Vector<>();
        if (!loadStore("b1")) {
            loadEntries(0);
        }
        searchEngines = new Vector<>(50);
        if (!loadStore("se")) {
            loadEntries(1);
        }
    }

    public static void saveBookmarks() {
        if (bookmarks == null) {
            return;
        }
        writeStore("b1", true);
    }

    public static Object[] bookmarkAt(int idx) {
        if (bookmarks != null) {
            return (Object[]) bookmarks.elementAt(idx);
        }
        return null;
    }

    public static void setBookmark(Object[] os, int idx, boolean save) {
        if (bookmarks != null) {
            if (idx + 1 > bookmarks.size()) {
                bookmarks.setSize(idx + 1);
            }
            bookmarks.setElementAt(os, idx);
            if (save) {
                saveBookmarks();
            }
        }
    }

    public static void addBookmark(Object[] os, boolean save) {
        if (bookmarks != null && os != null) {
            bookmarks.addElement(os);
            if (save) {
                saveBookmarks();
            }
        }
    }

    public static Object[] readEntry(DataInputStream stream) throws IOException {
        Object[] os;
        (os = new Object[4])[0] = stream.readUTF();
        os[1] = stream.readUTF();
        os[2] = null;
        short len;
        byte[] bs = new byte[len = stream.readShort()];
        stream.readFully(bs);
        os[2] = bs;
        os[3] = new Byte(stream.readByte());
        return os;
    }

    // Loads the built-in defaults: bookmarks (which == 0) come first, search engines (which == 1) follow.
    public static void loadEntries(int which) {
        DataInputStream stream = null;
        try {
            stream = openResource(66);
            byte countA = stream.readByte();
            byte countB = stream.readByte();
            for (byte idx = 0; idx < countA + countB; idx++) {
                Object[] os;
                if ((os = readEntry(stream)) != null) {
                    if (which == 0 && idx < countA) {
                        if (os[1].equals("o:X")) {
                            os[1] = getString(111);
                            if (extrasEnabled) {
                                addBookmark(os, false);
                            }
                        } else {
                            addBookmark(os, false);
                        }
                    } else if (which == 1 && idx >= countA && searchEngines != null) {
                        searchEngines.addElement(os);
                    }
                }
            }
        } catch (IOException ignored) {
        } catch (OutOfMemoryError ignored) {
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored2) {}
        }
    }

    public static boolean loadStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store == null) {
                return false;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                byte[] bs = enumeration.nextRecord();
                ByteArrayInputStream in = new ByteArrayInputStream(bs);
                DataInputStream stream = new DataInputStream(in);
                int index = stream.read();
                Object[] os;
                if ((os = readEntry(stream)) != null) {
                    if (name.equals("b1")) {
                        setBookmark(os, index, false);
                    } else if (searchEngines != null) {
                        if (index + 1 > searchEngines.size()) {
                            searchEngines.setSize(index + 1);
                        }
                        searchEngines.setElementAt(os, index);
                    }
                }
            }
        } catch (IOException | RuntimeException | RecordStoreException | OutOfMemoryError ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored2) {}
            }
        }
        return store != null;
    }

    public static void writeStore(String name, boolean delete) {
        RecordStore store = null;
        if (delete) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ignored) {}
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store == null) {
                return;
            }
            if (name.equals("s")) {
                if (store != null) {
                    RecordBuffer buffer = new RecordBuffer();
                    DataOutputStream stream;
                    (stream = new DataOutputStream(buffer)).writeByte(9);
                    stream.writeUTF(userName == null ? "" : userName);
                    stream.writeUTF(serverUrl.equals("http://203.0.113.10:8080/") ? "" : serverUrl);
                    stream.writeLong(0L);
                    stream.writeLong(0L);
                    stream.writeByte(11);
                    stream.writeBoolean(jumpToAnchors);
                    stream.writeBoolean(autoSave);
                    stream.writeBoolean(sslPref);
                    stream.writeBoolean(smoothScrolling);
                    stream.writeBoolean(useCacheRead);
                    stream.writeBoolean(allowJs);
                    stream.writeBoolean(showHints);
                    stream.writeBoolean(dnsOn);
                    stream.writeInt(tzHours);
                    stream.writeInt(tzMinutes);
                    stream.writeInt(prefWidth);
                    stream.writeInt(prefHeight);
                    stream.writeLong(freeBytes);
                    stream.writeLong(lastSync);
                    stream.writeUTF(localeCode);
                    stream.writeUTF(secret == null ? "" : secret);
                    stream.writeUTF("");
                    stream.writeUTF(searchEngine == null ? "" : searchEngine);
                    stream.writeInt(screenSlot);
                    stream.writeInt(fontSize);
                    stream.writeBoolean(useFontCache);
                    stream.writeBoolean(useSms);
                    stream.writeBoolean(recordEnabled);
                    stream.writeByte(pageSize);
                    stream.writeInt(maxCacheKb);
                    stream.writeInt(minCacheKb);
                    stream.writeByte(cacheMode);
                    stream.writeInt(timeoutSec);
                    stream.writeUTF(skinName == null ? "" : skinName);
                    stream.writeInt(searchIndex);
                    store.addRecord(buffer.getBuffer(), 0, buffer.size());
                }
            } else if (name.equals("b1") || name.equals("se")) {
                Vector vector = name.equals("b1") ? bookmarks : searchEngines;
                if (store != null && vector != null) {
                    for (int k = 0; k < vector.size(); k++) {
                        RecordBuffer buffer = new RecordBuffer();
                        DataOutputStream stream = new DataOutputStream(buffer);
                        Object[] os;
                        String s1 = (String) (os = (Object[]) vector.elementAt(k))[0];
                        String s2 = (String) os[1];
                        byte[] bs = (byte[]) os[2];
                        byte flags = 0;
                        if (os[3] != null) {
                            flags = (Byte) os[3];
                        }
                        stream.write(k);
                        stream.writeUTF(s1);
                        stream.writeUTF(s2 != null ? s2 : s1);
                        if (bs == null) {
                            stream.writeShort(0);
                        } else {
                            stream.writeShort(bs.length);
                            stream.write(bs);
                        }
                        stream.writeByte(flags);
                        store.addRecord(buffer.getBuffer(), 0, buffer.size());
                    }
                }
            } else if (name.equals("h")) {
                Vector vector = historyRecords;
                if (store != null && vector != null) {
                    RecordBuffer buffer = new RecordBuffer();
                    DataOutputStream stream;
                    (stream = new DataOutputStream(buffer)).writeByte(1);
                    int size = vector.size();
                    stream.writeInt(size);
                    for (int k = 0; k < size; k++) {
                        Object[] os;
                        byte[] bs = (byte[]) (os = (Object[]) vector.elementAt(k))[2];
                        stream.writeUTF(os[0] == null ? "" : (String) os[0]);
                        stream.writeUTF(os[1] == null ? "" : (String) os[1]);
                        stream.writeInt(bs == null ? 0 : bs.length);
                        if (bs != null && bs.length > 0) {
                            stream.write(bs);
                        }
                        stream.writeUTF(os[3] == null ? "" : (String) os[3]);
                    }
                    store.addRecord(buffer.getBuffer(), 0, buffer.size());
                    stream.close();
                    buffer.close();
                }
            } else if (name.equals("eurls")) {
                Vector vector = urlList;
                if (store != null && vector != null) {
                    RecordBuffer buffer = new RecordBuffer();
                    DataOutputStream stream = new DataOutputStream(buffer);
                    int size = vector.size();
                    stream.writeInt(size);
                    for (int k = 0; k < size; k++) {
                        stream.writeUTF((String) vector.elementAt(k));
                    }
                    store.addRecord(buffer.getBuffer(), 0, buffer.size());
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored2) {}
            }
        }
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ignored) {}
    }

    public static Image loadImage(String name) {
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = name.getClass().getResourceAsStream(name)) == null) {
                return null;
            }
            resourceAsStream.close();
            return Image.createImage(name);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static Image loadIconImage(int id) {
        try {
            byte[] bs;
            return Image.createImage(bs = readResource(id), 0, bs.length);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static byte[] readResource(int id) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(resourceStream((id & 64) == 0 ? "/t-ext" : "/v"));
            int len;
            byte[] data = new byte[len = skipToResource(id, stream)];
            stream.readFully(data, 0, len);
            return data;
        } catch (Exception ignored) {
        } finally {
            try {
                stream.close();
            } catch (Throwable ignored2) {}
        }
        return null;
    }

    public static DataInputStream openResource(int id) throws IOException {
        DataInputStream stream = new DataInputStream(resourceStream((id & 64) == 0 ? "/t-ext" : "/v"));
        skipToResource(id, stream);
        return stream;
    }

    // Resource packs start with a table of 16-bit offsets; the low six bits of id select the entry.
    public static int skipToResource(int id, DataInputStream stream) throws IOException {
        stream.skip(2 * (id & 63));
        short start = stream.readShort();
        int len = stream.readShort() + 2 - start;
        stream.skip(start);
        return len;
    }

    public static InputStream resourceStream(String name) {
        return (localBuild ? new Main().getClass() : Runtime.getRuntime().getClass()).getResourceAsStream(name);
    }

    public static Image loadRecordImage(int id) {
        try {
            byte[] bs;
            if ((bs = readRecordBytes(id)) == null || bs.length <= 0) {
                return null;
            }
            return Image.createImage(bs, 0, bs.length);
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static byte[] readRecordBytes(int id) {
        RecordStore store = null;
        try {
            return (store = RecordStore.openRecordStore("b", true)).getRecord(id);
        } catch (Throwable ignored) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored2) {}
        }
        return null;
    }

    // Adds a new record when id is -1, otherwise replaces record id; returns the record id or -1.
    public static int writeRecord(int id, byte[] bs, int len) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("b", true);
            int id2;
            if (id == -1) {
                id2 = store.addRecord(bs, 0, len);
            } else {
                store.setRecord(id, bs, 0, len);
                id2 = id;
            }
            return id2;
        } catch (Throwable ignored) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Throwable ignored2) {}
        }
        return -1;
    }

    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(16777215);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
        graphics.setColor(6052956);
        graphics.drawRect(x, y, w - 1, h);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, x + w - 2 + 0, y + 1);
        graphics.drawLine(x + 1, y + 2, x + 1, y + h - 1);
        graphics.setColor(13553358);
        graphics.drawLine(x + 2, y + h - 1, x + w - 2 + 0, y + h - 1);
        graphics.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 1);
    }

    public static void drawBorder(Graphics graphics, int x, int y, int w, int h, int offset) {
        graphics.setColor(palette[13 + offset]);
        graphics.drawLine(x - 2, y - 2, x - 2, y - 2);
        graphics.drawLine(x - 2, y + h + 1, x - 2, y + h + 1);
        graphics.drawLine(x + w + 1, y - 2, x + w + 1, y - 2);
        graphics.drawLine(x + w + 1, y + h + 1, x + w + 1, y + h + 1);
        graphics.drawLine(x - 1, y + h, x + w + 0, y + h);
        graphics.drawLine(x + w, y + h, x + w, y - 1);
        graphics.setColor(palette[14 + offset]);
        graphics.drawLine(x - 2, y + h, x - 2, y - 1);
        graphics.drawLine(x - 1, y - 2, x + w + 0, y - 2);
        graphics.setColor(palette[15 + offset]);
        graphics.drawLine(x - 1, y + h + 1, x + w + 0, y + h + 1);
        graphics.drawLine(x + w + 1, y + h, x + w + 1, y - 1);
        graphics.drawLine(x - 1, y + h - 1, x - 1, y - 1);
        graphics.drawLine(x, y - 1, x + w - 1 + 0, y - 1);
    }

    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    public static int identity(int value) {
        return value;
    }

    public static void checkImageSupport() {
        hasImageSupport = false;
        if (isMidlet) {
            return;
        }
        try {
            Image image;
            hasImageSupport = (image = loadIconImage(8)) != null && image.getWidth() == 1;
        } catch (Exception ignored) {
        } catch (Error ignored) {}
    }

    public static void initRenderCache() {
        if (useFontCache) {
            try {
                if (plainFont == null) {
                    plainFont = new Main(false);
                }
                if (boldFont != null) {
                    return;
                }
                boldFont = new Main(true);
            } catch (OutOfMemoryError ignored) {
                System.gc();
                useFontCache = false;
            }
        }
    }

    public static Main fontFor(Font font) {
        if (font.isBold()) {
            return boldFont;
        } else {
            return plainFont;
        }
    }

    public static int lineHeightFor(Font font, boolean nativeFont) {
        if (useFontCache && !nativeFont) {
            fontFor(font);
            return 11;
        }
        return (short) (font.getHeight() + fontAscent + fontDescent);
    }

    public static int charsWidth(Font font, char[] cs, int off, int len, boolean nativeFont) {
        if (!useFontCache || nativeFont) {
            return font.charsWidth(cs, off, len);
        }
        Main glyph = fontFor(font);
        int total = 0;
        for (int k = off; k < off + len; k++) {
            total += glyph.glyphAdvance[charIndex(cs[k])] + glyph.glyphGap;
        }
        return total;
    }

    public static int stringWidth(Font font, String s, boolean nativeFont) {
        if (!useFontCache || nativeFont) {
            return font.stringWidth(s);
        }
        return fontFor(font).textWidth(s);
    }

    public static void drawString(Graphics graphics, Font font, String s, int x, int y, int anchor, int color, boolean nativeFont) {
        if (!useFontCache || nativeFont) {
            graphics.setFont(font);
            graphics.drawString(s, x, y + fontAscent, anchor);
            return;
        }
        fontFor(font).drawText(graphics, s, x, y, anchor, color, Integer.MAX_VALUE, color);
    }

    public static void drawStyled(Graphics graphics, Font font, String s, int x, int y, int align, int color, int limit, int altColor, boolean nativeFont) {
        if (useFontCache && !nativeFont) {
            fontFor(font).drawText(graphics, s, x, y, align, color, limit, altColor);
            return;
        }
        drawString(graphics, font, s, x, y, align, color, nativeFont);
    }

    public static String stripPrefix(String s) {
        int slash;
        if (s != null && (slash = s.indexOf(47)) != -1 && Character.isDigit(s.charAt(0))) {
            return s.substring(slash + 1);
        }
        return s;
    }

    public static String truncate(Font font, String s, int max, boolean nativeFont) {
        if (stringWidth(font, s, nativeFont) <= max) {
            return s;
        }
        int avail = max - stringWidth(font, "...", nativeFont);
        char[] cs;
        int length = (cs = s.toCharArray()).length;
        int lo = 0;
        int mid = 0;
        // binary search for the longest prefix that fits before the ellipsis
        while (length - lo > 1) {
            mid = length + lo >> 1;
            if (charsWidth(font, cs, 0, mid, nativeFont) >= avail) {
                length = mid;
            } else {
                lo = mid;
            }
        }
        if (charsWidth(font, cs, 0, mid, nativeFont) > avail) {
            mid = lo;
        }
        return new StringBuffer().append(s.substring(0, mid)).append("...").toString();
    }

    // Vertical gradient; channels are kept in 8.8 fixed point.
    public static void drawGradient(Graphics graphics, int x, int y, int w, int h, int c1, int c2) {
        int r1 = c1 >> 8 & 65280;
        int g1 = c1 & 65280;
        int b1 = c1 << 8 & 65280;
        int dr = ((c2 >> 8 & 65280) - r1) / h;
        int dg = ((c2 & 65280) - g1) / h;
        int db = ((c2 << 8 & 65280) - b1) / h;
        int x2 = x + w - 1;
        int yEnd = y + h;
        while (y < yEnd) {
            graphics.setColor((r1 & 65280) << 8 | g1 & 65280 | b1 >> 8);
            graphics.drawLine(x, y, x2, y);
            r1 += dr;
            g1 += dg;
            b1 += db;
            y++;
        }
    }

    public static int actionCode(String s) {
        if (s != null && s.length() > 2 && s.startsWith("o:")) {
            return s.charAt(2);
        }
        return -1;
    }

    public static String actionString(int code) {
        return new StringBuffer().append("o:").append((char) code).toString();
    }

    public static Calendar currentCalendar(boolean ahead, boolean offset) {
        Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        Date date;
        long time = (date = new Date()).getTime();
        if (offset) {
            time += (long) (tzHours * 60 * 60 * 1000 + tzMinutes * 60 * 1000);
        }
        if (ahead) {
            time += 1800000L;
        }
        date.setTime(time);
        instance.setTime(date);
        return instance;
    }

    public static int[] growArray(int[] arr, int size) {
        if (arr == null || size < 0) {
            return arr;
        }
        int[] grown = new int[size];
        System.arraycopy(arr, 0, grown, 0, arr.length);
        return grown;
    }

    public static short[] growShortArray(short[] arr, int size) {
        if (arr == null || size < 0) {
            return arr;
        }
        short[] grown = new short[size];
        System.arraycopy(arr, 0, grown, 0, arr.length);
        return grown;
    }

    // Bilinear scaling to newH rows after cutting 'cut' rows off the bottom.
    public static Image scaleImage(Image image, int cut, int newH) {
        int srcH = image.getHeight() - cut;
        int srcW;
        int newW = (srcW = image.getWidth()) * newH / srcH;
        int step = (srcH << 8) / newH;
        int[] src = new int[srcW * srcH];
        int[] dst = new int[newW * newH];
        image.getRGB(src, 0, srcW, 0, 0, srcW, srcH);
        int row = 0;
        rows:
        while (row < newH) {
            int y0;
            int fy;
            int fy0;
            try {
                y0 = Math.min(row * step >> 8, srcH);
                fy = row * step - (y0 << 8);
                fy0 = 0;
            } catch (Exception e) {
                break;
            }
            while (true) {
                try {
                    if (fy0 < newW) {
                        int x0 = Math.min(fy0 * step >> 8, srcW);
                        int fx = fy0 * step - (x0 << 8);
                        int x1 = Math.min(x0 + 1, srcW - 1);
                        int y1 = Math.min(y0 + 1, srcH - 1);
                        int p00 = src[srcW * y0 + x0];
                        int p01 = src[srcW * y0 + x1];
                        int p10 = src[srcW * y1 + x0];
                        int p11 = src[srcW * y1 + x1];
                        int di = newW * row + fy0;
                        dst[di] = 0;
                        for (int ch = 0; ch <= 16; ch += 8) {
                            dst[di] += (channel(p00, ch) * (255 - fx) * (255 - fy) + channel(p01, ch) * fx * (255 - fy) + channel(p10, ch) * (255 - fx) * fy + channel(p11, ch) * fx * fy) / 65025 << ch;
                        }
                        fy0++;
                        continue;
                    }
                } catch (Exception ignored) {
                    break rows;
                }
                row++;
                continue rows;
            }
        }
        return Image.createRGBImage(dst, newW, newH, false);
    }

    public static int channel(int p, int shift) {
        return p >> shift & 255;
    }

    public static String queryParam(String query, String name) {
        if (query == null || name == null) {
            return null;
        }
        String padded;
        if ((padded = new StringBuffer().append('&').append(query).append('&').toString()).indexOf(new StringBuffer().append('&').append(name).append('&').toString()) != -1) {
            return "";
        }
        int at;
        if ((at = padded.indexOf(new StringBuffer().append('&').append(name).append('=').toString())) == -1) {
            return null;
        }
        int start = at + (name.length() + 2);
        return padded.substring(start, padded.indexOf('&', start));
    }

    public static boolean hasQueryParam(String query, String name) {
        if (queryParam(query, name) != null) {
            return true;
        }
        return false;
    }

    public static int parseSuffixIndex(String s) {
        int value = -1;
        try {
            value = Integer.parseInt(s.substring(10, s.length()));
        } catch (Exception ignored) {
        }
        return value;
    }

    // "search:///N" names engine N, "search:///" the chosen one; -1 no such engine, -2 an engine flagged to highlight only.
    public static int findSearchEngine(String action) {
        int idx = parseSuffixIndex(action);
        if (idx < 0) {
            idx = searchIndex;
        }
        if (entryField(idx, 0) == null) {
            return -1;
        }
        return hasFlag((Object[]) searchEngines.elementAt(idx), 1) ? -2 : idx;
    }

    public static Object entryField(int idx, int field) {
        if (searchEngines == null || idx < 0 || idx >= searchEngines.size()) {
            return null;
        }
        Object[] os;
        if ((os = (Object[]) searchEngines.elementAt(idx)) == null || field >= 4) {
            return null;
        }
        return os[field];
    }
}
