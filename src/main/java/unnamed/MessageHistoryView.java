/*
 * Shows the chat history of one source, a CacheRecord or a ChatSession, as a scrollable list of
 * FileItems built from RequestBase messages, keeping at most windowSize items in a sliding window
 * over the full message Vector. showConversation and showPeerChat reset all state, size the
 * layout, fetch the messages, fill the window and push the view, while showMessage only builds one
 * item and hands it to a FileViewScreen. Key presses move the selection, slide or rebuild the
 * window and open two MenuList2 menus whose Tags carry command numbers into onCommand. Two
 * confirmation dialogs, told apart by ids taken from Flags.nextId, return through onConfirm and
 * onDismiss to clear history. paint draws the header, the position indicator, the rows with their
 * highlight, then any open menu or dialog on top.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Passes itself as the listener to every menu Tag and to owner.showDialog, so menu picks and
 * dialog answers come back into this class.
 */
public final class MessageHistoryView extends Widget implements ActionListener, ActivateListener {

    // --- Localized string constants ---
    private final String emptyListText = Strings.get(279);
    /**
     * These two labels go to every owner.drawInfoBar call for the list; rightSoftKeyText is left
     * out when a ChatSession has no items.
     */
    private final String leftSoftKeyText = Strings.get(1);
    private final String rightSoftKeyText = Strings.get(30);
    /**
     * Used as the header text when a peer chat or a single message is opened, in place of a record
     * name.
     */
    private static final String loadingText = Strings.get(14);
    /**
     * forwardLabel names command 408 in both menus, and forwardTitle is the title of the dialog
     * that command opens.
     */
    private static final String forwardLabel = Strings.get(281);
    private static final String forwardTitle = Strings.get(282);
    /**
     * Replaces the whole body of a type 1 notice whose status is 8.
     */
    private static final String recalledNotice = Strings.get(283);
    /**
     * Appended to the converted sender id to form the body of a status 7 notice.
     */
    private static final String mediaSuffix = Strings.get(272);

    // --- Confirmation dialog IDs ---
    private static final int confirmClearId = Flags.nextId();
    /**
     * onConfirm and onDismiss compare owner.dialog.getId() with these two ids: confirmClearId
     * belongs to command 405 and confirmDeleteId to command 408.
     */
    private static final int confirmDeleteId = Flags.nextId();

    // --- State ---
    private MainScreen owner;
    /**
     * currentTitle and currentPeerId are read from PollTask2 on each show; createListItem compares
     * currentPeerId with each message's appId to pick the sender name and direction.
     */
    private String currentTitle = "";
    private long currentPeerId = 0L;
    private String currentHeader = "";
    /**
     * Pixel width of currentHeader, used to clip the page indicator so it starts right of the
     * header text.
     */
    private int headerWidth = 0;

    /**
     * Set to true only after loadVisibleItems has built every entry of the window; it gates the
     * row drawing, the fire-key menu and some menu entries.
     */
    private boolean hasItems = false;
    private Vector messages;
    /**
     * visibleItems holds the FileItems for messages[windowOffset] through messages[windowOffset +
     * count - 1] in reverse order, so row 0 is the highest message index in the window.
     */
    private Vector visibleItems;
    /**
     * Indexes visibleItems, not messages.
     */
    private int selectedIndex = 0;
    /**
     * windowOffset is the messages index of the last row. windowSize is the window's capacity: 50
     * after layout, lowered to messages.size() when fewer exist, and 0 after clearState.
     */
    private int windowOffset = 0;
    private int windowSize = 0;
    /**
     * Pixel height of a row holding three or more text lines.
     */
    private int rowHeight = 0;
    /**
     * Either a CacheRecord or a ChatSession while shown; menu entries and commands branch on its
     * type. clearState sets it to null.
     */
    private ChatEntry currentSource;
    /**
     * Refreshed by updateSelectedItem before each use.
     */
    private FileItem selectedItem;

    // --- Menus ---
    private MenuList2 topMenu;
    /**
     * topMenu opens from the left soft key and contextMenu from the fire key; both are cleared and
     * rebuilt each time they open.
     */
    private MenuList2 contextMenu;

    // --- Layout ---
    private Rect titleRect;
    /**
     * Area the rows are drawn in. onBoundsChanged sets it, and updateLayout recomputes it on each
     * show.
     */
    private Rect listRect;
    private Rect toolbarRect;
    private Rect footerRect;
    private Font font = Fonts.defaultFont;

    // --- Rendering ---
    private Rect itemRect = new Rect();
    /**
     * Scratch values from paint. scrollY is the top of the selected row, and it also becomes the
     * top of the context menu.
     */
    private int itemLineCount;
    private int visibleItemCount;
    private int scrollY;

    /**
     * onBoundsChanged runs here so the title, footer and toolbar rects that updateLayout reads
     * exist before any show call.
     */
    public MessageHistoryView(MainScreen screen) {
        super(screen.gameCanvas);
        owner = screen;
        visibleItems = new Vector();
        topMenu = new MenuList2(host);
        contextMenu = new MenuList2(host, 2);
        onBoundsChanged();
    }

