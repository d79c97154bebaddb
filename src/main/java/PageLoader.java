/*
 * Sends a page request to the transcoding server on its own thread, reads the reply's records into
 * a compact byte source, and lays that source out into markup lines that fit the view. run()
 * writes the request, read() builds the source together with the style, field, anchor and image
 * tables, and layout() turns the source into markup plus per-line and per-block index arrays.
 * measure() then adds line heights into running bottoms, counting only lines outside closed folds.
 * The view hears of progress through state and onLoaderEvent, then queries lines, blocks, folds,
 * links and anchors through the public lookups; finish() silences all further events.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Loads one page from the transcoding server for a page view and holds its laid-out markup.
 * The records are first kept as a source (markup codes, whole texts, breaks, anchors); layout()
 * turns the source into markup lines for the view's width.
 */
public final class PageLoader implements Runnable
{
	/**
	 * Sent with each request after the user agent; a null value goes as an empty string.
	 */
	public static String deviceModel;
	public static String deviceVendor;

	/**
	 * Last event code: start() raises 1, run() raises 5 then 8 after a successful layout or 9 on
	 * any failure, and finish() sets 8 without telling the view.
	 */
	public int state;
	public boolean interrupted, recordable, reloadPending;
	public String baseUrl, referrer;
	/**
	 * Built after layout: slot 0 holds the page address, slot 1 the title or the address when the
	 * title is empty; the other slots stay null here.
	 */
	public Object[] entry;
	public int kind;
	public boolean nativeView, isTransient, printable, nativeFonts, keepBackground, wrapFocus, scrollRestorable;
	public int contentWidth, contentHeight;
	public byte[] markup;
	/**
	 * Indexed by line; lineStarts has one extra slot holding the markup length, so line l spans
	 * lineStarts[l] up to lineStarts[l + 1], and lineBottoms[l] is the running height through line
	 * l.
	 */
	public int[] lineStarts, lineHeights, lineBottoms, lineIndents;
	public int lineCount;
	/**
	 * For each fold group, the line on which it was opened.
	 */
	public int[] foldLines;
	/**
	 * Line on which the 'M' item fell, 0 when there is none.
	 */
	public int markLine;
	/**
	 * One entry per focusable item (link or non-hidden field): inclusive byte range in markup,
	 * then first and last line.
	 */
	public int[] blockStarts, blockEnds, blockFirstLine, blockLastLine;
	/**
	 * Indexed by the short that follows a field code in source and markup; hidden fields are
	 * listed too but get no block.
	 */
	public FormItem[] fields;
	/**
	 * Indexed by style number; slot 0 is a plain default only when the page sent no 'S' records.
	 */
	public FontSpec[] styles;
	public int highlightColor, highlightTextColor;

	private BrowserCanvas canvas;
	private Main view;
	private String url, original, post, finalUrl;
	private boolean finished;
	private HttpConnection conn;
	private InputStream in;
	private DataOutputStream out;
	// indexes of the page's GET forms (a field's formIndex)
	private Vector getForms = new Vector();
	// actions of all the page's forms, by form index (a field's formIndex)
	Vector formActions = new Vector();
	/**
	 * Decoded images by record id, so a later 'K' record can reuse one.
	 */
	private Hashtable images = new Hashtable();
	/**
	 * Anchor names in record order; an 'N' item stores its index here.
	 */
	private Vector anchors = new Vector();
	/**
	 * anchorLines gives each anchor's line, foldParent each fold's enclosing fold or -1, lineFold
	 * each line's innermost fold or -1.
	 */
	private int[] anchorLines, foldParent, lineFold;
	/**
	 * All folds start closed, which hides every line inside any fold until setLineShown opens it.
	 */
	private boolean[] foldOpen;
	/**
	 * Items written by read(), kept so layout() can run again; srcLen counts its used bytes.
	 */
	private byte[] source;
	private int srcLen;

	// output buffer (source while reading, markup while laying out)
	private byte[] buf;
	/**
	 * Used bytes of buf; the next item is written here.
	 */
	private int len;
	// layout state
	private int line, x, lineH, indent, style, bg, fold, blockCount;
	/**
	 * True until an item has been placed on the current line; breakLine and fit do nothing while
	 * it holds.
	 */
	private boolean empty;

