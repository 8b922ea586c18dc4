package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * Process-wide cookie jar. Cookies come from Set-Cookie and Set-Q-Cookie reply headers (or from
 * the header lists the broker path collects) and are sent back as "Cookie" and "QCookie" for
 * matching host and path. Persistent cookies are saved to the record store by save().
 */
public final class CookieManager {

    private static final String STORE_NAME = "cookies";
    private static CookieManager instance;

    /** Each element is a String[] {name, value, domain, path, expiry millis, kind}. */
    private final Vector jar = new Vector();

    private CookieManager() {
        load();
    }

    public static synchronized CookieManager getInstance() {
        if (instance == null) {
            instance = new CookieManager();
        }
        return instance;
    }

    /**
     * Stores the Set-Cookie and Set-Q-Cookie headers of a reply to url.
     */
    public final void storeCookies(String url, HttpConnection conn) {
        if (conn == null) {
            return;
        }
        try {
            for (int i = 0;; i++) {
                String key = conn.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                String value = conn.getHeaderField(i);
                if ("set-cookie".equalsIgnoreCase(key)) {
                    storeHeader(url, value, 0);
                } else if ("set-q-cookie".equalsIgnoreCase(key)) {
                    storeHeader(url, value, 1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * lists[0] holds Set-Cookie values and lists[1] Set-Q-Cookie values; either may be missing.
     */
    public final void storeCookies(String url, Vector[] lists) {
        if (lists == null) {
            return;
        }
        for (int kind = 0; kind < lists.length && kind < 2; kind++) {
            Vector list = lists[kind];
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                storeHeader(url, (String) list.elementAt(i), kind);
            }
        }
    }

    /**
     * Parses one header value: "name=value" then attributes domain, path, expires and max-age.
     * An expiry in the past removes the cookie.
     */
    private synchronized void storeHeader(String url, String header, int kind) {
        if (header == null || header.length() == 0) {
            return;
        }
        NameValue pair = HttpUtils.parseHeaderPair(header);
        if (pair == null || pair.name == null || pair.name.length() == 0) {
            return;
        }
        String name = pair.name.trim();
        String value = pair.value == null ? "" : pair.value;
        String host = HttpUtils.getHost(url);
        String domain = host == null ? "" : host.toLowerCase();
        String path = defaultPath(url);
        long expiry = 0L;
        String rest = HttpUtils.getRemainder();
        while (rest != null && rest.trim().length() > 0) {
            NameValue attr = HttpUtils.parseHeaderPair(rest);
            rest = HttpUtils.getRemainder();
            if (attr == null || attr.name == null) {
                continue;
            }
            String an = attr.name.trim().toLowerCase();
            String av = attr.value == null ? null : attr.value.trim();
            if (av == null || av.length() == 0) {
                continue;
            }
            if (an.equals("domain")) {
                domain = av.toLowerCase();
                if (domain.startsWith(".")) {
                    domain = domain.substring(1);
                }
            } else if (an.equals("path")) {
                path = av;
            } else if (an.equals("expires")) {
                long t = HttpUtils.parseDate(av);
                if (t != 0L) {
                    expiry = t;
                }
            } else if (an.equals("max-age")) {
                try {
                    expiry = System.currentTimeMillis() + Long.parseLong(av) * 1000L;
                } catch (NumberFormatException e) {
                }
            }
        }
        remove(name, domain, path, kind);
        if (expiry != 0L && expiry <= System.currentTimeMillis()) {
            return;
        }
        jar.addElement(new String[] {name, value, domain, path, Long.toString(expiry), String.valueOf(kind)});
    }

    private void remove(String name, String domain, String path, int kind) {
        for (int i = jar.size() - 1; i >= 0; i--) {
            String[] c = (String[]) jar.elementAt(i);
            if (c[0].equals(name) && c[2].equals(domain) && c[3].equals(path)
                    && c[5].equals(String.valueOf(kind))) {
                jar.removeElementAt(i);
            }
        }
    }

    private static String defaultPath(String url) {
        String p = pathOf(url);
        int slash = p.lastIndexOf('/');
        return slash <= 0 ? "/" : p.substring(0, slash);
    }

    private static String pathOf(String url) {
        if (url == null) {
            return "/";
        }
        int start = url.indexOf("//");
        start = start < 0 ? 0 : start + 2;
        int slash = url.indexOf('/', start);
        if (slash < 0) {
            return "/";
        }
        int end = url.indexOf('?', slash);
        return end < 0 ? url.substring(slash) : url.substring(slash, end);
    }

    /**
     * Writes the cookies that have an expiry time; session cookies are not kept.
     */
    public final synchronized void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            long now = System.currentTimeMillis();
            Vector keep = new Vector();
            for (int i = 0; i < jar.size(); i++) {
                String[] c = (String[]) jar.elementAt(i);
                if (Long.parseLong(c[4]) > now) {
                    keep.addElement(c);
                }
            }
            out.writeInt(keep.size());
            for (Enumeration e = keep.elements(); e.hasMoreElements();) {
                String[] c = (String[]) e.nextElement();
                for (int k = 0; k < c.length; k++) {
                    out.writeUTF(c[k]);
                }
            }
            out.flush();
            byte[] data = bytes.toByteArray();
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.closeQuietly(rs);
        }
    }

    private void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() <= 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                String[] c = new String[6];
                for (int k = 0; k < 6; k++) {
                    c[k] = in.readUTF();
                }
                jar.addElement(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.closeQuietly(rs);
        }
    }
}
