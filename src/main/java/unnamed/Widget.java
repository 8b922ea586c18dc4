/*
 * Base for widgets painted on a MainCanvas2 host. A widget built with a host copies the host's
 * size but moves it to 0,0; updateBounds later copies the host's bounds, position included, when
 * they differ and routes them through setBounds so onBoundsChanged runs. The force flag is not
 * used. Subclasses implement paint and override the empty hooks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public MainCanvas2 host;
    public Rect bounds;
    boolean needsLayout;
    int layer;
    private boolean dirty;
    public Rect cachedBounds;

    public Widget(MainCanvas2 host) {
        this.dirty = false;
        this.layer = 1;
        this.cachedBounds = null;
        this.host = host;
        this.bounds = new Rect(host.getBounds());
        final Rect bounds = this.bounds;
        this.bounds.y = 0;
        bounds.x = 0;
    }

    /**
     * Leaves host and bounds null, so both must be assigned before updateBounds, setBounds or
     * repaint2 is called.
     */
    public Widget() {
        this.dirty = false;
        this.layer = 1;
        this.cachedBounds = null;
    }

    protected void onCreate() {
    }

    public void updateBounds(final boolean force) {
        final Rect hostBounds;
        if (!(hostBounds = this.host.getBounds()).equals(this.bounds)) {
            this.bounds.set(hostBounds.x, hostBounds.y, hostBounds.width, hostBounds.height);
            this.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
    }

    protected void onKeyEvent(final int keyCode) {
    }

    /**
     * The pressed flag is ignored, so presses and releases both reach onKeyEvent.
     */
    public void handleKey(final int keyCode, final boolean pressed) {
        this.onKeyEvent(keyCode);
    }

    protected void onAction(final int action) {
    }

    protected void onPointer(final int x, final int y) {
    }

    public abstract void paint(final Graphics graphics);

    public boolean isFocusable() {
        return false;
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    public final void repaint2() {
        this.host.repaintBounds();
    }

    public void setBounds(final int x, final int y, final int width, final int height) {
        this.bounds.set(x, y, width, height);
        this.onBoundsChanged();
    }

    public void onBoundsChanged() {
    }

    public boolean isAnimating() {
        return false;
    }

    public void paintBorder(final Graphics graphics) {
    }

    public void paintContent(final Graphics graphics) {
    }

    public void paintOverlay(final Graphics graphics) {
    }
}
