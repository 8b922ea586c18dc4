package unnamed;

/**
 * String helpers of the screens and the WAP page: replacing text, parameter lookup,
 * clean-up of names and text for display.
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

    /** Text for one display line; see ByteUtil.normalize. */
    public static String normalize(String text) {
        return ByteUtil.normalize(text);
    }

    /** The UTF-8 text of the bytes; null gives "". */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }
        return ByteUtil.decode(data, 0, data.length);
    }
}
