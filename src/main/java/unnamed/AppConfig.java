package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The server-delivered configuration: numbered URL texts (text(n)), and numbered slots of
 * entries (title, URL, numeric value, text, image) such as slot 7 = portal tabs, 8 = splash
 * images and 9 = service items. It is kept in the record store qq_rms_config and builds the
 * URLs the screens open. Config is the instance that loads it at start-up.
 */
public class AppConfig {
    /** Slot of the main socket server list ("socket://host:port" in the url of each entry). */
    public static final int SERVER_SLOT = 10;
    private static final String STORE = "qq_rms_config";

    private static final Hashtable texts = new Hashtable();
    private static final Hashtable slots = new Hashtable();
    private static final Hashtable values = new Hashtable();
    private static final Hashtable accounts = new Hashtable();
    private static final long startTime = System.currentTimeMillis();
    private static boolean loaded = false;

    /** Where URLs opened by run() and by the "More" menu go: the main screen. */
    public static Sink sink;
    /** Attempts of the upgrade prompt left; cleared when settings are restored. */
    public static int pendingCount = 0;
    /** 0 = normal, other values = cache-only mode. */
    public static int mode = 0;
    public static NetworkChecker requestQueue;
    static PollTask2 session;

    /** One entry of a slot. */
    static final class Entry {
        String title = "";
        String url = "";
        long value;
        String text = "";
        byte[] image;
    }

    /** Opens URLs on the main screen. */
    public static final class Sink {
        private final MainScreen screen;

        Sink(MainScreen screen) {
            this.screen = screen;
        }

        public final void open(String url, int mode, boolean shortForm) {
            if (url != null && url.length() > 0) {
                this.screen.openUrl(url, mode, shortForm);
            }
        }
    }

    public static void register(PollTask2 task) {
        session = task;
    }

    public static boolean isConfigReady() {
        return loaded;
    }

    public static long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    // ---- texts ----

    public static String text(byte id) {
        String s = (String) texts.get(new Integer(id));
        return s != null ? s : "";
    }

    public static void setText(int id, String value) {
        texts.put(new Integer(id), value);
    }

    // ---- URLs ----

    /**
     * base + the parameters: "sid" of the session when known, "g_ut" = mode when mode >= 0, then
     * extra as given ("&name=value..."). An unconfigured base gives "".
     */
    public static String format(String base, int mode, String extra) {
        if (base == null || base.length() == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer(base);
        char sep = base.indexOf('?') == -1 ? '?' : '&';
        byte[] sidBytes = session != null ? PollTask2.getSid() : null;
        String sid = sidBytes != null ? new String(sidBytes) : null;
        if (sid != null && sid.length() > 0) {
            sb.append(sep).append("sid=").append(sid);
            sep = '&';
        }
        if (mode >= 0) {
            sb.append(sep).append("g_ut=").append(mode);
            sep = '&';
        }
        if (extra != null && extra.length() > 0) {
            if (extra.charAt(0) == '&' && sep == '?') {
                sb.append('?').append(extra.substring(1));
            } else {
                sb.append(extra);
            }
        }
        return sb.toString();
    }

    public static String format(byte id, int mode, String extra) {
        return format(text(id), mode, extra);
    }

    public static String buildUrl(byte id, int mode, String extra) {
        return format(text(id), mode, extra);
    }

    public static String buildUrl(String base, int mode, String extra) {
        return format(base, mode, extra);
    }

    public static String buildRequest(byte id, int mode, String extra) {
        return format(text(id), mode, extra);
    }

    /**
     * The server after current in the server list (wrapping), or null when the list is empty.
     */
    public static String buildUrl(String current) {
        int n = getCount(SERVER_SLOT);
        if (n == 0) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            if (getUrl(SERVER_SLOT, i).equals(current)) {
                return getUrl(SERVER_SLOT, (i + 1) % n);
            }
        }
        return getUrl(SERVER_SLOT, 0);
    }

    /**
     * Like buildUrl(String), on the secure port 443 of the next server.
     */
    public static String buildSecureUrl(String current) {
        String next = buildUrl(current);
        if (next == null) {
            return null;
        }
        int p = next.lastIndexOf(':');
        if (p > next.indexOf("//") + 2) {
            next = next.substring(0, p);
        }
        return next + ":443";
    }

    /**
     * Opens the service page id for the given account on the main screen.
     */
    public static void run(byte id, long uin) {
        if (sink != null) {
            sink.open(format(id, 4, "&B_UID=" + uin), 1, false);
        }
    }

    // ---- slots ----

    static Vector slot(int slot) {
        Vector v = (Vector) slots.get(new Integer(slot));
        if (v == null) {
            v = new Vector();
            slots.put(new Integer(slot), v);
        }
        return v;
    }

    private static Entry entry(int slot, int i) {
        Vector v = slot(slot);
        return i >= 0 && i < v.size() ? (Entry) v.elementAt(i) : null;
    }

