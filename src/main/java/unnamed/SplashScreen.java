package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The idle overlay. The poll task shows it after timeoutMillis without input while logged in;
 * any key restarts the count (startedAt) and a touch or key on it closes it.
 */
public final class SplashScreen extends Widget {
    private static SplashScreen instance;

    public MainCanvas2 gameCanvas;
    public boolean active;
    public long startedAt;
    public long timeoutMillis = 60000L;
    private MainScreen owner;
    private long shownAt;

    private SplashScreen(MainScreen owner) {
        super(owner.gameCanvas);
        this.owner = owner;
        this.gameCanvas = owner.gameCanvas;
    }

    public static synchronized SplashScreen getInstance(MainScreen owner) {
        if (instance == null) {
            instance = new SplashScreen(owner);
        }
        return instance;
    }

    /**
     * Called when the overlay comes up: stamps the time shown on it.
     */
    public final void refreshSplash() {
        this.shownAt = System.currentTimeMillis();
        this.gameCanvas.requestRepaint();
    }

    /**
     * Closes the overlay from a touch or key and restarts the idle count.
     */
    public final void finishSplash() {
        if (this.active) {
            hide();
        }
        this.startedAt = System.currentTimeMillis();
    }

    public final void hide() {
        if (!this.active) {
            return;
        }
        this.active = false;
        if (this.owner.overlay == this) {
            this.owner.overlay = null;
        }
        if (this.gameCanvas.getCurrentScreen() == this) {
            this.gameCanvas.goBack();
        }
        this.gameCanvas.requestRepaint();
    }

    protected final void onKeyEvent(int keyCode) {
        finishSplash();
    }

    protected final void onPointer(int x, int y) {
        finishSplash();
    }

    /**
     * Dark screen with the clock and the unread message text, if any.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        java.util.Calendar c = java.util.Calendar.getInstance();
        int h = c.get(java.util.Calendar.HOUR_OF_DAY);
        int m = c.get(java.util.Calendar.MINUTE);
        String time = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        g.setFont(UiResources.font);
        g.setColor(0xFFFFFF);
        int y = this.bounds.height / 2 - UiResources.font.getHeight();
        g.drawString(time, this.bounds.width / 2, y, Graphics.TOP | Graphics.HCENTER);
        String msg = this.owner.getMessage();
        if (msg != null) {
            g.drawString(msg, this.bounds.width / 2, y + UiResources.font.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
