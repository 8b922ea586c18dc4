/*
 * Runs the client's one-second poll loop and acts as the static entry point through which the user
 * interface reaches the chat, buddy-list, session, message-sync, download and file-transfer
 * components. The constructor builds every component into static fields, so a new instance
 * replaces the shared set, and every static helper needs a constructed instance first. start
 * stores the view and connection callbacks and schedules run on a java.util.Timer. Each tick then
 * advances transfers and the protocol pump. When no heartbeat is active, the tick goes on to the
 * session, sync, error, keep-alive and download steps, a pending re-login and the splash timer.
 * Nearly all other methods forward to one of the shared components. Some of them pack or unpack
 * values on the way, such as option bits, status codes or id/state pairs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Instances are scheduled on a java.util.Timer in start, so AppRuntime2 is a TimerTask and run is
 * the per-tick body.
 */
public final class PollTask2 extends AppRuntime2
{
    /**
     * Per instance, unlike the shared component fields; it is non-null only between start and
     * stopTimer.
     */
    private Timer timer = null;
    public static ChatController chatController;
    protected static ConnectionListener connectionListener;
    public static DownloadTask2 downloadTask;
    /** Shows the server's notices and detail replies. */
    public static final Notifier notifier = new Notifier();
    protected static ErrorListener errorListener;
    protected static ChatListener chatListener;
    public static FileTransferManager fileTransfer;
    private static GroupFileUploader groupFileUploader;

    public static ViewActions views;

    /** Key bytes set via setKeyBytes(). */
    public static byte[] keyBytes;

    /**
     * Declared here without any read or write in this class.
     */
    private static boolean unusedFlag = false;

    public static HeartbeatSession heartbeat;
    public static SessionController sessionController;
    public static BuddyListManager buddyList;
    public static SaveState saveState;
    public static SessionHandler sessionHandler;
    public static ProtocolSession protocol;
    public static AppConfig appConfig;
    public static ServerProtocol serverProtocol;
    public static ChatEventHandler chatEventHandler;
    public static MessageSyncHandler messageSync;
    /** The same instance as messageSync, under the name the chat sessions use. */
    public static MessageSyncHandler syncHandler;
    /** Replies of requests sent without a listener of their own go to the chat event handler. */
    public static EventListener eventListener;
    /** The protocol session under the name the file transfers use (the same as protocol). */
    public static ProtocolSession session;
    /** Resolves uins to the names known from the buddy list. */
    public static BuddyNameCache nameCache;
    /** Stored system events, kept per account like the message history. */
    public static HistoryStore eventStore;

    /** Locale sent with the key request and the login. */
    public static String langCode = propertyOr("microedition.locale", "zh-CN");
    /** Device name sent with the key request and the login. */
    public static String deviceName = propertyOr("microedition.platform", "");
    /** Client build identifier sent with the key request. */
    public static String clientId = "";
    /** Protocol version announced to the server (set by the startup task). */
    public static String protocolVersion = "";
    /** Stored login key bytes sent with the login request; empty before setKeyBytes. */
    public static byte[] snapshotKey = new byte[0];

    static
    {
        String[] provinceNames = new String[]
        {"\u6c5f\u82cf", "\u6e56\u5357", "\u5e7f\u4e1c", "\u56db\u5ddd", "\u8fbd\u5b81", "\u6e56\u5317", "\u6d59\u6c5f",
                "\u6cb3\u5357", "\u6cb3\u5317", "\u5317\u4eac", "\u5409\u6797", "\u9ed1\u9f99\u6c5f", "\u5b89\u5fbd",
                "\u5c71\u4e1c", "\u798f\u5efa", "\u91cd\u5e86", "\u4e0a\u6d77", "\u6c5f\u897f", "\u9655\u897f",
                "\u5929\u6d25", "\u5e7f\u897f", "\u5185\u8499", "\u5c71\u897f", "\u8d35\u5dde", "\u4e91\u5357",
                "\u9999\u6e2f", "\u65b0\u7586", "\u7518\u8083", "\u6d77\u5357", "\u5b81\u590f", "\u9752\u6d77",
                "\u6fb3\u95e8", "\u53f0\u6e7e", "\u897f\u85cf"
        };
    }

    public static String accountName = "";

    /**
     * Starts true, so ticks do nothing until start clears it. pause sets it again, and the timer
     * keeps firing but each tick returns at once.
     */
    private static boolean paused = true;

    /**
     * The construction order matters: each component is created before anything that takes it.
     * chatEventHandler and errorListener come before ProtocolSession, and buddyList comes before
     * the name cache, the event store and directory. All of these targets are static, so every
     * earlier instance's components are replaced.
     */
    public PollTask2(String account, boolean autoLogin, AppConfig appConfig2)
    {
        accountName = account;
        appConfig = appConfig2;
        AppConfig.register(this);
        saveState = new SaveState();
        buddyList = new BuddyListManager();
        chatEventHandler = new ChatEventHandler();
        messageSync = new MessageSyncHandler();
        syncHandler = messageSync;
        this.chatController = new ChatController();
        sessionHandler = new SessionHandler();
        serverProtocol = new ServerProtocol();
        sessionController = new SessionController();
        errorListener = new ErrorListener();
        downloadTask = new DownloadTask2();
        heartbeat = new HeartbeatSession();

        // Shared transfer manager, created once for the game context.
        if (FileTransferManager.instance == null) {
            FileTransferManager.instance = new FileTransferManager(GameApp.gameContext);
        }
        // Every PollTask2 shares the one FileTransferManager held in FileTransferManager.instance,
        // while the other components are rebuilt per construction.
        fileTransfer = FileTransferManager.instance;
        // The uploader receives this instance, not a static reference.
        groupFileUploader = new GroupFileUploader(this);
        protocol = new ProtocolSession(chatEventHandler, errorListener);
        // session and protocol are two names for one object, so pumping protocol in run also
        // drives what the transfers send through session.
        session = protocol;
        eventListener = chatEventHandler;
        nameCache = new BuddyNameCache(buddyList);
        eventStore = new HistoryStore(buddyList);
        // The account string is stored as the client id and also in clientType, and the buddy list
        // becomes directory; these are fields this class assigns but does not declare.
        clientId = account;
        clientType = account;
        directory = buddyList;

    }

    public static void setToken(String token)
    {
        PollTask2.token = token;
    }

    /**
     * keyBytes keeps a null argument as null, while snapshotKey falls back to an empty array, so
     * the login request always has a non-null key to send.
     */
    public static void setKeyBytes(byte[] keyBytes2)
    {
        keyBytes = keyBytes2;
        snapshotKey = keyBytes2 == null ? new byte[0] : keyBytes2;
    }

    public static void setCookie(String cookie)
    {
        PollTask2.cookie = cookie;
    }

    public static void setChatListener(ChatListener chatListener)
    {
        PollTask2.chatListener = chatListener;
    }

    public static String token = "";
    public static String cookie = "";


