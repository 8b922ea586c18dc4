/*
 * Reference-counted cache of CachedResponse entries keyed by string. Each entry keeps a refs
 * vector of owner names: put and addRef add owners, release removes them, and an entry is evicted
 * and disposed once its refs are empty. get refreshes an entry's timestamp. loadImage and takeCopy
 * call touch on entries that are not loaded and have a non-negative refCount. store registers an
 * entry under its own id as owner and notifies the listener.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    public Hashtable entries = new Hashtable();
    private ConfigNode listener;

    protected ResourceCache(ConfigNode listener) {
        this.listener = listener;
    }

    /**
     * Linear search by string equality that returns -1 when the value is absent; value must not be
     * null.
     */
    private static int indexOf(Vector list, String value) {
        int index = 0;

        boolean found;
        for(found = false; index < list.size(); ++index) {
            if (value.equals((String)list.elementAt(index))) {
                found = true;
                break;
            }
        }

        return found ? index : -1;
    }

    /**
     * When the key already exists, the new entry takes over the old refs vector, adding owner only
     * if absent, so owners registered before are kept. For a new key, owner is appended without a
     * duplicate check. Always returns true.
     */
    public final synchronized boolean put(String owner, String key, CachedResponse entry) {
        int index;
        CachedResponse existing;
        if (entries.containsKey(key)) {
            existing = (CachedResponse)entries.get(key);
            if (owner != null && (index = indexOf(existing.refs, owner)) < 0) {
                existing.refs.addElement(owner);
            }

            entry.key = key;
            entry.timestamp = System.currentTimeMillis();
            entry.refs = existing.refs;
        } else {
            entry.refs.addElement(owner);
            entry.key = key;
            entry.timestamp = System.currentTimeMillis();
        }

        // Only a state-2 entry with refCount >= 0 is marked not loaded and touched; every other
        // entry counts as loaded.
        if (entry.state == 2) {
            if (entry.refCount >= 0) {
                entry.loaded = false;
                entry.touch();
            } else {
                entry.loaded = true;
            }
        } else {
            entry.loaded = true;
        }

        entries.put(key, entry);
        return true;
    }

    /**
     * Appends owner even if it is already listed, so an owner added twice must be released twice.
     * Returns false for an unknown key or a null owner, though the timestamp is refreshed in the
     * second case.
     */
    public final synchronized boolean addRef(String owner, String key) {
        if (entries.containsKey(key)) {
            CachedResponse entry = (CachedResponse)entries.get(key);
            entry.timestamp = System.currentTimeMillis();
            if (owner != null) {
                entry.refs.addElement(owner);
                return true;
            }
        }

        return false;
    }

    public final synchronized CachedResponse get(String key) {
        CachedResponse entry = null;
        if (entries.containsKey(key)) {
            entry = (CachedResponse)entries.get(key);
            entry.timestamp = System.currentTimeMillis();
        }

        return entry;
    }

    /**
     * A null key applies the release to every entry. Removal waits until the scan ends, so the
     * enumeration walks an unchanged table.
     */
    public final synchronized void release(String owner, String key) {
        Vector collected = new Vector();
        Enumeration elements;
        CachedResponse entry;
        if (key == null) {
            elements = entries.elements();

            while(elements.hasMoreElements()) {
                entry = (CachedResponse)elements.nextElement();
                this.collectIfUnreferenced(owner, entry, collected);
            }
        } else if ((entry = (CachedResponse)entries.get(key)) != null) {
            this.collectIfUnreferenced(owner, entry, collected);
        }

        for(int i = 0; i < collected.size(); ++i) {
            entry = (CachedResponse)collected.elementAt(i);
            entries.remove(entry.key);
            entry.dispose();
        }

    }

    public final synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * Removes one occurrence of owner and collects the entry when its refs become empty. An entry
     * whose refs were already empty is collected outright, and a null owner collects nothing.
     */
    private synchronized boolean collectIfUnreferenced(String owner, CachedResponse entry, Vector collected) {
        if (owner != null && entry != null) {
            Vector refs;
            int index;
            if ((refs = entry.refs).size() > 0) {
                if ((index = indexOf(refs, owner)) >= 0) {
                    entry.refs.removeElementAt(index);
                    if (entry.refs.size() <= 0) {
                        collected.addElement(entry);
                    }
                }
            } else {
                collected.addElement(entry);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Only entries with status 3 survive; all others are disposed and dropped.
     */
    public final synchronized void removeUnpinned() {
        Enumeration keys = entries.keys();

        while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            CachedResponse entry;
            if ((entry = (CachedResponse)entries.get(key)).status != 3) {
                entry.dispose();
                entries.remove(key);
            }
        }

    }

    /**
     * Estimates 512 bytes of overhead per entry plus the lengths of extra and data. An entry with
     * 1000 data bytes and no extra counts as 1512.
     */
    public final synchronized int sizeBytes() {
        int total = 0;

        Enumeration elements = entries.elements();
        while(elements.hasMoreElements()) {
            CachedResponse entry = (CachedResponse)elements.nextElement();
            total += 512 + (entry.extra != null ? entry.extra.length : 0) + (entry.data != null ? entry.data.length : 0);
        }

        return total;
    }

    /**
     * Returns null for an unknown key or empty data, and also when decoding throws, since the
     * error is swallowed.
     */
    public final Image loadImage(String key) {
        CachedResponse entry = null;
        Image image = null;
        if ((entry = this.get(key)) != null) {
            if ((entry = this.get(key)) == null) {
                return null;
            }

            byte[] data = entry.data;
            try {
                if (data != null && data.length > 0) {
                    image = Image.createImage(data, 0, data.length);
                }
            } catch (Throwable e) {
            }

            if (!entry.loaded && entry.refCount >= 0) {
                entry.touch();
            }
        }

        return image;
    }

    /**
     * The listener sees the real entry first. For a not-loaded entry with refCount >= 0, the
     * caller gets a new entry built with argument 1 that copies key, ids, tags, timestamp and
     * extra but not data; refs go through Device.copyVector.
     */
    public final CachedResponse takeCopy(String key) {
        CachedResponse result = null;
        CachedResponse entry;
        CachedResponse copy;
        if ((entry = this.get(key)) != null) {
            if (listener != null) {
                listener.onEntry(entry.id, entry);
            }

            result = entry;
            if (!entry.loaded && entry.refCount >= 0) {
                copy = new CachedResponse((byte)1);
                copy.key = entry.key;
                copy.refCount = entry.refCount;
                copy.timestamp = entry.timestamp;
                copy.refs = entry.refs != null ? Device.copyVector(entry.refs) : null;
                copy.id = entry.id;
                copy.tagA = entry.tagA;
                copy.extra = entry.extra;
                copy.tagB = entry.tagB;
                result = copy;
                entry.touch();
            }
        }

        return result;
    }

    /**
     * Marks the entry as state 1 and registers it with its own id as owner before notifying the
     * listener.
     */
    public final void store(CachedResponse entry) {
        entry.state = 1;
        this.put(entry.id, entry.key, entry);
        if (listener != null) {
            listener.onEntry(entry.id, entry);
        }

    }
}
