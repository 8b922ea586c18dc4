package unnamed;

/**
 * Process-wide owner of the resource table in which fetched page resources are cached, sized
 * by the AppConfig2 cache settings.
 */
public final class HttpRequestManager {
    private static HttpRequestManager instance;

    public ResourceCache resourceTable;
    private long maxBytes;

    private HttpRequestManager() {
        resourceTable = new ResourceCache(null);
    }

    public static synchronized HttpRequestManager getInstance() {
        if (instance == null) {
            instance = new HttpRequestManager();
        }
        return instance;
    }

    /**
     * Applies AppConfig2.enableCache and maxCacheBytes: with the cache off, or over the limit,
     * every unpinned entry is dropped.
     */
    public final void reloadSettings() {
        maxBytes = AppConfig2.maxCacheBytes;
        if (!AppConfig2.enableCache || (maxBytes > 0L && resourceTable.sizeBytes() > maxBytes)) {
            resourceTable.removeUnpinned();
        }
    }
}