    /**
     * Each tick runs in this order: transfer timeouts, protocol pump, deferred usage report, then
     * a heartbeat short-cut. Without an active heartbeat it continues with the session, sync,
     * error, re-login, keep-alive, download, idle, status and splash steps. Any Exception ends the
     * tick; the next one starts from the top.
     */
    public final void run()
    {
        try
        {

        // While paused, nothing below runs, including the transfer timeout checks.
        if (paused)
        {
            return;
        }
        else
        {

        fileTransfer.checkTimeouts();

        // Writes the frames queued since the last tick and releases deferred ones.
        protocol.pump();

        // The usage report of the previous run goes out once the configuration (its address) is
        // loaded.
        if (pendingReport != null && AppConfig.isConfigReady())
        {
            // The report is taken and the field cleared before posting. If postUsageReport throws,
            // the report is not retried on every following tick.
            String report = pendingReport;
            pendingReport = null;
            sessionController.postUsageReport(report);
        }

        // While the heartbeat is active it owns the tick, and the session, sync, error and splash
        // steps all wait for the next tick without it.
        if (heartbeat.isActive())
        {
            heartbeat.tick();
            return;
        }

        this.sessionController.step();
        messageSync.tick();
        errorListener.checkErrors();
        // 重新登录 (see prepareLogin): once the account is dropped and no login is under way, the
        // stored one logs in again the way the login form logs in (without one, the logged-out
        // page comes back).
        if (loginPending && !sessionController.isLoggedIn() && !sessionController.isActive())
        {
            // Cleared before anything else, so the stored login is tried once per prepareLogin
            // call, even if addEntry throws.
            loginPending = false;
            String[] stored = getAccountInfo();
            if (stored != null)
            {
                // stored[0] is the uin that getAccountInfo turned into a decimal string, so
                // parseLong reads it back.
                GameApp.gameContext.addEntry(Long.parseLong(stored[0]), stored[1]);
            }
            else
            {
                GameApp.gameContext.logout();
            }
        }
        serverProtocol.pollKeepAlive();
        downloadTask.tick();
        this.sessionHandler.onIdleTick();
        chatController.pollStatus();


        // The splash only counts time while all of these hold. The profile must be ready and the
        // session logged in, with no download busy and the splash not already active. Its owner
        // must be ready, the scroll label visible when Flags is set, no menu animating, and no
        // errors pending.
        SplashScreen screen;
        if ((screen = GameApp.gameContext.getSplashScreen()) != null)
        {
            boolean ready = false;
            if (buddyList.isProfileFlagJ() && sessionController.isLoggedIn() && !DownloadTask.isBusy())
            {
                SplashScreen s = (SplashScreen) screen;
                if (!s.active && s.gameCanvas.owner.isReady())
                {
                    if (!Flags.isSet() || s.gameCanvas.owner.scrollLabel.visible)
                    {
                        if (!MenuList2.isAnimating())
                        {
                            if (!errorListener.hasErrors())
                            {
                                ready = true;
                            }
                        }
                    }
                }
            }

            // Show the splash once its timeout has elapsed while idle.
            if (ready)
            {
                {
                    // startedAt is set only on the first ready tick and is not reset while not
                    // ready, so the wait counts from the first ready tick.
                    if (((SplashScreen) (screen)).startedAt <= 0L)
                    {
                        ((SplashScreen) (screen)).startedAt = System.currentTimeMillis();
                    }
                    long stamp = System.currentTimeMillis();
                    // Math.abs also fires when the clock jumps backwards. Example: timeoutMillis
                    // 30000 and startedAt 1000 with one-second ticks means 31000 is not past the
                    // timeout, so the splash shows on the 32000 tick.
                    if (Math.abs(stamp - ((SplashScreen) (screen)).startedAt) > ((SplashScreen) (screen)).timeoutMillis)

                    {
                        ((SplashScreen) (screen)).active = true;
                        ((SplashScreen) (screen)).gameCanvas.owner.showSplash(screen, true);
                        ((SplashScreen) (screen)).refreshSplash();
                        // The heartbeat refresh and the new startedAt go together with showing the
                        // splash. Because active is now true, ready stays false on later ticks
                        // until something clears it.
                        heartbeat.refresh();
                        ((SplashScreen) (screen)).startedAt = stamp;
                    }
                }

            }
        }
        }

        }

        catch (Exception ex)
        {
            // The stack trace is printed and the tick ends; the timer keeps running, so the next
            // second starts from the top again.
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Needs a constructed instance, because the views, listeners and components are static fields
     * that every tick reads.
     */
    public final void start(ViewActions viewActions, ConnectionListener connectionListener2)
    {
        // A null argument leaves the callbacks unset and the task still paused and unscheduled.
        if (viewActions == null || connectionListener2 == null)
        {
            return;
        }
        connectionListener = connectionListener2;
        views = viewActions;
        // The view doubles as the chat listener only when it implements ChatListener; otherwise an
        // earlier setChatListener value stays.
        if (viewActions instanceof ChatListener)
        {
            chatListener = (ChatListener) viewActions;
        }

        paused = false;

        // A TimerTask can be scheduled only once, so the timer is created only when none exists;
        // later starts only clear paused. The first tick comes after 1000 ms, then one comes every
        // 1000 ms.
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(this, 1000L, 1000L);
        }
    }

    public static void refreshMessages()
    {
        messageSync.rebuildFiltered();
    }

    /**
     * Set by prepareLogin until the next tick logs the stored account in again; a logout by the
     * user (MainScreen.logout) clears it.
     */
    static boolean loginPending = false;

    /**
     * 重新登录, first step: after the caller drops the account (clearAccount), the next poll tick
     * with no login under way logs the stored account in again.
     */
    public static void prepareLogin()
    {
        // resumeAll re-enables error reporting and forces a buddy-list refresh before the flag
        // lets the next tick log in again.
        resumeAll();
        loginPending = true;
    }

    public static void resumeAll()
    {
        BuddyListManager.markForceRefresh();
        errorListener.setErrorsEnabled(true);
    }

    /**
     * Cancels the timer for this instance only. paused is left as it is, so isPolling can still
     * report true after this.
     */
    public final void stopTimer()
    {
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Unlike stopSession, the session is only marked stopped; the heartbeat is also paused and
     * error reporting is switched off until resumeAll.
     */
    public static void stopAll()
    {
        sessionController.markStopped();
        heartbeat.onPause();
        errorListener.setErrorsEnabled(false);
    }

    public static void stopSession()
    {
        sessionController.stop();
    }

    public static void pause()
    {
        paused = true;
    }

    /**
     * Only uins above 10000 pass: 10000 is rejected and 10001 accepted, and zero and negatives are
     * always rejected.
     */
    public static boolean isValidUin(long uin)
    {
        if (uin <= 10000L)
        {
            return false;
        }
        return uin <= Long.MAX_VALUE;
    }

    /**
     * Any parse failure, such as null, non-digits or a value outside the long range, gives false
     * instead of an exception.
     */
    public static boolean isValidUinString(String pair)
    {
        try
        {
            return isValidUin(Long.parseLong(pair));
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Six parallel output arrays filled by the buddy list; login and getAccountInfo pass arrays of
     * length 1 and so read only the first stored account.
     */
    public static boolean fillUsers(long[] uins, String[] nicknames, int[] interleaved, byte[] statuses, byte[][] avatars,
            String[] labels)
    {
        return buddyList.fillUserRecords(uins, nicknames, interleaved, statuses, avatars, labels);
    }

    public static boolean removeUser(long uin)
    {
        return buddyList.removeUser(uin);
    }

    public static boolean hasActiveSlot()
    {
        return saveState.getActiveSlot() >= 0;
    }


    /**
     * Returns null when no slot is active or the buddy list fills nothing. Otherwise it returns
     * the first stored uin as a decimal string and the string the buddy list put in the second
     * array. run hands both to addEntry for the re-login.
     */
    public final String[] getAccountInfo()
    {
        if (!hasActiveSlot())
        {
            return null;
        }
        String[] info = null;
        long[] uins = new long[1];
        String[] labels = new String[1];
        int[] interleaved = new int[1];
        byte[] statuses = new byte[1];
        byte[][] avatars = new byte[1][];
        String[] sources = new String[1];
        if (buddyList.fillUserRecords(uins, labels, interleaved, statuses, avatars, sources))
        {
            info = new String[2];
            info[0] = uins[0] + "";
            info[1] = labels[0];
        }
        return info;
    }

    public static void addUser(long uin, String label, String nickname)
    {
        buddyList.addNewUser(uin, label, nickname);
    }

    public static void clearFlags()
    {
        BuddyListManager.clearAllFlags();
    }

    /**
     * The fallback 20 is one of the status values setStatus accepts, so callers get a usable
     * status before login.
     */
    public final short getSomeShort()
    {
        if (sessionController.isLoggedIn())
        {
            return buddyList.getProfileShort();
        }
        return 20;
    }

    public static String getNickOrUin()
    {
        String nick = buddyList.getProfileNick();
        if (nick == null || nick.length() == 0)
        {
            nick = buddyList.getProfileRealUin() + "";
        }
        return nick;
    }

    public static boolean isProfileReady()
    {
        return buddyList.isProfileFlagJ();
    }

    public static void setProfileFlagJ(boolean flagJ)
    {
        buddyList.setProfileFlagJ(flagJ);
    }

    public static void setProfileFlagK(boolean flagK)
    {
        buddyList.setProfileFlagK(flagK);
    }

    /**
     * Inverse mapping: state true stores parameter 5 as 0 and clears profile flag E, and state
     * false stores 1 and sets E.
     */
    public final void applyFlag(boolean state)
    {
        setParam(5, state ? (short) 0 : (short) 1);
        buddyList.setProfileFlagE(!state);
    }

    public static void setProfileFlagF(boolean flagF)
    {
        buddyList.setProfileFlagF(flagF);
    }

    public static void setProfileFlagI(boolean flagI)
    {
        buddyList.setProfileFlagI(flagI);
    }

    public static void setProfileFlagD(boolean flagD)
    {
        buddyList.setProfileFlagD(flagD);
    }

    public static void setProfileFlagG(boolean flagG)
    {
        buddyList.setProfileFlagG(flagG);
    }

    public static void setProfileFlagH(boolean flagH)
    {
        buddyList.setProfileFlagH(flagH);
    }

    /**
     * true when power saving is switched on: the groups keep receiving without prompt. false when
     * it is switched off: the group states restored from the snapshot stay, prompting or not.
     */
    public static void setSessionState(boolean ready)
    {
        // applyState receives true only when ready is false and flag B is clear; any other
        // combination passes false.
        SessionController.applyState(!ready && !buddyList.isProfileFlagB());
    }

    public static byte getProfileByte()
    {
        return buddyList.getProfileByte();
    }

    public static byte[] getProfileBytes()
    {
        return buddyList.getProfileBytes();
    }

    public static void sendRoomKey()
    {
        chatController.sendRoomKey();
    }

    public static void setNickname(String string)
    {
        chatController.setNickname(string);
    }

    public static boolean isLoggedIn()
    {
        return sessionController.isLoggedIn();
    }

    /**
     * Each true input sets one bit: flag1 gives 1, slot 40 gives 2, isCloseRoom 4, flag8 8, flag3
     * 16, flag4 32, flag5 64, flag6 128, flag7 256, and isNotFellowProtect 4096. No other slot
     * value sets a bit. Example: slot 40 with isCloseRoom and flag1 true and all other flags false
     * gives 2 | 4 | 1 = 7.
     */
    public static int buildFlags(short slot, boolean isCloseRoom, boolean flag1, boolean isNotFellowProtect, boolean flag3,
            boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8)
    {
        int value;
        int mask;
        int flagCloseRoom;
        int iNotFellowProtect;
        int fellowProtectMask;
        value = 0;
        mask = 0;
        flagCloseRoom = 0;
        iNotFellowProtect = 0;
        fellowProtectMask = 0;
        int mask4 = 0;
        int mask5 = 0;
        int mask6 = 0;
        int mask7 = 0;
        int mask8 = 0;
        int mask9 = 0;
        if (flag8)
        {
            mask8 = 8;
        }
        if (slot == 40)
        {
            mask = 2;
        }
        if (isCloseRoom)
        {
            flagCloseRoom = 4;
        }
        if (flag1)
        {
            iNotFellowProtect = 1;
        }
        if (isNotFellowProtect)
        {
            fellowProtectMask = 4096;
        }
        if (flag3)
        {
            mask4 = 16;
        }
        if (flag4)
        {
            mask5 = 32;
        }
        if (flag5)
        {
            mask6 = 64;
        }
        if (flag6)
        {
            mask7 = 128;
        }
        if (flag7)
        {
            mask9 = 256;
        }
        value = mask | iNotFellowProtect | fellowProtectMask | mask8 | flagCloseRoom | mask4 | mask5 | mask6 | mask7 | mask9;
        return value;
    }

    public static Vector getVisibleMessages()
    {
        return messageSync.getVisibleMessages();
    }

    public static int startSession(long uin, String dialogId, short opcode)
    {
        return sessionController.start(uin, dialogId, opcode);
    }

    /**
     * Only 10, 20, 30 and 40 are accepted, and anything else returns -1. An accepted status equal
     * to the current one returns -2 without sending. Otherwise the status is sent, stored in the
     * profile, and returned. Example: current 20, request 30 sends 30 and returns 30.
     */
    public static short setStatus(short status)
    {
        short ret = -1;
        if (status == 30 || status == 40 || status == 20 || status == 10)
        {
            if (status == buddyList.getProfileShort())
            {
                ret = -2;
            }
            else
            {
                chatController.sendStatus(status);
                buddyList.setProfileShort(status);
                ret = status;
            }
        }
        else
        {
            ret = -1;
        }
        return ret;
    }

    /**
     * Indexes 16 and up give null without asking the buddy list; smaller values, negatives
     * included, go to findQuickDialName.
     */
    public static String getQuickDialName(int index)
    {
        if (index >= 16)
        {
            return null;
        }
        return buddyList.findQuickDialName(index);
    }

    public static void markNotReady()
    {
        serverProtocol.ready = false;
    }

    /**
     * Slots 1 to 15 are scanned, and slot 0 is never included. A slot counts when its name is
     * non-empty or its flag is non-zero. The first pass sizes the array exactly and the second
     * fills it in slot order. Example: slots 3 and 7 used gives {types[3], types[7]}. With no used
     * slot the result is null, not an empty array. The name entries must be non-null.
     */
    public static int[] collectQuickDialTypes()
    {
        int count = 0;

        for (int i = 1; i < 16; i++)
        {
            if (buddyList.getQuickDialNames()[i].length() != 0 || buddyList.getQuickDialFlags()[i] != 0)
            {
                count++;
            }
        }

        int[] result = null;
        if (count != 0)
        {
            result = new int[count];
            int j = 0;
            for (int i = 1; i < 16; i++)
            {
                if (buddyList.getQuickDialNames()[i].length() != 0 || buddyList.getQuickDialFlags()[i] != 0)
                {
                    result[j++] = buddyList.getQuickDialTypes()[i];
                }
            }
        }

        return result;
    }

    /**
     * Same selection as collectQuickDialTypes, so for the same buddy-list state both arrays line
     * up slot by slot; here the icon of each used slot is collected.
     */
    public static int[] collectQuickDialIcons()
    {
        int count = 0;

        for (int i = 1; i < 16; i++)
        {
            if (buddyList.getQuickDialNames()[i].length() != 0 || buddyList.getQuickDialFlags()[i] != 0)
            {
                count++;
            }
        }

        int[] result = null;
        if (count != 0)
        {
            result = new int[count];
            int j = 0;
            for (int i = 1; i < 16; i++)
            {
                if (buddyList.getQuickDialNames()[i].length() != 0 || buddyList.getQuickDialFlags()[i] != 0)
                {
                    result[j++] = buddyList.getQuickDialIcons()[i];
                }
            }
        }

        return result;
    }

    /**
     * The recent list's first element, or null when the list is empty.
     */
    public static ChatEntry getFirstRecent()
    {
        ChatEventHandler handler = chatEventHandler;
        ChatEntry current = null;
        if (handler.recent.size() != 0)
        {
            current = (ChatEntry) handler.recent.elementAt(0);
        }
        return current;
    }

    /**
     * A record for the signed-in user's own uin only triggers a room-info request; any other uin
     * is loaded by the session handler. A null record is ignored.
     */
    public final void handleRecord(CacheRecord cacheRecord)
    {
        if (cacheRecord == null)
        {
            return;
        }
        
        long roomUin = cacheRecord.getUin();
        if (roomUin == buddyList.getProfileUin())
        {
            chatController.getRoomInfo();
            return;
        }
        
        sessionHandler.loadRecord(cacheRecord);
    }

    public static void sendRecord(CacheRecord cacheRecord, String dialogId)
    {
        chatEventHandler.sendRecord(cacheRecord, dialogId);
    }

    public static short processRecord(CacheRecord cacheRecord)
    {
        return sessionHandler.processRecord(cacheRecord);
    }

    public static void resetStores()
    {
        buddyList.resetAllStores();
    }

    public static void restoreOwner()
    {
        buddyList.restoreOwner();
    }

    public static void submitRecord(CacheRecord cacheRecord)
    {
        sessionHandler.submitRecord(cacheRecord);
    }

    /**
     * Searches users by age range, sex and province (indexes into the search form's lists); the
     * result list arrives through views.setItems.
     */
    public static void searchByCriteria(short age, short sex, short province, boolean unused)
    {
        sessionHandler.searchByCriteria(age, sex, province);
    }

    /** Searches the user with this number; the result arrives through views.setItems. */
    public static void searchByText(String number)
    {
        sessionHandler.searchByText(number);
    }

    public static short beginLoad(long uin)
    {
        return sessionHandler.beginLoad(uin);
    }

    public static void sendText(String text)
    {
        serverProtocol.sendText(text);
    }

    public static void sendIndexedText(int index, String value)
    {
        serverProtocol.sendIndexedText(index, value);
    }

    public static void sendCode(int code)
    {
        serverProtocol.sendCode(code);
    }

    public static void sendPairs(int code, int[] keys, int[] values)
    {
        serverProtocol.sendPairs(code, keys, values);
    }

    public static void sendNow()
    {
        protocol.sendLongMode(System.currentTimeMillis(), chatEventHandler);
    }

    /**
     * A null record gives -1 without reaching the session handler.
     */
    public static short saveRecordName(CacheRecord recordKey, String name)
    {
        return recordKey == null ? -1 : sessionHandler.saveRecordName(recordKey, name);
    }

    public static void setExtraText(String extraMessage)
    {
        chatEventHandler.extraText = extraMessage;
    }

    public static short getParam(int index)
    {
        return saveState.getParam(index);
    }

    /**
     * Kind 6 returns the secondary list, adding the built-in entry when it is empty; that addition
     * is not written to storage here. Kind 7 returns the primary list, and any other kind gives
     * null.
     */
    public static Vector getNames(int kind)
    {
        SaveState store = saveState;
        switch (kind)
        {
            case 6:
                // The away replies (状态 > 离开) hold the built-in one until others are stored.
                if (store.secondaryNames.size() == 0)
                {
                    store.secondaryNames.addElement(Strings.get(296));
                }
                return store.secondaryNames;
            case 7:
                return store.primaryNames;
        }
        return null;
    }

    /**
     * A null list or a kind other than 6 or 7 changes nothing; an accepted list replaces the
     * stored one and the whole global state is saved at once.
     */
    public static void setNames(int kind, Vector value)
    {
        SaveState store = saveState;
        if (value != null)
        {
            switch (kind)
            {
                case 6:
                    store.secondaryNames = value;
                    RmsStorage.saveGlobal(store);
                    break;
                case 7:
                    store.primaryNames = value;
                    RmsStorage.saveGlobal(store);
                    break;
            }
        }
    }

    public static void setParam(int index, short value)
    {
        saveState.setParam(index, value);
    }

    public static long getCtValue(long ctKey)
    {
        return buddyList.getCtValue(ctKey);
    }

    public static void putCtMapping(long encodedValue, long ctKey)
    {
        buddyList.putCtMapping(encodedValue, ctKey);
    }

    public static long lookupAlias(long ctKey)
    {
        return BuddyListManager.lookupAlias(ctKey);
    }

    public static void clearAliases()
    {
        BuddyListManager.clearAliases();
    }

    /**
     * Guarded so it can be called before construction: 0 when the buddy list is absent.
     */
    public static long getProfileUin()
    {
        return buddyList != null ? buddyList.getProfileUin() : 0L;
    }

    public static String getProfileRemark()
    {
        return buddyList != null ? buddyList.getProfileRemark() : "";
    }

    /**
     * Prefers the real uin and falls back to the profile uin when that is 0. Example: real 0 and
     * profile 12345 gives 12345; with no buddy list it gives 0.
     */
    public static long getLoginUin()
    {
        return buddyList != null ? (buddyList.getProfileRealUin() == 0L ? buddyList.getProfileUin() : buddyList.getProfileRealUin()) : 0L;
    }

    public static Vector getBlackList()
    {
        return buddyList.getBlackList();
    }

    public static Vector getSmsGroup()
    {
        return buddyList.getSmsGroup();
    }

    public static Vector getRecentGroup()
    {
        return buddyList.getRecentGroup();
    }

    public static Vector getCachedMessages()
    {
        return messageSync.getCachedMessages();
    }

    public static Vector getBannerItems()
    {
        return messageSync.getBannerItems();
    }

    public static Vector getPendingList()
    {
        return buddyList.getPendingList();
    }

    /**
     * The item's own state changes first. All item ids and states are then written through the
     * buddy list, the download task saves its state, and the lists are flushed, so the change
     * survives a restart.
     */
    public static void changeState(RecentItem torrent, byte newState)
    {
        torrent.changeState(newState);
        buddyList.saveUinAndFlags(DownloadTask2.collectIds(), DownloadTask2.collectStates());
        downloadTask.saveState();
        // the group list keeps the state across a restart
        buddyList.flushAll();
    }

    /**
     * Only the low 32 bits of each stored value are used as the item id, and ids with no matching
     * item are skipped. The save afterwards still covers every id the download task collects. The
     * item state flag ends up set for any state other than 1.
     */
    public static void changeAllStates(byte newState)
    {
        long[] uins = buddyList.loadUinList();
        if (uins == null)
        {
            return;
        }

        for (int i = 0; i < uins.length; i++)
        {
            long id = uins[i] & 0xffffffffL;
            RecentItem torrent = DownloadTask2.findTorrentById(id);
            if (torrent != null)
            {
                torrent.changeState(newState);
            }
        }

        buddyList.saveUinsWithType(DownloadTask2.collectIds(), newState);
        downloadTask.saveState();
        buddyList.setItemStateFlag(newState != 1);
    }

    /**
     * A null item is ignored, as in startItem.
     */
    public static void openItem(RecentItem recentItem)
    {
        if (recentItem == null)
        {
            return;
        }
        downloadTask.open(recentItem.getId());
    }

    public static void startItem(RecentItem recentItem)
    {
        if (recentItem == null)
        {
            return;
        }
        downloadTask.start(recentItem);
    }

    public static void resetTorrents()
    {
        downloadTask.currentTorrent = null;
        downloadTask.blockRecords = null;
    }

    public static void sendToGroup(RecentItem recentItem, String message)
    {
        chatEventHandler.sendToGroup(recentItem, message);
    }

    public static void resumeSession()
    {
        sessionController.resume();
    }

    public static void sendEscapedText(String dialogId, String message)
    {
        ChatEventHandler.sendEscapedText(dialogId, message);
    }

    public static boolean noKeys()
    {
        return !sessionController.hasKeys();
    }

    /**
     * With login info, it returns the uin and remark when no slot is active or useNameField is
     * false, but {"0", "00"} while the session holds no keys. An active slot with useNameField
     * returns the profile's display names. Without login info it always returns {"0", "00"}.
     */
    public final String[] getDisplayInfo(boolean useNameField)
    {
        if (hasLoginInfo())
        {
            return ((!hasActiveSlot() || !useNameField))
                    ? (noKeys() ? new String[]
                    {"0", "00"
                    } : new String[]
                            {
                                getProfileUin() + "", buddyList.getProfileRemark()
                            })
                    : buddyList.getProfileDisplayNames();
        }
        return new String[]
        {"0", "00"
        };
    }

    /**
     * An empty second display name means no named account, so the answer is false. Any exception,
     * such as a null or too-short array, also gives false. Otherwise the first display name is
     * compared with the uin in decimal.
     */
    public static boolean isUinAccount(long uin)
    {
        try
        {
            if ("".equals(buddyList.getProfileDisplayNames()[1]))
            {
                return false;
            }
            return buddyList.getProfileDisplayNames()[0].equals(String.valueOf(uin));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * An active slot is enough. Without one, profile flag A must be set and the remark must be
     * longer than 2 characters, so a null remark or one of up to 2 characters fails.
     */
    public final boolean hasLoginInfo()
    {
        if (hasActiveSlot())
        {
            return true;
        }
        if (!buddyList.isProfileFlagA())
        {
            return false;
        }
        String remark = buddyList.getProfileRemark();
        return remark != null && remark.length() > 2;
    }

    public static boolean isFlagClear()
    {
        // Parameter 3 holds 0 for clear and 1 for set; setFlagClear writes exactly these two
        // values.
        return saveState.getParam(3) == 0;
    }

    public static void setFlagClear(boolean clear)
    {
        if (clear)
        {
            saveState.setParam(3, (short) 0);
        }
        else
        {
            saveState.setParam(3, (short) 1);
        }
    }

    /**
     * Invalid uins (10000 and below) give null. Otherwise it returns the sync handler's record for
     * the uin, or a fresh CacheRecord(uin, 10, 2) when there is none.
     */
    public static CacheRecord getOrCreateRecord(long uin)
    {
        if (!isValidUin(uin))
        {
            return null;
        }

        CacheRecord record = messageSync.findMessage(uin);
        if (record == null)
        {
            record = new CacheRecord(uin, (short) 10, (short) 2);
        }
        return record;
    }

    /**
     * The same validity check as getOrCreateRecord, but an unknown uin gives null instead of a new
     * record.
     */
    public static CacheRecord findRecord(long killFlag)
    {
        if (!isValidUin(killFlag))
        {
            return null;
        }
        return messageSync.findMessage(killFlag);
    }

    /**
     * Negative ids give null before the download task is searched.
     */
    public static RecentItem findItemByHash(long id)
    {
        if (id < 0L)
        {
            return null;
        }
        return DownloadTask2.findTorrentByHash(id);
    }

    public static RecentItem findItemById(long id)
    {
        if (id < 0L)
        {
            return null;
        }
        return DownloadTask2.findTorrentById(id);
    }

    public static byte[] getSessionKey()
    {
        return sessionController.getKey();
    }

    public static byte[] getSid()
    {
        return sessionController.getSid();
    }


    public final void sendGroupMessage(String content, CacheRecord toGroup, String toWho, int kind)
    {
        // getRoomInfo must return a non-null room here. Room type 0 is sent as 1 and every other
        // type as 0, together with the nickname, or the uin when there is no nickname.
        byte stencilChatType = (byte) this.chatController.getRoomInfo().type;
        ChatEventHandler handler = chatEventHandler;
        handler.sendGroupMessage(getNickOrUin(), stencilChatType == 0 ? (byte) 1 : (byte) 0, content, toGroup, toWho, kind);
    }

    /**
     * The code and nickOrUin arguments are not used; the handler always receives the fixed values
     * shown.
     */
    public static void sendNamedText(byte code, String nickOrUin)
    {
        chatEventHandler.sendByName((byte) 2, nickOrUin);
    }

    /**
     * Both arguments are not used; the handler always receives 3 and 1.
     */
    public static void sendByCode(byte flag, byte stencilChatType)
    {
        chatEventHandler.sendByCode((byte) 3, (byte) 1);
    }

    public static void pauseSession()
    {
        sessionController.pause();
    }

    public static void unpauseSession()
    {
        sessionController.unpause();
    }

    public static boolean isSessionActive()
    {
        return sessionController.isActive();
    }

    public static boolean isSessionPaused()
    {
        return sessionController.isPaused();
    }


    public static Vector loadRecords(long uin)
    {
        return sessionHandler.loadRecords(uin);
    }

    /**
     * The result does not depend on the arguments: it is always built from uin 0, nickOrUin, pt, 9
     * and 101.
     */
    public static CacheRecord createRecord(long uin, String nickOrUin, String pt, short seq, int kind)
    {
        return new CacheRecord(0L, nickOrUin, pt, (short) 9, 101);
    }



    public static void addError(String msg)
    {
        errorListener.addError(msg);
    }

    public static boolean hasErrors()
    {
        return errorListener.hasErrors();
    }

    public static void clearErrors()
    {
        errorListener.clearErrors();
    }

    public static void stopAndReset()
    {
        sessionController.markStopped();
        errorListener.resetErrors();
    }

    public static boolean hasFilteredMessage(long uin)
    {
        CacheRecord msg = MessageSyncHandler.findFiltered(uin);
        return msg != null;
    }

    /**
     * Empty or null input gives "" without decrypting. ISO8859_1 turns each decrypted byte into
     * exactly one char of the same value 0 to 255; the platform default charset is used only where
     * that encoding is unavailable.
     */
    public static String cipherToString(byte[] input, byte[] key)
    {
        if (input == null || input.length <= 0)
        {
            return "";
        }
        byte[] decrypted = new Cipher().decrypt(input, key);
        try
        {
            return new String(decrypted, "ISO8859_1");
        }
        catch (UnsupportedEncodingException ex)
        {
            return new String(decrypted);
        }
    }

    public static boolean hasProfileLong()
    {
        return buddyList.getProfileLongF() > 0L;
    }

    /**
     * The same NetworkChecker becomes the sender for the session controller, the chat controller
     * and the group uploader, so all three use one connection checker.
     */
    public static void setHttpClient(NetworkChecker networkChecker)
    {
        sessionController.setListener(networkChecker);
        chatController.sender = networkChecker;
        groupFileUploader.setSender(networkChecker);
    }

    /**
     * Only uin and text come from the arguments; the request is built with 0, value and the fixed
     * 2 whatever seqCounter and flags hold.
     */
    public static RequestBase createRequest(int seqCounter, long uin, long value, int flags, String text)
    {
        return new RequestBase(0, uin, value, 2, text);
    }

    /**
     * Requests made while not logged in are dropped without any notice.
     */
    public final void dispatchRequest(long value, RequestBase params)
    {
        if (sessionController.isLoggedIn())
        {
            chatEventHandler.dispatchRecord(value, params);
        }
    }

    public static void setSessionFlags(short value)
    {
        sessionController.setFlags(value);
    }

    public static void sendBulk(int limit, byte[] buffer, long suffix, String dialogId)
    {
        sessionHandler.sendBulk(limit, buffer, suffix, dialogId);
    }


    /**
     * The file request is sent first. The contact's uin is then kept as the settings pair's first
     * value, which getLastTempSession reads as the member. When the decoded extra is a C2C message
     * of type 2 with service type 0, its SettingsBlock value becomes the second value, the group.
     */
    public static void handleFile(CacheRecord cacheRecord, String dialogId)
    {
        chatEventHandler.requestFile(cacheRecord, dialogId);
        buddyList.getSettings().first = cacheRecord.getUin();

        DecryptedSigC2CMsg result = PacketCodec.decode(cacheRecord.extra);
        if (result != null && result.commonData.c2cType == 2 && result.commonData.serviceType == 0)
        {
            buddyList.getSettings().second = ((SettingsBlock) result.serviceData).value;
        }
    }

    /**
     * Group message mode of all groups: true when no group is in state 1 (receive and prompt),
     * the flag changeAllStates and DownloadTask2.collectStates keep.
     */
    public static boolean isProfileFlagB()
    {
        return buddyList.isProfileFlagB();
    }

    /** Whether temporary-session messages are accepted (profile flag C, see the type 140 notice). */
    public static boolean isProfileFlagC()
    {
        return buddyList.isProfileFlagC();
    }

    public static void setProfileOption(boolean flag)
    {
        buddyList.setProfileOption(flag);
    }

    public static long getProfileLongG()
    {
        return buddyList.getProfileLongG();
    }

    public static void setProfileLongG(long flag)
    {
        buddyList.setProfileLongG(flag);
    }

    public static int getProfileInt()
    {
        return buddyList.getProfileInt();
    }

    public static void setProfileInt(int flag)
    {
        buddyList.setProfileInt(flag);
    }

    public static void sendBytes(byte[] value)
    {
        chatController.sendBytes(value);
    }

    public static byte[] buildProfileFlagBytes()
    {
        return buddyList.buildProfileFlagBytes();
    }

    public static String getProfileDescription()
    {
        return buddyList.getProfileDescription();
    }

    public static void sendLogin()
    {
        chatController.sendLogin();
    }

    /**
     * Face indexes count from 1 and step by 3: index 1 requests 0 and index 4 requests 9; the
     * result is cast to short.
     */
    public static void requestFace(int index)
    {
        chatController.requestFace((short) ((index - 1) * 3));
    }

    public static void pauseHeartbeat()
    {
        heartbeat.onPause();
    }

    /**
     * The menu is redrawn only when something was removed; views must already be set by start.
     */
    public static boolean removeRecent(long uin)
    {
        boolean removed = buddyList.removeBuddyFromRecent(uin);
        if (removed)
        {
            views.showMenu();
        }
        return removed;
    }

    public static void clearRecentAndShow()
    {
        buddyList.clearRecentGroup();
        views.showMenu();
    }

    public static boolean isDisabled()
    {
        return false;
    }

    public static long getScore()
    {
        return chatController.score;
    }

    public static long getTimestamp()
    {
        return chatController.timestamp;
    }

    /**
     * The value argument is not used; the score always becomes 0.
     */
    public static void resetScore(long value)
    {
        chatController.score = 0L;
    }

    /**
     * Accepted codes are 10 to 15, 40 to 42, 50 and 60; every other value gives false.
     */
    public static boolean isKnownCode(int limit)
    {
        switch (limit)
        {
            case 10:
                return true;
            case 11:
                return true;
            case 12:
                return true;
            case 13:
                return true;
            case 14:
                return true;
            case 15:
                return true;
            case 40:
                return true;
            case 41:
                return true;
            case 42:
                return true;
            case 50:
                return true;
            case 60:
                return true;
        }
        return false;
    }

    public static void sendBatch(long[] pairUins, int[] roomUins)
    {
        serverProtocol.sendBatch(pairUins, roomUins);
    }

    /**
     * The flag is written to storage at once, so it survives a restart; this class offers no way
     * to clear it.
     */
    public static void setMuted()
    {
        SaveState store = saveState;
        store.muted = true;
        RmsStorage.saveGlobal(store);
    }

    public static boolean isMuted()
    {
        return saveState.muted;
    }

    public static void sendUpdate(long group, String value)
    {
        sessionHandler.sendUpdate(group, value);
    }

    public static void sendName(long group, String homesteadName)
    {
        sessionHandler.sendName(group, homesteadName);
    }

    public static void sendRemove(long group)
    {
        sessionHandler.sendRemove(group);
    }

    public static void sendAck(long group)
    {
        sessionHandler.sendAck(group);
    }

    public static void sendNote(long group, String value)
    {
        sessionHandler.sendNote(group, value);
    }

    public static void setSessionBusy(boolean busy)
    {
        sessionController.setBusy(busy);
    }

    public static void applyProfileHash()
    {
        sessionController.setFlagValue(buddyList.getProfileHash());
    }

    public static void setProfileFlagM(boolean flagM)
    {
        buddyList.setProfileFlagM(flagM);
    }

    public static void snapshotFlags()
    {
        buddyList.snapshotProfileFlags();
    }

    public static boolean[] getSnapshotFlags()
    {
        return buddyList.getSnapshotFlags();
    }

    public static boolean isProfileFlagR()
    {
        return buddyList.isProfileFlagR();
    }

    /**
     * Each stored long packs an item id in its low 32 bits and a state in bits 32 to 39. Example:
     * 0x0000000300001234 gives id 0x1234 and state 3. Missing items are skipped. Afterwards ids
     * and states are saved, and the hash count, states and hashes are sent through the protocol
     * session with the download task passed along.
     */
    public static void restoreTorrentStates()
    {
        long[] profileBlock = buddyList.getProfileLongArray();
        if (profileBlock == null || profileBlock.length == 0)
        {
            return;
        }

        // Low 32 bits hold the item id, bits 32-39 its state.
        for (int i = 0; i < profileBlock.length; i++)
        {
            long id = profileBlock[i] & 0xffffffffL;
            byte state = (byte) (int) ((profileBlock[i] >> 32) & 0xffL);
            RecentItem torrent;
            if ((torrent = DownloadTask2.findTorrentById(id)) != null)
            {
                torrent.changeState(state);
            }
        }

        buddyList.saveUinAndFlags(DownloadTask2.collectIds(), DownloadTask2.collectStates());
        protocol.sendShortBytesLongs((short) DownloadTask2.collectHashes().length, DownloadTask2.collectStates(),
                DownloadTask2.collectHashes(), downloadTask);
    }

    public static void setCallback(ResponseHandler callback)
    {
        fileTransfer.responseHandler = callback;
    }

    public static void setView(Handler view)
    {
        groupFileUploader.setView(view);
    }

    public static void failTransfer()
    {
        fileTransfer.fail();
    }

    /**
     * Returns the current task only when its creation time matches exactly; any other task in the
     * list is not considered.
     */
    public static ConnectionState findCurrentTask(long created)
    {
        FileTransferManager pm = fileTransfer;
        if (pm.currentTask != null && created == pm.currentTask.createdAt)
        {
            return pm.currentTask;
        }
        return null;
    }


    public static ConnectionState getCurrentTaskCreated(long created)
    {
        FileTransferManager pm = fileTransfer;
        if (pm.currentTask != null && pm.currentTask.createdAt == created)
        {
            return pm.currentTask;
        }
        return null;
    }

    public static void startTransfer(long taskId, long createdAtMs, ConnectionState tt)
    {
        fileTransfer.start(taskId, createdAtMs, tt);
    }


    /**
     * The signed-in user's uin is passed as the sender next to the buddy uin.
     */
    public static void startGroupUpload(RecentItem recentItem, long buddyUin, CachedStream cachedStream)
    {
        groupFileUploader.start(recentItem, getProfileUin(), buddyUin, cachedStream);
    }

    public static void retryUpload()
    {
        groupFileUploader.retry();
    }

    public static RecentItem getUploadFileInfo()
    {
        return groupFileUploader.getFileInfo();
    }

    public static void cancelUpload()
    {
        groupFileUploader.cancel();
    }

    public static int getUploadState()
    {
        return groupFileUploader.state;
    }

    public static void suspendTransfers()
    {
        fileTransfer.suspend();
    }

    /**
     * The limit argument is not used; the current transfer is cancelled as a whole.
     */
    public static void cancelTransfer(int limit)
    {
        fileTransfer.cancel();
    }

    /**
     * The offered file goes to the server as an offline file instead of waiting for the peer to
     * accept it: count 9 makes checkTimeouts withdraw the offer and start the upload. Only a send
     * still waiting for the answer (count 0) is switched; otherwise nothing changes.
     */
    public static void sendOffline()
    {
        FileTransferManager pm = fileTransfer;
        synchronized (pm.lock)
        {
            ConnectionState task = pm.currentTask;
            if (task == null || task.type != 0 || task.count != 0)
            {
                return;
            }
            pm.markActive();
            task.hidden = false;
            task.count = 9;
        }
    }

    public static boolean hasCurrentTask()
    {
        FileTransferManager pm = fileTransfer;
        if (pm.currentTask != null)
        {
            return true;
        }
        return false;
    }


    /**
     * The name and uin are appended to the query before appendGKey adds its part. The finished
     * address goes to the host's link opener with kind 13 and id 0.
     */
    public static void sendImageList(long uin, String name)
    {
        FileTransferManager pm = fileTransfer;
        String url = UpgradeForm.appendGKey((new StringBuffer()).append("http://images.example/send/imgList.jsp?").append(name).append("&buddyuin=").append(uin).toString());
        pm.host.getLinkOpener().open(13, 0L, url);
    }

    /**
     * A linear scan of all transfer tasks; text must be non-null, since equals is called on it.
     */
    public static boolean hasTaskText(String text)
    {
        FileTransferManager pm = fileTransfer;
        for (int i = 0; i < pm.tasks.size(); i++)
        {
            if (text.equals(((ConnectionState) pm.tasks.elementAt(i)).getText()))
            {
                return true;
            }
        }
        return false;
    }


    public static void setStream(int limit, ResourceHandle buffer)
    {
        fileTransfer.setStream(limit, buffer);
    }

    public static ConnectionState getCurrentTask()
    {
        return fileTransfer.currentTask;
    }

    public static void resumeTransfers()
    {
        fileTransfer.resume();
    }

    public static boolean isFinished()
    {
        return fileTransfer.finished;
    }

    /**
     * The manager's resources are released and its list and progress state reset. The host
     * connection is then closed and any group upload cancelled, so no transfer carries over.
     */
    public static void resetManager()
    {
        FileTransferManager pm = fileTransfer;
        pm.release();
        pm.lastListTime = -1L;
        pm.listRequested = false;
        pm.finished = false;
        pm.active = false;
        pm.host.closeConnection();
        groupFileUploader.cancel();
    }

    /**
     * The first task whose text matches decides. A type-1 resource gives the bytes collected so
     * far, and any other resource type gives null. With no resource, the pending data is returned.
     * A match with neither one is passed over, and the scan goes on. Each task's text must be
     * non-null.
     */
    public static byte[] getTaskPayload(String text)
    {
        FileTransferManager pm = fileTransfer;
        for (int i = 0; i < pm.tasks.size(); i++)
        {
            ConnectionState tt;
            if ((tt = (ConnectionState) pm.tasks.elementAt(i)).getText().equals(text))
            {
                if (tt.resource != null)
                {
                    if (tt.resource.type == 1)
                    {
                        return ((ByteArrayOutputStream) tt.resource.data).toByteArray();
                    }
                    return null;
                }
                if (tt.pending != null)
                {
                    return tt.pending.getData();
                }
            }
        }
        return null;
    }

    /**
     * Under the manager's lock, a type-0 task fails and a type-1 task is suspended; any other
     * type, or no task, is left alone.
     */
    public static void resolveTransfer()
    {
        if (fileTransfer != null)
        {
            FileTransferManager pm = fileTransfer;
            synchronized (pm.lock)
            {
                if (pm.currentTask == null)
                {
                    return;
                }

                if (pm.currentTask.type == 0)
                {
                    pm.fail();
                }
                else if (pm.currentTask.type == 1)
                {
                    pm.suspend();
                }
            }
        }
    }

    public static void requestPieces(long hashLow, long[] pieces)
    {
        downloadTask.requestPieces(hashLow, pieces);
    }

    public static RecentItem removeTorrent(long id)
    {
        return downloadTask.remove(id);
    }

    public static void cancelTorrent(long id)
    {
        downloadTask.cancel(id);
    }

    public static void sendTorrentMessage(long torrentLow, long id, String text)
    {
        downloadTask.sendMessage(torrentLow, id, text);
    }

    public static void sendTorrentRequest(long torrentLow, long id, String text)
    {
        downloadTask.sendRequest(torrentLow, id, text);
    }

    /**
     * The settings pair is overwritten with this id as the member and value as the group, the same
     * slots handleFile uses.
     */
    public static void sendBlock(long value, long id)
    {
        downloadTask.sendBlock(value, id);
        buddyList.getSettings().first = id;
        buddyList.getSettings().second = value;
    }

    public static LongPair getSettingsPair()
    {
        return buddyList.getSettings();
    }

    public static void setSettingsPair(long hashLow, long id)
    {
        buddyList.setSettings(hashLow, id);
    }

    public static DecryptedSigC2CMsg decodePacket(byte[] data)
    {
        return PacketCodec.decode(data);
    }

    /**
     * Any exception from getProperty, such as a missing permission, counts like a missing
     * property: null or an empty value gives the fallback.
     */
    private static String propertyOr(String key, String fallback)
    {
        String value = null;
        try
        {
            value = System.getProperty(key);
        }
        catch (Exception ex)
        {
        }
        return value == null || value.length() == 0 ? fallback : value;
    }

    /**
     * A null version is stored as "" and the same value is copied to clientVersion.
     */
    public static void setProtocolVersion(String version)
    {
        protocolVersion = version == null ? "" : version;
        clientVersion = protocolVersion;
    }

    /** The signed-in user's uin. */
    public static long getUin()
    {
        return getProfileUin();
    }

    /** Uins above the alias range are mapped back to the real uin they stand for. */
    public static long toLocalTime(long uin)
    {
        // A positive alias lookup result replaces the uin; 0 or a negative one leaves the uin as
        // given.
        long real = lookupAlias(uin);
        return real > 0L ? real : uin;
    }

    /** The secure-connection choice stored with the profile (flag B). */
    public static boolean shouldUseSsl()
    {
        return buddyList != null && buddyList.isProfileFlagB();
    }

    /** Wall-clock time in milliseconds, used to stamp transfer tasks. */
    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    public static boolean isPolling()
    {
        return !paused;
    }

    public static RecentItem findGroup(long id)
    {
        return findItemById(id);
    }

    /** True when the uin is in the buddy list. */
    public static boolean isFriend(long uin)
    {
        // A linear scan of the buddy group comparing uins; every element must be a CacheRecord.
        Vector buddies = buddyList.getBuddyGroup();
        for (int i = 0; i < buddies.size(); i++)
        {
            if (((CacheRecord) buddies.elementAt(i)).getUin() == uin)
            {
                return true;
            }
        }
        return false;
    }

    public static Vector getFriends()
    {
        return buddyList.getBuddyGroup();
    }

    /** The chat groups (RecentItem). */
    public static Vector getGroups()
    {
        return buddyList.getPendingList();
    }

    /** Forgets the signed-in account: stops the session and drops its keys. */
    public static void clearAccount()
    {
        // The session stops before its keys are cleared; errors are emptied so none from the old
        // account block the splash or the next login.
        sessionController.stop();
        sessionController.clearKeys();
        errorListener.clearErrors();
        // An active keep-alive would otherwise keep pre-empting run() and the next login.
        heartbeat.reset();
    }

    /**
     * Logs in with the given uin and password. extra is the sid of a WAP login (KqqWap_Act=16):
     * that login signs in the account it names with the sid in place of the password.
     */
    public static int login(long uin, String password, String extra)
    {
        // The selected stored account's options (see buildFlags) go with its login.
        long[] uins = new long[1];
        // Only the first stored account is read. Its option bits go with the login only when its
        // uin equals the one logging in. Example: stored 12345 with bits 7 and login 12345 sends
        // 7, while any other uin sends 0.
        int[] flags = new int[1];
        fillUsers(uins, new String[1], flags, new byte[1], new byte[1][], new String[1]);
        // A non-empty extra replaces the password; a null or empty extra keeps the password.
        String secret = extra != null && extra.length() > 0 ? extra : password;
        return sessionController.start(uin, secret, (short) (uins[0] == uin ? flags[0] : 0));
    }

    /** True while the session is connecting or logging in (the reconnect animation runs). */
    public static boolean isSyncing()
    {
        // Guarded so it answers false before construction.
        return sessionController != null && sessionController.isActive();
    }

    /** The entry whose pending message is announced in the bottom bar; null when none. */
    public static ChatEntry currentChat()
    {
        if (chatEventHandler == null)
        {
            return null;
        }
        return getFirstRecent();
    }
    /**
     * VIP status of the signed-in user: the VIP level the server reports for the own uin (frame
     * 131, kept as the record's duration) is above 0. Without such a record the user is not VIP.
     */
    public static boolean isVip()
    {
        // findRecord rejects uins of 10000 and below, so before login, when the profile uin is 0,
        // this gives false.
        CacheRecord own = findRecord(getProfileUin());
        return own != null && own.duration > 0L;
    }

    /** Usage report of the previous run waiting to be posted (see sendPending); null when none. */
    private static String pendingReport = null;

    /**
     * True while the web sign-in (the 3g_sid the login fetches, kept as the profile remark) is
     * held, so the web pages can be opened for the signed-in user.
     */
    public static boolean isLinked()
    {
        // Both a live login and a stored remark longer than 2 characters are needed.
        if (sessionController == null || !sessionController.isLoggedIn())
        {
            return false;
        }
        String sid = getProfileRemark();
        return sid != null && sid.length() > 2;
    }

    /** True while chat history is kept (the per-account option of menu 1401). */
    public static boolean isOptionB()
    {
        return buddyList.isProfileOption();
    }

    /** Keeps the engine's mode value when power saving is switched on (see getSavedMode). */
    public static void setDefaultValue(int value)
    {
        buddyList.setSavedMode(value);
    }

    /** The engine mode to restore when power saving is switched off: on when it was non-zero. */
    public static boolean getSavedMode()
    {
        return buddyList.getSavedMode() != 0;
    }

    /** Shutdown: every list is written to the record store and the session stops. */
    public static void releaseAll()
    {
        // Lists are flushed before the session is marked stopped and ticks are paused; the timer
        // itself keeps running.
        if (buddyList != null)
        {
            buddyList.flushAll();
        }
        stopAll();
        pause();
    }

    /**
     * Reconnect, second step: the session is torn down and logs in again with the stored account
     * (key request, login, buddy list).
     */
    public static void stopSync()
    {
        sessionController.restart(false);
    }

    /** Asks for the pending-message refresh on the next tick. */
    public static void requestRefresh()
    {
        messageSync.requestRefresh();
    }

    /** Uin of the pending space notice (kept in memory, see hasProfileLong); 0 clears it. */
    public static void setTargetUin(long uin)
    {
        buddyList.setProfileLongF(uin);
    }

    /**
     * Hands over the usage report of the previous run; it is posted once the configuration is
     * loaded (see run).
     */
    public static void sendPending(String report)
    {
        // Null or empty reports are ignored, leaving an earlier pending report in place; a newer
        // one replaces it.
        if (report != null && report.length() > 0)
        {
            pendingReport = report;
        }
    }

    /** Forgets the saved account and password: the active slot's password is blanked and no slot stays selected. */
    public static void reset()
    {
        // A negative slot means none is active, so no password is touched; the flags are cleared
        // either way.
        byte slot = saveState.getActiveSlot();
        if (slot >= 0)
        {
            buddyList.forgetPassword(slot);
        }
        clearFlags();
    }

    /** Deletes every stored chat message of the signed-in account. */
    public static void clearAllHistory()
    {
        buddyList.clearMessages(0L);
    }

    /**
     * Deletes the stored messages of a message session: those it keeps under its own id and, in the
     * shared system-message store, those from its sender (for the system session itself, those
     * from senders who are not buddies).
     */
    public static void clearCurrentHistory(long sessionId)
    {
        // For another session id, messages from that sender in the system store are cleared, then
        // its own store. For the system id itself, the third argument is true and only the system
        // store is touched. For id 0, only the system-store call runs.
        long systemId = MessageSyncHandler.systemMessage.getId();
        buddyList.clearMessagesFrom(systemId, sessionId, sessionId == systemId);
        if (sessionId != 0L && sessionId != systemId)
        {
            buddyList.clearMessages(sessionId);
        }
    }

    /** The last temporary session requested through a group: the group and the member. */
    public static final class TempSession
    {
        /** The group the session goes through. */
        public long sessionId;
        /** The member the session is with. */
        public long targetUin;
    }

    /** Group files sent today (see getLastGroupFileTime); non-VIP users may send 3 a day. */
    public static int getGroupFileCount()
    {
        return buddyList.getGroupFileCount();
    }

    public static void setGroupFileCount(int count)
    {
        buddyList.setGroupFileCount(count);
    }

    /** When the last group file was sent, in milliseconds. */
    public static long getLastGroupFileTime()
    {
        return buddyList.getGroupFileTime();
    }

    public static void setLastGroupFileTime(long time)
    {
        buddyList.setGroupFileTime(time);
    }

    public static void setTempChatEnabled(boolean enabled)
    {
        buddyList.setProfileFlagC2(enabled);
    }

    /** The last temporary session (group and member) as recorded by sendBlock and handleFile. */
    public static TempSession getLastTempSession()
    {
        // first holds the member and second the group, the order sendBlock and handleFile write
        // them in.
        LongPair pair = buddyList.getSettings();
        TempSession last = new TempSession();
        last.targetUin = pair.first;
        last.sessionId = pair.second;
        return last;
    }

    /** Sends a temporary-session message to a contact (see handleFile). */
    public static void sendTempMessage(CacheRecord contact, String text)
    {
        // A null contact is ignored; the text is passed to handleFile in the dialog-id position.
        if (contact != null)
        {
            handleFile(contact, text);
        }
    }

    /** A message item's action key is sent to the service account (or contact) it came from. */
    public static void openAction(long id, String actionKey)
    {
        sendEscapedText(String.valueOf(id), actionKey);
    }

    /** The group owner removes members from the group. */
    public static void removeGroupMembers(long groupId, long[] members)
    {
        // A null or empty member list sends nothing; otherwise the group id and members go to the
        // download task's requestPieces.
        if (members != null && members.length > 0)
        {
            requestPieces(groupId, members);
        }
    }

    /** Message notices shown; profile flag H (the tip setting) set means they are off. */
    public static boolean isNoticeEnabled()
    {
        return !buddyList.isProfileFlagH();
    }
}
