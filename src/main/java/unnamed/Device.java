package unnamed;

import java.util.Vector;

/**
 * Handset helpers: copying a Vector, readying the heap for a fetch and numbering requests.
 */
public final class Device {

    private static int requestCounter = 0;

    private Device() {
    }

    /** Returns a new Vector with the same elements, or null for null. */
    public static Vector copyVector(Vector source) {
        if (source == null) {
            return null;
        }
        Vector copy = new Vector(source.size());
        for (int i = 0; i < source.size(); i++) {
            copy.addElement(source.elementAt(i));
        }
        return copy;
    }

    /**
     * Readies the handset for a network fetch: collects garbage first, so the connection and its
     * buffers are opened with as much free heap as the device can give.
     */
    public static void prepare() {
        System.gc();
    }

    /** Returns a new request id; ids count up from 1 and stay positive. */
    public static synchronized int nextRequestId() {
        requestCounter++;
        if (requestCounter <= 0) {
            requestCounter = 1;
        }
        return requestCounter;
    }
}
