package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory cache of fetched data by URL, limited to a number of bytes: the oldest entries are
 * dropped when a new one does not fit.
 */
public final class CacheManager2 {
    private final int capacity;
    private final Hashtable entries = new Hashtable();
    private final Vector order = new Vector();
    private int size;

    private CacheManager2(int capacity, boolean keepOnClear) {
        this.capacity = capacity;
    }

    public static CacheManager2 create(int capacity, boolean keepOnClear) {
        return new CacheManager2(capacity, keepOnClear);
    }

    public final synchronized void put(String key, byte[] data) {
        if (key == null || data == null || data.length > this.capacity) {
            return;
        }
        remove(key);
        while (this.size + data.length > this.capacity && !this.order.isEmpty()) {
            remove((String) this.order.elementAt(0));
        }
        this.entries.put(key, data);
        this.order.addElement(key);
        this.size += data.length;
    }

    public final synchronized byte[] get(String key) {
        return key == null ? null : (byte[]) this.entries.get(key);
    }

    private void remove(String key) {
        byte[] old = (byte[]) this.entries.remove(key);
        if (old != null) {
            this.size -= old.length;
            this.order.removeElement(key);
        }
    }

    public final synchronized void clear() {
        this.entries.clear();
        this.order.removeAllElements();
        this.size = 0;
    }

    public final synchronized boolean isEmpty() {
        return this.entries.isEmpty();
    }
}
