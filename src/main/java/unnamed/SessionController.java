package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * Drives the login handshake as a state machine: key request, login, paged buddy list, then status
 * queries. step() sends requests and counts timeouts; onMessage moves the state forward on
 * replies.
 */
public final class SessionController implements EventListener, DataListener {
    // ── Constants ──
    static final byte SESSION_IDLE = 0;
    /**
     * The order of these values matters. connectOrFail, isActive and the login reply handler treat
     * every state up to SESSION_LOGIN as pre-login, so any new state has to keep that numbering.
     */
    static final byte SESSION_DEVICES_WAIT = 1;
    static final byte SESSION_DEVICES = 2;
    static final byte SESSION_LOGIN_WAIT = 3;
    static final byte SESSION_LOGIN = 4;
    static final byte SESSION_BUDDY_REQ = 5;
    static final byte SESSION_BUDDY = 6;
    static final byte SESSION_STATE_REQ = 7;
    static final byte SESSION_STATE = 8;

    // ── Encryption keys ──
    private byte[] key = new byte[0];
    private byte[] sid = new byte[0];
    private boolean hasKeys = false;
    private byte[] sign = new byte[0];

    // ── User state ──
    private boolean idle = true;
    private boolean paused = false;
    private boolean busy = false;

    // ── State machine ──
    private int state = SESSION_IDLE;
    private int tick = 0;
    private int failures = 0;
    private int socketRetries = 0;
    /**
     * A wait state resends after 20 step() calls with no reply. At the second timeout
     * (MAX_FAILURES = 2, so 40 ticks) it gives up, which means each request goes out twice at
     * most.
     */
    private static final int TIMEOUT_TICKS = 20;
    private static final int MAX_FAILURES = 2;

    // ── Session data ──
    private long uin;
    private long altUin = 0;
    private long statTime = 0;
    /**
     * requestCredentials uses this as the age limit for the cached remark, in milliseconds: 24 ×
     * 60 × 60 × 1000 = 86400000.
     */
    private long cacheTtl = 86400000L; // 24 hours
    private long challenge = 0;
    private long listStart = 0;
    private long listEnd = 0;

    // ── Context ──
    private String account;
    private short flags;
    private boolean retrying = false;

    // ── Protocol tracking ──
    private static short lastCommand = 0;
    private static int pageCount = 0;
    private static int receivedPages = 0;

    // ── Connection ──
    private boolean loggedIn = false;
    private NetworkChecker listener = null;
    private boolean pendingNetworkCheck = false;

    // ── HTTP ──
    private HttpRequest httpRequest = new HttpRequest("", new byte[0], this, true);

    // ── Challenge validation ──
    private String successMarker = "result=0";

    // ── Logging ──
    private String sentCommands = "";
    private String sentTimes = "";
    private String recvCommands = "";
    private String recvTimes = "";

    SessionController() {}

    /**
     * Call this repeatedly. It does nothing while stopped or paused. Each request state sends once
     * and moves to its wait state; only a reply in onMessage leaves the wait state.
     */
    public final void step() {
        if (idle || paused) return;
        switch (state) {
            case SESSION_IDLE:
                return;
            case SESSION_DEVICES_WAIT:
                sendKeyRequest();
                setState(SESSION_DEVICES);
                appendSent("GET_KEY");
                return;

            case SESSION_DEVICES:
                tick++;
                if (tick >= TIMEOUT_TICKS) {
                    failures++;
                    tick = 0;
                    if (failures >= MAX_FAILURES) {
                        // The error type (10, 13 or 17 here) is logged only if connectOrFail finds
                        // no alternate URL.
                        connectOrFail(10);
                        return;
                    }
                    sendKeyRequest();
                    return;
                }
                return;
            case SESSION_LOGIN_WAIT:
                sendLogin();
                setState(SESSION_LOGIN);
                appendSent("LOGIN");
                return;

            case SESSION_LOGIN:
                tick++;
                if (tick >= TIMEOUT_TICKS) {
                    failures++;
                    tick = 0;
                    if (failures >= MAX_FAILURES) {
                        connectOrFail(13);
                        return;
                    }
                    sendLogin();
                    return;
                }
                return;
            case SESSION_BUDDY_REQ:
                sendList();
                setState(SESSION_BUDDY);
                appendSent("LIST");
                return;

            case SESSION_BUDDY:
                tick++;
                if (tick >= TIMEOUT_TICKS) {
                    failures++;
                    tick = 0;
                    if (failures >= MAX_FAILURES) {
                        connectOrFail(17);
                        return;
                    }
                    sendList();
                    return;
                }
                return;
            case SESSION_STATE_REQ:
                if (PollTask2.buddyList.isQuickDialDirty()) {
                    PollTask2.serverProtocol.sendStatusQuery();
                    if (PollTask2.views != null) PollTask2.views.flush();
                } else {
                    PollTask2.serverProtocol.ready = false;
                }
                sendStat();
                setState(SESSION_STATE);
                appendSent("QUERY_STAT_2");
                return;

            case SESSION_STATE:
                tick++;
                if (tick >= TIMEOUT_TICKS) {
                    failures++;
                    tick = 0;
                    if (failures >= MAX_FAILURES) {
                        // The status query is past SESSION_LOGIN, where connectOrFail would refuse
                        // to act, so a timeout here ends the session instead of reconnecting.
                        resetSession();
                        return;
                    }
                    sendStat();
                }
        }
    }

