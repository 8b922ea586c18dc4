/*
 * Stand-in for the client's servers (not a rebuild of them): draws the small PNG images it
 * serves.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): draws the small PNG
 * images it serves (portal logo, faces, head images) - a filled square with a border and a
 * diagonal band, in colours derived from a number.
 */
final class Png {

    private Png() {
    }

    /** A size x size image for number n: the colour and the band's direction follow from n. */
    static byte[] tile(int size, long n) {
        int h = (int) ((n * 2654435761L) >>> 8) & 0xffffff;
        int fill = 0x404040 | h;
        int edge = (fill >> 1) & 0x7f7f7f;
        int band = 0xffffff;
        byte[] raw = new byte[size * (1 + size * 3)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                int c;
                if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
                    c = edge;
                } else if (Math.abs(((n & 1) == 0 ? x : size - 1 - x) - y) <= size / 10) {
                    c = band;
                } else {
                    c = fill;
                }
                raw[p++] = (byte) (c >> 16);
                raw[p++] = (byte) (c >> 8);
                raw[p++] = (byte) c;
            }
        }
        return encode(size, size, raw);
    }

    private static byte[] encode(int w, int h, byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
        byte[] ihdr = new byte[13];
        TokenDesk.writeInt(ihdr, 0, w);
        TokenDesk.writeInt(ihdr, 4, h);
        ihdr[8] = 8;
        ihdr[9] = 2;
        chunk(out, "IHDR", ihdr);
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) {
            int n = def.deflate(buf);
            z.write(buf, 0, n);
        }
        def.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        TokenDesk.writeInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes();
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        TokenDesk.writeInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    /** The image type of data by its first bytes, "application/octet-stream" when unknown. */
    static String typeOf(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "image/png";
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
