package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Byte and text helpers shared by the protocol and network code: big-endian reads and writes of
 * shorts, ints and longs in byte arrays, array copies, UTF-8 conversion, hex text, dotted addresses
 * and "key=value&key=value" parameter lists.
 */
public final class ByteUtil {
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private ByteUtil() {
    }

    // ---- big-endian numbers ----

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff));
    }

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Four bytes at offset as an unsigned number. */
    public static long readField(byte[] data, int offset) {
        return readInt(data, offset) & 0xffffffffL;
    }

    public static long readLong(byte[] data, int offset) {
        return ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xffffffffL);
    }

    /** Writes the low 16 bits of value. */
    public static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Writes the low 32 bits of value. */
    public static void putUInt(byte[] data, int offset, long value) {
        writeInt(data, offset, (int) value);
    }

    public static void putLong(byte[] data, int offset, long value) {
        writeInt(data, offset, (int) (value >> 32));
        writeInt(data, offset + 4, (int) value);
    }

    /** Writes the low 32 bits of value, the width of a uin in the packet headers and lists. */
    public static void writeLong(byte[] data, int offset, long value) {
        writeInt(data, offset, (int) value);
    }

    // ---- copies; the destination comes first ----

    public static void copyBytes(byte[] dest, int destOffset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    /** Copies the first length bytes of src. */
    public static void copyBytes(byte[] dest, int destOffset, byte[] src, int length) {
        System.arraycopy(src, 0, dest, destOffset, length);
    }

    public static void copy(byte[] dest, int destOffset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dest, destOffset, length);
    }

    /** Copies the first length bytes of src. */
    public static void copy(byte[] dest, int destOffset, byte[] src, int length) {
        System.arraycopy(src, 0, dest, destOffset, length);
    }

    /** Copies the first length bytes of src into a field of length bytes; a shorter src leaves the rest. */
    public static void putBytes(byte[] dest, int destOffset, byte[] src, int length) {
        System.arraycopy(src, 0, dest, destOffset, Math.min(length, src.length));
    }

    /** Moves the length bytes at offset to the start of data, in place. */
    public static void compact(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, data, 0, length);
    }

    // ---- text and bytes ----

    /** The UTF-8 bytes of text; null gives an empty array. */
    public static byte[] toBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static byte[] encode(String text) {
        return toBytes(text);
    }

    /** The UTF-8 text in length bytes of data from offset; null data gives "". */
    public static String decode(byte[] data, int offset, int length) {
        if (data == null || length <= 0) {
            return "";
        }
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, length);
        }
    }

    /** The UTF-8 text of data, the reverse of toBytes; null gives null. */
    public static String fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        return decode(data, 0, data.length);
    }

    /** Decodes a %-escaped (URL-encoded) text. */
    public static String decode(String text) {
        return UrlCodec.decode(text);
    }

    // ---- hex ----

    /** Upper-case hex, two digits per byte; null gives "". */
    public static String toText(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length << 1];
        for (int i = 0; i < data.length; i++) {
            out[i << 1] = HEX[(data[i] >> 4) & 15];
            out[(i << 1) + 1] = HEX[data[i] & 15];
        }
        return new String(out);
    }

    /** Two hex digits. */
    public static String toHex(byte value) {
        return new String(new char[] { HEX[(value >> 4) & 15], HEX[value & 15] });
    }

    /** Hex digits of value without leading zeros, at least two. */
    public static String toHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    // ---- addresses ----

    /** The low 32 bits of address as a dotted IPv4 address, most significant byte first. */
    public static String toAddress(long address) {
        StringBuffer sb = new StringBuffer(15);
        sb.append((address >> 24) & 0xff).append('.');
        sb.append((address >> 16) & 0xff).append('.');
        sb.append((address >> 8) & 0xff).append('.');
        sb.append(address & 0xff);
        return sb.toString();
    }

    /** The bytes as one unsigned big-endian number in decimal, e.g. a two-byte port. */
    public static String bytesToString(byte[] data) {
        long value = 0;
        if (data != null) {
            for (int i = 0; i < data.length && i < 8; i++) {
                value = (value << 8) | (data[i] & 0xff);
            }
        }
        return String.valueOf(value);
    }

    // ---- parameter lists ----

    /**
     * The value of name in a "name=value&name=value" list, which may follow a '?' as in a URL; ""
     * when the name is absent. The value is returned as it stands, without decoding.
     */
    public static String getParam(String name, String text) {
        if (name == null || text == null) {
            return "";
        }
        String key = name + "=";
        int from = 0;
        while (from < text.length()) {
            int at = text.indexOf(key, from);
            if (at < 0) {
                return "";
            }
            char before = at == 0 ? '&' : text.charAt(at - 1);
            if (before == '&' || before == '?') {
                int start = at + key.length();
                int end = text.indexOf('&', start);
                return end < 0 ? text.substring(start) : text.substring(start, end);
            }
            from = at + 1;
        }
        return "";
    }

    /** "name=value" with the value URL-encoded, as UTF-8 bytes. */
    public static byte[] buildParam(String name, String value) {
        return toBytes(name + "=" + UrlCodec.encode(value, true));
    }

    /** The %-escape of one character: its UTF-8 bytes as %XX each. */
    public static String escapeChar(char c) {
        byte[] bytes = toBytes(String.valueOf(c));
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            sb.append('%').append(toHex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * True when text, leading spaces ignored, starts with pattern ignoring case; so a content type
     * "text/html; charset=utf-8" matches "text/html".
     */
    public static boolean matches(String text, String pattern) {
        if (text == null || pattern == null) {
            return false;
        }
        String t = text.trim();
        return t.regionMatches(true, 0, pattern, 0, pattern.length());
    }

    /** Every occurrence of target in text replaced by replacement. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.length() == 0) {
            return text;
        }
        int at = text.indexOf(target);
        if (at < 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int from = 0;
        while (at >= 0) {
            sb.append(text.substring(from, at)).append(replacement == null ? "" : replacement);
            from = at + target.length();
            at = text.indexOf(target, from);
        }
        sb.append(text.substring(from));
        return sb.toString();
    }

    /**
     * Text for one display line: null gives "", line breaks, tabs and other control characters
     * become spaces, and surrounding spaces are removed.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] < ' ') {
                chars[i] = ' ';
            }
        }
        return new String(chars).trim();
    }

    /**
     * A sender name as shown in a message header: smiley codes (character 20 and the index character
     * after it) and other control characters are dropped, surrounding spaces removed.
     */
    public static String escapeName(String name) {
        if (name == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(name.length());
        int len = name.length();
        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            if (c == 20) {
                i++;
            } else if (c >= ' ') {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    /** The header form of a sender name: escapeName, cut to ten characters followed by "..". */
    public static String getDisplayPrefix(String name) {
        String shown = escapeName(name);
        if (shown.length() > 10) {
            shown = shown.substring(0, 10) + "..";
        }
        return shown;
    }
}
