package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for panel widgets.
 *
 * Provides a structured layout with header, content area, subtitle, and soft key labels.
 * Subclasses implement layoutContent(), drawContent(), onLeftKey(), onRightKey(), and onOtherKey().
 */
public abstract class AbstractPanel extends Widget {

    /** Parent controller reference */
    public GameController parent = null;

    /** Header text displayed at the top. */
    private String header = "";

    /** Left soft key label. */
    public String softKeyLeft = "";

    /** Right soft key label. */
    public String softKeyRight = "";

    /** Subtitle text drawn between the soft key labels. */
    public String subtitle = "";

    /** One-time layout flag. Set to true after layoutContent() first called. */
    private boolean layoutDone = false;

    /**
     * Creates a panel with the specified parent controller.
     *
     * @param parent the parent controller reference
     */
    public AbstractPanel(GameController parent) {
        // parent must not be null; its display is read before the field is set.
        super(parent.display);

        this.parent = parent;
    }

    /**
     * Sets the header text. Null is coerced to empty string.
     *
     * @param header the header text, or null to clear
     */
    public final void setHeader(String header) {
        this.header = header == null ? "" : header;
    }

    /**
     * Sets the soft key labels. Null values are coerced to empty strings.
     *
     * @param left the left soft key label
     * @param right the right soft key label
     */
    public final void setSoftKeys(String left, String right) {
        this.softKeyLeft = left == null ? "" : left;
        this.softKeyRight = right == null ? "" : right;
    }

    /**
     * Main paint method.
     *
     * Renders:
     * 1. Background (palette.background)
     * 2. Header text
     * 3. Content area via drawContent() at y=24 with height reduced by the panel height
     * 4. If subtitle exists: frame with soft keys + subtitle (drawFrame)
     * 5. Else: soft key labels only
     * 6. If menu open: the menu status and its labels
     *
     * @param g the graphics context
     */
    public final void paint(Graphics g) {
        g.setColor(MainScreen.colors.background);

        // The fill starts at (0, 0), not at bounds.x/bounds.y.
        g.fillRect(0, 0, super.bounds.width, super.bounds.height);

        this.parent.gameCanvas.drawHeaderText(this.header, MainScreen.ALIGN_CENTER, g);
        // Layout runs only once, using the size at the first paint; later size changes do not redo
        // it. For example, height 320 with panelHeight 40 gives a content area at y=24 with height
        // 256.
        if (!this.layoutDone) {
            this.layoutContent(0, 24, super.bounds.width, super.bounds.height - 24 - MainScreen.panelHeight);
            this.layoutDone = true;
        }

        this.drawContent(g, 0, 24, super.bounds.width, super.bounds.height - 24 - MainScreen.panelHeight);
        // A null or empty subtitle draws only the two soft-key labels.
        if (this.subtitle != null && this.subtitle.length() != 0) {
            MainScreen.drawInfoBarAt(super.bounds, this.softKeyLeft, this.subtitle, this.softKeyRight, g);
        } else {
            this.parent.gameCanvas.drawInfoBar(false, this.softKeyLeft, this.softKeyRight, g);
        }

        // The menu is painted last, so it covers the content and soft keys; its status sits
        // panelHeight above the bottom of bounds.
        if (Flags.isActive()) {
            this.parent.resourceFactory.paint(super.bounds.y + super.bounds.height - MainScreen.panelHeight, g);

            this.parent.gameCanvas.drawInfoBar(false, this.parent.resourceFactory.getTitle(), this.parent.resourceFactory.getHint(), g);
        }
    }

    /**
     * Does nothing by default; subclasses may override.
     *
     * @param g the graphics context
     */
    public void paintBorder(Graphics g) {
    }

    /**
     * Abstract method for layout. Called once on first paint.
     *
     * @param x bounds x offset
     * @param y bounds y offset
     * @param width bounds width
     * @param height bounds height
     */
    public abstract void layoutContent(int x, int y, int width, int height);

    /**
     * Abstract method for drawing content.
     *
     * Called after header, before soft keys.
     *
     * @param g the graphics context
     * @param x x position
     * @param y y position
     * @param width content width (bounds.width)
     * @param height content height (bounds.height - 24 - panelHeight)
     */
    public abstract void drawContent(Graphics g, int x, int y, int width, int height);

    /**
     * Dispatches key events.
     *
     * If the menu is open, the key goes to the menu.
     * Else checks: left soft key -> onLeftKey(), right soft key -> onRightKey().
     * Else calls onOtherKey() for remaining keys.
     *
     * @param key the key code
     */
    public final void onKeyEvent(int key) {
        // While the menu is open it receives every key, including the soft keys.
        if (Flags.isActive()) {
            this.parent.resourceFactory.handleKey(key);
        } else if (key == PlatformInfo.getLeftSoftKey()) {
            this.onLeftKey();
        } else if (key == PlatformInfo.getRightSoftKey()) {
            this.onRightKey();
        } else {
            this.onOtherKey(key);
        }
    }

    /**
     * Abstract method. Called when the left soft key is pressed.
     */
    public abstract void onLeftKey();

    /**
     * Abstract method. Called when the right soft key is pressed.
     */
    public abstract void onRightKey();

    /**
     * Abstract method. Called for keys other than soft keys.
     *
     * @param key the key code
     */
    public abstract void onOtherKey(int key);

    /**
     * Returns false by default; subclasses may override.
     *
     * @return false
     */
    public boolean isAnimating() {
        return false;
    }
}