    /**
     * A null record is ignored. Otherwise the view is reset, the record's name becomes the header,
     * and its entries are loaded and shown.
     */
    public final void showConversation(CacheRecord record) {
        if (record == null)
            return;

        clearState();

        currentTitle = PollTask2.getNickOrUin();
        currentPeerId = PollTask2.getProfileUin();
        currentHeader = record.getName();
        headerWidth = font.stringWidth(currentHeader);
        currentSource = record;

        // This must precede loading: clearState leaves windowSize at 0, and addItem adds nothing
        // until updateLayout sets it to 50.
        updateLayout(false);

        // If fetching or building fails, the exception is printed and hasItems is cleared, so the
        // view still opens and shows emptyListText.
        try {
            messages = ((CacheRecord) currentSource).takeAllEntries();
            loadVisibleItems();
        } catch (Exception e) {
            e.printStackTrace();
            hasItems = false;
        }

        // Row 0 holds the highest message index in the window.
        if (hasItems)
            selectedIndex = 0;

        host.showScreen(this, true);
    }

    /**
     * Follows the same flow as showConversation, but loadingText stays as the header and the
     * messages come from the session's getMessages.
     */
    public final void showPeerChat(ChatSession peerChat) {
        if (peerChat == null)
            return;

        clearState();

        currentTitle = PollTask2.getNickOrUin();
        currentPeerId = PollTask2.getProfileUin();
        currentHeader = loadingText;
        headerWidth = font.stringWidth(currentHeader);
        currentSource = peerChat;

        updateLayout(false);

        try {
            messages = peerChat.getMessages();
            loadVisibleItems();
        } catch (Exception e) {
            e.printStackTrace();
            hasItems = false;
        }

        if (hasItems)
            selectedIndex = 0;

        host.showScreen(this, true);
    }

    /**
     * Neither resets state nor shows this view. It sets listRect through updateLayout(true) so the
     * item gets a width, then opens a FileViewScreen on one built item with no source.
     */
    public final void showMessage(RequestBase msg) {
        if (msg == null)
            return;

        currentHeader = loadingText;
        currentTitle = PollTask2.getNickOrUin();
        currentPeerId = PollTask2.getProfileUin();
        updateLayout(true);

        FileItem item = createListItem(msg);
        FileViewScreen viewScreen = new FileViewScreen(owner);
        viewScreen.open(item, null);
    }

    /**
     * Leaves the screen through host.goBack, then empties the lists and closes both menus so the
     * next show starts from scratch.
     */
    private void reloadView() {
        host.goBack();
        clearState();
    }

    private void clearState() {
        // windowSize ends this method at 0, so a show method must call updateLayout before rows
        // can be added.
        windowSize = 50;
        hasItems = false;
        messages = new Vector();
        visibleItems.removeAllElements();
        selectedIndex = 0;
        windowOffset = 0;
        windowSize = 0;
        rowHeight = 0;
        currentSource = null;
        owner.gameCanvas.requestRepaint();
        topMenu.setOpen(false);
        contextMenu.setOpen(false);
    }

    /**
     * With appendToolbar the list starts right under the title, and the toolbar height is
     * subtracted and added back. For a bounds height of 320 with a 30-pixel footer, that gives
     * 320-24-30-24+24 = 266. Without it the list is inset 5 pixels and stops above the toolbar:
     * 320-24-30-24-10 = 232.
     */
    private void updateLayout(boolean appendToolbar) {
        if (appendToolbar) {
            listRect = new Rect(bounds.x + 5, bounds.y + titleRect.height,
                    bounds.width - MainScreen.scrollBarWidth - 10,
                    bounds.height - titleRect.height - footerRect.height - toolbarRect.height + toolbarRect.height);
        } else {
            listRect = new Rect(bounds.x + 5, bounds.y + titleRect.height + 5,
                    bounds.width - MainScreen.scrollBarWidth - 10,
                    bounds.height - titleRect.height - footerRect.height - toolbarRect.height - 10);
        }

        // A row fits three lines of font height plus 3, with at least 22 pixels per line. A font
        // height of 16 gives 19, so 22*3+2 = 68; a font height of 22 gives 25*3+2 = 77.
        if (font.getHeight() + 3 > 22)
            rowHeight = (font.getHeight() + 3) * 3 + 2;
        else
            rowHeight = 68;

        // This restores the window capacity that clearState zeroed.
        windowSize = 50;
    }

