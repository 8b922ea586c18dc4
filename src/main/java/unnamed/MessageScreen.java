/*
 * Runs the chat screen that keeps up to maxItems open conversations as tabs, each with a message
 * list, an input bar, a toolbar and a media panel, all painted onto the host canvas. A chat comes
 * in through addItem, which selects and opens it. openChat then sets chatType to 200, 201 or 203,
 * and that value drives the toolbar layout, the menus, how messages are built and how text is
 * sent. onKeyEvent routes each key to a showing dialog, an open menu, or the handler for the
 * current state field. Menu tags, toolbar tools and key handlers all end in onCommand, keyed by
 * numeric action id. PollTask2 calls back through the ResponseHandler and Handler methods as
 * messages, acks, transfers and unread counts arrive, while native TextBox and List screens report
 * through commandAction and dialogs through onLeftSoftKey and onRightSoftKey.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class MessageScreen
        extends Widget
        implements ActionListener, Callback, ResponseHandler, CommandListener, ActivateListener, Handler, DataListener {

    /**
     * Base of every picture link this class builds. AppConfig.buildUrl extends it with the user's
     * uin, then &pic, &gid, &time, &fileid and &encodetype are appended in buildMessageItem and
     * onGroupImageUploaded.
     */
    private static final String FORWARD_URL = "http://fwd.example:8080/forward.jsp?bid=331";

    /**
     * Capacity of items. reset sizes the array with it, and addItem refuses a new chat with
     * message 439 once itemCount reaches it.
     */
    private static int maxItems = 10;
    /**
     * Height of one text line in the normal font. The one-line and two-line panels, their button
     * boxes and the header titles are all sized and centred from it.
     */
    private static final int lineHeight = Fonts.normal.getHeight();
    /**
     * Width of a five-character clock text. paint uses it to keep the selected tab's title clip
     * clear of the clock on the right.
     */
    private static int timeWidth = Fonts.normal.stringWidth("00:00");

    /**
     * Widths of three panel button labels, measured once per screen. drawInputTools and drawPanel
     * size every button highlight and underline from these widths, including buttons whose drawn
     * label is another string, so a new label of a different length keeps the old box.
     */
    private final int firstLabelWidth = MessageScreen.labelFont.stringWidth(Strings.get(284));
    private final int secondLabelWidth = MessageScreen.labelFont.stringWidth(Strings.get(631));
    private final int thirdLabelWidth = MessageScreen.labelFont.stringWidth(Strings.get(620));

    // Toolbar positions of the optional tools; they shift when media is not supported.
    private static int slotHead;
    private static int slotSecond;
    private static int slotThird;
    private static int slotFourth;

    static {
        // With media, the file tool takes slot 2 and the rest follow it. Without media, slotHead
        // is -1. selectedTool only ever holds values from 0 to toolCount-1, so neither openTool
        // nor the toolbar label matches -1, and the other three tools each move one slot left.
        if (PlatformInfo.mediaEnabled) {
            slotHead = 2;
            slotSecond = 3;
            slotThird = 4;
            slotFourth = 5;
        } else {
            slotHead = -1;
            slotSecond = 2;
            slotThird = 3;
            slotFourth = 4;
        }
    }

    /**
     * Title box width is the caption (string 441) plus 20 pixels of padding. onBoundsChanged
     * centres titleRect horizontally on this width.
     */
    private static final int titleBoxWidth = Fonts.normal.stringWidth(Strings.get(441)) + 20;
    /**
     * Caption line plus 6 pixels. titleRect adds another 10 pixels above the box for the focus
     * frame drawn in state 0.
     */
    private static final int titleBoxHeight = Fonts.normal.getHeight() + 6;

    /**
     * Default quick-reply phrases. setPhrases copies all seven into a new Vector whenever no saved
     * list exists.
     */
    private static String[] quickReplies = new String[]{
            Strings.get(295), Strings.get(296), Strings.get(297), Strings.get(298), Strings.get(299), Strings.get(300), Strings.get(301)
    };
    private final String bottomHint = Strings.get(30);
    private final String okLabel = Strings.get(1);
    private final String defaultTitle = Strings.get(0);
    private final String emptyText = Strings.get(2);
    /**
     * Ids from Flags.nextId for this screen's confirmation dialogs. onLeftSoftKey and
     * onRightSoftKey compare the open dialog's id with each of them to decide which confirmation
     * was answered.
     */
    private static final int resendDialogId = Flags.nextId();
    private static final int clearDialogId = Flags.nextId();
    private static final int shareDialogId = Flags.nextId();
    private static final int kickDialogId = Flags.nextId();
    private static int toggleDialogId = Flags.nextId();
    private MainScreen mainScreen;
    /**
     * Focus state: 0 input bar, 1 toolbar, 2 message list, 3 media or recording panel, 4 native
     * input box showing, 5 group upload panel. onKeyEvent dispatches on it, and paint,
     * drawTitleBar and drawInputBar pick colours and frames from it.
     */
    private int state = 0;
    /**
     * Set when addItem brings this screen forward and cleared by leave. The ack and media
     * callbacks return false or skip showing while it is false.
     */
    private boolean active = false;
    private static final Font baseFont = Fonts.normal;
    private static final Font labelFont = Fonts.normal;
    private Emoticons inputHelper;
    private MessageListView messageList;
    private MenuList2 commandMenu;
    private MenuList2 subMenu;
    private MenuList2 contextMenu;
    private Rect savedClip = new Rect();
    /**
     * 200 for a CacheRecord chat of any type but 10, 201 for a RecentItem (group) chat, 203 for a
     * CacheRecord of type 10. Only openChat changes it, and refresh acts only on 200.
     */
    private int chatType = 0;
    /**
     * Messages from the current load not yet inserted. loadMessages sets it to count and counts it
     * down once per inserted item.
     */
    private int remainingItems = 0;
    /**
     * Layout rectangles, rebuilt by onBoundsChanged from the widget bounds. activeRect points at
     * either panelRect or extraPanelRect, depending on whether the media panel needs one line or
     * two.
     */
    private Rect headerRect = null;
    private Rect listRect = null;
    private Rect toolbarRect = null;
    private Rect titleRect = null;
    private Rect footerRect = null;
    private Rect bodyRect = null;
    private Rect inputRect = null;
    private Rect activeRect = null;
    private Rect panelRect = null;
    private Rect extraPanelRect = null;
    private int itemCount = 0;
    /**
     * Open chats in tab order. Slots 0 to itemCount-1 are filled, and removeAt nulls the slot it
     * frees, so every slot past itemCount is null.
     */
    private ChatEntry[] items = null;
    /**
     * Index into items of the open chat. It becomes -1 once the last chat is removed, which
     * refreshAfterAction reads as a cue to leave.
     */
    private int selectedIndex = 0;
    /**
     * First chat shown in the six tab slots. selectIndex keeps selectedIndex between scrollOffset
     * and scrollOffset+5, so paint can draw the tab strip.
     */
    private int scrollOffset = 0;
    /**
     * Chat whose messages are shown. Only openChat sets it. Most handlers cast it to CacheRecord
     * or RecentItem according to chatType.
     */
    private ChatEntry currentChat;
    /**
     * Target and text of the last type-203 send. retryPending resends them once, after
     * onSendStatus with status 8 sets hasPendingSend.
     */
    private ChatEntry lastTarget;
    private String savedText = "";
    private boolean hasPendingSend = false;
    /** Buddy chats that have already shown the media tip. */
    private final Vector tippedChats = new Vector();
    /**
     * Draft for the current chat, held to at most 190 characters by appendText, appendPhrase and
     * the paste action. openChat clears it and action 202 clears it after sending.
     */
    private String inputText = "";
    private TextBox inputBox;
    private Command quickCmd;
    private Command backCmd;
    private Command sendCmd;
    private Command insertCmd;
    private Command pasteCmd = new Command(Strings.get(33), 1, 2);
    /**
     * Quick-reply phrases, up to 10 entries. Every edit made through the phrase list is saved back
     * with PollTask2.setNames(7, phrases), and openChat reloads them from getNames(7).
     */
    private Vector phrases;
    /**
     * Tells saveCmd whether phraseBox holds a new phrase to append or a replacement for the
     * selected one.
     */
    private boolean addingPhrase = false;
    private List phraseList;
    private Command selectCmd;
    private Command cancelCmd = new Command(Strings.get(1), 2, 1);
    private Command addPhraseCmd = new Command(Strings.get(160), 1, 3);
    private Command editPhraseCmd = new Command(Strings.get(164), 1, 2);
    private Command deletePhraseCmd = new Command(Strings.get(161), 1, 4);
    private TextBox phraseBox;
    private Command closeCmd = new Command(Strings.get(1), 2, 1);
    private Command saveCmd = new Command(Strings.get(36), 1, 1);
    private Command validateCmd = new Command(Strings.get(33), 1, 3);
    /**
     * Toolbar sprite sheet, with 20 by 20 icons side by side at x offsets in multiples of 20. The
     * second copy, decoded after ImageUtil.filterBytes, draws unavailable tools. Both stay null if
     * loading fails.
     */
    private Image toolbarIcons = null;
    private Image toolbarIconsDisabled = null;
    /**
     * Index of the highlighted tool while the toolbar has focus (state 1), wrapping from 0 to
     * toolCount-1.
     */
    private int selectedTool = 0;
    /**
     * Tool count of the current toolbar: 6 or 5 for chat type 200 depending on media support, 5
     * for groups, 4 for type 203. handleToolbarKey wraps selectedTool by it.
     */
    private int toolCount = 0;
    /**
     * Transfer shown in the media panel, or null. setMedia, onMediaReceived, onProgress and the
     * camera path set it; clearMedia drops it.
     */
    private ConnectionState currentMedia = null;
    /**
     * Recording counter shown in the panel. isAnimating advances it, and every stop or restart
     * resets it to 0.
     */
    private int recordTicks = 0;
    private int countedFrame = -1;
    private boolean recording = false;
    private boolean hasMedia = false;
    /**
     * Which of the panel's two buttons has focus in state 3: 0 for the first, 1 for the second (or
     * the second line in the two-line panel).
     */
    private int toolFocus = 0;
    /**
     * Set through markPendingKick while a group upload panel should show. It is cleared when the
     * upload finishes, is cancelled from the panel, or is cancelled because its chat is removed.
     */
    private boolean pendingKick = false;
    /**
     * Highlight of the upload panel's single button. It is true while state 5 holds focus there.
     */
    private boolean pressed = false;
    /**
     * Directory for saving received files. onProgress mode 0 takes it once from
     * FileBrowser.getCurrentDir, and action 224 and hasResponse save straight into it afterwards.
     */
    private static String downloadDir;
    /**
     * Chat of a type-203 message still awaiting a status. While it is set, sendCurrentText and
     * action 202 refuse further type-203 sends with a notice.
     */
    private ChatEntry pendingMessage = null;
    /**
     * Frames left before a pending type-203 send is reported as timed out. sendCurrentText sets it
     * to 100, and isAnimating counts it down once per call.
     */
    private int sendTimeout = 0;
    /**
     * Id of the last group opened. It is used for member info, the member submenu and the group
     * lookup in picture links.
     */
    private long currentGroupId = 0L;
    /**
     * Hit rectangles of the six header tabs. paint refills them on each draw from the current tab
     * width.
     */
    private Rect[] itemRects = null;
    private Rect[] scrollLeftRects = null;
    private Rect[] scrollRightRects = null;
    private Rect[] toolRects = null;
    private Rect[] tabRects = null;
    /**
     * Counters of announced messages per chat, keyed by ChatEntry. A chat with an entry here shows
     * the new-message panel while PollTask2 notices are enabled.
     */
    private Hashtable unreadCounts;
    /**
     * True when the file picker was opened by action 1034 and false when opened from a kind-6 tip.
     * onProgress copies it to the transfer's hidden flag and picks count 0 or 2 from it.
     */
    private boolean imageMode = false;
    /**
     * Start and latest time of the hold begun by action 1400. isAnimating fills them on each frame
     * and opens the cancel dialog after 20 seconds.
     */
    private long holdStart = 0L;
    private long holdNow = 0L;
    private boolean holding = false;
    private static final int cancelDialogId = Flags.nextId();
    /**
     * Label of the upload panel's button. handlePanelKey compares it with strings 2 and 231 to
     * choose between cancel and retry.
     */
    private String panelActionText = Strings.get(2);
    private String statusText = Strings.get(696);


    /**
     * Builds the screen's parts in an order the later steps rely on. reset needs mainScreen for
     * the chat indicator. The input box, its commands and the menus exist before onBoundsChanged
     * creates and places the message list. The toolbar images load before any paint. Last, the
     * screen registers as PollTask2's callback and view, so transfer and message events can reach
     * it from then on.
     */
    public MessageScreen(MainScreen screen) {
        super(screen.gameCanvas);
        this.mainScreen = screen;

        // With itemCount still 0, reset takes exactly 1 from the chat indicator in either mode,
        // then allocates items.
        reset();

        this.inputHelper = new Emoticons(this, this.mainScreen);

        setPhrases((Vector) null);
        this.inputText = "";
        // Native input box capped at 190 characters, the same limit appendText, appendPhrase and
        // the paste action keep for inputText.
        this.inputBox = new TextBox(Strings.get(317), "", 190, 0);

        this.backCmd = new Command(Strings.get(1), 2, 1);
        this.sendCmd = new Command(Strings.get(37), 1, 1);
        this.insertCmd = new Command(Strings.get(38), 1, 2);
        this.quickCmd = new Command(Strings.get(294), 1, 2);
        this.selectCmd = new Command(this.defaultTitle, 1, 1);

        ((Displayable) this.inputBox).addCommand(this.backCmd);
        ((Displayable) this.inputBox).addCommand(this.sendCmd);
        ((Displayable) this.inputBox).addCommand(this.insertCmd);
        ((Displayable) this.inputBox).addCommand(this.quickCmd);

        // Paste is offered only when PasteHelper reports it enabled. openTextInput checks again
        // each time the box opens.
        if (PasteHelper.isEnabled()) {
            ((Displayable) this.inputBox).addCommand(this.pasteCmd);
        }

        ((Displayable) this.inputBox).setCommandListener(this);

        // Reads the sprite sheet into a byte array and decodes it. It then passes the same array
        // through ImageUtil.filterBytes and decodes it again for the unavailable-tool icons. Any
        // exception leaves the images null and is swallowed.
        try {
            InputStream in = getClass().getResourceAsStream("/toolbar.png");
            byte[] data = ImageUtil.readFully(in);
            this.toolbarIcons = Image.createImage(data, 0, data.length);
            ImageUtil.filterBytes(data);

            this.toolbarIconsDisabled = Image.createImage(data, 0, data.length);
            in.close();
        } catch (Exception e) {
        }

        // Three menus: the command menu opened by the left soft key, a submenu that showSubMenu
        // attaches under one of its entries, and a context menu shown over the selected message.
        this.commandMenu = new MenuList2(this.host);
        this.subMenu = new MenuList2(this.host, 1);
        this.contextMenu = new MenuList2(this.host, 2);

        // Phrase editor, capped at 15 characters per phrase.
        this.phraseBox = new TextBox(Strings.get(162), "", 15, 0);

        ((Displayable) this.phraseBox).addCommand(this.saveCmd);
        ((Displayable) this.phraseBox).addCommand(this.closeCmd);
        ((Displayable) this.phraseBox).setCommandListener(this);

        onBoundsChanged();

        PollTask2.setCallback((ResponseHandler) this);

        this.unreadCounts = new Hashtable();

        PollTask2.setView((Handler) this);
    }

    /**
     * Uses the given Vector as the phrase store. When it is null or empty, a fresh Vector with the
     * seven defaults is used instead. The list is kept by reference, so phrase edits change the
     * caller's Vector.
     */
    private void setPhrases(Vector list) {
        if ((list == null) || (list.size() == 0)) {
            this.phrases = new Vector();

            for (int i = 0; i < quickReplies.length; i++) {
                this.phrases.addElement(quickReplies[i]);
            }
        } else {
            this.phrases = list;
        }
    }

    /**
     * Derives every rectangle from the bounds, bottom up: the footer, the toolbar 27 pixels above
     * it, the title box above the toolbar, the input area covering both, the panels above the
     * input area, and the body filling what is left under the 48-pixel header. For example, with
     * bounds y 0, height 320, panelHeight 30 and a 16-pixel font, the footer is at 290, the
     * toolbar at 263, the title at 263-22-10 = 231 with height 32, the input area 59 high, and the
     * body 320-48-59-30 = 183.
     */
    public final void onBoundsChanged() {
        this.headerRect = new Rect(super.bounds.x, super.bounds.y, super.bounds.width, 48);

        this.itemRects = new Rect[6];

        for (int i = 0; i < 6; i++) {
            this.itemRects[i] = new Rect();
        }

        this.footerRect = new Rect(super.bounds.x, super.bounds.y + super.bounds.height - MainScreen.panelHeight, super.bounds.width, MainScreen.panelHeight);
        this.toolbarRect = new Rect(super.bounds.x, this.footerRect.y - 24 - 3, super.bounds.width, 27);
        this.titleRect = new Rect((super.bounds.width - titleBoxWidth) / 2, this.toolbarRect.y - titleBoxHeight - 7 - 3, titleBoxWidth, titleBoxHeight + 7 + 3);
        this.inputRect = new Rect(super.bounds.x, this.titleRect.y, super.bounds.width, this.titleRect.height + this.toolbarRect.height);
        // One-line panel 3 pixels above the input area, lineHeight+6 high. The two-line panel is
        // 2*lineHeight+9 high, so with a 16-pixel line they are 22 and 41 pixels.
        this.panelRect = new Rect(super.bounds.x + 3, this.inputRect.y - lineHeight - 6 - 3, super.bounds.width - 6, lineHeight + 6);
        this.activeRect = this.panelRect;
        this.extraPanelRect = new Rect(super.bounds.x + 3, this.inputRect.y - (lineHeight << 1) - 9 - 3, super.bounds.width - 6, (lineHeight << 1) + 9);

        this.bodyRect = new Rect(super.bounds.x, super.bounds.y + this.headerRect.height, super.bounds.width, super.bounds.height - this.headerRect.height - this.inputRect.height - this.footerRect.height);
        this.listRect = new Rect(this.bodyRect.x + 3, this.bodyRect.y + 3, this.bodyRect.width - 6, this.bodyRect.height - 6);
        // Three tool hit boxes, 22 pixels apart from 6 pixels into the toolbar, the same spacing
        // drawToolbar uses for icons.
        this.toolRects = new Rect[3];
        this.toolRects[0] = new Rect(this.toolbarRect.x + 6, this.toolbarRect.y, 22, 24);
        this.toolRects[1] = new Rect(this.toolbarRect.x + 6 + 22, this.toolbarRect.y, 22, 24);
        this.toolRects[2] = new Rect(this.toolbarRect.x + 6 + 44, this.toolbarRect.y, 22, 24);

        this.tabRects = new Rect[2];
        this.tabRects[0] = new Rect(this.toolbarRect.x + 6, this.toolbarRect.y, 22, 24);
        this.tabRects[1] = new Rect(this.toolbarRect.x + 6 + 22, this.toolbarRect.y, 22, 24);
        // Index 0 covers the header's edge arrows and index 1 those beside the title box. Each is
        // 20 pixels wide, and the title ones are half the input area high.
        this.scrollLeftRects = new Rect[2];
        this.scrollRightRects = new Rect[2];
        this.scrollLeftRects[0] = new Rect(super.bounds.x, super.bounds.y, 20, 25);
        this.scrollRightRects[0] = new Rect(super.bounds.x + super.bounds.width - 20, super.bounds.y, 20, 25);
        this.scrollLeftRects[1] = new Rect(this.inputRect.x, this.inputRect.y, 20, this.inputRect.height / 2);
        this.scrollRightRects[1] = new Rect(this.inputRect.x + this.inputRect.width - 20, this.inputRect.y, 20, this.inputRect.height / 2);

        // The list is created once, with a row height of the font height plus 3 but at least 23.
        // Later calls only resize and move it.
        if (this.messageList == null) {
            this.messageList = new MessageListView(this.mainScreen, 20, 4, this.listRect.width, this.listRect.height, baseFont.getHeight() + 3 > 23 ? baseFont.getHeight() + 3 : 23);
        } else {
            if ((this.recording) || (this.hasMedia)) {
                this.messageList.setHeight(this.listRect.height - this.activeRect.height);
            } else {
                this.messageList.setHeight(this.listRect.height);
            }
            this.messageList.setHeight(this.listRect.height);
            this.messageList.setWidth(this.listRect.width);
        }

        this.messageList.setPosition(this.listRect.x, this.listRect.y);
    }

    /**
     * Ignores indexes outside 0 to itemCount-1, then scrolls the six-slot tab window just enough
     * to show the choice. For example, with scrollOffset 0, choosing 7 sets scrollOffset to 7-6+1
     * = 2, so the slots show chats 2 to 7. Choosing below scrollOffset makes it the first slot.
     */
    private void selectIndex(int index) {
        if ((index < 0) || (index >= this.itemCount))
            return;
        this.selectedIndex = index;

        if (this.scrollOffset > index) {
            this.scrollOffset = index;
        }

        if (index >= this.scrollOffset + 6)
            this.scrollOffset = (index - 6 + 1);
    }

    /**
     * Moves to the next chat, wrapping from the last to the first, and opens it. With zero or one
     * chat nothing happens.
     */
    private void selectNext() {
        if (this.itemCount <= 1)
            return;
        selectIndex((this.selectedIndex + 1) % this.itemCount);
        openChat(this.selectedIndex);
    }

    private void selectPrevious() {
        if (this.itemCount <= 1)
            return;
        // Adding itemCount before the modulo keeps the index non-negative. From 0 with 4 chats,
        // (0-1+4)%4 = 3 selects the last chat.
        selectIndex((this.selectedIndex - 1 + this.itemCount) % this.itemCount);
        openChat(this.selectedIndex);
    }

    /**
     * Drops the chat at index from items and undoes what depends on it: a running transfer or
     * group upload for its id is stopped, later chats shift left, and the selection and chat
     * indicator are adjusted. Indexes past the last chat are ignored.
     */
    private void removeAt(int index) {
        if (index > this.itemCount - 1) {
            return;
        }

        // In per-chat mode the indicator counts one per chat, so this chat's share is taken off
        // first.
        if (this.mainScreen.chatIndicator.perChat) {
            this.mainScreen.chatIndicator.adjust(-1);
        }

        long id;

        // A transfer running for this chat is failed, and the media and recording flags are
        // cleared so the panel goes away.
        if ((PollTask2.findCurrentTask(id = this.items[index].getId())) != null) {
            PollTask2.failTransfer();
            this.currentMedia = null;
            this.recording = false;
            this.hasMedia = false;
        }

        ChatEntry task;
        // A group upload for this chat is cancelled and its panel flag is cleared.
        if (((task = PollTask2.getUploadFileInfo()) != null) && (id == task.getId())) {
            PollTask2.cancelUpload();
            this.pendingKick = false;
        }

        for (int i = index; i < this.itemCount - 1; i++) {
            this.items[i] = this.items[(i + 1)];
        }

        // Nulls the freed last slot, keeping every slot past itemCount null.
        this.items[(this.itemCount - 1)] = null;
        this.itemCount -= 1;

        // A chat removed before the selected one moves the selection back with its chat. Else the
        // selection keeps its slot modulo the new count. For example, selected 4 of 5 with item 4
        // removed gives 4 % 4 = 0, so the selection wraps to the first chat.
        if (this.itemCount > 0) {
            if (index < this.selectedIndex) {
                --this.selectedIndex;
            }
            this.selectedIndex %= this.itemCount;
            if (this.scrollOffset > this.selectedIndex)
                this.scrollOffset = this.selectedIndex;
        } else {
            // With no chats left the selection becomes -1, and the indicator drops one more for
            // the screen itself. This matches the extra one that reset and addItem account for.
            this.selectedIndex = -1;
            this.mainScreen.chatIndicator.adjust(-1);
        }

        this.mainScreen.chatIndicator.update();
    }

    /**
     * Removes the first open chat equal to entry. An entry that is not open changes nothing.
     */
    public final void removeChat(ChatEntry entry) {
        for (int i = 0; i < this.itemCount; i++) {
            if (entry.equals(this.items[i])) {
                removeAt(i);
                return;
            }
        }
    }

    /**
     * Removes the front chat as many times as there were chats at the start. Each removal goes
     * through removeAt, so each chat's transfers are stopped and the indicator adjusted.
     */
    private void clearItems() {
        int count = this.itemCount;

        for (int i = 0; i < count; i++) {
            removeAt(0);
        }
    }

    public final ChatEntry[] getItems() {
        return this.items;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Takes this screen's share off the chat indicator before emptying the list: in per-chat mode
     * one plus one per open chat, otherwise one. It then replaces items with a new array of
     * maxItems slots and returns selection and scroll to 0.
     */
    public final void reset() {
        if (this.mainScreen.chatIndicator.perChat)
            this.mainScreen.chatIndicator.adjust(-(1 + this.itemCount));
        else {
            this.mainScreen.chatIndicator.adjust(-1);
        }

        this.itemCount = 0;
        this.items = new ChatEntry[maxItems];
        this.selectedIndex = 0;
        this.scrollOffset = 0;
    }

    public final boolean isVisible() {
        return this.active;
    }

    /**
     * Loads the chat at index into the view. It records a group id, reloads the phrases, drops any
     * media panel and removes the entry from PollTask2's recent list. It then chooses chatType and
     * toolCount from the entry's class and type, reloads the history into a cleared list, and may
     * add one tip to an empty buddy chat. The only return gives true.
     */
    private boolean openChat(int index) {
        ChatEntry entry;
        // A RecentItem entry is a group chat, so its id becomes currentGroupId for member and
        // picture lookups. Other entries keep the previous value.
        if ((entry = this.items[index]) instanceof RecentItem)
            this.currentGroupId = ((RecentItem) entry).getId();

        setPhrases(PollTask2.getNames(7));
        clearMedia();
        PollTask2.chatEventHandler.removeRecent(entry);

        int count = 0;
        Vector messages = new Vector();

        if ((entry instanceof CacheRecord)) {
            // For type 10, the whole message Vector is loaded and count is its size. Any exception
            // is printed and leaves an empty list.
            if (entry.getType() == 10) {
                this.chatType = 203;
                this.toolCount = 4;

                try {
                    messages = ((CacheRecord) entry).getMessages();
                    count = messages.size();
                } catch (Exception e) {
                    e.printStackTrace();
                    messages = new Vector();
                    count = 0;
                }
            } else {
                // For other CacheRecords, count comes from getMessages while the Vector comes from
                // getHistory. loadMessages then reads the first count entries of the history.
                try {
                    count = ((CacheRecord) entry).getMessages().size();
                    messages = ((CacheRecord) entry).getHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                    count = 0;
                    messages = new Vector();
                }

                this.chatType = 200;

                if (PlatformInfo.mediaEnabled)
                    this.toolCount = 6;
                else
                    this.toolCount = 5;

                // A transfer already running for this chat is shown again in the media panel.
                this.currentMedia = PollTask2.findCurrentTask(entry.getId());

                if (this.currentMedia != null)
                    this.hasMedia = true;
                else
                    this.hasMedia = false;
            }
        } else if ((entry instanceof RecentItem)) {
            messages = ((RecentItem) entry).getHistory();
            count = messages.size();
            this.chatType = 201;
            this.toolCount = 5;
        }

        this.currentChat = entry;
        this.messageList.clear();
        this.inputText = "";
        loadMessages(messages, count);
        this.state = 0;

        // A transfer at phase 28 moves focus straight to the panel with its first button selected.
        if ((this.currentMedia != null) && (this.currentMedia.getPhase() == 28)) {
            this.state = 3;
            this.toolFocus = 0;
        }

        if ((entry instanceof CacheRecord)) {
            CacheRecord contact = (CacheRecord) entry;

            // An empty chat with a CacheRecord gets at most one tip. Level-0 contacts get tip 478.
            // Otherwise, with media enabled, a contact with a positive duration, or any contact
            // while the user is VIP, gets the media tip once per screen, since tippedChats
            // remembers it.
            if (this.messageList.size() == 0) {
                if (contact.getLevel() == 0) {
                    FileItem tip;
                    (tip = new FileItem("", Strings.get(478), baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth)).addAction(Strings.get(479));
                    this.messageList.add(tip, true);
                    this.messageList.scrollToBottom();
                } else if ((PlatformInfo.mediaEnabled) && (this.tippedChats.indexOf(contact) < 0)) {
                    if ((contact.duration > 0L) || (PollTask2.isVip())) {
                        this.tippedChats.addElement(contact);
                        FileItem tip;
                        (tip = new FileItem("",
                                PollTask2.isVip() ? Strings.get(641) : Strings.get(628),
                                baseFont,
                                this.listRect.width - 12 - MainScreen.scrollbarWidth,
                                6))
                                .addAction(Strings.get(629));
                        this.messageList.add(tip, true);
                        this.messageList.scrollToBottom();
                    }
                }
            }
        }

        return true;
    }

    /**
     * Opens a RecentItem or CacheRecord as a tab. An open tab with the same id and type is reused;
     * otherwise the entry is appended unless maxItems tabs are open, in which case message 439
     * shows and false is returned. The tab is then selected and opened, and the screen is brought
     * forward if it is not current. Any other entry class returns false with nothing changed.
     */
    public final boolean addItem(ChatEntry entry) {
        if (((entry instanceof RecentItem)) || ((entry instanceof CacheRecord))) {

            long id = entry.getId();
            int found = -1;

            for (int i = 0; i < this.itemCount; i++) {
                if ((id == this.items[i].getId()) && (entry.getType() == this.items[i].getType())) {
                    found = i;

                    break;
                }
            }

            if ((found == -1) && (this.itemCount >= maxItems)) {
                this.mainScreen.showMessage(Strings.get(439), 1);
                return false;
            }

            if (found == -1) {
                if (this.itemCount < maxItems) {
                    this.items[this.itemCount] = entry;
                    this.itemCount += 1;
                    // The indicator gains one for the first chat, or for every chat in per-chat
                    // mode. reset and removeAt take the same amounts away.
                    if ((this.itemCount == 1) || (this.mainScreen.chatIndicator.perChat)) {
                        this.mainScreen.chatIndicator.adjust(1);
                    }

                    this.mainScreen.chatIndicator.update();
                }

                found = this.itemCount - 1;
            }

            selectIndex(found);
            openChat(found);

            if (!super.host.getCurrentWidget().equals(this)) {
                super.host.showScreen(this, true);
                this.active = true;
                super.host.requestRepaint();
            }

            ((Canvas) super.host).repaint();

            return true;
        }

        return false;
    }

    /**
     * Returns to the group screen when it is on the host's stack, otherwise one step back. It then
     * marks the screen inactive and closes all three menus, so none stays open for the next visit.
     */
    public final void leave() {
        if (super.host.findScreen(this.mainScreen.groupScreen) >= 0) {
            super.host.popTo(this.mainScreen.groupScreen);
        } else
            super.host.goBack();
        this.mainScreen.chatIndicator.onLeave();
        this.active = false;
        this.contextMenu.setOpen(false);
        this.subMenu.setOpen(false);
        this.commandMenu.setOpen(false);
    }


    /**
     * Builds an item for each of the first count messages and inserts each at position 0, so the
     * list ends up in the reverse of the Vector's order. The list then scrolls to the bottom.
     * Nothing is inserted when messages is null or empty or count is 0.
     */
    private void loadMessages(Vector messages, int count) {
        this.remainingItems = count;

        if ((messages != null) && (messages.size() != 0) && (count != 0)) {
            for (int i = 0; i < count; i++) {
                FileItem item = buildMessageItem((RequestBase) messages.elementAt(i));
                this.messageList.insert(item, 0, true);
                this.remainingItems -= 1;
            }

            this.messageList.scrollToBottom();
        }
    }

    /**
     * Acts only on chat type 200. It clears the list, the draft and the tool selection, returns
     * focus to the input bar, and recomputes toolCount from media support.
     */
    public final void refresh() {
        if (this.chatType == 200) {
            this.selectedTool = 0;
            this.messageList.clear();
            this.chatType = 200;
            this.inputText = "";
            this.state = 0;

            if (PlatformInfo.mediaEnabled)
                this.toolCount = 6;
            else
                this.toolCount = 5;
        }
    }

    /**
     * Filled triangle pointing left with its tip at (x, y), 5 pixels wide and 10 high.
     */
    private static void drawLeftArrow(int x, int y, int size, Graphics graphics) {
        graphics.fillTriangle(x, y, x + 5, y - 5, x + 5, y + 5);
    }

    /**
     * Mirror of drawLeftArrow. The tip is at (x, y) and the base is 5 pixels to the left.
     */
    private static void drawRightArrow(int x, int y, int size, Graphics graphics) {
        graphics.fillTriangle(x, y, x - 5, y - 5, x - 5, y + 5);
    }

    /**
     * Fills the command menu for the current focus and chat type, then opens it just above the
     * footer. Each Tag pairs a string with an action id that comes back through onCommand. A last
     * argument of 1 marks entries that open a submenu through showSubMenu, and 2 is passed where
     * the entry's condition fails.
     */
    private void showMainMenu() {
        this.commandMenu.clearItems();

        if (this.state == 2) {
            FileItem item;

            if ((item = this.messageList.getSelected()) != null) {
                // Text messages (kind 0) get copy (209), Navigator.open of the content (225), SMS
                // composer (2001) and file view (1012). Groups then add the sender submenu (232);
                // the other chat types show the contact instead (213).
                if (item.kind == 0) {
                    this.commandMenu.addItem(new Tag(Strings.get(32), 209, this, 0));
                    this.commandMenu.addItem(new Tag(Strings.get(185), 225, this, 0));
                    this.commandMenu.addItem(new Tag(Strings.get(183), 2001, this, 0));
                    this.commandMenu.addItem(new Tag(Strings.get(184), 1012, this, 0));

                    if (this.chatType == 201)
                        this.commandMenu.addItem(new Tag(Strings.get(653), 232, this, 1));
                    else
                        this.commandMenu.addItem(new Tag(Strings.get(44), 213, this, 0));
                } else if (item.kind == 1) {
                    // File messages get a view entry (220) only when their content names a path.
                    // The label depends on file type 2 or 3, and other types get no entry.
                    String path = parseFilePath(item.content);
                    int fileType = parseFileType(item.content);
                    if ((path != null) && (path.length() > 0)) {
                        if (fileType == 2)
                            this.commandMenu.addItem(new Tag(Strings.get(318), 220, this, 0));
                        else if (fileType == 3)
                            this.commandMenu.addItem(new Tag(Strings.get(285), 220, this, 0));
                    }
                }
            }
            this.commandMenu.addItem(new Tag(Strings.get(31), 219, this, 0));
        } else {
            this.commandMenu.addItem(new Tag(Strings.get(159), 1043, this, 1));
            this.commandMenu.addItem(new Tag(Strings.get(38), 201, this, 0));

            // Quick replies (203) are passed 0 when phrases exist and 2 otherwise. setPhrases
            // always leaves at least the defaults, so in practice phrases is non-empty.
            if ((this.phrases != null) && (this.phrases.size() > 0))
                this.commandMenu.addItem(new Tag(Strings.get(294), 203, this, 0));
            else {
                this.commandMenu.addItem(new Tag(Strings.get(294), 203, this, 2));
            }
            if (this.chatType == 200) {
                this.commandMenu.addItem(new Tag(Strings.get(516), 1032, this, 1));
                this.commandMenu.addItem(new Tag(Strings.get(41), 207, this, 1));

                this.commandMenu.addItem(new Tag(Strings.get(44), 213, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(480), 1027, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(445), 1025, this, 0));
            } else if (this.chatType == 203) {
                this.commandMenu.addItem(new Tag(Strings.get(44), 213, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(480), 1027, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(445), 1025, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(90), 1016, this, 0));
            } else if (this.chatType == 201) {
                this.commandMenu.addItem(new Tag(Strings.get(318), 226, this, 1));
                RecentItem group;
                // Leave-group (227) is passed 0 for members and 2 for the group's owner.
                if ((group = (RecentItem) this.currentChat).getOwnerUin() != PollTask2.getUin())
                    this.commandMenu.addItem(new Tag(Strings.get(649), 227, this, 0));
                else {
                    this.commandMenu.addItem(new Tag(Strings.get(649), 227, this, 2));
                }

                // Online state 0 offers action 230, which calls changeState with 1; any other
                // state offers 231, which calls it with 0.
                if ((this.currentChat instanceof RecentItem)) {
                    if (group.getOnlineState() == 0)
                        this.commandMenu.addItem(new Tag(Strings.get(118), 230, this, 0));
                    else {
                        this.commandMenu.addItem(new Tag(Strings.get(119), 231, this, 0));
                    }
                }
                this.commandMenu.addItem(new Tag(Strings.get(480), 1027, this, 0));
                this.commandMenu.addItem(new Tag(Strings.get(445), 1025, this, 0));
            }
        }

        // Group chats add the picture submenu (236) in every focus state.
        if (this.chatType == 201)
            this.commandMenu.addItem(new Tag(Strings.get(689), 236, this, 1));
        // Places the menu so its bottom edge meets the footer's top.
        this.commandMenu.setPosition(0, this.footerRect.y - this.commandMenu.getHeight());
        this.commandMenu.setOpen(true);
    }

    /**
     * Rebuilds the submenu for a parent action and attaches it under that entry of the command
     * menu. Parents handled are 207, 1032, 1043, 226, 232 and 236; any other parent attaches an
     * empty submenu. For 232, the entries depend on the selected message's sender and on who owns
     * the group.
     */
    private void showSubMenu(int action) {
        this.subMenu.clearItems();

        // 207 offers openProfile (84) and an external link with the chat id (85).
        if (action == 207) {
            this.subMenu.addItem(new Tag(Strings.get(488), 84, this, 0));
            this.subMenu.addItem(new Tag(Strings.get(489), 85, this, 0));
        } else if (action == 1032) {
            // 204 opens the camera and 205 starts recording, the latter passed 0 only when
            // canForward allows. With media, 1034 picks a file and 1112 calls sendReadReceipt.
            this.subMenu.addItem(new Tag(Strings.get(278), 204, this, 0));

            if (canForward()) {
                this.subMenu.addItem(new Tag(Strings.get(447), 205, this, 0));
            } else {
                this.subMenu.addItem(new Tag(Strings.get(447), 205, this, 2));
            }

            if (PlatformInfo.mediaEnabled) {
                this.subMenu.addItem(new Tag(Strings.get(455), 1034, this, 0));
                this.subMenu.addItem(new Tag(Strings.get(619), 1112, this, 0));
            }
        } else if (action == 1043) {
            this.subMenu.addItem(new Tag(Strings.get(561), 219, this, 0));

            if (this.chatType == 200) {
                CacheRecord contact = (CacheRecord) this.currentChat;

                // Entry 1003 is passed 0 for contacts with bit 0x20 or 0x40 of size set, or at
                // level 0. Groups and type 203 always pass 2.
                if (((contact.size & 0x20L) != 0L) || ((contact.size & 0x40L) != 0L) || (contact.getLevel() == 0))
                    this.subMenu.addItem(new Tag(Strings.get(177), 1003, this, 0));
                else
                    this.subMenu.addItem(new Tag(Strings.get(177), 1003, this, 2));
            } else {
                this.subMenu.addItem(new Tag(Strings.get(177), 1003, this, 2));
            }
        } else if (action == 226) {
            this.subMenu.addItem(new Tag(Strings.get(134), 211, this, 0));
            this.subMenu.addItem(new Tag(Strings.get(650), 212, this, 0));
            this.subMenu.addItem(new Tag(Strings.get(651), 228, this, 0));
            this.subMenu.addItem(new Tag(Strings.get(652), 229, this, 0));
        } else if (action == 232) {
            long uin;

            // Sender actions need a positive sender uin. onMessageAcked sets removed members to
            // -1, so every entry for them is passed 2.
            if ((uin = this.messageList.getSelected().getSenderUin()) > 0L) {
                // Member info (1107) needs a group id above 0.
                if (this.currentGroupId <= 0L) {
                    this.subMenu.addItem(new Tag(Strings.get(595), 1107, this, 2));
                } else
                    this.subMenu.addItem(new Tag(Strings.get(595), 1107, this, 0));
                this.subMenu.addItem(new Tag(Strings.get(44), 53, this, 0));

                // For a valid uin other than the user's own, friends get chat (234) and everyone
                // else gets 1400 (0 only with profile flag C) and 233. Removing the member (235)
                // is passed 0 only when the user owns the group. For the user's own messages all
                // three entries are passed 2.
                if (PollTask2.isValidUin(uin)) {
                    if (uin != PollTask2.getUin()) {
                        if (PollTask2.isFriend(uin)) {
                            this.subMenu.addItem(new Tag(Strings.get(634), 234, this, 0));
                            this.subMenu.addItem(new Tag(Strings.get(90), 233, this, 2));
                        } else {
                            this.subMenu.addItem(new Tag(Strings.get(662), 1400, this, PollTask2.isProfileFlagC() ? 0 : 2));
                            this.subMenu.addItem(new Tag(Strings.get(90), 233, this, 0));
                        }
                        RecentItem group = (RecentItem) this.currentChat;
                        if (PollTask2.getUin() == group.getOwnerUin())
                            this.subMenu.addItem(new Tag(Strings.get(654), 235, this, 0));
                        else
                            this.subMenu.addItem(new Tag(Strings.get(654), 235, this, 2));
                    } else {
                        this.subMenu.addItem(new Tag(Strings.get(634), 234, this, 2));
                        this.subMenu.addItem(new Tag(Strings.get(90), 233, this, 2));
                        this.subMenu.addItem(new Tag(Strings.get(654), 235, this, 2));
                    }
                }
            } else {
                this.subMenu.addItem(new Tag(Strings.get(595), 1107, this, 2));
                this.subMenu.addItem(new Tag(Strings.get(44), 53, this, 2));
                this.subMenu.addItem(new Tag(Strings.get(634), 234, this, 2));
                this.subMenu.addItem(new Tag(Strings.get(90), 233, this, 2));
                this.subMenu.addItem(new Tag(Strings.get(654), 235, this, 2));
            }
        }

        // 236 offers the image picker (237) only with media support, and the camera (238) always.
        if (action == 236) {
            if (PlatformInfo.mediaEnabled) {
                this.subMenu.addItem(new Tag(Strings.get(684), 237, this, 0));
            }
            this.subMenu.addItem(new Tag(Strings.get(685), 238, this, 0));
        }

        // Places the submenu's bottom at the footer's top, like the command menu.
        this.subMenu.setPosition(0, this.footerRect.y - this.subMenu.getHeight());

        this.commandMenu.attachSubMenu(this.subMenu, action);
    }

    /**
     * Builds a fresh implicit List of the phrases on each call, with commands chosen by count. Add
     * appears only below 10 phrases, edit when any exist, and delete only with two or more, so the
     * last phrase cannot be removed from here.
     */
    private void showPhraseList() {
        this.phraseList = new List("", 3);

        for (int i = 0; i < this.phrases.size(); i++) {
            this.phraseList.append((String) this.phrases.elementAt(i), null);
        }

        ((Displayable) this.phraseList).addCommand(this.cancelCmd);
        ((Displayable) this.phraseList).addCommand(this.selectCmd);

        if (this.phrases.size() < 10) {
            ((Displayable) this.phraseList).addCommand(this.addPhraseCmd);
        }

        if (this.phraseList.size() > 0) {
            ((Displayable) this.phraseList).addCommand(this.editPhraseCmd);
        }

        if (this.phraseList.size() > 1) {
            ((Displayable) this.phraseList).addCommand(this.deletePhraseCmd);
        }

        ((Displayable) this.phraseList).setCommandListener(this);
        super.host.showDisplayable(this.phraseList, true);
    }

    /**
     * True only for a CacheRecord chat when the platform supports voice, the contact has
     * capability bit 2, and its level is 10 or 30. The single & operators evaluate every part even
     * when an earlier one is false.
     */
    private boolean canForward() {
        if ((this.currentChat instanceof CacheRecord)) {
            CacheRecord contact = (CacheRecord) this.currentChat;

            return PlatformInfo.supportsVoice() & contact.hasCapability(2L) &
                    ((contact.getLevel() == 10) || (contact.getLevel() == 30));
        }

        return false;
    }

    /**
     * Adds an acknowledged message when the contact and its type match the open chat, and returns
     * true so the caller knows it was shown. It returns false when the screen is inactive, either
     * argument is null, or the chat differs. The list auto-scrolls only if the user has not
     * scrolled up.
     */
    public final boolean onMessageAck(CacheRecord contact, RequestBase message) {
        if ((message == null) || (contact == null) || (!this.active))
            return false;
        if ((contact.equals(this.currentChat)) &&
                (contact.getType() == this.currentChat.getType())) {
            FileItem item = buildMessageItem(message);

            this.messageList.add(item, true);

            if (!this.messageList.isScrolledUp())
                this.messageList.scrollToBottom();
            return true;
        }

        return false;
    }

    /**
     * Shows a failed message for the open chat, matched by equals alone without the type check
     * used in onMessageAck, and asks for a repaint.
     */
    public final boolean onMessageFailed(CacheRecord contact, RequestBase message) {
        if ((message == null) || (contact == null) || (!this.active))
            return false;
        if (contact.equals(this.currentChat)) {
            FileItem item = buildMessageItem(message);

            this.messageList.add(item, true);

            if (!this.messageList.isScrolledUp())
                this.messageList.scrollToBottom();
            super.host.requestRepaint();
            return true;
        }

        return false;
    }

    /**
     * Handles the status of a type-203 send. A missing pending send, status 0 or an inactive
     * screen just clears the pending state. For the open chat, status 8 clears it, sets
     * hasPendingSend for retryPending, and when the contact's extra decodes to c2cType 2 with
     * service type 0 calls sendBlock for the last temp session. Any other status adds a fixed
     * failure notice. A status for another chat leaves pendingMessage set until isAnimating times
     * it out.
     */
    public final void onSendStatus(int status) {
        if ((this.pendingMessage == null) || (status == 0) || (!this.active)) {
            this.sendTimeout = 0;
            this.pendingMessage = null;
            return;
        }

        if ((this.pendingMessage.getId() == this.currentChat.getId()) &&
                (this.pendingMessage.getType() == this.currentChat.getType())) {
            if (status == 8) {
                CacheRecord contact = (CacheRecord) this.currentChat;
                DecryptedSigC2CMsg signature;

                if (((signature = PollTask2.decodePacket(contact.extra)) != null) && (signature.commonData.c2cType == 2) && (signature.commonData.serviceType == 0)) {
                    PollTask2.sendBlock(PollTask2.getLastTempSession().sessionId, PollTask2.getLastTempSession().targetUin);
                }

                this.sendTimeout = 0;
                this.pendingMessage = null;
                this.hasPendingSend = true;
            } else {
                showNotice("消息发送失败，服务器错误！");
            }
        }

        this.mainScreen.gameCanvas.requestRepaint();
    }

    /**
     * Adds a group message when the group is the open chat and repaints. Returns false when
     * inactive, when an argument is null, or for another group.
     */
    public final boolean onGroupMessageAck(RecentItem group, RequestBase message) {
        if ((message == null) || (group == null) || (!this.active))
            return false;
        if (group.equals(this.currentChat)) {
            FileItem item = buildMessageItem(message);

            this.messageList.add(item, true);

            if (!this.messageList.isScrolledUp())
                this.messageList.scrollToBottom();
            this.mainScreen.gameCanvas.requestRepaint();
            return true;
        }

        return false;
    }

    /**
     * Stops any recording, then shows a notice for codes 100, 101, 103, 105 and 106, where 105 and
     * 106 share string 303. Other codes only repaint.
     */
    public final void onError(int code) {
        stopRecording();

        if (code == 100)
            showNotice(Strings.get(290));
        else if (code == 103)
            showNotice(Strings.get(302));
        else if (code == 101)
            showNotice(Strings.get(291));
        else if (code == 105)
            showNotice(Strings.get(303));
        else if (code == 106) {
            showNotice(Strings.get(303));
        }

        this.mainScreen.gameCanvas.requestRepaint();
    }

    /**
     * Kind 1 ends a recording. If one was running, data longer than 10 bytes becomes a new
     * outgoing transfer, and null or empty data shows notice 290. Data of 1 to 10 bytes is dropped
     * without a notice, as is any kind-1 data arriving when recording was already off. That is the
     * case after handleRecordKey clears the flag on back or the second button.
     */
    public final void onMediaReceived(int kind, byte[] data) {
        if (kind == 1) {
            boolean wasRecording = this.recording;

            stopRecording();

            if (wasRecording) {
                if ((data != null) && (data.length > 0)) {
                    if (data.length > 10) {
                        // updatedAt holds the sender uin, createdAt the chat id (isDownloading
                        // compares it), time the byte length and count 0. The name is a newGuid
                        // value plus 0.amr, and status 3 marks a recording, which drawInputTools
                        // shows on one line. The transfer starts with the contact's duration and
                        // size.
                        this.currentMedia = new ConnectionState();
                        this.currentMedia.updatedAt = PollTask2.getUin();
                        this.currentMedia.createdAt = this.currentChat.getId();
                        this.currentMedia.pending = new CachedStream(data);
                        this.currentMedia.time = data.length;
                        this.currentMedia.count = 0;
                        this.currentMedia.text = new StringBuffer().append(newGuid()).append("0.amr").toString();
                        this.currentMedia.status = 3;
                        this.currentMedia.hidden = true;
                        this.hasMedia = true;
                        PollTask2.startTransfer(
                                ((CacheRecord) this.currentChat).duration,
                                ((CacheRecord) this.currentChat).size,
                                this.currentMedia);

                        this.recordTicks = 0;
                    }
                } else {
                    showNotice(Strings.get(290));
                }
            }
        }

        this.mainScreen.gameCanvas.requestRepaint();
    }

    /**
     * Fills the input area with a gradient. Outside states 2 and 3 it also draws a three-line
     * shadow under the list and a strip joining the two. In those states it draws three focus
     * lines along the input area's top instead.
     */
    private void drawInputBar(Graphics graphics) {
        ShapeDrawer.drawGradientRect(this.inputRect, MainScreen.theme.inputBarTop, MainScreen.theme.inputBarBottom, 1, false, graphics);
        if ((this.state != 2) && (this.state != 3)) {
            graphics.setColor(MainScreen.theme.shadowDark);
            graphics.drawLine(this.listRect.x, this.listRect.y + this.listRect.height - 3, this.listRect.x + this.listRect.width - 1, this.listRect.y + this.listRect.height - 3);
            graphics.setColor(MainScreen.theme.shadowMid);
            graphics.drawLine(this.listRect.x, this.listRect.y + this.listRect.height - 2, this.listRect.x + this.listRect.width - 1, this.listRect.y + this.listRect.height - 2);
            graphics.setColor(MainScreen.theme.shadowLight);
            graphics.drawLine(this.listRect.x, this.listRect.y + this.listRect.height - 1, this.listRect.x + this.listRect.width - 1, this.listRect.y + this.listRect.height - 1);
            graphics.setColor(MainScreen.theme.inputBarTop);
            graphics.fillRect(this.inputRect.x, this.inputRect.y - 3 + 1, this.inputRect.width, 4);
            graphics.drawLine(this.inputRect.x + 1, this.inputRect.y - 3, this.inputRect.x + this.inputRect.width - 2, this.inputRect.y - 3);
            return;
        }
        graphics.setColor(MainScreen.theme.focusLineDark);
        graphics.drawLine(this.inputRect.x, this.inputRect.y, this.inputRect.x + this.inputRect.width, this.inputRect.y);
        graphics.setColor(MainScreen.theme.focusLineMid);
        graphics.drawLine(this.inputRect.x, this.inputRect.y + 1, this.inputRect.x + this.inputRect.width, this.inputRect.y + 1);
        graphics.setColor(MainScreen.theme.focusLineLight);
        graphics.drawLine(this.inputRect.x, this.inputRect.y + 2, this.inputRect.x + this.inputRect.width, this.inputRect.y + 2);
    }

    /**
     * Draws the whole screen back to front: the header band and tabs, the body and message list,
     * the input bar, the toolbar and its label, the title box, the media and upload panels, then
     * menus, the info bar and any dialog on top. focused is 1 while the list or the media panel
     * has focus, and it switches the header, tab and body colours.
     */
    public final void paint(Graphics graphics) {
        ShapeDrawer.fillGradientBand(0, 0, super.bounds.width, 12, MainScreen.theme.headerTop, MainScreen.theme.headerBottom, 1, false, graphics);

        graphics.setColor(MainScreen.theme.headerFill);

        graphics.fillRect(0, 12, super.bounds.width, 12);

        int focused = (this.state == 2) || (this.state == 3) ? 1 : 0;

        graphics.setColor(focused != 0 ? MainScreen.theme.tabLineFocused : MainScreen.theme.tabLine);
        graphics.drawLine(0, 23, super.bounds.width, 23);

        ShapeDrawer.fillGradientBand(0, 24, super.bounds.width, 24, focused != 0 ? MainScreen.theme.tabBarTopFocused : MainScreen.theme.tabBarTop, focused != 0 ? MainScreen.theme.tabBarBottomFocused : MainScreen.theme.tabBarBottom, 1, false, graphics);
        int selected;

        // The tab strip, the header arrows and the clock are drawn only while the selection lies
        // in the visible six-slot window, which selectIndex keeps true.
        if ((selected = this.selectedIndex) >= this.scrollOffset && selected <= this.scrollOffset + 6 - 1) {
            int count = this.itemCount;
            int visible = Math.min(6, count);
            // Six equal tab slots fill the width less 21 pixels at each end for the arrows. For
            // width 240 each slot is (240-42)/6 = 33 pixels.
            int tabWidth = (super.bounds.width - 42) / 6;
            int tabX = 21;

            graphics.setFont(Fonts.normal);

            for (int slot = 0; slot < visible; slot++) {
                // Hit rectangles are set before the null check, so the slot holding the first null
                // entry also gets one before the loop stops.
                int index = (this.scrollOffset + slot) % count;
                ChatEntry entry = this.items[index];

                this.itemRects[slot].x = tabX;
                this.itemRects[slot].y = super.bounds.y;
                this.itemRects[slot].width = tabWidth;
                this.itemRects[slot].height = 25;

                if (entry == null)
                    break;
                // The selected tab gets a raised 24 by 22 box, and its chat's title is drawn in
                // the second header row. The saved clip is restored afterwards.
                if (index == selected) {
                    graphics.setColor(focused != 0 ? MainScreen.theme.selectedTabFocused : MainScreen.theme.selectedTab);
                    graphics.fillRect(tabX + (tabWidth - 24) / 2, 4, 24, 22);

                    graphics.setColor(focused != 0 ? MainScreen.theme.tabLineFocused : MainScreen.theme.tabLine);
                    graphics.drawLine(tabX + (tabWidth - 24) / 2 + 1, 3, tabX + (tabWidth - 24) / 2 + 24 - 2, 3);
                    graphics.drawLine(tabX + (tabWidth - 24) / 2, 4, tabX + (tabWidth - 24) / 2, 23);
                    graphics.drawLine(tabX + (tabWidth + 24) / 2 - 1, 4, tabX + (tabWidth + 24) / 2 - 1, 23);

                    int textX = 12;

                    this.savedClip.set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                    graphics.setClip(12, 0, super.bounds.width - timeWidth - 3 - 16 - 24, 48);

                    if ((entry instanceof CacheRecord)) {
                        CacheRecord contact;
                        // Contacts with a duration get the drawVipLevel badge, and the title moves
                        // to x 27. Bit 4 of the state flags picks a separate title colour.
                        if ((contact = (CacheRecord) entry).hasDuration()) {
                            IconDrawer.drawVipLevel(3, 24, (int) contact.getAvatarId(), graphics);
                            textX = 27;
                            graphics.setColor(focused != 0 ? MainScreen.theme.onlineTitleTextFocused : MainScreen.theme.onlineTitleText);
                        } else if ((contact.getStateFlags() & 4L) != 0L) {
                            graphics.setColor(focused != 0 ? MainScreen.theme.specialTitleTextFocused : MainScreen.theme.specialTitleText);
                        } else
                            graphics.setColor(focused != 0 ? MainScreen.theme.titleTextFocused : MainScreen.theme.titleText);
                    } else {
                        graphics.setColor(focused != 0 ? MainScreen.theme.titleTextFocused : MainScreen.theme.titleText);
                    }
                    String title;
                    // Type 10 titles get string 663 as a prefix.
                    if (entry.getType() == 10)
                        title = new StringBuffer().append(Strings.get(663)).append(entry.getName()).toString();
                    else {
                        title = entry.getName();
                    }
                    String clock = ImageUtil.formatClock(System.currentTimeMillis());
                    // The title is clipped so it stops before the clock, whose width is measured
                    // in the small font.
                    graphics.setClip(textX, 24 + (24 - lineHeight) / 2, super.bounds.width - 3 - 32 - Fonts.small.stringWidth(clock) - textX, 48);

                    Fonts.drawString(title, textX, 24 + (24 - lineHeight) / 2, 20, graphics);

                    ImageUtil.setClip(this.savedClip, graphics);
                }

                // The selected tab's head icon is drawn 2 pixels lower than the others.
                int lift = index == selected ? 2 : 0;

                if ((entry instanceof RecentItem))
                    MainScreen.drawHead(entry, true, tabX + (tabWidth - 16) / 2, lift + 4, 20, graphics);
                else if ((entry instanceof CacheRecord)) {
                    CacheRecord contact = (CacheRecord) entry;
                    IconDrawer.drawStatus(contact.getFace(), contact.getLevel(), contact.getClientType(), tabX + (tabWidth - 16) / 2, lift + 4, 20, graphics);
                }

                tabX += tabWidth;
            }

            // Edge arrows show only with more than one chat. They are dimmed while the toolbar or
            // media panel has focus, since left and right then move within those instead of
            // switching chats.
            if (this.itemCount > 1) {
                if ((this.state == 3) || (this.state == 1))
                    graphics.setColor(MainScreen.theme.arrowDimmed);
                else {
                    graphics.setColor(MainScreen.theme.arrow);
                }
                drawLeftArrow(3, 12, 5, graphics);

                drawRightArrow(super.bounds.width - 3, 12, 5, graphics);
            }

            // The user's own status icon and the clock sit at the right of the second header row.
            IconDrawer.drawStatus(0, PollTask2.buddyList.getProfileShort(), 0, super.bounds.width - 16 - 12, 28, 20, graphics);
            graphics.setColor(focused != 0 ? MainScreen.theme.titleTextFocused : MainScreen.theme.titleText);
            graphics.setFont(Fonts.normal);
            Fonts.drawString(ImageUtil.formatClock(System.currentTimeMillis()), super.bounds.width - 3 - 16 - 12, (24 - lineHeight) / 2 + 24, 24, graphics);
        }

        graphics.setColor(focused != 0 ? MainScreen.theme.bodyBackgroundFocused : MainScreen.theme.bodyBackground);
        graphics.fillRect(this.bodyRect.x, this.bodyRect.y, this.bodyRect.width, this.bodyRect.height);
        this.messageList.paint(graphics);

        drawInputBar(graphics);
        drawToolbar(graphics);

        String label = "";

        // Toolbar label at the right. The generic slot names apply first, then groups (201) and
        // type-203 toolbars override the slots where their tools differ.
        if (this.state == 1) {
            if (this.selectedTool == 0)
                label = Strings.get(38);
            else if (this.selectedTool == 1)
                label = Strings.get(294);
            else if (this.selectedTool == slotThird)
                label = Strings.get(40);
            else if (this.selectedTool == slotSecond)
                label = Strings.get(39);
            else if (this.selectedTool == slotHead)
                label = Strings.get(517);
            else if (this.selectedTool == slotFourth)
                label = Strings.get(41);
        }

        // For groups, tool 2 opens the group card, 3 the camera and 4 the image picker, as
        // handleToolbarKey runs them.
        if ((this.state == 1) && (this.chatType == 201) && (this.selectedTool == 2))
            label = Strings.get(41);
        if ((this.state == 1) && (this.chatType == 201))
            switch (this.selectedTool) {
                case 3:
                    label = Strings.get(685);
                    break;
                case 4:
                    label = Strings.get(684);
            }
        // For type 203, tool 2 passes the chat id to friendAdder and tool 3 runs the slotFourth
        // tool, matching handleToolbarKey.
        if ((this.state == 1) && (this.chatType == 203))
            switch (this.selectedTool) {
                case 2:
                    label = Strings.get(90);
                    break;
                case 3:
                    label = Strings.get(41);
            }
        graphics.setColor(MainScreen.theme.toolbarLabel);
        Fonts.drawStringWithFont(label, this.toolbarRect.x + this.toolbarRect.width - 6, this.toolbarRect.y + (this.toolbarRect.height - labelFont.getHeight()) / 2, 24, labelFont, graphics);

        drawTitleBar(graphics);
        drawInputTools(graphics);
        drawPanel(graphics);

        MenuList2.tick();

        // While the command menu is open, everything above the footer is dimmed.
        if (this.commandMenu.isVisible())
            ShapeDrawer.dimArea(graphics, 0, 0, super.bounds.width, super.bounds.height - MainScreen.panelHeight);

        if (this.commandMenu.isVisible())
            this.commandMenu.paint(graphics);

        // The context menu is centred horizontally at the selected message's y. If it would reach
        // the list bottom, it moves up to end there when there is room above, or is centred in the
        // list otherwise.
        if (this.contextMenu.isVisible()) {
            int menuX = (super.host.getWidth() - this.contextMenu.getWidth()) / 2;
            int menuY = this.messageList.getSelectedY();
            int listBottom = this.listRect.y + this.listRect.height;
            int listTop = this.listRect.y;

            if (menuY + this.contextMenu.getHeight() >= listBottom) {
                if (menuY - this.contextMenu.getHeight() > listTop)
                    menuY = listBottom - this.contextMenu.getHeight();
                else {
                    menuY = listTop + (listBottom - listTop - this.contextMenu.getHeight()) / 2;
                }
            }

            this.contextMenu.paintAt(menuX, menuY, graphics);
        }

        // Info bar texts: the dialog's title and hint while one shows, strings 176 and 191 while a
        // menu is open, and the screen's own hint and label otherwise.
        if ((!this.contextMenu.isVisible()) && (!this.commandMenu.isVisible())) {
            if (Flags.isDialogShowing()) {
                this.mainScreen.drawInfoBar(false, this.mainScreen.dialog.getTitle(), this.mainScreen.dialog.getHint(), graphics);
            } else {
                this.mainScreen.drawInfoBar(false, this.bottomHint, this.okLabel, graphics);
            }
        } else {
            this.mainScreen.drawInfoBar(false, Strings.get(176), Strings.get(191), graphics);
        }

        // The dialog is painted last, above the footer, and the info bar is drawn again so its
        // texts stay on top.
        if (Flags.isDialogShowing()) {
            this.mainScreen.dialog.paint(super.bounds.y + super.bounds.height - MainScreen.panelHeight, graphics);
            this.mainScreen.drawInfoBar(false, this.mainScreen.dialog.getTitle(), this.mainScreen.dialog.getHint(), graphics);

            return;
        }
    }

    /**
     * Arms the hold that isAnimating times. The start time is taken on the first frame after this
     * call, not here.
     */
    private void startHold() {
        this.holdStart = 0L;
        this.holdNow = 0L;
        this.holding = true;
    }

    /**
     * Clears the hold so isAnimating stops timing it.
     */
    public final void stopHold() {
        this.holdStart = 0L;
        this.holdNow = 0L;
        this.holding = false;
    }

    /**
     * Runs once per frame to advance timed state and report whether the panel must be redrawn. It
     * ticks the recording counter, counts down a pending type-203 send and ends a hold after 20
     * seconds. It returns true while media, a recording, a new-chat notice or a download needs the
     * panel.
     */
    public final boolean isAnimating() {
        AudioPlayer player;
        // Runs on every frame, from the tick and again from paintBorder. recordTicks advances once
        // every 10 frames (countedFrame keeps the second call of a frame from counting) while the
        // player is waiting and recording is on, so the count shown in the panel is in 10-frame units.
        if (super.host.getFrameCount() % 10 == 0 && super.host.getFrameCount() != this.countedFrame) {
            this.countedFrame = super.host.getFrameCount();
            player = this.mainScreen.audioPlayer;

            if ((player.waiting) && (this.recording)) {
                this.recordTicks += 1;
            }
        }

        // A pending send that reaches zero without a status gets a fixed timeout notice, but only
        // if its chat is still open. The pending state is cleared either way. With 100 from
        // sendCurrentText, that is 100 calls after the send.
        if (this.sendTimeout > 0) {
            this.sendTimeout -= 1;

            if (this.sendTimeout <= 0) {
                if ((this.pendingMessage != null) && (this.pendingMessage.getId() == this.currentChat.getId())) {
                    showNotice("您刚才发送的消息超时，服务器没有响应");
                    this.mainScreen.gameCanvas.requestRepaint();
                }

                this.pendingMessage = null;
                this.sendTimeout = 0;
            }
        }

        if (this.holding) {
            if (this.holdStart == 0L) {
                this.holdStart = System.currentTimeMillis();
            }

            this.holdNow = System.currentTimeMillis();

            // After more than 20000 ms, the cancel dialog opens and the hold is cleared, so the
            // dialog opens once per hold.
            if (this.holdNow - this.holdStart > 20000L) {
                this.mainScreen.dialog.open(Strings.get(669), Strings.get(0), "", 3, cancelDialogId, this, true);

                stopHold();
            }

        }

        return (this.hasMedia) || (this.recording) || (isNewChat()) || (isDownloading());
    }

    /**
     * Redraws only the panels while something animates. It skips when nothing does, when a dialog
     * shows, or when the command menu is open and not itself animating. The caller's font is
     * restored afterwards.
     */
    public final void paintBorder(Graphics graphics) {
        if (!isAnimating())
            return;
        if (((this.commandMenu.isVisible()) && (!MenuList2.isAnimating())) || (Flags.isDialogShowing())) {
            return;
        }

        Font font = graphics.getFont();
        graphics.setFont(Fonts.normal);

        drawInputTools(graphics);
        drawPanel(graphics);

        graphics.setFont(font);
    }

    /**
     * Draws the media panel above the input area and shrinks the list by its height. If there is
     * no media, recording, new-chat notice or download, it restores the list to full height and
     * draws nothing. The branches run in priority order: download, transfer by phase, recording,
     * then new chat. Buttons sit at the right, and the icon and status text are clipped to end 6
     * pixels before the leftmost button.
     */
    private void drawInputTools(Graphics graphics) {
        if ((!this.hasMedia) && (!this.recording) && (!isNewChat()) && (!isDownloading())) {
            this.messageList.setPosition(this.listRect.x, this.listRect.y);
            this.messageList.setHeight(this.listRect.height);

            return;
        }

        int buttonX = 0;
        int textY;

        // An unsent transfer (count 0) that is not a recording (status 3) needs the two-line
        // panel, whose second line holds its second button. Everything else uses one line with
        // text centred on it.
        if ((this.currentMedia != null) && (this.currentMedia.count == 0) && (this.currentMedia.status != 3)) {
            this.activeRect = this.extraPanelRect;
            textY = this.activeRect.y + 1 + (this.activeRect.height - 4 - (lineHeight << 1)) / 2;
        } else {
            this.activeRect = this.panelRect;
            this.messageList.setPosition(this.listRect.x, this.listRect.y);
            this.messageList.setHeight(this.listRect.height);
            textY = this.activeRect.y + 1 + (this.activeRect.height - 2 - lineHeight) / 2;
        }

        // The list is shrunk by the active panel's height each time the panel is drawn, so
        // switching between one and two lines resizes it.
        this.messageList.setHeight(this.listRect.height - this.activeRect.height);

        int secondLineY = this.activeRect.y + 6 + lineHeight;

        graphics.setFont(labelFont);

        graphics.setColor(MainScreen.theme.panelFill);

        graphics.fillRect(this.activeRect.x, this.activeRect.y - 1, this.activeRect.width, this.activeRect.height + 1);

        graphics.setColor(MainScreen.theme.panelLine);
        graphics.drawLine(this.activeRect.x, this.activeRect.y, this.activeRect.x + this.activeRect.width - 1, this.activeRect.y);

        if (isDownloading()) {
            // Two buttons, right-aligned with a 6-pixel gap: string 631, then string 2. In state
            // 3, toolFocus 0 or 1 highlights one of them.
            buttonX = this.activeRect.x + this.activeRect.width - 6 - 3 - this.secondLabelWidth - this.firstLabelWidth;
            if ((this.toolFocus == 0) && (this.state == 3)) {
                ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.secondLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }
            Fonts.drawString(Strings.get(631), buttonX, textY, 20, graphics);
            graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.secondLabelWidth - 1, textY + lineHeight);

            if ((this.toolFocus == 1) && (this.state == 3)) {
                graphics.setColor(16777215);
                ShapeDrawer.drawInsetBox(buttonX + 6 + this.secondLabelWidth - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }
            Fonts.drawString(Strings.get(2), buttonX + 6 + this.secondLabelWidth, textY, 20, graphics);
            graphics.drawLine(buttonX + 6 + this.secondLabelWidth, textY + lineHeight, buttonX + 6 + this.firstLabelWidth + this.secondLabelWidth - 1, textY + lineHeight);
        } else if (this.hasMedia) {
            int phase = -1;

            if (this.currentMedia != null) {
                phase = this.currentMedia.getPhase();
            }

            // Phases 0, 2, 3, 9, 29, 30 and 35 show one right-aligned button. Phase 0 adds a
            // second button on the second line unless the media is a recording. Phase 28 shows two
            // buttons on one line, and other phases show none.
            switch (phase) {
                case 0:
                case 2:
                case 3:
                case 9:
                case 29:
                case 30:
                case 35:
                    buttonX = this.activeRect.x + this.activeRect.width - 3 - this.firstLabelWidth;
                    int offlineX = this.activeRect.x + 2;

                    if (phase == 0) {
                        if ((this.toolFocus == 0) && (this.state == 3)) {
                            ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                            graphics.setColor(MainScreen.theme.panelSelectedText);
                        } else {
                            graphics.setColor(MainScreen.theme.panelText);
                        }
                        Fonts.drawString(Strings.get(2), buttonX, textY, 20, graphics);
                        graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);

                        if ((this.toolFocus == 1) && (this.state == 3)) {
                            graphics.setColor(16777215);
                            ShapeDrawer.drawInsetBox(offlineX - 2, secondLineY - 1, this.thirdLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                            graphics.setColor(MainScreen.theme.panelSelectedText);
                        } else {
                            graphics.setColor(MainScreen.theme.panelText);
                        }
                        // A recording (status 3) gets no second-line button, and handleRecordKey
                        // likewise does not move focus there for it.
                        if (this.currentMedia.status != 3) {
                            Fonts.drawString(Strings.get(620), offlineX, secondLineY, 20, graphics);
                            graphics.drawLine(offlineX, secondLineY + lineHeight, offlineX + this.thirdLabelWidth, secondLineY + lineHeight);
                        }
                    } else {
                        if (this.state == 3) {
                            ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                            graphics.setColor(MainScreen.theme.panelSelectedText);
                        } else {
                            graphics.setColor(MainScreen.theme.panelText);
                        }
                        Fonts.drawString(Strings.get(2), buttonX, textY, 20, graphics);
                        graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);
                    }
                    break;
                case 28:
                    buttonX = this.activeRect.x + this.activeRect.width - 6 - 3 - (this.firstLabelWidth << 1);

                    if ((this.toolFocus == 0) && (this.state == 3)) {
                        ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                        graphics.setColor(MainScreen.theme.panelSelectedText);
                    } else {
                        graphics.setColor(MainScreen.theme.panelText);
                    }
                    Fonts.drawString(Strings.get(284), buttonX, textY, 20, graphics);
                    graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);

                    if ((this.toolFocus == 1) && (this.state == 3)) {
                        ShapeDrawer.drawInsetBox(buttonX + 6 + this.firstLabelWidth - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                        graphics.setColor(MainScreen.theme.panelSelectedText);
                    } else {
                        graphics.setColor(MainScreen.theme.panelText);
                    }

                    Fonts.drawString(Strings.get(5), buttonX + 6 + this.firstLabelWidth, textY, 20, graphics);
                    graphics.drawLine(buttonX + 6 + this.firstLabelWidth, textY + lineHeight, buttonX + 6 + (this.firstLabelWidth << 1) - 1, textY + lineHeight);
                    break;
                default:
                    break;
            }
        } else if (this.recording) {
            buttonX = this.activeRect.x + this.activeRect.width - 6 - 3 - (this.firstLabelWidth << 1);

            if ((this.toolFocus == 0) && (this.state == 3)) {
                ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }

            Fonts.drawString(Strings.get(37), buttonX, textY, 20, graphics);
            graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);

            if ((this.toolFocus == 1) && (this.state == 3)) {
                graphics.setColor(16777215);
                ShapeDrawer.drawInsetBox(buttonX + 6 + this.firstLabelWidth - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }
            Fonts.drawString(Strings.get(191), buttonX + 6 + this.firstLabelWidth, textY, 20, graphics);
            graphics.drawLine(buttonX + 6 + this.firstLabelWidth, textY + lineHeight, buttonX + 6 + (this.firstLabelWidth << 1) - 1, textY + lineHeight);
        } else if (isNewChat()) {
            buttonX = this.activeRect.x + this.activeRect.width - 6 - 3 - (this.firstLabelWidth << 1);

            if ((this.toolFocus == 0) && (this.state == 3)) {
                ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }
            Fonts.drawString(Strings.get(318), buttonX, textY, 20, graphics);
            graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);

            if ((this.toolFocus == 1) && (this.state == 3)) {
                graphics.setColor(16777215);
                ShapeDrawer.drawInsetBox(buttonX + 6 + this.firstLabelWidth - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

                graphics.setColor(MainScreen.theme.panelSelectedText);
            } else {
                graphics.setColor(MainScreen.theme.panelText);
            }
            Fonts.drawString(Strings.get(626), buttonX + 6 + this.firstLabelWidth, textY, 20, graphics);
            graphics.drawLine(buttonX + 6 + this.firstLabelWidth, textY + lineHeight, buttonX + 6 + (this.firstLabelWidth << 1) - 1, textY + lineHeight);
        }

        super.host.setDirty(this, false);

        Rect clip = ImageUtil.saveClip(graphics);

        // The clip ends 6 pixels before the leftmost button so the icon and text never overlap it.
        graphics.setClip(0, this.activeRect.y, buttonX - 6, this.activeRect.height);

        if ((this.hasMedia) && (this.currentMedia != null)) {
            // The icon sits in the top half of the two-line panel for an unsent phase-0 transfer,
            // and is centred in the panel otherwise.
            IconDrawer.drawFileIcon(this.currentMedia.getKind(),
                    mediaIconType(this.currentMedia.getPhase()),
                    this.activeRect.x + 3,
                    (0 == this.currentMedia.getPhase()) && (this.currentMedia.status != 3) ? this.activeRect.y + 3 + (this.activeRect.height / 2 - 1 - 16) / 2 : this.activeRect.y + 2 + (this.activeRect.height - 2 - 16) / 2,
                    graphics);
        } else if (this.recording) {
            IconDrawer.drawFileIcon(3, 3, this.activeRect.x + 3, this.activeRect.y + 2 + (this.activeRect.height - 2 - 16) / 2, graphics);
        } else if (isNewChat()) {
            IconDrawer.drawFileIcon(1, 1, this.activeRect.x + 3, this.activeRect.y + 2 + (this.activeRect.height - 2 - 16) / 2, graphics);
        }

        // Status text starts after the 16-pixel icon, its 3-pixel inset and a 6-pixel gap.
        int textX = this.activeRect.x + 16 + 6 + 3;

        graphics.setColor(MainScreen.theme.panelText);

        if (this.hasMedia) {
            Fonts.drawString(describeMedia(this.currentMedia), textX, textY, 20, graphics);
        } else if (this.recording) {
            // Recording text joins label 289, a colon, the tick count and unit string 292.
            Fonts.drawString(new StringBuffer().append(Strings.get(289)).append(":").append(this.recordTicks).append(Strings.get(292)).toString(), textX, textY, 20, graphics);
        } else if (isNewChat()) {
            Fonts.drawString(Strings.get(632), textX, textY, 20, graphics);
        }

        ImageUtil.setClip(clip, graphics);
    }

    /**
     * Draws the group upload panel. It appears only in a group chat with pendingKick set and a
     * running group upload whose id is this chat's. There is one button labelled panelActionText,
     * highlighted while pressed, and statusText beside a file icon; the list is shrunk by the
     * panel's height.
     */
    private void drawPanel(Graphics graphics) {
        if (this.chatType != 201)
            return;
        if (!this.pendingKick)
            return;
        if ((this.currentChat == null) || (!(this.currentChat instanceof RecentItem)) || (PollTask2.getUploadFileInfo() == null))
            return;
        if (((RecentItem) this.currentChat).getId() != PollTask2.getUploadFileInfo().getId())
            return;
        if (!this.pendingKick) {
            this.messageList.setPosition(this.listRect.x, this.listRect.y);
            this.messageList.setHeight(this.listRect.height);

            return;
        }

        Rect panel = this.panelRect;

        this.messageList.setPosition(this.listRect.x, this.listRect.y);
        this.messageList.setHeight(this.listRect.height);

        int textY = panel.y + 1 + (panel.height - 2 - lineHeight) / 2;

        this.messageList.setHeight(this.listRect.height - panel.height);
        graphics.setFont(labelFont);
        graphics.setColor(MainScreen.theme.panelFill);
        graphics.fillRect(panel.x, panel.y - 1, panel.width, panel.height + 1);
        graphics.setColor(MainScreen.theme.panelLine);
        graphics.drawLine(panel.x, panel.y, panel.x + panel.width - 1, panel.y);

        int buttonX = panel.x + panel.width - 3 - this.firstLabelWidth;

        if (this.pressed) {
            ShapeDrawer.drawInsetBox(buttonX - 2, textY - 1, this.firstLabelWidth + 4, lineHeight + 3, MainScreen.theme.panelSelection, MainScreen.theme.panelSelection, graphics);

            graphics.setColor(MainScreen.theme.panelSelectedText);
        } else {
            graphics.setColor(MainScreen.theme.panelText);
        }
        Fonts.drawString(this.panelActionText, buttonX, textY, 20, graphics);
        graphics.drawLine(buttonX, textY + lineHeight, buttonX + this.firstLabelWidth - 1, textY + lineHeight);

        super.host.setDirty(this, false);
        Rect clip = ImageUtil.saveClip(graphics);
        graphics.setClip(0, panel.y, buttonX - 6, panel.height);

        IconDrawer.drawFileIcon(2, 2, panel.x + 3, panel.y + 3 + (panel.height / 2 - 1 - 16) / 2, graphics);

        int textX = panel.x + 16 + 6 + 3;

        graphics.setColor(MainScreen.theme.panelText);

        Fonts.drawString(this.statusText, textX, textY, 20, graphics);

        ImageUtil.setClip(clip, graphics);
    }

    /**
     * Highlights the selected tool while the toolbar has focus, then draws the chat type's icons
     * from the sprite sheet, 22 pixels apart. The highlight uses the same 22-pixel step, so icon
     * order and tool index must stay aligned.
     */
    private void drawToolbar(Graphics graphics) {
        if (this.state == 1) {
            ShapeDrawer.drawInsetBox(this.toolbarRect.x + 6 + 22 * this.selectedTool + 1 - 2, this.toolbarRect.y + 1, 22, 22, MainScreen.theme.toolHighlight, MainScreen.theme.toolHighlight, graphics);
        }

        if (this.chatType == 200) {
            // Icons 0 and 100 are tools 0 and 1 in every chat type, matching openTool's input
            // helper and quick replies.
            graphics.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbarRect.x + 6, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22, this.toolbarRect.y + 2, 20);

            if (PlatformInfo.mediaEnabled)
                graphics.drawRegion(this.toolbarIcons, 20, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22 * slotHead, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 40, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22 * slotSecond, this.toolbarRect.y + 2, 20);

            // The recording tool uses the unavailable-tool icon when canForward is false, and
            // openTool then ignores it.
            if (canForward())
                graphics.drawRegion(this.toolbarIcons, 60, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22 * slotThird, this.toolbarRect.y + 2, 20);
            else {
                graphics.drawRegion(this.toolbarIconsDisabled, 60, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22 * slotThird, this.toolbarRect.y + 2, 20);
            }
            graphics.drawRegion(this.toolbarIcons, 120, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22 * slotFourth, this.toolbarRect.y + 2, 20);
        } else if (this.chatType == 201) {
            graphics.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbarRect.x + 6, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 120, 0, 20, 20, 0, this.toolbarRect.x + 6 + 44, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 40, 0, 20, 20, 0, this.toolbarRect.x + 6 + 66, this.toolbarRect.y + 2, 20);

            if (PlatformInfo.mediaEnabled)
                graphics.drawRegion(this.toolbarIcons, 160, 0, 20, 20, 0, this.toolbarRect.x + 6 + 88, this.toolbarRect.y + 2, 20);
        } else if (this.chatType == 203) {
            graphics.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbarRect.x + 6, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbarRect.x + 6 + 22, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 140, 0, 20, 20, 0, this.toolbarRect.x + 6 + 44, this.toolbarRect.y + 2, 20);
            graphics.drawRegion(this.toolbarIcons, 120, 0, 20, 20, 0, this.toolbarRect.x + 6 + 66, this.toolbarRect.y + 2, 20);
        }
    }

    /**
     * Draws the title box in one of three colour sets: focused in state 0, list mode in state 2,
     * idle otherwise. State 0 adds a double focus frame. The caption is centred, and side arrows
     * show when there are several chats and focus is on the input bar or the list.
     */
    private void drawTitleBar(Graphics graphics) {
        int gradientTop;
        int gradientBottom;
        int fill;
        int border;
        int bottomLine;
        int topLine;
        int text;
        if (this.state == 0) {
            gradientTop = MainScreen.theme.inputBoxFocusedTop;
            gradientBottom = MainScreen.theme.inputBoxFocusedBottom;
            fill = MainScreen.theme.inputBoxFocusedFill;
            border = MainScreen.theme.inputBoxFocusedBorder;
            bottomLine = MainScreen.theme.inputBoxFocusedBottomLine;
            topLine = MainScreen.theme.inputBoxFocusedTopLine;
            text = MainScreen.theme.inputBoxFocusedText;
        } else if (this.state == 2) {
            gradientTop = MainScreen.theme.inputBoxListModeTop;
            gradientBottom = MainScreen.theme.inputBoxListModeBottom;
            fill = MainScreen.theme.inputBoxListModeFill;
            border = MainScreen.theme.inputBoxListModeBorder;
            bottomLine = MainScreen.theme.inputBoxListModeBottomLine;
            topLine = MainScreen.theme.inputBoxListModeTopLine;
            text = MainScreen.theme.inputBoxListModeText;
        } else {
            gradientTop = MainScreen.theme.inputBoxIdleTop;
            gradientBottom = MainScreen.theme.inputBoxIdleBottom;
            fill = MainScreen.theme.inputBoxIdleFill;
            border = MainScreen.theme.inputBoxIdleBorder;
            bottomLine = MainScreen.theme.inputBoxIdleBottomLine;
            topLine = MainScreen.theme.inputBoxIdleTopLine;
            text = MainScreen.theme.inputBoxIdleText;
        }

        int top = this.titleRect.y + 7;

        // The top half gets a gradient and the bottom half a flat fill. An odd titleBoxHeight
        // leaves the extra row to the +1 of the fill.
        ShapeDrawer.fillGradientBand(this.titleRect.x, top, this.titleRect.width + 1, titleBoxHeight / 2, gradientTop, gradientBottom, 1, false, graphics);

        graphics.setColor(fill);
        graphics.fillRect(this.titleRect.x, top + titleBoxHeight / 2, this.titleRect.width + 1, titleBoxHeight / 2 + 1);

        ShapeDrawer.drawOutline(this.titleRect.x, top, this.titleRect.width, titleBoxHeight, border, graphics);

        graphics.setColor(topLine);
        graphics.drawLine(this.titleRect.x + 1, top, this.titleRect.x + this.titleRect.width - 1, top);

        graphics.setColor(bottomLine);
        graphics.drawLine(this.titleRect.x + 1, top + titleBoxHeight, this.titleRect.x + this.titleRect.width - 1, top + titleBoxHeight);

        int fontHeight = Fonts.normal.getHeight();

        graphics.setFont(Fonts.normal);

        if (this.state == 0) {
            int frameX = this.titleRect.x - 1;
            int frameWidth = this.titleRect.width + 3;
            int frameHeight = titleBoxHeight + 3;
            int frameY = top - 1;
            graphics.setColor(MainScreen.theme.titleFocusFrame);

            graphics.drawLine(frameX - 1, frameY - 2, frameX + frameWidth, frameY - 2);
            graphics.drawLine(frameX - 1, frameY + frameHeight + 1, frameX + frameWidth, frameY + frameHeight + 1);
            graphics.drawLine(frameX - 2, frameY - 1, frameX - 2, frameY + frameHeight);
            graphics.drawLine(frameX + frameWidth + 1, frameY - 1, frameX + frameWidth + 1, frameY + frameHeight);
            graphics.drawRect(frameX - 1, frameY - 1, frameWidth + 1, frameHeight + 1);
        }

        graphics.setColor(text);
        graphics.drawString(Strings.get(441), this.titleRect.x + this.titleRect.width / 2, top + (titleBoxHeight - fontHeight) / 2, 17);

        if (((this.state == 0) || (this.state == 2)) && (this.itemCount > 1)) {
            graphics.setColor(MainScreen.theme.arrow);
            drawLeftArrow(3, this.titleRect.y + this.titleRect.height / 2, 5, graphics);

            drawRightArrow(super.bounds.width - 3, this.titleRect.y + this.titleRect.height / 2, 5, graphics);
        }
    }

    protected final void onAction(int action) {
    }

    /**
     * Gives a key to the first taker: a showing dialog, an active dialog, the submenu, the command
     * menu, the context menu, then the handler for the current state. Order matters, because the
     * submenu sits inside the open command menu and must see keys first. State 2 is handled
     * inline; states without a case ignore the key.
     */
    protected final void onKeyEvent(int key) {
        if (Flags.isDialogShowing()) {
            this.mainScreen.dialog.handleKey(key);

            return;
        }

        if ((this.mainScreen.dialog != null) && Flags.isActive()) {
            this.mainScreen.dialog.handleKey(key);

            return;
        }

        if (this.subMenu.isVisible()) {
            this.subMenu.handleKey(key);

            return;
        }

        if (this.commandMenu.isVisible()) {
            this.commandMenu.handleKey(key);

            return;
        }

        if (this.contextMenu.isVisible()) {
            this.contextMenu.handleKey(key);

            return;
        }

        switch (this.state) {
            case 0:
                handleInputKey(key);

                break;
            case 1:
                handleToolbarKey(key);

                break;
            case 2:
                // In the list, the right soft key and back leave, key 0 cycles the theme, key 5
                // runs handleCurrentItem, the left soft key opens the menu, left and right switch
                // chats, and fire acts on the selected item by its kind.
                int gameAction = super.host.getGameAction(key);

                if ((key == PlatformInfo.getRightSoftKey()) || (key == PlatformInfo.getBackKey())) {
                    onCommand(200);
                } else if (key == 48) {
                    this.mainScreen.setTheme(this.mainScreen.getTheme() + 1);
                } else if (key == 53) {
                    this.mainScreen.handleCurrentItem();
                } else if (key == PlatformInfo.getLeftSoftKey()) {
                    showMainMenu();
                } else if (gameAction == 2) {
                    selectPrevious();
                    invalidate();
                } else if (gameAction == 5) {
                    selectNext();
                    invalidate();
                } else if (gameAction == 8) {
                    FileItem item;
                    if ((item = this.messageList.getSelected()) != null) {
                        // Kind 1 files open in FileViewScreen only when marked downloadable.
                        if (item.kind == 1) {
                            if (!item.downloadable) return;
                            new FileViewScreen(this.mainScreen).open(this.messageList.getSelected(), this.currentChat);
                        } else if (item.kind == 2) {
                            if (!item.isClickable()) {
                                return;
                            }
                            if ((this.currentChat instanceof CacheRecord)) {
                                CacheRecord contact;
                                if ((contact = (CacheRecord) this.currentChat).getLevel() == 0) {
                                    this.mainScreen.showEntry(contact);
                                } else if (contact.hasDuration()) {
                                    this.mainScreen.showEntry(contact);
                                }
                            } else {
                                if (!(this.currentChat instanceof RecentItem)) {
                                    return;
                                }
                                String link = item.getLink();
                                this.mainScreen.getLinkOpener().open(17, 0L, link);
                            }
                        } else if (item.kind == 6) {
                            if ((!item.isClickable()) || (!(this.currentChat instanceof CacheRecord))) {
                                return;
                            }
                            if (((PollTask2.getUploadState() != 0)) || (PollTask2.hasCurrentTask())) {
                                showNotice(getErrorMessage(11));
                                return;
                            }
                            this.imageMode = false;
                            this.mainScreen.getFileBrowser().pickFile(this, 3, Strings.get(517));
                        } else if (item.kind == 7) {
                            this.mainScreen.getLinkOpener().open(12, 0L, null);
                        } else if ((item.kind == 0) && (item.actionKey != null)) {
                            PollTask2.openAction(this.currentChat.getId(), item.actionKey);
                        } else if ((item.kind != 0) || (!item.expandable) || (item.getExpandCount() >= 5)) {
                            FileItem selected;
                            if ((selected = this.messageList.getSelected()) != null) {
                                this.contextMenu.clearItems();
                                switch (selected.kind) {
                                    case 0:
                                        this.contextMenu.addItem(new Tag(Strings.get(184), 1012, this, 0));
                                        this.contextMenu.addItem(new Tag(Strings.get(32), 209, this, 0));
                                        this.contextMenu.addItem(new Tag(Strings.get(185), 225, this, 0));
                                        this.contextMenu.addItem(new Tag(Strings.get(183), 2001, this, 0));
                                        if (this.chatType == 201) {
                                            if (this.currentGroupId <= 0L)
                                                this.contextMenu.addItem(new Tag(Strings.get(595), 1107, this, 2));
                                            else {
                                                this.contextMenu.addItem(new Tag(Strings.get(595), 1107, this, 0));
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                this.contextMenu.setOpen(true);
                            }
                        } else if (this.currentChat instanceof CacheRecord) {
                            ((CacheRecord) this.currentChat).setExpanded(true);
                        }
                    }
                } else if ((!this.messageList.handleKey(key)) && (gameAction == 6)) {
                    this.messageList.setFocused(false);
                    this.state = 0;
                }
                break;
            case 3:
                handleRecordKey(key);

                break;
            case 5:
                handlePanelKey(key);

                break;
            default:
                break;
        }
    }

    /**
     * Input bar keys. Fire opens the native text box, up moves focus upward, down goes to the
     * toolbar, left and right switch chats, and the centre soft key is ignored. Up lands on the
     * list, or on the media panel when one shows in a type-200 chat, or on the upload panel in a
     * group with pendingKick. Type-203 chats have no up target.
     */
    private void handleInputKey(int key) {
        int gameAction = super.host.getGameAction(key);

        if (key == PlatformInfo.centerSoftKey())
            return;
        if (key == PlatformInfo.getLeftSoftKey()) {
            showMainMenu();
        } else if ((key == PlatformInfo.getRightSoftKey()) || (key == PlatformInfo.getBackKey())) {
            onCommand(200);
        } else if (key == 53) {
            this.mainScreen.handleCurrentItem();
        } else if (key == 48) {
            this.mainScreen.setTheme(this.mainScreen.getTheme() + 1);
        } else if (gameAction == 8) {
            openTextInput();
        } else if (gameAction == 1) {
            if (this.chatType == 200) {
                if ((!this.hasMedia) && (!this.recording) && (!isNewChat()) && (!isDownloading())) {
                    this.state = 2;
                    this.messageList.setFocused(true);
                } else {
                    this.state = 3;
                    this.toolFocus = 0;
                    this.messageList.setFocused(false);
                }
            } else if (this.chatType == 201) {
                if (this.pendingKick) {
                    this.state = 5;
                    this.pressed = true;
                    this.messageList.setFocused(false);
                } else {
                    this.state = 2;
                    this.messageList.setFocused(true);
                }
            }
        } else if (gameAction == 6) {
            this.state = 1;
            this.selectedTool = 0;
        } else if (gameAction == 2) {
            selectPrevious();
            invalidate();
        } else if (gameAction == 5) {
            selectNext();
            invalidate();
        }
    }

    /**
     * Toolbar keys. Down enters the list when it has items, up returns to the input bar, left and
     * right wrap over toolCount tools, and fire runs the tool. Group and type-203 toolbars map
     * some indexes to their own actions before falling back to openTool's buddy-slot layout.
     */
    private void handleToolbarKey(int key) {
        int gameAction = super.host.getGameAction(key);

        if (key == 53) {
            this.mainScreen.handleCurrentItem();

            return;
        }
        if (key == 48) {
            this.mainScreen.setTheme(this.mainScreen.getTheme() + 1);

            return;
        }
        if (gameAction == 6) {
            if (this.messageList.size() > 0) {
                this.state = 2;
                this.messageList.setFocused(true);
            }
        } else if (key == PlatformInfo.getLeftSoftKey()) {
            showMainMenu();
        } else if ((key == PlatformInfo.getRightSoftKey()) || (key == PlatformInfo.getBackKey())) {
            onCommand(200);
        } else if (gameAction == 1) {
            this.selectedTool = 0;
            this.state = 0;
        } else if (gameAction == 2) {
            // Adding toolCount - 1 instead of subtracting 1 keeps the index non-negative. From 0
            // with 5 tools, (0+5-1)%5 = 4 selects the last tool.
            this.selectedTool = ((this.selectedTool + this.toolCount - 1) % this.toolCount);
        } else if (gameAction == 5) {
            this.selectedTool = ((this.selectedTool + 1) % this.toolCount);
        } else if (gameAction == 8)
            if (this.chatType == 201) {
                if (this.selectedTool == 3) {
                    captureGroupPhoto();
                } else if (this.selectedTool == 4) {
                    pickGroupImage();
                } else if (this.selectedTool == 2) {
                    long groupCode = ((RecentItem) this.currentChat).getId();
                    this.mainScreen.showGroupCard(groupCode);
                } else
                    openTool(this.selectedTool);
            } else if (this.chatType == 203) {
                if (this.selectedTool == 2) {
                    if ((this.currentChat != null) && ((this.currentChat instanceof CacheRecord)))
                        this.mainScreen.friendAdder.add(this.currentChat.getId());
                } else if (this.selectedTool == 3)
                    openTool(slotFourth);
                else
                    openTool(this.selectedTool);
            } else {
                openTool(this.selectedTool);
            }
    }

    /**
     * Keys for the media panel (state 3). Key 5 is ignored while recording. Back ends a recording,
     * clearing the flag before stopping the player, or leaves the chat. The left soft key stops
     * the player and resets the counter with recording still set, or opens the menu. Left and
     * right pick button 0 or 1, but only for panels that have two.
     */
    private void handleRecordKey(int key) {
        if (key == 53) {
            if (this.recording) {
                return;
            }

            this.mainScreen.handleCurrentItem();

            return;
        }

        if (key == 48) {
            this.mainScreen.setTheme(this.mainScreen.getTheme() + 1);

            return;
        }

        if ((key == PlatformInfo.getBackKey()) || (key == PlatformInfo.getRightSoftKey())) {
            if (this.recording) {
                this.recording = false;
                this.mainScreen.audioPlayer.stop();
                this.recordTicks = 0;
                this.state = 0;
            } else {
                onCommand(200);
            }
            return;
        }

        if (key == PlatformInfo.getLeftSoftKey()) {
            if (this.recording) {
                this.mainScreen.audioPlayer.stop();
                this.recordTicks = 0;

                return;
            }

            showMainMenu();

            return;
        }

        int gameAction = super.host.getGameAction(key);
        int phase = -1;

        if (this.currentMedia != null) {
            phase = this.currentMedia.getPhase();
        }

        if (gameAction == 2) {
            if ((phase == 28) || (this.recording) || (phase == 0) ||
                    (isNewChat()) || (isDownloading()))
                this.toolFocus = 0;
        } else if (gameAction == 5) {
            // Button 1 exists for phase 28, recordings, unsent non-recording transfers, new-chat
            // notices and downloads, so right selects it only in those cases.
            if ((phase == 28) || (this.recording) ||
                    ((phase == 0) && (this.currentMedia.status != 3)) ||
                    (isNewChat()) || (isDownloading()))
                this.toolFocus = 1;
        } else if (gameAction == 1) {
            // An unsent non-recording transfer has a two-line panel, so up and down move between
            // its two buttons before leaving the panel. During recording, up and down stay put.
            if ((phase == 0) && (this.currentMedia.status != 3) && (this.toolFocus == 1)) {
                this.toolFocus = 0;

                return;
            }

            if (this.recording) {
                return;
            }

            if (this.messageList.size() > 0) {
                this.state = 2;
                this.messageList.setFocused(true);
            }
        } else if (gameAction == 6) {
            if ((phase == 0) && (this.currentMedia.status != 3) && (this.toolFocus == 0)) {
                this.toolFocus = 1;

                return;
            }

            if (this.recording) {
                return;
            }

            this.state = 0;
        } else if (gameAction == 8) {
            // Download panel: focus 0 resumes transfers. Focus 1 fails the transfer at count 7, or
            // suspends transfers at count 25, and clears the panel.
            if (isDownloading()) {
                if (this.toolFocus == 0) {
                    PollTask2.resumeTransfers();
                } else {
                    if (this.currentMedia == null) {
                        return;
                    }

                    if (this.currentMedia.count == 7) {
                        clearMedia();
                        PollTask2.failTransfer();
                    } else if (this.currentMedia.count == 25) {
                        PollTask2.suspendTransfers();
                        clearMedia();
                    }
                }

                return;
            }

            // While recording, focus 0 stops the player with recording still set, and focus 1
            // clears the flag first. If the player then reports through onMediaReceived, its
            // wasRecording check decides whether the clip becomes a transfer.
            if (this.recording) {
                if (this.toolFocus == 0) {
                    this.mainScreen.audioPlayer.stop();
                    this.recordTicks = 0;
                } else {
                    this.recording = false;
                    this.mainScreen.audioPlayer.stop();
                    this.recordTicks = 0;
                    this.state = 0;
                }

                return;
            }

            // Phases 35, 30 and 29 suspend transfers and drop the panel. Phase 28 saves (224) on
            // focus 0 and cancels on focus 1.
            if ((phase == 35) || (phase == 30) || (phase == 29)) {
                PollTask2.suspendTransfers();
                clearMedia();
            } else if (phase == 28) {
                if (this.toolFocus == 0) {
                    onCommand(224);
                } else {
                    PollTask2.cancelTransfer(this.currentMedia.id);
                }
            } else if (phase == 0) {
                // Phase 0: focus 0 drops the panel and fails the transfer. Focus 1 calls
                // sendOffline for VIP users or contacts with an avatar or accepting offline;
                // otherwise it adds tip 635 to the list and moves focus there.
                if (this.toolFocus == 0) {
                    clearMedia();
                    PollTask2.failTransfer();
                } else if (this.toolFocus == 1) {
                    if ((PollTask2.isVip()) ||
                            (((CacheRecord) this.currentChat).hasAvatar()) ||
                            (((CacheRecord) this.currentChat).acceptsOffline())) {
                        PollTask2.sendOffline();
                    } else {
                        FileItem tip;
                        (tip = new FileItem("",
                                Strings.get(635),
                                baseFont,
                                this.listRect.width - 12 - MainScreen.scrollbarWidth,
                                7))
                                .setHint(Strings.get(636));
                        appendItem(tip);

                        if (this.messageList.size() > 0) {
                            this.state = 2;
                            this.messageList.setFocused(true);
                        }
                    }
                }
            } else if ((phase == 2) || (phase == 3) || (phase == 9)) {
                clearMedia();
                PollTask2.failTransfer();
            } else if (isNewChat()) {
                if (this.toolFocus == 0) {
                    removeCurrent();
                    sendReadReceipt(this.currentChat.getId());
                } else {
                    removeCurrent();
                }
            }
        }
    }

    /**
     * Sends code 11 with the uin through the link opener.
     */
    private void sendReadReceipt(long uin) {
        this.mainScreen.getLinkOpener().open(11, uin, "");
    }

    /**
     * Opens dialog type 1, whose answer goes to a ResultScreenHandler for this screen, with text
     * joining strings 697 and 701.
     */
    private void showDailyLimitDialog() {
        ResultScreenHandler listener = new ResultScreenHandler(this);
        this.mainScreen.dialog.open(1, -1, listener);
        this.mainScreen.dialog.setTitle(Strings.get(0));
        this.mainScreen.dialog.setText(new StringBuffer().append(Strings.get(697)).append("，").append(Strings.get(701)).toString());
        this.mainScreen.dialog.setHint(Strings.get(1));
    }

    /**
     * Checks, in order, for an upload in progress, the daily limit and a running transfer, then
     * opens the file browser with a FileSelectHandler. The daily limit applies to non-VIP users
     * with 3 or more group files when the last one fell on the current day. Days are whole
     * multiples of 86400000 ms since the epoch in UTC, so 90000000 ms is day 1.
     */
    private void pickGroupImage() {
        if ((PollTask2.getUploadState() != 0)) {
            showNotice(Strings.get(698));
            return;
        }
        long lastDay = PollTask2.getLastGroupFileTime() / 86400000L;
        long today = System.currentTimeMillis() / 86400000L;
        if ((!PollTask2.isVip()) && (PollTask2.getGroupFileCount() >= 3) && (lastDay == today)) {
            showDailyLimitDialog();
            return;
        }
        if (PollTask2.hasCurrentTask()) {
            this.mainScreen.showMessage(Strings.get(690), 1);
            return;
        }
        FileSelectHandler picker = new FileSelectHandler(this);
        this.mainScreen.getFileBrowser().pickFor(picker, 1, Strings.get(517));
    }

    /**
     * Same checks as pickGroupImage, followed by resetting the audio player. It refuses with an
     * alert when total heap is under 200000 bytes, then opens the camera with a FileUploadHandler
     * when video capture is supported, or shows alert 305 otherwise.
     */
    private void captureGroupPhoto() {
        if ((!(PollTask2.getUploadState() != 0)) && (!PollTask2.hasCurrentTask())) {
            long lastDay = PollTask2.getLastGroupFileTime() / 86400000L;
            long today = System.currentTimeMillis() / 86400000L;
            if ((!PollTask2.isVip()) && (PollTask2.getGroupFileCount() >= 3) && (lastDay == today)) {
                showDailyLimitDialog();
                return;
            }
            if (PollTask2.hasCurrentTask()) {
                this.mainScreen.showMessage(Strings.get(690), 1);
                return;
            }
            this.mainScreen.audioPlayer.reset();
            // totalMemory()/1000 below 200 means under 200000 bytes. For 150000 bytes the quotient
            // is 150 and the alert shows.
            if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
                this.mainScreen.gameCanvas.showAlert(new Alert(Strings.get(128), Strings.get(304), null, AlertType.INFO));
                return;
            }
            if (PlatformInfo.supportsVideoCapture()) {
                FileUploadHandler listener = new FileUploadHandler(this);
                CameraCapture.show(this.mainScreen, null, Strings.get(37), Strings.get(217), listener);
                return;
            }
            this.mainScreen.gameCanvas.showAlert(new Alert(Strings.get(128), Strings.get(305), null, AlertType.INFO));
            return;
        }
        showNotice(Strings.get(698));
    }

    /**
     * Switches the upload panel's button to string 231. handlePanelKey turns that label into
     * PollTask2.retryUpload.
     */
    public final void onGroupTaskReady() {
        this.panelActionText = Strings.get(231);
        this.statusText = Strings.get(692);
    }

    /** The group upload stopped and waits for retry or cancel. */
    public final void onReady() {
        onGroupTaskReady();
        this.mainScreen.gameCanvas.requestRepaint();
    }

    /** The group upload finished; content is the picture's message for group. */
    public final void onMessage(String content, RecentItem group) {
        onGroupImageUploaded(content, group);
    }

    /** Progress text of the group upload. */
    public final void onStatus(String text) {
        setStatusText(text);
    }

    /** Repaints the chat after its list or an item changed. */
    public final void invalidate() {
        this.mainScreen.gameCanvas.requestRepaint();
    }

    /** The user read a long message to its end in the viewer: the buddy chat is marked expanded, as a select on a short one does. */
    public final void markRead() {
        if (this.currentChat instanceof CacheRecord) {
            expandCurrent();
        }
    }

    /**
     * Adds the uploaded picture to the group. The link is built from content, and content is sent
     * through inputText before the earlier draft is put back. The item is added only when that
     * group is open, and the upload panel is hidden at the end. Characters 49 to 84 give the
     * picture id, and characters 9 to 16 are read as a hex number written out in decimal, so
     * "0000001A" there becomes file id 26. Content shorter than 85 characters, or with non-hex
     * digits in that range, throws.
     */
    public final void onGroupImageUploaded(String content, RecentItem group) {
        String draft = this.inputText;
        this.inputText = content;
        long now = System.currentTimeMillis();
        String time = ImageUtil.formatDateTime(now);
        String header = new StringBuffer().append(PollTask2.getNickOrUin()).append(" ").append(time).toString();
        String base = AppConfig.buildUrl(FORWARD_URL, 7,
                new StringBuffer().append("&B_UID=").append(PollTask2.getUin()).toString());
        StringBuffer url = new StringBuffer();
        url.append(base);
        url.append(new StringBuffer().append("&pic=").append(content.substring(49, 85)).toString());
        url.append(new StringBuffer().append("&gid=").append(group.getId()).toString());
        url.append(new StringBuffer().append("&time=").append(now / 1000L).toString());
        String fileId = Long.toString(Long.parseLong(content.substring(9, 17), 16));
        url.append(new StringBuffer().append("&fileid=").append(fileId).toString());
        url.append("&encodetype=1");
        FileItem item;
        (item = new FileItem("[图片]", baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth, header)).setButton(Strings.get(660), true);
        item.setUrl(url.toString());
        if ((this.currentChat instanceof RecentItem) && (group.getId() == ((RecentItem) this.currentChat).getId())) {
            appendItem(item);
        }
        PollTask2.sendToGroup(group, Emoticons.encode(this.inputText));
        this.inputText = draft;
        this.state = 0;
        this.pressed = false;
        this.pendingKick = false;
        this.mainScreen.gameCanvas.requestRepaint();
    }

    public final void setStatusText(String text) {
        this.statusText = text;
        this.mainScreen.gameCanvas.requestRepaint();
    }

    /**
     * Casts without a check, so it needs a CacheRecord chat open. markRead checks that first.
     */
    public final void expandCurrent() {
        ((CacheRecord) this.currentChat).setExpanded(true);
    }

    /** Whether new messages of the open chat make no sound (the global mute setting). */
    public final boolean isCurrentMuted() {
        return PollTask2.isMuted();
    }

    /**
     * Upload panel keys (state 5): up goes to the list, down to the input bar, and fire acts by
     * panelActionText. String 2 cancels the upload and hides the panel. String 231 retries and
     * sets the button back to string 2 and the status to 696.
     */
    private void handlePanelKey(int key) {
        if (key == 53) {
            this.mainScreen.handleCurrentItem();
            return;
        }
        if (key == 48) {
            this.mainScreen.setTheme(this.mainScreen.getTheme() + 1);
            return;
        }

        if ((key == PlatformInfo.getBackKey()) || (key == PlatformInfo.getRightSoftKey())) {
            onCommand(200);
            return;
        }
        if (key == PlatformInfo.getLeftSoftKey()) {
            showMainMenu();
            return;
        }

        int gameAction;
        if ((gameAction = super.host.getGameAction(key)) == 1) {
            this.state = 2;
            this.pressed = false;

            if (this.messageList.size() > 0)
                this.messageList.setFocused(true);
        } else if (gameAction == 6) {
            this.state = 0;
            this.pressed = false;
        } else if (gameAction == 8) {

            if (this.panelActionText.equals(Strings.get(2))) {
                PollTask2.cancelUpload();
                this.state = 0;
                this.pressed = false;
                this.pendingKick = false;
            } else if (this.panelActionText.equals(Strings.get(231))) {
                PollTask2.retryUpload();
                this.panelActionText = Strings.get(2);
                this.statusText = Strings.get(696);
            }
        }
    }

    /**
     * Runs a buddy toolbar tool by index: 0 the input helper (201), 1 quick replies, slotThird
     * recording when canForward allows, slotSecond the camera (204), slotHead the file picker
     * (1034) and slotFourth openProfile (84). Group and type-203 toolbars reach it only for
     * indexes they do not map themselves.
     */
    private void openTool(int tool) {
        if (tool == 0)
            onCommand(201);
        else if (tool == 1) {
            showPhraseList();
        } else if (tool == slotThird) {
            if (canForward())
                onCommand(205);
        } else if (tool == slotSecond)
            onCommand(204);
        else if (tool == slotHead)
            onCommand(1034);
        else if (tool == slotFourth)
            onCommand(84);
    }

    /**
     * Reads the state parameter of text as an int, or -1 when getParam or the number parse throws.
     */
    public static int parseState(String text) {
        int state;

        try {
            state = Integer.parseInt(ByteUtil.getParam("state", text));
        } catch (Exception e) {
            e.printStackTrace();
            state = -1;
        }

        return state;
    }


    /**
     * Returns the filename parameter, or an empty string if getParam throws.
     */
    public static String parseFileName(String text) {
        String name = "";

        try {
            name = ByteUtil.getParam("filename", text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return name;
    }


    /**
     * Returns the filepath parameter, or an empty string if getParam throws. buildMessageItem and
     * showMainMenu treat an empty path as no stored file.
     */
    public static String parseFilePath(String text) {
        String path = "";

        try {
            path = ByteUtil.getParam("filepath", text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }


    /**
     * Reads the filetype parameter as an int, or -1 if absent or not a number. Types 2 and 3 get
     * open actions elsewhere.
     */
    public static int parseFileType(String text) {
        int type = -1;

        try {
            type = Integer.parseInt(ByteUtil.getParam("filetype", text));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return type;
    }

    /**
     * side 1 marks messages from the logged-in uin and 2 everyone else. For groups, the sender
     * name comes from the message itself; for the other chat types it is the chat's name.
     * Message fields: appId is the sender's uin, title the sender's name in a group, category the
     * kind (1 text, 2 file or voice, 3 group pictures, 97 uploaded group image), timestamp the
     * time shown, status 4 an expandable text, text the content, items the picture ids,
     * serverTime the send time and summary the file id.
     */
    private FileItem buildMessageItem(RequestBase message) {
        String senderName = "";
        int side = 0;

        // Items are 12 pixels narrower than the list plus the scrollbar, the same width every item
        // built in this class uses.
        int width = this.listRect.width - 12 - MainScreen.scrollbarWidth;
        long myUin;
        // Own messages are matched by uin. A message from someone else in a chat type without a
        // branch here keeps an empty name and side 0.
        if ((myUin = PollTask2.getUin()) == message.appId) {
            senderName = PollTask2.getNickOrUin();
            side = 1;
        } else if (this.chatType == 200) {
            senderName = ((CacheRecord) this.currentChat).getName();
            side = 2;
        } else if (this.chatType == 203) {
            senderName = ((CacheRecord) this.currentChat).getName();
            side = 2;
        } else if (this.chatType == 201) {
            senderName = message.title;
            side = 2;
        }

        FileItem item;
        if (message.category == 1) {
            String time = ImageUtil.formatDateTime(message.timestamp);
            String shownName = ByteUtil.escapeName(senderName);
            String header = new StringBuffer().append(shownName).append(" ").append(time).toString();

            // Status 4 makes an expandable text with hint 668. When it also carries non-empty
            // extra, that becomes the action key and the hint switches to 637.
            if (message.status == 4) {
                (item = new FileItem(this, header, message.text, baseFont, width, 4, side, false, false)).expandable = true;
                item.setHint(Strings.get(668));
            } else {
                item = new FileItem(header, message.text, baseFont, width, 4, side, false, false);
            }
            item.setSenderUin(message.appId);

            if ((message.status == 4) && (message.extra != null) && (message.extra.length() > 0)) {
                item.actionKey = message.extra;
                item.setHint(Strings.get(637));
            }
        } else if (message.category == 2) {
            String time = ImageUtil.formatDateTime(message.timestamp);
            String header = new StringBuffer().append(senderName).append(" ").append(time).toString();

            String content = message.text;
            // File messages: the state picks both the icon and the status label. Icon 5 turns the
            // message into a plain label line with no size, actions or sender.
            int fileState = parseState(content);
            int icon = mediaIconType(fileState);
            int fileType = parseFileType(content);
            String label = mediaLabel(fileState);
            if (icon != 5) {
                String size = parseFileSize(content);
                String description = new StringBuffer().append(size).append(" ").append(label).toString();

                (item = new FileItem(header, description, content, icon, fileType, baseFont, width, side)).setSenderUin(message.appId);

                String fileName = parseFileName(content);
                String path;

                // A stored path adds an open action by file type, and for incoming files an extra
                // line with the path and name. Without a path, the action is added only when
                // PollTask2 has a task for that file name.
                if (((path = parseFilePath(content)) != null) && (path.length() > 0)) {
                    if (fileType == 2)
                        item.addAction(Strings.get(318));
                    else if (fileType == 3)
                        item.addAction(Strings.get(285));
                    if (myUin != message.appId) {
                        item.addExtra(new StringBuffer().append(Strings.get(519)).append(" ").append(path).append(fileName).toString(), MainScreen.theme.filePathText);
                    }
                } else if (PollTask2.hasTaskText(fileName)) {
                    if (fileType == 2)
                        item.addAction(Strings.get(318));
                    else if (fileType == 3) {
                        item.addAction(Strings.get(285));
                    }
                }
            } else {
                item = new FileItem("", label, baseFont, width);
            }
        } else if (message.category == 3) {
            String time = ImageUtil.formatDateTime(message.timestamp);
            String header = new StringBuffer().append(senderName).append(" ").append(time).toString();

            String base = AppConfig.buildUrl(FORWARD_URL, 7,
                    new StringBuffer().append("&B_UID=").append(PollTask2.getUin()).toString());

            StringBuffer url = new StringBuffer();
            url.append(base);
            // One &pic per picture id, then the group found by currentGroupId, the server time and
            // the file id taken from summary.
            int count = message.items.size();

            for (int i = 0; i < count; i++) {
                url.append(new StringBuffer().append("&pic=").append((String) message.items.elementAt(i)).toString());
            }

            url.append(new StringBuffer().append("&gid=").append(PollTask2.findGroup(this.currentGroupId).getId()).toString());
            url.append(new StringBuffer().append("&time=").append(message.serverTime).toString());
            url.append(new StringBuffer().append("&fileid=").append(message.summary).toString());
            url.append("&encodetype=1");

            (item = new FileItem(message.text, baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth, header)).setButton(Strings.get(660), true);

            item.setUrl(url.toString());
        } else if (message.category == 97) {
            String base = AppConfig.buildUrl(FORWARD_URL, 7,
                    new StringBuffer().append("&B_UID=").append(PollTask2.getUin()).toString());

            StringBuffer url = new StringBuffer();
            url.append(base);
            // Same layout as onGroupImageUploaded, but time is serverTime divided by 1000 to give
            // seconds. The open chat is cast to RecentItem, so category 97 is read only in groups.
            url.append(new StringBuffer().append("&pic=").append(message.text.substring(49, 85)).toString());

            ChatEntry group = (RecentItem) this.currentChat;
            url.append(new StringBuffer().append("&gid=").append(group.getId()).toString());
            url.append(new StringBuffer().append("&time=").append(message.serverTime / 1000L).toString());

            String fileId = Long.toString(Long.parseLong(message.text.substring(9, 17), 16));
            url.append(new StringBuffer().append("&fileid=").append(fileId).toString());
            url.append("&encodetype=1");

            String time = ImageUtil.formatDateTime(message.timestamp);
            String header = new StringBuffer().append(senderName).append(" ").append(time).toString();

            (item = new FileItem("[图片]", baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth, header)).setButton(Strings.get(660), true);

            item.setUrl(url.toString());
        } else {
            (item = new FileItem("", "", baseFont, width, 4, side, false, true)).setSenderUin(message.appId);
        }

        return item;
    }

    /**
     * Formats the filesize parameter. A value that is not a number formats as size 0.
     */
    public static String parseFileSize(String text) {
        String value = ByteUtil.getParam("filesize", text);
        int size = 0;

        try {
            size = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ImageUtil.formatSize(size);
    }

    /**
     * Adds an item and scrolls to it, whatever the user's scroll position.
     */
    private void appendItem(FileItem item) {
        this.messageList.add(item, true);
        this.messageList.scrollToBottom();
    }

    /**
     * Adds a text item on side 1, with the user's uin as sender and header name plus time, then
     * scrolls to it. Action 202 uses it to show a sent message before it leaves.
     */
    private void appendSystemMessage(String text, long time, String senderName, int kind) {
        String timeText = ImageUtil.formatDateTime(time);

        String header = new StringBuffer().append(senderName).append(" ").append(timeText).toString();

        FileItem item;
        (item = new FileItem(header, text, baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth, 4, 1, false, false)).setSenderUin(PollTask2.getUin());

        appendItem(item);
    }

    /**
     * Adds a line without a header, scrolls to it and repaints. It is used for local errors,
     * timeouts and tips.
     */
    private void showNotice(String text) {
        FileItem item = new FileItem("", text, baseFont, this.listRect.width - 12 - MainScreen.scrollbarWidth);

        this.messageList.add(item, true);
        this.messageList.scrollToBottom();
        this.mainScreen.gameCanvas.requestRepaint();
    }


    /**
     * Adds text to the native box while it shows (state 4). Otherwise it adds text to the draft
     * and sends the draft at once through action 202. Text that would push the total past 190
     * characters is dropped whole, so 185 characters plus 6 more is refused.
     */
    public final void appendText(String text) {
        if (this.state == 4) {
            String current = this.inputBox.getString();
            if (text.length() + current.length() > 190) {
                return;
            }
            this.inputBox.setString(new StringBuffer().append(current).append(text).toString());
        } else {
            if (text.length() + this.inputText.length() > 190) {
                return;
            }
            this.inputText = new StringBuffer().append(this.inputText).append(text).toString();
            onCommand(202);
        }
    }


    /**
     * Same as appendText for the phrase at index. Indexes above 9 are ignored, since the list
     * holds at most 10 phrases.
     */
    private void appendPhrase(int index) {
        if (index > 9) {
            return;
        }

        String phrase = (String) this.phrases.elementAt(index);

        if (this.state == 4) {
            String current = this.inputBox.getString();

            if (phrase.length() + current.length() > 190) {
                return;
            }
            this.inputBox.setString(new StringBuffer().append(current).append(phrase).toString());
        } else {
            if (phrase.length() + this.inputText.length() > 190) {
                return;
            }
            this.inputText = new StringBuffer().append(this.inputText).append(phrase).toString();

            onCommand(202);
        }
    }

    /**
     * Sends the encoded draft by chat type. Type 203 allows one message in flight: it arms a
     * 100-frame timeout and remembers target and text for retryPending.
     */
    private void sendCurrentText() {
        if (this.chatType == 200) {
            PollTask2.sendRecord((CacheRecord) this.currentChat, Emoticons.encode(this.inputText));
        } else if (this.chatType == 201) {
            PollTask2.sendToGroup((RecentItem) this.currentChat, Emoticons.encode(this.inputText));
        } else if (this.chatType == 203) {
            if (this.pendingMessage != null) {
                showNotice("临时会话消息发送过快，请稍候再试！");
                return;
            }

            this.sendTimeout = 100;
            this.pendingMessage = this.currentChat;

            PollTask2.sendTempMessage((CacheRecord) this.currentChat, Emoticons.encode(this.inputText));

            this.lastTarget = this.currentChat;
            this.savedText = this.inputText;
        }
    }

    /**
     * Resends the last type-203 message once after a status 8 reply; the flag is cleared before
     * sending.
     */
    public final void retryPending() {
        if (this.hasPendingSend) {
            this.hasPendingSend = false;
            PollTask2.sendTempMessage((CacheRecord) this.lastTarget, Emoticons.encode(this.savedText));
        }
    }

    /**
     * Copies the draft into the native box and shows it, with focus state 4. The paste command is
     * removed and then added back only when PasteHelper is enabled at this moment.
     */
    private void openTextInput() {
        this.inputBox.setString(this.inputText);

        this.state = 4;

        this.messageList.setFocused(false);

        ((Displayable) this.inputBox).removeCommand(this.pasteCmd);

        if (PasteHelper.isEnabled()) {
            ((Displayable) this.inputBox).addCommand(this.pasteCmd);
        }

        super.host.showDisplayable(this.inputBox, true);
    }

    public static void copyToClipboard(String text) {
        PasteHelper.arm(text);
    }

    /**
     * Handles the commands of the native screens. For the input box: send, back, insert, quick
     * replies and paste. For the phrase list: select, add, edit, delete and cancel. For the phrase
     * editor: save, close and validate. Every change to phrases is written back with
     * PollTask2.setNames(7, phrases) so it survives reopening.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.sendCmd) {
            this.inputText = this.inputBox.getString();

            // An empty or blank send shows an alert and leaves the box open. Back keeps the typed
            // text in inputText for the next open.
            if (this.inputText.trim().length() > 0) {
                onCommand(202);
                super.host.goBack();
                this.state = 0;
            } else {
                Alert alert;
                (alert = new Alert("")).setString(Strings.get(288));
                super.host.showAlert(alert);
            }
        } else if (command == this.backCmd) {
            this.inputText = this.inputBox.getString();
            super.host.goBack();
            this.state = 0;
        } else if (command == this.insertCmd) {
            this.inputText = this.inputBox.getString();
            this.inputHelper.show();
        } else if (command == this.cancelCmd) {
            super.host.goBack();
        } else if (command == this.quickCmd) {
            showPhraseList();
        } else if ((command == this.selectCmd) || (command == List.SELECT_COMMAND)) {
            if (this.phraseList.size() > 0) {
                appendPhrase(this.phraseList.getSelectedIndex());
            }
            super.host.goBack();
        } else if (command == this.addPhraseCmd) {
            this.addingPhrase = true;
            this.phraseBox.setString("");

            // validateCmd is added only while paste is enabled. Adding a command already on a
            // Displayable has no effect, so repeated opens do not duplicate it.
            if (PasteHelper.isEnabled()) {
                ((Displayable) this.phraseBox).addCommand(this.validateCmd);
            }

            super.host.showDisplayable(this.phraseBox, true);
        } else if (command == this.editPhraseCmd) {
            this.addingPhrase = false;
            this.phraseBox.setString(this.phraseList.getString(this.phraseList.getSelectedIndex()));

            if (PasteHelper.isEnabled()) {
                ((Displayable) this.phraseBox).addCommand(this.validateCmd);
            }

            super.host.showDisplayable(this.phraseBox, true);
        } else if (command == this.validateCmd) {
            if (PasteHelper.pasteIntoBox(this.phraseBox) == -1) {
                this.mainScreen.gameCanvas.showAlert(
                        new Alert(Strings.get(16),
                                Strings.get(251),
                                null,
                                AlertType.ERROR));
            }
        } else if (command == this.deletePhraseCmd) {
            // The last phrase cannot be deleted. After a delete, add reappears under 10 phrases,
            // delete goes away when one remains, and the selection stays at the same index or the
            // new last one.
            if (this.phraseList.size() == 1) {
                Alert alert;
                (alert = new Alert("")).setString(Strings.get(326));
                super.host.showAlert(alert);
            } else {
                int index = this.phraseList.getSelectedIndex();

                this.phraseList.delete(index);
                this.phrases.removeElementAt(index);

                PollTask2.setNames(7, this.phrases);

                if (this.phraseList.size() < 10) {
                    ((Displayable) this.phraseList).addCommand(this.addPhraseCmd);
                }

                if (this.phraseList.size() == 1) {
                    this.phraseList.removeCommand(this.deletePhraseCmd);
                }

                if (this.phraseList.size() > 0)
                    this.phraseList.setSelectedIndex(Math.min(index, this.phraseList.size() - 1), true);
            }
        } else if (command == this.closeCmd) {
            super.host.goBack();
        } else if (((Object) command).equals(this.validateCmd)) {
            this.mainScreen.gameCanvas.showAlert(
                    new Alert(Strings.get(16),
                            Strings.get(251),
                            null,
                            AlertType.ERROR));
        } else if (command == this.saveCmd) {
            String phrase;
            if ((phrase = this.phraseBox.getString()).trim().length() == 0) {
                Alert alert;
                (alert = new Alert("")).setString(Strings.get(163));
                super.host.showAlert(alert);

                return;
            }

            // Add appends and selects the new phrase. Edit replaces the selected entry in both the
            // List and the Vector, keeping their indexes aligned for appendPhrase.
            if (this.addingPhrase) {
                this.phraseList.append(phrase, null);
                this.phrases.addElement(phrase);
                this.phraseList.setSelectedIndex(this.phraseList.size() - 1, true);
            } else {
                int index = this.phraseList.getSelectedIndex();
                this.phraseList.delete(index);
                this.phraseList.insert(index, phrase, null);
                this.phrases.removeElementAt(index);
                this.phrases.insertElementAt(phrase, index);
                this.phraseList.setSelectedIndex(index, true);
            }
            if (this.phraseList.size() < 10) {
                ((Displayable) this.phraseList).addCommand(this.addPhraseCmd);
            } else {
                this.phraseList.removeCommand(this.addPhraseCmd);
            }
            if (this.phraseList.size() == 1)
                this.phraseList.removeCommand(this.deletePhraseCmd);
            else {
                ((Displayable) this.phraseList).addCommand(this.deletePhraseCmd);
            }
            PollTask2.setNames(7, this.phrases);

            super.host.goBack();
        } else if (((Object) command).equals(this.pasteCmd)) {
            if ((displayable instanceof TextBox) && (PasteHelper.pasteIntoBox((TextBox) displayable) == -1)) {
                this.mainScreen.gameCanvas.showAlert(
                        new Alert(Strings.get(16),
                                Strings.get(251),
                                null,
                                AlertType.ERROR));
            }
        }
    }

    /**
     * Central handler for action ids from menus, tools, dialogs and key handlers. Ids that open
     * submenus call showSubMenu, and the rest act on the open chat, the selected message or the
     * current media. Ids of 100001 and above append phrase id-100001 and close both menus.
     */
    public final void onCommand(int action) {
        if (action == 200) {
            leave();
        } else if (action == 1112) {
            sendReadReceipt(this.currentChat.getId());
        } else if (action == 201) {
            this.inputHelper.show();
        } else if (action == 53) {
            ChatEntry contact;

            if ((contact = PollTask2.findRecord(this.messageList.getSelected().getSenderUin())) != null)
                this.mainScreen.showContact(contact.getId(), contact.getType());
        } else if (action == 102) {
            Vector groups = PollTask2.getGroups();
            RecentItem match = null;

            for (int i = 0; i < groups.size(); i++) {
                RecentItem group;
                if ((group = (RecentItem) groups.elementAt(i)).getId() == this.currentGroupId) {
                    match = group;
                }
            }

            if (match == null)
                return;
            this.mainScreen.groupScreen.openGroup(match);
        } else if (action == 202) {
            if (this.inputText == null)
                return;
            if (this.inputText.length() == 0)
                return;
            if ((this.chatType == 203) && (!PollTask2.isProfileFlagC())) {
                this.state = 0;
                this.mainScreen.dialog.open(
                        Strings.get(666),
                        Strings.get(667),
                        Strings.get(2),
                        2,
                        toggleDialogId,
                        this, true);
                return;
            }

            if ((this.chatType == 203) && (this.pendingMessage != null)) {
                showNotice("临时会话消息发送过快，请稍候再试！");
                return;
            }

            appendSystemMessage(Emoticons.encode(this.inputText), System.currentTimeMillis(), PollTask2.getNickOrUin(), 1);

            this.messageList.scrollToBottom();
            sendCurrentText();
            this.inputText = "";
            this.commandMenu.setOpen(false);
        } else if (action == 219) {
            openTextInput();
        } else if (action == 203) {
            showPhraseList();
        } else if (action == 84) {
            this.mainScreen.openProfile(this.currentChat.getId(), 4);
        } else if (action == 208) {
            showSubMenu(208);
        } else if (action == 211) {
            this.mainScreen.showGroupInfo((RecentItem) this.currentChat);
        } else if (action == 1107) {
            this.mainScreen.showMemberInfo(this.messageList.getSelected().getSenderUin(), this.currentGroupId);
        } else if (action == 212) {
            this.mainScreen.groupScreen.openGroup((RecentItem) this.currentChat);
        } else if (action == 209) {
            FileItem item;
            if ((item = this.messageList.getSelected()) != null)
                copyToClipboard(new StringBuffer().append(item.getHeader()).append("\n").append(Emoticons.decode(item.content)).toString());
        } else if (action == 225) {
            FileItem item;
            if ((item = this.messageList.getSelected()).content != null)
                Navigator.open(this.mainScreen, item.content);
        } else if (action == 210) {
            // Pastes only in PasteHelper mode 1. It appends the pending text to the draft, cuts
            // the result to 190 characters and mirrors it into the input box.
            if (PasteHelper.getMode() != 1) return;
            String pasted;
            if ((pasted = PasteHelper.getPendingText()) == null) return;
            if (pasted.length() == 0) return;
            this.inputText = new StringBuffer().append(this.inputText).append(pasted).toString();
            if (this.inputText.length() > 190)
                this.inputText = this.inputText.substring(0, 190);
            this.inputBox.setString(this.inputText);
        } else if (action == 217) {
            this.messageList.clear();
            this.state = 0;
        } else if (action == 213) {
            if ((this.currentChat instanceof CacheRecord)) {
                ChatEntry contact = (CacheRecord) this.currentChat;

                this.mainScreen.showContact(contact.getId(), contact.getType());
            }
        } else if (action == 220) {
            FileItem item;
            if ((item = this.messageList.getSelected()) != null)
                new FileViewScreen(this.mainScreen).open(item, this.currentChat);
        } else if (action == 204) {
            // Camera send: refused while another upload or transfer runs, with under 200000 bytes
            // of heap, or without video capture. The result returns through onLeftSoftKey.
            if (((PollTask2.getUploadState() != 0)) || (PollTask2.hasCurrentTask())) {
                showNotice(getErrorMessage(11));
                return;
            }
            this.mainScreen.audioPlayer.reset();

            if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
                this.mainScreen.gameCanvas.showAlert(
                        new Alert(Strings.get(128),
                                Strings.get(304),
                                null,
                                AlertType.INFO));
                return;
            }

            if (!PlatformInfo.supportsVideoCapture()) {
                this.mainScreen.gameCanvas.showAlert(
                        new Alert(Strings.get(128),
                                Strings.get(305),
                                null,
                                AlertType.INFO));
                return;
            }

            CameraCapture.show(this.mainScreen, null, Strings.get(37), Strings.get(217), this);
        } else if (action == 205) {
            if (((PollTask2.getUploadState() != 0)) || (PollTask2.hasCurrentTask())) {
                showNotice(getErrorMessage(11));
                return;
            }

            this.mainScreen.audioPlayer.reset();
            startRecording();
        } else if (action == 224) {
            if (PlatformInfo.mediaEnabled) {
                if ((downloadDir != null) && (downloadDir.length() != 0)) {
                    this.currentMedia.text = FileStore.findFreeName(this.currentMedia.text, downloadDir);

                    ResourceHandle task = new ResourceHandle(this.currentMedia.text, downloadDir, true);

                    PollTask2.setStream(this.currentMedia.id, task);
                    return;
                }
                this.mainScreen.getFileBrowser().pickSaveLocation(this, this.currentMedia.getText(), false, "保存文件");
            } else {
                ResourceHandle task = new ResourceHandle(new ByteArrayOutputStream());

                PollTask2.setStream(this.currentMedia.id, task);
            }
        } else if (action == 222) {
            PollTask2.cancelTransfer(this.currentMedia.id);
        } else if (action == 223)
            PollTask2.failTransfer();
        else if (61 == action) {
            this.mainScreen.openProfile(this.currentChat.getId(), 4);
        } else if (2001 == action) {
            FileItem item;
            if ((item = this.messageList.getSelected()) != null)
                new SmsComposer(this.mainScreen).show(0, null, 103, Emoticons.decode(item.content), PollTask2.isVip());
        } else if (action == 1010) {
        } else if (action == 1012) {
            FileItem item;
            if ((item = this.messageList.getSelected()) != null)
                new FileViewScreen(this.mainScreen).open(item, this.currentChat);
        } else if (1017 == action)
            this.contextMenu.setOpen(false);
        else if (action == 1011) {
        } else if (action >= 100001) {
            appendPhrase(action - 100001);
            this.subMenu.setOpen(false);
            this.commandMenu.setOpen(false);
        } else if (action == 1025) {
            if (PollTask2.findCurrentTask(this.items[this.selectedIndex].getId()) != null) {
                this.mainScreen.showDialog(Strings.get(293),
                        this.defaultTitle,
                        this.emptyText,
                        1,
                        resendDialogId, this);
                return;
            }
            if (((this.currentChat instanceof RecentItem)) &&
                    (PollTask2.getUploadFileInfo() != null) &&
                    (((RecentItem) this.currentChat).getId() == PollTask2.getUploadFileInfo().getId())) {
                this.mainScreen.showDialog(Strings.get(293),
                        this.defaultTitle,
                        this.emptyText,
                        1,
                        resendDialogId, this);
                return;
            }

            removeAt(this.selectedIndex);
            refreshAfterAction();
        } else if (action == 1027) {
            if (((PollTask2.getUploadState() != 0)) || (PollTask2.hasCurrentTask())) {
                this.mainScreen.showDialog(Strings.get(293),
                        this.defaultTitle,
                        this.emptyText,
                        1,
                        clearDialogId, this);
                return;
            }

            clearItems();
            leave();
        } else if (action == 207) {
            showSubMenu(207);
        } else if (action == 85) {
            // Opens a formatted link carrying the chat id as B_UID.
            this.mainScreen.openUrl(AppConfig.format((byte) 4, 4, "&B_UID=" + this.currentChat.getId() + "&g_f=763"), 1, false);
        } else if (action == 1016) {
            if ((this.currentChat != null) && ((this.currentChat instanceof CacheRecord)))
                this.mainScreen.friendAdder.add(this.currentChat.getId());
        } else if (action == 1003) {
            if ((this.currentChat instanceof CacheRecord)) {
                CacheRecord contact = (CacheRecord) this.currentChat;
                this.mainScreen.showEntry(contact);
            }
        } else if (action == 1034) {
            if (((PollTask2.getUploadState() != 0)) || (PollTask2.hasCurrentTask())) {
                showNotice(getErrorMessage(11));
                return;
            }
            this.imageMode = true;
            this.mainScreen.getFileBrowser().pickFile(this, 3, Strings.get(517));
        } else if (action == 1032) {
            showSubMenu(action);
        } else if (action == 1043)
            showSubMenu(action);
        else if (action == 226)
            showSubMenu(action);
        else if (action == 227) {
            if ((this.currentChat instanceof RecentItem)) {
                RecentItem group = (RecentItem) this.currentChat;
                this.mainScreen.dialog.open(
                        new StringBuffer().append("确定退出群：").append(group.getName()).append("(").append(group.getGroupId()).append(")").toString(),
                        Strings.get(0),
                        Strings.get(2),
                        2,
                        kickDialogId, this, true);
            }
        } else if (action == 230) {
            if ((this.currentChat instanceof RecentItem)) {
                PollTask2.changeState((RecentItem) this.currentChat, (byte) 1);
            }
        } else if (action == 231) {
            if ((this.currentChat instanceof RecentItem)) {
                PollTask2.changeState((RecentItem) this.currentChat, (byte) 0);
            }
        } else if (action == 228) {
            if ((this.currentChat instanceof RecentItem)) {
                RecentItem group = (RecentItem) this.currentChat;
                this.mainScreen.showGroupCard(group.getId());
            }
        } else if (action == 229) {
            this.mainScreen.showMemberInfo(PollTask2.getUin(), this.currentGroupId);
        } else if (action == 232) {
            showSubMenu(action);
        } else if (action == 233) {
            long uin;
            if (PollTask2.isValidUin(uin = this.messageList.getSelected().getSenderUin()))
                this.mainScreen.friendAdder.add(uin);
        } else if (action == 234) {
            long uin;
            CacheRecord contact;

            if ((PollTask2.isValidUin(uin = this.messageList.getSelected().getSenderUin())) && ((contact = PollTask2.findRecord(uin)) != null)) {
                this.mainScreen.openChat(contact);
            }
        } else if (action == 235) {
            this.mainScreen.showDialog(Strings.get(655),
                    this.defaultTitle,
                    this.emptyText,
                    2,
                    shareDialogId, this);
        } else if (action == 1400) {
            // Starts the 20-second hold, then calls sendBlock for the selected sender in this
            // group when both ids are valid.
            startHold();

            RecentItem group = (RecentItem) this.currentChat;

            long groupId = group.getId();
            long uin;
            if ((PollTask2.isValidUin(uin = this.messageList.getSelected().getSenderUin())) && (PollTask2.isValidUin(groupId))) {
                PollTask2.sendBlock(groupId, uin);
            }
        } else if (action == 236) {
            showSubMenu(action);
        } else if (action == 237) {
            pickGroupImage();
        } else if (action == 238) {
            captureGroupPhoto();
        }
    }

    /**
     * Fire acts as the left soft key.
     */
    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }

    /**
     * Handles confirmation from the camera or a dialog. For the camera, the captured bytes are
     * copied and, when longer than 10 bytes, become a new transfer named from newGuid plus .jpg
     * with status 2. A null capture just closes the camera. For dialogs, the action matching the
     * open dialog's id runs.
     */
    public final void onLeftSoftKey(Object source) {
        int dialogId = this.mainScreen.dialog.getId();

        if ((source instanceof CameraCapture)) {
            byte[] captured;

            if ((captured = CameraCapture.getImageData()) == null) {
                CameraCapture.close();

                return;
            }

            byte[] data = new byte[captured.length];
            System.arraycopy(captured, 0, data, 0, captured.length);

            if ((data != null) && (data.length > 10)) {
                this.currentMedia = new ConnectionState();
                this.currentMedia.updatedAt = PollTask2.getUin();
                this.currentMedia.createdAt = this.currentChat.getId();
                this.currentMedia.pending = new CachedStream(data);
                this.currentMedia.time = this.currentMedia.pending.length();
                this.currentMedia.count = 0;
                this.currentMedia.text = new StringBuffer().append(newGuid()).append(".jpg").toString();
                this.currentMedia.status = 2;
                this.currentMedia.hidden = true;
                this.hasMedia = true;
                PollTask2.startTransfer(
                        ((CacheRecord) this.currentChat).duration,
                        ((CacheRecord) this.currentChat).size,
                        this.currentMedia);

                this.recordTicks = 0;
            }

            this.state = 0;

            CameraCapture.close();
            return;
        }

        // Resend dialog: remove the tab anyway. Clear dialog: close all tabs. Share dialog: the
        // group owner removes the selected sender and clears that uin from the list. Kick dialog:
        // cancelTorrent with the group id. Toggle dialog: flip the temp chat setting. Cancel
        // dialog: just hide.
        if (dialogId == resendDialogId) {
            this.mainScreen.dialog.hide();
            removeAt(this.selectedIndex);
            refreshAfterAction();
        } else if (dialogId == clearDialogId) {
            this.mainScreen.dialog.hide();
            clearItems();
            leave();
        } else if (dialogId == shareDialogId) {
            this.mainScreen.dialog.hide();

            RecentItem group;
            if (((group = (RecentItem) this.currentChat) != null) && (PollTask2.getUin() == group.getOwnerUin())) {
                long[] members = {this.messageList.getSelected().getSenderUin()};
                PollTask2.removeGroupMembers(group.getId(), members);

                for (int i = 0; i < members.length; i++)
                    onMessageAcked(members[i]);
            }
        } else if (dialogId == kickDialogId) {
            this.mainScreen.dialog.hide();
            RecentItem group = (RecentItem) this.currentChat;

            PollTask2.cancelTorrent(group.getId());
        } else if (dialogId == toggleDialogId) {
            this.mainScreen.dialog.hide();

            PollTask2.setTempChatEnabled(!PollTask2.isProfileFlagC());
        } else if (dialogId == cancelDialogId)
            this.mainScreen.dialog.hide();
    }

    /**
     * Camera: retake after a capture, otherwise close. Dialogs: only hide, so nothing is changed.
     */
    public final void onRightSoftKey(Object source) {
        int dialogId = this.mainScreen.dialog.getId();

        if ((source instanceof CameraCapture)) {
            if (CameraCapture.isCaptured()) {
                CameraCapture.retake();
            } else {
                CameraCapture.close();
            }
            return;
        }

        if (dialogId == resendDialogId) {
            this.mainScreen.dialog.hide();
        } else if (dialogId == clearDialogId) {
            this.mainScreen.dialog.hide();
        } else if (dialogId == shareDialogId) {
            this.mainScreen.dialog.hide();
        } else if (dialogId == kickDialogId) {
            this.mainScreen.dialog.hide();
        } else if (dialogId == toggleDialogId)
            this.mainScreen.dialog.hide();
    }

    public final void onFinished() {
    }

    /**
     * Handles a file browser result. A negative handle shows message 534. Mode 1 is a picked file
     * to send, read from the handle and refused when its length is not positive. Mode 0 is a
     * chosen save location for the current transfer.
     */
    public final void onProgress(int handle, int mode) {
        if (handle < 0) {
            this.mainScreen.showMessage(Strings.get(534), 3);
        } else {
            if (mode == 1) {
                this.currentMedia = new ConnectionState();
                this.currentMedia.updatedAt = PollTask2.getUin();
                this.currentMedia.createdAt = this.currentChat.getId();
                this.currentMedia.pending = new CachedStream(handle);
                this.currentMedia.text = FileStore.getFileName(handle);

                this.currentMedia.time = this.currentMedia.pending.length();
                this.currentMedia.status = 1;

                if (this.currentMedia.time <= 0L) {
                    clearMedia();
                    showNotice(Strings.get(638));
                    return;
                }

                this.hasMedia = true;
                this.currentMedia.hidden = this.imageMode;

                // imageMode picks count 0 for image picks and 2 for other files, and the same flag
                // becomes hidden. Count 0 is what makes drawInputTools show the two-line panel.
                if (!this.imageMode)
                    this.currentMedia.count = 2;
                else {
                    this.currentMedia.count = 0;
                }
                PollTask2.startTransfer(
                        ((CacheRecord) this.currentChat).duration,
                        ((CacheRecord) this.currentChat).size,
                        this.currentMedia);

                return;
            }

            if (mode == 0) {
                // downloadDir is taken once from the browser's current directory and reused by
                // action 224 and hasResponse for later saves.
                if (downloadDir == null) {
                    this.mainScreen.getFileBrowser();

                    downloadDir = FileBrowser.getCurrentDir();
                }

                if (this.currentMedia != null) {
                    this.currentMedia.text = FileStore.getFileName(handle);

                    // The download starts only when FileStore.getAvailableSize(handle) exceeds the media's
                    // byte length held in time. Otherwise the user is told, the download is
                    // cancelled and the handle closed.
                    if (FileStore.getAvailableSize(handle) > this.currentMedia.time) {
                        ResourceHandle task = new ResourceHandle(handle);

                        PollTask2.setStream(this.currentMedia.id, task);
                        return;
                    }
                    showNotice(Strings.get(537));
                    PollTask2.cancelTransfer(this.currentMedia.id);
                    FileStore.closeHandle(handle);
                }
            }
        }
    }

    /**
     * Maps a transfer phase or file state to a file icon type: 2 for 0, 2 and 3; 4 for 1, 4, 5, 7,
     * 24 to 27, 32 and 36; 3 for 6, 12 and 31; 5 for 20 to 23 and 34; 1 for 28 to 30; and 0 for
     * anything else. Icon 5 makes buildMessageItem show only a label.
     */
    public static int mediaIconType(int phase) {
        int icon = 0;

        switch (phase) {
            case 0:
            case 2:
            case 3:
                icon = 2;

                break;
            case 1:
            case 4:
            case 5:
            case 7:
            case 24:
            case 25:
            case 26:
            case 27:
            case 32:
            case 36:
                icon = 4;

                break;
            case 6:
            case 12:
            case 31:
                icon = 3;

                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 34:
                icon = 5;

                break;
            case 28:
                icon = 1;

                break;
            case 29:
            case 30:
                icon = 1;

                break;
            default:
                break;
        }

        return icon;
    }

    /**
     * Builds the panel text from the phase, with sizes in whole kilobytes rounded down. For
     * example, total 51200 and sent 20480 at phase 2 give "20K/50K " plus string 449. Phase 28
     * adds a label by kind, or the file name for kind 1. Null media and unlisted phases give an
     * empty string.
     */
    private static String describeMedia(ConnectionState media) {
        if (media == null) {
            return "";
        }

        String text = "";

        int phase = media.getPhase();
        int kind = media.getKind();
        long total = media.getTotalSize();
        long received = media.getReceived();
        long sent = media.getSent();

        switch (phase) {
            case 0:
                text = new StringBuffer().append(total / 1024L).append("K ").append(Strings.get(306)).toString();

                break;
            case 2:
            case 3:
            case 9:
                text = new StringBuffer().append(sent / 1024L).append("K").append("/").append(total / 1024L).append("K ").append(Strings.get(449)).toString();

                break;
            case 7:
                text = new StringBuffer().append(total / 1024L).append("K ").append(Strings.get(639)).toString();

                break;
            case 25:
                text = new StringBuffer().append(total / 1024L).append("K ").append(Strings.get(640)).toString();

                break;
            case 28:
                text = new StringBuffer().append(total / 1024L).append("K ").toString();

                if (kind == 3)
                    text = new StringBuffer().append(text).append(Strings.get(447)).toString();
                else if (kind == 2)
                    text = new StringBuffer().append(text).append(Strings.get(446)).toString();
                else if (kind == 1)
                    text = new StringBuffer().append(text).append(media.text).toString();
                break;
            case 29:
                text = new StringBuffer().append(total / 1024L).append("K ").append(Strings.get(307)).toString();

                break;
            case 30:
                text = new StringBuffer().append(received / 1024L).append("K").append("/").append(total / 1024L).append("K ").append(Strings.get(448)).toString();

                break;
            case 34:
                text = Strings.get(632);

                break;
            case 35:
                text = new StringBuffer().append(total / 1024L).append("K ").append(Strings.get(627)).toString();

                break;
            default:
                break;
        }

        return text;
    }

    /**
     * Status label for a file message state. Unlisted states give an empty label, which still
     * follows the size in the item's description.
     */
    public static String mediaLabel(int state) {
        String label;

        switch (state) {
            case 1:
                label = Strings.get(311);
                break;
            case 4:
                label = Strings.get(450);
                break;
            case 5:
                label = Strings.get(453);
                break;
            case 6:
                label = Strings.get(624);
                break;
            case 10:
                label = Strings.get(625);
                break;
            case 12:
                label = Strings.get(633);
                break;
            case 24:
                label = Strings.get(310);
                break;
            case 25:
                label = Strings.get(309);
                break;
            case 26:
                label = Strings.get(452);
                break;
            case 27:
                label = Strings.get(451);
                break;
            case 31:
                label = Strings.get(308);
                break;
            case 32:
                label = Strings.get(630);
                break;
            case 36:
                label = Strings.get(642);
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    /**
     * Codes 11 and 20 put a busy text into template 316 or 315. The text names the running
     * transfer's kind: 447 for 3, 446 for 2, else 455. Codes 21 to 23 map to fixed strings, and
     * any other code gives an empty string, so onResponse then shows a blank notice.
     */
    private String getErrorMessage(int code) {
        String message = "";

        switch (code) {
            case 11:
            case 20: {
                String busy = "";

                ConnectionState transfer;
                if ((transfer = PollTask2.getCurrentTask()) != null) {
                    if (transfer.getKind() == 3)
                        busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(447)).toString();
                    else if (transfer.getKind() == 2)
                        busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(446)).toString();
                }
                if (busy.equals(""))
                    busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(455)).toString();
                if (code == 11) {
                    message = Strings.format(316, new String[]{busy});
                    break;
                }
                message = Strings.format(315, new String[]{busy});
                break;
            }
            case 21:
                message = Strings.get(314);
                break;
            case 22:
                message = Strings.get(312);
                break;
            case 23:
                message = Strings.get(313);
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Makes a transfer name from a fixed prefix plus the first 10 characters of ByteUtil.toText
     * over the current time's 8 bytes, least significant byte first. Two calls in the same
     * millisecond give the same name.
     */
    private static String newGuid() {
        String prefix = "EADD2367-2334-4234-2434-22";

        long now = System.currentTimeMillis();
        byte[] bytes = new byte[8];
        bytes[7] = (byte) (int) (now >> 56);
        bytes[6] = (byte) (int) (now >> 48);
        bytes[5] = (byte) (int) (now >> 40);
        bytes[4] = (byte) (int) (now >> 32);
        bytes[3] = (byte) (int) (now >> 24);
        bytes[2] = (byte) (int) (now >> 16);
        bytes[1] = (byte) (int) (now >> 8);
        bytes[0] = (byte) (int) now;
        String hex = ByteUtil.toText(bytes);
        String suffix = hex.substring(0, 10);

        return new StringBuffer().append(prefix).append(suffix).toString();
    }

    /**
     * Refuses with notice 304 under 200000 bytes of heap. When no upload or transfer runs, it
     * starts a 10000 ms AudioRecordThread on the player, shrinks the list for the panel and
     * focuses the panel's first button. Otherwise it shows the same busy text as
     * getErrorMessage(11).
     */
    private void startRecording() {
        if (Runtime.getRuntime().totalMemory() / 1000L < 200L) {
            showNotice(Strings.get(304));

            return;
        }

        if ((!(PollTask2.getUploadState() != 0)) && (!PollTask2.hasCurrentTask())) {
            this.recordTicks = 0;

            AudioPlayer player = this.mainScreen.audioPlayer;

            player.waitThread = new AudioRecordThread(player, 10000L);
            player.waitThread.start();

            this.recording = true;

            this.messageList.setPosition(this.listRect.x, this.listRect.y);
            this.messageList.setHeight(this.listRect.height - this.activeRect.height);

            this.toolFocus = 0;
            this.state = 3;
            return;
        }

        ConnectionState transfer = PollTask2.getCurrentTask();
        String busy = null;
        if (transfer != null) {
            if (transfer.getKind() == 3)
                busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(447)).toString();
            else if (transfer.getKind() == 2)
                busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(446)).toString();
        }
        if (busy == null)
            busy = new StringBuffer().append(Strings.get(454)).append(Strings.get(455)).toString();
        showNotice(Strings.format(316, new String[]{busy}));
    }

    /**
     * Clears the recording and its counter, moves focus from the panel back to the input bar, and
     * gives the list its full height.
     */
    private void stopRecording() {
        if (this.state == 3) {
            this.state = 0;
        }

        this.recording = false;
        this.recordTicks = 0;

        this.messageList.setPosition(this.listRect.x, this.listRect.y);
        this.messageList.setHeight(this.listRect.height);
    }

    /**
     * Shows media in the panel and shrinks the list. Null is ignored.
     */
    private void setMedia(ConnectionState media) {
        if (media != null) {
            this.hasMedia = true;
            this.currentMedia = media;

            this.messageList.setPosition(this.listRect.x, this.listRect.y);
            this.messageList.setHeight(this.listRect.height - this.activeRect.height);
        }
    }

    /**
     * Drops the current transfer from the view. State 3 falls back to 0 because the panel it
     * focused goes away.
     */
    private void clearMedia() {
        this.currentMedia = null;

        this.toolFocus = 0;

        if (this.state == 3) {
            this.state = 0;
        }

        this.hasMedia = false;

        this.messageList.setPosition(this.listRect.x, this.listRect.y);
        this.messageList.setHeight(this.listRect.height);
    }

    /**
     * Clears the panel when the timed-out transfer belongs to the open chat, and repaints either
     * way.
     */
    public final void onTimeout(long chatId) {
        if ((this.active) && (this.currentChat != null) &&
                (chatId == this.currentChat.getId())) {
            clearMedia();
        }
        this.mainScreen.gameCanvas.requestRepaint();
    }

    /**
     * Called with each transfer update. Hidden transfers first pass size checks: with media, a
     * phase-28 transfer larger than the free space in downloadDir is cancelled; without media,
     * kind 1 and totals over 100000 bytes are cancelled. Phase-28 kind 2 under 51200 bytes, and
     * any kind 3, is then saved at once. Returns true when cancelled or when it belongs to the
     * open chat (shown there); otherwise it updates the indicator, vibrates for 500 and returns
     * false.
     */
    public final boolean hasResponse(long chatId, ConnectionState media) {
        if (media.hidden) {
            if (PlatformInfo.mediaEnabled) {
                if ((media.getPhase() == 28) && (downloadDir != null) && (downloadDir.length() > 0) &&
                        (media.time > FileStore.getFreeSpace(downloadDir))) {
                    showNotice(Strings.get(537));
                    PollTask2.cancelTransfer(media.id);

                    return true;
                }
            } else {
                if ((!PlatformInfo.mediaEnabled) && (media.getKind() == 1)) {
                    showNotice(Strings.get(312));
                    PollTask2.cancelTransfer(media.id);

                    return true;
                }

                if ((!PlatformInfo.mediaEnabled) && (media.getTotalSize() > 100000L)) {
                    showNotice(Strings.get(313));
                    PollTask2.cancelTransfer(media.id);

                    return true;
                }
            }

            if ((media.getPhase() == 28) &&
                    (((media.getKind() == 2) && (media.getTotalSize() < 51200L)) || (media.getKind() == 3))) {
                if (PlatformInfo.mediaEnabled) {
                    if ((downloadDir != null) && (downloadDir.length() > 0)) {
                        media.text = FileStore.findFreeName(media.text, downloadDir);

                        ResourceHandle task = new ResourceHandle(media.text, downloadDir, true);

                        PollTask2.setStream(media.getId(), task);
                    }
                } else {
                    ResourceHandle task = new ResourceHandle(new ByteArrayOutputStream());

                    PollTask2.setStream(media.getId(), task);
                }
            }
            if ((this.active) && (this.currentChat != null) &&
                    (chatId == this.currentChat.getId())) {
                setMedia(media);
                return true;
            }
            this.mainScreen.chatIndicator.update();
            this.mainScreen.vibrateFeedback(500);

            return false;
        }

        if ((this.active) && (this.currentChat != null) &&
                (chatId == this.currentChat.getId())) {
            setMedia(media);
            return true;
        }
        this.mainScreen.chatIndicator.update();
        this.mainScreen.vibrateFeedback(500);

        return false;
    }

    /**
     * Counts one more message for the chat found by id, and plays a sound when notify is set and
     * that chat is not the open one. An unknown id is ignored.
     */
    public final void onUnreadChange(long chatId, boolean notify) {
        ChatEntry entry;

        if ((entry = PollTask2.findRecord(chatId)) == null) return;

        Integer count;
        if ((count = (Integer) this.unreadCounts.get(entry)) == null)
            this.unreadCounts.put(entry, new Integer(1));
        else {
            this.unreadCounts.put(entry, new Integer(count.intValue() + 1));
        }
        if ((notify) && ((!this.active) || (this.currentChat == null) ||
                (entry.getId() != this.currentChat.getId())))
            this.mainScreen.playSound(0);
    }

    /**
     * For each counted chat except the open one, plays a sound, updates the indicator and
     * vibrates. Keys are cast to CacheRecord, the type that onUnreadChange's findRecord lookups
     * store.
     */
    public final void flushUnread() {
        Enumeration keys = this.unreadCounts.keys();

        while (keys.hasMoreElements()) {
            ChatEntry entry = (CacheRecord) keys.nextElement();
            if ((this.active) && (this.currentChat != null) &&
                    (entry.getId() == this.currentChat.getId())) {
                continue;
            }
            this.mainScreen.playSound(0);
            this.mainScreen.chatIndicator.update();
            this.mainScreen.vibrateFeedback(500);
        }
    }

    /**
     * Shows the error text for the transfer's phase when it concerns the open chat. Phases outside
     * getErrorMessage's cases give an empty notice line.
     */
    public final void onResponse(long chatId, ConnectionState media) {
        if ((this.currentChat != null) && (chatId == this.currentChat.getId()))
            showNotice(getErrorMessage(media.getPhase()));
        this.mainScreen.gameCanvas.requestRepaint();
    }

    public final void onReply(HttpRequest request, HttpRequest response) {
    }

    public final void onError(HttpRequest request, HttpRequest response) {
    }

    public final boolean onCheck(HttpRequest request, HttpRequest response, int total) {
        return false;
    }

    /**
     * Clears the open chat's new-message count, which also hides its notice panel, and restores
     * the list height.
     */
    private void removeCurrent() {
        this.unreadCounts.remove(this.currentChat);

        this.messageList.setPosition(this.listRect.x, this.listRect.y);
        this.messageList.setHeight(this.listRect.height);
    }

    /**
     * True while the open chat has an unread count and PollTask2 notices are enabled.
     */
    private boolean isNewChat() {
        if ((this.unreadCounts.containsKey(this.currentChat)) && (PollTask2.isNoticeEnabled())) {
            return true;
        }
        return false;
    }

    /**
     * True when the current transfer belongs to the open chat and its count is 7 or 25, the two
     * cases handleRecordKey fails or suspends.
     */
    private boolean isDownloading() {
        if ((this.currentMedia != null) &&
                (this.currentMedia.createdAt == this.currentChat.getId()) &&
                ((this.currentMedia.count == 7) || (this.currentMedia.count == 25))) {
            return true;
        }
        return false;
    }

    public final void clearUnread() {
        this.unreadCounts.clear();
    }

    /**
     * After a removal, opens the chat now selected, or leaves when none remain (selectedIndex -1).
     */
    public final void refreshAfterAction() {
        if (this.selectedIndex >= 0)
            openChat(this.selectedIndex);
        else
            leave();
    }

    /**
     * Sets the sender uin to -1 on every list item from uin, so showSubMenu offers no sender
     * actions for them, and invalidates the group's entries for that uin.
     */
    public final void onMessageAcked(long uin) {
        for (int i = 0; i < this.messageList.size(); i++) {
            if (uin == this.messageList.get(i).getSenderUin())
                this.messageList.get(i).setSenderUin(-1L);
        }
        if ((this.currentChat instanceof RecentItem))
            ((RecentItem) this.currentChat).invalidateEntries(uin, -1L);
    }

    /**
     * Returns the open chat with this id and type, or null.
     */
    public final ChatEntry findItem(long id, int type) {
        for (int i = 0; i < this.itemCount; i++) {
            if ((id == this.items[i].getId()) && (type == this.items[i].getType())) {
                return this.items[i];
            }
        }
        return null;
    }

    // Accessors used by the dialog and picker listeners.
    static MainScreen mainScreenOf(MessageScreen screen) {
        return screen.mainScreen;
    }

    static void showNoticeOn(MessageScreen screen, String text) {
        screen.showNotice(text);
    }

    static ChatEntry currentChatOf(MessageScreen screen) {
        return screen.currentChat;
    }

    /**
     * Puts focus on the group upload panel (state 5) and returns 5.
     */
    static int enterPanelState(MessageScreen screen, int state) {
        screen.state = 5;
        return 5;
    }

    /**
     * Sets the upload button's highlight on and returns true.
     */
    static boolean markPressed(MessageScreen screen, boolean pressed) {
        screen.pressed = true;
        return true;
    }

    /**
     * Shows the upload panel by setting pendingKick and returns true.
     */
    static boolean markPendingKick(MessageScreen screen, boolean pending) {
        screen.pendingKick = true;
        return true;
    }

    /**
     * Sets the upload button label that handlePanelKey compares, and returns the text.
     */
    static String setPanelActionText(MessageScreen screen, String text) {
        screen.panelActionText = text;
        return text;
    }

    static String setStatusTextOf(MessageScreen screen, String text) {
        screen.statusText = text;
        return text;
    }
}