    public static void addEntry(int slot, String title, String url, long value, String text, byte[] image) {
        Entry e = new Entry();
        e.title = title != null ? title : "";
        e.url = url != null ? url : "";
        e.value = value;
        e.text = text != null ? text : "";
        e.image = image;
        slot(slot).addElement(e);
    }

    public static void clearSlot(int slot) {
        slot(slot).removeAllElements();
    }

    public static int getCount(int slot) {
        return slot(slot).size();
    }

    public static String getUrl(int slot, int i) {
        Entry e = entry(slot, i);
        return e != null ? e.url : "";
    }

    public static String getTitle(int slot, int i) {
        Entry e = entry(slot, i);
        return e != null ? e.title : null;
    }

    public static String getString(int slot, int i) {
        Entry e = entry(slot, i);
        return e != null ? e.text : null;
    }

    public static long getLong(int slot, int i) {
        Entry e = entry(slot, i);
        return e != null ? e.value : 0L;
    }

    public static long getChatId(int i) {
        return getLong(9, i);
    }

    public static short getChatIcon(int i) {
        return (short) getLong(9, i);
    }

    /**
     * The entry's image, decoded on each call; null when it has none or it cannot be decoded.
     */
    public static Image getImage(int slot, int i) {
        Entry e = entry(slot, i);
        if (e == null || e.image == null || e.image.length == 0) {
            return null;
        }
        try {
            return Image.createImage(e.image, 0, e.image.length);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The image of the entry of slot whose value is id.
     */
    public static Image loadIcon(int slot, long id) {
        Vector v = slot(slot);
        for (int i = 0; i < v.size(); i++) {
            if (((Entry) v.elementAt(i)).value == id) {
                return getImage(slot, i);
            }
        }
        return null;
    }

    // ---- selections and accounts ----

    public static void setValue(int slot, int value) {
        values.put(new Integer(slot), new Integer(value));
        save();
    }

    public static int getValue(int slot) {
        Integer v = (Integer) values.get(new Integer(slot));
        return v != null ? v.intValue() : -1;
    }

    public static void setAccount(byte kind, long uin) {
        accounts.put(new Integer(kind), String.valueOf(uin));
        save();
    }

    public static String getAccount(byte kind) {
        return (String) accounts.get(new Integer(kind));
    }

    // ---- storage ----

    /**
     * Reads the store: texts, slots, selections and accounts, in that order.
     */
    static synchronized void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    int id = in.readShort();
                    texts.put(new Integer(id), in.readUTF());
                }
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    int slot = in.readShort();
                    int m = in.readShort();
                    Vector v = slot(slot);
                    v.removeAllElements();
                    for (int j = 0; j < m; j++) {
                        Entry e = new Entry();
                        e.title = in.readUTF();
                        e.url = in.readUTF();
                        e.value = in.readLong();
                        e.text = in.readUTF();
                        int len = in.readInt();
                        if (len > 0) {
                            e.image = new byte[len];
                            in.readFully(e.image);
                        }
                        v.addElement(e);
                    }
                }
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    int k = in.readShort();
                    values.put(new Integer(k), new Integer(in.readInt()));
                }
                n = in.readShort();
                for (int i = 0; i < n; i++) {
                    int k = in.readShort();
                    accounts.put(new Integer(k), in.readUTF());
                }
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.closeQuietly(rs);
        }
    }

    public static synchronized void save() {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeShort(texts.size());
            for (java.util.Enumeration en = texts.keys(); en.hasMoreElements();) {
                Integer k = (Integer) en.nextElement();
                out.writeShort(k.intValue());
                out.writeUTF((String) texts.get(k));
            }
            out.writeShort(slots.size());
            for (java.util.Enumeration en = slots.keys(); en.hasMoreElements();) {
                Integer k = (Integer) en.nextElement();
                Vector v = (Vector) slots.get(k);
                out.writeShort(k.intValue());
                out.writeShort(v.size());
                for (int j = 0; j < v.size(); j++) {
                    Entry e = (Entry) v.elementAt(j);
                    out.writeUTF(e.title);
                    out.writeUTF(e.url);
                    out.writeLong(e.value);
                    out.writeUTF(e.text);
                    out.writeInt(e.image != null ? e.image.length : 0);
                    if (e.image != null) {
                        out.write(e.image);
                    }
                }
            }
            out.writeShort(values.size());
            for (java.util.Enumeration en = values.keys(); en.hasMoreElements();) {
                Integer k = (Integer) en.nextElement();
                out.writeShort(k.intValue());
                out.writeInt(((Integer) values.get(k)).intValue());
            }
            out.writeShort(accounts.size());
            for (java.util.Enumeration en = accounts.keys(); en.hasMoreElements();) {
                Integer k = (Integer) en.nextElement();
                out.writeShort(k.intValue());
                out.writeUTF((String) accounts.get(k));
            }
            byte[] data = bout.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RecordStoreUtil.closeQuietly(rs);
        }
    }
}