    /**
     * Splits bounds into a 24-pixel title on top, a footer of MainScreen.panelHeight at the bottom
     * and a 24-pixel toolbar right above the footer. With bounds (0,0,240,320) and a 30-pixel
     * panel, the footer is at y 290 and the toolbar at y 266.
     */
    public final void onBoundsChanged() {
        titleRect = new Rect(bounds.x, bounds.y, bounds.width, 24);
        footerRect = new Rect(bounds.x, bounds.y + bounds.height - MainScreen.panelHeight,
                bounds.width, MainScreen.panelHeight);
        toolbarRect = new Rect(bounds.x, footerRect.y - 24, bounds.width, 24);
        cachedBounds = new Rect(bounds.x + 5, bounds.y + titleRect.height + 5,
                bounds.width - MainScreen.scrollBarWidth - 10,
                bounds.height - titleRect.height - footerRect.height - 5);
        // Unlike updateLayout(false), this list height does not subtract the toolbar: 320-24-30-10
        // = 256 in the example above.
        listRect = new Rect(bounds.x + 5, bounds.y + titleRect.height + 5,
                bounds.width - MainScreen.scrollBarWidth - 10,
                bounds.height - titleRect.height - footerRect.height - 10);

        // This uses the same three-line row rule as updateLayout.
        if (font.getHeight() + 3 > 22)
            rowHeight = (font.getHeight() + 3) * 3 + 2;
        else
            rowHeight = 68;

        windowSize = 50;
    }

    /**
     * Walks messages from index 0 upward and prepends each item. With three messages, visibleItems
     * ends as [m2, m1, m0], so row 0 shows m2. An empty or null list leaves hasItems false.
     */
    private void loadVisibleItems() {
        if (messages == null) {
            hasItems = false;
            return;
        }

        if (messages.size() == 0) {
            hasItems = false;
            return;
        }

        // When fewer messages than windowSize exist, all are loaded and windowSize shrinks to the
        // message count, which later window arithmetic depends on.
        if (windowSize > messages.size()) {
            for (int i = 0; i < messages.size(); ++i) {
                RequestBase msg = (RequestBase) messages.elementAt(i);
                // A null entry stops loading with hasItems false, but the items already added stay
                // in visibleItems.
                if (msg == null) {
                    hasItems = false;
                    return;
                }
                addItem(msg, true);
            }
            windowSize = messages.size();
        } else {
            for (int i = 0; i < windowSize; ++i) {
                RequestBase msg = (RequestBase) messages.elementAt(i);
                if (msg == null) {
                    hasItems = false;
                    return;
                }
                addItem(msg, true);
            }
        }

        hasItems = true;
    }

