/*
 * A Widget adapter that passes keys, painting and bounds changes to static helpers on a
 * BrowserPage. Both key entry points call handleKeyPress and differ only in the last flag: false
 * from onKeyEvent, true from handleKey. Painting is skipped while the page shows its loading view.
 * isAnimating ends that view once more than 2000 ms have passed since its start time, clearing the
 * host's screen stack, and then returns the page's long-press tick result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameViewController extends Widget {
    private final BrowserPage view;

    public GameViewController(BrowserPage browserPage, MainCanvas2 host) {
        super(host);
        this.view = browserPage;
    }

    protected final void onKeyEvent(int key) {
        BrowserPage.handleKeyPress(this.view, key, false, false);
    }

    public final void handleKey(int keyCode, boolean repeat) {
        BrowserPage.handleKeyPress(this.view, keyCode, false, true);
    }

    public final void paint(Graphics g) {
        if (BrowserPage.isLoadingView(this.view)) {
            return;
        }
        BrowserPage.drawPage(this.view, g, false);
    }

    public final void updateBounds(boolean flag) {
        // Sends event 102 to the page before telling it that it has finished.
        this.view.onKeyEvent(102, -1);
        BrowserPage browserPage = this.view;
        this.view.pageSlots[BrowserPage.currentTab].hashCode();
        browserPage.onFinished();
    }

    public final void onBoundsChanged() {
        // Recomputes the page mode whenever the widget's bounds change.
        BrowserPage.setMode(this.view, BrowserPage.computeMode());
    }

    public final void paintContent(Graphics graphics) {
        BrowserPage.paintPage(this.view, graphics, false);
    }

    public final void paintOverlay(Graphics graphics) {
        BrowserPage.drawOverlay(this.view, graphics);
    }

    public final boolean isAnimating() {
        if (BrowserPage.isLoadingView(this.view) && BrowserPage.getStartTime(this.view) != 0 && System.currentTimeMillis() - BrowserPage.getStartTime(this.view) > 2000) {
            BrowserPage.setLoadingView(this.view, false);
            this.view.canvasHost.screenStack.clear();
        }
        return this.view.onLongPressTick();
    }
}
