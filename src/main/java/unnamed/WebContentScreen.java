package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen view of the in-app browser: it shows the page of its AppFacade and passes the keys
 * to it.
 */
public final class WebContentScreen extends Screen {
    /** Pages are posted with the compressed encoding when set. */
    public static boolean groupFlag;
    /** Set when the last page finished loading. */
    public static boolean pageLoaded;

    public final AppFacade pageView;
    public final MainScreen menuBar;

    public WebContentScreen(MainCanvas2 canvas, MainScreen menuBar, AppFacade pageView) {
        super(canvas);
        this.menuBar = menuBar;
        this.pageView = pageView;
    }

    public final void paint(Graphics graphics) {
        this.pageView.paint(graphics);
    }

    public final void handleKey(int keyCode, boolean pressed) {
        if (pressed) {
            this.pageView.handleKey(keyCode, pressed);
            this.host.requestRepaint();
        }
    }
}
