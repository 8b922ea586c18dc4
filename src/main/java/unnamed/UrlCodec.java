package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * URL text helpers: %-encoding and decoding of UTF-8 text, clean-up of URLs before they are opened,
 * relative Location resolution and host/scheme inspection.
 */
public final class UrlCodec {
    private static final String HEX = "0123456789ABCDEF";

    private UrlCodec() {
    }

    /**
     * Encodes a value for a query or form body: every byte of its UTF-8 form except letters, digits
     * and "-_.*" becomes %XX. With form set a space becomes '+', otherwise %20. Null gives "".
     */
    public static String encode(String text, boolean form) {
        if (text == null) {
            return "";
        }
        byte[] bytes = ByteUtil.toBytes(text);
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ' && form) {
                sb.append('+');
            } else {
                appendEscape(sb, b);
            }
        }
        return sb.toString();
    }

    /**
     * Encodes a whole URL so that it can be opened: the URL's own punctuation and existing escapes
     * stay, while spaces, control characters and non-ASCII characters become %XX of their UTF-8
     * bytes. Null gives null.
     */
    public static String encode(String url) {
        if (url == null) {
            return null;
        }
        byte[] bytes = ByteUtil.toBytes(url);
        StringBuffer sb = new StringBuffer(bytes.length + 16);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b <= ' ' || b >= 0x7f || b == '"' || b == '<' || b == '>' || b == '\\' || b == '^'
                    || b == '`' || b == '{' || b == '|' || b == '}') {
                appendEscape(sb, b);
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static void appendEscape(StringBuffer sb, int b) {
        sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
    }

    /** Decodes %XX escapes as UTF-8; '+' stays as it is. Null gives null. */
    public static String decode(String text) {
        return decode(text, false);
    }

    /**
     * Decodes %XX escapes as UTF-8. With form set a '+' becomes a space. A '%' not followed by two
     * hex digits is kept as it is. Null gives null.
     */
    public static String decode(String text, boolean form) {
        if (text == null) {
            return null;
        }
        if (text.indexOf('%') < 0 && (!form || text.indexOf('+') < 0)) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length());
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < len && hexValue(text.charAt(i + 1)) >= 0 && hexValue(text.charAt(i + 2)) >= 0) {
                out.write((hexValue(text.charAt(i + 1)) << 4) | hexValue(text.charAt(i + 2)));
                i += 2;
            } else if (c == '+' && form) {
                out.write(' ');
            } else {
                byte[] bytes = ByteUtil.toBytes(String.valueOf(c));
                out.write(bytes, 0, bytes.length);
            }
        }
        byte[] bytes = out.toByteArray();
        return ByteUtil.decode(bytes, 0, bytes.length);
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /** True for null or text that is empty after trimming. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    /** The URL trimmed and without its "#fragment"; null or empty gives null. */
    public static String normalize(String url) {
        return normalize(url, false);
    }

    /**
     * The URL trimmed and without its "#fragment"; with addScheme set, a URL without a scheme gets
     * "http://" in front. Null or empty gives null.
     */
    public static String normalize(String url, boolean addScheme) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        if (s.length() == 0) {
            return null;
        }
        if (addScheme && s.indexOf("://") < 0) {
            s = "http://" + s;
        }
        return s;
    }

    /** The host of a URL without scheme, user, port or path; null when there is none. */
    public static String getHost(String url) {
        if (url == null) {
            return null;
        }
        String s = url.trim();
        int start = s.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = s.length();
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                end = i;
                break;
            }
        }
        String host = s.substring(start, end);
        int at = host.lastIndexOf('@');
        if (at >= 0) {
            host = host.substring(at + 1);
        }
        int colon = host.indexOf(':');
        if (colon >= 0) {
            host = host.substring(0, colon);
        }
        return host.length() == 0 ? null : host;
    }

    /** True for a dotted IPv4 address of four numbers from 0 to 255, e.g. "10.0.0.172". */
    public static boolean isIpAddress(String host) {
        if (host == null) {
            return false;
        }
        int parts = 0;
        int value = -1;
        int len = host.length();
        for (int i = 0; i <= len; i++) {
            char c = i < len ? host.charAt(i) : '.';
            if (c == '.') {
                if (value < 0 || value > 255) {
                    return false;
                }
                parts++;
                value = -1;
            } else if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + (c - '0');
                if (value > 255) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return parts == 4;
    }

    /** True when the URL names its server by IP address, so it is reached without a host lookup. */
    public static boolean isDirect(String url) {
        return isIpAddress(getHost(url));
    }

    /**
     * Resolves a Location against the URL it came from: an absolute URL stays, "/path" replaces the
     * path, "?query" replaces the query, anything else replaces the last path segment.
     */
    public static String resolve(String location, String base) {
        if (location == null) {
            return base;
        }
        String loc = location.trim();
        if (base == null || loc.indexOf("://") > 0) {
            return loc;
        }
        int schemeEnd = base.indexOf("://");
        int hostStart = schemeEnd < 0 ? 0 : schemeEnd + 3;
        int pathStart = base.indexOf('/', hostStart);
        String root = pathStart < 0 ? base : base.substring(0, pathStart);
        if (loc.startsWith("//")) {
            return (schemeEnd < 0 ? "http:" : base.substring(0, schemeEnd + 1)) + loc;
        }
        if (loc.startsWith("/")) {
            return root + loc;
        }
        int query = base.indexOf('?');
        String noQuery = query < 0 ? base : base.substring(0, query);
        if (loc.startsWith("?")) {
            return noQuery + loc;
        }
        if (pathStart < 0) {
            return root + "/" + loc;
        }
        int slash = noQuery.lastIndexOf('/');
        return noQuery.substring(0, slash + 1) + loc;
    }
}
