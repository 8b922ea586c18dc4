package unnamed;

import java.util.Vector;

/**
 * Remembers the groups DownloadTask2 has dropped from its pending list, each as its key followed
 * by its member ids, and hands them back one at a time, so that a group that comes back gets its
 * members requested again.
 */
public final class TorrentTracker {
    private final Vector queue = new Vector();

    /** Queues the key and member ids of a group that was just released. */
    public synchronized void track(RecentItem item) {
        long[] subIds = item.getSubIds();
        long[] ids = new long[subIds.length + 1];
        ids[0] = item.getKey();
        System.arraycopy(subIds, 0, ids, 1, subIds.length);
        this.queue.addElement(ids);
    }

    /** The oldest queued [key, member ids...], or null when none is queued. */
    public synchronized long[] takeIds() {
        if (this.queue.isEmpty()) {
            return null;
        }
        long[] ids = (long[]) this.queue.elementAt(0);
        this.queue.removeElementAt(0);
        return ids;
    }
}
