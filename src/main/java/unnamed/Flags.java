/*
 * Popup box drawn across the bottom of the game canvas, with optional icon, wrapped text, a
 * scrollbar and key handling passed on to a listener. open or setText only stores the raw text,
 * and the next paint wraps it into lines sized to the canvas width. paintList then draws the
 * dimmed backdrop, the themed box, the icon and up to visibleRows lines starting at top. handleKey
 * moves top by one line and hands soft keys and fire to the listener. The static active flag is
 * shared by every instance: open sets it and hide clears it, and the many static queries return
 * it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Flags {

    private Vector lines = null;
    private final Font font;
    private final int fontHeight;
    private final int rowHeight;
    private int selected = -1;

    private MainScreen screen;

    private ActivateListener listener;
    private String title;
    private String hint;
    private int top = 0;
    private int visibleRows = 3;

    /**
     * Shared by all instances; set in open, cleared in hide, and read by every static query method
     * below.
     */
    private static boolean active = false;
    private String pendingText = null;
    /**
     * Source for nextId, which hands out the current value and then increments it, so the first
     * call returns 0.
     */
    private static int counter = 0;
    /**
     * Unlike active, this stays true after hide; only resetShown clears it.
     */
    private static boolean shown = false;
    private boolean showBackground = true;
    private int style = 1; // icon frame index; 4 hides the icon

    public static final int nextId() {
        return counter++;
    }

    /**
     * Whether a dialog is up.
     */
    public static boolean isSet() {
        return active;
    }

    public final int getChoice() {
        return selected;
    }

    public Flags(MainScreen screen) {
        font = Fonts.popupFont;
        fontHeight = font.getHeight();
        // Each row gets two pixels of spacing beyond the font height.
        rowHeight = fontHeight + 2;
        this.screen = screen;
    }

    /**
     * The first parameter is used as the bottom y of the box: boxY is that value minus the box
     * height.
     */
    private void paintList(int x, Graphics g) {
        if (showBackground) {
            ShapeDrawer.dimArea(g, 0, 0,
                    screen.gameCanvas.getWidth(),
                    screen.gameCanvas.getHeight() - MainScreen.panelHeight);
        }

        int lineCount = lines == null ? 0 : lines.size();
        int displayed = visibleRows;
        int width = screen.gameCanvas.getWidth();
        int boxWidth = width;
        // The height depends on visibleRows, not on the line count: with a 12-pixel font,
        // rowHeight is 14 and the box is 3*14+8 = 50 pixels tall even for a single line.
        int boxHeight = displayed * rowHeight + 8;
        int boxY = x - boxHeight;

        // background and border
        ShapeDrawer.fillGradientBand(0, boxY + 2, boxWidth, boxHeight,
                MainScreen.theme.panelTopColor, MainScreen.theme.panelBottomColor,
                1, false, g);
        g.setColor(MainScreen.theme.panelInnerBorderColor);
        g.drawLine(0 + 1, boxY + 2, 0 + 1, boxY + boxHeight - 2);
        g.drawLine(0 + boxWidth - 2, boxY + 2, 0 + boxWidth - 2, boxY + boxHeight - 2);
        g.drawLine(0 + 2, boxY + 1, 0 + boxWidth - 3, boxY + 1);
        g.drawLine(0 + 1, boxY + boxHeight - 2, 0 + boxWidth - 2, boxY + boxHeight - 2);

        g.setColor(MainScreen.theme.panelOuterBorderColor);
        g.drawLine(0, boxY + 1, 0, boxY + boxHeight - 1);
        g.drawLine(0 + boxWidth - 1, boxY + 1, 0 + boxWidth - 1, boxY + boxHeight - 1);
        g.drawLine(0 + 1, boxY, 0 + boxWidth - 2, boxY);
        g.drawLine(0, boxY + boxHeight - 1, 0 + boxWidth - 1, boxY + boxHeight - 1);
        g.drawLine(0 + 1, boxY + 1, 0 + 1, boxY + 1);
        g.drawLine(0 + boxWidth - 2, boxY + 1, 0 + boxWidth - 2, boxY + 1);

        // scrollbar
        int scrollX = 0 + boxWidth - 12 + 3;
        int scrollY = boxY + 4;
        int scrollHeight = boxHeight - 8;
        int scrollWidth = 4;
        g.setColor(MainScreen.theme.panelTextColor);

        // Centres the rows actually shown inside the box: one line in the 50-pixel box starts (50
        // - 14) / 2 = 18 pixels below boxY.
        int baseY = boxY + (boxHeight - Math.min(visibleRows, lineCount) * rowHeight) / 2;
        int waitIconX = 12;
        // A single line is centred horizontally from its measured width; more lines keep the
        // 12-pixel left margin.
        if (lineCount <= 1 && lineCount > 0) {
            char[] ch = (char[]) lines.elementAt(0);
            int tw = font.charsWidth(ch, 0, ch.length);
            waitIconX = (width - tw) / 2;
        }

        // When an icon is shown, the text moves right by the 18-pixel icon plus a 4-pixel gap, and
        // the icon is drawn in that space.
        if (style != 4) {
            waitIconX += 18 + 4;
        }

        for (int i = top; i < lineCount; i++) {
            // The icon appears only while the first line is visible (top is 0); its source x of
            // 18*style picks one 18-pixel frame from the sprite strip, and anchor 20 is TOP|LEFT.
            if (i == 0 && style != 4) {
                ImageUtil.drawRegion(ResourceLoader.load("/tipico.png"), waitIconX - 4 - 18,
                        baseY + (rowHeight - 18) / 2, 18 * style, 0,
                        18, 18, 20, g);
            }
            // This check comes after the icon so the icon still draws, and it limits the loop to
            // at most displayed rows.
            if (i >= top + displayed) {
                break;
            }
            if (lineCount > 0) {
                char[] ch = (char[]) lines.elementAt(i);
                Fonts.drawChars(ch, 0, ch.length, waitIconX,
                        baseY + (i - top) * rowHeight, 20, g);
            }
        }

        // draw scrollbar if needed
        int y = top;
        // The number of scroll positions: 5 lines with 3 visible give positions 0..2. With 3 or
        // fewer lines this is 1 or less, and the condition below skips the bar.
        int totalPages = lineCount - visibleRows + 1;
        int currentPage = y;

        if (y >= 0 && y <= totalPages - 1 && totalPages != 1) {
            g.setColor(MainScreen.theme.scrollTrackColor);
            g.fillRect(scrollX, scrollY, scrollWidth, scrollHeight);
            // The thumb height is clamped to 8..12 pixels. With a 42-pixel track and 3 positions,
            // 42/3 = 14 becomes 12, and top 1 places the thumb (42-12)*1/2 = 15 pixels down the
            // track.
            int thumbHeight = scrollHeight / totalPages;
            if (thumbHeight < 8) thumbHeight = 8;
            else if (thumbHeight > 12) thumbHeight = 12;
            int thumbY = scrollY + ((scrollHeight - thumbHeight) * currentPage) / (totalPages - 1);
            g.setColor(MainScreen.theme.scrollThumbColor);
            g.fillRect(scrollX, thumbY, scrollWidth, thumbHeight);
            g.setColor(MainScreen.theme.scrollThumbBorderColor);
            g.drawRect(scrollX, thumbY, scrollWidth - 1, thumbHeight - 1);
        }
    }

    public final void paint(int x, Graphics g) {
        g.setFont(font);

        // Wraps lazily on the first paint after setText, when the canvas width is known; once
        // lines is non-null this block is skipped until setText clears it.
        if (pendingText != null && lines == null) {
            Flags popup = this;
            if (pendingText == null) {
                popup.lines = new Vector();
            } else {
                if (popup.style != 4) {
                    // The wrap width removes both 12-pixel margins and the side bar, plus the
                    // 18-pixel icon and its 4-pixel gap when the icon is shown.
                    popup.lines = ImageUtil.wrapText(popup.pendingText, popup.font,
                            popup.screen.gameCanvas.getWidth() - 12 - 12
                            - 18
                            - MainScreen.barWidth - 4);
                } else {
                    popup.lines = ImageUtil.wrapText(popup.pendingText, popup.font,
                            popup.screen.gameCanvas.getWidth() - 12 - 12
                            - MainScreen.barWidth);
                }
                popup.pendingText = null;
            }
        }

        paintList(x, g);
        // Restores the default font so later painters are not left with the popup font.
        g.setFont(Fonts.defaultFont);
    }

    /**
     * Game actions 1, 6 and 8 are the Canvas UP, DOWN and FIRE codes. top stays within
     * 0..lineCount-visibleRows, so the last page is always full.
     */
    public final void handleKey(int keyCode) {
        int action = screen.gameCanvas.getGameAction(keyCode);

        if (action == 1) {
            if (top > 0) {
                top--;
            }
        } else if (action == 6) {
            int lineCount = lines == null ? 0 : lines.size();
            if (top + visibleRows < lineCount) {
                top++;
            }
        }

        // Soft keys are matched on the raw key code and return early, so one key press never
        // reaches both a soft-key handler and onFire.
        if (listener != null) {
            if (keyCode == PlatformInfo.getRightSoftKey()) {
                listener.onRightSoftKey(this);
                return;
            } else if (keyCode == PlatformInfo.getLeftSoftKey()) {
                listener.onLeftSoftKey(this);
                return;
            }
            if (action == 8) {
                listener.onFire(this);
            }
        }
    }

    /**
     * Resetting lines and top makes the next paint rewrap the text and show it from the first
     * line.
     */
    public final void setText(String text) {
        pendingText = text;
        lines = null;
        top = 0;
    }

    /**
     * selected is the event id that the listener reads back through getSelected and its aliases.
     * style picks the icon frame.
     */
    public final void open(String text, String title, String hint,
                           int style, int selected,
                           ActivateListener listener, boolean showBackground) {
        shown = true;
        this.listener = listener;
        setText(text);
        this.title = title;
        this.hint = hint;
        this.selected = selected;
        this.style = style;
        active = true;
        this.showBackground = showBackground;
        screen.gameCanvas.requestRepaint();
    }

    public final void openSelection(int style, int selected,
                                    ActivateListener listener) {
        // With null text, paint has nothing to wrap, so the box is drawn empty until setText
        // supplies lines.
        open(null, null, null, style, selected, listener, true);
    }

    /**
     * Title, hint and style survive hide; everything else returns to its defaults. If the group
     * screen has a selected item, that item is deactivated, and event 102 is posted with -1 when
     * the item is the engine's current one.
     */
    public final void hide() {
        selected = -1;
        lines = null;
        listener = null;
        active = false;
        pendingText = null;
        top = 0;
        showBackground = true;
        if (screen.groupScreen != null && screen.groupScreen.getSelectedItem() != null) {
            screen.groupScreen.getSelectedItem().deactivate();
            if (screen.getEngine().isCurrentItem(screen.groupScreen.getSelectedItem())) {
                screen.getEngine().postEvent(102, -1);
            }
        }
    }

    public final void setTitle(String s) {
        title = s;
        screen.gameCanvas.requestRepaint();
    }

    public final void setHint(String s) {
        hint = s;
        screen.gameCanvas.requestRepaint();
    }

    public final int getSelected() {
        return selected;
    }

    /**
     * A null title or hint reads as "", so callers can draw the result directly.
     */
    public final String getTitle() {
        return title == null ? "" : title;
    }

    public final String getHint() {
        return hint == null ? "" : hint;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * Tells whether any dialog has opened since the last resetShown, even if it has since been
     * hidden.
     */
    public static boolean isShown() {
        return shown;
    }

    public static void resetShown() {
        shown = false;
    }

    /** Whether a dialog is up, under the names the list screens use. */
    public static boolean defaultValueIsSet() {
        return active;
    }

    /**
     * Every static query from here down returns the same shared active flag.
     */
    public static boolean isShowing() {
        return active;
    }

    public static boolean isCompact() {
        return active;
    }

    /** Whether a dialog is up; the same as isActive. */
    public static boolean isEnabled() {
        return active;
    }

    public static boolean isDialogOpen() {
        return active;
    }

    public static boolean isDialogShowing() {
        return active;
    }

    public static boolean isPromptShowing() {
        return active;
    }

    /** The event id given to show, -1 once the dialog is closed. */
    public final int getSelectedAction() {
        return selected;
    }

    public final int currentId() {
        return selected;
    }

    public final int getId() {
        return selected;
    }

    /** The event id of the dialog the listener is answering (-1 once closed). */
    public final int getResult() {
        return selected;
    }

    public final int getResultId() {
        return selected;
    }

    /** Opens an empty box with the given icon style; the text and labels are set afterwards. */
    public final void open(int style, int selected, ActivateListener listener) {
        openSelection(style, selected, listener);
    }
}
