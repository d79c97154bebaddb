import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

/**
 * Builds the MIDlet's resource packs /t-ext (ids 0-63) and /v (ids 64-127).
 * Usage: java build/ResourcePack.java SOURCE_DIR OUTPUT_DIR
 *
 * Pack layout (see Main.skipToResource): 65 shorts, then the entries back to back.
 * Short k holds (start of entry k) - (2k + 4), i.e. the start counted from the
 * position after the two shorts read for id k; short 64 closes the last entry.
 */
public class ResourcePack {

    static final int GLYPHS = 353, ROW = 11, SHEET_WIDTH = 128;
    // The advances are measured from a real 8 px sans-serif font, bold drawn one pixel wider (its
    // glyph gap is 0, the plain one's 1); the glyph sheets stay blank.
    static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);

        byte[][] t = new byte[64][];
        int[] plain = advances(PLAIN, 1), bold = advances(PLAIN, 0);
        t[0] = fontAdvances(plain, bold);
        t[1] = jpegTables();
        t[2] = palette(src.resolve("palette.txt"));
        t[6] = glyphSheet(bold);
        t[7] = glyphSheet(plain);
        t[8] = jpeg(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
        for (int i = 0; i < 4; i++) {
            t[9 + i] = formIcon(i);
        }
        t[13] = png(blank(12, 12)); // address field icon (goto:///)
        t[14] = menuIcon();
        Files.write(out.resolve("t-ext"), pack(t));

        byte[][] v = new byte[64][];
        v[0] = deviceInfo(src.resolve("device.properties"));
        v[1] = strings(src.resolve("strings.properties"));
        v[2] = entries(src.resolve("entries.txt"));
        Files.write(out.resolve("v"), pack(v));
    }

    static byte[] pack(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        int start = 2 * 65;
        for (int k = 0; k <= 64; k++) {
            if (start > Short.MAX_VALUE) {
                throw new IOException("resource pack over 32767 bytes");
            }
            d.writeShort(start - (2 * k + 4));
            if (k < 64 && entries[k] != null) {
                start += entries[k].length;
            }
        }
        for (byte[] e : entries) {
            if (e != null) {
                d.write(e);
            }
        }
        return bytes.toByteArray();
    }

    // Glyph cell widths of a font, in Main.charIndex order; the drawn advance adds the gap back.
    static int[] advances(java.awt.Font font, int gap) {
        java.awt.FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
        String special = "\u2026...........\u2018\u2019\u201c\u201d\u2022\u2013\u2014"; // indexes 101, 113-119
        int[] cells = new int[GLYPHS];
        for (int i = 0; i < GLYPHS; i++) {
            char c = i == 101 || i >= 113 && i <= 119 ? special.charAt(i == 101 ? 0 : i - 101) : i == 352 || i >= 96 && i < 128 ? '?' : (char) (i + 32);
            cells[i] = Math.max(1, metrics.charWidth(c) - gap);
        }
        return cells;
    }

    // 0: advance deltas: plain widths as running deltas, then bold = plain + delta.
    static byte[] fontAdvances(int[] plain, int[] bold) {
        byte[] b = new byte[2 * GLYPHS];
        for (int i = 0; i < GLYPHS; i++) {
            b[i] = (byte) (plain[i] - (i == 0 ? 0 : plain[i - 1]));
            b[GLYPHS + i] = (byte) (bold[i] - plain[i]);
        }
        return b;
    }

    // 6, 7: blank (white) glyph sheet, laid out as Main(boolean) does: rows of 11 px wrapping at the width.
    static byte[] glyphSheet(int[] cells) throws IOException {
        int x = 0, rows = 1;
        for (int i = 0; i < GLYPHS; i++) {
            if (x + cells[i] >= SHEET_WIDTH) {
                x = 0;
                rows++;
            }
            x += cells[i];
        }
        if (rows > 15) {
            throw new IOException("glyph sheet over the 15 rows Main caches");
        }
        return png(blank(SHEET_WIDTH, rows * ROW));
    }

    // 1: JpegDecoder tables, each value written as the delta from the previous one of its table.
    static byte[] jpegTables() throws IOException {
        int[] clamp = new int[768], crRed = new int[256], cbBlue = new int[256];
        for (int i = 0; i < 768; i++) {
            clamp[i] = Math.min(255, Math.max(0, i - 256));
        }
        for (int i = 0; i < 256; i++) {
            crRed[i] = (int) Math.round(1.402 * (i - 128));
            cbBlue[i] = (int) Math.round(1.772 * (i - 128));
        }
        // zigzag[n]: position in the zigzag scan of natural (row-major) coefficient n
        int[] zigzag = new int[64];
        int k = 0;
        for (int s = 0; s < 15; s++) {
            for (int j = 0; j <= s; j++) {
                int row = (s & 1) == 0 ? s - j : j;
                int col = s - row;
                if (row < 8 && col < 8) {
                    zigzag[row * 8 + col] = k++;
                }
            }
        }
        // The decoder's IDCT outputs 4 / (c(u) c(v)) times the DCT basis, at 2^11 per pixel level,
        // so each dequantised coefficient is pre-scaled by 2^11 * c(u) c(v) / 4.
        int[] scale = new int[64];
        for (int n = 0; n < 64; n++) {
            scale[n] = (int) Math.round(512 * aan(n >> 3) * aan(n & 7));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (int[] table : List.of(clamp, crRed, cbBlue, zigzag, scale)) {
            int prev = 0;
            for (int value : table) {
                d.writeShort(value - prev);
                prev = value;
            }
        }
        return bytes.toByteArray();
    }

    static double aan(int k) {
        return k == 0 ? Math.sqrt(0.5) : Math.cos(k * Math.PI / 16);
    }

    // 2: ushort count, then count ints 0xRRGGBB.
    static byte[] palette(Path file) throws IOException {
        int[] colours = new int[37];
        for (String line : Files.readAllLines(file)) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                String[] kv = line.split("=");
                colours[Integer.parseInt(kv[0].trim())] = Integer.decode(kv[1].trim());
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(colours.length);
        for (int c : colours) {
            d.writeInt(c);
        }
        return bytes.toByteArray();
    }

    // 9-12: checkbox off, checkbox on, radio off, radio on (11x11).
    static byte[] formIcon(int kind) throws IOException {
        BufferedImage img = new BufferedImage(11, 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        if (kind < 2) {
            g.fillRect(0, 0, 11, 11);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, 10, 10);
            if (kind == 1) {
                g.setColor(Color.BLACK);
                g.setStroke(new BasicStroke(2));
                g.drawLine(3, 3, 7, 7);
                g.drawLine(3, 7, 7, 3);
            }
        } else {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.fillOval(0, 0, 10, 10);
            g.setColor(Color.DARK_GRAY);
            g.drawOval(0, 0, 10, 10);
            if (kind == 3) {
                g.setColor(Color.BLACK);
                g.fillOval(3, 3, 5, 5);
            }
        }
        g.dispose();
        return png(img);
    }

    // 14: menu icon, three bars on white (12x12).
    static byte[] menuIcon() throws IOException {
        BufferedImage img = blank(12, 12);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.DARK_GRAY);
        for (int y = 2; y < 12; y += 4) {
            g.fillRect(1, y, 10, 2);
        }
        g.dispose();
        return png(img);
    }

    // 64: device info, in the order Main.loadDeviceInfo reads it.
    static byte[] deviceInfo(Path file) throws IOException {
        Properties p = load(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (String key : List.of("deviceName", "model", "vendor", "homePage")) {
            d.writeUTF(p.getProperty(key));
        }
        for (String key : List.of("autoSave", "sslPref", "jumpToAnchors", "smoothScrolling", "useFontCache",
                "dnsOn", "sendReport", "restoreTab", "recordEnabled", "showMenu")) {
            d.writeBoolean(Boolean.parseBoolean(p.getProperty(key)));
        }
        return bytes.toByteArray();
    }

    // 65: version 3, locale count, tags, string count + 1, then per locale its name and strings.
    static byte[] strings(Path file) throws IOException {
        Properties p = load(file);
        int count = 0;
        for (String key : p.stringPropertyNames()) {
            count = Math.max(count, Integer.parseInt(key) + 1);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(3);
        d.writeByte(1);
        d.writeUTF("en");
        d.writeShort(count + 1);
        d.writeUTF("English");
        for (int i = 0; i < count; i++) {
            d.writeUTF(p.getProperty(Integer.toString(i), ""));
        }
        return bytes.toByteArray();
    }

    // 66: bookmark count, search engine count, then entries: name, second field, icon bytes, flags.
    static byte[] entries(Path file) throws IOException {
        List<String[]> bookmarks = new ArrayList<>(), engines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] f = line.split("\\|");
            (f[0].equals("search") ? engines : f[0].equals("bookmark") ? bookmarks : new ArrayList<String[]>()).add(f);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(bookmarks.size());
        d.writeByte(engines.size());
        bookmarks.addAll(engines);
        byte[] icon = png(blank(16, 16));
        for (String[] f : bookmarks) {
            byte[] bs = f[0].equals("search") ? icon : new byte[0];
            d.writeUTF(f[1]);
            d.writeUTF(f[2]);
            d.writeShort(bs.length);
            d.write(bs);
            d.writeByte(0);
        }
        return bytes.toByteArray();
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file.toFile()), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static BufferedImage blank(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }
}
