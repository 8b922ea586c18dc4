/*
 * Shows one tab of the main screen as a scrolling list of collapsible groups (type 0 rows) holding
 * child rows (type 1), or as flat rows (type 2), filled from DataStore in one of three layouts
 * picked by listMode. Selection and scrolling use a flat index that counts each top-level node
 * plus the children of every expanded group. paintList draws the whole list and queues the
 * animated rows, which paintBorder then redraws alone between full paints. handleKey gives keys to
 * whichever menu is open, or else moves the selection or opens a menu. The menus built here send
 * command ids back to onCommand, and confirmation dialogs answer through onLeftSoftKey, keyed by
 * the dialog ids in the static fields.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu Tags built below name this object together with a command id, which comes back to
 * onCommand. Dialogs opened with this object as listener answer through onLeftSoftKey and
 * onRightSoftKey; onFire goes the same way as the left key.
 */
public final class AppContext2 extends NodeList implements ActionListener, ActivateListener {
    /**
     * Dialog id of the confirmation that the right soft key opens for a row under the -1 group
     * when DataStore.findGroup knows its uin. When this id comes back, onLeftSoftKey removes the
     * chat of the selected row. It is drawn from Flags.nextId, like the ids below.
     */
    private static int sInstance = Flags.nextId();
    /** Dialog ids of the prompts this list opens, matched in onLeftSoftKey. */
    private static final int STATUS_PROMPT = Flags.nextId();
    private static final int DELETE_CONTACT = Flags.nextId();
    private static final int BLOCK_CONTACT = Flags.nextId();
    private static final int CLEAR_LIST = Flags.nextId();
    private static final int QUIT_GROUP = Flags.nextId();

    /**
     * Top margin in pixels above the first row. It starts at 6, and every layout pass takes the
     * larger of the old value and half the space left over, so it can grow but never shrink.
     * Example: canvasHeight 200 with 18 px rows gives 194 usable pixels and 10 rows, with 14 px
     * left over, so the margin becomes max(7, 6) = 7.
     */
    private int itemHeight;

    /**
     * Measured once from the main font. digitWidth spaces the second update icon after the first
     * count in the -2 group row, and parenDigitWidth is kept free at the right edge of non-contact
     * names for their bracketed count.
     */
    private static final int digitWidth = Fonts.mainFont.stringWidth("99");
    private static final int parenDigitWidth = Fonts.mainFont.stringWidth("(99)");

    /**
     * Soft-key and menu labels, read once per instance from the string table by index.
     */
    private final String onlineStatusText = Strings.get(584);
    private final String chatStatusText = Strings.get(329);
    private final String dismissText = Strings.get(215);
    private final String sendLabel = Strings.get(187);
    private final String joinLabel = Strings.get(318);
    private final String defaultStatusText = Strings.get(30);
    private final String recentItemLabel = Strings.get(482);
    private final String messageLabel = Strings.get(482);
    /**
     * Chooses how reloadList fills the list: 0 builds contact groups from DataStore, 1 builds the
     * fixed -4/-5/-6 groups and shows a tab banner, and 2 builds flat type 2 rows from
     * DataStore.getFriends.
     */
    private final int listMode;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Set on each full paint: true while the group whose title equals the literal tested in
     * paintList is expanded, and false while it is collapsed.
     */
    public boolean inChatting;
    /**
     * Number of whole rows that fit below the margins; paintList draws one more so that a partial
     * row can show at the bottom edge.
     */
    private int visibleRows;
    /**
     * Flat index of the first row drawn. Like selectedIndex, it counts top-level nodes plus the
     * children of expanded groups.
     */
    private int scrollOffset;
    /**
     * Flat index of the highlighted row. The value -1 means the tab banner has focus, which the UP
     * key only allows while tabCount is above 0.
     */
    private int selectedIndex;
    /**
     * Opened by the left soft key and positioned at the bottom left. Its submenu entries open
     * secondaryMenu through attachSubMenu.
     */
    private MenuList2 primaryMenu;
    private MenuList2 secondaryMenu;
    /**
     * Opened by the right soft key for child and flat rows, and drawn at the bottom right of the
     * screen.
     */
    private MenuList2 contextMenu;
    /**
     * Popup placed next to the selected row. FIRE opens it for level-0 contacts that are not
     * active.
     */
    private MenuList2 dialogMenu;
    private int fontHeight;
    /**
     * Rows are four pixels taller than the main font, so a 14 px font gives 18 px rows.
     */
    private int rowHeight;
    /**
     * One "(shown/total)" string per top-level node, built by rebuildMainItems and indexed by
     * nodes.indexOf. A null array or a missing index falls back to other text or is caught by the
     * try blocks in drawGroupRow.
     */
    private String[] itemCounts;
    private MainScreen host;
    /**
     * While true, rebuildMainItems and fillSubItems leave out rows for level-20 contacts, and the
     * -4 group also leaves out level 40. Toggling it rebuilds the list.
     */
    private boolean showHidden;
    /**
     * scrollTicks is how many leading characters drawNoticeText drops from the path text.
     * pauseTicks counts paints of pause before scrolling starts, and is -1 once one full scroll
     * has finished.
     */
    private int scrollTicks;
    private int pauseTicks;
    /**
     * hintOffset paces the scrolling of the selected contact's name through scrollHint, and is
     * negative once a pass has ended. hintCharIndex is how many leading characters of the name are
     * cut off.
     */
    private int hintOffset;
    private int hintCharIndex;
    /**
     * Path text drawn last, so that moving to a contact with different text restarts the notice
     * scroll.
     */
    private String lastSignature;
    /**
     * 72 while a tab banner is shown and 0 otherwise. It pushes every row down in mode 1.
     */
    private int tabHeight;
    /**
     * Banner images and titles, kept in parallel and indexed by tabIndex. onHide fills them from
     * AppConfig slot 7.
     */
    private Image[] tabIcons;
    private String[] tabTitles;
    /**
     * tabTicks counts refreshSize2 calls; every 50th call moves tabIndex to the next banner.
     */
    private int tabTicks;
    private int tabIndex;
    /**
     * False while the banner has focus or the tabs are cleared. While it is false, refreshSize2
     * stops rotating the banner.
     */
    private boolean cursorVisible;
    private int tabCount;
    /**
     * Row that the last menu, key or command acts on. onCommand and onLeftSoftKey read it instead
     * of the current selection.
     */
    private MenuItem selectedEntry;
    /**
     * In mode 2, the row remembered when the left menu opens; onShowTip selects it again and
     * clears it.
     */
    private MenuItem pendingEntry;
    /**
     * Selection before handleKey ran, compared at its end to restart the name and notice
     * scrolling.
     */
    private int lastSelected;
    /**
     * PendingEntry objects for the visible rows that animate, rebuilt on each full paint and
     * redrawn alone by paintBorder.
     */
    private Vector pendingItems;
    /**
     * Selected row whose name or notice text is scrolling; paintBorder redraws it even when it is
     * not in pendingItems.
     */
    private PendingEntry tipItem;
    /**
     * Frame counter for paintBorder's blink phase, animTicks % 6 / 3.
     */
    private int animTicks;
    /**
     * Holds the clip that ImageUtil.saveClip returns at the start of each row draw; the row
     * restores it at its end.
     */
    private Rect savedFont;

    public AppContext2(final int n, final String s, final MainScreen host, final int listMode) {
        super(n, s);
        this.itemHeight = 6;
        this.canvasWidth = 0;
        this.canvasHeight = 0;
        this.inChatting = false;
        this.visibleRows = 0;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.fontHeight = Fonts.mainFont.getHeight();
        this.rowHeight = this.fontHeight + 4;
        this.showHidden = false;
        this.scrollTicks = 0;
        this.pauseTicks = 0;
        this.hintOffset = 0;
        this.hintCharIndex = 0;
        this.lastSignature = "";
        this.tabHeight = 0;
        this.tabIcons = null;
        this.tabTitles = null;
        this.tabTicks = 0;
        this.tabIndex = 0;
        this.cursorVisible = true;
        this.tabCount = 0;
        this.pendingEntry = null;
        this.lastSelected = 0;
        this.pendingItems = new Vector();
        this.savedFont = new Rect();
        this.host = host;
        // All four menus draw on the host canvas; only the secondary one is built with the extra
        // argument 1.
        this.primaryMenu = new MenuList2(host.gameCanvas);
        this.secondaryMenu = new MenuList2(host.gameCanvas, 1);
        this.contextMenu = new MenuList2(host.gameCanvas);
        this.dialogMenu = new MenuList2(host.gameCanvas);
        this.listMode = listMode;
        this.tipItem = null;
        this.pendingItems.removeAllElements();
    }

    /**
     * Draws the host's message bar 24 px above the bottom. Nothing is drawn while the primary or
     * context menu covers the list, unless MenuList2.isAnyShown is set, or when there is no
     * message text.
     */
    public final void paintTip(final Graphics graphics) {
        if ((this.primaryMenu.isOpen() || this.contextMenu.isOpen()) && !MenuList2.isAnyShown()) {
            return;
        }
        if (this.host.getMessage() == null || this.host.getMessage().length() <= 0) {
            return;
        }
        this.host.drawMessageBar(this.canvasHeight - 24, graphics);
    }

    /**
     * Grows hintOffset by n while it is zero or more and b is true. Otherwise a positive offset is
     * replaced by n, and a zero or negative one is left as it is. Examples: 5 with (1, true) gives
     * 6; 6 with (-1, false) gives -1; from -1, (1, true) returns -1 again, which ends the name
     * scroll until handleKey resets it to 0.
     */
    private synchronized int scrollHint(final int n, final boolean b) {
        if (this.hintOffset >= 0 && b) {
            this.hintOffset += n;
        }
        else if (this.hintOffset > 0) {
            this.hintOffset = n;
        }
        return this.hintOffset;
    }

    /** The carousel's full repaint of this tab (origin already below the header). */
    public final void paint(final Graphics graphics) {
        this.paintList(graphics);
    }

    /** The main screen's label bar, shown over this tab above the soft keys. */
    public final void paintContent(final Graphics graphics) {
        this.host.scrollLabel.paint(this.host.gameCanvas.getHeight() - MainScreen.panelHeight, graphics);
    }

    /** Blinking rows and tab banners are redrawn by the partial repaint (paintBorder). */
    public final boolean isAnimating() {
        return this.hasTips();
    }

