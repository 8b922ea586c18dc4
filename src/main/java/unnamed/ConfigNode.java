package unnamed;

import java.util.Enumeration;

/**
 * The resource side of the session layer (CacheManager.connection): the cache that keeps the
 * resources of the sessions' pages, the account whose session is selected, and state flags the
 * other parts set (flag 3: memory ran short while painting).
 */
public final class ConfigNode {
    private static ConfigNode instance;

    /** Connect timeout in seconds, copied from the session layer's settings. */
    public int capacity;
    /** Owner of the resource table shared with the page engine. */
    public HttpRequestManager fileStore;
    /** Resources bound to the sessions' requests. */
    public ResourceCache resourceCache;
    private String selected;
    private int flags;

    private ConfigNode() {
        this.resourceCache = new ResourceCache(this);
    }

    public static synchronized ConfigNode getInstance() {
        if (instance == null) {
            instance = new ConfigNode();
        }
        return instance;
    }

    /**
     * Makes the session of accountId the selected one (null: none).
     */
    public final void select(String accountId) {
        this.selected = accountId;
    }

    public final String getSelected() {
        return this.selected;
    }

    /**
     * Sets or clears flag bit. Setting flag 3 (memory ran short) drops the unpinned resources.
     */
    public final synchronized void setFlag(int bit, boolean on) {
        if (on) {
            this.flags |= 1 << bit;
            if (bit == 3) {
                this.resourceCache.removeUnpinned();
            }
        } else {
            this.flags &= ~(1 << bit);
        }
    }

    public final synchronized boolean isFlagSet(int bit) {
        return (this.flags & (1 << bit)) != 0;
    }

    /**
     * Kind 1 drops the unpinned resources; any other kind drops every resource.
     */
    public final void cancel(int kind) {
        if (kind == 1) {
            this.resourceCache.removeUnpinned();
        } else {
            this.resourceCache.entries.clear();
        }
    }

    /**
     * Called by the cache when an entry is stored or handed out: while memory is short, or when
     * the cache has grown past AppConfig2.maxCacheBytes, the other unpinned resources are
     * dropped; the entry at hand is kept.
     */
    public final void onEntry(String owner, CachedResponse entry) {
        long limit = AppConfig2.maxCacheBytes;
        if (!isFlagSet(3) && (limit <= 0L || this.resourceCache.sizeBytes() <= limit)) {
            return;
        }
        synchronized (this.resourceCache) {
            Enumeration keys = this.resourceCache.entries.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                CachedResponse other = (CachedResponse) this.resourceCache.entries.get(key);
                if (other != entry && other.status != 3) {
                    other.dispose();
                    this.resourceCache.entries.remove(key);
                }
            }
        }
    }
}
