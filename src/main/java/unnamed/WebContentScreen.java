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

    /**
     * The page, then the host's alert box or progress bar (opened by uploads and the engine's
     * commands) above the soft-key bar, with their soft-key labels, or else its message (a page
     * that failed) and the browser's own labels.
     */
    public final void paint(Graphics graphics) {
        this.pageView.paint(graphics);
        int bottom = this.bounds.y + this.bounds.height;
        if (this.menuBar.dialog != null && Flags.isSet()) {
            this.menuBar.dialog.paint(bottom - MainScreen.footerHeight, graphics);
            this.menuBar.drawInfoBar(false, this.menuBar.dialog.getTitle(), this.menuBar.dialog.getHint(), graphics);
        } else if (this.menuBar.scrollLabel != null && this.menuBar.scrollLabel.visible) {
            this.menuBar.scrollLabel.paint(bottom - MainScreen.footerHeight, graphics);
            this.menuBar.drawInfoBar(false, this.menuBar.scrollLabel.getPrimaryText(),
                    this.menuBar.scrollLabel.getSecondaryText(), graphics);
        } else {
            if (this.menuBar.getMessage() != null && this.menuBar.getMessage().length() > 0) {
                this.menuBar.drawMessageBar(bottom - MainScreen.footerHeight - 24, graphics);
            }
            this.menuBar.drawInfoBar(false, isTextPage() ? Strings.get(30) : "", Strings.get(1), graphics);
        }
    }

    /** Whether the engine shows a page, whose soft keys are the browser's. */
    private boolean isTextPage() {
        return this.pageView.getEngine() != null && this.pageView.getEngine().isTextPage();
    }

    protected final void onKeyEvent(int keyCode) {
        handleKey(keyCode, true);
    }

    /**
     * Keys go to an open alert box or progress bar first, otherwise to the page.
     */
    public final void handleKey(int keyCode, boolean pressed) {
        if (pressed) {
            if (this.menuBar.dialog != null && Flags.isSet()) {
                this.menuBar.dialog.handleKey(keyCode);
            } else if (this.menuBar.scrollLabel != null && this.menuBar.scrollLabel.visible) {
                this.menuBar.scrollLabel.keyPressed(keyCode);
            } else if (keyCode == PlatformInfo.getLeftSoftKey() && isTextPage()) {
                // The left soft key opens the quick menu, as key 5 does.
                this.menuBar.toggleMenu();
            } else if (keyCode == PlatformInfo.getRightSoftKey() && isTextPage()) {
                // The right soft key goes back a page, and out of the browser from the first one.
                if (this.pageView.getEngine().hasHistory()) {
                    this.pageView.getEngine().goBack();
                } else {
                    // The browser closes only when no other screen below still shows it.
                    this.host.goBack();
                    if (this.host.findScreen(this) == -1) {
                        this.menuBar.getEngine().update(101, 0);
                    }
                }
            } else {
                this.pageView.handleKey(keyCode, pressed);
            }
            this.host.requestRepaint();
        }
    }
}
