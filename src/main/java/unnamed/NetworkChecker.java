/*
 * HTTP layer in which requests wait in a MessageQueue until HttpFetchThread workers serve them,
 * calling back through the static package accessors at the end of the class. The constructor
 * restores the online and secure flags, the Q-AUTH token and two stored long values from record
 * storage, then launches one ConnectionProbe. start must come before submit or readContent, which
 * enqueue only while running. openConnection opens the link either directly or through the gateway
 * with an X-Online-Host header, then applies the method and headers. Pending or running requests
 * can be cancelled by serial, by URL or by tag.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkChecker {

    /**
     * The carrier's WAP gateway (host:port) that requests go through when the proxy route is
     * chosen. The system property kqq.server points it at another gateway, such as a stand-in
     * server on this machine.
     */
    public static final String GATEWAY = System.getProperty("kqq.server") != null
            ? System.getProperty("kqq.server") : "10.0.0.172:80";

    private EventReporter logger;
    private static boolean initialized;
    private String logName;
    private MessageQueue queue;
    private HttpFetchThread[] workers;
    private final int workerCount;
    private volatile int activeCount;
    private volatile boolean running;
    private boolean stopping;
    private boolean online;
    public boolean started;
    /**
     * An empty array used only as the monitor that guards the started check in the constructor.
     */
    private int[] lock;
    public boolean retryEnabled;
    private int pending;
    private boolean secure;
    private boolean secureMode;
    public volatile boolean useSecure;
    /** Set while a route probe is running; ConnectionProbe clears it. */
    public volatile boolean probing;
    /** Set while a connectivity check is pending; ConnectionProbe clears it. */
    public volatile boolean checking;
    private boolean debug;
    /**
     * Both values are persisted through StreamUtil; getReceivedBytes returns this one and
     * getSentBytes returns interval.
     */
    private static long sessionTime = 0L;
    private static long interval = 1L;
    private String qua;
    private String qauth;
    private BodyReader session;
    public CookieManager cookies;
    private static String guid = "";
    /**
     * Replaced by setGuidHash or setKeyBytes; each of them keeps guid and keyBytes in step.
     */
    private static byte[] keyBytes = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0
    };
    private byte mode;
    /** In mode 1, requests without a listener of their own are handed to this sink. */
    private EventSink2 sink;
    private String userAgent;
    private Cache cache;

    public NetworkChecker(int i, int j) {
        logger = new EventReporter();
        queue = new MessageQueue();
        running = false;
        stopping = false;
        started = false;
        lock = new int[0];
        retryEnabled = true;
        secure = false;
        secureMode = false;
        useSecure = false;
        debug = false;
        qua = "";
        qauth = "";
        session = null;
        cookies = CookieManager.getInstance();
        mode = 0;
        userAgent = "KQQ2012_B1";
        // Loops run to workerCount + 2, so they cover all six worker slots.
        workerCount = 4;
        activeCount = 0;
        workers = new HttpFetchThread[6];
        // The first two workers run at priority 5 (Thread.NORM_PRIORITY) and the other four at
        // priority 1 (Thread.MIN_PRIORITY).
        for (int k = 0; k < 2; k++) {
            workers[k] = new HttpFetchThread(this);
            workers[k].setPriority(5);
        }

        for (int l = 2; l < 6; l++) {
            workers[l] = new HttpFetchThread(this);
            workers[l].setPriority(1);
        }

        online = StreamUtil.readBoolean(RmsKeys.ONLINE);
        secure = StreamUtil.readBoolean(RmsKeys.SECURE);
        // Both flags start from the one stored value.
        secureMode = secure;
        try {
            char[] ac;
            if ((ac = StreamUtil.readChars(RmsKeys.QAUTH)) != null) {
                qauth = new String(ac);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        sessionTime = StreamUtil.readLong(RmsKeys.SESSION_TIME);
        interval = StreamUtil.readLong(RmsKeys.RETRY_INTERVAL);
        cache = new Cache();
        logger.init();
        // Makes sure the probe is launched at most once for each instance.
        synchronized (lock) {
            if (started) {
                return;
            }
            started = true;
        }
        boolean flag = retryEnabled;
        // Read through getRetries and counted down through scheduleNext.
        pending = 1;
        new ConnectionProbe(this).start();
    }

    /**
     * Skips the listener when flag is true; otherwise the listener gets both requests and the
     * event code.
     */
    private static void fireCallback(HttpRequest HttpRequest,
            HttpRequest HttpRequest1,
            int i, boolean flag) {
        if (!flag) {
            HttpRequest.listener.onCheck(HttpRequest, HttpRequest1, i);
        }
    }

    private HttpConnection openConnection(HttpRequest httprequest, boolean flag) throws IOException {
        HttpConnection httpconnection = null;
        String s = UrlCodec.encode(UrlCodec.normalize(httprequest.resolvedUrl,
                true));
        if (s == null) {
            // No address (an unset configuration text): the caller reports the failure.
            return null;
        }
        try {
            if (flag) {
                String returnstringbuffer = new StringBuffer().append(
                        "http://").append(GATEWAY).toString();
                int i = "http://".length();
                String s1 = null;
                String s2 = null;
                int j;
                if ((j = s.indexOf('/', i)) < 0) {
                    s1 = s.substring(i);
                    s2 = "";
                } else {
                    s1 = s.substring(i, j);
                    s2 = s.substring(j);
                }
                httpconnection = (HttpConnection) Connector.open(
                        new StringBuffer().append(returnstringbuffer).append(
                        s2).toString());
                httpconnection.setRequestProperty("X-Online-Host", s1);
            } else {
                httpconnection = (HttpConnection) Connector.open(s);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
        // The method depends on the url field, not on resolvedUrl: when url is empty the request
        // is sent as GET.
        if (UrlCodec.isEmpty(httprequest.url)) {
            httpconnection.setRequestMethod("GET");
        } else {
            httpconnection.setRequestMethod(httprequest.method);
        }
        // The header is added to the request's own table, not to the connection, so the copy loop
        // below still sends it.
        if (!UrlCodec.isEmpty(httprequest.url) && AppConfig2.enableSsl &&
            httprequest.priority != 56) {
            httprequest.addHeader("Accept-Encoding", "gzip");
        }
        if (userAgent != null && userAgent.length() > 0) {
            httpconnection.setRequestProperty("User-Agent", userAgent);
        }
        // The Q-UA, Q-AUTH and Q-GUID headers are sent only on requests that have followRedirects
        // set.
        if (httprequest.followRedirects) {
            httpconnection.setRequestProperty("Q-UA", qua);
            httpconnection.setRequestProperty("Q-AUTH", qauth);
            httpconnection.setRequestProperty("Q-GUID", guid);
        }
        String s5;
        // The request's headers are copied last, so one named User-Agent or Q-AUTH replaces the
        // value set above.
        for (Enumeration keys = httprequest.headers.keys(); keys.
                hasMoreElements(); httpconnection.setRequestProperty(s5,
                httprequest.getHeader(s5))) {
            s5 = (String) keys.nextElement();
        }

        return httpconnection;
    }

    /**
     * Returns -1 for null, when not running, or on any exception. Otherwise it returns the request's serial,
     * which cancelById matches. The listener gets event 0 after enqueueing.
     */
    public final int submit(HttpRequest httprequest) {
        if (httprequest == null) {
            return -1;
        }
        try {
            if (!running) {
                return -1;
            }

            // The request is queued under its httpVersion value; cancelById decrements activeCount
            // for queued requests whose httpVersion is 5.
            queue.enqueue(httprequest, httprequest.httpVersion);
            if (httprequest.listener != null) {
                httprequest.listener.onCheck(httprequest, null, 0);
            }
            return httprequest.serial;

        } catch (Exception exception1) {
            return -1;
        }
    }

    /**
     * Can succeed only once: a second call throws even after the workers stop, because nothing
     * here sets running back to false.
     */
    public final void start() {
        if (running) {
            throw new IllegalStateException(
                    "HttpCommunicator already in using or disposed!");
        }
        running = true;
        for (int i = 0; i < workerCount + 2; i++) {
            workers[i].start();
        }
    }

    /**
     * Only raises each worker's canceled flag; the workers have to notice it themselves.
     */
    public final void cancelWorkers() {
        for (int i = 0; i < workerCount + 2; i++) {
            if (workers[i] != null) {
                workers[i].canceled = true;
            }
        }
    }

    /**
     * When useSecure is set the stored secure flag answers; otherwise the online flag does.
     */
    public final boolean isOnline() {
        if (useSecure) {
            return secure;
        } else {
            return online;
        }
    }

    /**
     * Removes the first queued request with this serial. Only when none is queued does it flag the
     * first worker whose resultCode equals the serial.
     */
    public final void cancelById(int i) {
        for (int j = 0; j < queue.size(); j++) {
            HttpRequest request = (HttpRequest) queue.get(j, null, 0L);
            if (request.serial != i) {
                continue;
            }
            if (request.httpVersion == 5) {
                activeCount--;
            }
            queue.remove(request);
            return;
        }
        for (int k = 0; k < workerCount + 2; k++) {
            if (workers[k].resultCode != i) {
                continue;
            }
            workers[k].canceled = true;
            return;
        }
    }

    public static long getReceivedBytes() {
        return sessionTime;
    }

    public static long getSentBytes() {
        return interval;
    }

    private static void saveInterval(long i) {
        interval = i;
        StreamUtil.writeLong(RmsKeys.RETRY_INTERVAL, interval);
    }

    public final void setQua(String s) {
        qua = s;
    }

    /**
     * Unlike refresh, the token is also written to storage; a null token throws
     * NullPointerException at toCharArray.
     */
    public final void setQauth(String s) {
        qauth = s;
        StreamUtil.writeChars(RmsKeys.QAUTH, s.toCharArray());
    }

    /**
     * keyBytes is derived from the lowercased text, so mixed-case input gives the same bytes; a
     * null argument throws NullPointerException.
     */
    public static void setGuidHash(String s) {
        guid = s.toLowerCase();
        keyBytes = ByteUtil.toBytes(guid);
    }

    public static byte[] getKeyBytes() {
        return keyBytes;
    }

    /**
     * Does the reverse of setGuidHash: guid is rebuilt from the bytes and lowercased unless the
     * conversion gives null.
     */
    public static void setKeyBytes(byte abyte0[]) {
        keyBytes = abyte0;
        guid = ByteUtil.fromBytes(keyBytes);
        if (guid != null) {
            guid = guid.toLowerCase();
        }
    }

    public final void log(byte byte0, EventSink2 sink) {
        if (logger != null) {
            // The byte is sent to the reporter as its decimal text.
            logger.report(String.valueOf(byte0), sink);
        }
    }

    public final void setLogName(String s) {
        if (logger != null) {
            logger.name = s;
        }
        logName = s;
    }

    /**
     * Called by ConnectionProbe when a route answered: the network is known to be reachable.
     */
    public final void notifyResult() {
        markInitialized(true);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public final void checkWorkers() {
        for (int i = 0; i < workerCount; i++) {
            HttpFetchThread worker = workers[i];
        }
    }

    /**
     * All six workers are checked, including the two at indices 4 and 5. The URL's cache entry is
     * also dropped.
     */
    public final void cancelByUrl(String s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < workerCount + 2; i++) {
            HttpFetchThread worker = workers[i];
            if (s.equals(worker.lastUrl)) {
                worker.canceled = true;
            }
        }
        if (cache != null) {
            Cache _cache = cache;
            String s1 = s;
            if (_cache.entries != null && s1 != null) {
                _cache.entries.remove(s1);
            }
        }
    }

    public final void cancelByTag(String s) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < queue.size(); i++) {
            HttpRequest request = (HttpRequest) queue.get(i, null, 0L);
            if (!s.equals(request.id)) {
                continue;
            }
            queue.remove(request);
            // Steps back after a removal because the later elements shift down: with two matches
            // at 0 and 1, both are removed at index 0.
            i--;
        }

        for (int j = 0; j < workerCount + 2; j++) {
            HttpFetchThread worker = workers[j];
            if (s.equals(worker.lastKey)) {
                worker.canceled = true;
            }
        }

    }

    /**
     * Queues the request, then returns whatever its getContent yields at that point; returns null
     * when the checker is not running or on any exception.
     */
    public final String readContent(HttpRequest HttpRequest) {
        if (HttpRequest == null) {
            return null;
        }
        try {
            if (!running) {
                return null;
            }
            queue.enqueue(HttpRequest, HttpRequest.httpVersion);
            return HttpRequest.getContent();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Writes to storage only when the value actually changes.
     */
    private synchronized void setOnline(boolean flag) {
        if (flag == online) {
            return;
        } else {
            online = flag;
            StreamUtil.writeBoolean(RmsKeys.ONLINE, online);
            return;
        }
    }

    /**
     * Sets the delivery mode; in mode 1 requests that carry no listener are handed to sink
     * (the session layer) when they start and, through the event reporter, when they complete.
     */
    public final void configure(byte mode, EventSink2 sink) {
        this.mode = mode;
        this.sink = sink;
        log(mode, sink);
    }

    /**
     * The session token selected by the session layer; it is sent as Q-AUTH from now on but not
     * persisted. A null token leaves the stored one in place.
     */
    public final void refresh(String token) {
        if (token != null) {
            qauth = token;
        }
    }

    /**
     * True once a route has answered, so the network is known to be reachable.
     */
    public static boolean isAvailable() {
        return initialized;
    }

    /**
     * Static accessors from here down expose private state and actions to helper classes in the
     * package.
     */
    static boolean isRunning(NetworkChecker NetworkChecker) {
        return NetworkChecker.running;
    }

    static String getLogName(NetworkChecker NetworkChecker) {
        return NetworkChecker.logName;
    }

    static MessageQueue getQueue(NetworkChecker NetworkChecker) {
        return NetworkChecker.queue;
    }

    static boolean isOnlineFor(NetworkChecker NetworkChecker) {
        return NetworkChecker.online;
    }

    static void dispatch(NetworkChecker NetworkChecker,
            HttpRequest HttpRequest,
            HttpRequest HttpRequest1, int i,
            boolean flag) {
        // The second request is ignored, and the callback fires only when flag is false. A
        // request without a listener goes to the session sink set by configure.
        if (HttpRequest.listener == null) {
            if (!flag && NetworkChecker.mode == 1 && NetworkChecker.sink != null) {
                NetworkChecker.sink.dispatchItem(HttpRequest);
            }
            return;
        }
        fireCallback(HttpRequest, null, i, flag);
    }

    static Cache getCache(NetworkChecker NetworkChecker) {
        return NetworkChecker.cache;
    }

    static HttpConnection connect(NetworkChecker NetworkChecker,
            HttpRequest HttpRequest,
            boolean flag) throws IOException {
        return NetworkChecker.openConnection(HttpRequest, flag);
    }

    static long readInterval() {
        return interval;
    }

    static void setInterval(long i) {
        saveInterval(i);
    }

    /**
     * Ignores its argument, sets the shared flag and always returns true.
     */
    static boolean markInitialized(boolean flag) {
        return initialized = true;
    }

    static boolean followRedirect(NetworkChecker NetworkChecker,
            HttpConnection HttpConnection,
            HttpRequest HttpRequest,
            OutputStream outputstream) {
        try {
            String s = HttpConnection.getHeaderField("Location");
            // Cookies from the response are stored before the Location check, so they are kept
            // even when the redirect then fails.
            NetworkChecker.cookies.storeCookies(HttpRequest.resolvedUrl,
                    HttpConnection);

            if (s != null) {
                // The Location is resolved against the current URL, the old URL becomes the
                // Referer, and the request switches to GET for the next attempt.
                String s1 = UrlCodec.resolve(s,
                        HttpRequest.resolvedUrl);
                HttpRequest.addHeader("Referer", HttpRequest.resolvedUrl);
                HttpRequest.resolvedUrl = s1;
                HttpRequest.method = "GET";
                return true;
            } else {
                throw new IOException("Redirect failed!");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Always returns null.
     */
    static BodyReader getSessionOf(NetworkChecker NetworkChecker) {
        return null;
    }

    static long readSessionTime() {
        return sessionTime;
    }

    static void setSessionTime(long l) {
        sessionTime = l;
        StreamUtil.writeLong(RmsKeys.SESSION_TIME, sessionTime);
    }

    static EventReporter getLog(NetworkChecker NetworkChecker) {
        return NetworkChecker.logger;
    }

    static int getRetries(NetworkChecker NetworkChecker) {
        return NetworkChecker.pending;
    }

    static boolean isAlternate(NetworkChecker NetworkChecker) {
        return NetworkChecker.online;
    }

    static void setAlternate(NetworkChecker NetworkChecker, boolean flag) {
        NetworkChecker.setOnline(flag);
    }

    /**
     * Returns the value before the decrement: 1 on the first call after construction, then 0, then
     * -1.
     */
    static int scheduleNext(NetworkChecker NetworkChecker) {
        return NetworkChecker.pending--;
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
