package unnamed;

/**
 * The in-app web engine that MainScreen loads by name: it owns the browser (a WapBrowser behind
 * an AppFacade, shown in a WebContentScreen) and opens in it every page the program hands over
 * in mode 1. It is also the browser's NetworkCallback.
 */
public class BrowserPage implements GameEngine, NetworkCallback, ActivateListener {
    /** Index of the engine tab shown, -1 when none. */
    public static int currentTab = -1;
    /** Seconds spent loading pages and number of pages, for the statistics. */
    public static long totalPageTime;
    public static int pageTimeCount;

    /** Id of the prompt shown when the phone cannot capture pictures. */
    public static final int DIALOG_NO_CAMERA = Flags.nextId();
    /** Dialog id the capture prompt is opened with. */
    public static final int captureMode = DIALOG_NO_CAMERA;
    /** Ids of the alerts of the menu commands. */
    public static final int DIALOG_LOW_MEMORY = Flags.nextId();
    public static final int DIALOG_FILE_TOO_LARGE = Flags.nextId();
    public static final int DIALOG_FILE_EMPTY = Flags.nextId();
    public static final int DIALOG_NO_ACCOUNT = Flags.nextId();
    public static final int DIALOG_PAGE_INFO = Flags.nextId();
    /** The picture picker's alerts: the file is too large / could not be read. */
    public static final int ALERT_OK = DIALOG_FILE_TOO_LARGE;
    public static final int ALERT_CANCEL = DIALOG_FILE_EMPTY;
    /** AppConfig.buildUrl ids of the engine's own pages; [0] is its home page. */
    public static final byte[] PAGE_KINDS = {(byte) 13};

    public MainCanvas2 display;
    public MainScreen canvasHost;
    /**
     * Progress dialog of a picture upload: the host's progress dialog, which the upload listeners
     * also reset.
     */
    public ScrollLabel uploadDialog;
    /** The host's alert box, used by the menu commands and the post composer. */
    public Flags alertDialog;
    /** The host's progress bar, shown while an upload or a post is sent. */
    public ScrollLabel loadingView;
    /** The HTTP communicator the engine's requests go through. */
    NetworkChecker http;
    private PollTask2 pollTask;
    private GameStats stats;
    private GroupScreen groupScreen;
    private ChatPostScreen postScreen;
    private AppConfig config;

    private AppFacade facade;
    private WebContentScreen screen;
    private ActionHandler actions;
    private boolean active;
    private int paletteIndex = -1;
    private String status = "";

    public BrowserPage() {
    }

    public final void init(MainCanvas2 canvas, MainScreen screen, PollTask2 pollTask, GameStats stats, GroupScreen groupScreen, NetworkChecker http, AppConfig config) {
        this.display = canvas;
        this.canvasHost = screen;
        this.pollTask = pollTask;
        this.stats = stats;
        this.groupScreen = groupScreen;
        this.http = http;
        this.config = config;
        this.uploadDialog = screen.scrollLabel;
        this.alertDialog = screen.dialog;
        this.loadingView = screen.scrollLabel;
        this.actions = new ActionHandler(this);
        // The engine starts the IM core: the poll task reports to the carousel.
        pollTask.start(groupScreen, groupScreen);
    }

    /**
     * Creates the browser on first use, sized to the screen.
     */
    private WapBrowser browser() {
        if (this.facade == null) {
            this.facade = new AppFacade((short) 0, (short) 0, (short) this.display.getWidth(), (short) (this.display.getHeight() - MainScreen.panelHeight),
                    this, MainCanvas2.getMidlet(), 0, 0, this.http);
            this.facade.setDisplay(this.canvasHost);
            this.screen = new WebContentScreen(this.display, this.canvasHost, this.facade);
        }
        return this.facade.getEngine();
    }

    /**
     * Shows the browser screen and opens url in it. A page opened from the contact list while the
     * browser is still on the stack under it (the quick menu over the browser shows the list
     * first, see MainScreen.openUrl) loads in the browser as it stands, and the screens above it
     * go.
     */
    private void open(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        WapBrowser b = browser();
        if (b == null) {
            return;
        }
        if (this.display.getCurrentScreen() == this.groupScreen && this.display.findScreen(this.screen) != -1) {
            this.display.popTo(this.screen);
        } else {
            this.display.showScreen(this.screen, true);
        }
        this.status = url;
        b.loadUrl(url);
        this.display.requestRepaint();
    }