    /**
     * Returns false and does nothing once stopped or past login. Otherwise it stops and restarts
     * against a URL built from the current server. If the builder yields null or empty, it logs
     * errType and posts the error report instead. Either way it returns true.
     */
    public final boolean connectOrFail(int errType) {
        if (idle || state > SESSION_LOGIN) return false;
        stop();
        String secOverride;
        if (PollTask2.shouldUseSsl()) {
            secOverride = AppConfig.buildSecureUrl(ProtocolSession.getServerUrl());
        } else {
            secOverride = AppConfig.buildUrl(ProtocolSession.getServerUrl());
        }
        if (secOverride != null && secOverride.length() > 0) {
            PollTask2.protocol.setServerUrl(secOverride);
            start();
        } else {
            ErrorReport.logAlert(errType);
            reportError();
        }
        return true;
    }

    /**
     * Keys and the logged-in flag are kept; clearKeys drops those.
     */
    public final void stop() {
        idle = true;
        reset();
        PollTask2.protocol.disconnect();
    }

    /**
     * Clearing tick and failures gives every new state its full timeout budget.
     */
    private synchronized void setState(int newState) {
        state = newState;
        tick = 0;
        failures = 0;
    }

    /**
     * Leaves idle, the keys and loggedIn untouched. Callers set idle themselves.
     */
    public final synchronized void reset() {
        state = SESSION_IDLE;
        tick = 0;
        failures = 0;
        listStart = 0;
        listEnd = 0;
        statTime = 0;
        pendingNetworkCheck = false;
        busy = false;
    }

    public final void clearKeys() {
        // Resets the count that limits connectSocket to three redirects.
        socketRetries = 0;
        loggedIn = false;
        key = new byte[0];
        sid = new byte[0];
        hasKeys = false;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }

    protected final byte[] getKey() {
        return key;
    }

    protected final byte[] getSid() {
        return sid;
    }

    protected final boolean hasKeys() {
        return hasKeys;
    }

    protected final byte[] getSign() {
        return sign;
    }

    /**
     * Finishes a start(...) that was deferred with -3 because the config was not ready. It waits
     * while busy is set.
     */
    protected final void resume() {
        if (pendingNetworkCheck && !busy) {
            pendingNetworkCheck = false;
            start();
        }
    }

    /**
     * Returns -1 for an invalid uin, -2 for a null or empty password, -3 when deferred until
     * resume(), and 0 when started. The fields are stored before the config check so that resume()
     * can start with them later.
     */
    protected final int start(long userId, String cachedPassword, short userFlags) {
        if (!PollTask2.isValidUin(userId)) return -1;
        if (cachedPassword == null || cachedPassword.length() == 0) return -2;

        uin = userId;
        account = cachedPassword;
        flags = userFlags;
        // True for more than 10 digits, for example 12345678901 (11 digits).
        DisplayConfig.longUin = String.valueOf(userId).length() > 10;

        if (!AppConfig.isConfigReady()) {
            logEvent((short) 8);
            pendingNetworkCheck = true;
            return -3;
        }

        start();
        return 0;
    }

    /**
     * reset() runs before idle is cleared, so step() never sees a half-reset state.
     */
    private void start() {
        loggedIn = false;
        clearLogs();
        paused = false;
        logEvent((short) 1);
        reset();
        idle = false;
        setState(SESSION_DEVICES_WAIT);
        if (ProtocolSession.getServerUrl() == null && SocketClient.customUrlEnabled) PollTask2.protocol.setServerUrl(SocketClient.customUrl);
        PollTask2.protocol.connect();
    }

