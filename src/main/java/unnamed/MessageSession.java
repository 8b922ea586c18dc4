/*
 * Keeps the state of one message session: an account id, a fresh token, a contact name, status
 * flags and an expiry time. sendText trims the text and dispatches it with the cached contact name
 * through CacheManager's uiState. bindTask finds resource-cache entries whose headers match a
 * request's normalized URL. It references each match under a buildKey key, keeps its key in
 * pendingIds and adds its code to the request's history. cancelPending releases those references
 * at the start of bindTask and from dispose.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fields are public and most methods are not synchronized, so only bindTask serializes access to
 * pendingIds.
 */
public final class MessageSession {
    /**
     * Sets cachedContactName rather than recipient; that name goes into every sendText payload and
     * into the key that bindTask and cancelPending build.
     */
    public void setRecipient(String contact) {
        cachedContactName = contact;
    }

    /**
     * Null or empty input is dropped before trimming, so whitespace-only text is still sent, as
     * an empty string.
     */
    public void sendText(String raw) {

        if (raw == null || raw.length() == 0) return;

        String normalized = raw.trim();

        lastMessage        = normalized;

        // The payload holds the trimmed text and then the contact name, which is null if
        // setRecipient was never called.
        Vector payload = new Vector(2);
        payload.addElement(normalized);
        payload.addElement(cachedContactName);

        CacheManager cm = CacheManager.getInstance();
        cm.uiState.dispatch(513, accountId,
                token, payload, 5);
    }


    public String accountId;
    public String token;

    public byte state;
    public boolean paused;
    public boolean active;

    public boolean closed;
    public boolean disposed;

    public boolean dirty;

    public Vector queue;

    public String recipient;
    public String cachedContactName;

    public int retryCount;
    public int maxAttempts;

    public byte mode;
    /**
     * state and mode start at -1, each session gets its own token, and expireTime is the creation
     * time plus AppConfig2.sessionTimeoutMs.
     */
    public MessageSession() {
        state = -1;
        new Vector();
        mode = (byte)-1;
        pendingIds = new Vector();
        queue = new Vector();
        token = CryptoUtil.newToken();
        expireTime = System.currentTimeMillis() +
                AppConfig2.sessionTimeoutMs;
    }

    public final boolean isFinished() { return finished; }
    private boolean finished;
    /**
     * Only the first call acts, setting finished and dirty; any later call returns at once.
     */
    public final void markFinished(boolean ok) {
        if (finished) return;
        finished = true;
        if(finished)
            dirty=true;
    }

    String pendingText;
    protected long expireTime;
    private Vector pendingIds;
    /**
     * Key under which bindTask referenced the entries in pendingIds; it is null until the first
     * bindTask.
     */
    private String boundKey;


    public String label;

    public String lastMessage;
    /**
     * Cancels each request held in httpRequests, empties the queue and then releases the pending
     * cache references.
     */
    public void dispose() {

        disposed = true;

        if (httpRequests != null) {
            Enumeration en = httpRequests.elements();
            while (en.hasMoreElements()) {
                HttpRequest req = (HttpRequest) en.nextElement();
                req.cancel();
            }
        }

        if (queue != null)
            queue.removeAllElements();

        cancelPending();
    }

    /**
     * Releases every pending id under the key that bindTask added it with and then empties the
     * list, so a second call releases nothing.
     */
    private void cancelPending() {

        CacheManager cm = CacheManager.getInstance();
        ConfigNode cn = cm.connection;
        ResourceCache tesseract = cn.resourceCache;

        // Using boundKey keeps each release matched to its addRef, even if the account or contact
        // changed after binding.
        String instanceKey = (boundKey != null)
                ? boundKey : buildKey(this.accountId, this.cachedContactName, null);

        for (int i = 0; i < pendingIds.size(); i++) {
            String id = (String) pendingIds.elementAt(i);
            tesseract.release(instanceKey, id);
        }

        pendingIds.removeAllElements();
    }

    public Hashtable httpRequests = new Hashtable(8);


    public final synchronized void bindTask(HttpRequest pair) {

        CacheManager cm = CacheManager.getInstance();
        ConfigNode cn = cm.connection;

        ResourceCache tesseract = cn.resourceCache;

        String sourceUrl =
                UrlCodec.normalize(pair.resolvedUrl);

        // Releasing first drops the references from an earlier bind, and it must run before
        // boundKey is reassigned because cancelPending releases under the old key.
        cancelPending();
        boundKey = buildKey(this.accountId, this.cachedContactName, null);

        Vector eventId  = pair.history;
        ResourceCache resourceCache   = tesseract;

        Enumeration en =
                resourceCache.entries.elements();
        if (en != null) {
            while (en.hasMoreElements()) {

                Object v = en.nextElement();

                CachedResponse er = (CachedResponse) v;

                if (er.headers == null)
                    continue;

                for (int i = 0; i < er.headers.size(); i++) {

                    String sb = (String)
                            er.headers.elementAt(i);
                    sb = UrlCodec.normalize(sb);

                    // Both URLs are normalized and compared ignoring case, and the break stops at
                    // the first matching header, so each entry is added at most once per call.
                    if (sb != null &&
                            sb.equalsIgnoreCase(sourceUrl)) {

                        pendingIds.addElement(er.key);

                        resourceCache.addRef(
                                boundKey,
                                er.key
                        );

                        eventId.addElement(new Short(er.code));

                        break;
                    }
                }
            }
        }
    }




    /**
     * With accountId "a", resourceKey "bob" and no appendedId, the key is "a#bob"; a null
     * accountId gives "#bob", and a non-empty appendedId appends "#" plus the hash code of its
     * digest.
     */
    public static String buildKey(
            String accountId, String resourceKey, byte[] appendedId) {

        String user = (accountId != null) ? accountId : "";
        StringBuffer sb = new StringBuffer(200);

        if (appendedId != null && appendedId.length > 0) {
            int v = CryptoUtil.digest(appendedId).hashCode();
            sb.append(user)
                    .append('#')
                    .append(resourceKey)
                    .append('#')
                    .append(v);
        } else {
            sb.append(user)
                    .append('#')
                    .append(resourceKey);
        }
        return sb.toString();
    }


}