    /**
     * Opens the page a code of the screens stands for, its address from the configuration the
     * server sends, with the uin (B_UID, the user's own for 0, as the menu commands send it) and
     * the text as parameters: 1 the profile page of buddy uin and 9 the user's own (text 4, as
     * MainScreen.openProfile), 8 the signature page (text 0, as AppConfig.run(0)), every other
     * code its text 50 + code (0 settings, 2 group space, 6 personal centre, 11 web file
     * transfer, 12 VIP page, 16 token details and help...). A text that is a URL is opened as it
     * is (13 picture list, 17 group message link).
     */
    public final void dispatch(int code, long uin, String text) {
        if (text == null || !(text.startsWith("http://") || text.startsWith("https://"))) {
            byte id = code == 1 || code == 9 ? 4 : code == 8 ? 0 : (byte) (50 + code);
            text = AppConfig.format(id, 4, "&B_UID=" + (uin != 0L ? uin : PollTask2.getLoginUin()) + "&text="
                    + UrlCodec.encode(text, true));
        }
        open(text);
    }

    public final void submit(String url) {
        open(url);
    }

    public final void sendText(String text) {
        open(text);
    }

    public final void sendCommand(String url) {
        open(url);
    }

    public final void sendRequest(int code, long uin, String params) {
        dispatch(code, uin, params);
    }

    /**
     * Mode 6 announces a page its caller opens itself through AppConfig.sink; other kinds are menu
     * commands of the action handler.
     */
    public final void sendAction(int kind, int mode, String url) {
        if (mode != 6) {
            this.actions.onCommand(kind);
        }
    }

    /**
     * Event 101 closes the browser, 102 stops the page being loaded, 104 changes the palette.
     */
    public final void update(int event, int value) {
        WapBrowser b = this.facade == null ? null : this.facade.getEngine();
        switch (event) {
            case 101:
                close();
                break;
            case 102:
                if (b != null && b.isPageLoading() && b.document != null) {
                    b.document.destroy();
                }
                break;
            case 104:
                this.paletteIndex = value;
                break;
            default:
                break;
        }
    }

    public final void post(int event, int value) {
        update(event, value);
    }

    public final void postEvent(int event, int value) {
        update(event, value);
    }

    public final void refresh(int paletteIndex) {
        this.paletteIndex = paletteIndex;
        if (this.screen != null) {
            this.display.requestRepaint();
        }
    }

    /**
     * Drops the RAM cache of the browser.
     */
    public final void flush() {
        if (this.facade != null) {
            WapBrowser.clearRamCache();
        }
    }

    public final void reset() {
        this.active = false;
        currentTab = -1;
    }

    public final void applyMode(boolean mode) {
        this.active = mode;
    }

    public final boolean canCancel(Object item) {
        return owns(item) && this.facade != null && this.facade.getEngine() != null && this.facade.getEngine().isPageLoading();
    }

    /**
     * The engine shows its pages on its own screen, so no carousel item is one of its tabs.
     */
    public final boolean owns(Object item) {
        return item != null && item == this.screen;
    }

    public final boolean isCurrentItem(Object item) {
        return owns(item) && this.active;
    }

