import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts, once for all tests, the transcoding server stand-in, a web server for the pages that
 * tests put up, and the MIDlet in MicroEmulator's headless host in this JVM, through Browser.startApp.
 */
public final class Emulator
{
	public static HttpServer server;
	
	public static HttpServer web;
	
	/** Page path -> HTML that the web server gives. */
	public static final Map<String, String> pages = new ConcurrentHashMap<>();
	
	/** Each request the web server got: "METHOD path?query body". */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	
	public static synchronized Browser start() throws Exception
	{
		if (Browser.canvas != null)
			return Browser.canvas.midlet;
		server = TranscodingServer.start(0);
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
			String page = pages.get(path);
			// a .jpg page holds its bytes as ISO-8859-1 characters
			byte[] bytes = path.endsWith(".jpg") ? page.getBytes(StandardCharsets.ISO_8859_1)
					: (page == null ? "" : page.replace("$query", String.valueOf(query)).replace("$body", body)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=utf-8");
			exchange.sendResponseHeaders(page == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		web.start();
		File jad = File.createTempFile("browser", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad))
		{
			out.write("MIDlet-1: Browser,,Browser\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\nMIDlet-Version: 1.0\n"
					+ "Operette-Server: http://127.0.0.1:" + server.getAddress().getPort() + "/\n");
		}
		// The MIDlet's classes come from this class loader, so its resources are read through Main's class.
		Main.localBuild = true;
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Browser", "--propertiesjad", jad.getPath() });
		waitFor(() -> Browser.canvas != null && Browser.canvas.pageView.loader != null && Browser.canvas.pageView.loader.state == 8);
		return Browser.canvas.midlet;
	}
	
	/** The address of a page put up on the web server. */
	public static String page(String path, String html)
	{
		pages.put(path, html);
		return "http://127.0.0.1:" + web.getAddress().getPort() + path;
	}
	
	/** Opens an address as the address box does and waits until the page is shown. */
	public static PageLoader open(String url) throws Exception
	{
		BrowserCanvas canvas = Browser.canvas;
		PageLoader old = canvas.pageView.loader;
		canvas.navigate(url);
		waitFor(() -> canvas.pageView.loader != old && canvas.pageView.loader.state == 8
				&& (url.equals(canvas.pageView.loader.url()) || url.equals(canvas.pageView.loader.originalUrl())));
		return canvas.pageView.loader;
	}
	
	public interface Condition
	{
		boolean holds() throws Exception;
	}
	
	public static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
