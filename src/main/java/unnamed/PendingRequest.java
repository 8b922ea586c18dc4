package unnamed;

import java.io.DataOutputStream;

/**
 * Metadata for a queued network request.
 */
public final class PendingRequest {

    /** Entry index (-1 = none) */
    int index = -1;

    /** Request title */
    String title = "";

    /** Target URL */
    String url = "";

    /** Request start timestamp */
    long startTime = 0L;

    /** Request end timestamp */
    long endTime = 0L;

    /** Request content */
    String content = "";

    /** Network request object */
    volatile HttpRequest request = null;

    public DataOutputStream output;

    public long bytesSent = 0L;

    /**
     * Creates a pending request with URL, content, and HTTP request.
     *
     * @param url the target URL
     * @param content the request content
     * @param destRequest the HTTP request
     */
    public PendingRequest(String url, String content, HttpRequest destRequest) {
        // index, title and the times keep their defaults (-1, "" and 0) until assigned elsewhere.
        this.url = url;
        this.content = content;
        // Because request is volatile, a write from one thread is visible to reads on another.
        this.request = destRequest;
    }
}
