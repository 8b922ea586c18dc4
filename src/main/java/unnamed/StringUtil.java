package unnamed;

/**
 * String helpers of the screens and the WAP page: replacing text, parameter lookup, hex text of
 * keys, clean-up of names and text for display.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /** The value of name in a "name=value&name=value" list (after '?' in a URL), "" when absent. */
    public static String getParam(String name, String text) {
        return ByteUtil.getParam(name, text);
    }

    /**
     * Every occurrence of target that starts at or after index from replaced by replacement; the
     * text before from stays as it is. Null text gives null.
     */
    public static String replace(String text, int from, String target, String replacement) {
        if (text == null || target == null || target.length() == 0) {
            return text;
        }
        if (from < 0) {
            from = 0;
        }
        if (from >= text.length()) {
            return text;
        }
        return text.substring(0, from) + ByteUtil.replace(text.substring(from), target, replacement);
    }

    public static String replace(String text, String target, String replacement) {
        return ByteUtil.replace(text, target, replacement);
    }

    /** Upper-case hex of the bytes, two digits each. */
    public static String encodeBytes(byte[] data) {
        return ByteUtil.toText(data);
    }

    /**
     * The bytes of a hex text, the reverse of encodeBytes; either case is read. Null, an odd length
     * or a non-hex digit gives null.
     */
    public static byte[] decodeBytes(String hex) {
        if (hex == null || (hex.length() & 1) != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() >> 1];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i << 1), 16);
            int lo = Character.digit(hex.charAt((i << 1) + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Text for one display line; see ByteUtil.normalize. */
    public static String normalize(String text) {
        return ByteUtil.normalize(text);
    }

    /**
     * A name or title whose special characters were %-escaped for the wire (ByteUtil.escapeChar),
     * decoded back. Null gives "".
     */
    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        return UrlCodec.decode(text, false);
    }

    /** The UTF-8 text of the bytes; null gives "". */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        return ByteUtil.decode(data, 0, data.length);
    }
}
