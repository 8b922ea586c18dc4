/*
 * Draws a chat screen with a 48-pixel header, a 3-pixel divider and a content area below them. It
 * routes keys, pointer events and session callbacks between its views and the shared AppContext
 * host. The header shows an avatar, a clock, a battery, the session name and a wrapping strip of
 * up to three view icons between two arrows; the selected icon is drawn wide with its name.
 * paintContent records the hit rectangles of the header, arrows and icons, and onPointerPressed
 * reads them, so a tap can only hit what the last paint placed. Selection moves through
 * selectNext, selectPrevious and selectItem, which keep firstIndex wrapping modulo the item count.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.kqq2006.AppInfo;
import com.tencent.kqq2006.stats.StatsReporter;

public final class ChatScreen extends ListScreen implements ChatCallback, DialogListener, InputHandler, ChatKeyListener, StatusListener {
    /**
     * Number of icons the header strip shows at once. It is set to 3 at class load and capped by
     * the item count wherever it is used.
     */
    private static int visibleCount;
    /**
     * Pixel width of the sample "00:00" in the main font, reserved for the clock when the session
     * name is clipped.
     */
    private static int timeWidth;
    private static final int nameWidth;
    /**
     * Width of the name text inside the selected icon: itemWidth minus 9 and the 18-pixel head.
     */
    private static int textWidth;
    /**
     * Width of the selected icon cell in the strip. Unselected icons take 18 pixels each.
     */
    private static int itemWidth;
    public static final int CMD_SEND;
    public static final int CMD_BACK;
    public static final int CMD_MENU;
    public static final int CMD_OK;
    public static final int ACTION_CANCEL;
    /**
     * Status text that showStatus uses for status 7, read once from UiStrings at class load.
     */
    private static final String defaultText;
    /**
     * Item index painted at the left end of the strip. It is always taken modulo itemCount, so the
     * strip wraps around.
     */
    private int firstIndex = 0;
    private AppContext host;
    /**
     * Font height used to centre text vertically in the top 24-pixel row, as (24 - timeHeight) /
     * 2.
     */
    private int timeHeight = TextUtil.font.getHeight();
    /**
     * Content clip size, refreshed by updateSize: the full width, and the height minus the
     * 51-pixel header block and the bottom bar.
     */
    private int clipWidth;
    private int clipHeight;
    private ItemListView chatList;
    /**
     * Group session set by enter. updateChatList ignores updates while it is null, and action 300
     * clears it.
     */
    private GroupMessage session;
    private PopupMenu menu;
    /**
     * paused and pendingRefresh decide which rebuild onResume performs; reloadScreen and reopen
     * clear both.
     */
    public boolean paused;
    public boolean pendingRefresh;
    private byte avatarType;
    /**
     * Built by setAvatar. alternateAvatar is made from the same bytes after
     * AvatarSource.decodeAvatar and is drawn when the session status is 20.
     */
    private Image avatarImage;
    private Image alternateAvatar;
    /**
     * One row of gradient pixels built by buildGradient and drawn above the selected icon. While
     * it is null, that row is skipped.
     */
    private static int[] pixelBuffer;
    private String statusText;
    /**
     * Popup registered by setMenuItem. While it is visible, paintContent paints it above the
     * content.
     */
    private PopupMenu popupMenu;
    private Rect[] itemRects;
    /**
     * headerRect covers the whole 48-pixel header and arrowRects the two arrow tap zones. They are
     * only set while the header is painted, so they stay empty until then.
     */
    private Rect headerRect;
    private Rect[] arrowRects;

    public ChatScreen(Navigator owner, AppContext host) {
        super(owner);
        TextUtil.smallFont.getHeight();
        this.paused = false;
        this.pendingRefresh = false;
        this.avatarType = 0;
        this.avatarImage = null;
        this.alternateAvatar = null;
        this.statusText = null;
        this.popupMenu = null;
        // Hit rectangles are stored by item index, so painting needs an item count of at most 7.
        // Pointer handling tests only indices below itemRects.length, which is 7.
        this.itemRects = new Rect[]{new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect(), new Rect()};
        this.headerRect = new Rect();
        this.arrowRects = new Rect[]{new Rect(), new Rect()};
        this.host = host;
        this.setCircular(true);
        // Sizes the content clip from the bounds the superclass received.
        this.updateSize();
    }

    public final void updateSize() {
        this.clipWidth = this.bounds.width;
        // The 51 is the 48-pixel header plus the 3-pixel divider painted in paintContent, so
        // content is never drawn under them.
        this.clipHeight = this.bounds.height - 51 - AppContext.bottomBarHeight;
    }

    public final void setAvatar(byte avatarType, byte[] avatarData, String text) {
        loaded: {
            // Only arrays longer than 4 bytes are decoded; shorter or null data leaves both images
            // null.
            if (avatarData != null && avatarData.length > 4) {
                try {
                    // decodeAvatar works on this copy, so the caller's array is never passed to
                    // it.
                    byte[] data = new byte[avatarData.length];
                    System.arraycopy(avatarData, 0, data, 0, data.length);
                    this.avatarImage = Image.createImage(data, 0, data.length);
                    AvatarSource.decodeAvatar(data);
                    this.alternateAvatar = Image.createImage(data, 0, data.length);
                    // The labelled break skips the reset below. An exception from either
                    // createImage or decodeAvatar falls through and clears both images, even if
                    // avatarImage was already built.
                    break loaded;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.avatarImage = null;
            this.alternateAvatar = null;
        }
        // The type and text are stored whether or not decoding succeeded.
        this.avatarType = avatarType;
        this.statusText = text;
    }

    public final void setActive(boolean b) {
        super.setActive(b);
        // go(102) runs only when the current view is already in the host history.
        if (this.host.history().contains(this.currentView())) {
            this.host.history().go(102);
        }
    }

    public final void onSizeChanged(int x, int y, int width, int height) {
        super.onSizeChanged(x, y, width, height);
        // The current view re-lays out after the base class has taken the new size.
        this.currentView().layout();
    }

    protected final void paintContent(Graphics g) {
        ChatView profile;
        // With no current view, only the soft-key menu block at the end can draw.
        if ((profile = this.currentView()) != null) {
            // The view paints with its origin 51 pixels down, clipped to clipWidth by clipHeight.
            // The translation is undone and the clip widened to the full bounds before the header
            // is drawn.
            g.translate(this.bounds.x, 51);
            g.setClip(0, 0, this.clipWidth, this.clipHeight);
            profile.paint(g);
            g.translate(-this.bounds.x, -51);
            g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            // The header is drawn in every multi-view state, and for a single view only when that
            // view has a bar.
            if (profile.hasBar() && profile.isSingle() || !profile.isSingle()) {
                g.setColor(AppContext.theme.headerColor);
                g.fillRect(0, 0, this.bounds.width, 48);
                this.headerRect.x = 0;
                this.headerRect.y = 0;
                this.headerRect.width = this.bounds.width;
                this.headerRect.height = 48;
                // Header background: a 13-pixel gradient band at the top, a solid body colour from
                // y 13 to 48, then a 41-pixel frame around the avatar.
                GraphicsUtil.fillGradient(0, 1, this.bounds.width, 13, 
                    AppContext.theme.headerLight, 
                    AppContext.theme.headerDark, 1, false, g);
                g.setColor(AppContext.theme.bodyColor);
                g.fillRect(0, 13, this.bounds.width, 35);
                g.setColor(AppContext.theme.borderColor);
                g.drawRect(3, 3, 41, 41);
                short status = this.host.session.status();
                // With no decoded avatar a default face image is drawn; otherwise status 20 picks
                // the alternate image. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                if (this.avatarImage == null) {
                    Graphics g2 = g;
                    int anchor = 20;
                    int imageX = 4;
                    int imageY = 4;
                    g2.drawImage(ImageLoader.load("/unknowface.png"), 4, 4, 20);
                } else if (status == 20) {
                    g.drawImage(this.alternateAvatar, 4, 4, 20);
                } else {
                    g.drawImage(this.avatarImage, 4, 4, 20);
                }
                // Statuses 30 and 40 overlay a different 16 by 16 cell of the system icon sheet
                // (source x 112 or 96) at the avatar's lower right.
                if (status == 30) {
                    AvatarSource.painSubHead(ImageLoader.load("/sysico.png"), 28, 28, 112, 0, 16, 16, 20, g);
                } else if (status == 40) {
                    AvatarSource.painSubHead(ImageLoader.load("/sysico.png"), 28, 28, 96, 0, 16, 16, 20, g);
                }
                // With a text box the arrows are wider: offsetX is 10 instead of 2, and each arrow
                // gains three more columns.
                final int offsetX = (AppInfo.useTextBox ? 10 : 2);
                g.setColor(AppInfo.useTextBox ? AppContext.theme.accentColor : AppContext.theme.lineColor);
                // The left arrow is built from columns 1, 3 and 5 pixels tall (then 7, 9 and 11)
                // centred on y 36, so its tip points left at leftArrowX. That is x 50 when offsetX
                // is 2 and x 56 when it is 10.
                final int leftArrowX = offsetX + 48 - (AppInfo.useTextBox ? 2 : 0);
                g.drawLine(leftArrowX, 36, leftArrowX, 36);
                g.drawLine(leftArrowX + 1, 35, leftArrowX + 1, 37);
                g.drawLine(leftArrowX + 2, 34, leftArrowX + 2, 38);
                if (AppInfo.useTextBox) {
                    g.drawLine(leftArrowX + 3, 33, leftArrowX + 3, 39);
                    g.drawLine(leftArrowX + 4, 32, leftArrowX + 4, 40);
                    g.drawLine(leftArrowX + 5, 31, leftArrowX + 5, 41);
                }
                // The tap zone is 2 * offsetX + 2 wide and starts offsetX + 2 left of the tip. For
                // offsetX 2 it covers x 46 to 51; for offsetX 10 it covers x 44 to 65.
                this.arrowRects[0].x = leftArrowX - offsetX - 2;
                this.arrowRects[0].y = 9;
                this.arrowRects[0].width = (offsetX << 1) + 2;
                this.arrowRects[0].height = 39;
                // The right arrow mirrors the left one. Its tap zone runs from offsetX + 2 left of
                // the tip to 2 pixels past the screen edge.
                final int rightArrowX = this.bounds.width - offsetX - 1 + (AppInfo.useTextBox ? 2 : 0);
                g.drawLine(rightArrowX, 36, rightArrowX, 36);
                g.drawLine(rightArrowX - 1, 35, rightArrowX - 1, 37);
                g.drawLine(rightArrowX - 2, 34, rightArrowX - 2, 38);
                if (AppInfo.useTextBox) {
                    g.drawLine(rightArrowX - 3, 33, rightArrowX - 3, 39);
                    g.drawLine(rightArrowX - 4, 32, rightArrowX - 4, 40);
                    g.drawLine(rightArrowX - 5, 31, rightArrowX - 5, 41);
                }
                this.arrowRects[1].x = rightArrowX - offsetX - 2;
                this.arrowRects[1].y = 9;
                this.arrowRects[1].width = this.bounds.width - this.arrowRects[1].x + 2;
                this.arrowRects[1].height = 39;
                // Right-hand status icons are placed 16 plus offsetX in from the edge, and 24
                // pixels further in when AppInfo.getFlags() returns 2.
                final int iconX = this.bounds.width - 16 - offsetX - (AppInfo.getFlags() == 2 ? 24 : 0);
                // When connected with a session, the energy icon sits at iconX and the battery
                // moves left by the icon's width plus 3; otherwise the battery takes iconX.
                if (DataManager.isConnected() && DataManager.hasSession()) {
                    g.drawImage(ImageLoader.load("/energy.png"), iconX, (24 - ImageLoader.load("/energy.png").getHeight()) / 2, 20);
                    this.host.drawBattery(iconX - 3 - ImageLoader.load("/energy.png").getWidth(), 4, 20, g);
                } else {
                    this.host.drawBattery(iconX, 4, 20, g);
                }
                g.setColor(AppContext.theme.textColor);
                g.setFont(TextUtil.font);
                // The clock is right-aligned (anchor 24, Graphics.TOP | Graphics.RIGHT) 6 pixels
                // left of the battery position chosen above.
                final String formatTime = AvatarSource.formatTime(System.currentTimeMillis());
                if (DataManager.isConnected() && DataManager.hasSession()) {
                    TextUtil.drawString(formatTime, iconX - 6 - 3 - ImageLoader.load("/energy.png").getWidth(), (24 - this.timeHeight) / 2, 24, g);
                } else {
                    TextUtil.drawString(formatTime, iconX - 6, (24 - this.timeHeight) / 2, 24, g);
                }
                // The name comes from DataManager when a session exists, else from the text given
                // to setAvatar. A null or empty name is not drawn.
                String sessionName = null;
                if (DataManager.hasSession()) {
                    sessionName = DataManager.getSessionName();
                } else {
                    sessionName = this.statusText;
                }
                if (sessionName != null && sessionName.length() > 0) {
                    final int clipX = g.getClipX();
                    final int clipY = g.getClipY();
                    final int clipWidth = g.getClipWidth();
                    final int clipHeight = g.getClipHeight();
                    // The name is clipped to end before the clock width and the icons. The
                    // previous clip is then restored so later drawing is not cut off.
                    if (DataManager.hasSession() && DataManager.isConnected()) {
                        g.setClip(0, clipY, iconX - 6 - ChatScreen.timeWidth - 3 - ImageLoader.load("/energy.png").getWidth(), clipHeight);
                    } else {
                        g.setClip(0, clipY, iconX - 6 - ChatScreen.timeWidth - 3, clipHeight);
                    }
                    TextUtil.drawString(sessionName, leftArrowX, (24 - this.timeHeight) / 2, 20, g);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                // The 3-pixel divider at y 48 closes the 51-pixel block that content is offset by.
                g.setColor(AppContext.theme.dividerColor);
                g.fillRect(0, 48, this.bounds.width, 3);
                // Worked strip layout for width 240 and offsetX 2: startX = 48 + 4 + 3 = 55 and
                // availableWidth = 240 - 55 - 4 - 3 - 1 = 177.
                final int startX = 48 + (offsetX << 1) + 3;
                final int availableWidth = this.bounds.width - startX - (offsetX << 1) - 3 - 1;
                final int itemCount = this.itemCount();
                final int shown = Math.min(itemCount, ChatScreen.visibleCount);
                // The gap lets the wide selected cell plus shown - 1 heads of 18 pixels fill the
                // width. With itemWidth 74 and 3 shown, (177 - 74 - 36) / 2 = 33. A single icon
                // gets no gap.
                final int spacing = (shown > 1) ? ((availableWidth - ChatScreen.itemWidth - (shown - 1) * 18) / (shown - 1)) : 0;
                // Walks shown consecutive indices from firstIndex, wrapping with % itemCount so
                // items past the end appear again; position advances by each cell drawn.
                for (int index = this.firstIndex, end = shown + this.firstIndex, position = startX; index < end; ++index) {
                    final int itemIndex = index % itemCount;
                    ChatView view;
                    if ((view = this.viewAt(itemIndex)) != null) {
                        // The selected item gets a gradient cell with its hit rect, the buffered
                        // highlight row one pixel above, its head, and its name. The name is
                        // centred (anchor 17, TOP | HCENTER) within textWidth beside the head.
                        if (itemIndex == this.selectedIndex()) {
                            GraphicsUtil.fillGradient(position, 25, ChatScreen.itemWidth, 23, 
                                AppContext.theme.selectedBg, 
                                AppContext.theme.selectedBorder, 1, false, g);
                            this.itemRects[itemIndex].x = position;
                            this.itemRects[itemIndex].y = 25;
                            this.itemRects[itemIndex].width = ChatScreen.itemWidth;
                            this.itemRects[itemIndex].height = 23;
                            if (ChatScreen.pixelBuffer != null) {
                                g.drawRGB(ChatScreen.pixelBuffer, 0, ChatScreen.itemWidth - 2, position + 1, 24, ChatScreen.itemWidth - 2, 1, false);
                            }
                            AvatarDrawer.plotHead(view.avatar, false, position + 3, 27, 20, g);
                            final int clipX = g.getClipX();
                            final int clipY = g.getClipY();
                            final int clipWidth = g.getClipWidth();
                            final int clipHeight = g.getClipHeight();
                            final int textX = position + 6 + 18;
                            // The clip keeps long names inside the cell; the saved clip is
                            // restored right after.
                            g.setClip(textX, 0, ChatScreen.textWidth, 48);
                            g.setColor(AppContext.theme.selectedText);
                            TextUtil.drawString(view.name(), textX + ChatScreen.textWidth / 2, 24 + (24 - this.timeHeight) / 2, 17, g);
                            g.setClip(clipX, clipY, clipWidth, clipHeight);
                            position += spacing + ChatScreen.itemWidth;
                        } else {
                            // Unselected items draw only a dimmed head. The hit zone is centred on
                            // the head, reaches half a gap on each side, and starts at y 12.
                            this.itemRects[itemIndex].x = position - (spacing + 18) / 2;
                            this.itemRects[itemIndex].y = 12;
                            this.itemRects[itemIndex].width = 18 + (spacing + 18) - 2;
                            this.itemRects[itemIndex].height = 33;
                            AvatarDrawer.plotHead(view.avatar, AppContext.theme.dimColor, position, 27, 20, g);
                            position += spacing + 18;
                        }
                    }
                }
            }
            // A single view with a bar shades everything except its pending rectangle. With no
            // pending rectangle, the whole area above the bottom bar is shaded.
            if (profile.isSingle() && profile.hasBar()) {
                Rect pending = null;
                if (profile.getPendingRect() != null) {
                    pending = new Rect(profile.getPendingRect());
                }
                if (pending == null) {
                    GraphicsUtil.fillShadow(g, 0, 0, this.bounds.width, this.bounds.height - AppContext.bottomBarHeight);
                } else {
                    // The pending rect is in content coordinates, so 51 is added. The four shadows
                    // cover the areas above, left of, right of and below it, leaving it unshaded.
                    pending.y += 51;
                    GraphicsUtil.fillShadow(g, 0, 0, this.bounds.width, pending.y);
                    GraphicsUtil.fillShadow(g, 0, pending.y, pending.x, pending.height);
                    GraphicsUtil.fillShadow(g, pending.x + pending.width, pending.y, this.bounds.width - pending.x - pending.width, pending.height);
                    GraphicsUtil.fillShadow(g, 0, pending.y + pending.height, this.bounds.width, this.bounds.height - AppContext.bottomBarHeight - pending.y - pending.height);
                }
                // The view's header flag is cleared after each such paint.
                profile.setHeaderVisible(false);
            }
            // A visible popup is painted first, and the choice of paintMenu overload depends on
            // whether it is showing.
            if (this.popupMenu != null && this.popupMenu.isVisible()) {
                this.popupMenu.paint(g);
                this.host.paintMenu(false, profile.getTitleX(), profile.getTitleY(), g);
            } else {
                this.host.paintMenu(profile.getTitleX(), profile.getTitleY(), g);
            }
        }
        // While the platform menu is open, the soft keys are painted just above the bottom bar and
        // then marked not visible.
        if (this.host.softKeys != null && Platform.isMenuOpen()) {
            this.host.softKeys.paint(this.bounds.y + this.bounds.height - AppContext.bottomBarHeight, g);
            this.host.softKeys.visible = false;
            this.host.paintMenu(false, this.host.softKeys.getX(), this.host.softKeys.getY(), g);
        }
    }

    public static void buildGradient(int leftColor, int centerColor, int rightColor) {
        // size is itemWidth - 2, which is even because itemWidth is even, so the two halves fill
        // every entry. Entries i and size - 1 - i blend from the left and right colours toward the
        // centre colour by i out of size / 2.
        final int size = ChatScreen.itemWidth - 2;
        ChatScreen.pixelBuffer = new int[size];
        for (int i = 0; i < size / 2; ++i) {
            ChatScreen.pixelBuffer[i] = GraphicsUtil.blendColor(leftColor, centerColor, i, size / 2);
            ChatScreen.pixelBuffer[size - 1 - i] = GraphicsUtil.blendColor(rightColor, centerColor, i, size / 2);
        }
    }

    public final void enter(GroupMessage session) {
        // A fresh three-item menu is built on each entry; 1107, 53 and 301 are the action codes
        // handleResult dispatches on.
        this.menu = new PopupMenu(this.host.display);
        final MenuItem item = new MenuItem(UiStrings.getString(721), 1107, this, 0);
        this.menu.add(item);
        final MenuItem item2 = new MenuItem(UiStrings.getString(46), 53, this, 0);
        this.menu.add(item2);
        final MenuItem item3 = new MenuItem(UiStrings.getString(92), 301, this, 0);
        this.menu.add(item3);
        this.session = session;
        // The list starts empty, is filled from the session, and is then shown.
        this.chatList = new ItemListView(this.host, UiStrings.getString(171), this.menu, new Vector());
        this.chatList.setItems(session.getItems());
        this.chatList.setVisibleFlag(true);
        this.host.display.show(this.chatList, true);
        // The session becomes DataManager's current one, which refreshMenu compares message ids
        // against.
        DataManager.setCurrent(session);
    }

    public final void refreshMenu(ChatMessage2 message) {
        // Rebuilds the menu in place, creating it only if enter has not run yet.
        if (this.menu == null) {
            this.menu = new PopupMenu(this.host.display);
        }
        this.menu.clear();
        MenuItem i = new MenuItem(UiStrings.getString(721), 1107, this, 0);
        this.menu.add(i);
        i = new MenuItem(UiStrings.getString(46), 53, this, 0);
        this.menu.add(i);
        long id = message.getId();
        // For the current conversation only the first two items remain. Otherwise a third item
        // offers action 1200 for group ids or 301 for others.
        if (DataManager.getCurrentId() == id) {
            return;
        }
        if (DataManager.isGroup(id)) {
            i = new MenuItem(UiStrings.getString(753), 1200, this, 0);
            this.menu.add(i);
        } else {
            i = new MenuItem(UiStrings.getString(92), 301, this, 0);
            this.menu.add(i);
        }
    }

    protected final void handleKey(int n) {
        // gameAction is computed up front, even when the key is then ignored because the screen is
        // paused.
        final int gameAction = AppExit.getGameAction(n);
        if (this.paused) {
            return;
        }
        // Priority order: the platform menu, then the status bar for keys -6 and -7, then key 48,
        // then left/right movement, then the current view.
        if (Platform.isMenuOpen()) {
            this.host.softKeys.handleKey(n);
            return;
        }
        if (this.host.statusBar.isShowing() && (n == -6 || n == -7)) {
            this.host.statusBar.handleKey(n);
            return;
        }
        final ChatView currentView = this.currentView();
        // Key 48 moves the host to the next tab unless the current view is busy, in which case the
        // key falls through.
        if (n == 48 && (currentView == null || !currentView.isBusy())) {
            this.host.selectTab(this.host.currentTab() + 1);
            this.host.handleKeyInput(n, false);
            return;
        }
        // Game actions 2 and 5 move the strip selection, but a busy view receives them instead.
        // Otherwise the host gets the key before the selection moves.
        if (gameAction == 2) {
            if (currentView != null && currentView.isBusy()) {
                currentView.handleKey(n);
                return;
            }
            this.host.handleKeyInput(n, false);
            this.selectPrevious();
        } else if (gameAction == 5) {
            if (currentView != null && currentView.isBusy()) {
                currentView.handleKey(n);
                return;
            }
            this.host.handleKeyInput(n, false);
            this.selectNext();
        } else if (currentView != null) {
            currentView.handleKey(n);
        }
    }

    protected final void handleKeyRelease(int n) {
        // Releases are dropped while paused, matching handleKey.
        if (this.paused) {
            return;
        }
        final ChatView view;
        if ((view = this.currentView()) != null) {
            view.handleKeyRelease(n);
        }
    }

    static {
        ChatScreen.visibleCount = 3;
        ChatScreen.timeWidth = TextUtil.font.stringWidth("00:00");
        // Width of a fixed four-character sample in the main font; it sizes the name area of the
        // selected cell.
        nameWidth = TextUtil.font.stringWidth("\u554a\u554a\u554a\u554a");
        // Halving then doubling drops an odd pixel, so itemWidth is even. For example, nameWidth
        // 48 gives (27 + 48) / 2 = 37, doubled to 74, and textWidth = 74 - 9 - 18 = 47.
        ChatScreen.itemWidth = (27 + ChatScreen.nameWidth) / 2 << 1;
        ChatScreen.textWidth = (ChatScreen.itemWidth - 9 - 18);
        // Command ids come from Platform.newId at load; onCommand compares the soft-key result
        // against CMD_OK and CMD_MENU.
        CMD_SEND = Platform.newId();
        CMD_BACK = Platform.newId();
        CMD_MENU = Platform.newId();
        CMD_OK = Platform.newId();
        ACTION_CANCEL = Platform.newId();
        defaultText = UiStrings.getString(446);
    }

	/**
	 * Content clip height from updateSize: the area below the 51-pixel header block.
	 */
	public final int getClipHeight() {
		return this.clipHeight;
	}

	public final int getClipWidth() {
		return this.clipWidth;
	}

	/**
	 * Soft-key and OK callbacks are forwarded to panel A as key codes -6, -5 and -4.
	 */
	public final void onLeftSoftKey() {
		this.host.panelA.sendKey(-6);
	}

	public final void showMessageError(ChatMessage2 message) {
		// Runs only when the host tip box is not empty. The text is flattened by removing CRLF and
		// then bare LF, and the message id is appended through format string 176 for a 3-second
		// tip.
		if (!this.host.tipBox().isEmpty()) {
			this.host.handleKeyInput(2);
			this.host.setDelay(500);
			String text = message.text();
			text = StringUtil.replace(text, 0, "\r\n", "");
			text = StringUtil.replace(text, 0, "\n", "");
			this.host
					.showTip(
							text
									+ UiStrings.getFormattedString(176,
											new String[] { String.valueOf(message
													.getId()) }), 3000L);
		}
	}

	public final void reloadScreen(StringBuffer stringBuffer, boolean flag,
			int position) {
		// With flag false the screen tears down and rebuilds. Each panel is cancelled then reset
		// and the flags are cleared. The input box is inserted at the end of history and shown,
		// caches are flushed, history is locked, and the buffer text is placed at position. With
		// flag true the buffer only shows as a tip.
		if (!flag) {
			this.cancelPending(this.host.panelA);
			this.cancelPending(this.host.panelB);
			this.cancelPending(this.host.panelC);
			this.host.panelA.reset();
			this.host.panelB.reset();
			this.host.panelC.reset();
			this.paused = false;
			this.pendingRefresh = false;
			this.host.inputBox.pending = false;
			SessionPool.clean();
			this.insertView(this.host.inputBox, this.host.history()
					.size());
			this.showView(this.host.inputBox);
			ImageSource.flush();
			this.host.sessionManager.flush();
			this.host.chatMode = false;
			this.host.tipBox().reset();
			if (this.popupMenu != null) {
				this.popupMenu.setVisible(false);
			}
			this.host.history().setLocked(true);
			this.host.resetStatus();
			this.host.inputBox.setText(stringBuffer.toString(), position);
			this.host.display.show(this, true);
			System.gc();
		} else {
			this.host.showTip(stringBuffer.toString(), 3000L);
		}
	}

	public final void onPointerPressedOk() {
		this.host.panelA.sendKey(-4);
	}

	public final void onRightSoftKey() {
		this.host.panelA.sendKey(-5);
	}

	/**
	 * Refreshes panel B before panel A.
	 */
	public final void refreshLists() {
		this.host.panelB.refresh();
		this.host.panelA.refresh();
	}

	public final void reloadAll() {

		// Runs only while the input box is pending. The input box is cancelled and un-flagged,
		// panels A, B and C are inserted at the next three history positions, and B is shown.
		if (this.host.inputBox.pending) {
			this.host.panelB.visible = false;
			this.host.panelA.visible = false;

			this.host.chatMode = true;
			this.host.panelB.refresh();
			this.host.panelA.refresh();
			this.host.panelC.refresh();
			this.cancelPending(this.host.inputBox);
			this.host.inputBox.pending = false;
			this.insertView(this.host.panelA, this.host.history().size());
			this.insertView(this.host.panelB,
					this.host.history().size() + 1);
			this.insertView(this.host.panelC,
					this.host.history().size() + 2);
			this.showView(this.host.panelB);
			this.host.display.refresh();
			// pendingAction 0 shows this screen. 2 shows it, resets the action to 0 and goes back.
			// Other values leave the display alone.
			switch (this.host.pendingAction) {
			case 0: {
				this.host.display.show(this, true);
				break;
			}
			case 2: {
				this.host.display.show(this, true);
				this.host.pendingAction = 0;
				this.host.back();
				break;
			}
			default:
				break;
			}
			// The current session id is recorded before the stats report is sent.
			StatsReporter.lastSessionKey = DataManager.getCurrentId();
			StatsReporter.report();
		}
	}

	public final boolean handleSessionAction(ChatMessage2 message, ChatMessage chat) {
		this.host.handleKeyInput(1);
		this.host.setDelay(500);
		// Type 5 short-circuits, so the session manager never sees it and false is returned; the
		// key input and 500 ms delay happen either way.
		return chat.getType() != 5 && this.host.sessionManager.handle(message, chat);
	}

	public final void refreshSideList() {
		this.host.panelC.refresh();
		this.host.panelC.reset2();
	}

	public final void updateChatList(int type, Vector items) {
		// Updates are ignored while the list is inactive or no session has been entered.
		if (!this.chatList.isActive()) {
			return;
		}
		if (this.session != null) {
			this.chatList.setItems(items);
			// The visible flag is cleared here, while enter sets it.
			this.chatList.setVisibleFlag(false);
		}
	}

	public final void notifyStatus(short status, long id) {
		this.host.notifier.notify(status, id);
	}

	public final void handleVector(Vector items) {
		HistoryStore.add(items);
	}

	public final boolean handleAction(GroupMessage group, ChatMessage message) {
		this.host.handleKeyInput(1);
		this.host.setDelay(500);
		// Same key and delay steps as handleSessionAction, without the type 5 filter.
		return this.host.sessionManager.handle(group, message);
	}
	
	/**
	 * Calls the base selectItem directly, skipping this class's override that recentres firstIndex
	 * and adjusts the history lock. Pointer taps use it, so the strip does not scroll.
	 */
	private boolean superSelectItem(int n) {
		return super.selectItem(n);
	}

	public final void handleResult(int actionType) {
		Message message;
		// Action codes match the menu items built in enter and refreshMenu; 300 leaves the session
		// and empties the list. Codes that need a selection do nothing when none is selected.
		if (actionType == 301) {
			if ((message = this.chatList.getSelected()) != null) {
				// A selected message in state 1 gets a text line added to the list instead of a
				// notification.
				if (message.getState() == 1) {
					this.chatList.add(UiStrings.getString(9));
					return;
				}
				this.host.notifier.notify(message.getId());
				return;
			}
		} else if (actionType == 1200) {
			if (this.chatList.getSelected() != null) {
				message = this.chatList.getSelected();
				this.host.sessionManager.join(DataManager
						.getId(message.getId()));
				return;
			}
		} else if (actionType == 300) {
			DataManager.leave();
			this.chatList.clear();
			this.session = null;
			return;
		} else if (actionType == 53) {
			if ((message = this.chatList.getSelected()) != null) {
				this.host.openTab(message.getId(), message.getState());
				return;
			}
		} else if (actionType == 1107) {
			message = this.chatList.getSelected();
			long selectedId = this.chatList.getSelectedId();
			// Action 1107 needs both a selected message and a non-zero selected id before the chat
			// opens.
			if (message != null && selectedId != 0L) {
				this.host.openChat(message.getId(), selectedId);
				return;
			}
		}
	}

	public final void onResume() {
		// The paused branch rebuilds around the input box with pending false. The pendingRefresh
		// branch does the same but gives the input box the current DataManager id and marks it
		// pending, which reloadAll later acts on. When both flags are set, the paused branch runs
		// and pendingRefresh stays set.
		if (this.paused) {
			this.host.softKeys.clear();
			this.cancelPending(this.host.panelA);
			this.cancelPending(this.host.panelB);
			this.cancelPending(this.host.panelC);
			this.host.panelA.reset();
			this.host.panelB.reset();
			this.host.panelC.reset();
			SessionPool.clean();
			this.host.sessionManager.flush();
			this.host.display.remove(this.host.mainScreen);
			this.host.inputBox.pending = false;
			this.insertView(this.host.inputBox, this.host.history()
					.size());
			this.showView(this.host.inputBox);
			this.host.display.show(this, true);
			this.host.chatMode = false;
			this.paused = false;
		} else if (this.pendingRefresh) {
			long id = DataManager.getCurrentId();
			this.host.softKeys.clear();
			this.cancelPending(this.host.panelA);
			this.cancelPending(this.host.panelB);
			this.cancelPending(this.host.panelC);
			this.host.panelA.reset();
			this.host.panelB.reset();
			this.host.panelC.reset();
			this.host.chatMode = false;
			this.host.sessionManager.flush();
			this.host.display.remove(this.host.mainScreen);
			this.insertView(this.host.inputBox, this.host.history()
					.size());
			this.showView(this.host.inputBox);
			this.host.inputBox.setId(id);
			this.host.inputBox.pending = true;
			this.host.display.show(this, true);
			this.pendingRefresh = false;
		}
		// gc runs after either branch, and also when neither flag is set.
		System.gc();
	}

	public final boolean handleMessage(int key) {
		// The host gets key input 1 and a 500 ms delay; the result is false for every key.
		this.host.handleKeyInput(1);
		this.host.setDelay(500);
		if (key == 9) {

			return false;
		}
		return false;
	}

	public final void showStatus(short status) {
		// Statuses 0 to 7 map to UI strings, with 7 using defaultText; any other value sets an
		// empty status. Status 1 also clears the host statusFlag, which onEnterChat sets again.
		String str = "";
		switch (status) {
			default: {
				break;
			}
			case 0: {
				str = UiStrings.getString(183);
				break;
			}
			case 1: {
				str = UiStrings.getString(178);
				this.host.statusFlag = false;
				break;
			}
			case 2: {
				str = UiStrings.getString(182);
				break;
			}
			case 3: {
				str = UiStrings.getString(180);
				break;
			}
			case 4: {
				str = UiStrings.getString(181);
				break;
			}
			case 5: {
				str = UiStrings.getString(184);
				break;
			}
			case 6: {
				str = UiStrings.getString(179);
				break;
			}
			case 7: {
				str = ChatScreen.defaultText;
				break;
			}
		}
		this.host.inputBox.setStatus(str);
	}

	public final void onEnterChat() {
		this.host.statusFlag = true;
		this.host.panelB.refresh();
	}

	public final void onStop() {
		this.host.loader.cancel();
	}

	public final boolean selectNext() {
		final int itemCount = this.itemCount();
		// Needs a valid selection and a non-empty list, else returns false. The strip scrolls one
		// step when the selection already sits in the last shown slot. Otherwise firstIndex is
		// restored after selectItem, overriding its recentring.
		if (this.selectedIndex() >= 0 && this.selectedIndex() <= itemCount - 1 && itemCount != 0) {
			final int shown = Math.min(this.itemCount(), ChatScreen.visibleCount);
			boolean selected;
			// Example with 5 items, 3 shown and firstIndex 4: from index 0 the offset is (0 - 4 +
			// 5) % 5 = 1, not above 1, so the strip stays. From index 1 the offset is 2, so
			// firstIndex becomes 0 and index 2 is selected.
			if ((this.selectedIndex() - this.firstIndex + itemCount) % itemCount > shown - 2) {
				final int nextFirst = (this.firstIndex + 1) % itemCount;
				selected = this.selectItem((this.selectedIndex() + 1) % itemCount);
				this.firstIndex = nextFirst;
			} else {
				final int savedFirst = this.firstIndex;
				selected = this.selectItem((this.selectedIndex() + 1) % itemCount);
				this.firstIndex = savedFirst;
			}
			return selected;
		}
		return false;
	}

	public final boolean selectPrevious() {
		final int itemCount = this.itemCount();
		// Mirror of selectNext. When the selection is the first shown item (offset 0), both the
		// selection and firstIndex move back one. For example, with 5 items and firstIndex 0,
		// previousFirst is (0 + 5 - 1) % 5 = 4.
		if (this.selectedIndex() >= 0 && this.selectedIndex() <= itemCount - 1 && itemCount != 0) {
			boolean selected;
			if ((this.selectedIndex() - this.firstIndex + itemCount) % itemCount < 1) {
				final int previousFirst = (this.firstIndex + itemCount - 1) % itemCount;
				selected = this.selectItem(previousFirst);
				this.firstIndex = previousFirst;
			} else {
				final int savedFirst = this.firstIndex;
				selected = this.selectItem((this.selectedIndex() - 1 + itemCount) % itemCount);
				this.firstIndex = savedFirst;
			}
			return selected;
		}
		return false;
	}

	public final boolean selectItem(final int n) {
		final ChatView currentView = this.currentView();
		boolean superSelectItem;
		// On success firstIndex centres the selection. With 5 items and selection 0, (0 + 5 - 3 /
		// 2) % 5 = 4, so the strip shows 4, 0, 1. selectNext and selectPrevious overwrite this
		// afterwards.
		if (superSelectItem = super.selectItem(n)) {
			final int selected = this.selectedIndex();
			final int itemCount = this.itemCount();
			this.firstIndex = (selected + itemCount - Math.min(itemCount, ChatScreen.visibleCount) / 2) % itemCount;
		}
		final ChatView currentView2 = this.currentView();
		// When the view changes, the history lock follows membership. Leaving a history view for
		// one outside it locks history, moving between two history views unlocks it, and entering
		// history from outside resets the host session.
		if (currentView != null && currentView2 != null && !currentView.equals(currentView2)) {
			if (this.host.history().contains(currentView) && !this.host.history().contains(currentView2)) {
				this.host.history().setLocked(true);
			} else if (this.host.history().contains(currentView) && this.host.history().contains(currentView2)) {
				this.host.history().setLocked(false);
			} else if (this.host.history().contains(currentView2) && !this.host.history().contains(currentView)) {
				this.host.resetSession();
			}
		}
		return superSelectItem;
	}

	public final void onClear() {
		this.host.notifier.clear();
	}

	public final void showTip(boolean b) {
		// Only true shows the tip, for 5 seconds.
		if (b) {
			this.host.showTip(UiStrings.getString(237), 5000L);
		}
	}

	public final void onHide() {
		this.host.panelB.refresh();
	}

	public final void onCloseMenu() {
		// Sends key -8 to panel A.
		this.host.panelA.sendKey(-8);
	}

	public final void handleRequest(final byte type, final long id, final byte flags, final String name, final byte face,
			final byte status, final String note, final long time, final byte option, final byte extra) {
		// All ten fields go unchanged to the host event sink.
		this.host.eventSink.record(type, id, flags, name, face, status, note, time, option, extra);
	}

	public final void forwardMessage(final byte b, final byte b2, final String s, final byte[] array) {
		MessageForwarder.forward(this.host, b, b2, s, array);
	}

	public final void onReturn() {
		// Clears the menu, status bar, session pool and tips. With no current screen it returns
		// without a tip. In chat mode, a current screen other than home that is not in history is
		// replaced by home, sized to panel B.
		if (Platform.isMenuOpen()) {
			this.host.softKeys.clear();
		}
		if (this.host.statusBar.isShowing()) {
			this.host.statusBar.hide();
		}
		SessionPool.clean();
		this.host.tipBox().reset();
		BaseScreen display;
		if ((display = this.host.display.getCurrent()) == null) {
			return;
		}
		if (this.host.chatMode && !display.equals(this.host.home)) {
			if (!this.host.history().contains(display)) {
				this.host.resetStatus();
				this.host.display.show(this.host.home, true);
				this.host.home.setBounds(this.host.panelB);
			}
		}
		this.host.showTip(UiStrings.getString(520), 5000L);
	}

	public final void reopen(String text, boolean silent) {
		// Same teardown as the flag-false path of reloadScreen without the pool clean,
		// session-manager flush, tip reset, popup hide, history lock, status reset and gc. The
		// text goes into the input box unless silent, and the main screen is shown just before
		// this one.
		this.cancelPending(this.host.panelA);
		this.cancelPending(this.host.panelB);
		this.cancelPending(this.host.panelC);
		this.host.panelA.reset();
		this.host.panelB.reset();
		this.host.panelC.reset();
		this.paused = false;
		this.pendingRefresh = false;
		this.host.inputBox.pending = false;
		this.insertView(this.host.inputBox, this.host.history().size());
		this.showView(this.host.inputBox);
		ImageSource.flush();
		this.host.chatMode = false;
		if (!silent) {
			this.host.inputBox.setText(text);
		}
		this.host.display.show(this.host.mainScreen);
		this.host.display.show(this, true);
	}

	public final void onSessionChanged() {
		// Avatar type, data and text come from DataManager's main name, main id and session name
		// respectively.
		this.setAvatar(DataManager.getMainName(), DataManager.getMainId(), DataManager.getSessionName());
	}

	public final void onDismiss(Object o) {
		// A dismissal is handled exactly like a command.
		this.onCommand(o);
	}

	public final void onCommand(Object o) {
		// The result is read before softKeys.clear(). CMD_OK confirms through DataManager,
		// CMD_MENU opens the main menu, and any other result only clears.
		final int result = this.host.softKeys.getResult();
		this.host.softKeys.clear();
		if (result == ChatScreen.CMD_OK) {
			DataManager.confirm();
			return;
		}
		if (result == ChatScreen.CMD_MENU) {
			this.host.showMainMenu();
		}
	}

	public final void onCancel(Object o) {
		this.host.softKeys.clear();
	}

	public final void showHistory() {
		this.host.history().go(100);
	}

	public final boolean handleSecondaryAction(ChatMessage2 message, ChatMessage chat) {
		this.host.handleKeyInput(1);
		this.host.setDelay(500);
		return this.host.sessionManager.handleSecondary(message, chat);
	}

	public final void onSelectIndex(int index) {
		this.host.sessionManager.select(index);
	}

	public final void setMenuItem(PopupMenu menu) {
		this.popupMenu = menu;
		if (this.popupMenu != null) {
			// Moves the popup down 51 pixels, the same offset paintContent gives the content.
			this.popupMenu.setPosition(this.popupMenu.getPosition().x,
					this.popupMenu.getPosition().y + 51);
		}
	}

	public final void reset() {
		this.host.tipBox().reset();
	}

	public final void onGameAction(int n) {
		// DataManager is cleared and panel B refreshed before the loader starts with n.
		DataManager.clear();
		this.host.panelB.refresh();
		this.host.loader.start(n);
	}

	public final void notifyStatusText(short status, long id, String text) {
		this.host.notifier.notify(status, id, text);
	}

	public final void onFocusChanged() {
		if (this.host.statusBar.isShowing()) {
			this.host.statusBar.hide();
		}
	}

	protected final void onPointerPressed(int x, int y) {
		ChatView currentView;
		// Tap order: the hit bar acts as key -6, the menu bar as key 53 unless the view is locked
		// or is a LoginScreen, and the soft-key bar as key -7. Otherwise, with no open menu,
		// header taps go to the arrows or icons.
		if (this.host.hitBar().hit(x, y)) {
			this.handleKey(-6);
		} else if (this.host.menuBar().hit(x, y)) {
			if (!(currentView = this.currentView()).isLocked()) {
				if (currentView instanceof LoginScreen) {
					return;
				}
				this.handleKey(53);
				return;
			}
		} else {
			if (this.host.softKeyBar().hit(x, y)) {
				this.handleKey(-7);
				return;
			}
			if (this.host.softKeys == null || !Platform.isMenuOpen()) {
				currentView = this.currentView();
				// Taps outside the header, and any tap while the view is locked or busy, go
				// straight to the view.
				if (currentView.isLocked() || !this.headerRect.hit(x, y)
						|| currentView.isBusy()) {
					currentView.handlePointer(x, y);
					return;
				}
				if (this.arrowRects[0].hit(x, y)) {
					this.selectPrevious();
					return;
				}
				if (this.arrowRects[1].hit(x, y)) {
					this.selectNext();
					return;
				}
				int shown = Math.min(this.itemCount(),
						ChatScreen.visibleCount);
				// Icons are tested in painted order from firstIndex, and only indices below
				// itemRects.length are checked. A tap on the selected icon, or on no icon, does
				// nothing.
				for (int index = this.firstIndex; index < shown + this.firstIndex; index++) {
					int itemIndex;
					if ((itemIndex = index % this.itemCount()) < this.itemRects.length
							&& this.itemRects[itemIndex].hit(x, y)) {
						if (this.selectedIndex() != itemIndex) {
							final ChatView previousView = this.currentView();
							// firstIndex stays put here; the same history-lock rules as in
							// selectItem are then applied.
							this.superSelectItem(itemIndex);
							final ChatView selectedView = this.currentView();
							if (previousView != null && selectedView != null
									&& !previousView.equals(selectedView)) {
								if (this.host.history().contains(previousView)
										&& !this.host.history().contains(
												selectedView)) {
									this.host.history().setLocked(true);
								} else if (this.host.history().contains(
										previousView)
										&& this.host.history().contains(
												selectedView)) {
									this.host.history().setLocked(false);
								} else if (this.host.history().contains(
										selectedView)
										&& !this.host.history().contains(
												previousView)) {
									this.host.resetSession();
								}
							}
							return;
						}
						return;
					}
				}
			}
		}
	}

	public final void onPointerDragged(int x, int y) {
		// Drags reach the view only when no platform menu is open and the view is not locked.
		if (this.host.softKeys == null || !Platform.isMenuOpen()) {
			ChatView currentView;
			if ((currentView = this.currentView()) == null) {
				return;
			}
			if (!currentView.isLocked()) {
				currentView.handlePointerDragged(x, y);
			}
		}
	}

	public final void onPointerMoved(int x, int y) {
		ChatView currentView;
		// Moves go to the view's handleDrag. Both moves and releases need no open menu and a
		// current view.
		if ((this.host.softKeys == null || !Platform.isMenuOpen())
				&& (currentView = this.currentView()) != null) {
			currentView.handleDrag(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		ChatView currentView;
		if ((this.host.softKeys == null || !Platform.isMenuOpen())
				&& (currentView = this.currentView()) != null) {
			currentView.release(x, y);
		}
	}
}