    /**
     * Full repaint. It rebuilds the animation queues, draws the visible rows, the banner and the
     * slider, then sets the soft-key labels and places whichever menu is open.
     */
    public final synchronized void paintList(final Graphics graphics) {
        // The banner rotation advances before anything is drawn, so the banner and the layout
        // below use the same tabIndex.
        this.refreshSize2();
        // The queues are emptied here; drawEntry puts back every visible row that still animates.
        this.pendingItems.removeAllElements();
        this.tipItem = null;
        // The list body is skipped while the primary or context menu covers it, unless
        // MenuList2.isAnyShown asks for it.
        if ((!this.primaryMenu.isOpen() && !this.contextMenu.isOpen()) || MenuList2.isAnyShown()) {
            graphics.setFont(Fonts.mainFont);
            graphics.setColor(MainScreen.colors.bgColor);
            graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            this.host.drawHeaderText("", 0, graphics);
            // n is the flat index of the row being visited. Only indices scrollOffset through
            // scrollOffset + visibleRows are drawn, at slots n - scrollOffset. Example: offset 3
            // with 10 rows draws indices 3 to 13 into slots 0 to 10.
            int n = 0;
            final int size = super.nodes.size();
            // Blink phase from the canvas frame count: frames 0-2 give 0 and frames 3-5 give 1, so
            // active rows shift one pixel every three frames.
            final int n2 = this.host.gameCanvas.getFrame() % 6 / 3;
            this.computeLayout();
            for (int i = 0; i < size; ++i) {
                final MenuItem menuItem = (MenuItem) super.nodes.elementAt(i);
                if (n >= this.scrollOffset && n - this.scrollOffset < this.visibleRows + 1) {
                    this.drawEntry(menuItem, n == this.selectedIndex, n - this.scrollOffset, n2, graphics);
                }
                ++n;
                // Only an expanded group adds its children to the flat index, and the loop also
                // records whether the group with the literal title is open.
                if (menuItem.type == 0 && menuItem.selected) {
                    if (menuItem.title.equals("\u6b63\u5728\u804a\u5929")) {
                        this.inChatting = true;
                    }
                    for (int size2 = menuItem.children.size(), j = 0; j < size2; ++j, ++n) {
                        if (n >= this.scrollOffset && n - this.scrollOffset < this.visibleRows + 1) {
                            this.drawEntry((MenuItem) menuItem.children.elementAt(j), n == this.selectedIndex, n - this.scrollOffset, n2, graphics);
                        }
                    }
                }
                else {
                    // A collapsed group with the literal title clears inChatting; every other row
                    // just continues.
                    if (menuItem.type != 0 || menuItem.selected || !menuItem.title.equals("\u6b63\u5728\u804a\u5929")) {
                        continue;
                    }
                    this.inChatting = false;
                }
            }
            // The slider starts below the banner when one is drawn. Example: a 40 px icon gives 10
            // + (64 - 40) / 2 + 40 = 62, so the bar runs from y 62 to canvasHeight.
            this.paintTabIcon(graphics);
            int n3 = 0;
            if (this.tabIcons != null && this.tabIcons.length > 0 && this.tabIcons[this.tabIndex] != null) {
                n3 = 10 + (64 - this.tabIcons[this.tabIndex].getHeight()) / 2 + this.tabIcons[this.tabIndex].getHeight();
            }
            this.host.drawSliderBar(this.selectedIndex, this.countNodes(), this.visibleRows, this.canvasWidth - MainScreen.barWidth, n3, this.canvasHeight - n3, graphics);
            MenuList2.clearAnyShown();
            // The scroll state is shown while a menu is open, with a cursor rectangle over the
            // selected row for the popup menu, and hidden when no menu is open.
            if (this.primaryMenu.isOpen() || this.contextMenu.isOpen()) {
                this.setScrollVisible(true);
            }
            else if (this.dialogMenu.isOpen()) {
                this.setCursor(new Rect(4, this.itemHeight + (this.selectedIndex - this.scrollOffset) * this.rowHeight - 1 + this.tabHeight, this.canvasWidth - MainScreen.barWidth - 8, this.rowHeight));
                this.setScrollVisible(true);
            }
            else if (!this.contextMenu.isOpen() && !this.primaryMenu.isOpen() && !this.dialogMenu.isOpen()) {
                this.setScrollVisible(false);
            }
        }
        if (this.host.getMessage() != null && this.host.getMessage().length() > 0) {
            this.host.drawMessageBar(this.canvasHeight - 24, graphics);
        }
        // The left label falls back to the default status text, and any open menu swaps in the
        // labels at indices 176 and 191.
        this.leftLabel = this.defaultStatusText;
        if (this.primaryMenu.isOpen()) {
            // The primary menu sits against the bottom-left corner and the context menu against
            // the bottom-right, both measured against the current screen size.
            this.primaryMenu.setPosition(0, this.screen.getHeight() - this.primaryMenu.getHeight());
            this.host.groupScreen.setOverlay(this.primaryMenu);
            this.leftLabel = Strings.get(176);
            this.rightLabel = Strings.get(191);
        }
        else if (this.contextMenu.isOpen()) {
            this.contextMenu.setPosition(this.screen.getWidth() - this.contextMenu.getWidth(), this.screen.getHeight() - this.contextMenu.getHeight());
            this.host.groupScreen.setOverlay(this.contextMenu);
            this.leftLabel = Strings.get(176);
            this.rightLabel = Strings.get(191);
        }
        else if (this.dialogMenu.isOpen()) {
            // The popup is centred horizontally and starts at the top of the selected row. If it
            // would reach the list bottom n6, it is lifted so that its bottom meets the row's
            // bottom; if there is no room for that either, it is centred in the list area.
            // Example: row top 151, bottom limit 187, height 60 gives y 151 + 18 - 60 = 109.
            final int n4 = (this.screen.getWidth() - this.dialogMenu.getWidth()) / 2;
            int n5 = this.itemHeight + (this.selectedIndex - this.scrollOffset) * this.rowHeight + this.tabHeight;
            final int n6 = this.itemHeight + this.visibleRows * this.rowHeight;
            final int itemHeight = this.itemHeight;
            // keep the popup inside the visible list area
            if (n5 + this.dialogMenu.getHeight() >= n6) {
                if (n5 - this.dialogMenu.getHeight() > itemHeight) {
                    n5 = n5 + this.rowHeight - this.dialogMenu.getHeight();
                }
                else {
                    n5 = itemHeight + (n6 - itemHeight - this.dialogMenu.getHeight()) / 2;
                }
            }
            this.dialogMenu.setPosition(n4, n5);
            this.host.groupScreen.setOverlay(this.dialogMenu);
            this.leftLabel = Strings.get(176);
            this.rightLabel = Strings.get(191);
        }
        else {
            // The right label depends on the row kind. intValue holds the parent group's id and
            // stays 0 for rows without a parent or with non-Integer parent data. A null row also
            // throws inside the try and is caught, so the null test below still runs.
            final MenuItem selectedItem = this.getNodeAt(this.selectedIndex);
            int intValue = 0;
            try {
                if (selectedItem.type == 1) {
                    intValue = (int) selectedItem.parent.data;
                }
            }
            catch (Exception ex) {}
            if (selectedItem == null) {
                this.rightLabel = "";
            }
            else if (intValue == -1) {
                // Rows under the -1 group get the literal label; -4 rows and most contacts get
                // messageLabel, while type 9 contacts get no label.
                this.rightLabel = "\u7ed3\u675f\u4f1a\u8bdd";
            }
            else if (intValue == -4) {
                this.rightLabel = this.messageLabel;
            }
            else if (selectedItem.data instanceof CacheRecord) {
                if (((CacheRecord) selectedItem.data).getType() == 9) {
                    this.rightLabel = "";
                }
                else {
                    this.rightLabel = this.messageLabel;
                }
            }
            else if (selectedItem.data instanceof RecentItem) {
                this.rightLabel = this.recentItemLabel;
            }
            else if (selectedItem.data instanceof ChatSession) {
                this.rightLabel = this.joinLabel;
            }
            else if (selectedItem.type == 0) {
                this.rightLabel = this.onlineStatusText;
            }
        }
        // While DataStore is busy, both labels are replaced and one open menu is closed per paint,
        // tried in the order secondary, primary, context.
        if (DataStore.isBusy()) {
            this.leftLabel = "";
            this.rightLabel = Strings.get(2);
            if (this.secondaryMenu.isOpen()) {
                this.secondaryMenu.setOpen(false);
                return;
            }
            if (this.primaryMenu.isOpen()) {
                this.primaryMenu.setOpen(false);
                return;
            }
            if (this.contextMenu.isOpen()) {
                this.contextMenu.setOpen(false);
            }
        }
    }

    private boolean hasPendingTips() {
        return this.pendingItems.size() > 0 || this.tipItem != null;
    }

    /**
     * Children are indented 16 px, flat rows are not indented, and any other type is drawn as a
     * group header.
     */
    private void drawEntry(final MenuItem menuItem, final boolean b, final int n, final int n2, final Graphics graphics) {
        if (menuItem.type == 1) {
            this.drawEntryWithIcon(menuItem, b, 16, n, n2, graphics);
        }
        else if (menuItem.type == 2) {
            this.drawEntryWithIcon(menuItem, b, 0, n, n2, graphics);
        }
        else {
            this.drawGroupRow(menuItem, b, n, n2, graphics);
        }
    }

