/*
 * Tests PageLoader on pages from the emulator's server and on binary replies, plain or deflated,
 * served from an HttpServer of the test's own; it also tests InflaterStream by itself. load makes
 * a loader for a given view, registers it as that view's pending loader and waits for state 8 or
 * 9. line and text rebuild the page's text from its markup by stepping over each code's bytes, and
 * the assertions then check lines, blocks, form data, anchors and layout. stream writes a reply
 * header followed by a short body, and loadReply serves it by pointing Main.serverUrl at the local
 * server for a single load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class PageLoaderTest
{
	@BeforeClass
	public static void startEmulator() throws Exception
	{
		Emulator.start();
	}
	
	/** Loads url in a page view of its own and waits until it is done or failed. */
	static PageLoader load(Main view, String url) throws Exception
	{
		PageLoader page = new PageLoader(Browser.canvas, view, url, null, null, 0);
		view.pendingLoader = page;
		page.start(false);
		// The tests treat 8 as a finished load and 9 as a failed one.
		Emulator.waitFor(() -> page.state == 8 || page.state == 9);
		return page;
	}
	
	static Main view(int width)
	{
		return new Main(Browser.canvas, width, 300, 0, 0, 2, 2);
	}
	
	/** The text of a line: its 'T' fragments, with the other codes stepped over as paintLine does. */
	static String line(PageLoader p, int line)
	{
		StringBuilder s = new StringBuilder();
		byte[] m = p.markup;
		for (int i = p.lineStarts[line]; i < p.lineStarts[line + 1];)
		{
			int c = m[i];
			if (c == 'T')
				s.append(new String(m, i + 4, Main.readShort(m, i + 2), StandardCharsets.UTF_8));
			// Sizes per code: a 'T' fragment takes 4 bytes plus its text, so "next" takes 8; the
			// codes in "LPWZ^mF" take 3 plus their length, one more for 'F', so an 'L' with a
			// 24-byte address takes 27; 'I' takes 14 plus the length stored at offset 8; the rest
			// have fixed sizes.
			i += c == 'T' ? 4 + Main.readShort(m, i + 2)
					: "LPWZ^mF".indexOf(c) >= 0 ? 3 + Main.readShort(m, i + 1) + (c == 'F' ? 1 : 0)
					: c == 'I' ? 14 + Main.readShort(m, i + 8) : c == 'K' ? 8 : c == 'J' ? 5 : c == 'Y' ? 2 : c == 'E' ? 1 : 3;
		}
		return s.toString();
	}
	
	static String text(PageLoader p)
	{
		StringBuilder s = new StringBuilder();
		for (int l = 0; l < p.lineCount; l++)
			s.append(line(p, l)).append('\n');
		return s.toString();
	}
	
	@Test
	public void pageFromServer() throws Exception
	{
		String url = Emulator.page("/loader1.html", "<html><head><title>Test page</title></head><body>"
				+ "<h1 id='top'>Heading</h1><p>Some words and <a href='/next.html'>a link</a> after.</p>"
				+ "<form action='/find'><input name='q' value='abc'><input type='hidden' name='h' value='1'>"
				+ "<input type='checkbox' name='c' value='on' checked><select name='s'><option value='a'>A"
				+ "<option value='b' selected>B</select><input type='submit' name='go' value='Go'></form>"
				+ "<p id='end'>End</p></body></html>");
		PageLoader p = load(view(240), url);
		assertEquals(8, p.state);
		assertEquals("Test page", p.entry[1]);
		assertEquals(url, p.currentUrl(true));
		assertTrue(text(p), text(p).contains("Some words and a link after."));
		// The line starts end exactly at the end of the markup, and the bottom of the last line is
		// the content height.
		assertEquals(p.markup.length, p.lineStarts[p.lineCount]);
		assertEquals(p.contentHeight, p.lineBottoms[p.lineCount - 1]);
		// a link, then the fields but the hidden one
		assertEquals(5, p.blockStarts.length);
		// Block types in page order: the link, then the text input, checkbox, select and submit.
		int[] types = { 'L', 'x', 'c', 's', 'u' };
		for (int b = 0; b < 5; b++)
		{
			assertEquals(types[b], p.blockType(p.blockStarts[b]));
			// Each block's end maps back to its own block, and each block's top is the line
			// holding its start.
			assertEquals(b, p.blockOf(p.blockEnds[b]));
			assertEquals(p.lineAt(p.blockStarts[b]), p.blockTop(b));
		}
		assertEquals(url.replace("loader1", "next"), p.linkAt(p.blockStarts[0]));
		assertEquals(p.blockStarts[1], p.nextFocusable(p.blockStarts[0], false, false));
		// From the last block, with true as the second argument, the first block is returned.
		assertEquals(p.blockStarts[0], p.nextFocusable(p.blockStarts[4], true, false));
		FormItem submit = p.fields[p.fields.length - 1];
		assertEquals(4, submit.position);
		// Fields join as name=value with &, in page order, including the hidden one; the checkbox
		// gives its value and the select gives its chosen option.
		assertEquals("q=abc&h=1&c=on&s=b&go=Go", PageLoader.formData(p.fields, submit));
		assertEquals(0, p.anchorLine("top"));
		assertTrue(line(p, p.anchorLine("end")).startsWith("End"));
		// the form of the focused submit is GET: its data goes in the address
		Main view = view(240);
		view.loader = p;
		view.focusIndex = p.blockStarts[4];
		PageLoader get = new PageLoader(Browser.canvas, view, submit.action, url, "q=abc", 0);
		// The GET data is placed after the action's path as ?q=abc, and there is no post data.
		assertEquals(url.replace("loader1.html", "find?q=abc"), get.url());
		assertNull(get.postData());
	}
	
	@Test
	public void layoutWrapsAtTheViewWidth() throws Exception
	{
		StringBuilder words = new StringBuilder();
		for (int i = 0; i < 60; i++)
			words.append("word").append(i).append(' ');
		String url = Emulator.page("/loader2.html", "<p>" + words + "</p>");
		Main view = view(240);
		PageLoader p = load(view, url);
		int wide = p.lineCount;
		view.setViewWidth(120);
		// Halving the view width and laying out again gives more lines from the same markup.
		p.layout();
		assertTrue(p.lineCount > wide);
		// Lines break only between words, so joined again they give back the same words.
		assertEquals(words.toString().trim(), text(p).replace("\n", "").trim());
		for (int l = 0; l < p.lineCount; l++)
		{
			String s = line(p, l).trim();
			// Each trimmed line fits within contentWidth when measured in the first style's font.
			assertTrue(s, Main.stringWidth(p.styles[0].font, s, p.nativeFonts) <= p.contentWidth);
		}
	}
	
	// ---- hand-made streams from a server of the test's own ----
	
	static PageLoader loadReply(byte[] bytes) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request is read in full before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream o = exchange.getResponseBody())
			{
				o.write(bytes);
			}
		});
		server.start();
		String old = Main.serverUrl;
		Main.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try
		{
			// load waits for the load to end, so the server is stopped and the address restored
			// only after that.
			return load(view(240), "http://example.test/page");
		}
		finally
		{
			Main.serverUrl = old;
			server.stop(0);
		}
	}
	
	static void block(DataOutputStream o, String s) throws IOException
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		o.writeShort(b.length);
		o.write(b);
	}
	
	/** A page of two lines and a link; compressed after the header when asked. */
	static byte[] stream(boolean compress) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		// The body is written first to learn its length; the buffer is then reset and reused for
		// the header, which goes in front of it.
		o.writeByte('T');
		block(o, "Hello world");
		o.writeByte('0');
		o.writeByte(0);
		o.writeByte('L');
		block(o, "http://example.test/next");
		o.writeByte('T');
		block(o, "next");
		o.writeByte('E');
		o.writeByte('Q');
		byte[] body = bytes.toByteArray();
		bytes.reset();
		// The header is 32 bytes from the 24 on, then 0xFFFF, 0 and the page address.
		o.writeByte(24);
		o.writeInt(0);
		o.writeShort(236);
		for (int i = 0; i < 4; i++)
			o.writeShort(0);
		o.writeInt(0);
		for (int i = 0; i < 4; i++)
			o.writeShort(0);
		o.writeShort(0x001F);
		o.writeShort(0xFFFF);
		o.writeByte(0);
		o.writeShort(0xFFFF);
		o.writeShort(0);
		o.writeUTF("http://example.test/page");
		if (compress)
		{
			// Compressed replies carry '2', the body's length before compression, then the body as
			// raw deflate with no zlib header or checksum, which the true argument to Deflater
			// requests.
			o.writeByte('2');
			o.writeInt(body.length);
			Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			deflater.setInput(body);
			deflater.finish();
			byte[] buf = new byte[1024];
			while (!deflater.finished())
				o.write(buf, 0, deflater.deflate(buf));
		}
		else
			o.write(body);
		return bytes.toByteArray();
	}
	
	@Test
	public void compressedStream() throws Exception
	{
		PageLoader plain = loadReply(stream(false));
		PageLoader packed = loadReply(stream(true));
		assertEquals(8, packed.state);
		assertEquals("Hello world\nnext\n", text(packed));
		// The plain and compressed replies must give the same markup.
		assertArrayEquals(plain.markup, packed.markup);
		assertEquals("http://example.test/next", packed.linkAt(packed.blockStarts[0]));
		assertEquals(0x0000FF, packed.highlightColor);
	}
	
	@Test
	public void streamThatEndsEarlyFails() throws Exception
	{
		byte[] full = stream(false);
		// The last five bytes are "ext", 'E' and 'Q', so this cut lands inside the text "next".
		byte[] cut = new byte[full.length - 5];
		System.arraycopy(full, 0, cut, 0, cut.length);
		// A cut reply must end in state 9 rather than leave a partial page in state 8.
		assertEquals(9, loadReply(cut).state);
		// without its 'Q'
		cut = new byte[full.length - 1];
		System.arraycopy(full, 0, cut, 0, cut.length);
		assertEquals(9, loadReply(cut).state);
	}
	
	/**
	 * The time limit makes a read that never ends a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void inflaterStopsWhereItsDataEnds() throws Exception
	{
		byte[] text = "hello hello hello world".getBytes(StandardCharsets.UTF_8);
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(text);
		deflater.finish();
		byte[] packed = new byte[100];
		// 23 bytes compress to well under 100, so one deflate call holds the whole raw stream.
		packed = Arrays.copyOf(packed, deflater.deflate(packed));
		// asked for more than there is: what there is, then the end
		InflaterStream in = new InflaterStream(new ByteArrayInputStream(packed));
		byte[] b = new byte[100];
		assertEquals(text.length, in.read(b, 0, b.length));
		assertArrayEquals(text, Arrays.copyOf(b, text.length));
		// After the data, both read forms report -1.
		assertEquals(-1, in.read(b, 0, b.length));
		assertEquals(-1, in.read());
		// cut short: an error, not bytes made up
		try
		{
			// Half of the compressed bytes cannot produce all 23 bytes, so readFully must reach
			// the end of the stream first.
			new DataInputStream(new InflaterStream(new ByteArrayInputStream(packed, 0, packed.length / 2))).readFully(new byte[text.length]);
			fail();
		}
		catch (EOFException expected)
		{
		}
		// one dynamic block of 258 literal/length and 2 distance codes: lengths 97 zeros, 'a' 1, 158 zeros, end 1,
		// then one run of 3 zeros for code 257 and both distances; data "aaa"
		byte[] run = { 13, -63, 33, 1, 0, 0, 0, 0, -112, -83, -2, -97, 16, 16 };
		DataInputStream aaa = new DataInputStream(new InflaterStream(new ByteArrayInputStream(run)));
		b = new byte[3];
		// All three bytes come out, and the read after them gives -1.
		aaa.readFully(b);
		assertEquals("aaa", new String(b, StandardCharsets.US_ASCII));
		assertEquals(-1, aaa.read());
	}
}
