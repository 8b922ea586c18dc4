/*
 * Singleton that tracks message sessions per account, the HTTP requests attached to them,
 * command-keyed requests with their groups, and one EventDispatcher per request id. initialize
 * must run before the session and dispatch methods, since it creates the connection, uiState,
 * messageQueue and fileStore they use, and starts the HTTP client when GameApp supplies one.
 * Sessions live in entries by account id, while entryIndex maps each attached request serial back
 * to its session, so teardown clears both. onEvent is the housekeeping pass that ages out
 * dispatchers, expired sessions and idle requests.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CacheManager implements EventListener2, EventSink2 {
    /**
     * Set on the first initialize call so later calls return at once.
     */
    private boolean started;
    public boolean enabled = AppConfig2.enableCompression;
    /**
     * Copied into connection.capacity by initialize.
     */
    private int capacity = AppConfig2.connectTimeoutSec;
    /**
     * Must stay declared above dispatchers: field initializers run in order, so this value is
     * already set when it sizes that table.
     */
    private int initialCapacity = AppConfig2.maxConnections;
    public ConfigNode connection;
    NetworkChecker httpClient;
    public EventReporter uiState;
    public EventScheduler messageQueue;
    /**
     * Holds getInstance(), which inside initialize is this same object because the constructor is
     * private; it is passed to httpClient.configure.
     */
    private CacheManager manager;
    private HttpRequestManager fileStore;
    private static CacheManager instance;
    /**
     * Command id to HttpRequest, guarded by itemLock.
     */
    private Hashtable items = new Hashtable(8);
    /**
     * Command id to a Vector of related HttpRequests, also under itemLock; getTotalSize looks
     * groups up by a request's statusMessage.
     */
    Hashtable itemGroups = new Hashtable(8);
    /**
     * Account id to MessageSession, guarded by entryLock.
     */
    private Hashtable entries = new Hashtable(8);
    /**
     * Request serial to the MessageSession owning that request, guarded by indexLock; mirrors each
     * session's httpRequests table.
     */
    private Hashtable entryIndex = new Hashtable(8);
    private Object indexLock = new Object();
    Object itemLock = new Object();
    private Object entryLock = new Object();
    /**
     * counter and interval form a back-off step in onEvent: counter resets each time it reaches a
     * multiple of interval, and interval then doubles. Trace: with interval 1 the first tick
     * resets and interval becomes 2; the counter then resets on its second tick and interval
     * becomes 4.
     */
    private int counter = 0;
    private int interval = 1;
    private Hashtable dispatchers = new Hashtable(this.initialCapacity);

    private CacheManager() {
    }

    /**
     * Creates the single instance on first call; the constructor does no setup, so callers still
     * need initialize.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public final void initialize() {
        if (this.started) {
            return;
        }
        // Set before the setup steps, so if a step throws, later calls will not retry it.
        this.started = true;
        this.connection = ConfigNode.getInstance();
        this.connection.capacity = this.capacity;
        this.uiState = new EventReporter();
        this.uiState.init();
        this.httpClient = GameApp.httpClient;
        this.messageQueue = new EventScheduler();
        this.manager = CacheManager.getInstance();
        this.fileStore = HttpRequestManager.getInstance();
        // Settings are reloaded before the file store is shared with the connection.
        this.fileStore.reloadSettings();
        this.connection.fileStore = this.fileStore;
        // GameApp.httpClient may be null; then no network worker is started and each later
        // httpClient use here is skipped by its own null check.
        if (this.httpClient != null) {
            this.httpClient.start();
            this.httpClient.configure((byte) 1, this.manager);
        }
        // Queues a RecordInfo carrying this manager as its listener and its hash code as id; the
        // other arguments are passed as given.
        RecordInfo task = new RecordInfo(this.hashCode(), (byte) 1, 2000, -2147483647, this);
        this.messageQueue.enqueue(task);
    }

    protected final ConfigNode getConnection() {
        return this.connection;
    }

    /**
     * Selects the account on the connection first, then sends the session's token as text to the
     * UI label and the HTTP client; with no session for the account both receive null.
     */
    public final void updateStatus(String accountId) {
        String token = null;
        this.connection.select(accountId);
        MessageSession entry = this.findEntry(accountId);
        if (entry != null) {
            token = String.valueOf(entry.token);
        }
        if (this.uiState != null) {
            this.uiState.label = token;
        }
        if (this.httpClient != null) {
            this.httpClient.refresh(token);
        }
    }

    protected final MessageSession findEntry(String accountId) {
        // A null id returns null without taking the lock, since Hashtable throws on null keys.
        if (accountId == null) {
            return null;
        }
        synchronized (this.entryLock) {
            MessageSession session;
            if (this.entries.containsKey(accountId)) {
                session = (MessageSession)this.entries.get(accountId);
            } else {
                session = null;
            }
            return session;
        }
    }

    /**
     * Linear scan of all sessions under entryLock for the first whose token equals the argument;
     * enumeration order decides which wins if tokens repeat, and null comes back when none match.
     */
    protected final MessageSession findEntryByName(String token) {
        if (token == null) {
            return null;
        }
        synchronized (this.entryLock) {
            Enumeration enumeration = this.entries.elements();
            MessageSession session;
            do {
                if (!enumeration.hasMoreElements()) {
                    return null;
                }
                session = (MessageSession)enumeration.nextElement();
            } while (!token.equals(session.token));
            return session;
        }
    }

    /**
     * Finds the first session with this token and removes it under its account id, holding
     * entryLock across both steps so entries cannot change in between.
     */
    private MessageSession removeEntryNamed(String token) {
        if (token == null) {
            return null;
        }
        MessageSession target = null;
        synchronized (this.entryLock) {
            boolean found = false;
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                MessageSession session = (MessageSession)enumeration.nextElement();
                if (!token.equals(session.token)) continue;
                target = session;
                found = true;
                break;
            }
            MessageSession session = null;
            if (target != null) {
                if (!found) return session;
                this.entries.remove(target.accountId);
                return session;
            }
            return null;
        }
    }

    /**
     * A session with the same account id is replaced; a null accountId makes Hashtable.put throw.
     */
    protected final String addEntry(MessageSession newEntry) {
        synchronized (this.entryLock) {
            this.entries.put(newEntry.accountId, newEntry);
        }
        return newEntry.accountId;
    }

    /**
     * Removes only from entries; index entries and dispatchers are left to the caller, as
     * dropEntry does.
     */
    private MessageSession detachEntry(String accountId) {
        if (accountId == null) {
            return null;
        }
        synchronized (this.entryLock) {
            MessageSession entry = (MessageSession)this.entries.remove(accountId);
            return entry;
        }
    }

    /**
     * Tears down a session found by its token. Steps: optionally purge its queued events, drop it
     * from entries and from the request index, notify the HTTP queue, release its dispatcher, then
     * dispose it.
     */
    protected final MessageSession releaseEntry(MessageSession target, boolean clean) {
        if (target == null) {
            return null;
        }
        String key = target.token;
        // With clean set, queued events whose subtitle equals the token are purged from the shared
        // queue while holding its lock.
        if (clean) {
            CacheManager root = CacheManager.getInstance();
            EventScheduler messageQueue = root.messageQueue;
            String comparator = key;
            EventScheduler q = messageQueue;
            if (comparator != null) {
                synchronized (q.lock) {
                    int i = 0;
                    while (i < q.pendingEvents.size()) {
                        if (comparator.equals(((RecordInfo)q.pendingEvents.elementAt(i)).subtitle)) {
                            q.pendingEvents.removeElementAt(i);
                            // Decrementing before the shared increment rechecks the slot the next
                            // element shifted into. Trace with [A, B] both matching: A is removed
                            // at 0, B moves to 0, i goes to -1 then back to 0, and B is removed
                            // too.
                            --i;
                        }
                        ++i;
                    }
                }
            }
        }
        // Removes the first session carrying this token from entries.
        this.removeEntryNamed(key);
        String comparator = key;
        CacheManager self = this;
        if (comparator != null) {
            Object hashtable = self.indexLock;
            synchronized (hashtable) {
                // Matching keys are gathered first and removed afterwards, so entryIndex is not
                // changed while its key enumeration is in use.
                Vector vector = new Vector(1, 1);
                Enumeration enumeration = self.entryIndex.keys();
                while (enumeration.hasMoreElements()) {
                    String matchKey = (String)enumeration.nextElement();
                    MessageSession entry = (MessageSession)self.entryIndex.get(matchKey);
                    if (!comparator.equals(entry.token)) continue;
                    vector.addElement(matchKey);
                }
                int i = 0;
                while (i < vector.size()) {
                    String removeKey = (String)vector.elementAt(i);
                    self.entryIndex.remove(removeKey);
                    ++i;
                }
            }
        }
        // HTTP work tagged with the token is cancelled, then the dispatcher stored under the token
        // is released, and only then is the session disposed.
        CacheManager mgr = CacheManager.getInstance();
        if (mgr.httpClient != null) {
            mgr.httpClient.cancelByTag(key);
        }
        this.releaseDispatcher(key);
        target.dispose();
        return target;
    }

    /**
     * Account-id counterpart of releaseEntry: it always calls cancelByName on the queue, clears
     * index entries whose session has this account id, then detaches the session.
     */
    protected final MessageSession dropEntry(String accountId) {
        if (accountId == null) {
            return null;
        }
        CacheManager root = CacheManager.getInstance();
        root.messageQueue.cancelByName(accountId);
        String matchId = accountId;
        CacheManager self = this;
        if (matchId != null) {
            Object hashtable = self.indexLock;
            synchronized (hashtable) {
                Vector vector = new Vector(1, 1);
                Enumeration enumeration = self.entryIndex.keys();
                while (enumeration.hasMoreElements()) {
                    String matchKey = (String)enumeration.nextElement();
                    MessageSession entry = (MessageSession)self.entryIndex.get(matchKey);
                    if (!matchId.equals(entry.accountId)) continue;
                    vector.addElement(matchKey);
                }
                int i = 0;
                while (i < vector.size()) {
                    String removeKey = (String)vector.elementAt(i);
                    self.entryIndex.remove(removeKey);
                    ++i;
                }
            }
        }
        MessageSession entry = this.detachEntry(accountId);
        if (entry != null) {
            CacheManager mgr = CacheManager.getInstance();
            // The dispatcher and the HTTP queue's cancel use the session token, not the account id.
            if (mgr.httpClient != null) {
                mgr.httpClient.cancelByTag(entry.token);
            }
            String dispatcherKey = entry.token;
            CacheManager current = this;
            current.releaseDispatcher(dispatcherKey);
            entry.dispose();
        } else {
            CacheManager current = this;
            if (current.httpClient != null) {
                current.httpClient.cancelByTag(accountId);
            }
        }
        return entry;
    }

    /**
     * Two-step lookup under indexLock: entryIndex gives the owning session, whose httpRequests
     * table then gives the request; an unknown id returns null.
     */
    protected final HttpRequest getItem(String requestId) {
        if (requestId == null) {
            return null;
        }
        synchronized (this.indexLock) {
            HttpRequest request;
            MessageSession session = (MessageSession)this.entryIndex.get(requestId);
            if (session != null) {
                request = (HttpRequest)session.httpRequests.get(requestId);
            } else {
                request = null;
            }
            return request;
        }
    }

    /**
     * The session is found through findEntry, so the first argument is matched as an account id;
     * with no such session nothing is stored and null is returned. The serial goes into entryIndex
     * and the session's table in one indexLock block so both stay in step.
     */
    protected final String attachItem(String token, HttpRequest job) {
        MessageSession session = this.findEntry(token);
        if (session == null) {
            return null;
        }
        String taskId = job.getSerial();
        synchronized (this.indexLock) {
            this.entryIndex.put(taskId, session);
            session.httpRequests.put(taskId, job);
        }
        return taskId;
    }

    /**
     * Reverses attachItem: the index entry is removed first, then the request is removed from the
     * session it named; null if the serial is not indexed.
     */
    protected final HttpRequest detachItem(String requestId) {
        if (requestId == null) {
            return null;
        }
        synchronized (this.indexLock) {
            HttpRequest res;
            MessageSession session = (MessageSession)this.entryIndex.remove(requestId);
            if (session != null) {
                res = (HttpRequest)session.httpRequests.remove(requestId);
            } else {
                res = null;
            }
            return res;
        }
    }

    /**
     * A null id is ignored. If a group exists under the id, removeItem drops both the old item and
     * the group, so the new item starts with no group; otherwise put just overwrites any old item.
     */
    protected final void putItem(String commandId, HttpRequest job) {
        if (commandId == null) {
            return;
        }
        if (this.itemGroups.containsKey(commandId)) {
            this.removeItem(commandId);
        }
        synchronized (this.itemLock) {
            this.items.put(commandId, job);
        }
    }

    protected final HttpRequest findItem(String commandId) {
        if (commandId == null) {
            return null;
        }
        synchronized (this.itemLock) {
            HttpRequest taskInfo = (HttpRequest)this.items.get(commandId);
            return taskInfo;
        }
    }

    protected final Vector getItemGroup(String commandId) {
        if (commandId == null) {
            return null;
        }
        synchronized (this.itemLock) {
            Vector vector = (Vector)this.itemGroups.get(commandId);
            return vector;
        }
    }

    protected final void removeItem(String commandId) {
        if (commandId == null) {
            return;
        }
        synchronized (this.itemLock) {
            this.items.remove(commandId);
            this.itemGroups.remove(commandId);
        }
    }

    /**
     * Empties both command tables together under itemLock; sessions and the index are untouched.
     */
    public final void clearItems() {
        synchronized (this.itemLock) {
            this.items.clear();
            this.itemGroups.clear();
        }
    }

    /**
     * Sums contentLength of every item plus every request in the group stored under that item's
     * statusMessage, not its command id. Trace: an item of 100 whose statusMessage names a group
     * of two 50s gives 200. A null statusMessage makes Hashtable.get throw.
     */
    public final long getTotalSize() {
        long size = 0L;
        synchronized (this.itemLock) {
            HttpRequest job;
            Enumeration enumeration = this.items.elements();
            while (enumeration.hasMoreElements()) {
                Vector group;
                job = (HttpRequest)enumeration.nextElement();
                size += job.contentLength;
                Hashtable hashtable2 = this.itemGroups;
                if ((group = (Vector)hashtable2.get(job.statusMessage)) == null) continue;
                int i = 0;
                while (i < group.size()) {
                    job = (HttpRequest)group.elementAt(i);
                    size += job.contentLength;
                    ++i;
                }
            }
            return size;
        }
    }

    /**
     * Expired sessions and idle requests are only collected while entryLock is held; they are
     * handled after it is released, because releaseEntry removes from entries, which would disturb
     * the enumeration in progress.
     */
    public final void onEvent(int id, RecordInfo info) {
        TypedArrayList wasted = new TypedArrayList();
        TypedArrayList idleList = new TypedArrayList();
        long now = System.currentTimeMillis();
        // The back-off step advances only when AppConfig.mode is 0 and the network is available.
        if (AppConfig.mode == 0 && NetworkChecker.isAvailable()) {
            ++this.counter;
            if (this.counter % this.interval == 0) {
                this.counter = 0;
                // Doubling stops once the next value would reach 2048, so interval tops out at
                // 1024.
                if (this.interval << 1 < 2048) {
                    this.interval <<= 1;
                }
            }
        }
        CacheManager self = this;
        long currentTime = System.currentTimeMillis();
        if (self.dispatchers != null && self.dispatchers.size() > 0) {
            TypedArrayList freeList = new TypedArrayList();
            Enumeration e = self.dispatchers.keys();
            while (e.hasMoreElements()) {
                String name = (String)e.nextElement();
                EventDispatcher dispatcher = (EventDispatcher)self.dispatchers.get(name);
                // A dispatcher is kept while the time is at or before its expiry; expired names
                // are collected and released after the walk so the table is not changed
                // mid-enumeration.
                if (currentTime <= dispatcher.getExpireTime()) continue;
                freeList.add(name);
            }
            int i = 0;
            while (i < freeList.size()) {
                String releaseKey = (String)freeList.get(i);
                self.releaseDispatcher(releaseKey);
                ++i;
            }
        }
        if (this.httpClient != null) {
            this.httpClient.checkWorkers();
        }
        int i;
        synchronized (this.entryLock) {
            Enumeration enumeration = this.entries.elements();
            while (enumeration.hasMoreElements()) {
                MessageSession entry = (MessageSession)enumeration.nextElement();
                // An expired session is queued for teardown and its requests are not checked for
                // idleness.
                if (now > entry.expireTime) {
                    wasted.add(entry);
                    continue;
                }
                Enumeration jobs = entry.httpRequests.elements();
                while (jobs.hasMoreElements()) {
                    HttpRequest job = (HttpRequest)jobs.nextElement();
                    // A request counts as idle when more than AppConfig2.idleTimeoutMs have passed
                    // since its timestamp.
                    if (now - job.timestamp <= AppConfig2.idleTimeoutMs) continue;
                    idleList.add(job);
                }
            }
            i = 0;
        }
        while (i < wasted.size()) {
            MessageSession entry = (MessageSession)wasted.get(i);
            // Each expired session is marked finished, reported with code 5003, released from the
            // shared dispatcher if isFinished now holds, then torn down with its queued events
            // purged.
            entry.markFinished(true);
            this.uiState.report(5003, entry.accountId, entry.token, (String)null, 5);
            if (entry.isFinished()) {
                EventDispatcher.getInstance().release(entry);
            }
            this.releaseEntry(entry, true);
            ++i;
        }
        i = 0;
        while (i < idleList.size()) {
            HttpRequest job = (HttpRequest)idleList.get(i);
            // Each idle request is reported with code 5002 through the shared dispatcher before
            // being cancelled.
            EventDispatcher.getInstance().dispatch(5002, job, (String)null);
            job.cancel();
            ++i;
        }
    }

    /**
     * Data is drained first on every path. Priority 101 bypasses the per-id dispatchers and goes
     * to the shared one with both flags false.
     */
    public final void dispatchItem(HttpRequest job) {
        if (job == null) {
            return;
        }
        job.drainData();
        if (job.priority == 101) {
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            dispatcher.dispatch(job, false, false);
            return;
        }
        Object[] argList = this.getDispatcher(job);
        if (argList != null) {
            boolean needsSync;
            boolean singleRequest;
            EventDispatcher dispatcher = (EventDispatcher)argList[0];
            // For priority 55 the sync flag is whether the dispatcher was just created, so two
            // priority-55 jobs with the same id give true then false; other priorities always
            // sync. The second flag is true when the request's data is not valid.
            if (job.priority == 55) {
                needsSync = (Boolean)argList[1];
                singleRequest = (Boolean)argList[2];
            } else {
                needsSync = true;
                singleRequest = (Boolean)argList[2];
            }
            // A sync clears connection flag 2 before dispatching.
            if (needsSync) {
                this.connection.setFlag(2, false);
            }
            dispatcher.dispatch(job, needsSync, singleRequest);
        }
    }

    /**
     * Both overloads forward to the shared EventDispatcher, not to a per-id one.
     */
    public final void dispatch(int id, HttpRequest job, Vector ext) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        dispatcher.dispatch(id, job, ext);
    }

    public final void dispatch(int id, HttpRequest job, String trailing) {
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        dispatcher.dispatch(id, job, trailing);
    }

    // Returns the dispatcher for the request, whether it was newly created, and whether the request's data is invalid
    private synchronized Object[] getDispatcher(HttpRequest job) {
        EventDispatcher dispatcher;
        boolean singleResult;
        boolean isSingle;
        Object[] rsp = new Object[3];
        if (job.dataValid) {
            isSingle = false;
        } else {
            isSingle = true;
        }
        // A new dispatcher is initialised and stored under the request id, so later requests with
        // that id reuse it until releaseDispatcher removes it, whether called directly, by session
        // teardown or by onEvent expiry.
        String dispatcherKey = job.id;
        if (this.dispatchers.containsKey(dispatcherKey)) {
            singleResult = false;
            dispatcher = (EventDispatcher)this.dispatchers.get(dispatcherKey);
        } else {
            singleResult = true;
            dispatcher = new EventDispatcher();
            dispatcher.init();
            this.dispatchers.put(dispatcherKey, dispatcher);
        }
        rsp[0] = dispatcher;
        rsp[1] = new Boolean(singleResult);
        rsp[2] = new Boolean(isSingle);
        return rsp;
    }

    /**
     * Null or unknown ids are ignored; a found dispatcher is removed from the table before release
     * is called on it.
     */
    protected final synchronized void releaseDispatcher(String dispatchId) {
        if (dispatchId == null) {
            return;
        }
        if (this.dispatchers.containsKey(dispatchId)) {
            EventDispatcher dispatcher = (EventDispatcher)this.dispatchers.remove(dispatchId);
            dispatcher.release();
        }
    }
}
