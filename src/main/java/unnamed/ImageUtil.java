package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing and image helpers: drawing one cell of a sprite sheet, saving and restoring the
 * clip, wrapping text into lines, scaling and greying images, reading streams and formatting
 * times and byte counts for display.
 */
public final class ImageUtil {

    private static int[] crcTable = null;

    private ImageUtil() {
    }

    // ---------------------------------------------------------------- drawing

    /**
     * Draws the w x h cell at (srcX, srcY) of img at (x, y) with the given anchor. A cell that
     * runs past the image edge is cut at the edge; a null image draws nothing.
     */
    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h,
            int anchor, Graphics g) {
        if (img == null || srcX < 0 || srcY < 0) {
            return;
        }
        if (srcX + w > img.getWidth()) {
            w = img.getWidth() - srcX;
        }
        if (srcY + h > img.getHeight()) {
            h = img.getHeight() - srcY;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * The current clip of g, as a new Rect.
     */
    public static Rect saveClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public static void setClip(Rect r, Graphics g) {
        if (r != null) {
            g.setClip(r.x, r.y, r.width, r.height);
        }
    }

    // ---------------------------------------------------------------- text

    /**
     * Splits text into lines no wider than width, returned as char[] in a Vector. Lines break
     * at '\n' (a "\r\n" pair counts as one break) and otherwise at the last character that still
     * fits; a line always holds at least one character. Null or empty text gives no lines.
     */
    public static Vector wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        if (text == null || text.length() == 0) {
            return lines;
        }
        char[] cs = text.toCharArray();
        int start = 0;
        int lineWidth = 0;
        int i = 0;
        while (i < cs.length) {
            char c = cs[i];
            if (c == '\n' || c == '\r') {
                lines.addElement(copy(cs, start, i));
                if (c == '\r' && i + 1 < cs.length && cs[i + 1] == '\n') {
                    i++;
                }
                i++;
                start = i;
                lineWidth = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw > width && i > start) {
                lines.addElement(copy(cs, start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += cw;
            i++;
        }
        if (start < cs.length) {
            lines.addElement(copy(cs, start, cs.length));
        }
        return lines;
    }

    private static char[] copy(char[] cs, int from, int to) {
        char[] line = new char[to - from];
        System.arraycopy(cs, from, line, 0, line.length);
        return line;
    }

    // ---------------------------------------------------------------- formatting

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static Calendar calendar(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        return cal;
    }

    /**
     * "HH:mm" of the given time.
     */
    public static String formatClock(long time) {
        Calendar cal = calendar(time);
        return two(cal.get(Calendar.HOUR_OF_DAY)) + ":" + two(cal.get(Calendar.MINUTE));
    }

    /**
     * "MM-dd HH:mm:ss" of the given time, as shown in message headers.
     */
    public static String formatDateTime(long time) {
        Calendar cal = calendar(time);
        StringBuffer sb = new StringBuffer();
        sb.append(two(cal.get(Calendar.MONTH) + 1)).append('-').append(two(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append(' ').append(two(cal.get(Calendar.HOUR_OF_DAY))).append(':');
        sb.append(two(cal.get(Calendar.MINUTE))).append(':').append(two(cal.get(Calendar.SECOND)));
        return sb.toString();
    }

    /**
     * A byte count as "512B", "12.3K" or "4.56M". Negative counts show as 0.
     */
    public static String formatSize(long bytes) {
        if (bytes < 0L) {
            bytes = 0L;
        }
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1048576L) {
            long tenths = bytes * 10L / 1024L;
            return (tenths / 10L) + "." + (tenths % 10L) + "K";
        }
        long hundredths = bytes * 100L / 1048576L;
        long frac = hundredths % 100L;
        return (hundredths / 100L) + "." + (frac < 10L ? "0" : "") + frac + "M";
    }

    // ---------------------------------------------------------------- streams

    /**
     * Everything left in the stream, up to its end. A null stream gives null; the stream is not
     * closed.
     */
    public static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Pixel count (width x height) of the PNG, GIF, JPEG or BMP image at the start of the
     * stream, read from its header; 0 when the format or header is not recognised. The stream is
     * consumed.
     */
    public static long getImageSize(InputStream in) {
        if (in == null) {
            return 0L;
        }
        try {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 == 0x89 && b1 == 'P') {
                // signature (8), IHDR length (4), "IHDR" (4), then width and height
                skip(in, 14);
                long w = readBig(in, 4);
                long h = readBig(in, 4);
                return w * h;
            }
            if (b0 == 'G' && b1 == 'I') {
                skip(in, 4);
                long w = readLittle(in, 2);
                long h = readLittle(in, 2);
                return w * h;
            }
            if (b0 == 'B' && b1 == 'M') {
                skip(in, 16);
                long w = readLittle(in, 4);
                long h = readLittle(in, 4);
                if (h > 0x7fffffffL) {
                    h = 0x100000000L - h;
                }
                return w * h;
            }
            if (b0 == 0xff && b1 == 0xd8) {
                while (true) {
                    int m = in.read();
                    while (m != -1 && m != 0xff) {
                        m = in.read();
                    }
                    while (m == 0xff) {
                        m = in.read();
                    }
                    if (m == -1 || m == 0xd9 || m == 0xda) {
                        return 0L;
                    }
                    int len = (int) readBig(in, 2);
                    if (len < 2) {
                        return 0L;
                    }
                    if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc) {
                        in.read();
                        long h = readBig(in, 2);
                        long w = readBig(in, 2);
                        return w * h;
                    }
                    skip(in, len - 2);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    private static void skip(InputStream in, int n) throws IOException {
        while (n > 0) {
            if (in.read() < 0) {
                throw new IOException("eof");
            }
            n--;
        }
    }

    private static long readBig(InputStream in, int n) throws IOException {
        long v = 0L;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("eof");
            }
            v = (v << 8) | b;
        }
        return v;
    }

    private static long readLittle(InputStream in, int n) throws IOException {
        long v = 0L;
        for (int i = 0; i < n; i++) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("eof");
            }
            v |= ((long) b) << (8 * i);
        }
        return v;
    }

    // ---------------------------------------------------------------- images

    /**
     * A copy of src resized to w x h by nearest-pixel sampling, alpha kept. A null image or a
     * size that is not positive gives src back.
     */
    public static Image scaleImage(Image src, int w, int h) {
        if (src == null || w <= 0 || h <= 0) {
            return src;
        }
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (sw == w && sh == h) {
            return src;
        }
        int[] row = new int[sw];
        int[] dst = new int[w * h];
        int lastSy = -1;
        for (int y = 0; y < h; y++) {
            int sy = y * sh / h;
            if (sy != lastSy) {
                src.getRGB(row, 0, sw, 0, sy, sw, 1);
                lastSy = sy;
            }
            int base = y * w;
            for (int x = 0; x < w; x++) {
                dst[base + x] = row[x * sw / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    private static int gray(int r, int g, int b) {
        return (r * 77 + g * 150 + b * 29) >> 8;
    }

    /**
     * Offset of the PLTE chunk of PNG data (the offset of its length field), or -1 when the
     * data is not a PNG or has no palette before its image data.
     */
    private static int findPalette(byte[] data) {
        if (data == null || data.length < 8 || (data[0] & 0xff) != 0x89 || data[1] != 'P'
                || data[2] != 'N' || data[3] != 'G') {
            return -1;
        }
        int pos = 8;
        while (pos + 8 <= data.length) {
            int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                    | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            if (len < 0 || pos + 12 + len > data.length) {
                return -1;
            }
            char t0 = (char) data[pos + 4];
            char t1 = (char) data[pos + 5];
            char t2 = (char) data[pos + 6];
            char t3 = (char) data[pos + 7];
            if (t0 == 'P' && t1 == 'L' && t2 == 'T' && t3 == 'E') {
                return pos;
            }
            if (t0 == 'I' && t1 == 'D' && t2 == 'A' && t3 == 'T') {
                return -1;
            }
            pos += 12 + len;
        }
        return -1;
    }

    /**
     * True when the data is a palette PNG, whose colours filterBytes can grey in place.
     */
    public static boolean canFilterBytes(byte[] data) {
        return findPalette(data) >= 0;
    }

    /**
     * Greys the palette of PNG data in place and rewrites the palette chunk's CRC. Data without
     * a palette is left unchanged.
     */
    public static void filterBytes(byte[] data) {
        int pos = findPalette(data);
        if (pos < 0) {
            return;
        }
        int len = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16)
                | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        int start = pos + 8;
        for (int i = start; i + 2 < start + len; i += 3) {
            int v = gray(data[i] & 0xff, data[i + 1] & 0xff, data[i + 2] & 0xff);
            data[i] = (byte) v;
            data[i + 1] = (byte) v;
            data[i + 2] = (byte) v;
        }
        int crc = crc32(data, pos + 4, len + 4);
        int c = start + len;
        data[c] = (byte) (crc >>> 24);
        data[c + 1] = (byte) (crc >>> 16);
        data[c + 2] = (byte) (crc >>> 8);
        data[c + 3] = (byte) crc;
    }

    /**
     * Greys w x h ARGB pixels in place, keeping their alpha.
     */
    public static void filterPixels(int[] pixels, int w, int h) {
        int n = Math.min(pixels.length, w * h);
        for (int i = 0; i < n; i++) {
            int p = pixels[i];
            int v = gray((p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff);
            pixels[i] = (p & 0xff000000) | (v << 16) | (v << 8) | v;
        }
    }

    private static int crc32(byte[] data, int off, int len) {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        int c = 0xffffffff;
        for (int i = off; i < off + len; i++) {
            c = crcTable[(c ^ data[i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }
}