    /**
     * Type 1 messages become notice items whose body depends on status. Other messages are split
     * by category into text, media, fixed-text (category 3) and empty items. Every item is sized
     * to listRect.width, so listRect must be set first.
     */
    private FileItem createListItem(RequestBase msg) {
        FileItem result;

        if (msg.type == 1) {
            // Notice entry: header from the extra text and time, body chosen by subtype
            String time = ImageUtil.formatDateTime(msg.timestamp);
            String header = msg.extra + " " + time;
            String body = msg.text;
            boolean bold = false;

            if (msg.status == 1) {
                // Sender ids above 2700000000 go through PollTask2.toLocalTime before display;
                // smaller ids are shown unchanged.
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = uin + Strings.get(24) + msg.text;
            } else if (msg.status == 0) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = uin + Strings.get(25);
            } else if (msg.status == 6) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = uin + Strings.get(15) + msg.text;
            } else if (msg.status == 8) {
                body = recalledNotice;
            } else if (msg.status == 2) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = Strings.get(20, new String[]{String.valueOf(uin)});
            } else if (msg.status == 3) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = Strings.get(21, new String[]{String.valueOf(uin)});
            } else if (msg.status == 4) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = uin + Strings.get(22) + Strings.get(23);
            } else if (msg.status == 7) {
                long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
                body = uin + mediaSuffix;
            } else if (msg.status == 10) {
                // Status 10 items are bold. Null or empty text leaves the body empty; otherwise
                // the decoded text is wrapped as a DESC parameter and turned back into text.
                String txt = msg.text;
                bold = true;
                body = "";
                if (txt != null && txt.length() > 0) {
                    byte[] encoded = ByteUtil.buildParam("DESC", Notifier.decodeText(txt));
                    body = ByteUtil.toText(encoded);
                }
            } else {
                body = msg.text;
            }

            // The converted id also feeds the meta string. For example, status 8 with text hi
            // gives SUBTYPE=8&FROMUIN=<id>&MSG=hi.
            long uin = msg.appId > 2700000000L ? PollTask2.toLocalTime(msg.appId) : msg.appId;
            String metaInfo = "SUBTYPE=" + msg.status + "&FROMUIN=" + uin + "&MSG=" + msg.text;
            result = new FileItem(header, body, metaInfo, font, listRect.width, bold);
            // The item id keeps the unconverted appId, which commands 225, 406 and 2001 read back
            // as itemId.
            result.setId(msg.appId);
            return result;
        }

        // Determine message direction and sender name
        int direction;
        String sender;
        // Messages whose appId equals the profile id read at show time take currentTitle and
        // direction 1. All others take the source's name and direction 2, so currentSource must
        // not be null here.
        if (currentPeerId == msg.appId) {
            sender = currentTitle;
            direction = 1;
        } else {
            sender = currentSource.getName();
            direction = 2;
        }

        if (msg.category == 1) {
            // Plain text message
            String time = ImageUtil.formatDateTime(msg.timestamp);
            sender = ByteUtil.getDisplayPrefix(sender);
            String header = sender + " " + time;
            result = new FileItem(header, msg.text, font, listRect.width, -1, direction, false, false);
            result.setId(msg.appId);
        } else if (msg.category == 2) {
            // Media/file message
            String time = ImageUtil.formatDateTime(msg.timestamp);
            sender = ByteUtil.getDisplayPrefix(sender);
            String header = sender + " " + time;

            // State, icon, file type, size, path and name are all parsed out of the message text.
            int state = MessageScreen.parseState(msg.text);
            int iconType = MessageScreen.mediaIconType(state);
            int typeId = MessageScreen.parseFileType(msg.text);
            String prefix = MessageScreen.mediaLabel(state);
            String preview1 = MessageScreen.parseFileSize(msg.text);
            String preview2 = MessageScreen.parseFilePath(msg.text);
            String preview3 = MessageScreen.parseFileName(msg.text);

            // Icon type 5 gives a label-only item with no header and no id.
            if (iconType == 5) {
                result = new FileItem("", prefix, font, listRect.width);
            } else {
                String body = preview1 + " " + prefix;
                result = new FileItem(header, body, msg.text, iconType, typeId, font, listRect.width, direction);
                result.setId(msg.appId);

                // The note (save path and file name) is attached only to incoming media whose state
                // is 6 or 31 and that has a save path.
                if (preview2 != null && preview2.length() > 0 && currentPeerId != msg.appId && (state == 6 || state == 31)) {
                    result.addExtra(Strings.get(519) + " " + preview2 + preview3, MainScreen.colors.noteColor);
                }
            }
        } else if (msg.category == 3) {
            // Category 3 gives a fixed text and no id. Any other category gives an empty item with
            // the last flag set and an id.
            result = new FileItem("", Strings.get(280), font, listRect.width);
        } else {
            result = new FileItem("", "", font, listRect.width, -1, direction, false, true);
            result.setId(msg.appId);
        }

        return result;
    }

    /**
     * Drops the record silently once the window already holds windowSize items. prepend puts it at
     * row 0, the high-index end; otherwise it goes to the last row.
     */
    private void addItem(RequestBase record, boolean prepend) {
        if (visibleItems.size() < windowSize) {
            FileItem item = createListItem(record);
            if (prepend)
                visibleItems.insertElementAt(item, 0);
            else
                visibleItems.addElement(item);
        }
    }

    /**
     * Slides the window one message toward higher indices. With 60 messages, windowSize 50 and
     * offset 0, the offset becomes 1, the row for messages[0] goes and messages[50] becomes row 0.
     * Nothing happens once the window reaches the last message.
     */
    private void scrollForward() {
        int totalCount = messages.size();
        if (windowOffset + windowSize < totalCount) {
            ++windowOffset;
            visibleItems.removeElementAt(visibleItems.size() - 1);
            addItem((RequestBase) messages.elementAt(windowOffset + Math.min(totalCount, windowSize) - 1), true);
        }
    }

    /**
     * Inverse slide: with offset 1, the offset becomes 0, row 0 (messages[50]) is dropped and
     * messages[0] is appended as the last row.
     */
    private void scrollBackward() {
        if (windowOffset != 0) {
            --windowOffset;
            visibleItems.removeElementAt(0);
            addItem((RequestBase) messages.elementAt(windowOffset), false);
        }
    }

    /**
     * Selects the last row, which holds messages[windowOffset]. If the offset is not 0, the window
     * is first rebuilt from messages[0]. With 60 messages and windowSize 50, selectedIndex becomes
     * 49.
     */
    private void jumpToStart() {
        int count = Math.min(windowSize, messages.size());
        selectedIndex = count - 1;

        if (windowOffset != 0) {
            windowOffset = 0;
            visibleItems = new Vector();
            for (int i = 0; i < count; ++i)
                addItem((RequestBase) messages.elementAt(windowOffset + i), true);
        }
    }

    /**
     * Moves four rows within the window, clamped to its last row; it never slides the window, and
     * neither does selectPreviousPage.
     */
    private void selectNextPage() {
        if (selectedIndex + 4 >= visibleItems.size()) {
            selectedIndex = visibleItems.size() - 1;
        } else {
            selectedIndex += 4;
        }
    }

    private void selectPreviousPage() {
        if (selectedIndex - 4 <= 0) {
            selectedIndex = 0;
        } else {
            selectedIndex -= 4;
        }
    }

    /**
     * Numbers the selected message counting from the highest index. With 60 messages, windowSize
     * 50, offset 0 and row 0 (messages[49]), this gives 60-0-(50-0)+1 = 11, shown as 第11/60条. A
     * null or empty list gives 第0/0条.
     */
    private String formatPageIndicator() {
        String result = "第0/0条";
        if (messages != null) {
            int total = messages.size();
            if (total > 0) {
                int pageNum = messages.size() - windowOffset - (Math.min(total, windowSize) - selectedIndex) + 1;
                result = "第" + pageNum + "/" + total + "条";
            }
        }
        return result;
    }

    // --- Input Handling ---

    protected final void onKeyEvent(int key) {
        // A shown dialog gets the key first, then an open top menu, then an open context menu.
        // Only when none is active does the list itself react.
        if (Flags.isActive()) {
            owner.dialog.handleKey(key);
            return;
        }

        if (topMenu.isOpen()) {
            topMenu.handleKey(key);
            return;
        }

        if (contextMenu.isOpen()) {
            contextMenu.handleKey(key);
            return;
        }

        // Digit keys 1, 4, 3 and 6 are matched by raw code before any game action, so a digit that
        // also maps to a game action keeps its digit meaning. Up at row 0 and Down at the last row
        // slide the window instead of moving the selection.
        int action = host.getGameAction(key);

        if (key == 49) { // Key 1 — previous page
            selectPreviousPage();
        } else if (key == 52) { // Key 4 — next page
            selectNextPage();
        } else if (key == 51) { // Key 3 — jump to the last window of messages
            // Rebuilds the window so row 0 is messages[size-1]. For example, 60 messages with
            // windowSize 50 give offset 10 and rows messages[59] down to messages[10]; a negative
            // offset is clamped to 0.
            selectedIndex = 0;
            windowOffset = messages.size() - windowSize;
            if (windowOffset < 0)
                windowOffset = 0;
            visibleItems = new Vector();
            int count = Math.min(windowSize, messages.size());
            for (int i = 0; i < count; ++i)
                addItem((RequestBase) messages.elementAt(windowOffset + i), true);
        } else if (key == 54) { // Key 6 — jump to the first window of messages
            jumpToStart();
        } else if (key == PlatformInfo.getLeftSoftKey()) {
            // Left soft key — open action menu
            topMenu.clearItems();
            // The menu is built from the selected item's kind, its line count and the source type.
            // It opens only if some entry was added, placed with its bottom on the footer's top
            // edge.
            updateSelectedItem();
            if (selectedItem != null) {
                if (selectedItem.kind == 0) {
                    if (((FileItem) visibleItems.elementAt(selectedIndex)).getLines() > 3)
                        topMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                    if (currentSource instanceof CacheRecord)
                        topMenu.addItem(new Tag(Strings.get(32), 406, this, 0));
                    else
                        topMenu.addItem(new Tag(Strings.get(32), 406, this, 2));
                    topMenu.addItem(new Tag(Strings.get(185), 225, this, 0));
                    topMenu.addItem(new Tag(Strings.get(183), 2001, this, 0));
                } else if (selectedItem.kind == 1) {
                    topMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                }
            }

            // For a CacheRecord, clear-all (405) needs loaded items, while command 85 is always
            // offered.
            if (currentSource instanceof CacheRecord) {
                if (hasItems)
                    topMenu.addItem(new Tag(Strings.get(34), 405, this, 0));
                topMenu.addItem(new Tag(Strings.get(489), 85, this, 0));
            } else if (currentSource instanceof ChatSession) {
                if (hasItems) {
                    // 查看 is added here unless the selected item added it above.
                    if (selectedItem == null || selectedItem.kind != 1 && (selectedItem.kind != 0
                            || ((FileItem) visibleItems.elementAt(selectedIndex)).getLines() <= 3))
                        topMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                    topMenu.addItem(new Tag(forwardLabel, 408, this, 0));
                }
            }

            if (topMenu.getItemCount() > 0) {
                topMenu.setPosition(listRect.x - 5, footerRect.y - topMenu.getHeight());
                topMenu.setOpen(true);
            }
        } else if (key == PlatformInfo.getRightSoftKey() || key == PlatformInfo.getClearKey()) {
            // Right soft key or clear — go back
            reloadView();
        } else if (action == 8) {
            // Fire key — open context menu
            if (hasItems) {
                contextMenu.clearItems();
                updateSelectedItem();

                // For a ChatSession the menu holds only view (403) and 408. Other sources get
                // entries from the selected item's kind and line count, as in the left soft key
                // menu.
                if (currentSource instanceof ChatSession) {
                    contextMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                    contextMenu.addItem(new Tag(forwardLabel, 408, this, 0));
                    contextMenu.setOpen(true);
                } else {
                    if (selectedItem.kind == 0) {
                        if (((FileItem) visibleItems.elementAt(selectedIndex)).getLines() > 3)
                            contextMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                        if (currentSource instanceof CacheRecord)
                            contextMenu.addItem(new Tag(Strings.get(32), 406, this, 0));
                        contextMenu.addItem(new Tag(Strings.get(185), 225, this, 0));
                        contextMenu.addItem(new Tag(Strings.get(183), 2001, this, 0));
                    } else if (selectedItem.kind == 1) {
                        contextMenu.addItem(new Tag(Strings.get(184), 403, this, 0));
                    }

                    if (currentSource instanceof CacheRecord)
                        contextMenu.addItem(new Tag(Strings.get(34), 405, this, 0));
                    else if (currentSource instanceof ChatSession)
                        contextMenu.addItem(new Tag(forwardLabel, 408, this, 0));
                }

                // An empty menu does not open.
                if (contextMenu.getItemCount() > 0)
                    contextMenu.setOpen(true);
            }
        } else if (action == 1) {
            // Up
            if (selectedIndex > 0)
                --selectedIndex;
            else
                scrollForward();
        } else if (action == 6) {
            // Down
            if (selectedIndex < visibleItems.size() - 1)
                ++selectedIndex;
            else
                scrollBackward();
        } else if (action == 2) {
            // Left
            selectPreviousPage();
        } else if (action == 5) {
            // Right
            selectNextPage();
        }
    }

    /**
     * Empties the messages Vector itself and resets the offset and selection. Callers empty
     * visibleItems and clear hasItems before calling it, since paint reads both.
     */
    private void clearAndRefresh() {
        windowOffset = 0;
        messages.removeAllElements();
        selectedIndex = 0;
        owner.gameCanvas.requestRepaint();
    }

    // --- Rendering ---

    public final void paint(Graphics g) {
        // The background and rows are drawn when no menu is open, or when MenuList2.isAnyShown()
        // is true. clearAnyShown below resets that flag, so while a menu stays open later paints
        // skip the rows and draw only the bars, menus and dialog.
        if (!contextMenu.isOpen() && !topMenu.isOpen() || MenuList2.isAnyShown()) {
            g.setColor(MainScreen.colors.background);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

            owner.drawHeaderText(currentHeader, 0, g);

            g.setFont(font);
            // The indicator is right-aligned at width-5 (anchor 24 is RIGHT|TOP) and centred in
            // the 24-pixel title. It is clipped to start 10 pixels past the header text so it
            // cannot overwrite the header.
            g.setClip(headerWidth + 10, 0, bounds.width - headerWidth - 10, bounds.height);
            Fonts.drawString(formatPageIndicator(), bounds.width - 5, (24 - font.getHeight()) / 2, 24, g);
            g.setClip(0, 0, bounds.width, bounds.height);

            if (!hasItems) {
                g.setColor(MainScreen.colors.emptyTextColor);
                Fonts.drawString(emptyListText, listRect.x, listRect.y, 20, g);
            } else {
                int yPos = 0;
                if (visibleItems.size() != 0) {
                    // Finds the first row from which the remaining rows, at three lines each at
                    // most and font height plus 3 per line, fit in listRect. For rows of 3, 3 and
                    // 1 lines, a 19-pixel line and a 100-pixel list: 7*19 = 133 does not fit, 4*19
                    // = 76 does, so visibleItemCount is 1.
                    for (int i = 0; i < windowSize; ++i) {
                        itemLineCount = countLines(visibleItems, i);
                        if (itemLineCount * (font.getHeight() + 3) < listRect.height) {
                            visibleItemCount = i;
                            break;
                        }
                    }

                    // Drawing starts at the selected row if it lies before that point, otherwise
                    // at visibleItemCount, so drawing never starts after the selected row.
                    int mode = selectedIndex < visibleItemCount ? selectedIndex : visibleItemCount;
                    visibleItems.elementAt(selectedIndex);

                    for (int i = mode; i < windowSize && i <= visibleItems.size() - 1; ++i) {
                        FileItem entry = (FileItem) visibleItems.elementAt(i);
                        itemRect.set(listRect.x, listRect.y + yPos, listRect.width, rowHeight - 1);

                        if (i == selectedIndex) {
                            // scrollY keeps this row's top for the context-menu dimming and
                            // placement. The highlight is three rows tall for items of three or
                            // more lines and two rows otherwise, matching the y advance below.
                            scrollY = itemRect.y;
                            if (entry.lineCount >= 3) {
                                ShapeDrawer.drawBorderedBox(itemRect.x - 2, itemRect.y, listRect.width + 3, rowHeight,
                                        MainScreen.colors.highlightColor, MainScreen.colors.highlightColor, g);
                            } else {
                                int h = font.getHeight() + 3 > 22 ? font.getHeight() + 3 : 22;
                                ShapeDrawer.drawBorderedBox(itemRect.x - 2, itemRect.y, listRect.width + 3,
                                        h * 2 + 2, MainScreen.colors.highlightColor,
                                        MainScreen.colors.highlightColor, g);
                            }
                        }

                        entry.paintLines(itemRect.x, itemRect.y, 0, 2, i == selectedIndex, g);

                        // Items longer than three lines get a 16x16 region, cut at x 144 from
                        // /soundstatus.png, in the row's bottom-right corner.
                        if (entry.lineCount > 3) {
                            ImageUtil.drawRegion(ResourceLoader.load("/soundstatus.png"),
                                    itemRect.x + itemRect.width - 1 - 16,
                                    itemRect.y + itemRect.height - 2 - 16, 144, 0, 16, 16, 20, g);
                        }

                        // Items under three lines advance by two rows of max(font height + 3, 22)
                        // plus 2, e.g. 46 pixels for a font height of 16. Others advance by
                        // rowHeight.
                        int altH = font.getHeight() + 3 > 22 ? font.getHeight() + 3 : 22;
                        if (entry.lineCount < 3) {
                            yPos += altH * 2 + 2;
                        } else {
                            yPos += rowHeight;
                        }
                    }

                    // The scroll bar appears only when the capped line total of all rows reaches
                    // the list height.
                    if (countLines(visibleItems, 0) * (font.getHeight() + 3) >= listRect.height) {
                        owner.drawScrollBar(selectedIndex, visibleItems.size(),
                                bounds.width - MainScreen.scrollBarWidth,
                                bounds.y + titleRect.height,
                                bounds.height - titleRect.height - footerRect.height + 2, g);
                    }
                }
            }

            MenuList2.clearAnyShown();

            if (topMenu.isOpen()) {
                ShapeDrawer.dimArea(g, 0, 0, bounds.width, bounds.height - MainScreen.panelHeight);
            } else if (contextMenu.isOpen()) {
                // Dim areas around the selected item
                int itemLines = ((FileItem) visibleItems.elementAt(selectedIndex)).getLines();
                // The lit band spans the row's line count, capped at 3, times max(font height + 3,
                // 22), plus 2. The dimmed parts are above it, below it down to the footer, and the
                // scroll-bar strip beside it.
                if (itemLines >= 4)
                    itemLines = 3;
                int itemH = font.getHeight() + 3;
                if (itemH <= 22)
                    itemH = 22;

                ShapeDrawer.dimArea(g, 0, 0, bounds.width, scrollY);
                ShapeDrawer.dimArea(g, 0, scrollY + itemLines * itemH + 2,
                        bounds.width, bounds.height - scrollY - itemLines * itemH - MainScreen.panelHeight - 2);
                ShapeDrawer.dimArea(g, bounds.width - MainScreen.scrollBarWidth, scrollY,
                        MainScreen.scrollBarWidth, itemLines * itemH + 2);
            }
        }

        // With an empty ChatSession, the rightSoftKeyText label is replaced by an empty string.
        if (!hasItems && currentSource instanceof ChatSession) {
            owner.drawInfoBar(false, "", leftSoftKeyText, g);
        } else {
            owner.drawInfoBar(false, rightSoftKeyText, leftSoftKeyText, g);
        }

        if (topMenu.isOpen()) {
            topMenu.paint(g);
            owner.drawInfoBar(false, Strings.get(176), Strings.get(191), g);
        }

        if (contextMenu.isOpen()) {
            // The context menu is centred horizontally. If it would reach the list bottom from
            // scrollY, it is lifted to end 3 pixels above that bottom when the room above allows,
            // or else centred in the list. For a list from 29 to 300, an 80-pixel menu and scrollY
            // 250, scrollY becomes 300-80-3 = 217.
            int menuX = (host.getWidth() - contextMenu.getWidth()) / 2;
            int maxBottom = listRect.y + listRect.height;
            int minTop = listRect.y;

            int menuBottom = scrollY + contextMenu.getHeight();
            if (menuBottom >= maxBottom) {
                if (scrollY - contextMenu.getHeight() > minTop) {
                    scrollY = maxBottom - contextMenu.getHeight() - 3;
                } else {
                    int midY = minTop + (maxBottom - minTop - contextMenu.getHeight()) / 2;
                    scrollY = midY;
                }
            }

            contextMenu.paintAt(menuX, scrollY, g);
            owner.drawInfoBar(false, Strings.get(176), Strings.get(191), g);
        }

        // The dialog is drawn last, at the top of the footer, and the info bar then shows its
        // title and hint.
        if (Flags.isActive()) {
            owner.dialog.paint(bounds.y + bounds.height - MainScreen.panelHeight, g);
            owner.drawInfoBar(false, owner.dialog.getTitle(), owner.dialog.getHint(), g);
        }
    }

    /**
     * Counts the lines of the items from startIndex on, at most three per item.
     */
    private static int countLines(Vector items, int startIndex) {
        // Returns 0 for a null list or a start index past the end, which ends paint's fit search
        // at the latest at the row count.
        if (items == null)
            return 0;

        int total = 0;
        for (int i = startIndex; i < items.size(); ++i) {
            FileItem item = (FileItem) items.elementAt(i);
            int lines = item.getLines();
            if (lines < 4) {
                total += lines;
            } else {
                total += 3;
            }
        }

        return total;
    }

    /**
     * Updates the currently selected item reference from the visible items list.
     */
    private void updateSelectedItem() {
        // Expects selectedIndex to lie within visibleItems whenever the list is non-empty. An
        // empty or null list leaves selectedItem null, and callers check for that.
        if (visibleItems == null || visibleItems.size() <= 0)
            selectedItem = null;
        else
            selectedItem = (FileItem) visibleItems.elementAt(selectedIndex);
    }

    // --- Actions ---

    public final void onCommand(int cmd) {
        // The menus in onKeyEvent send 85, 225, 403, 405, 406, 408 and 2001. Codes 209 and 1010
        // are accepted and do nothing, and unknown codes fall through.
        switch (cmd) {
            case 61:
                owner.openProfile(currentSource.getId(), 4);
                return;
            case 85:
                // Builds the link with AppConfig.format and appends the source id as B_UID.
                owner.openUrl(AppConfig.format((byte) 4, 4, "&B_UID=" + currentSource.getId() + "&g_f=764"), 1, false);
                break;
            case 209:
                return;
            case 225:
                updateSelectedItem();
                if (selectedItem != null) {
                    Navigator.open(owner, selectedItem.itemId);
                    return;
                }
                break;
            case 400:
                reloadView();
                return;
            case 401:
                // Commands 401 and 402 step the selection down or up, sliding the window at its
                // edge like the Down and Up keys, then reopen the viewer on the new row through
                // 403.
                if (selectedIndex < visibleItems.size() - 1)
                    ++selectedIndex;
                else
                    scrollBackward();
                onCommand(403);
                return;
            case 402:
                if (selectedIndex > 0)
                    --selectedIndex;
                else
                    scrollForward();
                onCommand(403);
                return;
            case 403:
                updateSelectedItem();
                FileViewScreen viewer = new FileViewScreen(owner);
                // The selection is refreshed first, and the source is passed along with it.
                viewer.open(selectedItem, currentSource);
                return;
            case 405:
                owner.showDialog(Strings.get(35), Strings.get(0), Strings.get(2), 2,
                        confirmClearId, this);
                return;
            case 406:
                updateSelectedItem();
                if (selectedItem != null) {
                    // The copied text is the item's summary, a newline, then its itemId decoded by
                    // Emoticons.
                    String text = selectedItem.getSummary() + "\n" + Emoticons.decode(selectedItem.itemId);
                    MessageScreen.copyToClipboard(text);
                    return;
                }
                break;
            case 407:
                if (currentSource instanceof CacheRecord) {
                    // The record is kept in a local because reloadView's clearState sets
                    // currentSource to null. Afterwards the record goes to owner.messageScreen
                    // unless the current screen is a MessageScreen.
                    CacheRecord chatRecord = (CacheRecord) currentSource;
                    reloadView();
                    if (!(host.currentScreen() instanceof MessageScreen))
                        owner.messageScreen.addItem(chatRecord);
                    return;
                }
                break;
            case 408:
                owner.showDialog(forwardTitle, Strings.get(0), Strings.get(2), 2,
                        confirmDeleteId, this);
                return;
            case 1010:
                return;
            case 2001:
                updateSelectedItem();
                if (selectedItem != null) {
                    // Opens an SmsComposer given the decoded itemId of the selected item.
                    new SmsComposer(owner).show(0, null, 103,
                            Emoticons.decode(selectedItem.itemId), false);
                    return;
                }
                break;
        }
    }

    // --- Confirmation Handlers ---

    public final void onConfirm(Object data) {
        // The dialog id is read before the dialog is hidden, then used to tell the clear-all
        // dialog from the per-source one.
        int mode = owner.dialog.getId();
        owner.dialog.hide();

        if (mode == confirmClearId) {
            // Clears all history through PollTask2 and empties the rows. owner.messageScreen is
            // refreshed only if visible, then clearAndRefresh empties messages and requests a
            // repaint.
            PollTask2.clearAllHistory();
            hasItems = false;
            visibleItems.removeAllElements();

            if (owner.messageScreen.isVisible())
                owner.messageScreen.refresh();

            clearAndRefresh();
            return;
        }

        if (mode == confirmDeleteId) {
            // With no source, only the local lists are emptied.
            if (currentSource != null)
                PollTask2.clearCurrentHistory(currentSource.getId());
            visibleItems.removeAllElements();
            hasItems = false;
            clearAndRefresh();
        }
    }

    /**
     * The alternate confirm, fire and left soft key all lead to onConfirm, and the right soft key
     * leads to onDismiss.
     */
    public final void onAlternateConfirm(Object data) {
        onConfirm(data);
    }

    public final void onDismiss(Object data) {
        // Dismissing touches neither the history nor the lists; it only hides one of this view's
        // own dialogs.
        int mode = owner.dialog.getId();

        // Only the two dialogs opened by this view are closed on dismiss.
        if (mode == confirmClearId) {
            owner.dialog.hide();
        } else if (mode == confirmDeleteId) {
            owner.dialog.hide();
        }
    }

    public final void onFire(Object source) {
        onConfirm(source);
    }

    public final void onLeftSoftKey(Object source) {
        onAlternateConfirm(source);
    }

    public final void onRightSoftKey(Object source) {
        onDismiss(source);
    }
}