    /**
     * Only clamps at the bottom end; the upper bound and scrollOffset are left for setSelected or
     * clampScroll to settle.
     */
    public final void scrollBy(final int n) {
        this.selectedIndex += n;
        if (this.selectedIndex <= 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Draws a child or flat row at slot n2 with x indent n. b marks the selected row, and n3 is
     * the blink phase added to both x and y of active rows.
     */
    private void drawEntryWithIcon(final MenuItem menuItem, final boolean b, final int n, final int n2, final int n3, final Graphics graphics) {
        // The row's y is the margin plus n2 rows, and in mode 1 it also sits below the banner.
        int n4 = this.itemHeight + n2 * this.rowHeight;
        if (this.listMode == 1) {
            n4 += this.tabHeight;
        }
        this.savedFont = ImageUtil.saveClip(graphics);
        // A double separator closes the last child of an expanded group, except when that group is
        // the final top-level node.
        if (menuItem.type == 1 && menuItem.parent != null && menuItem.parent.selected && super.nodes.indexOf(menuItem.parent) != super.nodes.size() - 1 && menuItem.parent.children.size() - 1 == menuItem.parent.children.indexOf(menuItem)) {
            graphics.setColor(MainScreen.colors.separatorTop);
            graphics.drawLine(4, n4 + this.rowHeight - 1, this.canvasWidth - MainScreen.barWidth - 8, n4 + this.rowHeight - 1);
            graphics.setColor(MainScreen.colors.separatorBottom);
            graphics.drawLine(4, n4 + this.rowHeight, this.canvasWidth - MainScreen.barWidth - 8, n4 + this.rowHeight);
        }
        if (b) {
            MainScreen.drawSelection(4, n4, this.canvasWidth - MainScreen.barWidth - 8, this.rowHeight, graphics);
        }
        // Children of the -1 group never blink, because their phase offset is forced to 0; other
        // rows use the phase passed in.
        int intValue = 0;
        try {
            intValue = (int) menuItem.parent.data;
        }
        catch (Exception ex) {}
        int n5;
        if (intValue == -1) {
            n5 = 0;
        }
        else {
            n5 = n3;
        }
        // Row data must be a ChatEntry. Active entries are queued for partial repaints and shifted
        // by the phase offset.
        final ChatEntry entry = (ChatEntry) menuItem.data;
        final boolean b4 = entry.isActive();
        if (b4) {
            this.queueTip(menuItem, n2, b);
        }
        // Unselected rows use themed icons when showIcons is on. A ChatSession in state -1 draws
        // its cached image, keyed by its hashCode, and on a miss fetches getIcon and caches that.
        // Selected rows and the themed-off case use MainScreen.drawHead. Anchor 3 centres the
        // image on the point.
        if (MainScreen.colors.showIcons && !b) {
            if (entry instanceof ChatSession && entry.getState() == -1) {
                final ChatSession serviceItem = (ChatSession) entry;
                final int hashCode = serviceItem.hashCode();
                final Image loadImage = ResourceLoader.load(hashCode + "");
                if (loadImage != null) {
                    graphics.drawImage(loadImage, n + 4 + 11 + (b4 ? n5 : 0), n4 + this.rowHeight / 2 + (b4 ? n5 : 0), 3);
                }
                else {
                    final Image icon;
                    if ((icon = serviceItem.getIcon()) != null) {
                        ResourceLoader.put(hashCode, icon);
                        graphics.drawImage(icon, n + 4 + 11 + (b4 ? n5 : 0), n4 + this.rowHeight / 2 + (b4 ? n5 : 0), 3);
                    }
                }
            }
            else {
                IconDrawer.drawContactHead(entry, n + 4 + 11 + (b4 ? n5 : 0), n4 + this.rowHeight / 2 + (b4 ? n5 : 0), 3, graphics);
            }
        }
        else {
            MainScreen.drawHead(entry, true, n + 4 + 11 + (b4 ? n5 : 0), n4 + this.rowHeight / 2 + (b4 ? n5 : 0), 3, graphics);
        }
        boolean drawStateIcons = false;
        // Contact rows pick their text colour from level and flags. The selected contact also gets
        // a state icon, a scrolling name and the path notice.
        if (menuItem.data instanceof CacheRecord) {
            final Image uinLevel = ResourceLoader.load("/uinlevel.png");
            final CacheRecord contact = (CacheRecord) menuItem.data;
            if (intValue == -1) {
                if (b) {
                    graphics.setColor(MainScreen.colors.highlightText);
                }
                else {
                    graphics.setColor(MainScreen.colors.normalText);
                }
            }
            else if (b) {
                // The 12 px state icon sits at the right edge of the row area, vertically centred.
                // Drawing one takes 16 px from the room left for the name.
                final int n6 = this.canvasWidth - MainScreen.barWidth - 8 - 12;
                final int n7 = n4 + (this.rowHeight - 12) / 2;
                drawStateIcons = drawStateIcons(contact, uinLevel, n6, n7 + (b4 ? n5 : 0), 12, 12, graphics);
                graphics.setColor(MainScreen.colors.highlightText);
                // The name starts at indent + 28 and may run to n8. When the contact has path
                // text, room for an opening bracket and one character is also kept free. A name
                // wider than that starts the character scroll.
                final int stringWidth = graphics.getFont().stringWidth(contact.getDisplayName());
                int n8 = this.canvasWidth - MainScreen.barWidth - 8;
                if (drawStateIcons) {
                    n8 = n8 - 12 - 4;
                }
                final int n9 = n + 4 + 24 + (b4 ? n5 : 0);
                int stringWidth2 = 0;
                if (contact.getPath().trim().length() > 0) {
                    stringWidth2 = graphics.getFont().stringWidth("(\u6211");
                }
                // name too wide: scroll it character by character
                if (stringWidth > n8 - n9 - stringWidth2) {
                    // tipItem is replaced when it is missing or its row has left the top-level
                    // nodes; for a child row the second test always finds it missing and replaces
                    // it.
                    if (this.tipItem == null || (this.tipItem != null && super.nodes.indexOf(this.tipItem.entry) < 0)) {
                        this.tipItem = new PendingEntry(this, menuItem, n2, true);
                    }
                    // After more than five paints, one character is cut per paint. Once
                    // hintCharIndex passes the name length plus the path length with its two
                    // brackets, it resets and hintOffset goes negative, which ends this pass.
                    // Example: an 8-character name with a 4-character path stops after 14 steps.
                    if (this.scrollHint(1, true) > 5) {
                        int length = contact.getPath().length();
                        if (length > 0) {
                            length += 2;
                        }
                        if (++this.hintCharIndex > contact.getDisplayName().length() + length) {
                            this.hintCharIndex = 0;
                            this.scrollHint(-1, false);
                        }
                    }
                }
                // The notice starts 10 px after the full name width, and its width n12 shrinks by
                // 16 px when a state icon is shown.
                final int n11 = n + 4 + 24 + stringWidth + 10;
                int n12 = this.canvasWidth - n11 - MainScreen.barWidth - 8;
                if (drawStateIcons) {
                    n12 = n12 - 12 - 4;
                }
                // The notice is drawn only when the name fits or its scroll has finished, clipped
                // to the name's right limit n8.
                if (n8 > 0 && (stringWidth <= n8 - n9 || this.hintOffset < 0)) {
                    graphics.setClip(0, n4, n8, this.rowHeight);
                    this.drawNoticeText(contact, n11, n4 + (this.rowHeight - this.fontHeight) / 2, n12, graphics);
                    // A running notice scroll (pauseTicks above 0) also needs tipItem, so that
                    // paintBorder keeps redrawing the row.
                    if (this.pauseTicks > 0 && (this.tipItem == null || super.nodes.indexOf(this.tipItem.entry) < 0)) {
                        this.tipItem = new PendingEntry(this, menuItem, n2, true);
                    }
                    graphics.setClip(0, 0, this.canvasWidth, this.screen.getHeight());
                }
            }
            final short level;
            // Levels 10 and 30 use the tag colour when the contact has a duration, the flag colour
            // when size bit 0x4 is set, and the text colour otherwise. Level 0 uses the tag
            // colour, and every other level the text colour.
            if ((level = contact.getLevel()) == 10 || level == 30) {
                if (contact.hasDuration()) {
                    if (b) {
                        graphics.setColor(MainScreen.colors.highlightTag);
                    }
                    else {
                        graphics.setColor(MainScreen.colors.normalTag);
                    }
                }
                else if ((contact.size & 0x4L) != 0x0L) {
                    if (b) {
                        graphics.setColor(MainScreen.colors.flagHighlight);
                    }
                    else {
                        graphics.setColor(MainScreen.colors.flagColor);
                    }
                }
                else if (b) {
                    graphics.setColor(MainScreen.colors.highlightText);
                }
                else {
                    graphics.setColor(MainScreen.colors.normalText);
                }
            }
            else if (level == 0) {
                if (b) {
                    graphics.setColor(MainScreen.colors.highlightTag);
                }
                else {
                    graphics.setColor(MainScreen.colors.normalTag);
                }
            }
            else if (b) {
                graphics.setColor(MainScreen.colors.highlightText);
            }
            else {
                graphics.setColor(MainScreen.colors.normalText);
            }
        }
        else if (menuItem.data instanceof RecentItem) {
            final RecentItem group;
            if ((group = (RecentItem) menuItem.data).getOnlineState() == 0) {
                if (b) {
                    graphics.setColor(MainScreen.colors.flagHighlight);
                }
                else {
                    graphics.setColor(MainScreen.colors.flagColor);
                }
            }
            else if (b) {
                graphics.setColor(MainScreen.colors.highlightText);
            }
            else {
                graphics.setColor(MainScreen.colors.normalText);
            }
            // Entries with flag 1 show their update count in brackets, right-aligned (anchor 24)
            // against the slider.
            if (group.getFlag() == 1) {
                Fonts.drawString("(" + String.valueOf(group.getUpdateCount()) + ")", this.canvasWidth - MainScreen.barWidth - 4 - 4, n4 + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
            }
        }
        else if (menuItem.data instanceof ChatSession) {
            if (b) {
                graphics.setColor(MainScreen.colors.highlightText);
            }
            else {
                graphics.setColor(MainScreen.colors.normalText);
            }
        }
        // The two uin values tested here get a DataStore counter appended in square brackets. For
        // 9903 any text from the first "[0]" is cut first. Example: "Name[0]" with count 3 becomes
        // "Name[3]".
        String displayName = entry.getDisplayName();
        if (entry.getUin() == 9903L) {
            final int index;
            if ((index = displayName.indexOf("[0]")) != -1) {
                displayName = displayName.substring(0, index);
            }
            displayName += '[';
            displayName += DataStore.getCountB();
            displayName += ']';
        }
        if (entry.getUin() == 9902L) {
            displayName += '[';
            displayName += DataStore.getCountA();
            displayName += ']';
        }
        // The clip is narrowed to n13 so that the name cannot run into the right-hand count or
        // icon. Contacts get the full width, less 16 px when a state icon is drawn. The clip width
        // is restored right after the draw.
        final int clipWidth = graphics.getClipWidth();
        int n13 = this.canvasWidth - MainScreen.barWidth - 8 - AppContext2.parenDigitWidth;
        if (menuItem.data instanceof CacheRecord) {
            n13 += AppContext2.parenDigitWidth;
            if (drawStateIcons) {
                n13 = n13 - 12 - 4;
            }
        }
        graphics.setClip(graphics.getClipX(), graphics.getClipY(), n13, graphics.getClipHeight());
        // The selected contact's scrolling text is its name plus the path in brackets, with
        // hintCharIndex leading characters dropped. An index past the end shows the whole string.
        if (b && menuItem.data instanceof CacheRecord && this.hintOffset > 0) {
            if (((CacheRecord) menuItem.data).getPath().length() > 0) {
                displayName = displayName + "(" + ((CacheRecord) menuItem.data).getPath() + ")";
            }
            displayName = displayName.substring((this.hintCharIndex > displayName.length()) ? 0 : this.hintCharIndex);
        }
        Fonts.drawString(displayName, n + 4 + 24 + (b4 ? n5 : 0), n4 + (this.rowHeight - this.fontHeight) / 2 + (b4 ? n5 : 0), 20, graphics);
        graphics.setClip(graphics.getClipX(), graphics.getClipY(), clipWidth, graphics.getClipHeight());
        // Font and clip are reset so that the next row starts from the state saved at the top of
        // this method.
        graphics.setFont(Fonts.mainFont);
        ImageUtil.setClip(this.savedFont, graphics);
    }

    /**
     * Draws the contact's path text in brackets, scrolled left by scrollTicks characters, and
     * advances that scroll at most once per call. Blank text draws nothing. The width that decides
     * whether to scroll is measured before the marker is removed.
     */
    private void drawNoticeText(final CacheRecord contact, final int n, final int n2, final int n3, final Graphics graphics) {
        String s;
        if ((s = contact.getPath()).trim().length() == 0) {
            return;
        }
        final int stringWidth = graphics.getFont().stringWidth('(' + s + ')');
        // The small icon is loaded once into the host and shared; a failed load only prints the
        // stack trace.
        if (this.host.xinIcon == null) {
            try {
                this.host.xinIcon = Image.createImage("/xin.png");
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        int n4 = n;
        // New text restarts both counters, so each contact's notice pauses and scrolls from its
        // start.
        if (!s.equals(this.lastSignature)) {
            this.lastSignature = s;
            this.scrollTicks = 0;
            this.pauseTicks = 0;
        }
        int n5;
        // When the text contains the marker "/zyz/" in any case, the icon is drawn in front, the
        // text shifts right by 11 px, and the marker is cut out.
        if (s.length() > 4 && (n5 = s.toLowerCase().indexOf("/zyz/")) >= 0) {
            graphics.drawImage(this.host.xinIcon, n - 5, n2 + 2, 20);
            n4 = n + 16 - 5;
            s = (s.substring(0, n5) + s.substring(n5 + 5, s.length())).trim();
        }
        if (s.trim().length() == 0) {
            return;
        }
        Fonts.drawString("(" + (s + ")").substring(this.scrollTicks), n4, n2, 20, graphics);
        graphics.setClip(0, 0, n3, this.screen.getHeight());
        // Nothing advances when the text fits in n3 or a full scroll has already finished
        // (pauseTicks below 0).
        if (n3 >= stringWidth || this.pauseTicks < 0) {
            return;
        }
        // The first three calls only count the pause; after that, each call drops one more
        // character. Example: with 6 characters the scroll wraps after scrollTicks passes 5, then
        // pauseTicks becomes -1 and a repaint is requested.
        ++this.pauseTicks;
        if (this.pauseTicks <= 3) {
            return;
        }
        ++this.scrollTicks;
        if (this.scrollTicks <= s.length() - 1) {
            return;
        }
        this.scrollTicks = 0;
        this.pauseTicks = -1;
        this.host.gameCanvas.requestRepaint();
    }

    /**
     * Draws at most one 12x12 state icon and returns whether it drew one, so the caller can keep
     * 16 px free. The checks run in priority order: a duration draws the level badge, then size
     * bits 0x20, 0x40 and 0x80 select cells 24, 36 and 0 of the image strip. Bit 0x80 counts only
     * when payload bit 14 is clear.
     */
    private static boolean drawStateIcons(final CacheRecord contact, final Image image, final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        final long size = contact.size;
        if (contact.hasDuration()) {
            IconDrawer.drawVipLevel(n, n2, (int) contact.duration, graphics);
            return true;
        }
        if ((size & 0x20L) != 0x0L) {
            ImageUtil.drawRegion(image, n, n2, 24, 0, 12, 12, 20, graphics);
            return true;
        }
        if ((size & 0x40L) != 0x0L) {
            ImageUtil.drawRegion(image, n, n2, 36, 0, 12, 12, 20, graphics);
            return true;
        }
        if (!CacheRecord.hasBit(contact.payload, (byte) 14) && (size & 0x80L) != 0x0L) {
            ImageUtil.drawRegion(image, n, n2, 0, 0, 12, 12, 20, graphics);
            return true;
        }
        return false;
    }

    /**
     * Draws a group header at slot n. A collapsed header holding an active child, when it is not
     * the -1 group, is queued for partial repaints, and on blink phase 1 its title and counts are
     * skipped, which makes the row blink.
     */
    private void drawGroupRow(final MenuItem menuItem, final boolean b, final int n, final int n2, final Graphics graphics) {
        int n3 = this.itemHeight + n * this.rowHeight;
        if (this.listMode == 1) {
            n3 += this.tabHeight;
        }
        this.savedFont = ImageUtil.saveClip(graphics);
        // Only collapsed groups draw a closing separator; an expanded group is closed by the
        // separator under its last child.
        if (menuItem.type == 0 && !menuItem.selected) {
            graphics.setColor(MainScreen.colors.separatorTop);
            graphics.drawLine(4, n3 + this.rowHeight - 1, this.canvasWidth - MainScreen.barWidth - 8, n3 + this.rowHeight - 1);
            graphics.setColor(MainScreen.colors.separatorBottom);
            graphics.drawLine(4, n3 + this.rowHeight, this.canvasWidth - MainScreen.barWidth - 8, n3 + this.rowHeight);
        }
        if (b) {
            MainScreen.drawSelection(4, n3, this.canvasWidth - MainScreen.barWidth - 8, this.rowHeight, graphics);
        }
        if (b) {
            graphics.setColor(MainScreen.colors.highlightText);
        }
        else {
            graphics.setColor(MainScreen.colors.normalText);
        }
        // Only the first active child matters; the search stops there.
        ChatEntry activeEntry = null;
        for (int size = menuItem.children.size(), i = 0; i < size; ++i) {
            final ChatEntry child = (ChatEntry) ((MenuItem) menuItem.children.elementAt(i)).data;
            if (child.isActive()) {
                activeEntry = child;
                break;
            }
        }
        // The group id defaults to -1 when the data is not an Integer, which also keeps such
        // headers from blinking.
        int intValue = -1;
        try {
            intValue = (int) menuItem.data;
        }
        catch (Exception ex) {}
        int n4;
        if (activeEntry != null && !menuItem.selected && intValue != -1) {
            this.queueTip(menuItem, n, b);
            n4 = n2;
        }
        else {
            n4 = 0;
        }
        if (n4 == 0) {
            int n5 = this.canvasWidth - MainScreen.barWidth - 12;
            // The title clip is narrowed by the width of the count string, so a long title stops
            // before "(shown/total)".
            if (this.itemCounts != null) {
                try {
                    n5 -= Fonts.mainFont.stringWidth(this.itemCounts[super.nodes.indexOf(menuItem)]);
                }
                catch (Exception ex2) {}
            }
            graphics.setClip(4, n3 + (this.rowHeight - this.fontHeight) / 2, n5, this.canvasHeight - n3 - (this.rowHeight - this.fontHeight) / 2);
            Fonts.drawString(menuItem.title, 26, n3 + (this.rowHeight - this.fontHeight) / 2, 20, graphics);
            graphics.setClip(0, 0, this.canvasWidth, this.screen.getHeight());
            // The -2 group draws up to two 14x14 update icons, each followed by its DataStore
            // count. Example: a 40 px title puts the first icon at x 68 and its count at 84; the
            // second icon then starts digitWidth + 2 px after 84.
            if (intValue == -2) {
                int stringWidth = 26 + (Fonts.mainFont.stringWidth(menuItem.title) + 2);
                if (DataStore.getCountA() > 0L) {
                    ImageUtil.drawRegion(ResourceLoader.load("/update.png"), stringWidth, n3 + (this.rowHeight - 14) / 2, 0, 0, 14, 14, 20, graphics);
                    int index = stringWidth + 16;
                    Fonts.drawString(DataStore.getCountA() + "", index, n3 + (this.rowHeight - this.fontHeight) / 2, 20, graphics);
                    index += AppContext2.digitWidth + 2;
                    stringWidth = index;
                }
                if (DataStore.getCountB() > 0L) {
                    ImageUtil.drawRegion(ResourceLoader.load("/update.png"), stringWidth, n3 + (this.rowHeight - 14) / 2, 14, 0, 14, 14, 20, graphics);
                    Fonts.drawString(DataStore.getCountB() + "", stringWidth + 16, n3 + (this.rowHeight - this.fontHeight) / 2, 20, graphics);
                }
                // Counts are right-aligned against the slider. Without itemCounts the number of
                // children is shown instead.
                if (this.itemCounts != null) {
                    try {
                        Fonts.drawString(this.itemCounts[super.nodes.indexOf(menuItem)], this.canvasWidth - MainScreen.barWidth - 4 - 4 + n4, n3 + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
                    }
                    catch (Exception ex3) {}
                }
                else {
                    Fonts.drawString("(" + String.valueOf(menuItem.children.size()) + ")", this.canvasWidth - MainScreen.barWidth - 4 - 4 + n4, n3 + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
                }
            }
            else if (this.itemCounts != null) {
                try {
                    Fonts.drawString(this.itemCounts[super.nodes.indexOf(menuItem)], this.canvasWidth - MainScreen.barWidth - 4 - 4 + n4, n3 + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
                }
                catch (Exception ex4) {}
            }
            else {
                Fonts.drawString("(" + String.valueOf(menuItem.children.size()) + ")", this.canvasWidth - MainScreen.barWidth - 4 - 4 + n4, n3 + (this.rowHeight - this.fontHeight) / 2, 24, graphics);
            }
        }
        // Collapsed groups get a triangle pointing right with its tip at x 16; expanded ones get a
        // triangle pointing down with its tip 10 px below the icon top. Each edge is drawn in its
        // own colour.
        if (menuItem.type == 0) {
            // expand/collapse arrow
            graphics.setClip(4, n3, this.canvasWidth, this.canvasHeight - n3);
            final int n6 = n3 + (this.rowHeight - 16) / 2;
            if (!menuItem.selected) {
                final int n9 = n6 + 8;
                graphics.setColor(MainScreen.colors.arrowFill);
                graphics.fillTriangle(16, n9, 11, n9 - 5, 11, n9 + 5);
                graphics.setColor(MainScreen.colors.arrowEdgeA);
                graphics.drawLine(16, n9, 11, n9 - 5);
                graphics.setColor(MainScreen.colors.arrowEdgeB);
                graphics.drawLine(16, n9, 11, n9 + 5);
            }
            else {
                final int n10 = n6 + 8 + 2;
                graphics.setColor(MainScreen.colors.arrowFill);
                graphics.fillTriangle(14, n10, 9, n10 - 5, 19, n10 - 5);
                graphics.setColor(MainScreen.colors.arrowEdgeA);
                graphics.drawLine(14, n10, 19, n10 - 5);
                graphics.setColor(MainScreen.colors.arrowEdgeB);
                graphics.drawLine(14, n10, 9, n10 - 5);
            }
            graphics.setClip(0, 0, this.canvasWidth, this.screen.getHeight());
        }
        ImageUtil.setClip(this.savedFont, graphics);
    }

    /**
     * True while a banner rotates or any row is queued to animate, which keeps partial repaints
     * coming.
     */
    public final boolean hasTips() {
        boolean b = false;
        if (this.hasTabs() || this.hasPendingTips()) {
            b = true;
        }
        return b;
    }

    /**
     * Partial repaint between full paints. It redraws the banner and only the queued rows and tip
     * row, and falls back to paintList when a queued row has left the list. The origin is moved
     * down 51 px for the pass and moved back at the end.
     */
    public final void paintBorder(final Graphics graphics) {
        if ((this.hasTips() && !this.primaryMenu.isOpen() && !this.contextMenu.isOpen() && !this.dialogMenu.isOpen()) || MenuList2.isAnyShown()) {
            graphics.translate(0, 51);
            if (this.hasTabs()) {
                this.refreshSize2();
                this.paintTabIcon(graphics);
            }
            if (this.hasPendingTips()) {
                final Font font = graphics.getFont();
                graphics.setFont(Fonts.mainFont);
                int n = 0;
                boolean tipDrawn = false;
                ++this.animTicks;
                // Each queued row is checked against the current nodes, or against its parent's
                // children for child rows, and the loop stops at the first row that is gone.
                if ((this.pendingItems.size() > 0 || this.tipItem != null) && ((!this.primaryMenu.isOpen() && !this.contextMenu.isOpen()) || MenuList2.isAnyShown())) {
                    // a queued row that left the list forces a full repaint
                    boolean stale = false;
                    for (int i = 0; i < this.pendingItems.size(); ++i) {
                        final PendingEntry pendingEntry = (PendingEntry) this.pendingItems.elementAt(i);
                        if (pendingEntry.entry.type == 0) {
                            stale = super.nodes.indexOf(pendingEntry.entry) == -1;
                        }
                        else if (pendingEntry.entry.type == 1 && !(stale = super.nodes.indexOf(pendingEntry.entry.parent) == -1)) {
                            stale = pendingEntry.entry.parent.children.indexOf(pendingEntry.entry) == -1;
                        }
                        if (stale) {
                            break;
                        }
                    }
                    if (!stale) {
                        boolean tipStale = false;
                        if (this.tipItem != null) {
                            final MenuItem entry = this.tipItem.entry;
                            if (entry.type == 0) {
                                tipStale = super.nodes.indexOf(entry) == -1;
                            }
                            else if (entry.type == 1 && !(tipStale = super.nodes.indexOf(entry.parent) == -1)) {
                                tipStale = entry.parent.children.indexOf(entry) == -1;
                            }
                        }
                        // A tip row that is gone also forces a full paint instead of a partial
                        // one.
                        if (tipStale) {
                            this.paintList(graphics);
                        }
                        else {
                            // Each queued row is cleared and clipped by setClipRow, then drawn
                            // again with the current blink phase.
                            graphics.setColor(MainScreen.colors.bgColor);
                            for (int j = 0; j < this.pendingItems.size(); ++j) {
                                final PendingEntry pendingEntry2 = (PendingEntry) this.pendingItems.elementAt(j);
                                if (pendingEntry2.entry.type == 0) {
                                    this.setClipRow(graphics, pendingEntry2.index);
                                    this.drawGroupRow(pendingEntry2.entry, pendingEntry2.enabled, pendingEntry2.index, this.animTicks % 6 / 3, graphics);
                                }
                                else if (pendingEntry2.entry.type == 1 || pendingEntry2.entry.type == 2) {
                                    if (pendingEntry2.entry.type == 1) {
                                        n = 16;
                                    }
                                    // A row lying wholly below the canvas gets its clip moved to
                                    // the canvas bottom, so nothing is drawn outside the list.
                                    if ((pendingEntry2.index + 1) * this.rowHeight + graphics.getTranslateY() + n > this.canvasHeight && pendingEntry2.index * this.rowHeight + n > this.canvasHeight) {
                                        graphics.setClip(graphics.getClipX(), this.canvasHeight, graphics.getClipWidth(), graphics.getClipHeight());
                                    }
                                    this.setClipRow(graphics, pendingEntry2.index);
                                    this.drawEntryWithIcon(pendingEntry2.entry, pendingEntry2.enabled, n, pendingEntry2.index, this.animTicks % 6 / 3, graphics);
                                }
                                if (this.tipItem != null && this.tipItem.entry.equals(pendingEntry2.entry)) {
                                    tipDrawn = true;
                                }
                            }
                            // While hintOffset is positive it is raised by the check and lowered
                            // again below, so once past 2 it holds steady and the tip row is
                            // redrawn on every pass. A notice in its first paint of pause only
                            // counts up here.
                            if (this.hintOffset <= 0 || this.scrollHint(1, true) > 2) {
                                if (this.pauseTicks > 0 && this.pauseTicks < 2) {
                                    ++this.pauseTicks;
                                }
                                else {
                                    if (this.hintOffset > 0) {
                                        this.scrollHint(-1, true);
                                    }
                                    // The tip row is drawn as selected with phase 0, unless it was
                                    // already redrawn as one of the queued rows.
                                    if (!tipDrawn && this.tipItem != null && this.tipItem.entry.type == 0) {
                                        this.setClipRow(graphics, this.tipItem.index);
                                        this.drawGroupRow(this.tipItem.entry, true, this.tipItem.index, 0, graphics);
                                    }
                                    else if (!tipDrawn && this.tipItem != null && this.tipItem.entry.type == 1) {
                                        this.setClipRow(graphics, this.tipItem.index);
                                        this.drawEntryWithIcon(this.tipItem.entry, true, 16, this.tipItem.index, 0, graphics);
                                    }
                                }
                            }
                        }
                    }
                    else {
                        this.paintList(graphics);
                    }
                }
                graphics.setFont(font);
            }
            graphics.translate(0, -51);
        }
    }

    /**
     * Needs at least two banner images before a rotation is worth repainting.
     */
    private boolean hasTabs() {
        return this.tabIcons != null && this.tabIcons.length > 1 && this.tabTitles != null && this.tabTitles.length > 0;
    }

    private void paintTabIcon(final Graphics graphics) {
        if (this.tabIcons == null || this.tabIcons.length <= 0 || this.tabIcons[this.tabIndex] == null || this.tabTitles == null || this.tabTitles.length <= 0 || this.tabTitles[this.tabIndex] == null) {
            return;
        }
        // The banner is centred horizontally and sits in a 64 px band below a 10 px gap. It is
        // highlighted while selectedIndex is -1, and the caller's font is restored afterwards.
        final int n = (this.screen.getWidth() - this.tabIcons[this.tabIndex].getWidth()) / 2;
        final int n2 = 10 + (64 - this.tabIcons[this.tabIndex].getHeight()) / 2;
        final Font font = graphics.getFont();
        this.host.drawImageWithCaption(n, n2, this.selectedIndex == -1, this.tabTitles[this.tabIndex], 1, this.tabIcons[this.tabIndex], graphics);
        graphics.setFont(font);
    }

    /**
     * Keys go to the first open menu in the order secondary, primary, context, popup. Otherwise
     * the host is told about the key, and then the soft keys, digit keys, '#' and '*' and the game
     * actions each act on the selection. While DataStore is busy, only the right soft key does
     * anything: it closes the popups.
     */
    public final void handleKey(final int n) {
        this.lastSelected = this.selectedIndex;
        if (DataStore.isBusy()) {
            if (n == PlatformInfo.getRightSoftKey()) {
                this.host.closePopups();
            }
            return;
        }
        if (this.secondaryMenu.isOpen()) {
            this.secondaryMenu.handleKey(n);
            return;
        }
        if (this.primaryMenu.isOpen()) {
            this.primaryMenu.handleKey(n);
            return;
        }
        if (this.contextMenu.isOpen()) {
            this.contextMenu.handleKey(n);
            return;
        }
        if (this.dialogMenu.isOpen()) {
            this.dialogMenu.handleKey(n);
            return;
        }
        // Every key except '#' (35) reaches host.onKey first; '*' (42) passes the current
        // showHidden state, and '#' is reported after its toggle.
        if (n == 42) {
            this.host.onKey(n, this.showHidden);
        }
        else if (n != 35) {
            this.host.onKey(n, false);
        }
        // The left soft key builds and opens the primary menu. In mode 2 it also remembers the
        // row, so onShowTip can select it again later.
        if (n == PlatformInfo.getLeftSoftKey()) {
            this.buildPrimaryMenu();
            if (this.listMode == 2 && this.selectedEntry != null) {
                this.pendingEntry = this.selectedEntry;
            }
            this.primaryMenu.setOpen(true);
            return;
        }
        if (n == PlatformInfo.getRightSoftKey()) {
            final MenuItem selectedItem = this.getNodeAt(this.selectedIndex);
            if (selectedItem != null && (selectedItem.type == 1 || selectedItem.type == 2)) {
                int intValue = 0;
                try {
                    intValue = (int) selectedItem.parent.data;
                }
                catch (Exception ex2) {}
                // Rows under the -1 group ask for confirmation when DataStore.findGroup knows the
                // uin, and otherwise remove the chat at once.
                if (intValue == -1) {
                    if (DataStore.findGroup(((ChatEntry) selectedItem.data).getUin()) != null) {
                        this.host.showDialog(Strings.get(293), Strings.get(0), Strings.get(2), 1, AppContext2.sInstance, this);
                    }
                    else {
                        this.host.messageScreen.removeChat((ChatEntry) selectedItem.data);
                    }
                }
                else if (intValue == -4) {
                    this.buildContextMenu();
                    this.contextMenu.setOpen(true);
                }
                else if (selectedItem.data instanceof CacheRecord) {
                    if (((CacheRecord) selectedItem.data).getType() != 9) {
                        this.buildContextMenu();
                        this.contextMenu.setOpen(true);
                    }
                }
                else if (selectedItem.data instanceof ChatSession) {
                    this.selectedEntry = this.getNodeAt(this.selectedIndex);
                    this.onCommand(1040);
                }
                else if (selectedItem.data instanceof RecentItem) {
                    this.buildContextMenu();
                    this.contextMenu.setOpen(true);
                }
            }
            else if (selectedItem != null && selectedItem.type == 0) {
                this.selectedEntry = selectedItem;
                this.onCommand(1100);
            }
        }
        else if (n == 53) {
            if (this.host.handleCurrentItem()) {
                return;
            }
        }
        else if (n == 55) {
            this.screen.selectPrevious();
            this.host.groupScreen.onSelectionChanged();
        }
        else if (n == 57) {
            this.screen.selectNext();
            this.host.groupScreen.onSelectionChanged();
        }
        else if (n == 49) {
            // Keys '1' and '4' page by visibleRows, clamped to the first and last row. Example:
            // row 12 with 10 rows per page moves to 2, and row 2 to 0.
            this.selectedIndex -= this.visibleRows;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
            this.setSelected(this.selectedIndex);
        }
        else if (n == 52) {
            this.selectedIndex += this.visibleRows;
            final int countNodes = this.countNodes();
            if (this.selectedIndex > countNodes - 1) {
                this.selectedIndex = countNodes - 1;
            }
            this.setSelected(this.selectedIndex);
        }
        else if (n == 50) {
            this.host.onCommand(1201);
        }
        else if (n == 51) {
            // Keys '3' and '6' jump to the first and last row.
            this.setSelected(0);
        }
        else if (n == 54) {
            this.setSelected(this.countNodes() - 1);
        }
        else if (n == 35) {
            // '#' toggles the group under the selection; on a child it toggles and selects the
            // parent. If the list now ends above the bottom of the view, the offset is pulled
            // back. Example: 15 rows, 10 visible, offset 8 gives offset 5.
            final MenuItem selectedItem2 = this.getNodeAt(this.selectedIndex);
            boolean selected = false;
            if (selectedItem2 != null) {
                if (selectedItem2.type == 0) {
                    selected = selectedItem2.selected;
                    selectedItem2.selected = !selectedItem2.selected;
                }
                else if (selectedItem2.type == 1) {
                    selected = selectedItem2.parent.selected;
                    selectedItem2.parent.selected = !selectedItem2.parent.selected;
                    this.selectEntry(selectedItem2.parent);
                }
                final int countNodes2 = this.countNodes();
                if (this.scrollOffset >= 0 && this.scrollOffset < countNodes2 && countNodes2 - this.scrollOffset < this.visibleRows) {
                    this.scrollOffset = Math.max(countNodes2 - this.visibleRows, 0);
                }
            }
            this.host.onKey(n, selected);
        }
        else if (n == 42) {
            this.setShowHidden(!this.showHidden);
        }
        else {
            // Game actions 6, 1 and 8 are DOWN, UP and FIRE on a MIDP Canvas. The view scrolls by
            // one row only when the selection crosses an edge.
            switch (this.host.gameCanvas.getGameAction(n)) {
                case 6: {
                    // DOWN from the banner lands on the first row; DOWN on the last row leaves the
                    // selection where it is.
                    if (this.tabCount > 0 && this.selectedIndex == -1) {
                        this.selectedIndex = 0;
                    }
                    else if (this.selectedIndex < this.countNodes() - 1) {
                        ++this.selectedIndex;
                        if (this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
                            ++this.scrollOffset;
                        }
                    }
                    if (this.selectedIndex == -1) {
                        this.cursorVisible = false;
                        break;
                    }
                    this.cursorVisible = true;
                    break;
                }
                case 1: {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                    }
                    else if (this.selectedIndex == 0 && this.tabCount > 0) {
                        this.selectedIndex = -1;
                    }
                    if (this.selectedIndex == -1) {
                        this.cursorVisible = false;
                        break;
                    }
                    this.cursorVisible = true;
                    break;
                }
                case 8: {
                    if (this.selectedIndex == -1) {
                        // FIRE on the tab strip stores the tab index in config slot 7, counts the
                        // click in the usage statistics and opens that tab's URL.
                        if (this.selectedIndex == -1 && this.tabIndex >= 0 && this.tabIndex < AppConfig.getCount(7)) {
                            AppConfig.setValue(7, this.tabIndex);
                            GameApp.timer.recordEnd(AppConfig.getLong(7, this.tabIndex));
                            this.host.openUrl(AppConfig.getUrl(7, this.tabIndex), 1, true);
                            GameApp.timer.start();
                        }
                        return;
                    }
                    final MenuItem selectedItem3 = this.getNodeAt(this.selectedIndex);
                    if (selectedItem3 == null) {
                        break;
                    }
                    // FIRE on a group header toggles it through command 19.
                    if (selectedItem3.type == 0) {
                        this.selectedEntry = this.getNodeAt(this.selectedIndex);
                        this.onCommand(19);
                        break;
                    }
                    if (selectedItem3.type != 1 && selectedItem3.type != 2) {
                        break;
                    }
                    // -100 marks rows without a parent or with non-Integer parent data, so none of
                    // the group ids below match.
                    int intValue2 = -100;
                    if (selectedItem3.parent != null) {
                        try {
                            intValue2 = (int) selectedItem3.parent.data;
                        }
                        catch (Exception ex) {}
                    }
                    // Under -1 FIRE opens the chat, under -7 it shows details (command 45), and
                    // under -6 it does nothing.
                    if (intValue2 == -1) {
                        this.host.messageScreen.addItem((ChatEntry) selectedItem3.data);
                        break;
                    }
                    if (intValue2 == -7) {
                        this.selectedEntry = this.getNodeAt(this.selectedIndex);
                        this.onCommand(45);
                        break;
                    }
                    if (intValue2 == -6) {
                        break;
                    }
                    if (selectedItem3.data instanceof CacheRecord) {
                        final CacheRecord contact;
                        // Contacts with a level other than 0, or that are active, open directly.
                        // Other level-0 contacts get the two-entry popup, which sends commands
                        // 1003 and 1040.
                        if ((contact = (CacheRecord) selectedItem3.data).getLevel() != 0 || contact.isActive()) {
                            this.openContact(contact);
                            break;
                        }
                        final MenuItem current = this.getNodeAt(this.selectedIndex);
                        this.selectedEntry = current;
                        if (current != null) {
                            this.dialogMenu.clearItems();
                            if (current.data instanceof CacheRecord && ((CacheRecord) current.data).getLevel() == 0) {
                                this.dialogMenu.addItem(new Tag(Strings.get(180), 1003, this, 0));
                                this.dialogMenu.addItem(new Tag(Strings.get(552), 1040, this, 0));
                            }
                            this.dialogMenu.setOpen(true);
                        }
                        break;
                    }
                    if (selectedItem3.data instanceof RecentItem) {
                        this.host.messageScreen.addItem((ChatEntry) selectedItem3.data);
                        break;
                    }
                    if (selectedItem3.data instanceof ChatSession) {
                        this.selectedEntry = this.getNodeAt(this.selectedIndex);
                        this.onCommand(1040);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Moving the selection restarts both the name scroll and the notice scroll, so the new row
        // starts from its first character.
        if (this.lastSelected != this.selectedIndex) {
            this.hintOffset = 0;
            this.hintCharIndex = 0;
            this.scrollTicks = 0;
            this.pauseTicks = 0;
        }
    }

    /**
     * Type 9 with no pending message opens the SMS composer with empty text. A pending message is
     * shown for review with its text. Other types without a message open the chat.
     */
    private void openContact(final CacheRecord contact) {
        if (contact.getType() == 9) {
            final int slot = contact.getSlot();
            final RequestBase pendingMessage;
            if ((pendingMessage = contact.getPendingMessage()) == null) {
                this.host.actionPanel.showItem(0, contact, slot, "");
                return;
            }
            this.host.actionPanel.showItem(1, contact, contact.getSlot(), pendingMessage.text);
        }
        else {
            final RequestBase pendingMessage2;
            if ((pendingMessage2 = contact.getPendingMessage()) != null) {
                this.host.actionPanel.showItem(1, contact, contact.getSlot(), pendingMessage2.text);
                return;
            }
            this.host.messageScreen.addItem(contact);
        }
    }

    /**
     * Turns a MenuItem into its flat index and selects it. Each node counts 1, and an expanded
     * group adds its child count. A matching child expands its group first. Example: with G0
     * expanded over 3 children, the second child of G1 gets 1 + 3 + 1 + 1 = 6. Returns false and
     * leaves the selection unchanged when the item is not found.
     */
    public final boolean selectEntry(final MenuItem menuItem) {
        int n = 0;
        final int size = super.nodes.size();
        boolean selected = false;
        for (int i = 0; i < size; ++i) {
            final MenuItem menuItem2;
            if ((menuItem2 = (MenuItem) super.nodes.elementAt(i)).equals(menuItem)) {
                selected = true;
                break;
            }
            ++n;
            if (menuItem2.type == 0) {
                final int index = menuItem2.children.indexOf(menuItem);
                if (index != -1) {
                    menuItem2.selected = true;
                    n += index;
                    selected = true;
                    break;
                }
                if (menuItem2.selected) {
                    n += menuItem2.children.size();
                }
            }
        }
        if (selected) {
            this.setSelected(n);
            return true;
        }
        return false;
    }

    /**
     * Clamps the index to at least -1 and, for a non-empty list, at most the last row. The view
     * scrolls only when the selection falls outside it. Example: 30 rows with 10 visible and index
     * 25 gives offset min(25, 20) = 20. A list that fits entirely keeps offset 0.
     */
    private void setSelected(int selectedIndex) {
        final int countNodes = this.countNodes();
        int selected = selectedIndex;
        if (selectedIndex < -1) {
            selected = -1;
        }
        if (countNodes != 0) {
            selectedIndex = selected;
            if (selected > countNodes - 1) {
                selectedIndex = countNodes - 1;
            }
            selected = selectedIndex;
        }
        this.selectedIndex = selected;
        if (this.selectedIndex < this.scrollOffset || this.selectedIndex > this.scrollOffset + this.visibleRows - 1) {
            if (this.countNodes() <= this.visibleRows) {
                this.scrollOffset = 0;
            }
            else {
                this.scrollOffset = Math.min(this.selectedIndex, countNodes - this.visibleRows);
            }
        }
        if (this.selectedIndex == -1) {
            this.cursorVisible = false;
            return;
        }
        this.cursorVisible = true;
    }

    /**
     * Called on each paint with tabs. Every 50th call with more than one tab moves to the next
     * banner, wrapping to 0, and starts the usage timer for it.
     */
    private void refreshSize2() {
        if (!this.cursorVisible) {
            return;
        }
        if (this.tabCount > 1 && this.cursorVisible) {
            ++this.tabTicks;
            if (this.tabTicks > Integer.MAX_VALUE) {
                this.tabTicks = 0;
            }
            // rotate to the next tab every 50 ticks
            if (this.tabTicks % 50 == 0) {
                ++this.tabIndex;
                if (this.tabIndex >= this.tabCount) {
                    this.tabIndex = 0;
                }
                if (this.tabIndex >= 0 && this.tabIndex < AppConfig.getCount(7)) {
                    GameApp.timer.recordStart(AppConfig.getLong(7, this.tabIndex));
                    GameApp.timer.start();
                }
            }
        }
    }

    /**
     * A new layout takes the screen size and returns to the top of the list.
     */
    protected final void onLayout(final ItemContainer itemCarousel) {
        super.onLayout(itemCarousel);
        this.refreshSize();
        this.scrollOffset = 0;
        this.selectedIndex = 0;
    }

    /**
     * Takes the screen size and recomputes rows. An open secondary menu is closed, since its
     * placement depends on the old size.
     */
    public final void refreshSize() {
        this.canvasWidth = this.screen.getWidth();
        this.canvasHeight = this.screen.getHeight();
        if (this.secondaryMenu.isOpen()) {
            this.secondaryMenu.setOpen(false);
        }
        this.computeLayout();
    }

    /**
     * Six pixels of height are kept free, and the banner takes 72 more when the current tab has
     * both an image and a title. The leftover is split evenly above the rows. Example: height 200,
     * 18 px rows, with banner gives (194 - 72) / 18 = 6 rows.
     */
    private void computeLayout() {
        final int n = this.canvasHeight - 6;
        if (this.tabIcons != null && this.tabIcons.length > 0 && this.tabIcons[this.tabIndex] != null && this.tabTitles != null && this.tabTitles.length > 0 && this.tabTitles[this.tabIndex] != null) {
            this.tabHeight = 72;
            this.visibleRows = (n - this.tabHeight) / this.rowHeight;
            this.itemHeight = Math.max((n - this.tabHeight - this.visibleRows * this.rowHeight) / 2, this.itemHeight);
        }
        else {
            this.tabHeight = 0;
            this.visibleRows = n / this.rowHeight;
            this.itemHeight = Math.max((n - this.visibleRows * this.rowHeight) / 2, this.itemHeight);
        }
    }

    /**
     * Dropping the tab data makes hasTabs false, and clearing cursorVisible stops refreshSize2
     * from rotating.
     */
    public final void onResumeTabs() {
        this.cursorVisible = false;
        this.tabIcons = null;
        this.tabTitles = null;
        this.tabCount = 0;
    }

    /**
     * Closes the context menu, then does per-mode upkeep. Mode 0 counts a page view. Mode 1
     * refreshes the -8 group, rebuilds the banners from AppConfig slot 7, lays out the list as
     * computeLayout does, starts the timer for the shown banner, and returns to the top.
     */
    public final void onHide() {
        super.onHide();
        if (this.contextMenu != null) {
            this.contextMenu.setOpen(false);
        }
        if (this.listMode == 0) {
            GameApp.timer.countPageView();
            GameApp.timer.start();
            return;
        }
        if (this.listMode == 1) {
            this.refreshItemsWithTag(-8);
            this.tabCount = AppConfig.getCount(7);
            if (this.tabIndex >= this.tabCount) {
                this.tabIndex = 0;
            }
            this.tabIcons = new Image[this.tabCount];
            this.tabTitles = new String[this.tabCount];
            for (int i = 0; i < this.tabCount; ++i) {
                this.tabIcons[i] = AppConfig.getImage(7, i);
                String s;
                if ((s = AppConfig.getTitle(7, i)) == null || s.length() <= 0) {
                    s = Strings.get(373);
                }
                this.tabTitles[i] = s;
                // Image.createImage with a size gives a mutable blank image, so the title can be
                // painted into it with the base font, 5 px in from the left and 3 px down.
                if (this.tabIcons[i] == null) {
                    // An entry without an image gets its title as the tab, as drawImageWithCaption labels one.
                    this.tabIcons[i] = Image.createImage(Fonts.base.stringWidth(s) + 10, Fonts.base.getHeight() + 6);
                    final Graphics g = this.tabIcons[i].getGraphics();
                    g.setFont(Fonts.base);
                    g.drawString(s, 5, 3, 20);
                }
            }
            this.canvasHeight = this.screen.getHeight();
            final int n = this.canvasHeight - 6;
            if (this.tabCount <= 0 || this.tabIcons[this.tabIndex] == null) {
                this.tabHeight = 0;
                this.visibleRows = n / this.rowHeight;
                this.itemHeight = Math.max((n - this.visibleRows * this.rowHeight) / 2, this.itemHeight);
                this.cursorVisible = false;
            }
            else {
                this.tabHeight = 72;
                this.visibleRows = (n - this.tabHeight) / this.rowHeight;
                this.itemHeight = Math.max((n - this.tabHeight - this.visibleRows * this.rowHeight) / 2, this.itemHeight);
                if (this.tabIndex >= 0 && this.tabIndex < this.tabCount) {
                    GameApp.timer.recordStart(AppConfig.getLong(7, this.tabIndex));
                    GameApp.timer.start();
                }
                this.cursorVisible = true;
            }
            this.selectedIndex = 0;
            this.scrollOffset = 0;
        }
    }

    /**
     * Mode 2: puts entries with flag 1 ahead of the rest, keeping their order, and wraps each one
     * in a type 2 row. Each of the size() steps either keeps the element at the front boundary or
     * moves it to the end. Example: [A0, B1, C0] becomes [B, A, C]. The vector obtained from
     * getFriends is itself reordered.
     */
    private synchronized void rebuildFriendItems() {
        final Vector friends = DataStore.getFriends();
        int size = 0;
        // flagged groups first, the rest moved to the end
        for (int i = 0; i < friends.size(); ++i) {
            final RecentItem group = (RecentItem) friends.elementAt(size);
            if (group.getFlag() == 1) {
                ++size;
            }
            else {
                friends.removeElementAt(size);
                friends.addElement(group);
            }
        }
        final Vector nodes = new Vector();
        for (int j = 0; j < friends.size(); ++j) {
            final RecentItem group2 = (RecentItem) friends.elementAt(j);
            final String title = group2.getDisplayName();
            final MenuItem menuItem = new MenuItem();
            menuItem.title = ((title == null) ? "" : title);
            menuItem.data = group2;
            menuItem.type = 2;
            nodes.addElement(menuItem);
        }
        super.nodes = nodes;
        this.setSelected(this.selectedIndex);
    }

    /**
     * Mode 0: builds the -2 group, the -1 group when the message screen has items, the 0 group,
     * and one group per named DataStore group id when host.showGroups is on. It then sorts
     * contacts into these groups, counts them, restores which groups were expanded and fills the
     * -1 group.
     */
    private synchronized void rebuildMainItems() {
        final MenuItem create = MenuItem.create(Strings.get(330), null, new Integer(-2));
        final MenuItem create2 = MenuItem.create("\u6b63\u5728\u804a\u5929", null, new Integer(-1));
        final MenuItem create3 = MenuItem.create(Strings.get(110), null, new Integer(0));
        final Vector vector = new Vector<MenuItem>();
        vector.addElement(create);
        if (this.host.messageScreen.getItemCount() > 0) {
            vector.addElement(create2);
        }
        vector.addElement(create3);
        final int[] groupIds;
        if ((groupIds = DataStore.getGroupIds()) != null) {
            for (int i = 0; i < groupIds.length; ++i) {
                final String groupName;
                if ((groupName = DataStore.getGroupName(groupIds[i])) != null && this.host.showGroups) {
                    vector.addElement(MenuItem.create(groupName, null, new Integer(groupIds[i])));
                }
            }
        }
        // array counts every contact per group and array2 only those whose level is not 20, both
        // indexed like vector. Example: 5 contacts, one at level 20, gives "(4/5)".
        final int[] array = new int[vector.size()];
        final int[] array2 = new int[vector.size()];
        final Vector contacts = DataStore.getContacts();
        for (int j = 0; j < contacts.size(); ++j) {
            // ChatSession entries from getContacts all go under the -2 group.
            if ((ChatEntry) contacts.elementAt(j) instanceof ChatSession) {
                create.children.addElement(MenuItem.create(null, null, contacts.elementAt(j), create));
                ++array[0];
                ++array2[0];
            }
        }
        final int otherIndex = vector.indexOf(create3);
        final Vector recent = DataStore.getRecent();
        for (int k = 0; k < recent.size(); ++k) {
            final CacheRecord contact = (CacheRecord) recent.elementAt(k);
            boolean found = false;
            // Recent contacts match a group by kind, searched from the second node on. The first
            // match wins, and level-20 rows are added only while showHidden is false.
            for (int l = 1; l < vector.size(); ++l) {
                final MenuItem menuItem = (MenuItem) vector.elementAt(l);
                if ((int) menuItem.data == contact.kind) {
                    ++array[l];
                    if (contact.getLevel() != 20) {
                        ++array2[l];
                        menuItem.children.addElement(MenuItem.create(contact.getDisplayName(), null, contact, menuItem));
                    }
                    else if (!this.showHidden) {
                        menuItem.children.addElement(MenuItem.create(contact.getDisplayName(), null, contact, menuItem));
                    }
                    found = true;
                    break;
                }
            }
            // contacts without a known group go to the default group
            if (!found) {
                // Level-20 contacts are added as rows only while showHidden is false, as above.
                if (contact.getLevel() != 20 || !this.showHidden) {
                    create3.children.addElement(MenuItem.create(contact.getDisplayName(), null, contact, create3));
                }
                ++array[otherIndex];
                if (contact.getLevel() != 20) {
                    ++array2[otherIndex];
                }
            }
        }
        this.itemCounts = new String[array.length];
        for (int n4 = 0; n4 < array.length; ++n4) {
            this.itemCounts[n4] = "(" + array2[n4] + "/" + array[n4] + ")";
        }
        // The -2 and 0 groups start collapsed, and then take the expanded state of the old node
        // with the same id. The search resumes from the last match, so a group's old position must
        // not come before an earlier match.
        create.selected = false;
        create3.selected = false;
        // keep the expanded state of groups from the previous list
        int n5 = 0;
        for (int n6 = 0; n6 < vector.size(); ++n6) {
            final MenuItem menuItem2;
            final Integer n7 = (Integer) (menuItem2 = (MenuItem) vector.elementAt(n6)).data;
            for (int n8 = n5; n8 < super.nodes.size(); ++n8) {
                final MenuItem menuItem3;
                if (((Integer) (menuItem3 = (MenuItem) super.nodes.elementAt(n8)).data).intValue() == n7.intValue()) {
                    menuItem2.selected = menuItem3.selected;
                    n5 = n8;
                }
            }
        }
        // The list is swapped before updateGroupCounts runs, because that method looks up the -1
        // group among the current nodes.
        super.nodes = vector;
        this.updateGroupCounts();
    }

    /**
     * Mode 1: rebuilds the -4, -5 and -6 groups and copies the expanded state from the old nodes
     * by position, for as many nodes as both lists have.
     */
    private synchronized void rebuildGroupItems() {
        final Vector nodes = new Vector();
        final MenuItem create = MenuItem.create(Strings.get(130), null, new Integer(-4));
        final MenuItem create2 = MenuItem.create(Strings.get(131), null, new Integer(-5));
        final MenuItem create3 = MenuItem.create(Strings.get(132), null, new Integer(-6));
        this.fillSubItems(create);
        this.fillSubItems(create2);
        this.fillSubItems(create3);
        nodes.addElement(create);
        nodes.addElement(create2);
        nodes.addElement(create3);
        for (int i = 0; i < Math.min(super.nodes.size(), nodes.size()); ++i) {
            ((MenuItem) nodes.elementAt(i)).selected = ((MenuItem) super.nodes.elementAt(i)).selected;
        }
        super.nodes = nodes;
    }

    /**
     * Mode 1 only: refills every top-level group whose Integer id equals n, leaving the other
     * groups as they are.
     */
    public final void refreshItemsWithTag(final int n) {
        if (this.listMode != 1) {
            return;
        }
        for (int i = 0; i < super.nodes.size(); ++i) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem) super.nodes.elementAt(i)).data instanceof Integer && (int) menuItem.data == n) {
                this.fillSubItems(menuItem);
            }
        }
    }

    /**
     * Refills a mode-1 group's children from the DataStore list chosen by its id. Unknown ids,
     * non-Integer data and a null list leave the children untouched. Each list is locked while it
     * is read.
     */
    private synchronized void fillSubItems(final MenuItem group) {
        if (this.listMode != 1) {
            return;
        }
        if (!(group.data instanceof Integer)) {
            return;
        }
        final int intValue = (int) group.data;
        final Vector vector;
        switch (intValue) {
            case -8: {
                vector = DataStore.getTempList();
                // refresh the temporary entries from the stored records
                synchronized (vector) {
                    for (int i = 0; i < vector.size(); ++i) {
                        final CacheRecord contact;
                        final long uin;
                        final CacheRecord record;
                        if ((contact = (CacheRecord) vector.elementAt(i)) != null && (uin = contact.getUin()) > 0L && (record = DataStore.findRecord(uin)) != null) {
                            contact.label = record.label;
                            contact.customName = record.customName;
                            contact.size = record.size;
                            contact.setLevel(record.getLevel());
                            contact.duration = record.duration;
                            contact.pendingFlag = (byte) (record.hasPendingFlag() ? 1 : 0);
                        }
                    }
                }
                break;
            }
            case -6: {
                vector = DataStore.getBlocked();
                break;
            }
            case -5: {
                vector = DataStore.getMuted();
                break;
            }
            case -4: {
                vector = DataStore.getFollowed();
                break;
            }
            default: {
                return;
            }
        }
        if (vector == null) {
            return;
        }
        // The old children are removed only after a list is found, so a null list keeps the
        // previous rows.
        group.children.removeAllElements();
        synchronized (vector) {
            for (int j = 0; j < vector.size(); ++j) {
                final ChatEntry data = (ChatEntry) vector.elementAt(j);
                // With showHidden, -4 skips contacts at level 20 and 40, while -8 keeps every
                // entry. The other groups drop level-20 contacts with showHidden, keep every
                // ChatSession, and skip any other kind.
                if (intValue == -4) {
                    if (!this.showHidden || !(data instanceof CacheRecord) || (((CacheRecord) data).getLevel() != 20 && ((CacheRecord) data).getLevel() != 40)) {
                        group.children.addElement(MenuItem.create(null, null, vector.elementAt(j), group));
                    }
                }
                else if (intValue == -8) {
                    group.children.addElement(MenuItem.create(null, null, vector.elementAt(j), group));
                }
                else if (data instanceof CacheRecord) {
                    if (((CacheRecord) data).getLevel() != 20) {
                        group.children.addElement(MenuItem.create(null, null, data, group));
                    }
                    else if (!this.showHidden) {
                        group.children.addElement(MenuItem.create(null, null, data, group));
                    }
                }
                else {
                    if (!(data instanceof ChatSession)) {
                        continue;
                    }
                    group.children.addElement(MenuItem.create(null, null, vector.elementAt(j), group));
                }
            }
        }
    }

    /**
     * Rebuilds the nodes for the current mode, pulls the scroll back into range, clamps the
     * selection and asks the canvas to repaint.
     */
    public final void reloadList() {
        if (this.listMode == 0) {
            this.rebuildMainItems();
        }
        else if (this.listMode == 1) {
            this.rebuildGroupItems();
        }
        else if (this.listMode == 2) {
            this.rebuildFriendItems();
        }
        this.clampScroll();
        this.setSelected(this.selectedIndex);
        ((Canvas) this.host.gameCanvas).repaint();
    }

    /**
     * Runs a menu command on selectedEntry. Without a selected row, only commands 11, 13, 14, 16,
     * 89, 1036 and 1503 go on; every other id returns at once. A case whose row data has the wrong
     * type falls out of the switch and does nothing.
     */
    public final void onCommand(final int delayed) {
        final MenuItem selectedEntry;
        if ((selectedEntry = this.selectedEntry) == null && delayed != 11 && delayed != 13 && delayed != 89 && delayed != 14 && delayed != 1036 && delayed != 16 && delayed != 1503) {
            return;
        }
        switch (delayed) {
            case -51: {
                this.host.closePopups();
                return;
            }
            // Submenu commands fill the secondary menu and attach it under the primary entry with
            // the same id.
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 1039: {
                this.buildSecondaryMenu(delayed);
                this.secondaryMenu.setOpen(true);
                this.primaryMenu.attachSubMenu(this.secondaryMenu, delayed);
                return;
            }
            case 16: {
                this.buildSecondaryMenu(delayed);
                this.secondaryMenu.setOpen(true);
                this.primaryMenu.attachSubMenu(this.secondaryMenu, delayed);
                return;
            }
            // 18 and 19 flip the group's expanded state. The re-layout also closes the secondary
            // menu, and the scroll is pulled back when the list now ends above the view bottom.
            case 18:
            case 19: {
                selectedEntry.selected = !selectedEntry.selected;
                this.refreshSize();
                final int countNodes = this.countNodes();
                if (this.scrollOffset >= 0 && this.scrollOffset < countNodes && countNodes - this.scrollOffset < this.visibleRows) {
                    this.scrollOffset = Math.max(countNodes - this.visibleRows, 0);
                }
                return;
            }
            // 23, 26, 27, 105 and 1042 only open a confirmation dialog with one of the static ids;
            // onLeftSoftKey does the work when it is accepted.
            case 23: {
                this.host.dialog.open(Strings.get(328), Strings.get(0), Strings.get(2), 1, AppContext2.STATUS_PROMPT, this, true);
                return;
            }
            case 24: {
                if (selectedEntry.data instanceof CacheRecord) {
                    return;
                }
                break;
            }
            case 26: {
                this.host.dialog.open(Strings.get(105), Strings.get(0), Strings.get(2), 2, AppContext2.DELETE_CONTACT, this, true);
                return;
            }
            case 27: {
                this.host.dialog.open(Strings.get(106), Strings.get(0), Strings.get(2), 2, AppContext2.BLOCK_CONTACT, this, true);
                return;
            }
            // 45 opens the contact with its own type, and 46 opens it with type 0.
            case 45: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final ChatEntry entry = (CacheRecord) selectedEntry.data;
                    this.host.showContact(entry.getUin(), entry.getType());
                    return;
                }
                break;
            }
            case 46: {
                if (selectedEntry.data instanceof CacheRecord) {
                    this.host.showContact(((CacheRecord) selectedEntry.data).getUin(), 0);
                    return;
                }
                break;
            }
            // 51 sends a command URL built by AppConfig with the contact's uin, sets its last
            // access to 0 and rebuilds the list.
            case 51: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final CacheRecord contact = (CacheRecord) selectedEntry.data;
                    this.host.getEngine().sendCommand(AppConfig.buildUrl((byte) 1, 4, "&B_UID=" + contact.getUin()));
                    contact.setLastAccess(0L);
                    this.reloadList();
                    return;
                }
                break;
            }
            case 52: {
                if (selectedEntry.data instanceof CacheRecord) {
                    this.host.actionPanel.openEntry((CacheRecord) selectedEntry.data);
                    return;
                }
                break;
            }
            // 61 opens the profile by the cached size for large records and by uin otherwise.
            case 61: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final CacheRecord contact2;
                    if ((contact2 = (CacheRecord) selectedEntry.data).isLarge()) {
                        this.host.openProfile(contact2.getCachedSize(), 4);
                        break;
                    }
                    this.host.openProfile(contact2.getUin(), 4);
                    return;
                }
                break;
            }
            case 84: {
                if (selectedEntry.data instanceof CacheRecord) {
                    this.host.historyView.showConversation((CacheRecord) selectedEntry.data);
                    return;
                }
                break;
            }
            case 89: {
                this.host.compose();
                return;
            }
            // 100 and 101 set the entry's recent flag to 1 and to 0.
            case 100: {
                if (selectedEntry.data instanceof RecentItem) {
                    DataStore.setRecentFlag((RecentItem) selectedEntry.data, (byte) 1);
                    return;
                }
                break;
            }
            case 101: {
                if (selectedEntry.data instanceof RecentItem) {
                    DataStore.setRecentFlag((RecentItem) selectedEntry.data, (byte) 0);
                    return;
                }
                break;
            }
            case 102: {
                if (selectedEntry.data instanceof RecentItem) {
                    this.host.groupScreen.openGroup((RecentItem) selectedEntry.data);
                    return;
                }
                break;
            }
            case 103: {
                if (selectedEntry.data instanceof RecentItem) {
                    this.host.removeRecent((RecentItem) selectedEntry.data);
                    return;
                }
                break;
            }
            case 104: {
                if (selectedEntry.data instanceof RecentItem) {
                    this.host.openGroup(((RecentItem) selectedEntry.data).getKey());
                    return;
                }
                break;
            }
            case 105: {
                if (selectedEntry.data instanceof RecentItem) {
                    final RecentItem group;
                    this.host.dialog.open("\u786e\u5b9a\u9000\u51fa\u7fa4\uff1a" + (group = (RecentItem) selectedEntry.data).getDisplayName() + "(" + group.getKey() + ")", Strings.get(0), Strings.get(2), 2, AppContext2.QUIT_GROUP, this, true);
                }
                break;
            }
            // 601 sends request 7 with the uin when connected; otherwise it only stores account 1
            // for the own id.
            case 601: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final ChatEntry entry2 = (CacheRecord) selectedEntry.data;
                    if (DataStore.isConnected()) {
                        this.host.getEngine().sendRequest(7, DataStore.getSelfId(), "uin=" + entry2.getUin());
                        break;
                    }
                    AppConfig.setAccount((byte) 1, DataStore.getSelfId());
                    return;
                }
                break;
            }
            // 1003 opens the action panel in mode 0 with slot 101 for type 9 contacts, and shows
            // the entry for the others.
            case 1003: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final CacheRecord contact3;
                    if ((contact3 = (CacheRecord) selectedEntry.data).getType() == 9) {
                                this.host.actionPanel.showItem(0, contact3, 101, "");
                        break;
                    }
                    this.host.showEntry(contact3);
                    return;
                }
                if (selectedEntry.data instanceof ChatSession) {
                    return;
                }
                break;
            }
            // 1004 needs no row. It creates a blank type 9 record for slot 101 when connected, and
            // otherwise stores account 2 for the own id.
            case 1004: {
                if (DataStore.isConnected()) {
                    final CacheRecord record = DataStore.createRecord(0L, "", "", (short) 9, 101);
                    this.host.actionPanel.showItem(0, record, 101, "");
                    return;
                }
                AppConfig.setAccount((byte) 2, DataStore.getSelfId());
                return;
            }
            case 1013: {
                if (selectedEntry != null && selectedEntry.type == 1) {
                    if (selectedEntry.data instanceof CacheRecord) {
                        final ChatEntry entry3 = (CacheRecord) selectedEntry.data;
                        this.host.showContact(entry3.getUin(), entry3.getType());
                        return;
                    }
                    if (selectedEntry.data instanceof ChatSession) {
                        this.onCommand(1040);
                        return;
                    }
                }
                break;
            }
            case 1016: {
                if (selectedEntry != null && selectedEntry.data instanceof CacheRecord) {
                    this.host.friendAdder.add(((CacheRecord) selectedEntry.data).getUin());
                    return;
                }
                break;
            }
            case 1028: {
                this.setShowHidden(true);
                return;
            }
            case 1029: {
                this.setShowHidden(false);
                return;
            }
            // 1040 is the main open action. Contacts go through openContact and recent entries
            // open a chat. Sessions log a timer mode for children of the -2 group other than its
            // last one; active sessions then open their next message by status, and inactive ones
            // open a peer chat, a pinned notice or store their avatar id.
            case 1040: {
                if (selectedEntry.data instanceof CacheRecord) {
                    this.openContact((CacheRecord) selectedEntry.data);
                    return;
                }
                if (selectedEntry.data instanceof RecentItem) {
                    this.host.messageScreen.addItem((RecentItem) selectedEntry.data);
                    return;
                }
                if (selectedEntry.data instanceof ChatSession) {
                    if (selectedEntry.parent != null) {
                        final Integer parentId;
                        try {
                            // Parent data that is not an Integer throws here; the stack trace is
                            // printed and the command is dropped.
                            parentId = (Integer) selectedEntry.parent.data;
                        }
                        catch (Exception ex2) {
                            ex2.printStackTrace();
                            return;
                        }
                        final int index;
                        if (parentId.intValue() == -2 && (index = selectedEntry.parent.children.indexOf(selectedEntry)) >= 0 && index < selectedEntry.parent.children.size() - 1) {
                            GameApp.timer.recordMode(AppConfig.getLong(9, index));
                            GameApp.timer.start();
                        }
                    }
                    final ChatSession serviceItem;
                    if ((serviceItem = (ChatSession) selectedEntry.data).isActive()) {
                        final RequestBase nextMessage;
                        if ((nextMessage = serviceItem.nextMessage(false)) == null) {
                            return;
                        }
                        // Each known message status opens its own viewer or panel; mail content
                        // that fails to parse shows nothing, and any other status goes to
                        // quickMenu.
                        if (nextMessage.getStatus() == 9) {
                            this.host.historyView.showMessage(nextMessage);
                        }
                        else if (nextMessage.getStatus() == 12) {
                            final MailDetailPage mail = new MailDetailPage(this.host);
                            if (mail.parseMailContent(nextMessage.getText())) {
                                this.host.gameCanvas.showScreen(mail, true);
                            }
                        }
                        else if (nextMessage.getStatus() == 10) {
                            Notifier.openUrl(nextMessage.getText());
                        }
                        else if (nextMessage.getStatus() == 11) {
                            Notifier.openUrl(nextMessage.getText());
                        }
                        else if (nextMessage.getStatus() == 14) {
                            this.host.showForm(nextMessage);
                        }
                        else if (nextMessage.getStatus() == 15) {
                            this.host.showNotice(nextMessage.getText(), 1);
                        }
                        else if (nextMessage.getStatus() == 19) {
                            this.host.actionPanel.showRequest(nextMessage);
                        }
                        else if (nextMessage.getStatus() == 20) {
                            this.host.actionPanel.showRequestDetail(nextMessage);
                        }
                        else if (nextMessage.getStatus() == 21) {
                            this.host.actionPanel.showRequestReply(nextMessage);
                        }
                        else {
                            this.host.quickMenu.open(nextMessage);
                        }
                        return;
                    }
                    final int avatarId;
                    if ((avatarId = serviceItem.getAvatarId()) == -1) {
                        this.host.historyView.showPeerChat(serviceItem);
                        return;
                    }
                    final RequestBase pinnedMessage;
                    if ((pinnedMessage = serviceItem.getPinnedMessage()) != null) {
                        this.host.showNotice(pinnedMessage.getText(), 1);
                        return;
                    }
                    // The avatar id is stored in config slot 9. For uin 9902 the buddy flag is
                    // also cleared.
                    AppConfig.setValue(9, avatarId);
                    if (serviceItem.getUin() == 9902L) {
                        DataStore.setBuddyFlag(0L);
                    }
                    return;
                }
                break;
            }
            // 1041 deletes the row. Under -4, the uin (parsed from the string id when the uin is
            // 0) is deleted from DataStore. Other contacts are deleted only when checkDelete
            // returns 0, which also drops the chat and moves the selection up one. Results 1 and
            // other values show one of two messages for 3000 ms.
            case 1041: {
                int intValue = -100;
                if (selectedEntry.parent != null) {
                    try {
                        intValue = (int) selectedEntry.parent.data;
                    }
                    catch (Exception ex) {}
                }
                if (intValue == -4) {
                    final ChatEntry entry5;
                    if ((entry5 = (ChatEntry) selectedEntry.data).getUin() == 0L) {
                        DataStore.deleteUin(Long.parseLong(entry5.getStringId()));
                    }
                    else {
                        DataStore.deleteUin(entry5.getUin());
                    }
                    selectedEntry.parent.children.removeElement(selectedEntry);
                    this.clampScroll();
                    return;
                }
                if (selectedEntry.data instanceof CacheRecord) {
                    final CacheRecord contact4;
                    final short result;
                    if ((result = DataStore.checkDelete(contact4 = (CacheRecord) selectedEntry.data)) == 0) {
                        this.host.messageScreen.removeChat(contact4);
                        selectedEntry.parent.children.removeElement(selectedEntry);
                        --this.selectedIndex;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = 0;
                        }
                    }
                    else if (result == 1) {
                        this.host.showMessage(Strings.get(108), 3000L);
                    }
                    else {
                        this.host.showMessage(Strings.get(109), 3000L);
                    }
                    return;
                }
                break;
            }
            case 1042: {
                this.host.dialog.open(Strings.get(558), Strings.get(0), Strings.get(2), 2, AppContext2.CLEAR_LIST, this, true);
                return;
            }
            case 1100: {
                this.host.recordScreen.onPromptDone();
                return;
            }
            // 1106 passes the contact's client type, uin and name to the record screen.
            case 1106: {
                final CacheRecord contact5;
                final byte kind = (contact5 = (CacheRecord) selectedEntry.data).getClientType();
                final long uin = contact5.getUin();
                final String name = contact5.getName();
                this.host.recordScreen.onRecordAction(kind, uin, name);
                return;
            }
            case 1503: {
                this.host.logout();
                return;
            }
            // 1504 opens a fixed forwarding URL that carries the own id and the contact's uin.
            case 1504: {
                if (selectedEntry.data instanceof CacheRecord) {
                    final ChatEntry entry6 = (CacheRecord) selectedEntry.data;
                    this.host.openUrl("http://forward.example:8080/forward.jsp?bid=729&sid=" + DataStore.getSelfId() + "&tuin=" + entry6.getUin() + "&g_f=12187", 1, true);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Resets the offset to 0 when fewer rows than visibleRows exist, and otherwise keeps the last
     * page full. Example: 12 rows, 10 visible, offset 5 gives 2. Exactly visibleRows rows leave
     * the offset as it is.
     */
    public final void clampScroll() {
        final int countNodes;
        if ((countNodes = this.countNodes()) <= this.visibleRows - 1) {
            this.scrollOffset = 0;
        }
        else if (this.scrollOffset + this.visibleRows > countNodes) {
            this.scrollOffset = countNodes - this.visibleRows;
        }
    }

    /**
     * The hidden-row rule changes which rows exist, so the list is rebuilt and the selection goes
     * back to the top.
     */
    private void setShowHidden(final boolean showHidden) {
        this.showHidden = showHidden;
        this.reloadList();
        this.setSelected(0);
    }

    /**
     * Fills the context menu for the selected row. Group headers get an empty menu. Children under
     * -4, other contact children and flat recent entries each get their own entries.
     */
    private void buildContextMenu() {
        this.selectedEntry = this.getNodeAt(this.selectedIndex);
        final MenuItem selectedEntry;
        if ((selectedEntry = this.selectedEntry) == null) {
            return;
        }
        this.contextMenu.clearItems();
        final int type;
        if ((type = selectedEntry.type) == 0) {
            return;
        }
        if (type == 1) {
            final short type2 = ((ChatEntry) this.selectedEntry.data).getType();
            int intValue = -100;
            if (this.selectedEntry.parent != null) {
                try {
                    intValue = (int) this.selectedEntry.parent.data;
                }
                catch (Exception ex2) {}
            }
            if (intValue == -4) {
                if (this.selectedEntry.data instanceof CacheRecord) {
                    this.contextMenu.addItem(new Tag(this.chatStatusText, 51, this, 0));
                    if (type2 != 9) {
                        this.contextMenu.addItem(new Tag(Strings.get(44), 1013, this, 0));
                        this.contextMenu.addItem(new Tag(Strings.get(702), 1504, this, 0));
                    }
                    if (type2 == 1) {
                        this.contextMenu.addItem(new Tag(Strings.get(171), 84, this, 0));
                    }
                }
                else if (this.selectedEntry.data instanceof RecentItem) {
                    this.contextMenu.addItem(new Tag(Strings.get(42), 103, this, 0));
                }
                this.contextMenu.addItem(new Tag(Strings.get(553), 1041, this, 0));
                this.contextMenu.addItem(new Tag(Strings.get(557), 1042, this, 0));
            }
            else if (this.selectedEntry.data instanceof CacheRecord) {
                // n counts the optional first entry added for payload bit 14, so the type-specific
                // entries inserted at n + 2 and n + 3 keep their places after the fixed ones.
                int n = 0;
                final CacheRecord contact;
                if ((contact = (CacheRecord) this.selectedEntry.data) != null && CacheRecord.hasBit(contact.payload, (byte) 14)) {
                    this.contextMenu.addItem(new Tag(this.chatStatusText, 51, this, 0));
                    n++;
                }
                this.contextMenu.addItem(new Tag(Strings.get(44), 1013, this, 0));
                this.contextMenu.addItem(new Tag(Strings.get(702), 1504, this, 0));
                this.contextMenu.addItem(new Tag(Strings.get(371), 61, this, 0));
                switch (type2) {
                    case 1: {
                        this.contextMenu.addItem(new Tag(Strings.get(171), 84, this, 0), n + 2);
                        final String account;
                        if ((account = AppConfig.getAccount((byte) 1)) != null && account.length() > 0) {
                            this.contextMenu.addItem(new Tag(account, 601, this, 0), n + 3);
                        }
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 10: {
                        this.contextMenu.addItem(new Tag(Strings.get(90), 1016, this, 0));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        else if (type == 2) {
            // Flat entries offer 100 or 101 depending on their online state, with the quit entry
            // last. That entry is built with final argument 2 instead of 0 when the group's owner
            // uin equals the own id.
            if (this.selectedEntry.data instanceof RecentItem) {
                if (((RecentItem) this.selectedEntry.data).getOnlineState() == 0) {
                    this.contextMenu.addItem(new Tag(Strings.get(118), 100, this, 0));
                }
                else {
                    this.contextMenu.addItem(new Tag(Strings.get(119), 101, this, 0));
                }
                this.contextMenu.addItem(new Tag(Strings.get(42), 103, this, 0));
                this.contextMenu.addItem(new Tag(Strings.get(43), 102, this, 0));
                this.contextMenu.addItem(new Tag(Strings.get(651), 104, this, 0));
                if (((RecentItem) this.selectedEntry.data).getOwnerUin() != DataStore.getSelfId()) {
                    this.contextMenu.addItem(new Tag(Strings.get(649), 105, this, 0));
                    return;
                }
                this.contextMenu.addItem(new Tag(Strings.get(649), 105, this, 2));
            }
        }
    }

    /**
     * Rebuilds the primary menu from a base list. Entries for the selected row are then inserted
     * at fixed positions, so the insert indices depend on the base list built above. Entries 15
     * and 17 go to the host; the others come back to onCommand.
     */
    private void buildPrimaryMenu() {
        this.selectedEntry = this.getNodeAt(this.selectedIndex);
        this.primaryMenu.clearItems();
        if (this.listMode == 2) {
            this.primaryMenu.addItem(new Tag(Strings.get(656), 89, this, 0));
        }
        else {
            this.primaryMenu.addItem(new Tag(Strings.get(94), 13, this, 1));
        }
        if (this.listMode == 2) {
            this.primaryMenu.addItem(new Tag(Strings.get(683), 1503, this, 0));
        }
        this.primaryMenu.addItem(new Tag(Strings.get(111), 11, this, 1));
        this.primaryMenu.addItem(new Tag(Strings.get(112), 14, this, 1));
        this.primaryMenu.addItem(new Tag(Strings.get(113), 15, this.host, 0));
        this.primaryMenu.addItem(new Tag(Strings.get(114), 16, this, 1));
        this.primaryMenu.addItem(new Tag(this.dismissText, 17, this.host, 0));
        // With no row selected, mode 2 inserts 100, 103 and 102; the other modes insert 9, 11 and
        // 12.
        if (this.selectedEntry == null) {
            if (this.listMode == 2) {
                this.primaryMenu.addItem(new Tag(Strings.get(118), 100, this, 2), 0);
                this.primaryMenu.addItem(new Tag(Strings.get(42), 103, this, 2), 1);
                this.primaryMenu.addItem(new Tag(Strings.get(43), 102, this, 2), 3);
                return;
            }
            this.primaryMenu.addItem(new Tag(Strings.get(159), 9, this, 2), 0);
            this.primaryMenu.addItem(new Tag(Strings.get(551), 11, this, 3), 2);
            this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 2), 3);
        }
        else if (this.selectedEntry.type == 0) {
            if (this.selectedEntry.selected) {
                this.primaryMenu.addItem(new Tag(Strings.get(555), 19, this, 0), 0);
            }
            else {
                this.primaryMenu.addItem(new Tag(Strings.get(554), 18, this, 0), 0);
            }
            this.primaryMenu.addItem(new Tag(Strings.get(551), 1039, this, 1), 2);
            this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 1), 3);
        }
        else {
            this.primaryMenu.addItem(new Tag(Strings.get(551), 1039, this, 1), 1);
            int intValue = -100;
            if (this.selectedEntry.parent != null) {
                try {
                    intValue = (int) this.selectedEntry.parent.data;
                }
                catch (Exception ex) {}
            }
            // Contacts in the -1 group get 1040 when active and the submenu 9 otherwise, plus 12
            // at position 3.
            if (intValue == -1 && this.selectedEntry.data instanceof CacheRecord) {
                if (((ChatEntry) this.selectedEntry.data).isActive()) {
                    this.primaryMenu.addItem(new Tag(Strings.get(187), 1040, this, 0), 0);
                }
                else {
                    this.primaryMenu.addItem(new Tag(Strings.get(159), 9, this, 1), 0);
                }
                this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 2), 3);
                return;
            }
            if (this.selectedEntry.data instanceof CacheRecord) {
                final short type;
                if ((type = ((ChatEntry) this.selectedEntry.data).getType()) == 4) {
                    this.primaryMenu.addItem(new Tag(Strings.get(159), 9, this, 3), 0);
                }
                else if (type == 3) {
                    this.primaryMenu.addItem(new Tag(Strings.get(159), 9, this, 3), 0);
                }
                else if (((ChatEntry) this.selectedEntry.data).isActive()) {
                    this.primaryMenu.addItem(new Tag(this.sendLabel, 1040, this, 0), 0);
                }
                else {
                    this.primaryMenu.addItem(new Tag(Strings.get(159), 9, this, 1), 0);
                }
                if (type == 9 || type == 3) {
                    this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 2), 3);
                }
                else {
                    this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 1), 3);
                }
            }
            else if (this.selectedEntry.data instanceof ChatSession) {
                if (!((ChatSession) this.selectedEntry.data).isActive()) {
                    this.primaryMenu.addItem(new Tag(this.joinLabel, 1040, this, 0), 0);
                }
                else {
                    this.primaryMenu.addItem(new Tag(this.sendLabel, 1040, this, 0), 0);
                }
                this.primaryMenu.addItem(new Tag(Strings.get(331), 12, this, 2), 3);
            }
            else if (this.selectedEntry.data instanceof RecentItem) {
                // Recent entries drop the 1039 submenu inserted above.
                this.primaryMenu.removeItem(1039);
            }
        }
    }

    /**
     * Fills the secondary menu for submenu id n. Ids 11, 13, 14, 1039 and 16 are passed to
     * host.showMenu, 9 offers three open actions, and 12 offers status, hidden-row toggling and
     * per-type contact actions.
     */
    private void buildSecondaryMenu(final int n) {
        final MenuItem selectedItem = this.getNodeAt(this.selectedIndex);
        this.secondaryMenu.clearItems();
        switch (n) {
            case 9: {
                // The three flags start at 2 and are lowered to 0 per row kind; they go to the
                // 1040, 1003 and 1004 entries in that order.
                int n2 = 2;
                int n3 = 2;
                int n4 = 2;
                if (selectedItem != null && selectedItem.type != 0) {
                    int intValue = -100;
                    if (selectedItem.parent != null) {
                        try {
                            intValue = (int) selectedItem.parent.data;
                        }
                        catch (Exception ex) {}
                    }
                    final ChatEntry entry = (ChatEntry) selectedItem.data;
                    if (intValue == -1) {
                        if (entry instanceof RecentItem) {
                            n2 = 0;
                            n3 = 2;
                            n4 = 2;
                        }
                        else if (entry instanceof CacheRecord) {
                            final CacheRecord contact = (CacheRecord) entry;
                            final long size = contact.size;
                            // A contact keeps flag 2 on its 1003 entry only when size bits 0x20
                            // and 0x40 are both clear, it has no duration and its level is not 0.
                            // Outside the -1 group, type 9 contacts also get 0 on 1003 and 2 on
                            // 1040.
                            if ((size & 0x20L) == 0x0L && (size & 0x40L) == 0x0L) {
                                if (!contact.hasDuration() && contact.getLevel() != 0) {
                                    n3 = 2;
                                }
                                else {
                                    n3 = 0;
                                }
                            }
                            else {
                                n3 = 0;
                            }
                            n2 = 0;
                            n4 = 0;
                        }
                    }
                    else if (entry instanceof CacheRecord) {
                        final CacheRecord contact2 = (CacheRecord) entry;
                        final long size2 = contact2.size;
                        if ((size2 & 0x20L) == 0x0L && (size2 & 0x40L) == 0x0L) {
                            if (!contact2.hasDuration() && contact2.getLevel() != 0 && contact2.getType() != 9) {
                                n3 = 2;
                            }
                            else {
                                n3 = 0;
                            }
                        }
                        else {
                            n3 = 0;
                        }
                        if (contact2.getType() != 9) {
                            n2 = 0;
                        }
                        else {
                            n2 = 2;
                        }
                        n4 = 0;
                    }
                }
                this.secondaryMenu.addItem(new Tag(Strings.get(561), 1040, this, n2));
                this.secondaryMenu.addItem(new Tag(Strings.get(177), 1003, this, n3));
                this.secondaryMenu.addItem(new Tag(Strings.get(178), 1004, this, n4));
                break;
            }
            case 11:
            case 13:
            case 14:
            case 1039: {
                this.host.showMenu(this.secondaryMenu, n, false);
                return;
            }
            case 12: {
                this.secondaryMenu.addItem(new Tag(Strings.get(117), 23, this, 0));
                if (this.showHidden) {
                    this.secondaryMenu.addItem(new Tag(Strings.get(484), 1029, this, 0));
                }
                else {
                    this.secondaryMenu.addItem(new Tag(Strings.get(483), 1028, this, 0));
                }
                if (selectedItem != null && selectedItem.type != 0) {
                    if (selectedItem.data instanceof CacheRecord) {
                        final short type;
                        if ((type = ((ChatEntry) selectedItem.data).getType()) == 4) {
                            this.secondaryMenu.addItem(new Tag(Strings.get(90), 1016, this, 0), 1);
                            this.secondaryMenu.addItem(new Tag(Strings.get(553), 1041, this, 0), 2);
                        }
                        else if (type == 2) {
                            this.secondaryMenu.addItem(new Tag(Strings.get(90), 1016, this, 0), 1);
                            this.secondaryMenu.addItem(new Tag(Strings.get(553), 1041, this, 0), 2);
                            this.secondaryMenu.addItem(new Tag(Strings.get(46), 27, this, 0), 3);
                        }
                        else if (type == 1) {
                            this.secondaryMenu.addItem(new Tag(Strings.get(101), 52, this, 0), 1);
                            this.secondaryMenu.addItem(new Tag(Strings.get(45), 26, this, 0), 2);
                            this.secondaryMenu.addItem(new Tag(Strings.get(46), 27, this, 0), 3);
                            final int[] groupIds;
                            // The 1106 entry gets flag 0 only when DataStore has group ids and the
                            // row is not under the -4 group.
                            if ((groupIds = DataStore.getGroupIds()) != null && groupIds.length != 0 && (selectedItem.parent == null || (int) selectedItem.parent.data != -4)) {
                                this.secondaryMenu.addItem(new Tag(Strings.get(591), 1106, this, 0), 4);
                            }
                            else {
                                this.secondaryMenu.addItem(new Tag(Strings.get(591), 1106, this, 2), 4);
                            }
                        }
                        else if (type == 10) {
                            this.secondaryMenu.addItem(new Tag(Strings.get(101), 52, this, 2), 1);
                            this.secondaryMenu.addItem(new Tag(Strings.get(670), 26, this, 0), 2);
                            this.secondaryMenu.addItem(new Tag(Strings.get(46), 27, this, 0), 3);
                            this.secondaryMenu.addItem(new Tag(Strings.get(90), 1016, this, 0), 4);
                        }
                        else {
                            this.secondaryMenu.addItem(new Tag(Strings.get(90), 1016, this, 0), 1);
                            this.secondaryMenu.addItem(new Tag(Strings.get(553), 1041, this, 0), 2);
                        }
                        return;
                    }
                    this.secondaryMenu.addItem(new Tag(Strings.get(101), 52, this, 2), 1);
                    this.secondaryMenu.addItem(new Tag(Strings.get(45), 26, this, 2), 2);
                    this.secondaryMenu.addItem(new Tag(Strings.get(46), 27, this, 2), 3);
                    return;
                }
                this.secondaryMenu.addItem(new Tag(Strings.get(101), 52, this, 2), 1);
                this.secondaryMenu.addItem(new Tag(Strings.get(45), 26, this, 2), 2);
                this.secondaryMenu.addItem(new Tag(Strings.get(46), 27, this, 2), 3);
                this.secondaryMenu.addItem(new Tag(Strings.get(591), 1106, this, 2), 4);
                return;
            }
            case 16: {
                this.host.showMenu(this.secondaryMenu, 1036, false);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * True while any of the four menus is open or Flags.defaultValueIsSet reports true.
     */
    public final boolean hasTabsAndTips() {
        return this.primaryMenu.isOpen() || this.secondaryMenu.isOpen() || Flags.defaultValueIsSet() || this.contextMenu.isOpen() || this.dialogMenu.isOpen();
    }

    public final void onFire(final Object o) {
        this.onLeftSoftKey(o);
    }

    /**
     * Acts on the dialog that was answered, found by the id the host dialog returns. The dialog is
     * hidden at the end for every id; the status prompt hides it first, because startReload
     * follows.
     */
    public final void onLeftSoftKey(final Object o) {
        final int result;
        if ((result = this.host.dialog.getResult()) == AppContext2.STATUS_PROMPT) {
            // 刷新列表: the list is fetched anew over a new login; startReload opens its own notice.
            this.host.dialog.hide();
            this.host.startReload();
            return;
        }
        if (result == AppContext2.DELETE_CONTACT) {
            // Deletion goes through DataStore.checkDelete. Only a result of 0 removes the chat and
            // the row; 1 and other results show one of two messages.
            if (this.selectedEntry != null && this.selectedEntry.type == 1 && this.selectedEntry.data instanceof CacheRecord) {
                final short i;
                if ((i = DataStore.checkDelete((CacheRecord) this.selectedEntry.data)) == 0) {
                    this.host.messageScreen.removeChat((CacheRecord) this.selectedEntry.data);
                    this.selectedEntry.parent.children.removeElement(this.selectedEntry);
                    this.clampScroll();
                }
                else if (i == 1) {
                    this.host.showMessage(Strings.get(108), 3000L);
                }
                else {
                    this.host.showMessage(Strings.get(109), 3000L);
                }
            }
        }
        else if (result == AppContext2.BLOCK_CONTACT) {
            // The contact is passed to markRemoved, the group screen is told, and the chat and row
            // are removed before the message is shown.
            if (this.selectedEntry != null && this.selectedEntry.type == 1 && this.selectedEntry.data instanceof CacheRecord) {
                DataStore.markRemoved((CacheRecord) this.selectedEntry.data);
                this.host.groupScreen.onLeave();
                this.host.messageScreen.removeChat((CacheRecord) this.selectedEntry.data);
                this.selectedEntry.parent.children.removeElement(this.selectedEntry);
                this.host.showMessage(Strings.get(107), 3000L);
            }
        }
        else if (result == AppContext2.CLEAR_LIST) {
            // Only the first group with id -4 is emptied, and the selection returns to the top
            // before DataStore.clearGroups runs.
            for (int j = 0; j < super.nodes.size(); ++j) {
                final MenuItem menuItem;
                if ((menuItem = (MenuItem) super.nodes.elementAt(j)).type == 0) {
                    try {
                        if ((int) menuItem.data == -4) {
                            menuItem.children.removeAllElements();
                            this.selectedIndex = 0;
                            this.scrollOffset = 0;
                            break;
                        }
                    }
                    catch (Exception ex) {}
                }
            }
            DataStore.clearGroups();
        }
        else if (result == AppContext2.sInstance) {
            this.host.messageScreen.removeChat((ChatEntry) this.getNodeAt(this.selectedIndex).data);
        }
        else if (result == AppContext2.QUIT_GROUP) {
            final MenuItem selectedEntry;
            if ((selectedEntry = this.selectedEntry).data instanceof RecentItem) {
                DataStore.dismissGroup(((RecentItem) selectedEntry.data).getUin());
            }
        }
        this.host.dialog.hide();
    }

    /**
     * The right soft key dismisses any of these dialogs without acting on it.
     */
    public final void onRightSoftKey(final Object o) {
        this.host.dialog.hide();
    }

    /**
     * Mode 0: fills the first -1 group with one row per message-screen item and writes
     * "(shown/total)" at its index in itemCounts. Recent entries and contacts whose level is not
     * 20 count as shown.
     */
    private void updateGroupCounts() {
        if (this.listMode != 0) {
            return;
        }
        for (int i = 0; i < super.nodes.size(); ++i) {
            final MenuItem menuItem;
            if ((menuItem = (MenuItem) super.nodes.elementAt(i)).data instanceof Integer && (int) menuItem.data == -1) {
                menuItem.children.removeAllElements();
                final int countEntries = this.host.messageScreen.getItemCount();
                int n = 0;
                for (int j = 0; j < countEntries; ++j) {
                    final ChatEntry entry;
                    menuItem.children.addElement(MenuItem.create(null, null, entry = this.host.messageScreen.getItems()[j], menuItem));
                    if (entry instanceof RecentItem) {
                        ++n;
                    }
                    else if (entry instanceof CacheRecord && ((CacheRecord) entry).getLevel() != 20) {
                        ++n;
                    }
                }
                this.itemCounts[i] = "(" + n + "/" + countEntries + ")";
                return;
            }
        }
    }

    /**
     * Selects the remembered row again by matching its data against the top-level nodes; their
     * index equals the flat index in mode 2, where every row is flat. The entry is cleared and a
     * repaint is requested even when no match is found.
     */
    public final void onShowTip() {
        if (this.pendingEntry != null) {
            for (int i = 0; i < super.nodes.size(); ++i) {
                if (this.pendingEntry.data.equals(((MenuItem) super.nodes.elementAt(i)).data)) {
                    this.setSelected(i);
                    break;
                }
            }
            this.pendingEntry = null;
        }
        this.host.gameCanvas.requestRepaint();
    }

    /**
     * Keeps one PendingEntry per screen slot. The same row only updates its selected flag; a
     * different row in that slot is replaced. Example: after scrolling, slot 3 holding A now shows
     * B, so A's entry is dropped and one for B is added.
     */
    private void queueTip(final MenuItem menuItem, final int n, final boolean b) {
        PendingEntry item = null;
        for (int i = 0; i < this.pendingItems.size(); ++i) {
            final PendingEntry pendingEntry;
            if ((pendingEntry = (PendingEntry) this.pendingItems.elementAt(i)).index == n) {
                item = pendingEntry;
                if (!item.entry.equals(menuItem)) {
                    item = null;
                    this.pendingItems.removeElementAt(i);
                }
                break;
            }
        }
        if (item == null) {
            final PendingEntry pendingEntry2 = new PendingEntry(this, menuItem, n, b);
            this.pendingItems.addElement(pendingEntry2);
            return;
        }
        item.enabled = b;
    }

    /**
     * Clears one row slot to the background and clips drawing to it. The clip starts one pixel
     * below the row top and spans rowHeight - 2 pixels, so separators survive. At the bottom edge
     * the height shrinks to what is left; with y 187 and 18 px rows on a 200 px canvas it becomes
     * 13.
     */
    private void setClipRow(final Graphics graphics, final int n) {
        int n2 = this.itemHeight + n * this.rowHeight;
        int n3 = this.rowHeight - 2;
        if (this.listMode == 1) {
            n2 += this.tabHeight;
        }
        if (n2 + this.rowHeight - 1 > this.canvasHeight) {
            n3 = this.canvasHeight - n2;
        }
        graphics.setColor(MainScreen.colors.bgColor);
        graphics.setClip(graphics.getClipX(), n2 + 1, graphics.getClipWidth(), n3);
        graphics.fillRect(0, n2, this.canvasWidth - MainScreen.barWidth, n3);
    }
}
