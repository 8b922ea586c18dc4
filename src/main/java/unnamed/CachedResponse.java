package unnamed;

import java.util.Vector;

/**
 * One entry of a ResourceCache: a fetched resource's data under its key, the names of the owners
 * that hold it, and the bookkeeping ResourceCache uses to expire and reload it.
 */
public class CachedResponse {
    /** Cache key, usually the resource URL. */
    public String key;
    /** Owner that registered the entry. */
    public String id;
    /** Owner names; the entry is dropped once the last one releases it. */
    public Vector refs = new Vector();
    /** Time of the last use. */
    public long timestamp;
    public byte[] data;
    public byte[] extra;
    /** URLs of the pages that use the resource. */
    public Vector headers;
    /** 1 stored complete, 2 stored pending a load. */
    public byte state;
    /** 3 pins the entry against removeUnpinned. */
    public int status;
    public boolean loaded;
    /** Number of uses; a negative value marks an entry that is never reloaded. */
    public int refCount;
    public short code;
    public String tagA;
    public String tagB;

    public CachedResponse(byte state) {
        this.state = state;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Records a use.
     */
    public final void touch() {
        timestamp = System.currentTimeMillis();
        if (refCount >= 0) {
            refCount++;
        }
    }

    /**
     * Frees the data; the entry is no longer loaded.
     */
    public final void dispose() {
        data = null;
        extra = null;
        loaded = false;
        if (refs != null) {
            refs.removeAllElements();
        }
    }
}
