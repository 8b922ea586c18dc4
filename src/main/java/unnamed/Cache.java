package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shares one download between page requests for the same URL. Requests are grouped by URL in
 * entries; the first request of a group is the one actually fetched, and every chunk it
 * receives is handed to all requests of the group.
 */
public final class Cache {
    /** URL -> Vector of the HttpRequests waiting for it (the first one is fetched). */
    public Hashtable entries = new Hashtable();

    public Cache() {
    }

    /**
     * Registers the request under its URL and returns the request to fetch: the request itself
     * when it is the first for that URL, otherwise the one already being fetched.
     */
    public final synchronized HttpRequest redirectOf(HttpRequest request) {
        String key = request.getUrl();
        if (key == null) {
            return request;
        }
        Vector group = (Vector) this.entries.get(key);
        if (group == null) {
            group = new Vector(2);
            this.entries.put(key, group);
        }
        if (!group.contains(request)) {
            group.addElement(request);
        }
        return (HttpRequest) group.elementAt(0);
    }

    /**
     * Writes the chunk into every request waiting for msg's URL and returns those that are
     * still wanted. Returns null when none is (all were cancelled), which ends the read.
     */
    public final synchronized Object[] cacheChunk(HttpRequest msg, byte[] data, int offset, int length, boolean more) {
        Vector group = msg.getUrl() == null ? null : (Vector) this.entries.get(msg.getUrl());
        if (group == null) {
            group = new Vector(1);
            group.addElement(msg);
        }
        Vector live = new Vector(group.size());
        for (int i = 0; i < group.size(); i++) {
            HttpRequest r = (HttpRequest) group.elementAt(i);
            if (r.cancelled) {
                continue;
            }
            if (r != msg) {
                r.status = msg.status;
                r.contentLength = msg.contentLength;
                r.complete = msg.complete;
                r.setHeaders(msg.headers);
            }
            r.writeData(data, offset, length, more);
            live.addElement(r);
        }
        if (live.isEmpty()) {
            return null;
        }
        Object[] result = new Object[live.size()];
        live.copyInto(result);
        return result;
    }

    /**
     * Drops the request with this serial from its group, and the group when it becomes empty.
     */
    public final synchronized void removeEntry(String serial) {
        Enumeration keys = this.entries.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Vector group = (Vector) this.entries.get(key);
            for (int i = group.size() - 1; i >= 0; i--) {
                HttpRequest r = (HttpRequest) group.elementAt(i);
                if (serial != null && serial.equals(r.getSerial())) {
                    group.removeElementAt(i);
                }
            }
            if (group.isEmpty()) {
                this.entries.remove(key);
            }
        }
    }

    /**
     * Marks a completed reply as stored in the cache.
     */
    public static void markCached(HttpRequest msg) {
        msg.cached = true;
    }
}