	public PageLoader(BrowserCanvas canvas, Main view, String url, String baseUrl, String postData, int kind) {
		this.canvas = canvas;
		this.view = view;
		this.kind = kind;
		original = url;
		referrer = baseUrl;
		PageLoader page = view.loader;
		// A focused link, or no focused block, leaves sender null.
		int type = page == null ? -1 : page.blockType(view.focusIndex);
		FormItem sender = type < 0 || isLink(type) ? null : view.fieldAt(view.focusIndex);
		if (postData != null && sender != null && page.getForms.contains(new Integer(sender.formIndex))
				&& url.equals(page.formActions.elementAt(sender.formIndex))) {
			// the focused field's form is a GET form: it sends its data in the address
			url = url + (url.indexOf('?') < 0 ? '?' : '&') + postData;
			postData = null;
		}
		this.url = this.baseUrl = url;
		post = postData;
	}

	/**
	 * Event 1 goes out on the caller's thread before the loader thread starts.
	 */
	public void start(boolean forceLoad) {
		event(1);
		new Thread(this).start();
	}

	public void run() {
		try {
			// Every request goes as a POST to the configured server, whatever the page's own
			// method; the body is a fixed sequence of UTF strings and one short, which the server
			// must read in the same order.
			conn = (HttpConnection) Connector.open(Main.serverUrl);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			out = conn.openDataOutputStream();
			out.writeUTF(url);
			// A null referrer or post body is sent as an empty string.
			out.writeUTF(text(referrer));
			out.writeUTF(text(post));
			// The view's full width, not contentWidth(), which subtracts the pads.
			out.writeShort(view.contentWidth);
			out.writeUTF(text(Main.userAgent));
			out.writeUTF(text(deviceModel));
			out.writeUTF(text(deviceVendor));
			out.close();
			// Any status other than 200 ends in the catch below as a failed load.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException();
			}
			in = conn.openInputStream();
			RecordReader reader = new RecordReader(in, true);
			reader.readHeader();
			// The header has arrived, so the watchdog deadline is reset to now.
			touch(0);
			kind = reader.kind;
			int flags = reader.flags;
			// Bits 1 to 64 of the header flags each set one switch; other bits are ignored.
			nativeView = (flags & 1) != 0;
			isTransient = (flags & 2) != 0;
			printable = (flags & 4) != 0;
			nativeFonts = (flags & 8) != 0;
			keepBackground = (flags & 16) != 0;
			wrapFocus = (flags & 32) != 0;
			scrollRestorable = (flags & 64) != 0;
			// The header's index and mode values carry the two highlight colors as RGB565.
			highlightColor = colorOf(reader.index);
			highlightTextColor = colorOf(reader.mode);
			// A non-empty name becomes baseUrl and what currentUrl() returns from here on.
			if (reader.name.length() > 0) {
				finalUrl = baseUrl = reader.name;
			}
			String title = read(reader);
			// Layout runs on this loader thread before the view hears of the page.
			layout();
			entry = new Object[9];
			entry[0] = currentUrl(true);
			entry[1] = title != null && title.length() > 0 ? title : entry[0];
			event(5);
			event(8);
		} catch (Throwable e) {
			// After finish() the progress indicator is left alone, and event(9) below returns at
			// once.
			if (!finished && canvas != null) {
				canvas.stopProgress();
			}
			event(9);
		} finally {
			// Runs on success and failure alike, so the connection and streams are always handed
			// on for closing.
			close();
		}
	}

	/**
	 * Dropped after finish(), so a cancelled load never reaches the view.
	 */
	private void event(int s) {
		if (finished) {
			return;
		}
		state = s;
		view.onLoaderEvent(this);
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	/** Pushes back the timeout watchdog. */
	private void touch(int ms) {
		if (finished) {
			return;
		}
		// touch(0) moves the deadline to now, a positive ms later; the shared static and the
		// canvas task get the same value.
		long time = System.currentTimeMillis() + ms;
		ActionTask.timeout = time;
		if (canvas != null && canvas.timeoutTask != null) {
			canvas.timeoutTask.lastTime = time;
		}
	}

	private void close() {
		// Queues out, in and conn, in that order, on an ActionTask run on its own thread; any of
		// them may still be null when the load failed before it was opened.
		ActionTask task = new ActionTask(canvas, 20);
		task.pending.addElement(out);
		task.pending.addElement(in);
		task.pending.addElement(conn);
		new Thread(task).start();
	}

	public void finish() {
		// Set before closing, so event() and touch() calls from the still-running loader thread
		// become no-ops.
		finished = true;
		state = 8;
		close();
	}

	/** Reads the records into the source; returns the title. */
	private String read(RecordReader reader) throws IOException {
		// Each record becomes source bytes beginning with its code; records that only fill tables
		// (title, styles, options) write nothing. at marks where a record's bytes begin, used to
		// read back the size of an image that follows an image input.
		String title = null;
		Vector styleList = new Vector();
		Vector fieldList = new Vector();
		FormItem select = null, input = null;
		boolean selected = false, ended = false;
		String action = null;
		int blocks = 0, form = -1, folds = 0, zIndent = 0;
		buf = new byte[1024];
		len = 0;
		// The reply must hold a 'Q' record before the records run out; otherwise the load fails
		// below.
		while (reader.more) {
			RecordReader r = reader.readRecord();
			touch(0);
			int c = r.code;
			int at = len;
			switch (c) {
				case 'Q':
					ended = true;
					break;
				case 'A':
					title = r.label;
					break;
				case 'S': {
					byte[] b = r.buffer;
					// Style bytes: low 3 bits of byte 0 as font style, byte 1 as size, bytes 2 and
					// 3 as an RGB565 color.
					FontSpec spec = new FontSpec(Font.FACE_PROPORTIONAL, b[0] & 7, b[1] & 255, 0, 0);
					spec.color = colorOf(Main.readShort(b, 2));
					styleList.addElement(spec);
					break;
				}
				case 'Y':
					// A one-byte style number, 2 bytes in all.
					put(c);
					put(r.version);
					break;
				case 'y':
				case 'z':
				case 'D':
				case 'R':
					put(c);
					// 'y' carries its value in version, the others in kind; 'z' widths add up in
					// zIndent until the next '0' break, narrowing the fields that follow.
					put2(c == 'y' ? r.version : r.kind);
					if (c == 'z') {
						zIndent += r.kind;
					}
					break;
				case '0':
					put(c);
					// The one-byte height that makes layout add a spacer line when it is non-zero.
					put(r.extra);
					zIndent = 0;
					break;
				case 'E':
				case 'M':
					put(c);
					break;
				case 'N':
					put(c);
					put2(anchors.size());
					anchors.addElement(r.name);
					break;
				case 'O':
					put(c);
					put2(r.group);
					// 0xFFFF closes the innermost fold; any other value opens that fold group, and
					// folds ends one past the highest group seen, sizing the fold arrays.
					if (r.group != 0xFFFF && r.group >= folds) {
						folds = r.group + 1;
					}
					break;
				case 'T':
				case 'L':
				case 'P':
				case 'W':
				case 'Z':
				case '^':
				case 'm':
					put(c);
					// Text and link items hold a byte length and UTF-8 bytes; links count as
					// blocks so that a field's position equals its block index in layout.
					putChars(r.chars, r.index);
					if (c != 'T') {
						blocks++;
					}
					break;
				case 'I':
				case 'K':
				case 'J': {
					Image image = null;
					// 'I' carries image bytes, decoded through ImageCache under the page address
					// plus '#' and the id; 'K' refers to an image decoded earlier.
					if (c == 'I') {
						byte[] data = new byte[r.in.readInt()];
						r.in.readFully(data);
						image = ImageCache.getImage(currentUrl(true) + "#" + r.id, data);
						if (image != null) {
							images.put(new Integer(r.id), image);
						}
					} else if (c == 'K') {
						image = imageAt(r.id);
					}
					// Without a decoded image a 5-byte 'J' placeholder keeps the size: for 'I'
					// from width and depth, for 'K' from width and version.
					if (image == null) {
						// 'J' brings its size in id and width
						put('J');
						put2(c == 'J' ? r.id : r.width);
						put2(c == 'I' ? r.depth : c == 'K' ? r.version : r.width);
					} else {
						// With an image: code, width, height, id and a zero byte, 8 bytes; 'I'
						// adds its text and two zero shorts, 14 bytes plus the text, whose length
						// size() reads at offset 8.
						put(c);
						put2(image.getWidth());
						put2(image.getHeight());
						put2(r.id);
						put(0);
						if (c == 'I') {
							putChars(r.chars, r.index);
							put2(0);
							put2(0);
						}
					}
					// The image input takes the width and height just written right after 'at'.
					if (input != null) {
						input.preferredWidth = u16(buf, at + 1);
						input.preferredHeight = u16(buf, at + 3);
						input = null;
					}
					break;
				}
				case 'F':
					// An empty action sends back to the current address. Flags 0 marks a GET form,
					// whose index (form + 1 before the increment) joins getForms.
					action = r.text.length() > 0 ? r.text : currentUrl(true);
					if (r.flags == 0) {
						getForms.addElement(new Integer(form + 1));
					}
					formActions.addElement(action);
					form++;
					put(c);
					putChars(action.toCharArray(), action.length());
					put(r.flags);
					break;
				case 'o':
					if (select != null) {
						select.addItem(r.fieldName, r.value, r.pending);
						selected |= r.pending;
						// Once the last expected option has come, a single-choice list with
						// nothing preselected gets its first option selected.
						if (select.entryCount == select.itemCount && !select.multiSelect && !selected) {
							select.selected[0][0] = true;
						}
					}
					break;
				case 'x':
				case 'p':
				case 'a':
				case 'h':
				case 'u':
				case 'b':
				case 'e':
				case 'i':
				case 'c':
				case 'r':
				case 's':
				case '%': {
					// Hidden fields get position -1 and no block; every other field's position is
					// its block index. Their width limit is the content width less the running
					// indent.
					FormItem f = field(r, action, c == 'h' ? -1 : blocks, contentWidth() - zIndent);
					f.formIndex = form;
					if (c == 's') {
						select = f;
						selected = false;
					} else if (c == 'i') {
						input = f;
					}
					if (c != 'h') {
						blocks++;
					}
					// Textareas are stored as 'x' and 'b' and 'e' as 'u' in the source, while the
					// FormItem keeps the real type; the short is the field's index in fields.
					put(c == 'a' ? 'x' : c == 'b' || c == 'e' ? 'u' : c);
					put2(fieldList.size());
					fieldList.addElement(f);
					break;
				}
				default:
					break;
			}
		}
		if (!ended) {
			throw new IOException();
		}
		// Leaves at least 4 spare bytes past srcLen, so the u16 read at i + 1 that layout makes
		// for every item, even a one-byte 'E' or 'M' at the end, stays inside the array.
		need(4);
		source = buf;
		srcLen = len;
		// At least one slot, so styles[0] exists even when the page sent no styles; copyInto
		// overwrites the default otherwise.
		styles = new FontSpec[Math.max(1, styleList.size())];
		styles[0] = new FontSpec(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0, 0);
		styleList.copyInto(styles);
		fields = new FormItem[fieldList.size()];
		fieldList.copyInto(fields);
		// Sized by the highest fold group seen; every fold starts closed.
		foldOpen = new boolean[folds];
		foldParent = new int[folds];
		foldLines = new int[folds];
		return title;
	}

	/**
	 * Each type number is the character value of the record code, e.g. 'p' gives 112 and '%' gives
	 * 37; checkboxes, radios and lists use their own FormItem constructors.
	 */
	private FormItem field(RecordReader r, String action, int position, int maxWidth) {
		int c = r.code;
		String value = r.value;
		FormItem f;
		if (c == 'c' || c == 'r') {
			f = new FormItem(c == 'c' ? 99 : 114, r.fieldName, value, null, r.pending, position, maxWidth);
		} else if (c == 's') {
			f = new FormItem(115, r.fieldName, null, null, position, maxWidth, r.pending, r.offset);
		} else {
			int type = c == 'x' ? 120 : c == 'p' ? 112 : c == 'a' ? 97 : c == 'h' ? 104 : c == 'u' ? 117
					: c == 'b' ? 98 : c == 'e' ? 101 : c == 'i' ? 105 : 37;
			// Only 'u' and 'i' fields carry the form's action.
			String act = c == 'u' || c == 'i' ? action : null;
			if (c == 'x' && (value.startsWith("goto:///") || value.startsWith("search:///"))) {
				// an address or search field
				act = value;
				value = "";
			}
			f = new FormItem(type, r.fieldName, value, act, null, position, maxWidth, 0);
		}
		// A password field always gets PASSWORD, the others keep the record's constraints; r.more
		// marks a field whose change submits its form.
		f.constraints = c == 'p' ? TextField.PASSWORD : r.constraints;
		f.readOnly = r.readOnly;
		f.submitsOnChange = r.more;
		return f;
	}

	private int contentWidth() {
		return view.contentWidth - view.leftPad - view.rightPad;
	}

	/**
	 * Grows to twice the needed size, e.g. len 1020 and n 10 give 2060 bytes.
	 */
	private void need(int n) {
		if (len + n > buf.length) {
			byte[] b = new byte[(len + n) * 2];
			System.arraycopy(buf, 0, b, 0, len);
			buf = b;
		}
	}

	private void put(int b) {
		need(1);
		buf[len++] = (byte) b;
	}

	private void put2(int v) {
		need(2);
		Main.writeShort(v, buf, len);
		len += 2;
	}

	/** ushort byte length + UTF-8 bytes. */
	private void putChars(char[] cs, int n) {
		// Each Java char takes at most 3 UTF-8 bytes. The bytes are encoded first at len + 2, then
		// put2 writes their count at len and steps over it, and len then steps over the bytes.
		need(2 + 3 * n);
		int size = Main.encodeUtf8(cs, 0, n, buf, len + 2, false);
		put2(size);
		len += size;
	}

	private static int u16(byte[] b, int off) {
		return Main.readShort(b, off) & 0xFFFF;
	}

	/** Byte size of the source item at i. */
	private int size(int i) {
		// Must match what read() writes: a link with 10 text bytes takes 13, a form item 4 plus
		// its action bytes (code, length, bytes, flags); the default covers the 3-byte
		// code-plus-short items such as 'y', 'z', 'D', 'R', 'N', 'O' and fields.
		switch (source[i]) {
			case 'T':
			case 'L':
			case 'P':
			case 'W':
			case 'Z':
			case '^':
			case 'm':
				return 3 + u16(source, i + 1);
			case 'F':
				return 4 + u16(source, i + 1);
			case 'I':
				return 14 + u16(source, i + 8);
			case 'K':
				return 8;
			case 'J':
				return 5;
			case 'Y':
			case '0':
				return 2;
			case 'E':
			case 'M':
				return 1;
			default:
				return 3;
		}
	}

	/** Lays the source out again for the view's current width. */
	public synchronized void layout() {
		// Nothing to lay out before read() has finished.
		if (source == null) {
			return;
		}
		contentWidth = contentWidth();
		// Only a starting size: each line repeats background and style and every 'T' fragment
		// gains a width byte, so buf may still grow through need().
		buf = new byte[srcLen + 256];
		len = 0;
		lineStarts = new int[32];
		lineHeights = new int[32];
		lineIndents = new int[32];
		lineFold = new int[32];
		blockStarts = new int[16];
		blockEnds = new int[16];
		blockFirstLine = new int[16];
		blockLastLine = new int[16];
		anchorLines = new int[anchors.size()];
		markLine = 0;
		blockCount = 0;
		line = indent = style = 0;
		bg = fold = -1;
		startLine();
		// Stack of open link blocks; only the first 8 nesting levels are recorded. input is the
		// block of an image input waiting for its image.
		int[] open = new int[8];
		int depth = 0, input = -1;
		// Steps by each source item's size, so a size() that disagrees with read() would misread
		// every item after it.
		for (int i = 0; i < srcLen; i += size(i)) {
			int c = source[i];
			int v = u16(source, i + 1);
			switch (c) {
				case 'T':
					text(i);
					break;
				case 'Y':
					style = source[i + 1] & 255;
					copy(i);
					break;
				case 'y':
					style = v;
					copy(i);
					break;
				case 'D':
					bg = v;
					copy(i);
					break;
				case 'R':
					breakLine();
					copy(i);
					// A rule gets height 3 and no width, and the breaks before and after put it on
					// a line of its own.
					grow(0, 3);
					breakLine();
					break;
				case 'z':
					if (empty) {
						// space at a line's start indents the line and its wrapped lines
						indent += v;
						lineIndents[line] = indent;
					} else {
						copy(i);
						x += v;
					}
					break;
				case '0':
					indent = 0;
					breakLine();
					lineIndents[line] = 0;
					// Without a height byte the break only ends the current line.
					if (source[i + 1] != 0) {
						// a spacer line
						lineH = source[i + 1] & 255;
						newLine();
					}
					break;
				case 'N':
					anchorLines[v] = line;
					break;
				case 'M':
					markLine = line;
					break;
				case 'O':
					// A fold always starts or ends on a fresh line. Opening pushes v with its
					// parent and closing pops to the parent; lineFold is set again because
					// startLine recorded the fold in force before this change.
					breakLine();
					if (v != 0xFFFF) {
						copy(i);
						foldParent[v] = fold;
						foldLines[v] = line;
						fold = v;
					} else if (fold >= 0) {
						fold = foldParent[fold];
					}
					lineFold[line] = fold;
					break;
				case 'L':
				case 'P':
				case 'W':
				case 'Z':
				case '^':
				case 'm':
					// Opened here and closed by the matching 'E'; until then addBlock leaves a
					// one-byte range.
					if (depth < open.length) {
						open[depth++] = blockCount;
					}
					addBlock();
					copy(i);
					break;
				case 'E':
					copy(i);
					if (depth > 0) {
						endBlock(open[--depth]);
					}
					break;
				case 'I':
				case 'K':
				case 'J':
					// After an image input the field already wrapped for the image's width, so the
					// image is not fitted again.
					if (input < 0) {
						fit(v);
					}
					copy(i);
					// v and the short at i + 3 are width and height in every image item.
					grow(v, u16(source, i + 3));
					if (input >= 0) {
						endBlock(input);
						input = -1;
					}
					break;
				case 'F':
				case 'h':
					copy(i);
					break;
				default: {
					// a form field
					FormItem f = fields[v];
					// An image input's width comes from the image item after it: the field item is
					// 3 bytes, so that item's width sits at i + 4. A '%' field gets 2 extra
					// pixels.
					int w = c == 'i' ? u16(source, i + 4) : f.getWidth(false) + (c == '%' ? 2 : 0);
					fit(w);
					addBlock();
					copy(i);
					if (c == 'i') {
						// the image that follows ends the block
						input = blockCount - 1;
					} else {
						endBlock(blockCount - 1);
						grow(w, f.getHeight());
					}
					break;
				}
			}
		}
		// Closes the last line; lineStarts[lineCount] is the end sentinel that startLine keeps
		// room for.
		lineHeights[line] = lineH;
		lineCount = line + 1;
		lineStarts[lineCount] = len;
		// Links still open at the end close on the last line.
		while (depth > 0) {
			endBlock(open[--depth]);
		}
		// Copies to exact size and drops the work buffer.
		markup = new byte[len];
		System.arraycopy(buf, 0, markup, 0, len);
		buf = null;
		lineStarts = cut(lineStarts, lineCount + 1);
		lineHeights = cut(lineHeights, lineCount);
		lineIndents = cut(lineIndents, lineCount);
		lineFold = cut(lineFold, lineCount);
		blockStarts = cut(blockStarts, blockCount);
		blockEnds = cut(blockEnds, blockCount);
		blockFirstLine = cut(blockFirstLine, blockCount);
		blockLastLine = cut(blockLastLine, blockCount);
		measure();
	}

	/**
	 * Copies the first n entries; n must not exceed a.length.
	 */
	private static int[] cut(int[] a, int n) {
		int[] b = new int[n];
		System.arraycopy(a, 0, b, 0, n);
		return b;
	}

	private void copy(int i) {
		int n = size(i);
		need(n);
		System.arraycopy(source, i, buf, len, n);
		len += n;
	}

	/** Starts line 'line': records it and repeats the background and style in force. */
	private void startLine() {
		// Keeps room for this line and the end sentinel.
		if (line + 2 > lineStarts.length) {
			int n = lineStarts.length * 2;
			lineStarts = Main.growArray(lineStarts, n);
			lineHeights = Main.growArray(lineHeights, n);
			lineIndents = Main.growArray(lineIndents, n);
			lineFold = Main.growArray(lineFold, n);
		}
		lineStarts[line] = len;
		lineIndents[line] = indent;
		lineFold[line] = fold;
		x = lineH = 0;
		empty = true;
		// Repeating background and style lets each line be drawn from its own start; style numbers
		// above 255 need the two-byte 'y' form.
		if (bg >= 0) {
			put('D');
			put2(bg);
		}
		if (style > 255) {
			put('y');
			put2(style);
		} else {
			put('Y');
			put(style);
		}
	}

	private void newLine() {
		lineHeights[line++] = lineH;
		startLine();
	}

	private void breakLine() {
		if (!empty) {
			newLine();
		}
	}

	/** Wraps before an item of width w that doesn't fit. */
	private void fit(int w) {
		// No wrap on an empty line, so an item wider than the line still gets one of its own. E.g.
		// width 200, indent 16 and x 150 wrap an item of width 40, as 190 exceeds 184.
		if (!empty && x + w > contentWidth - indent) {
			newLine();
		}
	}

	private void grow(int w, int h) {
		x += w;
		if (h > lineH) {
			lineH = h;
		}
		empty = false;
	}

	private void addBlock() {
		// A new block starts as a one-byte range on the current line; endBlock stretches it later.
		int b = blockCount++;
		if (b == blockStarts.length) {
			blockStarts = Main.growArray(blockStarts, b * 2);
			blockEnds = Main.growArray(blockEnds, b * 2);
			blockFirstLine = Main.growArray(blockFirstLine, b * 2);
			blockLastLine = Main.growArray(blockLastLine, b * 2);
		}
		blockStarts[b] = len;
		blockFirstLine[b] = line;
		endBlock(b);
	}

	private void endBlock(int b) {
		// len - 1 is the last byte copied; a block never ends before it starts.
		blockEnds[b] = Math.max(len - 1, blockStarts[b]);
		blockLastLine[b] = line;
	}

	/** Lays out the text item at i in 'T' fragments, wrapping at spaces. */
	private void text(int i) {
		int n = u16(source, i + 1);
		char[] cs = new char[n];
		n = Main.decodeUtf8(source, i + 3, n, cs, 0);
		// A style number beyond the styles table falls back to style 0.
		Font font = styles[style < styles.length ? style : 0].font;
		int h = Main.lineHeightFor(font, nativeFonts);
		int p = 0;
		while (p < n) {
			// Spaces at a line's start are dropped, including those left after a wrap.
			if (empty) {
				while (p < n && cs[p] == ' ') {
					p++;
				}
			}
			// Adds whole words, each with its trailing space, while they fit in the room left:
			// with max 100, words 60 and 50 wide put only the first on this line.
			int e = p, w = 0, max = contentWidth - indent - x;
			while (e < n) {
				int q = e;
				while (q < n && cs[q] != ' ') {
					q++;
				}
				if (w + Main.charsWidth(font, cs, e, q - e, nativeFonts) > max) {
					// Only a word that starts an empty line is cut; otherwise the line wraps
					// before it.
					if (e == p && empty) {
						// a word longer than the line is cut
						while (q > e + 1 && Main.charsWidth(font, cs, e, q - e, nativeFonts) > max) {
							q--;
						}
						w = Main.charsWidth(font, cs, e, q - e, nativeFonts);
						e = q;
					}
					break;
				}
				if (q < n) {
					q++;
				}
				w += Main.charsWidth(font, cs, e, q - e, nativeFonts);
				e = q;
			}
			if (e > p) {
				// Measures the UTF-8 size first with a null target so the fragment header can
				// precede its bytes; the width byte is capped at 255.
				int size = Main.encodeUtf8(cs, p, e - p, null, 0, true);
				put('T');
				put(Math.min(w, 255));
				put2(size);
				need(size);
				len += Main.encodeUtf8(cs, p, e - p, buf, len, false);
				grow(w, h);
			}
			p = e;
			// Text left over continues on a new line.
			if (p < n) {
				newLine();
			}
		}
	}

	private void measure() {
		// Lines hidden by a closed fold add no height, so they share the bottom of the line before
		// them.
		int[] bottoms = new int[lineCount];
		int y = 0;
		for (int l = 0; l < lineCount; l++) {
			if (isLineShown(l)) {
				y += lineHeights[l];
			}
			bottoms[l] = y;
		}
		lineBottoms = bottoms;
		contentHeight = y;
	}

	public String url() {
		return url;
	}

	public String currentUrl(boolean b) {
		return finalUrl != null ? finalUrl : url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String originalUrl() {
		return original;
	}

	public String postData() {
		return post;
	}

	public boolean cacheable() {
		return post == null && !isSpecialPage();
	}

	public int lineAt(int idx) {
		if (idx < 0 || lineStarts == null) {
			return -1;
		}
		int lo = 0, hi = lineCount - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) >> 1;
			if (lineStarts[mid] <= idx) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	public int lineAtScroll(int scroll) {
		if (lineBottoms == null) {
			return -1;
		}
		int y = Math.abs(scroll);
		int lo = 0, hi = lineCount;
		while (lo < hi) {
			int mid = (lo + hi) >> 1;
			if (lineBottoms[mid] > y) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		return lo < lineCount ? lo : -1;
	}

	public boolean isLineShown(int line) {
		if (line < 0 || line >= lineCount) {
			return false;
		}
		// A line is shown only when its fold and every enclosing fold are open; -1 ends the chain.
		for (int f = lineFold[line]; f >= 0; f = foldParent[f]) {
			if (!foldOpen[f]) {
				return false;
			}
		}
		return true;
	}

	/** Shows or hides the fold that holds the line. */
	public void setLineShown(int line, boolean shown) {
		if (line < 0 || line >= lineCount || lineFold[line] < 0) {
			return;
		}
		// Showing opens the whole chain of enclosing folds; hiding closes only the innermost one.
		if (shown) {
			for (int f = lineFold[line]; f >= 0; f = foldParent[f]) {
				foldOpen[f] = true;
			}
		} else {
			foldOpen[lineFold[line]] = false;
		}
		measure();
	}

	public int blockOf(int idx) {
		// Searched from the last block, so a block started later inside another is found before
		// its container.
		for (int b = blockCount - 1; b >= 0 && blockStarts != null; b--) {
			if (blockStarts[b] <= idx && idx <= blockEnds[b]) {
				return b;
			}
		}
		return -1;
	}

	public int blockTop(int block) {
		return block < 0 || block >= blockCount ? -1 : blockFirstLine[block];
	}

	public int blockBottom(int block) {
		return block < 0 || block >= blockCount ? -1 : blockLastLine[block];
	}

	/** The link code of the block at idx, or its field's type; -1 none. */
	public int blockType(int idx) {
		int b = blockOf(idx);
		if (b < 0) {
			return -1;
		}
		int start = blockStarts[b];
		// Link blocks start with their link code, field blocks with the field code and its index
		// short.
		if (isLink(markup[start])) {
			return markup[start];
		}
		int type = fields[Main.readShort(markup, start + 1)].type;
		// a textarea is edited like a text field
		return type == 97 ? 120 : type;
	}

	private static boolean isLink(int c) {
		return c == 'L' || c == 'P' || c == 'W' || c == 'Z' || c == '^' || c == 'm';
	}

	public int nextFocusable(int idx, boolean wrap, boolean inclusive) {
		for (int b = 0; b < blockCount; b++) {
			// Blocks are in markup order, so the first match is the nearest; blocks on hidden
			// lines are skipped. Wrapping searches once more from the start without wrap, so it
			// cannot recurse further.
			if ((blockStarts[b] > idx || inclusive && blockStarts[b] == idx) && isLineShown(blockFirstLine[b])) {
				return blockStarts[b];
			}
		}
		return wrap ? nextFocusable(-1, false, false) : -1;
	}

	public int prevFocusable(int idx, boolean wrap) {
		for (int b = blockCount - 1; b >= 0; b--) {
			// Same as nextFocusable, searched backwards; wrapping restarts from the end.
			if (blockStarts[b] < idx && isLineShown(blockFirstLine[b])) {
				return blockStarts[b];
			}
		}
		return wrap ? prevFocusable(Integer.MAX_VALUE, false) : -1;
	}

	public String linkAt(int idx) {
		int b = blockOf(idx);
		int start = b < 0 ? 0 : blockStarts[b];
		if (b < 0 || !isLink(markup[start])) {
			return null;
		}
		// The link item's stored text, decoded from UTF-8; null outside a link block.
		char[] cs = new char[u16(markup, start + 1)];
		return new String(cs, 0, Main.decodeUtf8(markup, start + 3, cs.length, cs, 0));
	}

	/** The line to give Main.scrollToLine for anchor name: its index, whose top is lineBottoms[index - 1]. */
	public int anchorLine(String name) {
		int a = anchors.indexOf(name);
		return a < 0 || anchorLines == null ? -1 : anchorLines[a];
	}

	public Image imageAt(int idx) {
		return (Image) images.get(new Integer(idx));
	}

	public boolean isSpecialPage() {
		// Pages with these address prefixes are never cached, as cacheable() shows.
		return url.startsWith("o:") || url.startsWith("se:") || url.startsWith("sk:");
	}

	/** Gives a running load ms more before the timeout watchdog stops it. */
	public void setDelay(int ms) {
		// Only while the load runs: before start() and after event 8 or 9 nothing is delayed.
		if (state > 0 && state < 8) {
			touch(ms);
		}
	}

	/** The urlencoded data of the submitter's form (all fields when null); only the pressed button goes. */
	public static String formData(FormItem[] fields, FormItem submitter) {
		StringBuffer data = new StringBuffer();
		// Skips fields without a key, fields of another form than the submitter's, unchecked boxes
		// and radios, and every button or image input other than the submitter; with a null
		// submitter all of those buttons are skipped.
		for (int i = 0; fields != null && i < fields.length; i++) {
			FormItem f = fields[i];
			int t = f.type;
			if (f.key == null || f.key.length() == 0 || submitter != null && f.formIndex != submitter.formIndex
					|| (t == 99 || t == 114) && !f.checked
					|| (t == 117 || t == 105 || t == 98 || t == 101 || t == 37) && f != submitter) {
				continue;
			}
			String key = Main.transformUrl(f.key, true, true);
			// Keys are URL-encoded first; a pressed image input sends zero click coordinates, so
			// key i gives "i.x=0&i.y=0".
			String q = t == 105 ? key + ".x=0&" + key + ".y=0" : f.toQueryString();
			if (q.length() > 0) {
				if (data.length() > 0) {
					data.append('&');
				}
				data.append(q);
			}
		}
		return data.toString();
	}

	/** RGB565 to 0xRRGGBB. */
	public static int colorOf(int rgb565) {
		// Each channel's top bits fill its low bits, so full intensity stays full: 0xFFFF gives
		// 0xFFFFFF, and red 16 gives 16 << 3 | 4 = 132.
		int r = rgb565 >> 11 & 31, g = rgb565 >> 5 & 63, b = rgb565 & 31;
		return (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | b << 3 | b >> 2;
	}
}
