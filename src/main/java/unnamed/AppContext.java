package unnamed;

import java.util.Vector;

/**
 * Static singleton holding shared application state: the store,
 * the user settings and the created page controllers.
 */
public final class AppContext {
    /**
     * Created once when the class loads; all accessors are static and go through it.
     */
    private static AppContext instance = new AppContext();
    /** The selected colour scheme; MainScreen.applyTheme sets it. */
    public static ColorPalette theme;
    private boolean storeEnabled;
    private UserProfile2 settings;
    private Vector pages;
    private DocumentPage currentPage;

    private AppContext() {
        this.storeEnabled = false;
        this.settings = new UserProfile2();
        this.pages = new Vector(0);
    }

    /**
     * Reinitialises only the cache manager; the store, settings and pages here are kept.
     */
    public static void reset() {
        CacheManager.getInstance().initialize();
    }

    /**
     * Whether the offscreen store is in use: turned on at start-up, and off for good once an
     * offscreen image cannot be created.
     */
    public static boolean isStoreEnabled() {
        return instance.storeEnabled;
    }

    /**
     * The current page, if there is one, is refreshed so it picks up the new settings.
     */
    public static void setSettings(UserProfile2 settings) {
        instance.settings = settings;
        if (instance.currentPage != null) {
            instance.currentPage.refreshIfCurrent();
        }
    }

    public static UserProfile2 getSettings() {
        return instance.settings;
    }

    /**
     * Every page created here stays in pages, and it counts toward countPendingItems.
     */
    public static DocumentPage createPage(PageSource source, int width, int height, int flags, DataListener listener) {
        DocumentPage page;
        (page = new DocumentPage(source, listener)).setViewport(width, height, 0);
        instance.pages.addElement(page);
        return page;
    }

    static void setCurrentPage(DocumentPage page) {
        instance.currentPage = page;
    }

    public static DocumentPage getCurrentPage() {
        return instance.currentPage;
    }

    /** Scrolls the current page, if there is one, a page up (StepListener's direction 2). */
    public static void scrollUp() {
        if (instance.currentPage != null) {
            instance.currentPage.scrollPageUp(false);
        }
    }

    /** Scrolls the current page, if there is one, a page down. */
    public static void scrollDown() {
        if (instance.currentPage != null) {
            instance.currentPage.scrollPageDown();
        }
    }

    public static void setAppEnabled(boolean enabled) {
        CacheManager.getInstance().enabled = enabled;
    }

    public static long getResourceSize(String resource) {
        long length;
        ResourceCache cache;
        HttpRequestManager manager = HttpRequestManager.getInstance();

        if (resource == null) {
            length = 0L;
        } else {
            cache = manager.resourceTable;
            CachedResponse cached;
            // Returns 0 for a null name, for a name not in the table, or for an entry with no
            // data.
            length = (cached = cache.get(resource)) == null || cached.data == null ? 0L : (long)cached.data.length;
        }

        return length;
    }

    public static void setStoreEnabled(boolean enabled) {
        instance.storeEnabled = enabled;
    }

    /**
     * Sums all history sizes minus one per page, so each page's current entry is not counted. Two
     * pages with histories of 3 and 1 give 4 - 2 = 2, and an empty history makes the result go
     * down by one.
     */
    public static int countPendingItems() {
        int total = 0;
        for (int i = 0; i < instance.pages.size(); i++) {
            DocumentPage page = (DocumentPage) instance.pages.elementAt(i);
            total += page.history.size();
        }
        return total - instance.pages.size();
    }
}
