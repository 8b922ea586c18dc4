/*
 * Runs the MIDlet's user interface: it owns the canvas and the top-level screens, builds them in
 * stages, and routes menu commands, soft keys, dialog answers and HTTP replies to a screen or to
 * the engine. The stages are init (palette, theme, splash), then initScreens and initPanels, with
 * the engine loaded lazily through getEngine. It also draws the chrome other screens call into:
 * title bars, the soft-key bar with its pre-rendered background pixels, scroll and slider bars,
 * the ticker-style message bar and the animated status icon. Shared state lives in the static
 * colour fields that applyTheme sets, in the dialog ids compared by the soft-key handlers, and in
 * PollTask2's static session and profile settings. init creates the palette that every drawing
 * helper reads, so it has to run before anything is painted.
 */
package unnamed;

import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainScreen implements ActionListener, CommandListener, PlayerListener, ActivateListener, DataListener, EventSink, ScreenHost2 {
    /**
     * Dialog choice id tested in both soft-key handlers: with it the left key hides the dialog and
     * opens an empty account entry form, and the right key goes back to the logged-out page in the
     * carousel.
     */
    private static int idEntryEdit = Flags.nextId();
    public long lastMark = 0L;
    public static int initStep = 0;
    public static int ALIGN_CENTER = 1;
    public static int barWidth = 5;
    public static int thumbWidth = 4;
    public static int panelHeight = 24;
    /**
     * Texts read once in the static block: LABEL_A is the waiting message of the dialog opened
     * with idRetry, LABEL_B titles the left tab, and LABEL_C and LABEL_D label menu entries 44 and
     * 28.
     */
    private static final String LABEL_A;
    private static final String LABEL_B;
    private static final String LABEL_C;
    private static final String LABEL_D;
    /**
     * Dialog ids handed out by Flags.nextId in the static block; the soft-key handlers read
     * dialog.getChoice() and compare it with these to tell which dialog a key answered.
     */
    private static int idClose;
    private static int idRetry;
    /**
     * Canvas that holds the screen stack; showing screens, going back and repaint requests all go
     * through it, and it calls back into this object as its owner.
     */
    public MainCanvas2 gameCanvas;
    private SplashScreen2 splash;
    public GroupScreen groupScreen;
    /** Counts the chats open in the chat screen for the carousel. */
    public ChatIndicator chatIndicator = new ChatIndicator();
    /** State of the busy mark set while a message is handed to the server (0 idle). */
    private int busyState = 0;
    /** Until when (ms) the busy mark stays up. */
    private long busyUntil = 0L;
    /** The three tab lists of the logged-in carousel: buddies, groups, and recent chats. */
    public AppContext2 leftTab;
    public AppContext2 centerTab;
    public AppContext2 rightTab;
    /** The logged-out page of the carousel (account and login entry). */
    public OptionsList homeItem;
    MessageHistoryView historyView;
    public QuickMenu quickMenu;
    DialogHelper actionPanel;
    /** Adds friends: number entry, request, verification message and the server's answers. */
    public VerifyScreen friendAdder;
    /** Plays and records voice clips for the chat screen. */
    public AudioPlayer audioPlayer;
    RecordListScreen recordScreen;
    private FriendSearchScreen friendSearch = null;
    public AppMenuScreen appMenu = null;
    public Flags dialog;
    public ScrollLabel scrollLabel;
    /**
     * Built by initEngine from a class looked up by name at run time, or a NullEngine when that
     * lookup fails; getEngine creates it on first use.
     */
    private GameEngine engine;
    public PollTask2 pollTask;
    public AppConfig config;
    /**
     * Palette read by every drawing helper here; it stays null until init creates it, and
     * applyTheme then selects a scheme inside the same object.
     */
    public static ColorPalette colors;
    /**
     * Index of the scheme in use, read from the record store by init and written back by
     * applyTheme only when it changes.
     */
    private int themeIndex = 0;
    /** The selected colour scheme, the same object as colors; applyTheme sets it. */
    public static ColorPalette theme;
    /** The same object again, under the name the list screens use. */
    public static ColorPalette palette;
    /** Alignment of screen titles drawn with drawHeaderText (centred). */
    public static int labelColor = 1;
    public static int titleStyle = 1;
    public static int titleBarColor = 1;
    public static int headerIcon = 1;
    /** Width of the scroll bar at the right edge of a file view. */
    public static int iconWidth = 5;
    /** Height of the title bar at the top of a screen. */
    public static int titleHeight = 24;
    /** Height of the soft-key bar at the bottom of a screen. */
    public static int footerHeight = 24;
    /** Width kept free at the right edge for a scroll bar. */
    public static int scrollBarWidth = 5;
    public static int scrollbarWidth = 5;
    /** Set while the connection is suspended (the carousel shows the state on homeItem). */
    public boolean suspended = false;
    /** What the carousel reloads once the tabs are back: 0 nothing; other values its own codes. */
    public int reloadMode = 0;
    MessageScreen messageScreen = null;
    private FileBrowser fileBrowser;
    /**
     * Measured once from Fonts.measure and used to centre the message bar text vertically in its
     * 24-pixel band.
     */
    private int textHeight = Fonts.measure.getHeight();
    /**
     * Text of the message bar, or null when the bar is empty; showMessage sets it last, and
     * drawMessageBar clears or replaces it when its time runs out.
     */
    private String message;
    private boolean messageShown = false;
    /**
     * Set by queueMessage: when the timed message on show runs out, drawMessageBar brings
     * pendingMessage back instead of emptying the bar.
     */
    private boolean hasPending = false;
    private String pendingMessage = null;
    private boolean messageQueued = false;
    /**
     * How long the message on show had been up when queueMessage ran, or -1 if it had no limit;
     * this becomes the duration of the message that drawMessageBar restores.
     */
    private long elapsedTime = 0L;
    /**
     * Pixel width of the message; a width at or above the canvas width makes the text scroll
     * instead of being centred.
     */
    private int messageWidth;
    /**
     * Ticker position, 0 or negative; drawMessageBar moves it 3 pixels left on each paint.
     */
    private int messageScroll;
    private long messageStartTime;
    /**
     * Display time in ms counted from messageStartTime; -1 keeps the message up until another one
     * replaces it.
     */
    private long messageDuration;
    Random random = new Random();
    /**
     * Player for the message sound; it is non-null while a clip plays, so playSound starts no
     * second clip until playerUpdate closes this one.
     */
    private Player messagePlayer;
    /** Set while the three logged-in tabs are in the carousel instead of homeItem (signed in). */
    public boolean reconnecting = false;
    public boolean busy = false;
    private boolean overlayHidden;
    /**
     * Ids of the confirm screen of menu command 31 (idConfirm) and of the sync and reload dialogs,
     * which the soft-key handlers test.
     */
    private static final int idConfirm;
    private static final int idSync;
    private static final int idReload;
    /**
     * Index of the carousel page last chosen through showPage or selectTab.
     */
    public int tabIndex;
    /**
     * Theme chooser, built anew each time menu command 34 runs; commandAction reads the choice
     * back when the confirm command fires.
     */
    private Form settingsForm = null;
    private ChoiceGroup settingsChoice = null;
    /**
     * Five entries of the theme chooser; the chosen position is passed straight to applyTheme as
     * the theme index.
     */
    private String[] settingsItems = {StringTable.get(378), StringTable.get(496), StringTable.get(379), StringTable.get(566), StringTable.get(565)};
    /**
     * MIDP command types: confirm is OK (4) and cancel is BACK (2) on the theme form; ok is SCREEN
     * (1) and close is BACK on the reminder form that showForm builds.
     */
    private Command confirmCommand = new Command(StringTable.get(102), 4, 0);
    private Command cancelCommand = new Command(StringTable.get(1), 2, 0);
    /**
     * Session whose messages handleBubble takes next; handleCurrentItem sets it and openPending
     * reads it again.
     */
    private ChatSession pendingChat = null;
    private Command okCommand = new Command(StringTable.get(318), 1, 1);
    private Command closeCommand = new Command(StringTable.get(1), 2, 1);
    /**
     * Reused by drawTextBox to save and restore the caller's clip without a new object on each
     * paint.
     */
    private Rect clipCache = new Rect();
    public boolean screensReady = false;
    public boolean panelsReady = false;
    private boolean engineReady = false;
    /**
     * Soft-key bar background of viewport width times panelHeight pixels, rendered by applyTheme
     * and copied with drawRGB by drawInfoBarAt and drawStatusIcons; while it is null, no
     * background is drawn.
     */
    private static int[] overlayPixels;
    /**
     * Last key code seen by onKey and how many times in a row it came; a different key restarts
     * the count at 1.
     */
    private int lastKey = 0;
    private int keyRepeat = 0;
    /**
     * How often each key hint of onKey has been shown; init loads them from the record store and
     * most are written back after each hint, so those hints stop after their third showing.
     */
    private int upCount = 0;
    private int downCount = 0;
    private int key1Count = 0;
    private int key4Count = 0;
    private int key7Count = 0;
    private int key9Count = 0;
    private int key0Count = 0;
    private int starCount = 0;
    private int hashCount = 0;
    /**
     * idBusy marks the wait dialog of menu command 1038, and idPost the confirmation that onReply
     * opens with the fetched text.
     */
    private static final int idBusy;
    private static final int idPost;
    /**
     * Parts of the last successful reply to the command 1038 request: three info lines and the
     * text to post; clearRequest drops them together with pendingRequest.
     */
    private String pendingText;
    private String infoLine2;
    private String infoLine1;
    private String infoLine3;
    /**
     * Request of command 1038 in flight, or null when none is waiting.
     */
    private HttpRequest pendingRequest;
    /**
     * Soft-key hit areas, each a third of the screen width across the bar; every drawInfoBar call
     * lays them out again, and the getter methods hand out these same objects.
     */
    private Rect leftRect = new Rect();
    private Rect centerRect = new Rect();
    private Rect rightRect = new Rect();
    /**
     * Touch areas of the last slider bar drawn: the track top, the track bottom, the thumb top and
     * the whole track, in screen coordinates.
     */
    private Rect[] sliderRects = {new Rect(), new Rect(), new Rect(), new Rect()};
    /**
     * Touch areas of the last scroll bar drawn: the thumb and the whole track, both widened to the
     * left by scrollMargin.
     */
    private Rect[] scrollRects = {new Rect(), new Rect()};
    private int scrollMargin = 25;
    /**
     * Touch areas of the rows of the last menu drawn by drawMenuList, rebuilt on each draw.
     */
    private Vector menuRegions = new Vector();
    public Image backgroundImage = null;
    /** The mark drawn before a buddy's signature that carries a "/zyz/" tag, loaded by the lists on first use. */
    public Image xinIcon = null;
    /** Whether the buddy list shows the user's own buddy groups (the fixed groups are always shown). */
    public boolean showGroups = true;
    private boolean showHint;
    public Draft draft = null;
    /**
     * Caller's clip, saved by drawStatusIcons while it draws into the bar and restored before it
     * returns.
     */
    private Rect savedClip = new Rect();

    static {
        StringTable.get(156);
        StringTable.get(157);
        LABEL_A = StringTable.get(374);
        LABEL_B = StringTable.get(375);
        LABEL_C = StringTable.get(376);
        LABEL_D = StringTable.get(377);
        // The order of these calls fixes which id each constant gets; the bare nextId calls use up
        // ids without keeping them.
        idClose = Flags.nextId();
        idRetry = Flags.nextId();
        colors = null;
        idConfirm = Flags.nextId();
        idSync = Flags.nextId();
        idReload = Flags.nextId();
        overlayPixels = null;
        idBusy = Flags.nextId();
        idPost = Flags.nextId();
        Flags.nextId();
    }

    /**
     * Creates the canvas for the MIDlet and points it back at this object; the screens come later
     * from init, initScreens and initPanels.
     */
    public MainScreen(MIDlet dlet) {
        Flags.nextId();
        this.gameCanvas = new MainCanvas2(dlet);
        this.gameCanvas.owner = this;
    }

    /** When start2 finished building the screen (ms). */
    public long startTime;
    /** A full-screen layer over the current screen (the idle overlay while it is up). */
    public Widget overlay;
    public ProgressBar progressBar;
    private Thread refresher;

    /**
     * Keeps the input handler and the configuration given at start-up; attach replaces them once
     * the poll task exists.
     */
    public final void setHandlers(AppRuntime2 handler, AppConfig config) {
        this.config = config;
    }

    /**
     * Builds the screens and the list panels, then leaves the splash for the carousel.
     */
    public final void start() {
        // The screens have to exist before the canvas starts and before showPage, which puts
        // homeItem or leftTab into the carousel and loads the engine.
        initScreens();
        initPanels();
        this.gameCanvas.start();
        showPage(0);
    }

    /**
     * Runs on the refresher thread: stops the idle overlay and the pending popups.
     */
    public final void stop() {
        // Restamps the splash screen's start time once the screens are ready; before that
        // getSplashScreen returns null and only a repaint is requested.
        SplashScreen sp = getSplashScreen();
        if (sp != null) {
            sp.startedAt = System.currentTimeMillis();
        }
        this.gameCanvas.requestRepaint();
    }

    /**
     * Frees the images used only during start-up.
     */
    public final void release() {
        this.splash = null;
        // Drops the cached logo images and asks for a garbage collection, so their memory can be
        // reclaimed once the splash is gone.
        ResourceLoader.evict("/logo.png");
        ResourceLoader.evict("/logo1.png");
        System.gc();
    }

    /**
     * Ready for the idle overlay: screens built and no popup open.
     */
    public final boolean isReady() {
        // The dialog counts as open while Flags.isSet() reports it; before initScreens creates the
        // dialog, only the two ready flags matter.
        return this.screensReady && this.panelsReady && (this.dialog == null || !Flags.isSet());
    }

    public final void showSplash(Widget screen, boolean push) {
        this.overlay = screen;
        this.gameCanvas.showScreen(screen, push);
        this.gameCanvas.requestRepaint();
    }

    public final SplashScreen getSplashScreen() {
        // Null until initScreens has run, so callers such as stop have to check for it.
        return this.screensReady ? SplashScreen.getInstance(this) : null;
    }

    public final int getScreenWidth() {
        return this.gameCanvas.getBounds().width;
    }

    public final int getScreenHeight() {
        return this.gameCanvas.getBounds().height;
    }

    /**
     * initEngine hands pollTask and config to the engine, so attach must run before the engine is
     * first loaded for the engine to receive them.
     */
    public final void attach(PollTask2 task, AppConfig config) {
        this.pollTask = task;
        this.config = config;
    }

    public final void init() {
        // Unknown platform codes leave the font scale as it is.
        switch (PlatformInfo.getPlatform()) {
            case 1:
                Fonts.setScale(-1);
                break;
            case 2:
                Fonts.setScale(1);
                break;
            case 3:
                Fonts.setScale(0);
                break;
            default:
                break;
        }
        // The palette has to exist before applyTheme, which selects a scheme in it and builds the
        // bar pixels from its colours.
        colors = new ColorPalette();
        // Theme index saved by applyTheme on an earlier run; applyTheme wraps it into the palette
        // range.
        this.themeIndex = StreamUtil.readInt(RmsKeys.themeKey);
        this.gameCanvas.setInputWatcher(SplashScreen.getInstance(this));
        applyTheme(this.themeIndex);
        this.gameCanvas.reset();
        // Restores how often each key hint was shown, so onKey keeps its limit of three showings
        // across runs.
        this.downCount = StreamUtil.readInt(RmsKeys.downCountKey);
        this.upCount = StreamUtil.readInt(RmsKeys.upCountKey);
        this.key0Count = StreamUtil.readInt(RmsKeys.key0CountKey);
        this.key1Count = StreamUtil.readInt(RmsKeys.key1CountKey);
        this.key4Count = StreamUtil.readInt(RmsKeys.key4CountKey);
        this.key7Count = StreamUtil.readInt(RmsKeys.key7CountKey);
        this.key9Count = StreamUtil.readInt(RmsKeys.key9CountKey);
        this.starCount = StreamUtil.readInt(RmsKeys.starCountKey);
        this.hashCount = StreamUtil.readInt(RmsKeys.hashCountKey);
        // The splash is on screen while start builds the remaining screens.
        this.splash = new SplashScreen2(this.gameCanvas, this);
        this.gameCanvas.showScreen(this.splash, true);
        this.gameCanvas.requestRepaint();
        PinyinDictionary.getInstance().load("/main.png");
    }

    public final void initScreens() {
        // homeItem becomes the first carousel page and is selected at once; the list tabs come
        // later from initPanels and showPage.
        this.groupScreen = new GroupScreen(this.gameCanvas, this);
        this.homeItem = new OptionsList(2, StringTable.get(380), this);
        this.groupScreen.addItem(this.homeItem);
        this.groupScreen.selectItem(this.homeItem);
        // The same dialog object is also handed to the network layer.
        this.dialog = new Flags(this);
        GameApp.network.attachDialog(this.dialog);
        this.scrollLabel = new ScrollLabel(this);
        this.actionPanel = new DialogHelper(this);
        this.friendAdder = new VerifyScreen(this);
        this.appMenu = new AppMenuScreen(this);
        StatsScreen.loadStats();
        // Set last, so isReady and getSplashScreen see the screens only once all of them exist.
        this.screensReady = true;
        this.gameCanvas.requestRepaint();
    }

    public final synchronized void initEngine() {
        // Runs once: engineReady stays true even when loading fails, because the NullEngine
        // fallback then takes the engine's place. synchronized keeps two callers from building two
        // engines.
        if (!this.engineReady) {
            try {
                // The engine class is found by name at run time; any of the three reflective
                // failures below is printed and leaves engine null.
                this.engine = (GameEngine) Class.forName("unnamed.d").newInstance();
                this.engine.init(this.gameCanvas, this, this.pollTask, GameApp.timer, this.groupScreen, GameApp.httpClient, this.config);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (ClassNotFoundException e3) {
                e3.printStackTrace();
            }
            // With this fallback in place, getEngine returns an object after this method has run.
            if (this.engine == null) {
                this.engine = new NullEngine(this);
            }
            // applyTheme refreshes the engine only once this flag is set.
            this.engineReady = true;
            this.gameCanvas.requestRepaint();
        }
    }

    public final synchronized void initPanels() {
        // Runs once; panelsReady is set last and is read by isReady.
        if (!this.panelsReady) {
            this.leftTab = new AppContext2(3, LABEL_B, this, 0);
            this.centerTab = new AppContext2(4, StringTable.get(147), this, 1);
            this.rightTab = new AppContext2(5, StringTable.get(337), this, 2);
            this.recordScreen = RecordListScreen.getInstance(this);
            this.messageScreen = new MessageScreen(this);
            this.historyView = new MessageHistoryView(this);
            this.quickMenu = new QuickMenu(this);
            this.audioPlayer = new AudioPlayer(this);
            this.friendSearch = new FriendSearchScreen(this);
            this.panelsReady = true;
            this.gameCanvas.requestRepaint();
        }
    }

    public final GameEngine getEngine() {
        if (this.engine == null) {
            initEngine();
        }
        // Loads the engine on first use; after initEngine the field holds either the loaded engine
        // or the fallback.
        return this.engine != null ? this.engine : null;
    }

    public final void flushEngine() {
        getEngine().flush();
    }

    public final void shutdown() {
        // Shuts down in order: the engine is told first (code 101), then the account, connections
        // and files close, and after a three-second pause the record store is reset, cookies are
        // saved and the poll timer stops.
        getEngine().update(101, -1);
        PollTask2.clearAccount();
        SocketClient.getInBytes();
        SocketClient.getOutBytes();
        PollTask2.releaseAll();
        FileStore.closeAll();
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        RmsStorage.reset();
        CookieManager.getInstance().save();
        this.pollTask.stopTimer();
    }

    public final void drawScrollBar(int position, int count, int x, int y, int height, Graphics g) {
        drawScrollBar(position, count, -1, x, y, height, g);
    }

    public final void drawScrollBar(int position, int count, int minCount, int x, int y, int height, Graphics g) {
        // Draws nothing for a single item, for counts at or below minCount, or for a position
        // outside 0..count-1; the guard also keeps count - 1 from being zero in the division
        // below.
        if (position >= 0 && position <= count - 1 && count != 1 && count > minCount) {
            g.setColor(colors.trackLight);
            // Thumb height is the track share of one item, at least 8 px: height 100 and count 10
            // give 98 / 10 = 9.
            int frameH = (height - 2) / count;
            if (frameH < 8) {
                frameH = 8;
            }
            // Thumb travel is spread over count - 1 steps: with the numbers above, position 3 puts
            // the thumb at y + (98 - 9) * 3 / 9 = y + 29, and the last position puts it at the
            // bottom.
            int y1 = y + (((height - 2) - frameH) * position) / (count - 1);
            g.drawLine(x + 1, y, x + 1, (y + height) - 1);
            g.setColor(colors.thumbFill);
            g.fillRect(x, y1, 3, frameH);
            // Both hit areas start scrollMargin pixels left of the bar and are thumbWidth +
            // scrollMargin wide, so touches just beside the 3-pixel bar fall inside them.
            this.scrollRects[0].set(x - this.scrollMargin, y1, thumbWidth + this.scrollMargin, frameH);
            this.scrollRects[1].set(x - this.scrollMargin, y, thumbWidth + this.scrollMargin, height);
        }
    }

    public final void drawSliderBar(int position, int count, int x, int y, int height, Graphics g) {
        drawSliderBar(position, count, -1, x, y, height, g);
    }

    public final void drawSliderBar(int position, int count, int minCount, int x, int y, int height, Graphics g) {
        // Same guard as drawScrollBar: one item, too few items or an out-of-range position draws
        // nothing.
        if (position >= 0 && position <= count - 1 && count != 1 && count > minCount) {
            g.setColor(colors.trackFill);
            g.fillRect(x, y, barWidth, height);
            g.setColor(colors.trackEdge);
            g.drawLine(x, y, x, (y + height) - 1);
            // Thumb height is the share of one item, clamped to 38..42 px: height 200 and count 10
            // give 20, which is raised to 38.
            int frameH = height / count;
            if (frameH < 38) {
                frameH = 38;
            } else if (frameH > 42) {
                frameH = 42;
            }
            // Position 9 of 10 then lands at y + (200 - 38) * 9 / 9 = y + 162, flush with the
            // bottom of the track.
            int y1 = y + (((height - frameH) * position) / (count - 1));
            g.setColor(colors.sliderThumb);
            g.fillRect(x + 1, y1, barWidth - 2, frameH);
            g.setColor(colors.sliderGrip);
            // Grip of four single pixels two rows apart, centred in the thumb: for a 38-pixel
            // thumb they start 15 px below its top, in column x + 2 when barWidth is 5.
            int gy = y1 + ((frameH - 8) / 2);
            int gx = x + (barWidth / 2);
            g.drawLine(gx, gy, gx, gy);
            g.drawLine(gx, gy + 2, gx, gy + 2);
            g.drawLine(gx, gy + 4, gx, gy + 4);
            g.drawLine(gx, gy + 6, gx, gy + 6);
            int ax = x - 10;
            int aw = barWidth + 10;
            // Hit areas are stored in screen coordinates by adding the graphics translation and
            // start 10 px left of the bar. Areas 0 and 1 are zero-height marks at the track top
            // and bottom, 2 is at the thumb top, and 3 is the whole track.
            this.sliderRects[0].set(ax, y + g.getTranslateY(), aw, 0);
            this.sliderRects[1].set(ax, this.sliderRects[0].y + height, aw, 0);
            this.sliderRects[2].set(ax, y1 + g.getTranslateY(), aw, 0);
            this.sliderRects[3].set(ax, this.sliderRects[0].y + this.sliderRects[0].height, aw, height);
        }
    }

    public final void drawInfoBar(boolean hint, String leftText, String rightText, Graphics g) {
        // Remembered for drawStatusIcons, which alternates the icon with the key hint only when
        // this is true.
        this.showHint = hint;
        // Draws the bar, then the status icon over its middle, then the sync label, and finally
        // lays out the three soft-key hit areas.
        Rect area = this.gameCanvas.getBounds();
        drawInfoBarAt(area, leftText, rightText, g);
        int startY = (area.y + area.height) - panelHeight;
        // Offset that centres the font in the bar: a 16-pixel font gives (24 - 16) / 2 = 4.
        int textY = (panelHeight - Fonts.base.getHeight()) / 2;
        drawStatusIcons(g);
        if (PollTask2.isSyncing()) {
            g.setColor(8421504);
            Fonts.drawString(StringTable.get(547), area.width / 2, startY + textY, 17, g);
        }
        // Three equal thirds: on a 240-pixel screen the areas start at 0, 80 and (240 << 1) / 3 =
        // 160, each 80 wide and panelHeight tall.
        this.leftRect.x = 0;
        this.leftRect.y = startY;
        this.leftRect.width = area.width / 3;
        this.leftRect.height = panelHeight;
        this.centerRect.x = area.width / 3;
        this.centerRect.y = startY;
        this.centerRect.width = area.width / 3;
        this.centerRect.height = panelHeight;
        this.rightRect.x = (area.width << 1) / 3;
        this.rightRect.y = startY;
        this.rightRect.width = area.width / 3;
        this.rightRect.height = panelHeight;
    }

    public final void setOverlayHidden(boolean hidden) {
        this.overlayHidden = hidden;
    }

    public final void paint(Graphics g) {
        // Paints what lies above the current screen: the scroll label's content while it is
        // visible, the overlay while an unlimited message scrolls, and the status icon.
        Widget cur = this.gameCanvas.getCurrentScreen();
        if (this.scrollLabel.visible) {
            cur.paintContent(g);
        }
        // This matches the scrolling case in shouldRepaint, which keeps frames coming while such a
        // message runs.
        if (this.message != null && this.messageDuration == -1L && this.messageWidth > this.gameCanvas.getWidth()) {
            cur.paintOverlay(g);
        }
        drawStatusIcons(g);
    }

    private void drawStatusIcons(Graphics g) {
        // The icon shows only while signed in (reconnecting) and either a sync runs or PollTask2
        // has a current chat, and not while overlayHidden is set or the dialog is open.
        if (!this.overlayHidden && ((PollTask2.isSyncing() && this.reconnecting) || (PollTask2.currentChat() != null && this.reconnecting))) {
            if (this.dialog == null || !Flags.isSet()) {
                // First repaints the middle 60 pixels of the bar from overlayPixels, so each
                // frame's icon is drawn on a clean background.
                if (overlayPixels != null) {
                    Rect area = this.gameCanvas.getBounds();
                    int startY = (area.y + area.height) - panelHeight;
                    if (g.getTranslateY() >= 51) {
                        g.translate(0, -51);
                    }
                    this.savedClip = ImageUtil.saveClip(g);
                    g.setClip((area.width / 2) - 30, startY, 60, startY + panelHeight);
                    // drawRGB reads from offset (width / 2) - 30 with the full width as scan
                    // length, so it takes the same 60 columns from every bar row; the row count is
                    // overlayPixels.length / width, which is panelHeight.
                    g.drawRGB(overlayPixels, (area.width / 2) - 30, area.width, (area.width / 2) - 30, startY, 60, overlayPixels.length / area.width, false);
                    ImageUtil.setClip(this.savedClip, g);
                }
                Rect area2 = this.gameCanvas.getBounds();
                this.savedClip = ImageUtil.saveClip(g);
                // Clips to the bar so the icons cannot spill onto the screen above.
                g.setClip(0, area2.height - panelHeight, area2.width, panelHeight);
                // alternates between the icon (0) and the key hint (1)
                int count = (this.gameCanvas.getTickCount() % 4) / 2;
                int startY = (area2.y + area2.height) - panelHeight;
                Fonts.base.getHeight();
                ChatEntry chat = PollTask2.currentChat();
                if (PollTask2.isSyncing() && this.reconnecting) {
                    int x = area2.width / 2;
                    int y = startY + (panelHeight / 2);
                    // Reconnect animation over six ticks: ticks 0-2 show strip frames 0, 1 and 2
                    // (16 px each), and ticks 3-5 show frames 2, 1 and 0 mirrored (transform 2),
                    // so the icon swings back and forth.
                    int index = this.gameCanvas.getTickCount() % 6;
                    if (index >= 0 && index <= 5) {
                        if (index < 3) {
                            g.drawRegion(ResourceLoader.load("/reconnect.png"), index << 4, 0, 16, 16, 0, x, y, 3);
                        } else {
                            g.drawRegion(ResourceLoader.load("/reconnect.png"), (5 - index) << 4, 0, 16, 16, 2, x, y, 3);
                        }
                    }
                } else if (chat != null && this.reconnecting) {
                    Font oldFont = g.getFont();
                    g.setFont(Fonts.base);
                    // Each kind of current chat draws its head icon in phase 0 and the key hint in
                    // phase 1 when showHint is set.
                    if (chat instanceof CacheRecord) {
                        CacheRecord rec = (CacheRecord) chat;
                        if (count == 0) {
                            // Records of type 9 show a fixed 12-pixel cell of the level image
                            // instead of a head.
                            if (rec.getType() == 9) {
                                Image unided = ResourceLoader.load("/uinlevel.png");
                                ImageUtil.drawRegion(unided, area2.width / 2, startY + (panelHeight / 2), 24, 0, 12, 12, 3, g);
                            } else {
                                IconDrawer.drawHeadBadge(rec.getHeadId(), rec.getLevel(), rec.isValid(), area2.width / 2, startY + (panelHeight / 2), 3, g);
                            }
                        } else if (this.showHint) {
                            drawPressHint(area2.width / 2, startY + (panelHeight / 2), g);
                        }
                    } else if (chat instanceof RecentItem) {
                        if (count == 0) {
                            IconDrawer.drawNetworkStatus(chat.getKind(), area2.width / 2, startY + (panelHeight / 2), 3, g);
                        } else if (this.showHint) {
                            drawPressHint(area2.width / 2, startY + (panelHeight / 2), g);
                        }
                    } else if (chat instanceof ChatSession) {
                        if (count == 0) {
                            drawHead(chat, false, area2.width / 2, startY + (panelHeight / 2), 3, g);
                        } else if (this.showHint) {
                            drawPressHint(area2.width / 2, startY + (panelHeight / 2), g);
                        }
                    }
                    g.setFont(oldFont);
                }
                ImageUtil.setClip(this.savedClip, g);
            }
        }
    }

    private static void drawPressHint(int x, int y, Graphics g) {
        g.setColor(colors.textColor);
        // The anchor is top-centre (17), so y is moved up by half a font height to centre the text
        // on y.
        Fonts.drawString("按“5”", x, y - (Fonts.base.getHeight() / 2), 17, g);
    }

    public final void drawInfoBarWithHint(String leftText, String rightText, Graphics g) {
        drawInfoBar(true, leftText, rightText, g);
    }

    public static void drawInfoBarAt(Rect area, String leftText, String rightText, Graphics g) {
        // Static, so screens can draw the bar in any area; without overlayPixels the bar gets no
        // background.
        g.setFont(Fonts.base);
        int startY = (area.y + area.height) - panelHeight;
        int textY = (panelHeight - Fonts.base.getHeight()) / 2;
        if (overlayPixels != null) {
            // Copies the whole pre-rendered bar; its row count is overlayPixels.length /
            // area.width, which equals panelHeight only while area.width is the width applyTheme
            // used.
            g.drawRGB(overlayPixels, 0, area.width, 0, startY, area.width, overlayPixels.length / area.width, false);
        }
        g.setColor(colors.textColor);
        // Anchors 20 (top-left) and 24 (top-right) keep the two labels 2 px from the screen edges.
        Fonts.drawString(leftText, 2, startY + textY, 20, g);
        Fonts.drawString(rightText, area.width - 2, startY + textY, 24, g);
    }

    public static void drawInfoBarAt(Rect area, String leftText, String centerText, String rightText, Graphics g) {
        g.setFont(Fonts.base);
        int startY = (area.y + area.height) - panelHeight;
        int textY = (panelHeight - Fonts.base.getHeight()) / 2;
        if (overlayPixels != null) {
            g.drawRGB(overlayPixels, 0, area.width, 0, startY, area.width, overlayPixels.length / area.width, false);
        }
        g.setColor(colors.textColor);
        Fonts.drawString(leftText, 2, startY + textY, 20, g);
        Fonts.drawString(rightText, area.width - 2, startY + textY, 24, g);
        Fonts.drawString(centerText, area.width / 2, startY + textY, 17, g);
    }

    public final void startReload() {
        this.groupScreen.reloadPending = true;
        // Neither soft-key handler acts on idRetry, so the waiting dialog is not closed by them.
        this.dialog.open(LABEL_A, "", "", 4, idRetry, this, true);
        PollTask2.resumeAll();
        PollTask2.stopSync();
        // the session stopped: the home tab waits for the new login, whose start brings the lists back
        this.groupScreen.close();
        this.gameCanvas.requestRepaint();
    }

    public final void markBusy() {
        this.groupScreen.busy = true;
        PollTask2.requestRefresh();
        this.gameCanvas.requestRepaint();
    }

    public final void showPrompt() {
        this.actionPanel.show(this, 0, null, 102, StringTable.get(397), false);
    }

    public final void onCommand(int id) {
        // Command ids come from the Tag items that buildMenu creates; ids without a case do
        // nothing.
        switch (id) {
            case -51:
                showPrompt();
                return;
            case 2:
                ViewUtil.open(this.gameCanvas);
                return;
            case 15:
            case 44:
                // Both ids open the confirm dialog with idReload, whose left key prepares a new
                // login in onLeftSoftKey.
                showDialog(StringTable.get(567), StringTable.get(0), StringTable.get(2), 1, idReload, this, true);
                return;
            case 17:
                openTopTab();
                return;
            case 20:
                // Menu type 11 lists these three status choices first; they store status codes 10,
                // 40 and 30 in PollTask2.
                PollTask2.setStatus((short) 10);
                return;
            case 21:
                PollTask2.setStatus((short) 40);
                return;
            case 22:
                PollTask2.setStatus((short) 30);
                this.actionPanel.showList(PollTask2.getNames(6), false);
                return;
            case 28:
                this.quickMenu.open();
                return;
            case 29:
                OptionsForm.show(this, 0);
                return;
            case 30:
                // Toggles setting 0 between 0 and 1; setting 0 is 0 while the message sound is on
                // (see playSound). Home-item flag 2 mirrors "setting is 0", and the packed flags
                // are stored in the profile.
                if (PollTask2.getParam(0) == 0) {
                    PollTask2.setParam(0, (short) 1);
                } else {
                    PollTask2.setParam(0, (short) 0);
                }
                boolean[] f = this.homeItem.flags;
                f[2] = PollTask2.getParam(0) == 0;
                PollTask2.setProfileInt(SettingsPanel.pack(f));
                return;
            case 31:
                // With flag R set, the settings saved by applySettings(true) are restored and a
                // message confirms it; otherwise a confirm screen opens first, and its left key
                // calls applySettings(true) through onLeftSoftKey.
                if (PollTask2.isProfileFlagR()) {
                    try {
                        applySettings(false);
                        PollTask2.setSessionState(false);
                        showMessage(StringTable.get(612), 1000L);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                this.gameCanvas.showScreen(MessageScreen2.show(this, StringTable.get(510), StringTable.get(513), StringTable.get(512), StringTable.get(2), idConfirm, this, false, PollTask2.isProfileFlagR()), false);
                return;
            case 32:
                // Same toggle for setting 1, which vibrateFeedback checks; its mirror is home-item
                // flag 4.
                if (PollTask2.getParam(1) == 0) {
                    PollTask2.setParam(1, (short) 1);
                } else {
                    PollTask2.setParam(1, (short) 0);
                }
                boolean[] f2 = this.homeItem.flags;
                f2[4] = PollTask2.getParam(1) == 0;
                PollTask2.setProfileInt(SettingsPanel.pack(f2));
                return;
            case 34:
                // Builds the theme chooser anew each time with the current theme preselected;
                // commandAction handles its two commands.
                this.settingsChoice = new ChoiceGroup("", 1, this.settingsItems, null);
                this.settingsForm = new Form(StringTable.get(182));
                this.settingsForm.append(this.settingsChoice);
                this.settingsChoice.setSelectedIndex(this.themeIndex, true);
                this.settingsForm.addCommand(this.confirmCommand);
                this.settingsForm.addCommand(this.cancelCommand);
                this.settingsForm.setCommandListener(this);
                this.gameCanvas.showDisplayable(this.settingsForm, true);
                return;
            case 35:
                // A linked session lets the engine open the page (code 9); otherwise AppConfig.run
                // opens page 4 directly for the user's own number.
                if (PollTask2.isLinked()) {
                    getEngine().dispatch(9, PollTask2.getProfileUin(), "");
                    return;
                } else {
                    AppConfig.run((byte) 4, PollTask2.getProfileUin());
                    return;
                }
            case 37:
                this.actionPanel.showList(PollTask2.getNames(6), true);
                return;
            case 38:
                this.dialog.open(StringTable.get(35), StringTable.get(0), StringTable.get(2), 2, GroupScreen.EXIT_ID, this.groupScreen, true);
                return;
            case 54:
                // The settings panel is created on first use and reloaded before each showing, so
                // it reflects the current flags.
                if (this.homeItem.settingsPanel == null) {
                    this.homeItem.settingsPanel = new SettingsPanel(this.gameCanvas, this, this.homeItem, true);
                }
                this.homeItem.settingsPanel.setActive(true);
                this.homeItem.settingsPanel.reload();
                this.gameCanvas.showScreen(this.homeItem.settingsPanel, true);
                return;
            case 82:
                // Fills the entry form with the stored account when there is one.
                String[] account = this.pollTask.getAccountInfo();
                if (account != null) {
                    EntryEditScreen.show(this, account[0], account[1]);
                    return;
                } else {
                    EntryEditScreen.show(this, null, null);
                    return;
                }
            case 83:
                StatsScreen.showStats(this);
                return;
            case 600:
                // Same split as case 35, with engine code 8 and page 0.
                if (PollTask2.isLinked()) {
                    getEngine().dispatch(8, PollTask2.getProfileUin(), "");
                    return;
                } else {
                    AppConfig.run((byte) 0, PollTask2.getProfileUin());
                    return;
                }
            case 601:
                return;
            case 1006:
                AppConfig.setValue(9, 0);
                return;
            case 1007:
                return;
            case 1008:
                OptionsForm.show(this, 1);
                return;
            case 1019:
                this.actionPanel.dismiss();
                return;
            case 1020:
                getEngine().dispatch(0, 0L, "");
                this.gameCanvas.requestRepaint();
                return;
            case 1021:
                getEngine().dispatch(6, 0L, "");
                this.gameCanvas.requestRepaint();
                return;
            case 1035:
                // Passes state 1 or 0 to all items according to flag B; the menu label of 1035
                // follows the same flag.
                if (PollTask2.isProfileFlagB()) {
                    PollTask2.changeAllStates((byte) 1);
                    return;
                } else {
                    PollTask2.changeAllStates((byte) 0);
                    return;
                }
            case 1037:
                ViewUtil.open(this.gameCanvas, this);
                return;
            case 1038:
                showDialog(StringTable.get(596), "", StringTable.get(2), 4, idBusy, this);
                // The request body is the form field lcbd, carrying the encrypted and encoded text
                // built here. onReply matches the reply against pendingRequest. Cancelling
                // the busy dialog clears pendingRequest, so a late reply is then ignored.
                StringBuffer sb = new StringBuffer();
                sb.append("2,KQQ2012_B1,");
                sb.append(PlatformInfo.buildId);
                sb.append(",");
                sb.append("0016");
                String rawText = sb.toString();
                Cipher cipher = new Cipher();
                byte[] encrypted = cipher.encrypt(ByteUtil.toBytes(rawText), GameStats.seedBytesB);
                String hex = ByteUtil.toText(encrypted);
                StringBuffer sb2 = new StringBuffer();
                sb2.append("lcbd=");
                sb2.append(hex);
                byte[] payload = ByteUtil.toBytes(sb2.toString());
                // The target address is AppConfig text 44; the body is sent as a URL-encoded form
                // with POST.
                this.pendingRequest = new HttpRequest(AppConfig.text((byte) 44), payload, this, true);
                this.pendingRequest.method = "POST";
                this.pendingRequest.httpVersion = 5;
                this.pendingRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                // Without an HTTP client nothing is sent, and the busy dialog stays until it is
                // cancelled.
                if (GameApp.httpClient != null) {
                    GameApp.httpClient.submit(this.pendingRequest);
                    return;
                }
                return;
            case 1110:
                this.engine.sendAction(1, 6, AppConfig.text((byte) 47));
                AppConfig.sink.open(AppConfig.text((byte) 47), 1, true);
                return;
            case 1111:
                this.engine.sendAction(1, 6, AppConfig.text((byte) 46));
                AppConfig.sink.open(AppConfig.text((byte) 46), 1, true);
                return;
            case 1112:
                this.appMenu.show();
                return;
            case 1201:
                this.friendSearch.restartSearch();
                return;
            case 1306:
                GameApp.network.refresh();
                return;
            case 1401:
                PollTask2.setProfileOption(!PollTask2.isOptionB());
                return;
            default:
                return;
        }
    }

    public final void buildMenu(MenuList2 menu, int type, boolean immediate) {
        // Clears the list first, so each call yields only the items of the given type; unknown
        // types leave the menu empty.
        menu.clearItems();
        switch (type) {
            case 11:
                menu.addItem(new Tag(StringTable.get(148), 20, this, 0));
                menu.addItem(new Tag(StringTable.get(150), 21, this, 0));
                menu.addItem(new Tag(StringTable.get(149), 22, this, 0));
                menu.addItem(new Tag(LABEL_C, 44, this, 0));
                menu.addItem(new Tag(StringTable.get(543), 600, this, 0));
                return;
            case 13:
                menu.addItem(new Tag(StringTable.get(648), 1201, this, 0));
                menu.addItem(new Tag(LABEL_D, 28, this, 0));
                menu.addItem(new Tag(StringTable.get(181), 1008, this, 0));
                menu.addItem(new Tag(StringTable.get(95), 29, this, 0));
                return;
            case 14:
            case 10005:
                // Signed in, the labels show the current state of each setting; signed out, fixed
                // labels are used, entries 1401 and 31 are left out, and the items get 2 instead
                // of 0 as their last Tag argument.
                if (PollTask2.isLoggedIn()) {
                    menu.addItem(new Tag(PollTask2.getParam(0) == 0 ? StringTable.get(151) : StringTable.get(152), 30, this, 0));
                    menu.addItem(new Tag(PollTask2.getParam(1) == 0 ? StringTable.get(153) : StringTable.get(154), 32, this, 0));
                    menu.addItem(new Tag(PollTask2.isProfileFlagB() ? StringTable.get(118) : StringTable.get(119), 1035, this, 0));
                    menu.addItem(new Tag(PollTask2.isOptionB() ? StringTable.get(665) : StringTable.get(664), 1401, this, 0));
                    if (PollTask2.isProfileFlagR()) {
                        menu.addItem(new Tag(StringTable.get(511), 31, this, 0));
                    } else {
                        menu.addItem(new Tag(StringTable.get(510), 31, this, 0));
                    }
                    menu.addItem(new Tag(StringTable.get(521), 54, this, 0));
                } else {
                    menu.addItem(new Tag(StringTable.get(151), 30, this, 2));
                    menu.addItem(new Tag(StringTable.get(153), 32, this, 2));
                    menu.addItem(new Tag(StringTable.get(119), 1035, this, 2));
                    menu.addItem(new Tag(StringTable.get(521), 54, this, 2));
                }
                menu.addItem(new Tag(StringTable.get(556), 34, this, 0));
                // The exit entry (38) is added only when signed in and the menu was not requested
                // with immediate set.
                if (!immediate && PollTask2.isLoggedIn()) {
                    menu.addItem(new Tag(StringTable.get(188), 38, this, 0));
                    return;
                }
                return;
            case 1036:
                menu.addItem(new Tag("更多应用", 1112, this, 0));
                menu.addItem(new Tag(StringTable.get(550), 1037, this, 0));
                menu.addItem(new Tag(StringTable.get(618), 1110, this, 0));
                menu.addItem(new Tag(StringTable.get(617), 1111, this, 0));
                menu.addItem(new Tag(StringTable.get(469), 83, this, 0));
                menu.addItem(new Tag(StringTable.get(549), 1038, this, 0));
                menu.addItem(new Tag(StringTable.get(212), -51, this, 0));
                menu.addItem(new Tag(StringTable.get(338), 2, this, 0));
                return;
            case 1039:
                menu.addItem(new Tag(StringTable.get(104), 1019, this, 0));
                menu.addItem(new Tag(StringTable.get(541), 1021, this, 0));
                menu.addItem(new Tag("修改密码", 1306, this, 0));
                menu.addItem(new Tag(StringTable.get(179), 1020, this, 0));
                menu.addItem(new Tag(StringTable.get(546), 35, this, 0));
                menu.addItem(new Tag(StringTable.get(457), 82, this, 0));
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the chat shown in the status area. Returns false when not reconnecting, when there
     * is no current chat, or when anything throws; otherwise true, even if nothing was queued. A
     * record with a pending request shows it in the action panel. Other records go to the message
     * screen, except type 9, which does nothing without a request. A session (服务) shows its next
     * item and leaves the status area once none waits.
     */
    public final boolean handleCurrentItem() {
        try {
            ChatEntry item;
            if (!this.reconnecting || (item = PollTask2.currentChat()) == null) {
                return false;
            }
            if (item instanceof CacheRecord) {
                CacheRecord record = (CacheRecord) item;
                if (record.getType() == 9) {
                    RequestBase request = record.popPending();
                    if (request != null) {
                        this.actionPanel.showItem(1, record, record.getSlot(), request.text);
                    }
                } else {
                    RequestBase request2 = record.popPending();
                    if (request2 != null) {
                        this.actionPanel.showItem(1, record, record.getSlot(), request2.text);
                    } else {
                        this.messageScreen.addItem(record);
                    }
                }
            } else if (item instanceof RecentItem) {
                this.messageScreen.addItem((RecentItem) item);
            } else if (item instanceof ChatSession) {
                this.pendingChat = (ChatSession) item;
                handleBubble(false);
                if (!item.isActive()) {
                    PollTask2.chatEventHandler.removeRecent(item);
                }
            }
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public final void showMessage(String msg, long duration) {
        // messageShown is reset only when the bar was empty, so a message that replaces another
        // keeps the flag's value.
        if (this.message == null) {
            this.messageShown = false;
        }
        // A null text empties the bar at once and leaves the timing fields as they were.
        if (msg == null) {
            this.message = null;
            return;
        }
        // The text goes in last: a paint on another thread in between (drawMessageBar) would
        // otherwise expire the new text by the start time of the one before.
        this.messageWidth = Fonts.base.stringWidth(msg);
        this.messageScroll = 0;
        this.messageStartTime = System.currentTimeMillis();
        this.messageDuration = duration;
        this.message = msg;
        this.gameCanvas.requestRepaint();
    }

    public final void queueMessage(String msg, long duration, boolean priority) {
        if (this.message == null) {
            this.messageShown = false;
        }
        // Records how long the message on show has been up, or -1 for an unlimited one;
        // drawMessageBar gives the restored message that much time. Example: a 5000 ms message
        // shown 1200 ms ago leaves elapsedTime 1200.
        if (this.messageDuration == -1L) {
            this.elapsedTime = -1L;
        } else {
            this.elapsedTime = System.currentTimeMillis() - this.messageStartTime;
        }
        this.pendingMessage = msg;
        this.messageQueued = true;
        // The queued text shows at once with no time limit and stays the fallback while hasPending
        // is set.
        showMessage(msg, -1L);
        this.hasPending = true;
        this.gameCanvas.requestRepaint();
    }

    public final void clearMessage() {
        // Stops the fallback; the message on show stays until it expires or is replaced.
        this.hasPending = false;
        this.pendingMessage = null;
        this.elapsedTime = 0L;
        this.gameCanvas.requestRepaint();
    }

    public final String getMessage() {
        return this.message;
    }

    public final void drawMessageBar(int y, Graphics g) {
        // Saves the caller's clip: the bar clips to its own 24-pixel band while it draws and
        // restores the caller's clip at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int w = this.gameCanvas.getWidth();
        g.setFont(Fonts.base);
        g.setColor(colors.titleBackground);
        g.fillRect(0, y, this.gameCanvas.getWidth(), 24);
        g.setClip(0, y, w, 24);
        int startY = y + ((24 - this.textHeight) / 2);
        long now = System.currentTimeMillis();
        g.setColor(colors.titleText);
        if (this.message != null) {
            // The text is normalised on every paint, before its timing is checked.
            this.message = ByteUtil.normalize(this.message);
            // Only a timed message can end here; a -1 duration never passes this test.
            if (this.messageDuration != -1L && now - this.messageStartTime > this.messageDuration) {
                if (this.groupScreen.getSelectedItem() != null && getEngine().canCancel(this.groupScreen.getSelectedItem())) {
                    getEngine().update(102, -1);
                }
                // fall back to the queued message once the timed one expires
                if (this.hasPending && this.pendingMessage != null) {
                    this.message = this.pendingMessage;
                    if (this.message != null) {
                        this.messageWidth = Fonts.measure.stringWidth(this.message);
                        this.messageScroll = 0;
                        this.messageStartTime = now;
                        // The restored message keeps the limit recorded by queueMessage: unlimited
                        // for -1, otherwise that many ms from now.
                        if (this.elapsedTime == -1L) {
                            this.messageDuration = -1L;
                        } else {
                            this.messageDuration = this.elapsedTime;
                        }
                    }
                } else {
                    this.message = null;
                }
                this.gameCanvas.requestRepaint();
            } else if (this.messageWidth < w) {
                Fonts.drawString(this.message, w / 2, startY, 17, g);
            } else {
                // Wider texts run as a ticker: two copies 50 px apart, the first at the scroll
                // position modulo one cycle (width + 50). With width 300, scroll -30 gives x -30
                // and 320; at scroll -360 the position wraps to -10 and 340.
                int offset = -(-this.messageScroll % (this.messageWidth + 50));
                Fonts.drawString(this.message, offset, startY, 20, g);
                Fonts.drawString(this.message, offset + this.messageWidth + 50, startY, 20, g);
                // Restarts from 0 before subtracting 3 could pass Integer.MIN_VALUE and wrap
                // around to a large positive number.
                if (this.messageScroll < -2147483548) {
                    this.messageScroll = 0;
                }
                this.messageScroll -= 3;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawFrameRect(int x, int y, int width, int height, Graphics g) {
        g.setColor(colors.frameLight);
        g.drawLine(x - 1, y - 2, x + width, y - 2);
        g.drawLine(x - 1, (y + height) + 1, x + width, (y + height) + 1);
        g.drawLine(x - 2, y - 1, x - 2, y + height);
        g.drawLine((x + width) + 1, y - 1, x + width + 1, y + height);
        g.setColor(colors.frameDark);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
    }

    public static void drawGradientBox(int x, int y, int width, int height, Graphics g) {
        ShapeDrawer.drawGradientPanel(x, y, width, height, colors.panelGradTop, colors.panelGradBottom, colors.panelGradEdge, g);
        ShapeDrawer.drawOutline(x, y, width, height, colors.panelOutline, g);
    }

    public final void drawHeaderText(String text, int align, Graphics g) {
        // Fixed 24-pixel title: a line on row 0, a gradient on rows 1-12 and a solid fill on rows
        // 13-23, with the text centred vertically.
        Rect area = this.gameCanvas.getBounds();
        g.setColor(colors.headerLine);
        g.drawLine(0, 0, this.gameCanvas.getBounds().width, 0);
        ShapeDrawer.fillGradientBand(0, 1, this.gameCanvas.getWidth(), 12, colors.headerGradTop, colors.headerGradBottom, 1, false, g);
        g.setColor(colors.headerFill);
        g.fillRect(0, 13, this.gameCanvas.getBounds().width, 11);
        g.setColor(colors.headerText);
        g.setFont(Fonts.base);
        int h = Fonts.base.getHeight();
        // Align 0 puts the text 3 px from the left, ALIGN_CENTER centres it, and any other value
        // puts it 3 px from the right.
        if (align == 0) {
            Fonts.drawString(text, area.x + 3, area.y + ((24 - h) / 2), 20, g);
        } else if (align == ALIGN_CENTER) {
            Fonts.drawString(text, area.x + (area.width / 2), area.y + ((24 - h) / 2), 17, g);
        } else {
            Fonts.drawString(text, area.x + area.width - 3, area.y + ((24 - h) / 2), 24, g);
        }
    }

    public final void showNotice(String message, int tone) {
        // A notice gets the idClose id, so its left soft key only hides it.
        this.dialog.open(message, StringTable.get(0), "", tone, idClose, this, true);
    }

    public final void showDialog(String message, String hint, String action, int tone, int eventId, ActivateListener listener) {
        this.dialog.open(message, hint, action, tone, eventId, listener, true);
    }

    public final void showDialog(String message, String hint, String action, int tone, int eventId, ActivateListener listener, boolean modal) {
        this.dialog.open(message, hint, action, 1, eventId, listener, true);
    }

    public final void showLabel(String title, String hint, String content, int tone, ActivateListener listener) {
        this.scrollLabel.show(title, hint, content, tone, listener);
    }

    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }

    /** A message screen's confirm key: the same as its left soft key. */
    public final void onConfirm(Object source) {
        onLeftSoftKey(source);
    }

    /** A message screen's cancel key: the same as its right soft key. */
    public final void onCancel(Object source) {
        onRightSoftKey(source);
    }

    private void applySettings(boolean restoreDefaults) {
        if (restoreDefaults) {
            // The sound, vibration and 自动刷新 flags the snapshot keeps follow flags 0, 1 and 5.
            PollTask2.setProfileFlagI(PollTask2.getParam(0) != 0);
            PollTask2.setProfileFlagD(PollTask2.getParam(1) == 0);
            this.pollTask.applyFlag(PollTask2.getParam(5) == 0);
            // The snapshot is taken before any setting changes, so the other branch can restore
            // exactly these values.
            PollTask2.snapshotFlags();
            PollTask2.setDefaultValue(getEngine().getDefaultValue());
            // Then forces the quiet state: settings 0 and 1 are set to 1, which switches off the
            // message sound (playSound) and vibration (vibrateFeedback).
            PollTask2.setParam(0, (short) 1);
            PollTask2.setParam(1, (short) 1);
            getEngine().applyMode(false);
            PollTask2.setProfileFlagI(true);
            PollTask2.setProfileFlagD(false);
            this.pollTask.applyFlag(false);
            PollTask2.setProfileFlagF(true);
            PollTask2.setProfileFlagG(true);
            PollTask2.setProfileFlagH(true);
            PollTask2.setProfileFlagK(false);
            PollTask2.changeAllStates((byte) 0);
            this.homeItem.setSoundChecked(false);
            this.homeItem.setVibrateChecked(false);
            this.homeItem.setPromptChecked(false);
            this.homeItem.setTimerChecked(false);
            this.homeItem.setStatusChecked(false);
            this.homeItem.setIconChecked(false);
            this.homeItem.setTipChecked(false);
            PollTask2.setProfileInt(SettingsPanel.pack(this.homeItem.flags));
            if (this.homeItem.settingsPanel != null) {
                this.homeItem.settingsPanel.reload();
            }
            PollTask2.setProfileFlagM(true);
            // Sends the forced values to the server as option/value pairs: option 1 = 0 and
            // options 2 to 5 = 1.
            PollTask2.sendBytes(new byte[]{1, 0, 2, 1, 3, 1, 4, 1, 5, 1});
            return;
        }
        // Restores from the snapshot: saved[0] true sets setting 0 to 1 (sound off), and saved[1]
        // true sets setting 1 to 0 (vibration on).
        boolean[] saved = PollTask2.getSnapshotFlags();
        PollTask2.setParam(0, saved[0] ? (short) 1 : (short) 0);
        PollTask2.setParam(1, saved[1] ? (short) 0 : (short) 1);
        try {
            getEngine().applyMode(PollTask2.getSavedMode());
        } catch (Exception e) {
        }
        PollTask2.setProfileFlagI(saved[0]);
        PollTask2.setProfileFlagD(saved[1]);
        this.pollTask.applyFlag(!saved[2]);
        PollTask2.setProfileFlagF(saved[3]);
        PollTask2.setProfileFlagG(saved[4]);
        PollTask2.setProfileFlagH(saved[5]);
        this.homeItem.setSoundChecked(!saved[0]);
        this.homeItem.setVibrateChecked(saved[1]);
        this.homeItem.setTimerChecked(!saved[2]);
        this.homeItem.setStatusChecked(!saved[3]);
        this.homeItem.setIconChecked(!saved[4]);
        this.homeItem.setTipChecked(!saved[5]);
        PollTask2.setProfileInt(SettingsPanel.pack(this.homeItem.flags));
        if (this.homeItem.settingsPanel != null) {
            this.homeItem.settingsPanel.reload();
        }
        PollTask2.setProfileFlagM(false);
        // Only options 2 to 5 go back to the server, with option 2 sent as 0.
        PollTask2.sendBytes(new byte[]{2, 0, 3, (byte) (saved[3] ? 1 : 0), 4, (byte) (saved[4] ? 1 : 0), 5, (byte) (saved[5] ? 1 : 0)});
        // Power saving is off (option 2 = 0): the server's keep-alive ends, so the own polls run again.
        PollTask2.heartbeat.logout();
        PollTask2.restoreTorrentStates();
    }

    public final void onLeftSoftKey(Object source) {
        // The dialog's choice id picks the action; the confirm-screen check further down runs
        // independently of it.
        int choice = this.dialog.getChoice();
        if (choice == idClose) {
            this.dialog.hide();
        } else if (choice == idEntryEdit) {
            this.dialog.hide();
            EntryEditScreen.show(this, null, null);
        } else if (choice == idSync) {
            this.dialog.hide();
            PollTask2.setSessionState(true);
        } else if (choice == idReload) {
            this.dialog.hide();
            // Reload: marks the carousel busy, prepares a new login and shows the waiting dialog,
            // and only then clears the stored account.
            this.groupScreen.busy = true;
            PollTask2.prepareLogin();
            this.dialog.open(LABEL_A, "", "", 4, idRetry, this, true);
            PollTask2.clearAccount();
            this.gameCanvas.requestRepaint();
        } else if (choice == idPost) {
            this.dialog.hide();
            // Only a non-empty text fetched by onReply is sent. Request state is cleared
            // afterwards.
            if (this.pendingText != null && this.pendingText.length() > 0) {
                sendTextDirect(this.pendingText);
                clearRequest();
            }
        }
        // On the confirm screen of menu command 31, the left key goes back and switches to the
        // quiet settings with session state on; a failure is printed and the screen stays closed.
        if ((source instanceof MessageScreen2) && MessageScreen2.getMode() == idConfirm) {
            this.gameCanvas.goBack();
            try {
                applySettings(true);
                PollTask2.setSessionState(true);
                AppConfig.pendingCount = 0;
                showMessage(StringTable.get(611), 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.gameCanvas.requestRepaint();
    }

    public final void onRightSoftKey(Object source) {
        int choice = this.dialog.getChoice();
        if (choice == idEntryEdit) {
            this.dialog.hide();
            // Back to the logged-out page with the engine's status text, as showPage does when not
            // signed in.
            this.homeItem.setStatusText(getEngine().getStatus());
            showInCarousel(this.homeItem);
            this.gameCanvas.showScreen(this.groupScreen, true);
        } else if (choice == idSync) {
            this.dialog.hide();
        } else if (choice == idReload) {
            this.dialog.hide();
        } else if (choice == idBusy) {
            // Cancelling the wait or the post drops all request state before the dialog closes.
            clearRequest();
            this.dialog.hide();
        } else if (choice == idPost) {
            clearRequest();
            this.dialog.hide();
        }
        if ((source instanceof MessageScreen2) && MessageScreen2.getMode() == idConfirm) {
            this.gameCanvas.goBack();
        }
        this.gameCanvas.requestRepaint();
    }

    public final void playSound(int id) {
        try {
            // Plays only while setting 0 is 0 and no earlier clip is still playing; a new player
            // is created each time, because playerUpdate closes and drops the old one when it
            // ends.
            if (PollTask2.getParam(0) == 0 && this.messagePlayer == null) {
                if (this.messagePlayer == null) {
                    this.messagePlayer = Manager.createPlayer(getClass().getResourceAsStream("/msg.mid"), "audio/midi");
                    this.messagePlayer.addPlayerListener(this);
                }
                this.messagePlayer.prefetch();
                this.messagePlayer.start();
            }
        } catch (Exception e) {
            // On any failure the half-built player is closed and dropped, so the next call starts
            // over.
            e.printStackTrace();
            if (this.messagePlayer != null) {
                this.messagePlayer.close();
                this.messagePlayer = null;
            }
            if (this.messagePlayer != null) {
                this.messagePlayer.close();
                this.messagePlayer = null;
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        boolean shouldCleanup = false;
        // Each of these four events ends playback; the player is closed and the field cleared so
        // that playSound can create the next one.
        if (event.equals("endOfMedia")) {
            shouldCleanup = true;
        } else if (event.equals("deviceUnavailable")) {
            shouldCleanup = true;
        } else if (event.equals("error")) {
            shouldCleanup = true;
        } else if (event.equals("stopped")) {
            shouldCleanup = true;
        }
        if (shouldCleanup) {
            try {
                player.close();
                this.messagePlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void vibrateFeedback(int duration) {
        // Vibrates only while setting 1 is 0; vibrate(0) stops a running vibration before the 500
        // ms one starts.
        if (PollTask2.getParam(1) == 0) {
            MainCanvas2.getDisplay().vibrate(0);
            MainCanvas2.getDisplay().vibrate(500);
        }
    }

    public final void openTopTab() {
        getEngine().openTopTab();
    }

    public final boolean isMessageVisible() {
        if (this.messageScreen == null) {
            return false;
        }
        return this.messageScreen.isVisible();
    }

    public final void closePopups() {
        // Each popup is checked for null first, so this also works before initScreens and
        // initPanels have built them.
        if (this.dialog != null && Flags.isSet()) {
            this.dialog.hide();
        }
        if (this.quickMenu != null) {
            this.quickMenu.setActive(false);
        }
        if (this.messageScreen != null && this.messageScreen.isVisible()) {
            this.messageScreen.leave();
        }
        this.gameCanvas.cancelRepeat();
        this.gameCanvas.requestRepaint();
    }

    public final void releaseImages() {
        ResourceLoader.evict("/emo.png");
        ResourceLoader.evict("/login.png");
        System.gc();
        this.gameCanvas.requestRepaint();
    }

    /**
     * When not reconnecting, shows the options list; when reconnecting, shows the left tab.
     */
    public final void showPage(int index) {
        this.tabIndex = index;
        // The engine is loaded first, because the logged-out page shows its status text.
        if (this.engine == null) {
            initEngine();
        }
        // reconnecting is true while signed in, and then the left tab is shown instead of
        // homeItem.
        if (!this.reconnecting) {
            this.homeItem.setStatusText(getEngine().getStatus());
            showInCarousel(this.homeItem);
            this.gameCanvas.showScreen(this.groupScreen, true);
        } else {
            showInCarousel(this.leftTab);
            this.gameCanvas.showScreen(this.groupScreen, true);
        }
        this.gameCanvas.requestRepaint();
    }

    /**
     * Puts the page into the carousel when it is not in it yet, and selects it.
     */
    private void showInCarousel(Item page) {
        boolean present = false;
        // The identity check keeps a page from being added to the carousel twice.
        for (int i = 0; i < this.groupScreen.getCount(); i++) {
            if (this.groupScreen.getItem(i) == page) {
                present = true;
                break;
            }
        }
        if (!present) {
            this.groupScreen.addItem(page);
        }
        this.groupScreen.selectItem(page);
    }

    public final void resetToGroups(String label, String status, int unreadCount) {
        // Closes popups and returns to the carousel; getEngine makes sure the engine is loaded.
        closePopups();
        this.gameCanvas.showScreen(this.groupScreen, true);
        getEngine();
        this.gameCanvas.requestRepaint();
    }

    public final void sendText(String text) {
        // A null text does nothing; otherwise the carousel comes to the top and the text goes to
        // the engine.
        if (text != null) {
            closePopups();
            this.gameCanvas.showScreen(this.groupScreen, true);
            getEngine().submit(text);
            this.gameCanvas.requestRepaint();
        }
    }

    public final void sendMail(long userId, int index) {
        // Invalid user ids are ignored; the user id becomes the recipient address in the parameter
        // string, which is formatted with AppConfig text 20 and the index.
        if (PollTask2.isValidUin(userId)) {
            closePopups();
            this.gameCanvas.showScreen(this.groupScreen, true);
            StringBuffer sb = new StringBuffer();
            sb.append("&sb=1&to=");
            sb.append(userId);
            sb.append("@qq.com");
            String cmd = AppConfig.format((byte) 20, index, sb.toString());
            getEngine().submit(cmd);
            this.gameCanvas.requestRepaint();
        }
    }

    public final void selectTop() {
        closePopups();
        this.gameCanvas.showScreen(this.groupScreen, true);
        getEngine().moveSelection(0, 1);
        this.gameCanvas.requestRepaint();
    }

    public final void sendQuery(String prefix) {
        closePopups();
        this.gameCanvas.showScreen(this.groupScreen, true);
        // The prefix is formatted with code 7 before the engine sends it.
        getEngine().sendText(AppConfig.format(prefix, 7, ""));
        this.gameCanvas.requestRepaint();
    }

    public final void showHome() {
        showPage(0);
        this.gameCanvas.requestRepaint();
    }

    public final void dialNumber(String number) {
        try {
            // platformRequest returns true when the MIDlet has to exit before the call can be
            // placed; the alert then tells the user.
            if (MainCanvas2.getMidlet().platformRequest("tel:" + number)) {
                this.gameCanvas.showAlert(new Alert(StringTable.get(128), StringTable.get(158), null, AlertType.INFO));
            }
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
        this.gameCanvas.requestRepaint();
    }

    public final void showText(String text, String source) {
        this.actionPanel.showText(text, source);
        this.gameCanvas.requestRepaint();
    }

    public final void sendTextDirect(String text) {
        closePopups();
        this.gameCanvas.showScreen(this.groupScreen, true);
        getEngine().submit(text);
        this.gameCanvas.requestRepaint();
    }

    public final void openUrl(String url, int mode, boolean shortForm) {
        // shortForm first expands url through AppConfig.format. Mode 1 opens the page inside the
        // engine; any other mode hands it to the platform through platformRequest, with the same
        // exit alert as dialNumber.
        String finalUrl = shortForm ? AppConfig.format(url, -1, "") : url;
        if (mode == 1) {
            // A page opened from a chat shows above it, so its 返回 comes back to the chat.
            if (this.gameCanvas.getCurrentScreen() != this.messageScreen) {
                closePopups();
                this.gameCanvas.showScreen(this.groupScreen, true);
            }
            getEngine().submit(finalUrl);
        } else {
            try {
                if (MainCanvas2.getMidlet().platformRequest(finalUrl)) {
                    this.gameCanvas.showAlert(new Alert(StringTable.get(128), StringTable.get(158), null, AlertType.INFO));
                }
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        }
        this.gameCanvas.requestRepaint();
    }

    public final void showBubble() {
        // Handles the next message of pendingChat with autoTab set; pendingChat must already be
        // set.
        handleBubble(true);
    }

    public final void exit() {
        MainCanvas2.getMidlet().notifyDestroyed();
    }

    public final void goBackScreen() {
        this.gameCanvas.goBack();
        this.gameCanvas.requestRepaint();
    }

    public final void showDisplayable(Displayable item, boolean clearStack) {
        this.gameCanvas.showDisplayable(item, clearStack);
        this.gameCanvas.requestRepaint();
    }

    public final void scheduleTask(TimerTask task, long delay, boolean loop) {
        this.gameCanvas.scheduleTask(task, 1000L, false);
    }

    /** The space reminder: its text and the title of the new post. */
    public final void showForm(RequestBase request) {
        // Reminder form showing the request text and, on the next line, its subtitle; in
        // commandAction okCommand sends a query, and closeCommand just goes back.
        Form form = new Form("QQ空间提醒");
        form.append(request.text);
        form.append("\n" + request.subtitle);
        form.addCommand(this.closeCommand);
        form.addCommand(this.okCommand);
        form.setCommandListener(this);
        this.gameCanvas.showDisplayable(form, true);
    }

    public final void commandAction(Command command, Displayable d) {
        // Commands come from two forms: the theme chooser (confirm, cancel) and the reminder (ok,
        // close).
        if (command.equals(this.confirmCommand)) {
            applyTheme(this.settingsChoice.getSelectedIndex());
            this.gameCanvas.goBack();
        } else if (command.equals(this.cancelCommand)) {
            this.gameCanvas.goBack();
        } else if (command.equals(this.okCommand)) {
            PollTask2.setTargetUin(0L);
            StringBuffer sb = new StringBuffer();
            sb.append(AppConfig.text((byte) 34));
            sb.append("&B_UID=");
            sb.append(PollTask2.getProfileUin());
            sendQuery(sb.toString());
        } else if (command.equals(this.closeCommand)) {
            this.gameCanvas.goBack();
        }
        this.gameCanvas.requestRepaint();
    }

    public static void drawCheckBox(boolean checked, int x, int y, String label, int h, Graphics g) {
        // 14-pixel box filled by state, with a border and a light inner edge on the top and left;
        // the label starts 8 px right of the box.
        if (checked) {
            g.setColor(colors.checkOn);
        } else {
            g.setColor(colors.checkOff);
        }
        g.fillRect(x, y, 14, 14);
        g.setColor(colors.checkBorder);
        g.drawRect(x, y, 13, 13);
        g.setColor(colors.checkLight);
        g.drawLine(x + 1, y + 1, x + 1, (y + 14) - 2);
        g.drawLine(x + 1, y + 1, (x + 14) - 2, y + 1);
        if (checked) {
            g.setColor(colors.checkMark);
            // The tick is three stacked V shapes, each running from the left arm down to column 5
            // and up to the right arm.
            g.drawLine(x + 3, y + 6, x + 5, y + 8);
            g.drawLine(x + 9, y + 4, x + 5, y + 8);
            g.drawLine(x + 3, y + 7, x + 5, y + 9);
            g.drawLine(x + 9, y + 5, x + 5, y + 9);
            g.drawLine(x + 3, y + 8, x + 5, y + 10);
            g.drawLine(x + 9, y + 6, x + 5, y + 10);
            g.setColor(colors.checkTextOn);
        } else {
            g.setColor(colors.checkTextOff);
        }
        // The label is centred on the box height using the caller's text height h.
        Fonts.drawString(label, x + 14 + 8, y + ((14 - h) / 2), 20, g);
    }

    public static void drawArrowDown(boolean pressed, int x, int y, int width, int height, Graphics g) {
        if (pressed) {
            // The pressed state adds a gradient and two frames behind the arrow.
            ShapeDrawer.fillGradientBand(x + 2, y + 2, width - 3, height - 3, colors.buttonGradTop, colors.buttonGradBottom, 1, false, g);
            g.setColor(colors.buttonEdgeA);
            g.drawRect(x + 1, y + 1, width - 3, height - 3);
            g.setColor(colors.buttonEdgeB);
            g.drawRect(x, y, width - 1, height - 1);
        }
        g.setColor(colors.arrowColor);
        // Down-pointing arrow of five rows narrowing from 9 to 7, 5, 3 and 1 pixels, centred on
        // the box.
        g.drawLine((x + (width / 2)) - 4, (y + (height / 2)) - 2, (x + (width / 2)) + 4, (y + (height / 2)) - 2);
        g.drawLine((x + (width / 2)) - 3, (y + (height / 2)) - 1, (x + (width / 2)) + 3, (y + (height / 2)) - 1);
        g.drawLine((x + (width / 2)) - 2, y + (height / 2), (x + (width / 2)) + 2, y + (height / 2));
        g.drawLine((x + (width / 2)) - 1, (y + (height / 2)) + 1, (x + (width / 2)) + 1, (y + (height / 2)) + 1);
        g.drawLine(x + (width / 2), (y + (height / 2)) + 2, x + (width / 2), (y + (height / 2)) + 2);
    }

    public final void drawTextBox(String text, Font font, int x, int y, int width, int height, boolean focused, boolean blinking, boolean alignLeft, Graphics g) {
        int fontHeight = font.getHeight();
        // Focused and unfocused boxes use separate colour sets, and only a focused box shows the
        // caret.
        if (focused) {
            g.setColor(colors.boxFill);
            g.fillRect(x, y, width, height);
            g.setColor(colors.boxBorder);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(colors.boxLight);
            g.drawLine(x + 1, y + 1, x + 1, (y + height) - 2);
            g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
        } else {
            g.setColor(colors.boxFillDisabled);
            g.fillRect(x, y, width, height);
            g.setColor(colors.boxBorderDisabled);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(colors.boxLightDisabled);
            g.drawLine(x + 1, y + 1, x + 1, (y + height) - 2);
            g.drawLine(x + 1, y + 1, (x + width) - 2, y + 1);
        }
        // The caret blinks on odd ticks: after the text (4 px padding plus 2) when left-aligned,
        // at the right edge otherwise.
        if (blinking && this.gameCanvas.getTickCount() % 2 != 0 && focused) {
            g.setColor(colors.caretColor);
            if (alignLeft) {
                int w = font.stringWidth(text);
                g.drawLine(x + 4 + w + 2, y + ((height - fontHeight) / 2) + 1, x + 4 + w + 2, (y + ((height + fontHeight) / 2)) - 1);
            } else {
                g.drawLine((x + width) - 2, y + ((height - fontHeight) / 2) + 1, (x + width) - 2, (y + ((height + fontHeight) / 2)) - 1);
            }
        }
        if (focused) {
            g.setColor(colors.caretColor);
        } else {
            g.setColor(colors.boxTextDisabled);
        }
        // The text is clipped to the box minus 4 px on each side, and the caller's clip is put
        // back from clipCache.
        this.clipCache.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.setClip(x + 4, y, width - 8, height);
        if (alignLeft) {
            Fonts.drawString(text, x + 4, y + ((height - fontHeight) / 2), 20, g);
        } else {
            Fonts.drawString(text, (x + width) - 4, y + ((height - fontHeight) / 2), 24, g);
        }
        ImageUtil.setClip(this.clipCache, g);
    }

    public final void drawMenuList(String[] items, Font font, int selected, int x, int y, int width, Graphics g) {
        if (items != null && items.length != 0) {
            // Rows are font height + 4 tall: a 16-pixel font and 3 items give a 3 * 20 + 1 =
            // 61-pixel box, filled one row taller.
            int h = font.getHeight() + 4;
            int totalH = (items.length * h) + 1;
            g.setColor(colors.menuBack);
            g.fillRect(x, y, width, totalH + 1);
            g.setColor(colors.menuBorder);
            g.drawRect(x, y, width - 1, totalH);
            this.menuRegions.removeAllElements();
            for (int i = 0; i < items.length; i++) {
                // Touch areas are rebuilt in item order, so index i of menuRegions belongs to row
                // i.
                this.menuRegions.addElement(new Rect(x + 1, y + (h * i) + 1 + 48, width - 2, h - 1));
                g.setColor(colors.menuItemText);
                if (selected == i) {
                    g.setColor(colors.menuSelectedBack);
                    g.fillRect(x + 2, y + (h * i) + 2, width - 4, h - 2);
                    g.setColor(colors.menuSelectedText);
                }
                Fonts.drawString(items[i], x + 4, y + 2 + (h * i), 20, g);
            }
        }
    }

    public static void drawTopShade(int x, int y, int width, Graphics g) {
        ShapeDrawer.fillGradientBand(0, 0, width, 6, colors.tintA, colors.tintB, 1, false, g);
    }

    public final GroupScreen getGroupScreen() {
        return this.groupScreen;
    }

    public final void sendCode5(long uin, String text) {
        getEngine().dispatch(5, uin, text);
        this.gameCanvas.requestRepaint();
    }

    public final void showContact(long uin, int target) {
        this.pollTask.handleRecord(PollTask2.getOrCreateRecord(uin));
        // The record is fetched or created and passed to the poll task before the engine opens it;
        // target 10 adds the ForceStranger marker.
        if (target == 10) {
            getEngine().dispatch(1, uin, "ForceStranger");
        } else {
            getEngine().dispatch(1, uin, "");
        }
        this.gameCanvas.requestRepaint();
    }

    public final void addRecent(RecentItem item) {
        if (item == null) {
            return;
        }
        // The item is started in PollTask2 before the engine opens it by its key (code 2).
        PollTask2.startItem(item);
        getEngine().dispatch(2, item.getKey(), "");
        this.gameCanvas.requestRepaint();
    }

    public final void sendCode14() {
        getEngine().dispatch(14, 0L, "");
    }

    public final void sendCode15(long uin) {
        getEngine().dispatch(15, uin, "");
    }

    public final void sendCode18() {
        getEngine().dispatch(18, 0L, "");
    }

    public final void sendCode19() {
        getEngine().dispatch(19, 0L, "");
    }

    public final void sendTimed(long uin, long flag) {
        // Only positive flags and valid uins are sent; the uin travels as text and the flag in the
        // number slot.
        if (flag > 0L && PollTask2.isValidUin(uin)) {
            String text = uin + "";
            getEngine().dispatch(10, flag, text);
            this.gameCanvas.requestRepaint();
        }
    }

    public final void sendCode3(long uin) {
        getEngine().dispatch(3, uin, "");
        this.gameCanvas.requestRepaint();
    }

    public final void sendCode4(long uin, String text) {
        getEngine().dispatch(4, uin, text);
    }

    public final void openRecent(long uin) {
        // An unknown id only causes a repaint.
        RecentItem item = PollTask2.findItemById(uin);
        if (item != null) {
            addRecent(item);
        }
        this.gameCanvas.requestRepaint();
    }

    public final void openRecord(long uin) {
        CacheRecord record = PollTask2.getOrCreateRecord(uin);
        this.actionPanel.openEntry(record);
        this.gameCanvas.requestRepaint();
    }

    public final String localize(String text) {
        return Navigator.resolve(this, text);
    }

    public final void drawImageWithCaption(int x, int y, boolean showCaption, String caption, int maxHeight, Image image, Graphics g) {
        // A null image draws nothing; the frame is as wide as the image but at most the canvas
        // width, and a caption is drawn only with showCaption and non-empty text.
        if (image != null) {
            Font font = Fonts.base;
            g.drawImage(image, x, y, 20);
            int w = Math.min(image.getWidth(), this.gameCanvas.getWidth());
            int h = image.getHeight();
            if (showCaption) {
                drawFrameRect(x, y, w, h, g);
            }
            if (!showCaption || caption == null || caption.length() <= 0) {
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int labelW = font.stringWidth(caption) + 10;
            int labelH = font.getHeight() + 6;
            // The caption box is text width + 10 by font height + 6 and sits centred at the bottom
            // of the image: image width 100 and text width 40 give a 50-pixel box at x + 25.
            int px = x + ((width - labelW) / 2);
            int py = y + (height - labelH);
            g.setColor(16777215);
            g.fillRect(px + 1, py + 1, labelW - 1, labelH - 1);
            g.setColor(0);
            g.setFont(font);
            g.drawString(caption, px + 5, py + 3, 20);
        }
    }

    public final synchronized void applyTheme(int index) {
        // Wraps the index over the palettes, so index COUNT + 2 selects palette 2; setTheme turns
        // negative indexes into 0 before calling this.
        int paletteIndex = index % ColorPalette.COUNT;
        colors.select(paletteIndex);
        theme = colors;
        palette = colors;
        // The list classes keep their own static references to the selected scheme, so all of them
        // are pointed at the same object.
        AppContext.theme = colors;
        if (this.engine != null) {
            this.engine.update(104, paletteIndex);
        }
        WidgetColors.apply(colors.boxBorder, colors.boxFill, colors.caretColor, colors.boxLight, colors.boxBorderDisabled, colors.boxFillDisabled, colors.boxTextDisabled, colors.boxLightDisabled);
        // Gradient for the bar's second pixel row: each half blends from its end colour towards
        // the middle colour. For width 240, i runs 0..119 and fills gradient[i] from barGradStart
        // and gradient[239 - i] from barGradEnd.
        int[] gradient = new int[this.gameCanvas.getBounds().width];
        int length = gradient.length;
        for (int i = 0; i < length / 2; i++) {
            gradient[i] = ShapeDrawer.blendColor(colors.barGradStart, colors.barGradMiddle, i, length / 2);
            gradient[length - 1 - i] = ShapeDrawer.blendColor(colors.barGradEnd, colors.barGradMiddle, i, length / 2);
        }
        OptionsList.reset();
        GroupScreen.buildGradient(colors.groupGradTop, colors.groupGradMiddle, colors.groupGradBottom);
        WidgetColors.apply(colors.barTopLine, colors.barGradStart, colors.barGradTop, colors.barGradBottom, colors.barFill, colors.widgetAccent, colors.listBackground, colors.listText, colors.listSelectedText, colors.listSelectedBack, colors.listSelectedBorder);
        MenuList2.setColors(colors.listBackground, colors.listSelectedBack, colors.listBorder, colors.listSelectedBorder, colors.listText, colors.listSelectedText, colors.listDivider);
        Emoticons.tint(colors.emoticonBack, colors.emoticonBorder);
        ThemeApplier.apply(colors.inputBack, colors.inputBorder, colors.inputText, colors.inputHighlight, colors.inputHighlight, colors.inputShadow);
        // The engine is refreshed only after initEngine has finished.
        if (this.engine != null && this.engineReady) {
            this.engine.refresh(paletteIndex);
        }
        int viewportWidth = this.gameCanvas.getBounds().width;
        // Renders the bar into a mutable image: a top line on row 0, a gradient on rows 2-12 ((24
        // - 2) / 2 = 11 rows) and a solid fill on rows 13-23; row 1 is overwritten further down.
        overlayPixels = new int[viewportWidth * panelHeight];
        Image src = Image.createImage(viewportWidth, panelHeight);
        Graphics gg = src.getGraphics();
        gg.setColor(colors.barTopLine);
        gg.drawLine(0, 0, viewportWidth, 0);
        ShapeDrawer.fillGradientBand(0, 2, viewportWidth, (panelHeight - 2) / 2, colors.barGradTop, colors.barGradBottom, 1, false, gg);
        gg.setColor(colors.barFill);
        gg.fillRect(0, 1 + (panelHeight / 2), viewportWidth, (panelHeight - 2) / 2);
        // Read straight from the drawn image: MicroEmulator on current JVMs cannot read the pixels of
        // an immutable copy of a mutable image.
        src.getRGB(overlayPixels, 0, viewportWidth, 0, 0, viewportWidth, panelHeight);
        int[] barPixels;
        // The ribbon texture is optional: a missing or unreadable image gives an empty array, and
        // the bar stays plain.
        try {
            Image img = Image.createImage("/ribon.png");
            int w = img.getWidth();
            int height = img.getHeight();
            barPixels = new int[w * height];
            img.getRGB(barPixels, 0, w, 0, 0, w, height);
        } catch (Exception e) {
            barPixels = new int[0];
        }
        // mix the ribbon texture into the bar below its first two rows
        if (overlayPixels.length == barPixels.length) {
            // The mix needs the texture to match the bar pixel for pixel and starts at row 2. Each
            // channel is (base * 195 + ribbon * 60) / 255: base 200 and ribbon 100 give 45000 /
            // 255 = 176. The alpha byte is not carried over.
            for (int i = viewportWidth << 1; i < overlayPixels.length; i++) {
                int base_r = (overlayPixels[i] >>> 16) & 255;
                int base_g = (overlayPixels[i] >>> 8) & 255;
                int base_b = overlayPixels[i] & 255;
                int uv_r = (barPixels[i] >>> 16) & 255;
                int uv_g = (barPixels[i] >>> 8) & 255;
                int uv_b = barPixels[i] & 255;
                int blent_r = ((base_r * 195) + (uv_r * 60)) / 255;
                int blent_g = ((base_g * 195) + (uv_g * 60)) / 255;
                int blent_b = ((base_b * 195) + (uv_b * 60)) / 255;
                overlayPixels[i] = ((blent_r << 16) & 16711680) | ((blent_g << 8) & 65280) | (blent_b & 255);
            }
        }
        int gradientLength = gradient.length;
        // Row 1 is replaced by the horizontal gradient built at the start.
        for (int i2 = 0; i2 < gradientLength; i2++) {
            overlayPixels[gradientLength + i2] = gradient[i2];
        }
        // Written to the record store only on a change, so reapplying the same theme costs no
        // write.
        if (this.themeIndex != paletteIndex) {
            StreamUtil.writeInt(RmsKeys.themeKey, paletteIndex);
            this.themeIndex = paletteIndex;
        }
    }

    public final int getTheme() {
        return this.themeIndex;
    }

    public final void sendRaw(byte param1, byte[] message, String param2, long param3) {
        // Forwards the raw message bytes to the carousel with 0 as the second byte code.
        this.groupScreen.onRawMessage(param1, (byte) 0, param2, message);
    }

    public final void drawSoundIcon(int x, int y, int alpha, Graphics g) {
        int stat;
        // Picks the sound-state cell from setting 0 (sound on when 0) and setting 1 (vibration on
        // when 0): both on gives 5, sound only 3, vibration only 6, neither 4. Cells are 16 px
        // wide, so cell 5 starts at x 80.
        if (PollTask2.getParam(0) == 0) {
            stat = 3;
            if (PollTask2.getParam(1) == 0) {
                stat = 5;
            }
        } else if (PollTask2.getParam(1) == 0) {
            stat = 6;
        } else {
            stat = 4;
        }
        ImageUtil.drawRegion(ResourceLoader.load("/soundstatus.png"), x, y, stat << 4, 0, 16, 16, 20, g);
    }

    public static void drawHead(ChatEntry item, boolean showLevel, int x, int y, int anchor, Graphics g) {
        // Records draw a head badge (level 10 unless showLevel is set) or, for type 9, a fixed
        // level cell; recent items draw their network status; sessions draw their avatar or their
        // own icon.
        if (item instanceof CacheRecord) {
            CacheRecord record = (CacheRecord) item;
            if (record.getType() != 9) {
                if (!showLevel) {
                    IconDrawer.drawHeadBadge(record.getHeadId(), 10, record.isValid(), x, y, anchor, g);
                    return;
                }
                IconDrawer.drawHeadBadge(record.getHeadId(), record.getLevel(), record.isValid(), x, y, anchor, g);
                return;
            }
            Image unided = ResourceLoader.load("/uinlevel.png");
            ImageUtil.drawRegion(unided, x, y, 24, 0, 12, 12, 3, g);
        } else if (item instanceof RecentItem) {
            IconDrawer.drawNetworkStatus(item.getKind(), x, y, anchor, g);
        } else if (item instanceof ChatSession) {
            ChatSession session = (ChatSession) item;
            // Sessions without an avatar id (-1) draw their own icon, which is put into
            // ResourceLoader after the first fetch; a session without any icon draws nothing.
            if (session.getAvatarId() == -1) {
                // session icons are cached under the session's hash code
                int key = session.hashCode();
                Image icon = ResourceLoader.load(key + "");
                if (icon == null) {
                    icon = session.getIcon();
                    if (icon != null) {
                        ResourceLoader.put(key, icon);
                        g.drawImage(icon, x, y, anchor);
                    }
                    return;
                }
                g.drawImage(icon, x, y, anchor);
                return;
            }
            IconDrawer.drawHeadBadge(session.getAvatarId(), 10, false, x, y, anchor, g);
        }
    }

    /**
     * Needs pendingChat to be set. Takes the next request and dispatches on its type. Friend
     * requests and their answers go to the friend adder; other types without a branch of their own
     * open the quick menu.
     */
    private void handleBubble(boolean autoTab) {
        // nextMessage(autoTab) returns null when nothing waits, and then nothing happens.
        RequestBase request = this.pendingChat.nextMessage(autoTab);
        if (request == null) {
            return;
        }
        // Status 12 opens the text as a link, 14 shows it as a reminder form, and 11 runs it as
        // action tasks.
        if (request.status == 12) {
            LinkHandler handler = new LinkHandler(this);
            handler.open(request.text);
            return;
        }
        if (request.status == 14) {
            showForm(request);
            return;
        }
        if (request.status == 11) {
            ActionTasks.run(request.text);
            return;
        }
        // Status 9 starts a new action task titled with string 14; prompted tells whether the
        // session still has unread messages. A task that fails to construct is printed and
        // skipped.
        if (request.status == 9) {
            String title = StringTable.get(14);
            String content = request.text;
            boolean prompted = this.pendingChat.hasUnread();
            ActionTask task = null;
            try {
                task = new ActionTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (task != null) {
                task.start(title, content, prompted);
            }
            return;
        }
        // Status 10 looks up an existing task by its text and runs it by mode: MANUAL gets the
        // unread flag, AUTO and SEMIAUTO run without it, and unknown modes or tasks do nothing.
        if (request.status == 10) {
            String content = request.text;
            boolean prompted = this.pendingChat.hasUnread();
            ActionTask task = ActionTasks.find(content);
            if (task != null) {
                if (task.mode.equals("MANUAL")) {
                    task.run(prompted);
                    return;
                }
                if (task.mode.equals("AUTO")) {
                    task.run();
                    return;
                }
                if (task.mode.equals("SEMIAUTO")) {
                    task.run();
                }
            }
            return;
        }
        // Status 15 returns to the carousel; 19 to 21 open the request, its detail or its reply in
        // the action panel.
        if (request.status == 15) {
            resetToGroups(null, request.text, 7);
            return;
        }
        if (request.status == 19) {
            this.actionPanel.showRequest(request);
            return;
        }
        if (request.status == 20) {
            this.actionPanel.showRequestDetail(request);
            return;
        }
        if (request.status == 21) {
            this.actionPanel.showRequestReply(request);
            return;
        }
        // The friend adder gets the first try; only what it does not take opens the quick menu.
        if (!this.friendAdder.handleMessage(request)) {
            this.quickMenu.open(request);
        }
    }

    public final void refreshOptions() {
        // Only the logged-out page is refreshed; while signed in nothing happens.
        if (!PollTask2.isLoggedIn()) {
            this.homeItem.refresh();
            this.gameCanvas.requestRepaint();
        }
    }

    public final void showEntry(CacheRecord entry) {
        this.actionPanel.showItem(0, entry, 100, "");
        this.gameCanvas.requestRepaint();
    }

    public final void onReply(HttpRequest request, HttpRequest result) {
        // Replies to any request other than the pending one are ignored.
        if (request.equals(this.pendingRequest)) {
            byte[] data = result.getBody();
            // The body is decoded and trimmed; its first line is the result code and the rest is
            // the payload.
            String body = ByteUtil.decode(data, 0, data.length).trim();
            int index = body.indexOf(10);
            if (index != -1) {
                String topic = body.substring(0, index);
                String payload = body.substring(index + 1, body.length());
                if (topic.equals("0")) {
                    int index2 = payload.indexOf(10);
                    // A missing line break leaves that info line as it was and the payload uncut.
                    if (index2 != -1) {
                        this.infoLine1 = payload.substring(0, index2);
                        payload = payload.substring(index2 + 1, payload.length());
                    }
                    int index3 = payload.indexOf(10);
                    if (index3 != -1) {
                        this.infoLine2 = payload.substring(0, index3);
                        payload = payload.substring(index3 + 1, payload.length());
                    }
                    int index4 = payload.indexOf(10);
                    if (index4 != -1) {
                        this.infoLine3 = payload.substring(0, index4);
                        payload = payload.substring(index4 + 1, payload.length());
                    }
                    this.pendingText = payload;
                    StringBuffer sb = new StringBuffer();
                    sb.append(StringTable.get(599));
                    sb.append("\n");
                    sb.append(this.infoLine1);
                    sb.append("\n");
                    sb.append(StringTable.get(600));
                    sb.append(":");
                    sb.append(this.infoLine2);
                    sb.append("\n");
                    sb.append(StringTable.get(601));
                    sb.append(":");
                    sb.append(this.infoLine3);
                    // The confirmation carries idPost: its left key sends pendingText through
                    // sendTextDirect, and its right key drops it.
                    this.dialog.open(sb.toString(), StringTable.get(435), StringTable.get(2), 1, idPost, this, true);
                } else if (topic.equals("1")) {
                    // Code 1 ends the request with notice 597, and a bare 1 with no line break
                    // does the same below.
                    clearRequest();
                    this.dialog.open(StringTable.get(597), StringTable.get(0), "", 1, idClose, this, true);
                } else {
                    onRequestFailed();
                }
            } else if (body.equals("1")) {
                clearRequest();
                this.dialog.open(StringTable.get(597), StringTable.get(0), "", 1, idClose, this, true);
            } else {
                // Any other body counts as a failure: a notice is shown and the request state is
                // dropped.
                onRequestFailed();
            }
        }
    }

    public final void onError(HttpRequest request, HttpRequest result) {
        // Transport errors end the pending request with the same failure notice.
        if (request.equals(this.pendingRequest)) {
            onRequestFailed();
            this.gameCanvas.requestRepaint();
        }
    }

    public final boolean onCheck(HttpRequest request, HttpRequest response, int retries) {
        return true;
    }

    public final FileBrowser getFileBrowser() {
        // Created on first use and kept for later calls.
        if (this.fileBrowser == null) {
            this.fileBrowser = new FileBrowser(this);
        }
        return this.fileBrowser;
    }

    public final SplashScreen getSplash() {
        return SplashScreen.getInstance(this);
    }

    public final void onKey(int code, boolean first) {
        // Counts consecutive presses of the same key; the hints for keys 1 and 4 and for up and
        // down need several presses in a row.
        if (this.lastKey == code) {
            this.keyRepeat++;
        } else {
            this.lastKey = code;
            this.keyRepeat = 1;
        }
        boolean flag = false;
        String text = "";
        int action = this.gameCanvas.getGameAction(code);
        // Key 0 (code 48) shows its hint on every press.
        if (code == 48) {
            text = StringTable.get(574);
            flag = true;
            this.key0Count++;
        } else if (code != 49 || this.key1Count >= 3) {
            // Key 4 (52) shows its hint on the third press in a row, at most three times; the
            // repeat count then restarts from 0.
            if (code == 52 && this.key4Count < 3) {
                if (this.keyRepeat > 2) {
                    this.keyRepeat = 0;
                    text = StringTable.get(571);
                    flag = true;
                    this.key4Count++;
                    StreamUtil.writeInt(RmsKeys.key4CountKey, this.key4Count);
                }
            } else if (code != 55 || this.key7Count >= 3) {
                // Key 9 (57) shows its hint on the first press, at most three times.
                if (code == 57 && this.key9Count < 3) {
                    text = StringTable.get(573);
                    flag = true;
                    this.key9Count++;
                    StreamUtil.writeInt(RmsKeys.key9CountKey, this.key9Count);
                } else if (code == 42) {
                    if (first) {
                        text = StringTable.get(575);
                    } else {
                        text = StringTable.get(576);
                    }
                    // The '*' and '#' hints count only while leftTab or centerTab is the selected
                    // list.
                    if (this.groupScreen.getSelectedItem().equals(this.leftTab) || this.groupScreen.getSelectedItem().equals(this.centerTab)) {
                        flag = true;
                        this.starCount++;
                    }
                } else if (code == 35 && this.hashCount < 3) {
                    if (first) {
                        text = StringTable.get(578);
                    } else {
                        text = StringTable.get(577);
                    }
                    if (this.groupScreen.getSelectedItem().equals(this.leftTab) || this.groupScreen.getSelectedItem().equals(this.centerTab)) {
                        flag = true;
                        this.hashCount++;
                        StreamUtil.writeInt(RmsKeys.hashCountKey, this.hashCount);
                    }
                } else if (action == 1 && this.upCount < 3) {
                    if (this.keyRepeat > 7) {
                        this.keyRepeat = 0;
                        text = StringTable.get(568);
                        flag = true;
                        this.upCount++;
                        StreamUtil.writeInt(RmsKeys.upCountKey, this.upCount);
                    }
                } else if (action == 6 && this.downCount < 3 && this.keyRepeat > 7) {
                    this.keyRepeat = 0;
                    text = StringTable.get(569);
                    flag = true;
                    this.downCount++;
                    StreamUtil.writeInt(RmsKeys.downCountKey, this.downCount);
                }
            } else {
                text = StringTable.get(572);
                flag = true;
                this.key7Count++;
                StreamUtil.writeInt(RmsKeys.key7CountKey, this.key7Count);
            }
        } else if (this.keyRepeat > 2) {
            this.keyRepeat = 0;
            text = StringTable.get(570);
            flag = true;
            this.key1Count++;
            StreamUtil.writeInt(RmsKeys.key1CountKey, this.key1Count);
        }
        // Hints never replace a message already on the bar, and they stay for 2 seconds.
        if (flag && (this.message == null || this.message.length() == 0)) {
            showMessage(text, 2000L);
        }
    }

    private void onRequestFailed() {
        // Shows notice 598 with tone 3, then drops all request state.
        showNotice(StringTable.get(598), 3);
        clearRequest();
        this.gameCanvas.requestRepaint();
    }

    private void clearRequest() {
        this.infoLine2 = null;
        this.infoLine1 = null;
        this.pendingRequest = null;
        this.infoLine3 = null;
        this.pendingText = null;
    }

    public final void reloadCurrentTab() {
        // Acts only when the engine is already loaded; this method never loads it.
        if (this.engine != null) {
            this.engine.reloadCurrentTab();
            this.gameCanvas.requestRepaint();
        }
    }

    public final Rect getLeftRect() {
        return this.leftRect;
    }

    public final Rect getRightRect() {
        return this.rightRect;
    }

    public final boolean shouldRepaint() {
        // Tells the canvas whether another frame is needed: a scrolling unlimited message, the
        // status icon or a visible scroll label make it true.
        boolean dirty = false;
        ChatEntry entry = PollTask2.currentChat();
        if (this.message != null) {
            if (this.messageDuration == -1L && this.messageWidth > this.gameCanvas.getWidth()) {
                dirty = true;
            } else if (this.messageDuration != -1L && this.messageDuration != 0L && System.currentTimeMillis() - this.messageStartTime > this.messageDuration) {
                this.gameCanvas.requestRepaint();
                return false;
            }
        }
        // Same condition as the icon check in drawStatusIcons.
        if ((PollTask2.isSyncing() && this.reconnecting) || (entry != null && this.reconnecting)) {
            dirty = true;
        } else if (this.scrollLabel.visible) {
            dirty = true;
        }
        return dirty;
    }

    public final void clearUnread() {
        this.messageScreen.clearUnread();
    }

    public final void onUnreadChange(long uin, boolean add) {
        this.messageScreen.onUnreadChange(uin, add);
    }

    public final void flushUnread() {
        this.messageScreen.flushUnread();
    }

    public final void resetLabel() {
        if (this.scrollLabel != null && this.scrollLabel.visible) {
            this.scrollLabel.reset();
        }
    }

    /** Opens links and coded pages for the chat and list screens. */
    private LinkHandler linkHandler;

    public final LinkHandler getLinkOpener() {
        if (this.linkHandler == null) {
            this.linkHandler = new LinkHandler(this);
        }
        return this.linkHandler;
    }

    /** Drops the engine's pending page requests. */
    public final void closeConnection() {
        if (this.engine != null) {
            this.engine.flush();
        }
    }

    /** Changes the colour scheme; the index wraps over the palettes. */
    public final void setTheme(int index) {
        applyTheme(index < 0 ? 0 : index);
        this.gameCanvas.requestRepaint();
    }

    /** Hit area of the left soft key, as laid out by the last drawInfoBar. */
    public final Rect softKeyLeftArea() {
        return this.leftRect;
    }

    public final Rect softKeyRightArea() {
        return this.rightRect;
    }


    /** Highlight behind the selected row or cell. */
    public static void drawSelection(int x, int y, int width, int height, Graphics g) {
        ShapeDrawer.drawInsetBox(x, y, width, height, colors.listSelectedBorder, colors.listSelectedBack, g);
    }

    public final void drawTitleBar(String text, int height, Graphics g) {
        int w = this.gameCanvas.getWidth();
        // Works like drawHeaderText for any height: a 30-pixel bar gets its gradient on rows 1-15
        // and the fill on rows 16-29.
        int half = height / 2;
        g.setColor(colors.headerLine);
        g.drawLine(0, 0, w, 0);
        ShapeDrawer.fillGradientBand(0, 1, w, half, colors.headerGradTop, colors.headerGradBottom, 1, false, g);
        g.setColor(colors.headerFill);
        g.fillRect(0, half + 1, w, height - half - 1);
        g.setColor(colors.headerText);
        g.setFont(Fonts.base);
        // The text is centred both ways; anchor 17 is top plus horizontal centre.
        Fonts.drawString(text, w / 2, (height - Fonts.base.getHeight()) / 2, 17, g);
    }


    public final int getTabIndex() {
        return this.tabIndex;
    }

    /** Fills menu with the items of menu type and opens it. */
    public final void showMenu(MenuList2 menu, int type, boolean immediate) {
        // The items are built before the menu opens, so it opens with the entries for the current
        // state.
        buildMenu(menu, type, immediate);
        menu.setOpen(true);
        this.gameCanvas.requestRepaint();
    }


    /**
     * Counter of the chats open in the chat screen. In perChat mode every open chat counts;
     * otherwise the chat screen counts once while it holds any chat.
     */
    public final class ChatIndicator {
        public boolean perChat = false;
        public int count = 0;

        /**
         * The count never drops below 0: count 1 with delta -2 gives 0.
         */
        public final void adjust(int delta) {
            this.count += delta;
            if (this.count < 0) {
                this.count = 0;
            }
        }

        /** The set of open chats changed: the lists rebuild their "正在聊天" group. */
        public final void update() {
            groupScreen.showMenu();
        }

        public final void onLeave() {
            gameCanvas.requestRepaint();
        }
    }

    /**
     * Raises the busy mark (state non-zero) or lowers it (0).
     */
    public final void setBusyState(int state) {
        this.busyState = state;
        // Any non-zero state counts as busy; the busy field mirrors it.
        this.busy = state != 0;
        this.gameCanvas.requestRepaint();
    }

    /**
     * Keeps the busy mark up for the given time (ms) from now; it drops by itself afterwards.
     */
    public final void setBusyTimeout(int timeout) {
        // A timeout only ends a state set through setBusyState, and the end is checked lazily in
        // isBusy. Example: setBusyTimeout(3000) at time t keeps isBusy true until t + 3000.
        this.busyUntil = System.currentTimeMillis() + timeout;
    }

    /** Whether the busy mark is up: a state was set and its time has not run out. */
    public final boolean isBusy() {
        // Expiry is applied when queried; without a timeout (busyUntil 0) the mark stays until
        // setBusyState(0).
        if (this.busyState != 0 && this.busyUntil != 0L && System.currentTimeMillis() > this.busyUntil) {
            this.busyState = 0;
            this.busy = false;
            this.busyUntil = 0L;
        }
        return this.busyState != 0;
    }

    /**
     * Lays the carousel out again for the current screen size after its pages changed, and shows
     * the overlay again.
     */
    public final void restoreLayout() {
        // overlayHidden is cleared first, so the status icon is drawn again in the new layout.
        this.overlayHidden = false;
        this.groupScreen.updateBounds(true);
        this.gameCanvas.requestRepaint();
    }

    /**
     * The carousel moved onto a page the engine owns from one of its own pages: the engine takes
     * over and reloads the page.
     */
    public final void enterEngineView() {
        getEngine().setActive(false);
        reloadCurrentTab();
    }

    /**
     * After the tabs came back, delivers the message of the pending chat that was waiting for
     * them.
     */
    public final void openPending() {
        // Nothing happens when no chat is waiting.
        if (this.pendingChat != null) {
            handleBubble(false);
        }
    }

    /**
     * Opens the service page id (the profile page is 4) for a uin.
     */
    public final void openProfile(long uin, int page) {
        AppConfig.run((byte) page, uin);
        this.gameCanvas.requestRepaint();
    }

    /**
     * Shows the card of a group member: the member's profile page.
     */
    public final void showMemberInfo(long uin, long groupId) {
        if (PollTask2.isValidUin(uin)) {
            openProfile(uin, 4);
        }
    }

    /**
     * Opens the chat with an entry (buddy, group or session) in the chat screen.
     */
    public final void openChat(ChatEntry entry) {
        if (entry != null && this.messageScreen != null) {
            this.messageScreen.addItem(entry);
        }
        this.gameCanvas.requestRepaint();
    }

    /** Opens the chat with the buddy uin. */
    public final void openChat(long uin) {
        openChat(PollTask2.getOrCreateRecord(uin));
    }

    /**
     * Opens the chat with uin, giving the record the name shown in the list it was picked from
     * when it has none yet (a stranger from a search).
     */
    public final void openChat(long uin, String name) {
        CacheRecord record = PollTask2.getOrCreateRecord(uin);
        // A stored label is kept; the name only fills in an empty or missing one.
        if (record != null && name != null && name.length() > 0
                && (record.getLabel() == null || record.getLabel().length() == 0)) {
            record.setLabel(name);
        }
        openChat(record);
    }

    /**
     * Saves the account entered in the entry form (number and its name) as the selected stored
     * account, logs the account signed in so far out and goes back to the logged-out page, which
     * now lists it, while the entered account logs in.
     */
    public final void addEntry(long uin, String name) {
        // Logging out first clears the previous account, so addUser and the new login start from
        // an empty session.
        logout();
        PollTask2.addUser(uin, name, "");
        this.homeItem.refresh();
        showPage(0);
        this.homeItem.switchPending = true;
        PollTask2.login(uin, name, null);
    }

    /** Opens the group space page of the group with the given number in the engine. */
    public final void openGroup(long number) {
        getEngine().dispatch(2, number, "");
        this.gameCanvas.requestRepaint();
    }

    /**
     * Signs out: the session stops (a pending 重新登录 or reconnect too), the account's open chats
     * close and its unread messages, mails and notices (按"5") are dropped, the tabs leave the
     * carousel and the logged-out page comes back saying 未登录.
     */
    public final void logout() {
        closePopups();
        // A login still pending is cancelled before the account is cleared.
        PollTask2.loginPending = false;
        PollTask2.clearAccount();
        this.messageScreen.reset();
        PollTask2.chatEventHandler.clearRecent(0L);
        // showPage and the status icon read reconnecting false as signed out.
        this.reconnecting = false;
        this.groupScreen.showMessage(StringTable.get(145), false);
        this.gameCanvas.requestRepaint();
    }

    /**
     * The connection mark at the top right of the carousel header: four rising bars, filled while
     * the session is linked, outlined otherwise.
     */
    public final void drawSignalIcon(int x, int y, int anchor, Graphics g) {
        int w = 16;
        int h = 16;
        // Moves x and y to the top-left corner for the anchor: RIGHT|BOTTOM at (100, 50) makes the
        // icon cover x 84-99 and y 34-49.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        }
        boolean linked = PollTask2.isLinked();
        int color = g.getColor();
        g.setColor(colors != null ? colors.headerTextColor : 0xFFFFFF);
        // Bars 3 px wide at x offsets 0, 4, 8 and 12 with heights 4, 8, 12 and 16, all standing on
        // the icon's bottom row; the outlined variant covers the same 3-pixel footprint.
        for (int i = 0; i < 4; i++) {
            int barH = 4 + i * 4;
            int barX = x + i * 4;
            int barY = y + h - barH;
            if (linked) {
                g.fillRect(barX, barY, 3, barH);
            } else {
                g.drawRect(barX, barY, 2, barH - 1);
            }
        }
        // Restores the caller's colour.
        g.setColor(color);
    }

    /**
     * Moves the carousel to the page at index (wrapping around), as the 0 key does on the screens
     * opened from it, and shows the carousel.
     */
    public final void selectTab(int index) {
        int count = this.groupScreen.getCount();
        // An empty carousel leaves everything unchanged.
        if (count <= 0) {
            return;
        }
        // Wraps both ways: with 3 pages, 4 gives 1 and -1 gives 2, because Java's % keeps the sign
        // and needs the correction.
        index %= count;
        if (index < 0) {
            index += count;
        }
        this.tabIndex = index;
        this.groupScreen.selectIndex(index);
        this.gameCanvas.popTo(this.groupScreen);
        this.gameCanvas.requestRepaint();
    }

    /**
     * Opens the group space page of the group with internal code groupCode in the engine, as the
     * group menu of the lists does with the group number.
     */
    public final void showGroupCard(long groupCode) {
        RecentItem group = PollTask2.findGroup(groupCode);
        // Unknown group codes do nothing.
        if (group != null) {
            openGroup(group.getKey());
        }
    }

    /**
     * Shows the card of a group: its name, number and creator.
     */
    public final void showGroupInfo(RecentItem group) {
        if (group == null) {
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("群名称：").append(group.getName()).append('\n');
        sb.append("群号码：").append(group.getKey()).append('\n');
        // The creator line appears only for a known owner (a positive uin).
        if (group.getOwnerUin() > 0L) {
            sb.append("创建者：").append(group.getOwnerUin()).append('\n');
        }
        this.actionPanel.showText(sb.toString(), StringTable.get(134));
    }

    /**
     * Removes a group from the recent list: its open chat is closed and the lists are rebuilt.
     */
    public final void removeRecent(RecentItem group) {
        if (group == null) {
            return;
        }
        // The chat closes before the group leaves PollTask2's recent list.
        if (this.messageScreen != null) {
            this.messageScreen.removeChat(group);
        }
        PollTask2.removeRecent(group.getId());
        this.gameCanvas.requestRepaint();
    }

    /**
     * Opens the post composer of the page engine (a new post with title, category and pictures).
     */
    public final void compose() {
        GameEngine e = getEngine();
        // Only a browser-page engine has a post composer; other engines only get a repaint.
        if (e instanceof BrowserPage) {
            ((BrowserPage) e).getPostScreen().onShown();
        }
        this.gameCanvas.requestRepaint();
    }

    /**
     * Shows the progress label of a page load: msg with the two soft-key labels; the listener gets
     * the soft keys and reads actionId back from scrollLabel.code.
     */
    public final void showProgress(String msg, String leftLabel, String rightLabel, int actionId, ActivateListener listener) {
        this.scrollLabel.show(msg, leftLabel, rightLabel, actionId, listener);
        this.gameCanvas.requestRepaint();
    }

    /** Takes the progress label of a page load down. */
    public final void hideProgress() {
        if (this.scrollLabel.visible) {
            this.scrollLabel.reset();
        }
        this.gameCanvas.requestRepaint();
    }

    /**
     * A page signed the user in: the carousel comes back and takes the three list tabs in place of
     * the logged-out page once the engine reports the login finished.
     */
    public final void onLoggedIn() {
        closePopups();
        this.homeItem.switchPending = true;
        this.gameCanvas.showScreen(this.groupScreen, true);
        this.gameCanvas.requestRepaint();
    }

    /** Key 5 on a page: opens the quick "More" menu, or closes it when it is showing. */
    public final void toggleMenu() {
        if (this.quickMenu == null) {
            return;
        }
        // The same key closes the menu when it is the current screen and opens it otherwise.
        if (this.gameCanvas.getCurrentScreen() == this.quickMenu) {
            this.quickMenu.setActive(false);
            this.gameCanvas.goBack();
        } else {
            this.quickMenu.open();
        }
        this.gameCanvas.requestRepaint();
    }
}
