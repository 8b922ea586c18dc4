package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Persistent cache of the browser in a record store: entries maps a key to its record id.
 */
public final class RecordCache {
    public static RecordCache instance;
    public static RecordStore store;
    private static final String STORE_NAME = "wapcache";

    public Hashtable entries = new Hashtable();

    public RecordCache() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(STORE_NAME, true);
            }
        } catch (Exception e) {
            store = null;
        }
    }

    public final boolean isReady() {
        return store != null;
    }
}
