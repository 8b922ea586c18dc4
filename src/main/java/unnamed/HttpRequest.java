package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One HTTP exchange handled by NetworkChecker: the request (URL, method, headers, body, listener)
 * and, for the reply objects HttpFetchThread hands to the listener, the response (status, headers,
 * body, length). Each request gets a serial number (serial), which NetworkChecker.submit
 * returns and cancelById matches.
 */
public class HttpRequest {

    private static int nextSerial = 0;

    /** URL as given by the caller; an empty url makes NetworkChecker send GET. */
    public String url;
    /** URL actually requested; it follows redirects. */
    public String resolvedUrl;
    public String method = "GET";
    public Hashtable headers = new Hashtable();
    public byte[] body;
    public DataListener listener;
    /** Queue level in NetworkChecker's queue; 5 is served by the two high-priority workers. */
    public int httpVersion = 0;
    /** Request kind: 55 browser page through the broker, 56 no gzip, 100/101 streamed pages. */
    public int priority = 0;
    /** Serial number of the request. */
    public int serial;
    /** Response code of a reply, or the error code of a failed request. */
    public int status = -1;
    public long contentLength = -1L;
    /** Content-Length announced by the server for a streamed reply. */
    public int contentSize = -1;
    /** Bytes received so far. */
    public int sequence = 0;
    /** Part marker of a reply chunk: 1 first, 2 middle, 3 last, 4 the whole body. */
    public int timeout = 0;
    /** Owner tag; NetworkChecker.cancelByTag matches it. */
    public String id;
    /** Page key of the request; NetworkChecker.cancelByUrl matches it. */
    public String statusMessage;
    /** Error text of a failed reply. */
    public String errorMessage;
    /** Content type the reply must contain, or null for any. */
    public String encoding;
    public long timestamp;
    /** When set, the reply body is delivered to the listener chunk by chunk. */
    public boolean complete = false;
    public boolean keepAlive = false;
    /** When set, the Q-UA, Q-AUTH and Q-GUID headers are sent. */
    public boolean followRedirects = false;
    public boolean sslEnabled = false;
    public volatile boolean cancelled = false;
    public boolean cached = false;
    /** True while written data is followed by more data. */
    public boolean dataValid = false;
    /** Sink for the reply body; null keeps the body in memory. */
    public OutputStream outputStream;
    public int bufferSize = 2048;
    /** Streamed reply data not yet taken by drainData. */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public Object progress;
    public BrokerSimplifiedRequest connection;
    public Vector history = new Vector();
    public byte state;

    public HttpRequest(String url, byte[] body, DataListener listener) {
        this(url, body, listener, false);
    }

    public HttpRequest(String url, byte[] body, DataListener listener, boolean keepAlive) {
        synchronized (HttpRequest.class) {
            this.serial = nextSerial++;
            if (nextSerial < 0) {
                nextSerial = 0;
            }
        }
        this.url = url;
        this.resolvedUrl = url;
        this.body = body;
        this.listener = listener;
        this.keepAlive = keepAlive;
        if (body != null) {
            this.method = "POST";
        }
    }

    public HttpRequest(int priority, String url, byte[] body, DataListener listener, boolean keepAlive) {
        this(url, body, listener, keepAlive);
        this.priority = priority;
    }

    public final void setUrl(String url) {
        this.url = url;
        this.resolvedUrl = url;
    }

    public final String getUrl() {
        return resolvedUrl;
    }

    /**
     * The request's URL as text, where the page's parameters are read from.
     */
    public final String getText() {
        return url;
    }

    /**
     * The reply's bytes (the body), or null.
     */
    public final byte[] getData() {
        return body;
    }

    public final String getMethod() {
        return method;
    }

    public final int getPriority() {
        return priority;
    }

    public final DataListener getListener() {
        return listener;
    }

    public final boolean getComplete() {
        return complete;
    }

    public final String getSerial() {
        return String.valueOf(serial);
    }

    public final String getEncoding() {
        return encoding;
    }

    public final OutputStream getOutputStream() {
        return outputStream;
    }

    public final int getBufferSize() {
        return bufferSize > 0 ? bufferSize : 2048;
    }

    public final void setFollowRedirects(boolean follow) {
        followRedirects = follow;
    }

    public final void setTimestamp(long time) {
        timestamp = time;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Sets the error text of a failed reply.
     */
    public final void setHost(String message) {
        errorMessage = message;
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * A null name or value is ignored; a header of the same name in another case is replaced.
     */
    public final void addHeader(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        removeHeader(name);
        headers.put(name, value);
    }

    /**
     * Looks the name up exactly, then ignoring case.
     */
    public final String getHeader(String name) {
        String key = findKey(name);
        return key == null ? null : (String) headers.get(key);
    }

    /**
     * Returns the removed value, or null.
     */
    public final String removeHeader(String name) {
        String key = findKey(name);
        return key == null ? null : (String) headers.remove(key);
    }

    public final void setHeaders(Hashtable source) {
        headers = new Hashtable();
        if (source == null) {
            return;
        }
        for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            headers.put(key, source.get(key));
        }
    }

    private String findKey(String name) {
        if (name == null) {
            return null;
        }
        if (headers.containsKey(name)) {
            return name;
        }
        for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final byte[] getBody() {
        return body;
    }

    /**
     * The bytes to send; null when nothing is sent.
     */
    public final byte[] getBodyBuffer() {
        return body;
    }

    public final int getBodyLength() {
        return body == null ? 0 : body.length;
    }

    /**
     * The body as UTF-8 text, or null without a body.
     */
    public final String getContent() {
        if (body == null) {
            return null;
        }
        try {
            return new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(body);
        }
    }

    /**
     * Appends streamed reply data; more tells whether further data follows.
     */
    public final synchronized void writeData(byte[] data, int offset, int length, boolean more) {
        if (data != null && length > 0) {
            buffer.write(data, offset, length);
        }
        dataValid = more;
    }

    /**
     * Moves the streamed data gathered by writeData into body.
     */
    public final synchronized void drainData() {
        if (buffer.size() > 0) {
            body = buffer.toByteArray();
            buffer.reset();
        }
    }

    /**
     * A reply object with the same status, headers and length but no body; it keeps this
     * object's serial number.
     */
    public final HttpRequest copy() {
        HttpRequest r = new HttpRequest(url, null, listener, keepAlive);
        r.serial = serial;
        r.resolvedUrl = resolvedUrl;
        r.method = method;
        r.setHeaders(headers);
        r.httpVersion = httpVersion;
        r.priority = priority;
        r.status = status;
        r.contentLength = contentLength;
        r.contentSize = contentSize;
        r.sequence = sequence;
        r.timeout = timeout;
        r.id = id;
        r.statusMessage = statusMessage;
        r.errorMessage = errorMessage;
        r.encoding = encoding;
        r.timestamp = timestamp;
        r.complete = complete;
        r.followRedirects = followRedirects;
        r.sslEnabled = sslEnabled;
        return r;
    }
}
