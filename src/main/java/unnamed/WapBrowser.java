/*
 * Connects a key-driven WAP page view to the network layer and to the host screen. Keys enter at
 * dispatchKey, which routes by keymap_type to handleRawKey. On text pages (pageType 101), digits
 * and game actions drive scrolling, history and host commands. On input (102) and form (103)
 * pages, keys go to the DocumentPage. Replies pass through onCheck, which accepts markup types,
 * shows a generated WML error card for other text types and hands anything else to the
 * NetworkCallback. onEvent turns progress events into host dialogs, and action parameters in URLs
 * drive login, chat, face requests and a timed image upload.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;

/**
 * WapBrowser - WAP page view: key handling, page requests, progress dialogs
 * and image uploads.
 */
public final class WapBrowser implements Callback, CommandListener, InputTarget, PageSource, ActivateListener, DataListener
{
    /**
     * When false, the constructor builds no DocumentPage, and the scroll helpers return true
     * without touching the document.
     */
    public static boolean webEnabled = true;

    /**
     * Zero-length array used only as a monitor: onReply and notifyWaiters call notifyAll on it
     * while holding it.
     */
    private int[] mutex = new int[0];

    /**
     * Receives a JobPair from onReply for each keep-alive request, appended while holding mutex.
     */
    private Vector eventQueue = new Vector();

    /** Keys being handled; changed only while holding monitor. */
    public static int counter = 0;

    /** Guards counter for the key handlers. */
    public static final Object monitor = new Object();

    /**
     * Set by attachHost. Key handling, dialogs and upload menus all call through it, so attachHost
     * must run before keys or network events arrive.
     */
    public MainScreen host;

    /**
     * Chooses the label prefix in onEvent. Its initial value matches none of the compared
     * constants, so the fallback prefix is used unless it is changed.
     */
    private char state_connecting = 0x33;
    /**
     * Key mode. 0x65 sends keys to handleRawKey, 0x66 switches to 0x65 and retries, 0x67 runs the
     * restricted branch in dispatchKeyByMode, and any other value drops keys.
     */
    private char keymap_type = 0x65;

    /**
     * Built from the constructor's shorts. Its width and height size the document.
     */
    public Rect viewport;

    /**
     * Must be non-null; the constructor throws otherwise. Most handled keys end with its
     * onFinished, and it also receives downloads, saved files and state changes for sessionId.
     */
    private NetworkCallback keyHandler = null;
    /**
     * setSavedState stores a new Theme built from the argument and saveState returns another one
     * built from this field. A null argument keeps the previous value.
     */
    private Theme form = null;

    /**
     * Static and replaced by every constructor call with a new CacheManager2 of capacity 200000,
     * so all instances and the static clear methods share the latest one.
     */
    private static CacheManager2 RAMCache;

    /**
     * Points at the RecordCache singleton once a constructor has run. clearRecords and
     * isStoreReady dereference it without a null check.
     */
    private static RecordCache KeyStore;

    public static Object mutexloader;

    /**
     * Supplies getGameAction for mode 0x67 and holds the custom left, right and down key codes set
     * by setKeyCodes.
     */
    private static KeyCanvas _keyEventDispatcher;

    private boolean loading = false;

    /**
     * The last error page markup built by onCheck, returned by getLastError. It is null until the
     * first unsupported text type arrives.
     */
    private String errorMessage = null;

    /**
     * Passed with every saveFile, setState and download call so keyHandler can tell sessions
     * apart.
     */
    private int sessionId = 0;

    /**
     * Bits are OR-ed in by addOptions and never cleared here.
     */
    private short cache_flag = 0;

    private boolean paused = false;

    /** Action id of the progress dialog's retry button */
    public static final int retryActionId;
    /**
     * Tags the download progress dialog. Its left soft key does nothing, and its right soft key
     * stops the document, the same as the retry dialog.
     */
    private static int progressActionId;

    public static boolean isCall;
    public static boolean useCaret;

    /**
     * The host engine cast to BrowserPage in attachHost. It receives commands 10002 and 10014,
     * server commands, and owns the upload dialog.
     */
    private BrowserPage browser = null;

    /**
     * After onCheck builds an error page, it holds only that page string.
     */
    private Vector pendingRequests = new Vector();

    /** Pages visited in this run: {title, url}, newest last. */
    private static Vector visited = new Vector();

    /**
     * Created only if webEnabled is true at construction, yet many methods here dereference it
     * without a check.
     */
    public DocumentPage document;

    /**
     * Bytes of the image being uploaded. While non-null, action 304 and both upload menu choices
     * return early, so only one upload runs at a time.
     */
    private byte[] uploadData;
    /**
     * Built by action 304 as the decoded post_url plus "?g_key=…". startImageUpload therefore
     * appends its parameters with '&'.
     */
    private String uploadUrl;
    /**
     * Implicit list with two entries. commandAction identifies the chosen entry by comparing its
     * string by reference with Strings.get(225) and Strings.get(646).
     */
    private List uploadMenu;
    private Command menuSelect;
    private Command menuBack;
    /**
     * Sent as the ImgStyle and ImgFmt query parameters and reset to 0 by resetImageStyle and
     * resetImageFormat.
     */
    private int imageStyle;
    private int imageFormat;

    /**
     * Shared by every input TextBox; commandAction matches them with equals to close, commit or
     * paste.
     */
    private static Command cmdBack;
    private static Command cmdCom;
    private static Command cmdPaste;

