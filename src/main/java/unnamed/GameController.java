package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The mobile token (手机令牌) module inside the client: owns the token panels, the token record
 * and the token's HTTP session, and shows the panels on the program's own canvas stack. Its
 * dialogs use the main screen's popup (resourceFactory).
 */
public final class GameController {

    /** Dialog id of the plain notices (input errors, "请登录后操作！"); closing is all they do. */
    public static final int TOP_ANCHOR = Flags.nextId();
    /** Dialog id of the SMS cost confirmation. */
    public static final int SCREEN_MODE = Flags.nextId();
    /** Dialog id of the password change confirmation. */
    public static final int BOTTOM_ANCHOR = Flags.nextId();

    /**
     * When set, the activation's finish returns to the program's home screen instead of the
     * screen the token was opened from. It applies once.
     */
    public static boolean exitRequested = false;

    /** The program's canvas; panels are shown on its screen stack. */
    public MainCanvas2 display;
    /** The program's main screen (header and soft-key drawing, engine, links). */
    public MainScreen gameCanvas;
    /** The main screen's popup dialog. */
    public Flags resourceFactory;
    /** Login status of the account. */
    public GameCanvas account = new GameCanvas();

    public MobileTokenPage tokenPage;
    public TokenScreen menuScreen;
    public SerialNumberScreen homeScreen;
    public QqBindScreen messageScreen;
    public TimeCalibrateScreen listScreen;
    public QqBindPage searchScreen;
    public PasswordChangeForm inputScreen;
    public SmsActivateScreen inboxScreen;
    public BindSession introScreen;
    public MbTokenSession connection;
    /** Update time of the token, sent with the activation and bind requests. */
    public long lastUpdateMillis = 0L;

    private NetworkChecker queue;
    private Widget returnScreen = null;
    private int canvasState = 0;

    public GameController() {
    }

    public final void setMainScreen(MainScreen screen) {
        this.gameCanvas = screen;
    }

    public final void setGameCanvas(MainCanvas2 canvas) {
        this.display = canvas;
    }

    public final void setSettings(NetworkChecker queue) {
        this.queue = queue;
    }

    public final void attachDialog(Flags dialog) {
        this.resourceFactory = dialog;
    }

    /**
     * Creates the token record, the HTTP session and the panels. The canvas must be set first,
     * since every panel takes its size.
     */
    public final void createScreens() {
        this.connection = new MbTokenSession(this);
        this.connection.load();
        this.lastUpdateMillis = this.connection.updateMillis;
        this.introScreen = new BindSession(this, this.queue);
        this.menuScreen = new TokenScreen(this);
        this.tokenPage = new MobileTokenPage(this);
        this.inboxScreen = new SmsActivateScreen(this);
        this.homeScreen = new SerialNumberScreen(this);
        this.messageScreen = new QqBindScreen(this);
        this.listScreen = new TimeCalibrateScreen(this);
        this.searchScreen = new QqBindPage(this);
        this.inputScreen = new PasswordChangeForm(this);
    }

    /**
     * Opens the token: the dynamic password once it is activated, otherwise the start page.
     */
    public final void showHome() {
        this.returnScreen = this.display.getCurrentScreen();
        this.connection.load();
        this.lastUpdateMillis = this.connection.updateMillis;
        if (this.connection.activated && this.connection.rawData != null) {
            this.menuScreen.secretKey = this.connection.rawData;
            this.menuScreen.setTimeOffset(this.connection.timeOffset);
            this.display.showScreen(this.menuScreen, true);
        } else {
            this.display.showScreen(this.tokenPage, true);
        }
    }

    /** Opens the password change form (修改密码). */
    public final void refresh() {
        this.returnScreen = this.display.getCurrentScreen();
        this.inputScreen.onShow();
    }

    /**
     * Goes back to the screen the token was opened from, or to the program's home screen when
     * exitRequested is set.
     */
    public final void showBase() {
        if (exitRequested) {
            exitRequested = false;
            this.gameCanvas.showHome();
        } else if (this.returnScreen != null && this.display.findScreen(this.returnScreen) != -1) {
            this.display.popTo(this.returnScreen);
        }
    }

    /** Stores a new token clock offset, after a calibration. */
    public final void saveTimeOffset(long offset) {
        this.connection.setTimeOffset(offset);
        this.lastUpdateMillis = this.connection.updateMillis;
    }

    public final int getCanvasState() {
        return this.canvasState;
    }

    public final void setCanvasState(int state) {
        this.canvasState = state;
    }

    /**
     * Sends text as an SMS to phone on its own thread. When it is sent, the waiting screen goes
     * on (activation query or bind request); when it fails, the screen shows the failure. Where
     * the device has no "sms:" connections (the emulator), SmsStandIn sends it.
     */
    public final void sendRequest(final String phone, final String text) {
        final Widget waiting = this.display.getCurrentScreen();
        new Thread(new Runnable() {
            public void run() {
                boolean sent = false;
                MessageConnection conn = null;
                try {
                    try {
                        conn = (MessageConnection) Connector.open("sms://" + phone);
                    } catch (ConnectionNotFoundException e) {
                        conn = SmsStandIn.open("sms://" + phone);
                    }
                    TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setAddress("sms://" + phone);
                    message.setPayloadText(text);
                    conn.send(message);
                    sent = true;
                } catch (Throwable e) {
                    sent = false;
                } finally {
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (Exception e) {
                        }
                    }
                }
                try {
                    GameController.this.onSmsResult(waiting, sent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void onSmsResult(Widget waiting, boolean sent) {
        if (waiting == this.inboxScreen) {
            if (sent) {
                this.inboxScreen.sendActivationSms();
            } else {
                this.inboxScreen.onSmsTimeout();
            }
        } else if (waiting == this.messageScreen) {
            if (sent) {
                this.messageScreen.doBind();
            } else {
                this.messageScreen.onSmsFailed();
            }
        }
    }

    /**
     * Draws an indeterminate progress bar: a frame with a block that sweeps across it, moved by
     * the canvas tick. Uses the current colour.
     */
    public final void drawWaitBar(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width - 1, height - 1);
        int inner = width - 4;
        if (inner <= 0) {
            return;
        }
        int block = Math.max(4, inner / 4);
        int span = inner - block;
        int tick = this.display.getHalfTickCount();
        int pos = span <= 0 ? 0 : (tick * 4) % (span * 2);
        if (pos > span) {
            pos = span * 2 - pos;
        }
        g.fillRect(x + 2 + pos, y + 2, block, height - 4);
    }

    /** A QQ number: digits only, 5 to 11 of them, at least 10000. */
    public static boolean isLargeNumber(String s) {
        if (s == null || s.length() < 5 || s.length() > 11) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        try {
            return Long.parseLong(s) >= 10000L;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" in GMT+8, the token's time zone. */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        c.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-')
                .append(SaveRecord.toTwoDigits(c.get(Calendar.MONTH) + 1, 2)).append('-')
                .append(SaveRecord.toTwoDigits(c.get(Calendar.DAY_OF_MONTH), 2)).append(' ')
                .append(SaveRecord.toTwoDigits(c.get(Calendar.HOUR_OF_DAY), 2)).append(':')
                .append(SaveRecord.toTwoDigits(c.get(Calendar.MINUTE), 2)).append(':')
                .append(SaveRecord.toTwoDigits(c.get(Calendar.SECOND), 2));
        return sb.toString();
    }
}