    public final int getTabIndex() {
        return 0;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The title of the page shown, or the URL being opened.
     */
    public final String getStatus() {
        if (this.facade != null && this.facade.getEngine() != null) {
            String t = this.facade.getEngine().getPageTitle();
            if (t != null && t.length() > 0) {
                return t;
            }
        }
        return this.status;
    }

    /**
     * Moves the focus of the page step items (negative: backwards).
     */
    public final void moveSelection(int from, int step) {
        WapBrowser b = this.facade == null ? null : this.facade.getEngine();
        if (b == null || b.document == null) {
            return;
        }
        for (int i = 0; i < (step < 0 ? -step : step); i++) {
            if (step < 0) {
                b.document.scrollLeft();
            } else {
                b.document.scrollRight();
            }
        }
    }

    public final int getDefaultValue() {
        return this.paletteIndex;
    }

    /**
     * Shows the browser screen again with the page it had, or opens the engine's home page
     * (menu command 11005) when it has none.
     */
    public final void openTopTab() {
        if (getCurrentUrl() != null) {
            this.display.showScreen(this.screen, true);
        } else {
            this.actions.onCommand(11005);
        }
    }

    public final void reloadCurrentTab() {
        handleCommand(10002);
    }

    /**
     * 10002 reloads the page, 10014 goes back; other ids go to the action handler.
     */
    public final void handleCommand(int commandId) {
        WapBrowser b = this.facade == null ? null : this.facade.getEngine();
        if (commandId == 10002) {
            if (b != null && b.document != null) {
                b.document.retry();
            }
        } else if (commandId == 10014) {
            if (b != null) {
                b.goBack();
            }
        } else {
            this.actions.onCommand(commandId);
        }
    }

    /**
     * A page asked the client for an action (KqqWap_Act): 3 opens the URL in the browser,
     * 4 reloads the current page.
     */
    public final void onServerCommand(String url, String action, HttpRequest request) {
        if ("3".equals(action)) {
            String target = request != null ? request.getUrl() : url;
            open(target);
        } else if ("4".equals(action)) {
            handleCommand(10002);
        }
    }

    /**
     * The post composer, created on first use.
     */
    public final ChatPostScreen getPostScreen() {
        if (this.postScreen == null) {
            this.postScreen = new ChatPostScreen(this);
        }
        return this.postScreen;
    }

    /**
     * Counts one use of a menu command or composer action in the usage statistics.
     */
    public final void countUse(int id) {
        if (this.stats != null) {
            this.stats.recordMode(id);
        }
    }

    /**
     * Whether the browser screen is the one shown.
     */
    public final boolean isShown() {
        return this.screen != null && this.display.getCurrentScreen() == this.screen;
    }

    /**
     * URL of the page shown in the browser, or null when none.
     */
    public final String getCurrentUrl() {
        WapBrowser b = this.facade == null ? null : this.facade.getEngine();
        if (b == null || b.document == null) {
            return null;
        }
        return b.document.getLocation();
    }

    /**
     * Shows the title and address of the page in the alert box.
     */
    public final void showPageInfo() {
        WapBrowser b = this.facade == null ? null : this.facade.getEngine();
        TextBundle info = b == null ? new TextBundle() : b.getPageInfo();
        StringBuffer text = new StringBuffer();
        if (info.title != null && info.title.length() > 0) {
            text.append(info.title).append('\n');
        }
        if (info.footer != null && info.footer.length() > 0) {
            text.append(info.footer);
        } else if (this.status != null) {
            text.append(this.status);
        }
        this.alertDialog.open(text.toString(), null, Strings.get(1), 4, DIALOG_PAGE_INFO, this, true);
    }

    // ActivateListener: the alerts the engine opens for itself close on any soft key.

    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }

    public final void onLeftSoftKey(Object source) {
        if (source == this.alertDialog) {
            this.alertDialog.hide();
        }
    }

    public final void onRightSoftKey(Object source) {
        if (source == this.alertDialog) {
            this.alertDialog.hide();
        }
    }

    /**
     * Leaves the browser: stops loading, frees the page and shows the home screen.
     */
    public final void close() {
        if (this.facade != null) {
            this.facade.destroyEngine();
            this.facade = null;
            this.screen = null;
        }
        this.active = false;
        currentTab = -1;
    }

    // NetworkCallback

    public final void onFinished() {
        this.display.requestRepaint();
    }

    public final void setState(int sessionId, int state) {
        this.status = String.valueOf(state);
    }

    /**
     * Takes the receiving bar down and hands the link to the platform (installation of a jar/jad).
     */
    public final void saveFile(int sessionId, String url, String ext) {
        this.canvasHost.hideProgress();
        try {
            MainCanvas2.getMidlet().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply the browser cannot show. While the post composer picks a picture (the page of
     * AppConfig text 12), it is the picture chosen: its URL goes into the post and the composer
     * comes back. Anything else is saved to the phone by a DownloadTask, shown until it ends.
     */
    public final void download(int sessionId, HttpRequest request, HttpRequest response) {
        String url = request.resolvedUrl != null ? request.resolvedUrl : request.getUrl();
        if (this.postScreen != null && this.postScreen.isUploading()) {
            this.postScreen.onPictureChosen(url);
            this.canvasHost.hideProgress();
            this.display.goBack();
            return;
        }
        this.canvasHost.hideProgress();
        DownloadTask task = new DownloadTask();
        task.init(this.screen);
        this.display.showScreen(task, true);
        task.onResponseHeaders(request, response);
    }
}