    /**
     * Replaced on each upload. startImageUpload and cancelUploadTimer cancel both the task and its
     * Timer thread.
     */
    private TimerTask uploadTimeoutTask;
    private Timer uploadTimer;

    static {
        KeyStore = null;
        mutexloader = new Object();
        _keyEventDispatcher = new KeyCanvas();
        // Drawn in order from IdGenerator; the soft-key handlers compare scrollLabel.code with
        // these two ids to know which dialog fired.
        retryActionId = IdGenerator.next();
        progressActionId = IdGenerator.next();
        isCall = false;
        useCaret = false;
        String[] domainSuffixes = {".com", ".edu", ".net", ".org", ".cn"};
        cmdBack = new Command("返回", Command.BACK, 2);
        cmdCom = new Command("确定", Command.OK, 1);
        cmdPaste = new Command("粘贴", Command.SCREEN, 3);
    }

    /**
     * Throws NullPointerException for a null sph before touching any state. If cache setup throws,
     * the trace is printed and the constructor returns early, leaving viewport and document null.
     */
    public WapBrowser(short _x, short _y, short _w, short _h, NetworkCallback sph, MIDlet ml, int sessionId) {
        new Vector();
        if (sph == null)
            throw new NullPointerException();
        this.keyHandler = sph;
        this.sessionId = sessionId;
        try {
            RAMCache = CacheManager2.create(200000, false);
            // Lazily creates the shared RecordCache singleton so later instances reuse it.
            if (RecordCache.instance == null)
                RecordCache.instance = new RecordCache();
            KeyStore = RecordCache.instance;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        viewport = new Rect(_x, _y, _w, _h);
        if (webEnabled)
        {
            document = new DocumentPage(this, this);
            // Sizes the document to the viewport; the third argument is passed as 0.
            document.setViewport(viewport.width, viewport.height, 0);
        }
    }

    // ==================== Key Event Handling ====================

    /**
     * Handle key event
     *
     * @param keyCode The key code
     * @return true if handled
     */
    public final boolean dispatchKey(int keyCode)
    {
        // The finally block runs even when dispatch throws or returns early. It removes one count
        // from the shared counter under monitor and stops at zero.
        try {
            return dispatchKeyByMode(keyCode);
        } finally {
            synchronized (monitor) {
                if (counter > 0)
                    counter--;
            }
        }
    }

    /**
     * Clear the RAM cache
     */
    public static void clearRamCache()
    {
        // Unlike clearCache, this has no null check, so it needs at least one constructed
        // instance.
        RAMCache.clear();
    }

    /**
     * Clear the RAM cache of fetched pages and resources
     */
    public static void clearCache()
    {
        if (RAMCache != null)
            RAMCache.clear();
    }

    /**
     * Release the memory the engine holds for pages already shown
     */
    public final void release()
    {
        // Empties the RAM cache first so the following gc request can reclaim its contents.
        clearCache();
        System.gc();
    }

    /**
     * Clean up resources
     */
    public final void cleanup() {
        // With web enabled, destroys the document, empties the CacheManager singleton and cancels
        // its current connection with code 1. The RAM cache is cleared in either case.
        if (webEnabled) {
            document.destroy();
            CacheManager cacheManager = CacheManager.getInstance();
            cacheManager.clearItems();
            ConfigNode conn = cacheManager.connection;
            if (conn != null)
                conn.cancel(1);
        }
        RAMCache.clear();
    }

    /**
     * Clear RMS cache records
     */
    public static void clearRecords()
    {
        // Empties the in-memory entries, then deletes every record the store enumerates. Any
        // exception stops the loop silently, so some records may remain.
        RecordCache listener = KeyStore;
        if (!listener.entries.isEmpty())
            listener.entries.clear();
        try {
            if (RecordCache.store != null) {
                RecordEnumeration rs = RecordCache.store.enumerateRecords(null, null, true);
                while (rs.hasNextElement()) {
                    int id = rs.nextRecordId();
                    RecordCache.store.deleteRecord(id);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Check if RAM cache is empty
     */
    public static boolean isCacheAvailable()
    {
        // Returns true when the RAM cache holds nothing.
        return RAMCache.isEmpty();
    }

    /**
     * Check if RMS store is ready
     */
    public static boolean isStoreReady()
    {
        return KeyStore.isReady();
    }

    /**
     * Post data to URL
     */
    public final void submitPost(String url, byte[] data, boolean appendMode)
    {
        // The Content-Encoding header is added only when WebContentScreen.groupFlag is set. The
        // document then navigates to the request's resolvedUrl.
        HttpRequest request = new HttpRequest(url, data, this);

        if (WebContentScreen.groupFlag)
            request.addHeader("Content-Encoding", "qzip");

        if (webEnabled)
            document.navigate(request.resolvedUrl);
    }

    /**
     * Load URL in document
     */
    public final void loadUrl(String url)
    {
        // Uses the same commitInput path as the OK command of the input box.
        document.commitInput(url);
    }

    /**
     * Get page info
     *
     * @return Page info text bundle
     */
    public final TextBundle getPageInfo()
    {
        TextBundle textBundle = new TextBundle();
        if (document.getPageData() != null) {
            String url = document.getLocation();
            textBundle.body = document.getLocation();
            textBundle.title = document.getTitle();
            textBundle.footer = trimToHttp(url);
        }
        return textBundle;
    }

    private static String trimToHttp(String text)
    {
        if ("".equals(text) || text == null)
            return "";
        int index = text.indexOf("http://");
        if (index == -1)
            return text;
        return text.substring(index);
    }

    /**
     * Set saved state
     */
    public final void setSavedState(Theme form)
    {
        if (form == null)
            return;
        this.form = new Theme(form);
    }

    /**
     * Save current state
     */
    public final Theme saveState()
    {
        return new Theme(form);
    }

    /**
     * Paint event
     */
    public final void paint(Graphics g)
    {
        document.draw(g);
    }

    /**
     * Handle soft key press
     */
    public final void onSoftKey(int key)
    {
        // Every soft key, whether 105 or any other, ends in keyHandler.onFinished.
        if (105 == key)
            keyHandler.onFinished();
        else
            keyHandler.onFinished();
    }

    /**
     * Dispatch key by current mode
     */
    private boolean dispatchKeyByMode(int key)
    {
        // In mode 0x67, digits 48–57 finish at once. The configured down and right keys finish
        // without leaving the mode. Game actions 1, 2, 5 and 6 return to 0x65 and replay the key
        // through handleRawKey. Fire (8) or the left key return to 0x65 and finish. All other keys
        // are swallowed with true. Any exception yields false.
        try {
            switch (keymap_type) {
                case 0x65: //'e'
                    return handleRawKey(key);

                case 0x66: //'f'
                    keymap_type = 0x65; //'e'
                    // Recurses once at most, because the mode is now 0x65.
                    return dispatchKeyByMode(key);

                case 0x67: //'g'
                    break;

                default:
                    return false;
            }

            // Computed before the digit test so the navigation checks below can use it.
            int gameKey = _keyEventDispatcher.getGameAction(key);
            if (key >= 48 && key <= 57) {
                keyHandler.onFinished();
                return true;
            }

            if (key != _keyEventDispatcher.downKey && key != _keyEventDispatcher.rightKey) {
                if (gameKey == 1 || gameKey == 6 || gameKey == 2 || gameKey == 5) {
                    keymap_type = 0x65; //'e'
                    handleRawKey(key);
                    return true;
                }
                if (gameKey != 8 && key != _keyEventDispatcher.leftKey)
                    return true;
                keymap_type = 0x65; //'e'
            }
            keyHandler.onFinished();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Check if any key mode is active
     */
    public final boolean isKeyBusy()
    {
        // True in both non-default modes, so callers can tell that keys will not reach the page
        // directly.
        return keymap_type == 0x67 || keymap_type == 0x66;
    }

    /**
     * Check if in input mode
     */
    public final boolean isInputMode()
    {
        return keymap_type == 0x66;
    }

    /**
     * Check if current page is form page
     */
    public final boolean isFormPage()
    {
        // Null-safe, unlike isTextPage, which needs document to exist.
        return document != null && document.pageType == 103;
    }

    /**
     * Check if current page is text page
     */
    public final boolean isTextPage()
    {
        return document.pageType == 101;
    }

    /**
     * Handle raw key event
     *
     * @param key The key code
     * @return true if handled
     */
    private boolean handleRawKey(int key)
    {
        // Returns true only when a scroll moved, when key 6 was handled, or on any non-text page.
        // Digit commands such as 0, 2, 5 and 8 act but still return false.
        boolean handled = false;

        if (isTextPage()) {
            // Text page key handling
            host.onKey(key, false);

            // These two raw codes scroll horizontally and are checked before the numeric test, so
            // they never reach the digit switch.
            if (key == -37) {
                boolean result = lineLeft();
                keyHandler.onFinished();
                return result;
            }
            if (key == -33) {
                boolean result = lineRight();
                keyHandler.onFinished();
                return result;
            }

            if (KeyCanvas.isNumericKey(key)) {
                switch (key) {
                    case 35: //'#'
                        browser.handleCommand(10002);
                        break;
                    case 42: //'*'
                        browser.handleCommand(10014);
                        break;
                    case 48: //'0'
                        host.setTheme(host.getTheme() + 1);
                        break;
                    case 49: //'1'
                        handled = pageUp();
                        keyHandler.onFinished();
                        break;
                    case 50: //'2'
                        document.toggleView();
                        break;
                    case 51: //'3'
                        // With web disabled, this counts as handled. Otherwise the key is handled
                        // only when scrollToBottom did not return -1.
                        handled = webEnabled ? document.scrollToBottom() != -1 : true;
                        keyHandler.onFinished();
                        break;
                    case 52: //'4'
                        handled = pageDown();
                        keyHandler.onFinished();
                        break;
                    case 53: //'5'
                        host.toggleMenu();
                        break;
                    case 54: //'6'
                        if (webEnabled)
                            document.scrollToTop();
                        handled = true;
                        keyHandler.onFinished();
                        break;
                    case 56: //'8'
                        goBack();
                        break;
                    default:
                        break;
                }
            } else {
                // Navigation keys
                int gameAction = _keyEventDispatcher.getGameAction(key);
                // Rotated screens remap the MIDP game actions: UP (1) scrolls left, DOWN (6)
                // scrolls right, LEFT (2) moves a line up and RIGHT (5) a line down. FIRE selects
                // here but leaves handled false, unlike the unrotated branch.
                if (DeviceConfig.rotated) {
                    switch (gameAction) {
                        case 1: handled = lineLeft(); keyHandler.onFinished(); break;
                        case 2: handled = lineUp(); keyHandler.onFinished(); break;
                        case 5: handled = lineDown(); keyHandler.onFinished(); break;
                        case 6: handled = lineRight(); keyHandler.onFinished(); break;
                        case 8: document.select(); break;
                        default: break;
                    }
                } else {
                    switch (gameAction) {
                        // Unrotated screens: UP and DOWN move by line, and LEFT and RIGHT move by
                        // page.
                        case 1: handled = lineUp(); keyHandler.onFinished(); break;
                        case 2: handled = pageUp(); keyHandler.onFinished(); break;
                        case 5: handled = pageDown(); keyHandler.onFinished(); break;
                        case 6: handled = lineDown(); keyHandler.onFinished(); break;
                        case 8: document.select(); handled = true; break;
                        default: break;
                    }
                }
            }
            // Cleared after every text-page key, whatever branch ran.
            useCaret = false;
        } else {
            // Form page key handling
            switch (document.pageType) {
                case 102:
                                        // On input pages, FIRE submits the input and other keys
                                        // move the cursor. Digits and unmapped keys arrive as -1.
                                        int inputEventAction = mapGameAction(key);
                    if (inputEventAction == 8)
                        document.submitInput();
                    else
                        document.moveCursor(inputEventAction);
                    break;

                case 103:
                                        // On form pages, FIRE submits the form; every other key
                                        // goes to the form together with its mapped action.
                                        int formEventAction = mapGameAction(key);
                    if (formEventAction == 8)
                        document.submitForm();
                    else
                        document.handleFormKey(key, formEventAction);
                    break;

                default:
                    break;
            }
            // Non-text pages, including unknown page types, always report the key as handled.
            handled = true;
        }

        return handled;
    }

    /**
     * Returns -1 for numeric keys and for codes the host canvas rejects with
     * IllegalArgumentException. It uses host.gameCanvas rather than the static dispatcher.
     */
    private int mapGameAction(int key)
    {
        int result = -1;
        if (!KeyCanvas.isNumericKey(key)) {
            try {
                result = host.gameCanvas.getGameAction(key);
            } catch (IllegalArgumentException ex) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Check if key is a special function key
     */
    public static boolean isSpecialKey(int key)
    {
        // True for '#', '*', '5', '7' and '9' only.
        switch (key) {
            case 35: //'#'
            case 42: //'*'
            case 53: //'5'
            case 55: //'7'
            case 57: //'9'
                return true;
        }
        return false;
    }

    /**
     * Each scroll helper treats a -1 result from the document as "could not move" and returns
     * false. With web disabled, all of them return true without scrolling.
     */
    private boolean pageDown()
    {
        if (webEnabled) {
            int result = document.scrollPageDown();
            return result != -1;
        }
        return true;
    }

    private boolean pageUp()
    {
        if (webEnabled) {
            int result = document.scrollPageUp(false);
            return result != -1;
        }
        return true;
    }

    private boolean lineUp()
    {
        if (webEnabled) {
            int result = document.scrollUp();
            return result != -1;
        }
        return true;
    }

    private boolean lineDown()
    {
        if (webEnabled) {
            int result = document.scrollDown();
            return result != -1;
        }
        return true;
    }

    private boolean lineLeft()
    {
        if (webEnabled) {
            int result = document.scrollLeft();
            return !(result == -1);
        }
        return true;
    }

    private boolean lineRight()
    {
        if (webEnabled) {
            int result = document.scrollRight();
            return !(result == -1);
        }
        return true;
    }

    // ==================== Network Callbacks ====================

    /**
     * Enqueue response for processing
     */
    public final void onReply(HttpRequest response, HttpRequest request)
    {
        // Adds the elapsed whole seconds to the running page-time totals. Integer division
        // truncates, so a 2999 ms reply counts as 2.
        BrowserPage.totalPageTime +=
                (System.currentTimeMillis() - response.timestamp)
                        / 1000L;
        BrowserPage.pageTimeCount++;

        // Keep-alive requests are queued for later processing. Other requests wake the threads
        // waiting on mutex instead.
        synchronized (mutex) {
            if (request.keepAlive)
                eventQueue.addElement(new JobPair(response, request));
            else {
                new JobPair(response, request);
                mutex.notifyAll();
            }
        }
    }

    /**
     * Handle request cancel
     */
    public final void onError(HttpRequest response, HttpRequest request)
    {
    }

    /**
     * Intercept response before processing
     */
    public final boolean onCheck(HttpRequest request, HttpRequest response, int type)
    {
        // Returning false stops normal handling of the reply. Type 5 requests whose URL carries
        // action 4 run that action first, and cancelled requests stop here.
        if (request != null) {
            if (type == 5 && -1 != request.url.indexOf("KqqWap_Act=4"))
                handleWapAction("KqqWap_Act=4", request);
            if (request.cancelled)
                return false;
        }

        // Content-type checks apply only to type 3, page-priority requests that have a response.
        // Parameters are cut at the first ';', so "text/html; charset=utf-8" becomes "text/html".
        // A ';' at index 0 is kept.
        if (type == 3 && request.priority == DocumentPage.PAGE_PRIORITY && response != null) {
            String contentType = response.getHeader("Content-Type");
            if (contentType != null && contentType.length() > 0) {
                int semicolon = contentType.indexOf(';');
                if (semicolon > 0)
                    contentType = contentType.substring(0, semicolon);
            }

            // The five markup types fall through to return true and load normally.
            if (!ByteUtil.matches(contentType, "text/vnd.wap.wml")
                    && !ByteUtil.matches(contentType, "text/html")
                    && !ByteUtil.matches(contentType, "text/plain")
                    && !ByteUtil.matches(contentType, "application/vnd.wap.xhtml+xml")
                    && !ByteUtil.matches(contentType, "application/xhtml+xml")) {
                // Any other text/ type resets the key mode and builds a WML error card with
                // refresh and back links. The card is stored as the last error and pending item
                // and fed to the document as UTF-8.
                if (contentType != null && contentType.startsWith("text/")) {

                    keymap_type = 0x65;
                    StringBuffer errorBuffer = new StringBuffer();

                    errorBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.xml\">");
                    errorBuffer.append("<wml><card id=\"error\" title=\"1不支持网页类型\">");
                    errorBuffer.append("错误代码：005 <br/>");
                    errorBuffer.append("<p>非常抱歉！页面类型暂不支持，后续版本将改善解决。!<br/>");
                    errorBuffer.append("<br/>请尝试以下操作：");
                    errorBuffer.append("<br/><a href=\"");
                    errorBuffer.append("ext:refresh");
                    errorBuffer.append("\">刷新</a>或以后再试");
                    errorBuffer.append("<br/><a href=\"");
                    errorBuffer.append("ext:back");
                    errorBuffer.append("\">返回</a>到上一页面<br/></p></card></wml>");

                    String errorPage = errorBuffer.toString();
                    errorMessage = errorPage;
                    pendingRequests.removeAllElements();
                    pendingRequests.addElement(errorPage);
                    document.setData(DocumentPage.utf8(errorPage));
                    return false;
                }

                // Application descriptors and JAR archives are saved as "jar" and the session
                // moves to state 56, without a download call.
                if (ByteUtil.matches(contentType, "text/vnd.sun.j2me.app-descriptor")
                        || ByteUtil.matches(contentType, "application/java-archive")) {
                    String resolvedUrl = request.resolvedUrl;
                    keyHandler.saveFile(sessionId, resolvedUrl, "jar");
                    keyHandler.setState(sessionId, 56);
                    return false;
                }

                // Any other type moves the session to state 56 and passes the request and response
                // to keyHandler.download.
                keyHandler.setState(sessionId, 56);
                keyHandler.download(sessionId, request, response);
                return false;
            }
        }
        return true;
    }

    // ==================== DOM Event Callbacks ====================

    /**
     * Get current page info
     */
    public final TextBundle getCurrentPageInfo()
    {
        // Unlike getPageInfo, both body and footer hold the trimmed URL here, and the title is the
        // current page's name.
        TextBundle info = new TextBundle();
        if (webEnabled && document.getPageData() != null) {
            info.title = document.getCurrentPage().name;
            String info_body = document.getCurrentPage().url;
            info_body = trimToHttp(info_body);
            info.footer = info_body;
            info.body = info_body;
        }
        return info;
    }

    /**
     * Get page title
     */
    public final String getPageTitle()
    {
        return document.getTitle();
    }

    /**
     * Go back to previous page
     */
    public final boolean goBack()
    {
        // Returns true whether or not there was history to go back to.
        document.back();
        return true;
    }

    /**
     * Check if has history
     */
    public final boolean hasHistory()
    {
        return document.canGoBack();
    }

    /**
     * Check if page is ready
     */
    public final boolean isPageReady()
    {
        return document.hasContent() && !document.isLoading();
    }

    /**
     * Check if page is loading
     */
    public final boolean isPageLoading()
    {
        // Null-safe, so it reports false before a document exists.
        return document != null ? document.isLoading() : false;
    }

    /**
     * Check if has page content
     */
    public final boolean hasPageContent()
    {
        return document.hasContent();
    }

    public final boolean isSupported()
    {
        // Always reports false.
        return false;
    }

    /**
     * Set key codes for navigation
     */
    public static void setKeyCodes(int left, int right, int up, int down)
    {
        // Only down, left and right are stored; dispatchKeyByMode compares keys against them in
        // mode 0x67.
        _keyEventDispatcher.downKey = down;
        _keyEventDispatcher.leftKey = left;
        _keyEventDispatcher.rightKey = right;
    }

    /**
     * Get page charset
     */
    public final String getPageCharset()
    {
        return document.getCharset();
    }

    /**
     * Get last error page
     */
    public final String getLastError()
    {
        return errorMessage;
    }

    /**
     * Add option flag
     */
    public final void addOptions(short options)
    {
        // Flags accumulate; for example, adding 0x1 and then 0x4 leaves 0x5.
        this.cache_flag |= options;
    }

    /**
     * Send data to document
     */
    public final void sendData(byte[] data)
    {
        document.setData(data);
    }

    /**
     * A method used to test if this is a file type.
     *
     * @return
     */
    public final boolean isFileType()
    {
        // True when the current page's type byte is 4, 5 or 6.
        ProfileInfo pi = document.getCurrentPage();
        byte contentType = pi.type;
        return (contentType == 0x04 || contentType == 0x06 || contentType == 0x05);
    }

    /**
     * Stop all operations
     */
    public final void stopAll()
    {
        host.gameCanvas.cancelAll();
    }

    /**
     * Notify waiting threads
     */
    public final void notifyWaiters()
    {
        // The RAM cache is emptied before waiting threads are woken. Exceptions while notifying
        // are ignored.
        RAMCache.clear();
        try {
            synchronized (mutex) {
                mutex.notifyAll();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Set host screen
     */
    public final void attachHost(MainScreen screen)
    {
        // Must run before keys arrive, because host and browser are used unchecked elsewhere.
        this.host = screen;
        this.browser = (BrowserPage)
                this.host.getEngine();
    }

    /**
     * Hide loading indicator
     */
    public final void hideLoading()
    {
        host.hideProgress();
    }

    /**
     * NetworkCallback implementation
     */
    public final void onEvent(int event, Vector data)
    {
        // Progress events build a label such as prefix + "12K", or "12K/40K" when a second element
        // is present and not "0". On a WebContentScreen this shows the progress dialog and
        // returns; otherwise it falls through to the retry dialog at the end.
        String msg;
        switch (event) {
            case 510:
            case 511:
            case 512:
            case 602:
            case 701:
            case 712:
                if (state_connecting == '\u025a')
                    msg = "下载: ";
                else if (state_connecting == '\u02bd')
                    msg = "上传: ";
                else if (state_connecting == '\u01fe')
                    msg = "正在打开 ";
                else if (state_connecting == '\u01ff')
                    msg = "连接成功 ";
                else
                    msg = "接收数据 ";
                if (data != null) {
                    msg = msg + data.elementAt(0) + "K";
                    String wholeFile;
                    // A total of "0" is treated as unknown and left out of the label.
                    if (data.size() > 1 && (wholeFile = (String) data.elementAt(1)) != null && !wholeFile.equals("0"))
                        msg = msg + "/" + data.elementAt(1) + "K";
                }
                if (host.gameCanvas.getCurrentScreen() instanceof WebContentScreen) {
                    host.showProgress(msg, "", Strings.get(2), progressActionId, this);
                    return;
                }
                break;

            case 513: {
                if (data != null && data.size() > 0) {
                    String _timerStr = (String) data.elementAt(0);
                    // Strings longer than four characters keep their first three plus "..", so
                    // "12345" becomes "123..".
                    if (_timerStr.length() > 4) {
                        _timerStr = _timerStr.substring(0, 3) + "..";
                    }
                    host.showMessage(_timerStr, 3);
                }
                return;
            }

            case 518:
            case 603:
            case 713: {
                host.hideProgress();
                WebContentScreen.pageLoaded = true;
                stopAll();
                // Requires data with at least one element. The URL's action runs only if its
                // action parameter is non-empty.
                String url = (String) data.elementAt(0);
                if (!"".equals(ByteUtil.getParam("KqqWap_Act", url)))
                    handleWapAction(url, null);
                return;
            }

            case 710:
                msg = "连接网络";
                break;

            default:
                return;
        }
        // This dialog carries retryActionId: its left soft key sends command 10002 and its right
        // soft key stops the document.
        host.showProgress(msg, Strings.get(428), Strings.get(2), retryActionId, this);
    }

    /**
     * Branches on the action parameter. 16 logs in and resets the canvas twice when login returns
     * 0. 304 opens the upload menu. 4 forwards a server command and then raises event 713. 13
     * opens a chat for a valid id. 3 forwards the URL. 21 requests a face image. Unknown actions
     * do nothing.
     */
    private void handleWapAction(String url, HttpRequest request)
    {
        String action = ByteUtil.getParam("KqqWap_Act", url);
        if (action.equals("16")) {
            String sid = ByteUtil.getParam("sid", url);
            String qq = ByteUtil.getParam("qqId", url);
            try {
                if (PollTask2.login(Long.parseLong(qq),
                    EntryEditScreen.lastName, sid) != 0) {
                    return;
                }
                host.gameCanvas.reset();
                host.gameCanvas.reset();
                host.onLoggedIn();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (action.equals("304")) {
            // An upload already in progress blocks a second upload menu.
            if (uploadData != null)
                return;
            String g_key = ByteUtil.getParam("g_key", url);
            uploadUrl = ByteUtil.getParam("post_url", url);
            uploadUrl = ByteUtil.decode(uploadUrl);
            uploadUrl += "?g_key=" + g_key;
            uploadMenu = new List("请选择上传方式", List.IMPLICIT);
            menuSelect = new Command(Strings.get(0), Command.OK, 1);
            menuBack = new Command(Strings.get(1), Command.BACK, 1);
            uploadMenu.append(Strings.get(225), null);
            uploadMenu.append(Strings.get(646), null);
            uploadMenu.setSelectCommand(menuSelect);
            uploadMenu.addCommand(menuBack);
            uploadMenu.setCommandListener(this);
            host.showDisplayable(uploadMenu, false);
        } else if (action.equals("4")) {
            browser.onServerCommand("", action, request);
            // Event 0x2c9 is 713, which reuses the page-loaded branch of onEvent with an empty
            // URL.
            Vector v = new Vector(1);
            v.addElement("");
            onEvent(0x2c9, v);
        } else if (action.equals("13")) {
            String qq = ByteUtil.getParam("qqId", url);
            long uin = 0;
            try {
                uin = Long.parseLong(qq);
            } catch (Exception ex) {
            }
            if (PollTask2.isValidUin(uin)) {
                host.openChat(uin);
            }
        } else if (action.equals("3")) {
            browser.onServerCommand(url, action, request);
        } else if (action.equals("21")) {
            String t = ByteUtil.getParam("headnum", url);
            int headNumber = -1;
            try {
                headNumber = Integer.parseInt(t);
            } catch (Exception ex) {
            }
            if (headNumber >= 0) {
                try {
                    // Blocks the calling thread for one second before requesting the face.
                    Thread.sleep(1000);
                } catch (Exception ex1) {
                }
                PollTask2.requestFace(headNumber);
            }
        }
    }

    /**
     * Show input dialog
     */
    public final void showInput(String tipStr, String contentStr, boolean isNumber, String Uuencoded, int MaxLength)
    {
        // The maximum length defaults to 256 and is overridden only by a positive MaxLength.
        // Initial text is cut to fit, because a MIDP TextBox rejects text longer than its maximum.
        // For example, 300 characters with MaxLength 0 become 256.
        int xp_maxlen = 256;
        if (MaxLength > 0)
            xp_maxlen = MaxLength;
        int intputType = 0;
        // A format string containing 'n' in either case sets constraint 3 (PHONENUMBER in MIDP
        // TextField), and isNumber adds the 0x10000 modifier bit.
        if (Uuencoded != null && Uuencoded.toLowerCase().indexOf('n') !=
            -1)
            intputType |= 3;
        if (isNumber)
            intputType |= 0x10000;

        if (tipStr == null)
            tipStr = "";
        if (contentStr == null)
            contentStr = "";

        if (contentStr.length() > xp_maxlen)
            contentStr = contentStr.substring(0, xp_maxlen);
        TextBox inputBox = new TextBox(tipStr, contentStr, xp_maxlen,
                                       intputType);
        inputBox.addCommand(cmdCom);
        inputBox.addCommand(cmdBack);
        // The paste command is offered only when PasteHelper reports it available.
        if (PasteHelper.isEnabled())
            inputBox.addCommand(cmdPaste);
        inputBox.setCommandListener(this);
        host.gameCanvas.showDisplayable(inputBox, true);
    }

    /**
     * Show error message
     */
    public final void showError(String errorMsg)
    {
        host.hideProgress();
        host.showMessage("抱歉，" + errorMsg, 3000L);
    }

    /**
     * Open the attachment picker if uploads are supported
     */
    public final void showAttachmentPicker()
    {
        // Without upload support the user gets a three-second message and no picker opens.
        if (!PlatformInfo.supportsUpload) {
            host.showMessage("抱歉，此版本不支持上传附件。", 3000L);
            return;
        }
        host.getFileBrowser().pickFile(this, -1, "请选择附件");
    }

    public final void onProgress(int fileSize, int progress)
    {
        // Maps the first argument to a path through FileStore and inserts that text into the
        // document, if one exists.
        String path = FileStore.getPath(fileSize);
        if (document != null)
            document.insertText(path);
    }

    public final void onFinished()
    {
    }

    /**
     * Record URL in history
     */
    public final void recordUrl(String value, String title)
    {
        // Both requests target the same URL. The second only carries the content length, parsed
        // from title, which throws NumberFormatException if title is not numeric.
        HttpRequest request = new HttpRequest(value, null, this, true);
        HttpRequest _header = new HttpRequest(value, null, this, true);
        request.setUrl(value);
        request.priority = 51;
        _header.contentLength = Long.parseLong(title);
        keyHandler.download(sessionId, request, _header);
    }

    /**
     * Adds a link to the history unless it is the home page
     */
    public final void addHistory(String alternateUrl, String afterUrl)
    {
        // Null and the home page URL are skipped. At 20 entries the oldest is removed before
        // adding, so the list never exceeds 20.
        if (afterUrl != null && !afterUrl.equals("vendor://homepage/")) {
            if (visited.size() >= 20)
                visited.removeElementAt(0);
            visited.addElement(new String[] {alternateUrl, afterUrl});
        }
    }

    // ==================== Event Listeners ====================

    /**
     * CommandListener implementation
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c.equals(cmdBack)) {
            host.gameCanvas.close();
        } else if (c.equals(cmdCom)) {
            // The typed text is committed before the box closes.
            document.commitInput(((TextBox) d).getString());
            host.gameCanvas.close();
        } else if (c.equals(cmdPaste)) {
            // A paste result of -1 shows an error alert and leaves the box open.
            if (d instanceof TextBox
                && PasteHelper.pasteIntoBox((TextBox) d) == -1)
                host.gameCanvas.showAlert(new Alert(Strings.get(16), Strings.get(251),
                                              null, AlertType.ERROR));
        } else if (c == menuSelect) {
            // Compares by reference, so this relies on Strings.get returning the same instance
            // that was appended to the menu.
            if (Strings.get(225) == uploadMenu.getString(uploadMenu.
                getSelectedIndex())) {
                if (uploadData != null)
                    return;
                // Devices with video capture use the camera screen; others open host dialog mode 3
                // with the browser's capture mode.
                if (PlatformInfo.supportsVideoCapture()) {
                    AvatarLoader callback = new AvatarLoader(this);
                    CameraCapture.show(host, null, Strings.get(37),
                        Strings.get(217), callback);

                } else {
                    ScreenLifecycle callback = new ScreenLifecycle(this);
                    host.dialog.open(
                        3,
                        BrowserPage.captureMode,
                        callback);
                    host.dialog.setTitle(
                        Strings.get(218));
                    host.dialog.setHint(Strings.get(0));
                }
            } else if (Strings.get(646) == uploadMenu.getString(uploadMenu.
                getSelectedIndex())) {
                if (uploadData != null)
                    return;
                // The second menu entry picks an existing image through the file browser instead.
                PhotoPicker callback = new PhotoPicker(this);
                host.getFileBrowser().pickFor(callback,
                                                   1,
                                                   Strings.get(645));
            }
        } else if (c == menuBack) {
            host.goBackScreen();
        }
    }

    /**
     * StateListener implementation
     */
    public final void onFire(Object source)
    {

    }

    /**
     * FocusListener implementation
     */
    public final void onLeftSoftKey(Object source)
    {
        // The retry dialog reissues command 10002 on the engine, and the progress dialog's left
        // key does nothing.
        if (source.equals(host.scrollLabel)) {
            int actionId = host.scrollLabel.code;
            if (actionId == retryActionId) {
                ((BrowserPage) host.getEngine()).
                    handleCommand(10002);
                return;
            }
            if (actionId == progressActionId)
                return;
        }
    }

    /**
     * ActivateListener implementation
     */
    public final void onRightSoftKey(Object source)
    {
        // Either dialog's right soft key resets the label and stops the document's load.
        if (source.equals(host.scrollLabel))
            if (host.scrollLabel.code == retryActionId ||
                host.scrollLabel.code == progressActionId) {
                host.scrollLabel.reset();
                document.stop();
            }
    }

    // ==================== Internal Access ====================

    /**
     * Static utility method for creating image upload task.
     *
     * @param target The WapBrowser instance
     * @param data Image data bytes
     * @param imgStyle Image style type
     * @param imgFormat Image format type
     */
    static void startImageUpload(WapBrowser target, byte[] data, int imgStyle, int imgFormat)
    {
        // Requires uploadUrl from action 304 and an attached browser. The request posts the raw
        // bytes as octet-stream to, for example, "…?g_key=K&ImgStyle=1&ImgFmt=2&ImgSize=5120". The
        // upload dialog then tracks the returned task id.
        target.uploadData = data;
        target.imageStyle = imgStyle;
        target.imageFormat = imgFormat;
        // Any earlier timeout task and timer are cancelled so only one timeout is pending.
        if (target.uploadTimeoutTask != null)
            target.uploadTimeoutTask.cancel();
        if (target.uploadTimer != null)
            target.uploadTimer.cancel();
        // Give the upload one minute before the timeout task runs
        target.uploadTimer = new Timer();
        target.uploadTimeoutTask = new UploadTimeoutTask(target);
        target.uploadTimer.schedule(target.uploadTimeoutTask, 60000L);
        ResponseListener listener = new ResponseListener(target);
        HttpRequest request = new HttpRequest(target.uploadUrl + "&ImgStyle=" + imgStyle
                + "&ImgFmt=" + imgFormat + "&ImgSize=" + data.length, data, listener);
        request.method = "POST";
        request.addHeader("Content-Type", "application/octet-stream");
        int taskId = GameApp.httpClient.submit(request);
        TaskListener progressListener = new TaskListener(target);
        target.browser.uploadDialog.show(taskId, progressListener);
        target.browser.uploadDialog.secondaryText = Strings.get(2);
        target.browser.uploadDialog.setMessage(Strings.get(226));
    }

    /**
     * Both accessors return the same browser field.
     */
    static BrowserPage getBrowserPage(WapBrowser target)
    {
        return target.browser;
    }

    static BrowserPage getBrowserScreen(WapBrowser target)
    {
        return target.browser;
    }

    /**
     * Repaints after the document changed
     */
    public final void repaintPage()
    {
        // Repainting is delegated to keyHandler.onFinished, the same call used after handled keys.
        keyHandler.onFinished();
    }

    /**
     * Stops the pending timeout along with its Timer thread. Safe to call when no upload was
     * started.
     */
    static void cancelUploadTimer(WapBrowser target)
    {
        if (target.uploadTimeoutTask != null)
            target.uploadTimeoutTask.cancel();
        if (target.uploadTimer != null)
            target.uploadTimer.cancel();
    }

    /**
     * Clearing uploadData lets action 304 and the upload menu start a new upload. The argument is
     * ignored and null is returned.
     */
    static byte[] clearUploadData(WapBrowser target, byte[] data)
    {
        target.uploadData = null;
        return null;
    }

    /**
     * Resets the style to 0 whatever is passed and returns 0; resetImageFormat does the same for
     * the format.
     */
    static int resetImageStyle(WapBrowser target, int style)
    {
        target.imageStyle = 0;
        return 0;
    }

    static int resetImageFormat(WapBrowser target, int format)
    {
        target.imageFormat = 0;
        return 0;
    }

    static byte[] getUploadData(WapBrowser target)
    {
        return target.uploadData;
    }

    static int getImageStyle(WapBrowser target)
    {
        return target.imageStyle;
    }

    static int getImageFormat(WapBrowser target)
    {
        return target.imageFormat;
    }
}