    /**
     * Same as start(), except that retrying makes the key request and login use altUin when it is
     * set. The login reply keeps the uins unchanged and clears retrying.
     */
    public final void restart(boolean forceRefresh) {
        retrying = true;
        BuddyListManager.clearAliases();
        loggedIn = false;
        clearLogs();
        paused = false;
        logEvent((short) 1);
        reset();
        idle = false;
        setState(SESSION_DEVICES_WAIT);
        if (ProtocolSession.getServerUrl() == null && SocketClient.customUrlEnabled) PollTask2.protocol.setServerUrl(SocketClient.customUrl);
        PollTask2.protocol.connect();
    }

    /**
     * altUin is used only on a retry and only when nonzero. Otherwise uin is used.
     */
    private void sendKeyRequest() {
        if (retrying) {
            if (altUin != 0) {
                PollTask2.protocol.sendStrings(altUin,
                        PollTask2.langCode, PollTask2.deviceName, PollTask2.clientId, this);
            } else {
                PollTask2.protocol.sendStrings(uin,
                        PollTask2.langCode, PollTask2.deviceName, PollTask2.clientId, this);
            }
        } else {
            PollTask2.protocol.sendStrings(uin,
                    PollTask2.langCode, PollTask2.deviceName, PollTask2.clientId, this);
        }
    }

