package unnamed;

import java.util.Vector;

/**
 * Queue of HTTP requests waiting for a fetch thread. Every request is queued with a level; a
 * thread taking at level 0 accepts any request, a thread taking at a higher level accepts only
 * requests queued at that level.
 */
public final class MessageQueue {
    private final Vector items = new Vector();
    private final Vector levels = new Vector();

    public MessageQueue() {
    }

    /**
     * Appends the request and wakes the waiting threads.
     */
    public final synchronized void enqueue(HttpRequest request, int level) {
        if (request == null) {
            return;
        }
        this.items.addElement(request);
        this.levels.addElement(new Integer(level));
        notifyAll();
    }

    public final synchronized int size() {
        return this.items.size();
    }

    /**
     * The request at index, or null when the index is out of range. A non-null id limits the
     * lookup to requests with that id; a positive minTime to requests stamped at or after it.
     */
    public final synchronized Object get(int index, String id, long minTime) {
        int seen = 0;
        for (int i = 0; i < this.items.size(); i++) {
            HttpRequest r = (HttpRequest) this.items.elementAt(i);
            if (id != null && !id.equals(r.id)) {
                continue;
            }
            if (minTime > 0L && r.timestamp < minTime) {
                continue;
            }
            if (seen == index) {
                return r;
            }
            seen++;
        }
        return null;
    }

    public final synchronized void remove(HttpRequest request) {
        int i = this.items.indexOf(request);
        if (i >= 0) {
            this.items.removeElementAt(i);
            this.levels.removeElementAt(i);
        }
    }

    /**
     * Removes and returns the first request this level may take. Blocks until one is queued;
     * with a positive timeout (ms) it gives up after that time and returns null.
     */
    public final synchronized Object take(int level, String owner, int timeout) {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : 0L;
        while (true) {
            for (int i = 0; i < this.items.size(); i++) {
                int l = ((Integer) this.levels.elementAt(i)).intValue();
                if (level == 0 || l == level) {
                    Object r = this.items.elementAt(i);
                    this.items.removeElementAt(i);
                    this.levels.removeElementAt(i);
                    return r;
                }
            }
            try {
                if (deadline == 0L) {
                    wait();
                } else {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0L) {
                        return null;
                    }
                    wait(left);
                }
            } catch (InterruptedException e) {
                return null;
            }
        }
    }
}
