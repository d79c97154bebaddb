/*
 * Stand-in for the transcoding server: fetches the page the browser asks for and sends it back as records.
 *
 * REQUEST: HTTP POST, body written with DataOutputStream:
 *   UTF url (http://..., or the program's own o:X / se:... / sk:select), UTF referrer ("" none),
 *   UTF postData ("" none: GET), short width, UTF userAgent, UTF model, UTF vendor.
 *   The url is fetched (GET, or POST with postData as form body; Referer = referrer; redirects followed).
 * REPLY (HTTP 200, read by RecordReader(in, true)): byte version 24, then the header:
 *   int 0; ushort width; ushort 0 x4; int 0; ushort kind (0, 2 for o:r and se:), depth 0, flags 0, 0;
 *   ushort highlight colour, highlight text colour (RGB565); byte 0; ushort 0xFFFF; ushort 0;
 *   UTF the page's address after redirects.
 * Of the program's own addresses it answers two, the rest get "Can't give this page":
 *   o:r         a link se: "Search engines" (the search field's square button asks for it);
 *   se:?id=s&…  a link setsrh:///k per engine id, k its position in the query (the client sends its engines).
 * Then records, a code byte and its fields (big-endian, UTF = writeUTF, BLOCK = ushort length +
 * UTF-8 bytes, at most 1536), until 'Q':
 *   '2' int n   the rest is raw deflate (nowrap), n bytes inflated    'A' UTF   title
 *   'S' 4 bytes define the next style: bits (1 bold, 2 italic, 4 underlined), size (0, 8 small, 16 large), RGB565
 *   'Y' ubyte n / 'y' ushort n  use style n     'T' BLOCK  text      '0' ubyte n  line break + n px space
 *   'z' ushort n  n px indent    'D' ushort c  background    'R' ushort c  horizontal rule
 *   'L' BLOCK href / '^' BLOCK tel: / 'Z' BLOCK host\0url (image link): content follows, 'E' ends it
 *   'N' UTF anchor    'M' UTF label, UTF name (<main>)
 *   'O' ushort n, ushort 0, ushort 0   fold n starts (<details>; RecordReader reads 3 ushorts); n 0xFFFF ends it;
 *               its summary is sent before it as 'L' "0/togglefold:n"
 *   'I' ushort id, width, height, BLOCK alt, int length + PNG/JPEG/GIF bytes   'K' ushort id, width, height
 *   'J' ushort width, height (image placeholder)
 *   'F' UTF action, ubyte method (0 GET, 1 POST), UTF name   'C' next field submits on change   '+' read-only field
 *   'x' byte constraints (0 any, 1 email, 2 numeric, 3 phone, 4 url), UTF name, UTF value
 *   'p' / 'a' / 'h' / 'u' / 'b' / 'e' / '%' UTF name, UTF value: password, textarea, hidden, submit, button, reset,
 *               search-engine button     'i' UTF name, UTF src (image input; its 'I' record follows)
 *   'c' / 'r' UTF name, UTF value, byte checked    's' UTF name, byte multiple, short n; then n 'o' UTF label,
 *               UTF value, byte selected          'Q' end of page
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;
import org.jsoup.Jsoup;
import org.jsoup.nodes.*;

public class TranscodingServer {
    static final int BLACK = 0, LINK = rgb(0, 0, 0xEE), RULE = rgb(0x80, 0x80, 0x80), HIGHLIGHT = rgb(0x33, 0x66, 0xCC);
    static final Set<String> SKIP = Set.of("head", "title", "script", "style", "noscript", "template", "iframe", "object", "svg");
    static final Set<String> BLOCKS = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "tr", "table", "ul", "ol",
            "dl", "dt", "dd", "blockquote", "pre", "form", "section", "article", "header", "footer", "nav", "main", "details",
            "figure", "address", "center", "fieldset");
    static final Pattern STYLE_COLOR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    static final Map<String, Integer> NAMED = Map.of("black", 0, "white", 0xFFFFFF, "red", 0xFF0000, "green", 0x008000,
            "blue", 0x0000FF, "gray", 0x808080, "grey", 0x808080, "navy", 0x000080, "maroon", 0x800000, "orange", 0xFFA500);

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TranscodingServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0: a free port). Its port: server.getAddress().getPort(); stop: server.stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", TranscodingServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            String url = in.readUTF(), referrer = in.readUTF(), post = in.readUTF();
            int width = in.readUnsignedShort();
            in.readUTF();
            in.readUTF();
            in.readUTF();
            System.out.println((post.isEmpty() ? "GET " : "POST ") + url + (post.isEmpty() ? "" : " " + post));
            reply = new TranscodingServer().page(url, referrer, post, width);
        } catch (IOException | RuntimeException e) {
            System.out.println("bad request: " + e);
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(reply);
        }
    }

    record Fetched(String url, String type, byte[] body) {}

    static Fetched fetch(String url, String post, String referrer) throws IOException {
        for (int hop = 0; hop < 8; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setInstanceFollowRedirects(false);
            if (!referrer.isEmpty()) c.setRequestProperty("Referer", referrer);
            if (!post.isEmpty()) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(post.getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                url = new URL(new URL(url), location).toString();
                if (code != 307 && code != 308) post = "";
                continue;
            }
            if (code >= 400) throw new IOException("HTTP " + code);
            try (InputStream i = c.getInputStream()) {
                return new Fetched(url, c.getContentType(), i.readAllBytes());
            }
        }
        throw new IOException("too many redirects");
    }

    // ---- one reply ----
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);
    final List<Integer> styles = new ArrayList<>();
    final Map<String, int[]> images = new HashMap<>(); // src -> {id (-1 failed), width, height}
    String base;
    int style = -1, pending = -1, folds, imageCount;
    boolean atLineStart = true, lastSpace = true;

    byte[] page(String url, String referrer, String post, int width) throws IOException {
        Document doc = null;
        String why = "it is the program's own address";
        base = url;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                Fetched f = fetch(url, post, referrer);
                base = f.url;
                Matcher m = Pattern.compile("charset=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(String.valueOf(f.type));
                doc = Jsoup.parse(new ByteArrayInputStream(f.body), m.find() ? m.group(1).trim() : null, base);
            } catch (IOException | RuntimeException e) {
                why = e.getClass().getSimpleName() + (e.getMessage() == null ? "" : ": " + e.getMessage());
            }
        } else if (url.equals("o:r")) {
            doc = Document.createShell(url);
            doc.body().appendElement("a").attr("href", "se:").text("Search engines");
        } else if (url.startsWith("se:?")) {
            doc = Document.createShell(url);
            String[] ids = url.substring(4).split("&");
            for (int k = 0; k < ids.length; k++) {
                String id = URLDecoder.decode(ids[k].split("=")[0], StandardCharsets.UTF_8);
                doc.body().appendElement("p").appendElement("a").attr("href", "setsrh:///" + k).text(id);
            }
        } else if (!url.startsWith("o:") && !url.startsWith("se:") && !url.startsWith("sk:")) {
            why = "only http addresses can be fetched";
        }
        out.writeByte(24);
        out.writeInt(0);
        out.writeShort(width);
        for (int i = 0; i < 4; i++) out.writeShort(0);
        out.writeInt(0);
        out.writeShort(doc != null && !base.startsWith("http") ? 2 : 0); // kind 2: kept out of the history
        for (int i = 0; i < 3; i++) out.writeShort(0); // depth, flags, 0
        out.writeShort(HIGHLIGHT);
        out.writeShort(0xFFFF);
        out.writeByte(0);
        out.writeShort(0xFFFF);
        out.writeShort(0);
        out.writeUTF(base);
        for (int bits = 0; bits < 4; bits++) style(bits, 0, BLACK); // plain, bold, italic, bold+italic
        style(1, 16, BLACK); // headings
        style(0, 0, LINK);
        String title = doc == null ? "Page unavailable" : doc.title();
        if (!title.isEmpty()) {
            out.writeByte('A');
            out.writeUTF(title);
        }
        byte[] head = bytes.toByteArray();
        bytes.reset();
        if (doc == null) {
            text("Can't give this page:", style(1, 0, BLACK));
            lineBreak(0);
            text(url, style(0, 0, BLACK));
            lineBreak(0);
            text("(" + why + ")", style(2, 0, BLACK));
        } else {
            walk(doc.body(), 0, 0, BLACK);
        }
        out.writeByte('Q');
        byte[] body = bytes.toByteArray();
        bytes.reset();
        out.write(head);
        out.writeByte('2');
        out.writeInt(body.length);
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(body);
        deflater.finish();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return bytes.toByteArray();
    }

    void walk(Node node, int bits, int size, int color) throws IOException {
        if (node instanceof TextNode t) {
            text(t.getWholeText(), style(bits, size, color));
            return;
        }
        if (!(node instanceof Element e) || SKIP.contains(e.normalName())) return;
        String tag = e.normalName();
        switch (tag) {
            case "b", "strong" -> bits |= 1;
            case "i", "em" -> bits |= 2;
            case "h1", "h2", "h3" -> { bits |= 1; size = 16; }
            case "h4", "h5", "h6" -> bits |= 1;
            case "th" -> bits |= 1;
            case "a" -> { if (e.hasAttr("href")) color = LINK; }
        }
        color = color(e, color);
        boolean isBlock = BLOCKS.contains(tag);
        if (isBlock) lineBreak(4);
        for (String anchor : new String[] {e.id(), tag.equals("a") ? e.attr("name") : ""}) {
            if (!anchor.isEmpty()) {
                flush();
                out.writeByte('N');
                out.writeUTF(anchor);
            }
        }
        switch (tag) {
            case "br" -> {
                flush();
                out.writeByte('0');
                out.writeByte(0);
                atLineStart = lastSpace = true;
            }
            case "hr" -> {
                lineBreak(0);
                flush();
                out.writeByte('R');
                out.writeShort(RULE);
                atLineStart = false;
                lineBreak(0);
            }
            case "img" -> image(e);
            case "input", "select", "textarea", "button" -> field(e);
            case "a" -> {
                if (e.hasAttr("href") && (e.hasText() || e.selectFirst("img") != null)) {
                    link(e, bits, size, color);
                } else {
                    children(e, bits, size, color);
                }
            }
            case "form" -> {
                String action = e.attr("action").trim();
                out.writeByte('F');
                out.writeUTF(action.isEmpty() ? base : abs(action));
                out.writeByte(e.attr("method").equalsIgnoreCase("post") ? 1 : 0);
                out.writeUTF(e.attr("name"));
                children(e, bits, size, color);
            }
            case "li" -> {
                flush();
                out.writeByte('z');
                out.writeShort(10 * (int) e.parents().stream().filter(p -> p.normalName().matches("ul|ol")).count());
                children(e, bits, size, color);
            }
            case "td", "th" -> {
                if (e.elementSiblingIndex() > 0) {
                    flush();
                    out.writeByte('z');
                    out.writeShort(8);
                    lastSpace = true;
                }
                children(e, bits, size, color);
            }
            case "main" -> {
                flush();
                out.writeByte('M');
                out.writeUTF(e.attr("aria-label").isEmpty() ? "main" : e.attr("aria-label"));
                out.writeUTF(e.id().isEmpty() ? "main" : e.id());
                children(e, bits, size, color);
            }
            case "details" -> {
                int n = folds++;
                Element summary = null;
                for (Element c : e.children()) if (summary == null && c.normalName().equals("summary")) summary = c;
                flush();
                out.writeByte('L');
                block("0/togglefold:" + n);
                if (summary != null) children(summary, bits, size, LINK);
                else text("Details", style(bits, size, LINK));
                out.writeByte('E');
                atLineStart = false;
                pending = 0;
                flush();
                out.writeByte('O');
                out.writeShort(n);
                out.writeInt(0);
                for (Node c : e.childNodes()) if (c != summary) walk(c, bits, size, color);
                lineBreak(4);
                flush();
                out.writeByte('O');
                out.writeShort(0xFFFF);
                out.writeInt(0);
                return;
            }
            default -> children(e, bits, size, color);
        }
        if (isBlock) lineBreak(4);
    }

    void children(Element e, int bits, int size, int color) throws IOException {
        for (Node c : e.childNodes()) walk(c, bits, size, color);
    }

    void link(Element a, int bits, int size, int color) throws IOException {
        String href = abs(a.attr("href"));
        Element img = a.select("img").size() == 1 && !a.hasText() ? a.selectFirst("img") : null;
        flush();
        if (href.startsWith("tel:")) {
            out.writeByte('^');
            block(href);
        } else if (img != null) {
            String host = "";
            try {
                host = new URL(href).getHost();
            } catch (IOException ignored) {
            }
            out.writeByte('Z');
            block(host + "\0" + href);
        } else {
            out.writeByte('L');
            block(href);
        }
        if (img != null) image(img);
        else children(a, bits, size, color);
        out.writeByte('E');
        atLineStart = false;
    }

    void image(Element img) throws IOException {
        String src = abs(img.attr("src"));
        flush();
        atLineStart = false;
        lastSpace = false;
        int[] known = images.get(src);
        if (known == null) {
            byte[] data = null;
            BufferedImage decoded = null;
            if (src.startsWith("http://") || src.startsWith("https://")) {
                try {
                    data = fetch(src, "", base).body;
                    boolean png = data.length > 4 && (data[0] & 255) == 0x89 && data[1] == 'P';
                    boolean jpeg = data.length > 4 && (data[0] & 255) == 0xFF && (data[1] & 255) == 0xD8;
                    boolean gif = data.length > 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
                    if (png || jpeg || gif) decoded = ImageIO.read(new ByteArrayInputStream(data));
                } catch (IOException | RuntimeException ignored) {
                }
            }
            if (decoded == null) {
                images.put(src, known = new int[] {-1, 0, 0});
            } else {
                images.put(src, new int[] {imageCount, decoded.getWidth(), decoded.getHeight()});
                out.writeByte('I');
                out.writeShort(imageCount++);
                out.writeShort(decoded.getWidth());
                out.writeShort(decoded.getHeight());
                block(img.attr("alt"));
                out.writeInt(data.length);
                out.write(data);
                return;
            }
        }
        if (known[0] < 0) {
            out.writeByte('J');
            out.writeShort(number(img.attr("width")));
            out.writeShort(number(img.attr("height")));
        } else {
            out.writeByte('K');
            out.writeShort(known[0]);
            out.writeShort(known[1]);
            out.writeShort(known[2]);
        }
    }

    void field(Element e) throws IOException {
        String tag = e.normalName(), type = e.attr("type").toLowerCase(), name = e.attr("name"), value = e.attr("value");
        if (!type.equals("hidden")) {
            flush();
            atLineStart = lastSpace = false;
        }
        if (e.hasAttr("onchange")) out.writeByte('C');
        if (e.hasAttr("readonly")) out.writeByte('+');
        if (tag.equals("select")) {
            List<Element> options = e.select("option");
            out.writeByte('s');
            out.writeUTF(name);
            out.writeByte(e.hasAttr("multiple") ? 1 : 0);
            out.writeShort(options.size());
            for (Element o : options) {
                out.writeByte('o');
                out.writeUTF(o.text());
                out.writeUTF(o.hasAttr("value") ? o.attr("value") : o.text());
                out.writeByte(o.hasAttr("selected") ? 1 : 0);
            }
            return;
        }
        if (tag.equals("textarea")) {
            fieldRecord('a', name, e.wholeText());
            return;
        }
        if (tag.equals("button")) {
            char code = type.equals("reset") ? 'e' : type.equals("button") ? 'b' : 'u';
            fieldRecord(code, name, e.text());
            return;
        }
        switch (type) {
            case "password" -> fieldRecord('p', name, value);
            case "hidden" -> fieldRecord('h', name, value);
            case "submit" -> fieldRecord('u', name, e.hasAttr("value") ? value : "Submit");
            case "reset" -> fieldRecord('e', name, e.hasAttr("value") ? value : "Reset");
            case "button" -> fieldRecord('b', name, value);
            case "checkbox", "radio" -> {
                fieldRecord(type.equals("radio") ? 'r' : 'c', name, e.hasAttr("value") ? value : "on");
                out.writeByte(e.hasAttr("checked") ? 1 : 0);
            }
            case "image" -> {
                fieldRecord('i', name, abs(e.attr("src")));
                image(e);
            }
            default -> {
                out.writeByte('x');
                out.writeByte(switch (type) {
                    case "email" -> 1;
                    case "number" -> 2;
                    case "tel" -> 3;
                    case "url" -> 4;
                    default -> 0;
                });
                out.writeUTF(name);
                out.writeUTF(value);
                if (value.startsWith("search:///")) {
                    fieldRecord('%', "", ""); // the square button beside a search field: the engine list (o:r)
                }
            }
        }
    }

    void fieldRecord(char code, String name, String value) throws IOException {
        out.writeByte(code);
        out.writeUTF(name);
        out.writeUTF(value);
    }

    /** Text with whitespace collapsed, in pieces of at most 500 chars (1500 UTF-8 bytes; the reader keeps 512 chars). */
    void text(String s, int styleIndex) throws IOException {
        s = s.replaceAll("\\s+", " ");
        if ((lastSpace || pending >= 0) && s.startsWith(" ")) s = s.substring(1);
        if (s.isEmpty()) return;
        flush();
        if (styleIndex != style) {
            style = styleIndex;
            if (style > 255) {
                out.writeByte('y');
                out.writeShort(style);
            } else {
                out.writeByte('Y');
                out.writeByte(style);
            }
        }
        for (int i = 0; i < s.length(); ) {
            int end = Math.min(s.length(), i + 500);
            if (end < s.length()) {
                int space = s.lastIndexOf(' ', end - 1);
                if (space > i) end = space + 1;
                else if (Character.isHighSurrogate(s.charAt(end - 1))) end--;
            }
            out.writeByte('T');
            block(s.substring(i, end));
            i = end;
        }
        atLineStart = false;
        lastSpace = s.endsWith(" ");
    }

    /** A BLOCK: ushort length + UTF-8 bytes, cut to 1536 bytes; characters outside the BMP become '?'. */
    void block(String s) throws IOException {
        byte[] b = s.replaceAll("[\\x{10000}-\\x{10FFFF}]", "?").getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, 1536);
        while (n < b.length && (b[n] & 0xC0) == 0x80) n--;
        out.writeShort(n);
        out.write(b, 0, n);
    }

    /** Asks for a line break of n pixels before the next content (none at the start of a line). */
    void lineBreak(int n) {
        if (!atLineStart) pending = Math.max(pending, n);
    }

    void flush() throws IOException {
        if (pending >= 0) {
            out.writeByte('0');
            out.writeByte(pending);
            pending = -1;
            atLineStart = lastSpace = true;
        }
    }

    int style(int bits, int size, int color) throws IOException {
        int key = bits | size << 8 | color << 16, index = styles.indexOf(key);
        if (index < 0) {
            index = styles.size();
            styles.add(key);
            out.writeByte('S');
            out.writeByte(bits);
            out.writeByte(size);
            out.writeShort(color);
        }
        return index;
    }

    String abs(String href) {
        href = href.trim();
        if (href.isEmpty() || href.startsWith("#") || href.startsWith("0/togglefold:") || SCHEME.matcher(href).find()
                || !base.startsWith("http")) {
            return href;
        }
        try {
            return new URL(new URL(base), href).toString();
        } catch (IOException e) {
            return href;
        }
    }

    static int color(Element e, int inherited) {
        String c = e.attr("color");
        Matcher m = STYLE_COLOR.matcher(e.attr("style"));
        if (m.find()) c = m.group(1);
        c = c.trim().toLowerCase();
        if (NAMED.containsKey(c)) return rgb565(NAMED.get(c));
        if (c.matches("#[0-9a-f]{6}")) return rgb565(Integer.parseInt(c.substring(1), 16));
        if (c.matches("#[0-9a-f]{3}")) return rgb565(Integer.parseInt("" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3), 16));
        return inherited;
    }

    static int rgb565(int rgb) {
        return rgb(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
    }

    static int rgb(int r, int g, int b) {
        return (r >> 3) << 11 | (g >> 2) << 5 | b >> 3;
    }

    static int number(String s) {
        try {
            return Math.max(0, Math.min(Integer.parseInt(s.trim()), 0xFFFF));
        } catch (NumberFormatException e) {
            return 16;
        }
    }
}