    /**
     * Flag bit 2 selects login type 40; otherwise the type is 0.
     */
    private void sendLogin() {
        short typeValue = 0;
        if ((flags & 2) != 0) {
            typeValue = 40;
        }
        if (retrying) {
            if (altUin != 0) {
                PollTask2.protocol.sendLogin(altUin, account, typeValue,
                        (short) 0, PollTask2.langCode, null,
                        PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), this);
            } else {
                PollTask2.protocol.sendLogin(uin, account, typeValue,
                        (short) 0, PollTask2.langCode, null,
                        PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), this);
            }
        } else {
            PollTask2.protocol.sendLogin(uin, account, typeValue,
                    (short) 0, PollTask2.langCode, null,
                    PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), this);
        }
    }

    /**
     * Same request as sendLogin, but replies go to the given listener and the state does not
     * change.
     */
    public final void loginWith(EventListener listener) {
        short typeValue = 0;
        if ((flags & 2) != 0) {
            typeValue = 40;
        }
        if (retrying) {
            if (altUin != 0) {
                PollTask2.protocol.sendLogin(altUin, account, typeValue,
                        (short) 0, PollTask2.langCode, null,
                        PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), listener);
            } else {
                PollTask2.protocol.sendLogin(uin, account, typeValue,
                        (short) 0, PollTask2.langCode, null,
                        PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), listener);
            }
        } else {
            PollTask2.protocol.sendLogin(uin, account, typeValue,
                    (short) 0, PollTask2.langCode, null,
                    PollTask2.snapshotKey, PollTask2.deviceName.getBytes(), listener);
        }
    }

    /**
     * Stores the arrays as given. hasKeys stays true until clearKeys.
     */
    public final void setKeys(byte[] key, byte[] sid, byte[] sign) {
        this.key = key;
        this.sid = sid;
        hasKeys = true;
        this.sign = sign;
    }

    /**
     * Runs only for profile flag A or the current user. The reply is matched in onHttpResponse
     * against this same httpRequest object. listener is used without a check, so setListener must
     * have been called first.
     */
    protected final void requestCredentials() {
        if (!PollTask2.buddyList.isProfileFlagA() && !PollTask2.buddyList.isCurrentUser()) return;
        String cachedId = PollTask2.buddyList.getProfileRemark();
        long routeEnable = PollTask2.buddyList.getProfileTimeE();
        boolean needsRefresh = cachedId == null || cachedId.length() <= 2;
        // A stored time of 0 always counts as expired, because the difference is the current time,
        // far above 86400000.
        boolean expired = System.currentTimeMillis() - routeEnable > cacheTtl;
        if (needsRefresh || expired) {
            String url = AppConfig.buildRequest((byte) 30, -1, null);
            httpRequest.setUrl(url);
            httpRequest.method = "POST";
            httpRequest.httpVersion = 5;
            listener.submit(httpRequest);
        }
    }

    private void sendList() {
        PollTask2.protocol.sendLongLongB(listStart, listEnd, this);
    }

    private void sendStat() {
        PollTask2.protocol.sendByteLong((byte) 2, statTime, this);
    }

    /**
     * Storing the challenge lets the next login skip the buddy list download when the server sends
     * the same one. Item states are restored only if flag B matches the secure bit (flag bit 1);
     * otherwise priorities are reset.
     */
    private void onLoginOk() {
        PollTask2.buddyList.setStoredLong(challenge);
        setState(SESSION_STATE_REQ);
        boolean isSecure = (flags & 1) != 0;
        long[] torrents = PollTask2.buddyList.loadUinList();
        if (isSecure == PollTask2.buddyList.isProfileFlagB() && torrents != null) {
            for (int i = 0; i < torrents.length; i++) {
                // The low 32 bits are the item id and bits 32–39 its state. For example,
                // 0x0000000300000007 gives id 7 and state 3.
                long stateValue = torrents[i] & 0xFFFFFFFFL;
                byte highLow = (byte) (torrents[i] >> 32 & 0xFF);
                RecentItem item = DownloadTask2.findTorrentById(stateValue);
                if (item != null) {
                    item.changeState(highLow);
                }
            }
        } else if (isSecure) {
            DownloadTask2.resetPriorityLow();
        } else {
            DownloadTask2.resetPriorityHigh();
        }
        PollTask2.buddyList.saveUinAndFlags(DownloadTask2.collectIds(),
                DownloadTask2.collectStates());
        PollTask2.buddyList.setProfileFlagB2(isSecure);
        PollTask2.chatEventHandler.lastSequence = -1;
        PollTask2.messageSync.startSync();
        PollTask2.messageSync.resumeSync();
        // loggedIn becomes true only after messageSync.startSync(), and before reloadEntries() and the
        // logged-in event.
        loggedIn = true;
        PollTask2.messageSync.reloadEntries();
        if (PollTask2.views != null) PollTask2.views.start();
        logEvent((short) 4);
        PollTask2.buddyList.getProfileOnline();
    }

    /**
     * Stops stepping without disconnecting or clearing keys, then puts the download task back to
     * inactive with zero counters.
     */
    private void resetSession() {
        idle = true;
        reset();
        PollTask2.messageSync.resetAll();
        PollTask2.messageSync.clearAll();
        // After clearAll, which also empties the service items, so that they are listed again.
        PollTask2.messageSync.reloadEntries();
        // The statuses the last 113 reply applied are kept: the sorted list is rebuilt from them.
        PollTask2.messageSync.rebuildFiltered();
        // The buddy details (nicknames, 105) are fetched next; their last page starts the polls.
        PollTask2.messageSync.enableHeartbeat();
        PollTask2.messageSync.resumeSync();
        PollTask2.downloadTask.active = false;
        PollTask2.downloadTask.retryTicks = 0;
        PollTask2.downloadTask.paused = false;
        PollTask2.downloadTask.fetchTicks = 0;
    }

    /**
     * Same restore as in onLoginOk, with the secure bit taken as the inverse of isP2p.
     */
    public static void applyState(boolean isP2p) {
        boolean isDataPort = !isP2p;
        long[] torrents = PollTask2.buddyList.loadUinList();
        if (isDataPort == PollTask2.buddyList.isProfileFlagB() && torrents != null) {
            for (int i = 0; i < torrents.length; i++) {
                long stateValue = torrents[i] & 0xFFFFFFFFL;
                byte highLow = (byte) (torrents[i] >> 32 & 0xFF);
                RecentItem item = DownloadTask2.findTorrentById(stateValue);
                if (item != null) {
                    item.changeState(highLow);
                }
            }
        } else if (isDataPort) {
            DownloadTask2.resetPriorityLow();
        } else {
            DownloadTask2.resetPriorityHigh();
        }
        PollTask2.buddyList.saveUinAndFlags(DownloadTask2.collectIds(),
                DownloadTask2.collectStates());
        PollTask2.buddyList.setProfileFlagB2(isDataPort);
    }

    public final void setFlags(short f) {
        flags = f;
        applyFlags(false);
    }

    /**
     * Bit 4 means manually stopped and 0x200 means manual friend request. The other bits feed
     * setProfileFlags. Short A4 is written only for a new session, so setFlags leaves it alone.
     */
    private void applyFlags(boolean isNewSession) {
        boolean isManuallyStopped = false;
        boolean isManualFriendRequest = false;
        if ((flags & 4) != 0) isManuallyStopped = true;
        if ((flags & 0x200) != 0) isManualFriendRequest = true;
        PollTask2.buddyList.updateUser(uin, altUin, account, isManuallyStopped, isManualFriendRequest);
        PollTask2.buddyList.setProfileFlags(
                (flags & 0x10) != 0, (flags & 0x20) != 0, (flags & 0x40) != 0,
                (flags & 0x80) != 0, (flags & 0x100) != 0,
                (flags & 8) != 0, (flags & 0x1000) != 0);
        if (isNewSession) {
            if ((flags & 2) != 0) {
                PollTask2.buddyList.setProfileShortA4((short) 40);
            } else {
                PollTask2.buddyList.setProfileShortA4((short) 10);
            }
        }
    }

    /**
     * The arrays are parallel. Nothing happens unless all three are non-null with the same nonzero
     * length. Type 4 adds a torrent, type 1 updates buddy counters with the value as kind, and
     * other types are skipped.
     */
    private static void applyRecords(long[] ids, byte[] types, byte[] values) {
        if (ids == null || types == null || values == null) return;
        if (ids.length != types.length || ids.length != values.length || ids.length == 0) return;
        for (int i = 0; i < ids.length; i++) {
            if (types[i] == 4) {
                PollTask2.downloadTask.addTorrent(ids[i]);
            } else if (types[i] == 1) {
                CacheRecord r = new CacheRecord(ids[i], (short) 1);
                r.kind = values[i];
                MessageSyncHandler.updateCounters(r);
            }
        }
    }

    private void connectSocket(long epochTime, byte[] encKey) {
        // socketRetries is reset only in clearKeys, so the first three redirects connect and the
        // fourth stops with alert 3. After that stop, the caller's setState leaves idle set, so
        // step() stays inert.
        socketRetries++;
        if (socketRetries > 3) {
            stop();
            ErrorReport.logAlert(3);
            return;
        }
        stop();
        String epochSec = ByteUtil.toAddress(epochTime);
        String encServer = ByteUtil.bytesToString(encKey);
        // The same socket URL is written to both SocketClient and the server URL before start().
        SocketClient.customUrl = new StringBuffer()
                .append("socket://").append(epochSec).append(":").append(encServer)
                .toString();
        SocketClient.customUrlEnabled = true;
        PollTask2.protocol.setServerUrl(new StringBuffer()
                .append("socket://").append(epochSec).append(":").append(encServer)
                .toString());
        start();
    }

    /** The session ends (signed in elsewhere, shutdown): it counts as logged out. */
    public final void markStopped() {
        idle = true;
        loggedIn = false;
    }

    /**
     * The first switch logs the receipt for reportError. Type 1 stops the session for any
     * sequence, even one not handled further down.
     */
    public final void onPacket(PacketFrame msg) {
        switch (msg.sequence) {
            case 73:
            case 161:
                appendRecv("GET_KEY");
                break;
            case 80:
            case 162:
                appendRecv("LOGIN");
                break;
            case 84:
                appendRecv("LIST");
                break;
            case 113:
                appendRecv("QUERY_STAT_2");
                break;
        }

        if (msg.type == 1) {
            stop();
            ErrorReport.logCommandError(msg.sequence, msg.label);
            return;
        }

        switch (msg.sequence) {
            case 73:
            case 161: {
                // Sequences 73 and 161 are expected to arrive as CryptBlock.
                CryptBlock keys = (CryptBlock) msg;
                switch (msg.type) {
                    case 0:
                        setState(SESSION_LOGIN_WAIT);
                        logEvent((short) 2);
                        return;
                    case 2:
                        connectSocket(keys.expiry, keys.key);
                        setState(SESSION_DEVICES_WAIT);
                        return;
                    case 10:
                        stop();
                        ErrorReport.logAlert(31);
                        return;
                    case 11:
                        stop();
                        ErrorReport.logAlert(32);
                        return;
                    case 13:
                        stop();
                        ErrorReport.logAlert(33);
                        return;
                    default:
                        return;
                }
            }

            case 80:
            case 162: {
                // Only handled while the login is still pending
                if (idle || state > SESSION_LOGIN) return;
                CryptoRecord resp = (CryptoRecord) msg;
                // The challenge and payload are taken before the result type is checked, so error
                // replies update them too.
                challenge = resp.timestamp9;
                if (resp.payload7 != null) {
                    PollTask2.setKeyBytes(resp.payload7);
                }
                MessageSyncHandler.purgeIntervalSeconds = resp.version3;

                switch (msg.type) {
                    case 0:
                    case 12:
                    case 14: {
                        applyRecords(resp.publicKey, resp.signature, resp.nonce);
                        FileTransferManager ft = PollTask2.fileTransfer;
                        ft.lastListTime = System.currentTimeMillis();
                        ft.release();
                        long serverUin = msg.timestamp;
                        // On a first login, if the server returns a different uin, the entered one
                        // moves to altUin and the server's uin replaces it. A retry keeps both as
                        // they are.
                        if (!retrying) {
                            if (uin != serverUin) {
                                altUin = uin;
                                uin = serverUin;
                            } else {
                                altUin = 0;
                            }
                        } else {
                            retrying = false;
                        }
                        applyFlags(true);
                        PollTask2.buddyList.saveAll();
                        long lastChallenge = PollTask2.buddyList.getStoredLong();
                        // The buddy list is fetched again if the challenge changed, the list is
                        // not fresh, or nothing is pending. Otherwise login completes at once.
                        if (lastChallenge != challenge || !PollTask2.buddyList.isBuddyListFresh() ||
                                !PollTask2.buddyList.hasPending()) {
                            PollTask2.buddyList.clearAll(false);
                            setState(SESSION_BUDDY_REQ);
                        } else {
                            onLoginOk();
                        }
                        logEvent((short) 3);
                        return;
                    }
                    case 2:
                        connectSocket(resp.expiry, resp.tag);
                        setState(SESSION_DEVICES_WAIT);
                        return;
                    case 3:
                        stop();
                        if (PollTask2.views != null) PollTask2.views.showMessage(msg.label, false);
                        return;
                    case 4:
                        stop();
                        if (PollTask2.views != null) PollTask2.views.showMessage(msg.label, true);
                        Notifier.showMessage(msg.label.trim());
                        return;
                    case 10:
                        stop();
                        ErrorReport.logAlert(31);
                        return;
                    case 11:
                        stop();
                        ErrorReport.logAlert(32);
                        return;
                    case 13:
                        stop();
                        ErrorReport.logAlert(33);
                        return;
                    default:
                        return;
                }
            }

            case 84: {
                switch (msg.type) {
                    case 0: {
                        SyncReply list = (SyncReply) msg;
                        // A nonzero mode is ignored; the break leads to the return below.
                        if (list.mode != 0) break;
                        // A reply whose nonzero endTime does not advance past listStart is dropped
                        // as a repeat.
                        if (list.endTime > 0 && list.endTime <= listStart) return;
                        listStart = list.endTime;
                        listEnd = list.startTime;
                        // endTime ≤ 0 marks the last page. Any other value asks for the next page
                        // from the new listStart.
                        if (listStart <= 0) {
                            applyRecords(list.sizes, list.header, list.body);
                            Vector buddyItems = PollTask2.buddyList.getBuddyGroup();
                            Vector eligibleUins = new Vector();
                            for (int i = 0; i < buddyItems.size(); i++) {
                                CacheRecord item = (CacheRecord) buddyItems.elementAt(i);
                                if (item.isLarge()) {
                                    eligibleUins.addElement(item);
                                }
                            }
                            if (eligibleUins.size() > 0) {
                                // Request the entries in pages of 14
                                int remainder = eligibleUins.size() % 14;
                                pageCount = eligibleUins.size() / 14 + (remainder > 0 ? 1 : 0);
                                long[][] pages = new long[pageCount][14];
                                for (int p = 0; p < pageCount; p++) {
                                    for (int e = 0; e < 14; e++) {
                                        if (p * 14 + e < eligibleUins.size()) {
                                            pages[p][e] = ((ChatEntry) eligibleUins.elementAt(
                                                    p * 14 + e)).getUin();
                                        }
                                    }
                                }
                                for (int p = 0; p < pageCount; p++) {
                                    // A slot counts as empty when its value is 0. With 2 entries,
                                    // realLen is 2 and the array sent has 3 slots.
                                    if (pages[p][pages[p].length - 1] == 0) {
                                        // Partly filled page: send up to and including the first empty slot
                                        int realLen = 0;
                                        for (int e = 0; e < pages[p].length; e++) {
                                            if (pages[p][e] == 0) {
                                                realLen = e;
                                                break;
                                            }
                                        }
                                        long[] trimmed = new long[realLen + 1];
                                        for (int e = 0; e < trimmed.length; e++) {
                                            trimmed[e] = pages[p][e];
                                        }
                                        PollTask2.protocol.sendLongArray(trimmed, this);
                                    } else {
                                        PollTask2.protocol.sendLongArray(pages[p], this);
                                    }
                                    // Makes the ListRecord replies below count as buddy pages.
                                    lastCommand = 84;
                                }
                            }
                            // With nothing to page, login completes without waiting for replies.
                            if (eligibleUins.size() <= 0) {
                                PollTask2.buddyList.markBuddyListUpdated();
                                onLoginOk();
                                PollTask2.buddyList.refreshRecentGroup();
                                PollTask2.chatEventHandler.flushPending();
                            }
                            return;
                        }
                        setState(SESSION_BUDDY_REQ);
                        applyRecords(list.sizes, list.header, list.body);
                        break;
                    }
                }
                return;
            }

            case 113: {
                switch (msg.type) {
                    case 0: {
                        ArrayRecord stats = (ArrayRecord) msg;
                        // The offset picked by indexOfMaxValue becomes the starting point of the
                        // next sendStat.
                        statTime = stats.offsets[MessageSyncHandler.indexOfMaxValue(stats.offsets)];
                        // Tag 0 loops back for another query. Any other tag applies the stats and
                        // ends the session.
                        if (stats.tag == 0) {
                            setState(SESSION_STATE_REQ);
                            PollTask2.messageSync.applyFields(stats.offsets, stats.shorts2, stats.shorts3, stats.ids);
                        } else {
                            PollTask2.messageSync.applyFields(stats.offsets, stats.shorts2, stats.shorts3, stats.ids);
                            resetSession();
                        }
                        break;
                    }
                }
                return;
            }

            // Only 164 reaches the ListRecord handling below; every other sequence has already
            // returned.
            case 164:
                break;

            default:
                return;
        }

        switch (msg.type) {
            case 0: {
                ListRecord res = (ListRecord) msg;
                if (res != null) {
                    if (res.ids.length == res.names.length) {
                        for (int i = 0; i < res.ids.length; i++) {
                            try {
                                // A null name maps the id to itself. Names that do not parse as a
                                // long are skipped.
                                if (res.names[i] == null) {
                                    PollTask2.buddyList.putCtMapping(res.ids[i], res.ids[i]);
                                } else {
                                    PollTask2.buddyList.putCtMapping(res.ids[i], Long.parseLong(res.names[i]));
                                }
                            } catch (Exception e) {
                                // ignore parse failure
                            }
                        }
                    }
                    // A reply counts as a page even when its arrays differ in length and none are
                    // mapped. When the count reaches pageCount after a buddy list, login completes
                    // and the counters are cleared.
                    receivedPages++;
                    if (lastCommand == 84 && receivedPages == pageCount) {
                        receivedPages = 0;
                        pageCount = 0;
                        lastCommand = 0;
                        PollTask2.buddyList.markBuddyListUpdated();
                        onLoginOk();
                        PollTask2.buddyList.refreshRecentGroup();
                        PollTask2.chatEventHandler.flushPending();
                    }
                }
                break;
            }
        }
    }

    /**
     * State, tick and failures are kept, so timeouts continue from where they stopped once
     * unpaused.
     */
    public final void pause() {
        paused = true;
    }

    public final void unpause() {
        paused = false;
    }

    /**
     * True from SESSION_DEVICES_WAIT through SESSION_LOGIN.
     */
    public final boolean isActive() {
        return state > SESSION_IDLE && state <= SESSION_LOGIN;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Unlike setFlags, this does not push the flags to the profile.
     */
    public final void setFlagValue(int f) {
        flags = (short) f;
    }

    /**
     * Builds a query string with the server, uin, language and the sent and received logs. It is
     * encrypted as UTF-8 under the report key (GameStats.seedBytesC, the 16-byte key of the report
     * server that nothing else uses), hex-encoded and posted as the ERR_REPORT form field. Nothing is sent if
     * encryption yields null or empty. Exceptions are printed and the report is dropped.
     */
    public final void reportError() {
        StringBuffer sb = new StringBuffer();
        sb.append("SERVER=");
        sb.append(ProtocolSession.getServerUrl());
        sb.append("&UIN=");
        sb.append(uin);
        sb.append("&LC=");
        sb.append(PollTask2.langCode);
        sb.append("&SENDCMD=");
        sb.append(sentCommands);
        sb.append("&SENDTIME=");
        sb.append(sentTimes);
        sb.append("&RECVCMD=");
        sb.append(recvCommands);
        sb.append("&RECVTIME=");
        sb.append(recvTimes);
        String report = sb.toString();
        StringBuffer reqSb = new StringBuffer();
        reqSb.append("ERR_REPORT=");
        try {
            Cipher cipher = new Cipher();
            byte[] encrypted = cipher.encrypt(report.getBytes("utf-8"), GameStats.seedBytesC);
            if (encrypted != null && encrypted.length > 0) {
                String encStr = ByteUtil.toText(encrypted);
                reqSb.append(encStr);
                HttpRequest r = new HttpRequest(
                        AppConfig.text((byte) 29), reqSb.toString().getBytes(), this, true);
                r.method = "POST";
                r.httpVersion = 5;
                r.addHeader("Content-Type", "application/x-www-form-urlencoded");
                listener.submit(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the usage report of the previous run (GameStats.buildReport) to the report address,
     * encrypted and hex-encoded like the error report, as the STAT_REPORT form field. Returns
     * false when nothing could be sent (no sender, no address or no cipher output).
     */
    public final boolean postUsageReport(String report) {
        if (listener == null || report == null || report.length() == 0) return false;
        String url = AppConfig.text((byte) 29);
        if (url == null || url.length() == 0) return false;
        try {
            Cipher cipher = new Cipher();
            byte[] encrypted = cipher.encrypt(report.getBytes("utf-8"), GameStats.seedBytesC);
            if (encrypted == null || encrypted.length == 0) return false;
            StringBuffer body = new StringBuffer();
            body.append("STAT_REPORT=");
            body.append(ByteUtil.toText(encrypted));
            HttpRequest r = new HttpRequest(url, body.toString().getBytes(), this, true);
            r.method = "POST";
            r.httpVersion = 5;
            r.addHeader("Content-Type", "application/x-www-form-urlencoded");
            listener.submit(r);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void setListener(NetworkChecker l) {
        listener = l;
    }

    /**
     * Logs are cleared only by start and restart, so a report covers the current attempt.
     */
    private void clearLogs() {
        sentCommands = "";
        sentTimes = "";
        recvCommands = "";
        recvTimes = "";
    }

    /**
     * Builds, for example, "GET_KEY,LOGIN" with times "(t1),(t2)", each from Date.toString().
     */
    private void appendSent(String cmd) {
        if (sentCommands.length() == 0) {
            sentCommands = cmd;
        } else {
            sentCommands = new StringBuffer().append(sentCommands).append(",").append(cmd).toString();
        }
        Date dt = new Date(System.currentTimeMillis());
        if (sentTimes.length() == 0) {
            sentTimes = new StringBuffer().append("(").append(dt.toString()).append(")").toString();
        } else {
            sentTimes = new StringBuffer().append(sentTimes).append(",(").append(dt.toString()).append(")").toString();
        }
    }

    private void appendRecv(String cmd) {
        if (recvCommands.length() == 0) {
            recvCommands = cmd;
        } else {
            recvCommands = new StringBuffer().append(recvCommands).append(",").append(cmd).toString();
        }
        Date dt = new Date(System.currentTimeMillis());
        if (recvTimes.length() == 0) {
            recvTimes = new StringBuffer().append("(").append(dt.toString()).append(")").toString();
        } else {
            recvTimes = new StringBuffer().append(recvTimes).append(",(").append(dt.toString()).append(")").toString();
        }
    }

    // Picks the 3g_sid value out of a successful credentials response
    public final void onReply(HttpRequest prev, HttpRequest current) {
        // Replies to other requests, such as the error report, are ignored. Only a body containing
        // successMarker is used. The remark becomes everything after the last '=' from "3g_sid="
        // to the end of the body, so "result=0&3g_sid=abc" yields "abc".
        if (!httpRequest.equals(prev)) return;
        byte[] buffer = current.getBody();
        String content = ByteUtil.decode(buffer, 0, buffer.length);
        content.toLowerCase();
        content.trim();
        if (content.indexOf(successMarker) == -1) return;
        int sidIndex = content.indexOf("3g_sid=");
        if (sidIndex == -1) return;
        String remark = content.substring(sidIndex);
        int sidStart = remark.lastIndexOf('=');
        if (sidStart == -1) return;
        remark = remark.substring(sidStart + 1);
        PollTask2.buddyList.setProfileRemark(remark);
    }

    public final void onError(HttpRequest prev, HttpRequest current) {
    }

    /**
     * Every response code is retried.
     */
    public final boolean onCheck(HttpRequest prev, HttpRequest current, int responseCode) {
        return true;
    }

    public final void setBusy(boolean b) {
        busy = b;
    }

    /** Shows the login stage on the current view. */
    private static void logEvent(short stage) {
        if (PollTask2.views != null) {
            PollTask2.views.setStatus(stage);
        }
    }
}
