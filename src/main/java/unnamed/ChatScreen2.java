/*
 * Runs a chat screen that keeps up to maxMessages open conversations (one-to-one, temporary or
 * group). It shows them as a seven-slot tab strip at the top, the selected conversation's history
 * in a MessageListView, and an input button and icon toolbar at the bottom. Key and pointer input
 * go first to whichever CommandMenu is visible, otherwise they are routed by the mode field
 * between the input bar, toolbar, message list and text box. Menu entries, toolbar icons and
 * commands all funnel into integer codes handled by handleAction, and commandAction serves the
 * LCDUI text box, phrase list and phrase editor. Session callbacks append incoming items only
 * while dirty is set and the conversation matches currentTarget. layoutComponents must have run
 * before painting or pointer handling, because both read the areas it builds.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import com.tencent.kqq2006.AppInfo;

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

/**
 * commandAction is the CommandListener entry point for the text box, phrase list and phrase
 * editor; onEvent, onConfirm and onCancel react to results left in context.inputPanel.
 */
public final class ChatScreen2 extends BaseScreen implements PictureListener, EditorListener, CommandListener {
    /**
     * Capacity of the messages array; addMessage refuses a new conversation once this many are
     * open and shows a notice instead.
     */
    private static int maxMessages = 10;
    /**
     * Used to centre single lines of small-font text vertically inside the 24-pixel header rows.
     */
    private static final int lineHeight = Fonts.smallFont.getHeight();
    /**
     * Width of a clock string in the small font; the title row's clip and text width subtract it
     * so the name never runs under the time.
     */
    private static int timeWidth = Fonts.smallFont.stringWidth("00:00");
    /**
     * Toolbar buttons sit buttonWidth apart starting 6 pixels from the left, each toolbarHeight
     * tall; layoutComponents adds 3 pixels above the toolbar.
     */
    private static int toolbarHeight = 30;
    private static int buttonWidth = 30;
    /**
     * The input button's width is one label's width plus 20 pixels of padding, and
     * layoutComponents centres it horizontally.
     */
    private static final int popupWidth = Fonts.smallFont.stringWidth(Strings.getString(542)) + 20;
    private static final int popupHeight = Fonts.smallFont.getHeight() + 6;
    /**
     * Seven fallback quick phrases, copied into phrases by setPhrases whenever no saved list is
     * available.
     */
    private static String[] defaultPhrases = new String[]{Strings.getString(352), Strings.getString(353), Strings.getString(354), Strings.getString(355), Strings.getString(356), Strings.getString(357), Strings.getString(358)};
    /**
     * promptText and cancelText are the soft-key hints drawn when no menu is open and Flags is
     * off.
     */
    private final String promptText = Strings.getString(30);
    private final String cancelText = Strings.getString(1);
    /**
     * backText labels cmdPhrases, the command that inserts the chosen phrase from the phrase list.
     */
    private final String backText = Strings.getString(0);
    /**
     * confirmCode and cancelCode are distinct codes taken from Flags.nextCode; onConfirm and
     * onCancel compare them with context.inputPanel.getResult().
     */
    private static final int confirmCode = Flags.nextCode();
    private static final int cancelCode = Flags.nextCode();
    private GameApp context;
    // 0: input bar, 1: toolbar, 2: message list, 4: text box
    private int mode = 0;
    /**
     * Set by addMessage when it brings this screen to the front and cleared by restoreView; the
     * onMessage callbacks append items only while it is true.
     */
    private boolean dirty = false;
    private static final Font font = Fonts.smallFont;
    private static final Font titleFont = Fonts.smallFont;
    private Composer composer;
    private MessageListView messageList;
    private CommandMenu menu;
    private CommandMenu toolMenu;
    private CommandMenu contextMenu;
    private Area clipRect = new Area();
    /**
     * Set by showItem: 200 for an ordinary ChatMessage2, 203 for a ChatMessage2 of type 10, 201
     * for a GroupMessage. It selects the menu entries, toolbar icons, sender names and the Session
     * call used for sending.
     */
    private int chatType = 0;
    /**
     * addMessages sets this to the number of history entries and decrements it once per added
     * item, so after a full load it is 0.
     */
    private int pendingCount = 0;
    private Area topBar = null;
    private Area listArea = null;
    private Area toolbar = null;
    private Area inputBar = null;
    private Area bottomBar = null;
    private Area chatArea = null;
    private Area inputArea = null;
    /**
     * messages[0..messageCount-1] hold the open conversations in tab order; entries from
     * messageCount up are null.
     */
    private int messageCount = 0;
    private Message[] messages = null;
    /**
     * selectedIndex is the active tab; firstIndex is the first of the seven visible tabs, and
     * selectItem keeps firstIndex <= selectedIndex < firstIndex + 7.
     */
    private int selectedIndex = 0;
    private int firstIndex = 0;
    /**
     * The conversation whose history is in messageList; sends, menus and incoming-message matching
     * all compare against it.
     */
    private Message currentTarget;
    /**
     * Draft text kept between visits to the text box; paste and append keep it within 190
     * characters, the text box's own limit.
     */
    private String inputText = "";
    private TextBox textBox;
    private Command cmdOk;
    private Command cmdSelect;
    private Command cmdSubmit;
    private Command cmdSend;
    private Command cmdPaste = new Command(Strings.getString(35), 1, 2);
    private Vector phrases;
    /**
     * Tells the cmdConfirm handler whether the phrase editor was opened by cmdAdd (append) or
     * cmdEdit (replace the selected phrase).
     */
    private boolean addingPhrase = false;
    private List phraseList;
    private Command cmdPhrases;
    private Command cmdBack = new Command(Strings.getString(1), 2, 1);
    private Command cmdAdd = new Command(Strings.getString(200), 1, 3);
    private Command cmdEdit = new Command(Strings.getString(204), 1, 2);
    private Command cmdDelete = new Command(Strings.getString(201), 1, 4);
    private TextBox phraseBox;
    private Command cmdCancel = new Command(Strings.getString(1), 2, 1);
    private Command cmdConfirm = new Command(Strings.getString(107), 1, 1);
    /**
     * Horizontal strip of 20x20 icons loaded in the constructor; it stays null if the resource
     * cannot be read.
     */
    private Image toolbarIcons = null;
    /**
     * Index of the highlighted toolbar button, wrapped in handleKey modulo iconCount (3 for
     * one-to-one chats, 2 otherwise).
     */
    private int selectedIcon = 0;
    private int iconCount = 0;
    /**
     * pendingMessage is the temporary conversation that has a send in flight; pendingTimeout
     * counts down by one per paintContent call from 100, and at zero a timeout notice is shown.
     */
    private Message pendingMessage = null;
    private int pendingTimeout = 0;
    /**
     * Holds the group id of the last GroupMessage shown by showItem; action 102 looks up the group
     * with this id, action 1107 passes it on, and the menus disable entry 721 while it is 0 or
     * less.
     */
    private long lastTime = 0L;
    /**
     * Cleared when a press or drag goes to the context menu, so pointerReleased forwards the
     * matching release exactly once and then sets it back to true.
     */
    private boolean pointerFree = true;
    /**
     * messageSlots are the hit boxes of the seven tabs, filled in during paint; the scroll button
     * pairs and toolbar button arrays are fixed by layoutComponents.
     */
    private Area[] messageSlots = null;
    private Area[] scrollUpButtons = null;
    private Area[] scrollDownButtons = null;
    private Area[] chatButtons = null;
    private Area[] groupButtons = null;
    /**
     * lastScrollY remembers the row that was selected when a list press began in mode 2, so a
     * second tap on the same row activates it; -1 means the press started in another mode.
     */
    private int lastScrollY = -1;
    /**
     * pressY is where the current touch began and dragStep the last scroll step applied; dragged
     * uses both and pointerReleased resets them.
     */
    private int pressY = 0;
    private int dragStep = 0;

    /**
     * Sets up list state, editors, phrase storage, command sets and menus, then lays out the
     * areas. context must be stored before resetItems, which calls context.cursor.
     */
    public ChatScreen2(GameApp context) {
        super(context.display);
        setFocusable(true);
        this.context = context;
        resetItems();
        this.composer = new Composer(this, this.context);
        new TextCodec(this, this.context);
        // Passing null makes setPhrases fill in the default phrases until showItem loads the saved
        // list.
        setPhrases((Vector) null);
        this.inputText = "";
        // The text box holds at most 190 characters, which is the same limit appendText,
        // insertPhrase and paste apply to inputText.
        this.textBox = new TextBox(Strings.getString(383), "", 190, 0);
        // AppInfo.useTextBox swaps which of cmdSelect and cmdSubmit gets the SCREEN type (1) and
        // which the BACK type (2), changing which one the device places on the back key.
        if (AppInfo.useTextBox) {
            this.cmdSelect = new Command(Strings.getString(1), 1, 1);
            this.cmdSubmit = new Command(Strings.getString(39), 2, 1);
        } else {
            this.cmdSelect = new Command(Strings.getString(1), 2, 1);
            this.cmdSubmit = new Command(Strings.getString(39), 1, 1);
        }

        this.cmdSend = new Command(Strings.getString(40), 1, 2);
        this.cmdOk = new Command(Strings.getString(351), 1, 2);
        this.cmdPhrases = new Command(this.backText, 1, 1);
        this.textBox.addCommand(this.cmdSelect);
        this.textBox.addCommand(this.cmdSubmit);
        this.textBox.addCommand(this.cmdSend);
        this.textBox.addCommand(this.cmdOk);
        // Paste is offered only when the clipboard is available; enterTextMode repeats this check
        // each time the box is shown.
        if (Clipboard.isAvailable()) {
            this.textBox.addCommand(this.cmdPaste);
        }

        this.textBox.setCommandListener(this);

        // Any failure while reading or decoding the icon strip is swallowed and leaves
        // toolbarIcons null.
        try {
            InputStream stream;
            byte[] bytes = ButtonDrawer.readBytes(stream = this.getClass().getResourceAsStream("/toolbar.png"));
            this.toolbarIcons = Image.createImage(bytes, 0, bytes.length);
            stream.close();
        } catch (Exception e) {
        }

        this.menu = new CommandMenu(super.display);
        this.toolMenu = new CommandMenu(super.display, 1);
        this.contextMenu = new CommandMenu(super.display, 2);
        // The phrase editor accepts at most 15 characters per phrase and reports back to
        // commandAction.
        this.phraseBox = new TextBox(Strings.getString(202), "", 15, 0);
        this.phraseBox.addCommand(this.cmdConfirm);
        this.phraseBox.addCommand(this.cmdCancel);
        this.phraseBox.setCommandListener(this);
        // Runs last because it reads the screen bounds and creates messageList on first use.
        this.layoutComponents();
    }

    /**
     * A null or empty list falls back to a new Vector of the defaults; any other list is kept by
     * reference, so later edits change it in place and Session.saveList writes that same Vector.
     */
    private void setPhrases(Vector list) {
        if (list != null && list.size() != 0) {
            this.phrases = list;
        } else {
            this.phrases = new Vector();

            for (int i = 0; i < defaultPhrases.length; ++i) {
                this.phrases.addElement(defaultPhrases[i]);
            }
        }

    }

    /**
     * Stacks the areas from the bottom up: bottomBar at the screen bottom, the toolbar 3 pixels
     * taller than toolbarHeight above it, the input button popupHeight + 10 above that, and the
     * chat area filling what is left below the 48-pixel top bar. With bounds 240x320, a bottom bar
     * of 30 and a 14-pixel font: toolbar y 257, input bar y 227, inputArea 227..290, chatArea 48
     * high 179, and listArea inset by 3 to y 51, height 173.
     */
    public final void layoutComponents() {
        this.topBar = new Area(super.bounds.x, super.bounds.y, super.bounds.width, 48);
        // Seven tab slots are created empty here; paintContent fills in their positions every
        // frame.
        this.messageSlots = new Area[7];

        for (int i = 0; i < 7; ++i) {
            this.messageSlots[i] = new Area();
        }

        this.bottomBar = new Area(super.bounds.x, super.bounds.y + super.bounds.height - GameApp.bottomBarHeight, super.bounds.width, GameApp.bottomBarHeight);
        this.toolbar = new Area(super.bounds.x, this.bottomBar.y - toolbarHeight - 3, super.bounds.width, toolbarHeight + 3);
        this.inputBar = new Area((super.bounds.width - popupWidth) / 2, this.toolbar.y - popupHeight - 7 - 3, popupWidth, popupHeight + 7 + 3);
        this.inputArea = new Area(super.bounds.x, this.inputBar.y, super.bounds.width, this.inputBar.height + this.toolbar.height);
        this.chatArea = new Area(super.bounds.x, super.bounds.y + this.topBar.height, super.bounds.width, super.bounds.height - this.topBar.height - this.inputArea.height - this.bottomBar.height);
        this.listArea = new Area(this.chatArea.x + 3, this.chatArea.y + 3, this.chatArea.width - 6, this.chatArea.height - 6);
        this.chatButtons = new Area[3];
        // One-to-one chats get three toolbar buttons and the other chat types two, matching the
        // iconCount values set by showItem.
        this.chatButtons[0] = new Area(this.toolbar.x + 6, this.toolbar.y, buttonWidth, toolbarHeight);
        this.chatButtons[1] = new Area(this.toolbar.x + 6 + buttonWidth, this.toolbar.y, buttonWidth, toolbarHeight);
        this.chatButtons[2] = new Area(this.toolbar.x + 6 + (buttonWidth << 1), this.toolbar.y, buttonWidth, toolbarHeight);
        this.groupButtons = new Area[2];
        this.groupButtons[0] = new Area(this.toolbar.x + 6, this.toolbar.y, buttonWidth, toolbarHeight);
        this.groupButtons[1] = new Area(this.toolbar.x + 6 + buttonWidth, this.toolbar.y, buttonWidth, toolbarHeight);
        this.scrollUpButtons = new Area[2];
        this.scrollDownButtons = new Area[2];
        // Index 0 of each scroll pair is a 20x25 box at the left or right end of the tab strip;
        // index 1 covers the left or right 20 pixels of the top half of the input area.
        this.scrollUpButtons[0] = new Area(super.bounds.x, super.bounds.y, 20, 25);
        this.scrollDownButtons[0] = new Area(super.bounds.x + super.bounds.width - 20, super.bounds.y, 20, 25);
        this.scrollUpButtons[1] = new Area(this.inputArea.x, this.inputArea.y, 20, this.inputArea.height / 2);
        this.scrollDownButtons[1] = new Area(this.inputArea.x + this.inputArea.width - 20, this.inputArea.y, 20, this.inputArea.height / 2);
        // The list view is created only once and afterwards just resized, so a re-layout keeps its
        // items. Its row height is at least 23 pixels, or font height + 3 if larger.
        if (this.messageList == null) {
            this.messageList = new MessageListView(this.context, 20, 4, this.listArea.width, this.listArea.height, font.getHeight() + 3 > 23 ? font.getHeight() + 3 : 23);
        } else {
            this.messageList.setHeight(this.listArea.height);
            this.messageList.setWidth(this.listArea.width);
        }

        this.messageList.setPosition(this.listArea.x, this.listArea.y);
    }

    /**
     * Ignores out-of-range indexes and slides the seven-tab window so the index is visible. For
     * example, with firstIndex 0 and index 8, firstIndex becomes 2 so slots show entries 2 to 8.
     */
    private void selectItem(int index) {
        if (index >= 0 && index < this.messageCount) {
            this.selectedIndex = index;
            if (this.firstIndex > index) {
                this.firstIndex = index;
            }

            if (index >= this.firstIndex + 7) {
                this.firstIndex = index - 7 + 1;
            }

        }
    }

    /**
     * Wraps from the last tab to the first and reloads the conversation; with one or no
     * conversations it does nothing. With 3 open and selectedIndex 2, the next index is (2 + 1) %
     * 3 = 0.
     */
    private void selectNext() {
        if (this.messageCount > 1) {
            this.selectItem((this.selectedIndex + 1) % this.messageCount);
            this.showItem(this.selectedIndex);
        }
    }

    /**
     * messageCount is added before the modulo so the result never goes negative: with 3 open and
     * selectedIndex 0, (0 - 1 + 3) % 3 = 2.
     */
    private void selectPrevious() {
        if (this.messageCount > 1) {
            this.selectItem((this.selectedIndex - 1 + this.messageCount) % this.messageCount);
            this.showItem(this.selectedIndex);
        }
    }

    /**
     * Closes the conversation at index by shifting later entries left and clearing the freed last
     * slot, then repairs the selection and tab window. Callers read selectedIndex afterwards: -1
     * means nothing is left.
     */
    private void removeItem(int index) {
        if (index <= this.messageCount - 1) {
            // context.cursor is adjusted by -1 while it is active, and again below when the last
            // conversation goes.
            if (this.context.cursor.active) {
                this.context.cursor.moveCursor(-1);
            }

            for (int i = index; i < this.messageCount - 1; ++i) {
                this.messages[i] = this.messages[i + 1];
            }

            this.messages[this.messageCount - 1] = null;
            --this.messageCount;
            if (this.messageCount > 0) {
                // Removing an entry before the selection shifts the selection down with it; the
                // modulo wraps it when the removed entry was the last one. With 3 open,
                // selectedIndex 2 and index 2 removed, the count becomes 2 and selectedIndex 2 % 2
                // = 0.
                if (index < this.selectedIndex) {
                    --this.selectedIndex;
                }
                this.selectedIndex %= this.messageCount;
                if (this.firstIndex > this.selectedIndex) {
                    this.firstIndex = this.selectedIndex;
                }

                // Pulls the window back one tab when it would run past the end. With 8 left and
                // firstIndex 2, 2 + 7 > 8, so firstIndex becomes 1.
                if (this.firstIndex + 7 > this.messageCount && this.firstIndex > 0) {
                    --this.firstIndex;
                }
            } else {
                this.selectedIndex = -1;
                this.context.cursor.moveCursor(-1);
            }

            this.context.cursor.refreshCursor();
        }

    }

    /**
     * Removes only the first entry equal to message; message itself must not be null because its
     * equals method is called.
     */
    public final void removeMessage(Message message) {
        for (int i = 0; i < this.messageCount; ++i) {
            if (message.equals(this.messages[i])) {
                this.removeItem(i);
                break;
            }
        }

    }

    /**
     * Removes entry 0 once per conversation, so removeItem's cursor bookkeeping runs for each one;
     * afterwards selectedIndex is -1.
     */
    private void clearItems() {
        for (int i = this.messageCount; i > 0; --i) {
            this.removeItem(0);
        }

    }

    /**
     * Returns the live array of length maxMessages; only the first getItemCount() entries are set.
     */
    public final Message[] getItems() {
        return this.messages;
    }

    public final int getItemCount() {
        return this.messageCount;
    }

    /**
     * Drops every conversation at once without calling removeItem, adjusting context.cursor by -(1
     * + messageCount) when it is active or by -1 otherwise, and allocates a fresh array.
     */
    public final void resetItems() {
        if (this.context.cursor.active) {
            this.context.cursor.moveCursor(-(1 + this.messageCount));
        } else {
            this.context.cursor.moveCursor(-1);
        }

        this.messageCount = 0;
        this.messages = new Message[maxMessages];
        this.selectedIndex = 0;
        this.firstIndex = 0;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * Loads the conversation at index into the list view: reloads the saved phrases, picks
     * chatType and iconCount, fetches the history, replaces the list contents and resets the draft
     * and mode. index must be within 0..messageCount-1 because messages[index] is read directly.
     * It returns true on every path.
     */
    private boolean showItem(int index) {
        Message target;
        if ((target = this.messages[index]) instanceof GroupMessage) {
            // The group id is stored before anything else so the menus and actions 102 and 1107
            // refer to the group being shown.
            this.lastTime = ((GroupMessage) target).getGroupId();
        }

        // Slot 7 holds the user's quick phrases; an empty or missing list is replaced by the
        // defaults.
        this.setPhrases(Session.loadList(7));
        int count = 0;
        Vector history = new Vector();
        if (target instanceof ChatMessage2) {
            // For type 10 both the entries and their count come from getItems; for other
            // ChatMessage2 targets the count comes from getItems while the entries are read from
            // getHistory. A thrown exception leaves the history empty.
            if (target.getType() == 10) {
                this.chatType = 203;
                this.iconCount = 2;

                try {
                    history = ((ChatMessage2) target).getItems();
                    count = history.size();
                } catch (Exception e) {
                    e.printStackTrace();
                    history = new Vector();
                    count = 0;
                }
            } else {
                try {
                    count = ((ChatMessage2) target).getItems().size();
                    history = ((ChatMessage2) target).getHistory();
                } catch (Exception e) {
                    e.printStackTrace();
                    count = 0;
                    history = new Vector();
                }

                this.chatType = 200;
                this.iconCount = 3;
            }
        } else if (target instanceof GroupMessage) {
            history = ((GroupMessage) target).getItems();
            count = history.size();
            this.chatType = 201;
            this.iconCount = 2;
        }

        // Everything after this treats target as the active conversation, including the callbacks
        // that filter incoming messages.
        this.currentTarget = target;
        this.messageList.clear();
        this.inputText = "";
        this.addMessages(history, count);
        this.mode = 0;
        if (target instanceof ChatMessage2) {
            ChatMessage2 chat = (ChatMessage2) target;
            MessageItem notice;
            // An empty list gets one local notice: text 586 when the chat's state is 0, otherwise
            // text 585 when the chat is active and its state is not 10. Both carry note 587.
            if (chat.getState() == 0 && this.messageList.size() == 0) {
                notice = new MessageItem("", Strings.getString(586), font, this.listArea.width - 12 - GameApp.textInset);
                notice.setNote(Strings.getString(587));
                this.messageList.add(notice, true);
                this.messageList.scrollToEnd();
            } else if (chat.isActive() && chat.getState() != 10 && this.messageList.size() == 0) {
                notice = new MessageItem("", Strings.getString(585), font, this.listArea.width - 12 - GameApp.textInset);
                notice.setNote(Strings.getString(587));
                this.messageList.add(notice, true);
                this.messageList.scrollToEnd();
            }
        }

        return true;
    }

    /**
     * Opens or focuses a conversation and brings this screen forward. Only GroupMessage and
     * ChatMessage2 are accepted; a conversation already present with the same id and type reuses
     * its tab, and a new one is refused with a notice when all maxMessages slots are full. It
     * returns true whenever the conversation ends up shown.
     */
    public final boolean addMessage(Message message) {
        if (!(message instanceof GroupMessage) && !(message instanceof ChatMessage2)) {
            return false;
        } else {
            long id = message.getId();
            int found = -1;

            for (int i = 0; i < this.messageCount; ++i) {
                if (id == this.messages[i].getId() && message.getType() == this.messages[i].getType()) {
                    found = i;
                    break;
                }
            }

            if (found == -1 && this.messageCount >= maxMessages) {
                this.context.showMessage(Strings.getString(540), 1);
                return false;
            } else {
                if (found == -1) {
                    if (this.messageCount < maxMessages) {
                        this.messages[this.messageCount] = message;
                        ++this.messageCount;
                        // context.cursor is advanced only for the first conversation or while the
                        // cursor is active; refreshCursor runs for every newly added conversation.
                        if (this.messageCount == 1 || this.context.cursor.active) {
                            this.context.cursor.moveCursor(1);
                        }

                        this.context.cursor.refreshCursor();
                    }

                    found = this.messageCount - 1;
                }

                this.selectItem(found);
                this.showItem(found);
                // dirty is set only when the screen is brought to the front here; if it was
                // already showing, dirty keeps its value.
                if (!super.display.getCurrent().equals(this)) {
                    super.display.show(this, true);
                    this.dirty = true;
                }

                // Any open menu is closed so the newly shown conversation is not hidden behind it.
                if (this.contextMenu.isVisible()) {
                    this.contextMenu.setVisible(false);
                }

                if (this.menu.isVisible()) {
                    this.menu.setVisible(false);
                }

                if (this.toolMenu.isVisible()) {
                    this.toolMenu.setVisible(false);
                }

                return true;
            }
        }
    }

    /**
     * Leaves the chat: returns to context.router if it is on the display stack, otherwise pops
     * back one screen. Clearing dirty stops the message callbacks from appending to the list.
     */
    public final void restoreView() {
        if (super.display.indexOf(this.context.router) > -1) {
            super.display.show(this.context.router);
        } else {
            super.display.goBack();
        }

        this.context.cursor.refreshOnEmpty();
        this.dirty = false;
        this.contextMenu.setVisible(false);
        this.toolMenu.setVisible(false);
        this.menu.setVisible(false);
    }

    /**
     * Builds an item for each of the first count history entries, passing 0 as the position
     * argument to messageList.add, then scrolls to the end. Nothing is added when history is null
     * or empty or count is 0, and pendingCount then keeps the value of count.
     */
    private void addMessages(Vector history, int count) {
        this.pendingCount = count;
        if (history != null && history.size() != 0 && count != 0) {
            for (int i = 0; i < count; ++i) {
                MessageItem item = this.buildMessageItem((ChatMessage) history.elementAt(i));
                this.messageList.add(item, 0, true);
                --this.pendingCount;
            }

            this.messageList.scrollToEnd();
        }
    }

    /**
     * Only one-to-one chats (chatType 200) are reset to a fresh view with an empty list, no draft,
     * mode 0 and the first toolbar icon selected; other chat types are left untouched.
     */
    public final void refreshOnEmpty() {
        if (this.chatType == 200) {
            this.selectedIcon = 0;
            this.messageList.clear();
            this.chatType = 200;
            this.inputText = "";
            this.mode = 0;
            this.iconCount = 3;
        }

    }

    /**
     * Fills a triangle whose tip is at (x, y) and whose base lies 5 pixels to the right, so it
     * points left; it is drawn at the left edge of the screen. The triangle is always 5 pixels in
     * size.
     */
    private static void drawArrowRight(int x, int y, int size, Graphics g) {
        g.fillTriangle(x, y, x + 5, y - 5, x + 5, y + 5);
    }

    /**
     * Mirror image: the tip is at (x, y) with the base 5 pixels to the left, so it points right,
     * and it is drawn at the right edge.
     */
    private static void drawArrowLeft(int x, int y, int size, Graphics g) {
        g.fillTriangle(x, y, x - 5, y - 5, x - 5, y + 5);
    }

    /**
     * Rebuilds the main menu for the current focus and shows it just above the bottom bar. In the
     * list (mode 2) it offers item actions for a selected item of kind 0, plus entry 219;
     * elsewhere it offers conversation actions that depend on chatType. Entries given flag 1 are
     * the ones whose codes open a submenu in showSubMenu, and flag 2 is passed where the action's
     * condition does not hold.
     */
    private void showToolMenu() {
        this.menu.clear();
        MessageItem item;
        if (this.mode == 2) {
            if ((item = this.messageList.getSelected()) != null && item.kind == 0) {
                this.menu.addItem(new MenuItem(Strings.getString(34), 209, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(229), 225, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(227), 2001, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(228), 1012, this, 0));
                if (this.chatType == 201) {
                    this.menu.addItem(new MenuItem(Strings.getString(46), 53, this, 0));
                    // Entry 721 opens a session with the sender using the stored group id, so it
                    // gets flag 2 when no group id has been recorded.
                    if (this.lastTime <= 0L) {
                        this.menu.addItem(new MenuItem(Strings.getString(721), 1107, this, 2));
                    } else {
                        this.menu.addItem(new MenuItem(Strings.getString(721), 1107, this, 0));
                    }
                } else {
                    this.menu.addItem(new MenuItem(Strings.getString(46), 213, this, 0));
                }
            }

            this.menu.addItem(new MenuItem(Strings.getString(33), 219, this, 0));
        } else {
            this.menu.addItem(new MenuItem(Strings.getString(199), 1043, this, 1));
            this.menu.addItem(new MenuItem(Strings.getString(40), 201, this, 0));
            // The phrases entry gets flag 2 when no phrases are loaded.
            if (this.phrases != null && this.phrases.size() > 0) {
                this.menu.addItem(new MenuItem(Strings.getString(351), 203, this, 0));
            } else {
                this.menu.addItem(new MenuItem(Strings.getString(351), 203, this, 2));
            }

            if (this.chatType == 200) {
                this.menu.addItem(new MenuItem(Strings.getString(43), 207, this, 1));
                this.menu.addItem(new MenuItem(Strings.getString(46), 213, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(588), 1027, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(546), 1025, this, 0));
            } else if (this.chatType == 203) {
                this.menu.addItem(new MenuItem(Strings.getString(46), 213, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(588), 1027, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(546), 1025, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(92), 1016, this, 0));
            } else if (this.chatType == 201) {
                this.menu.addItem(new MenuItem(Strings.getString(44), 211, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(45), 102, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(588), 1027, this, 0));
                this.menu.addItem(new MenuItem(Strings.getString(546), 1025, this, 0));
            }
        }

        // Anchors the menu's bottom edge to the top of the bottom bar, whatever its height.
        this.menu.setPosition(0, this.bottomBar.y - this.menu.getHeight());
        this.menu.setVisible(true);
    }

    /**
     * Fills toolMenu for the parent entry with code action and attaches it to the main menu. Code
     * 207 gives entries 84 and 85; code 1032 gives entry 205; code 1043 gives entries 219 and
     * 1003. Any other code, such as 208, attaches an empty submenu.
     */
    private void showSubMenu(int action) {
        this.toolMenu.clear();
        if (action == 207) {
            this.toolMenu.addItem(new MenuItem(Strings.getString(597), 84, this, 0));
            this.toolMenu.addItem(new MenuItem(Strings.getString(598), 85, this, 0));
        } else if (action == 1032) {
            boolean enabled;
            if (this.currentTarget instanceof ChatMessage2) {
                ChatMessage2 chat = (ChatMessage2) this.currentTarget;
                // The single & evaluates both sides: entry 205 is enabled only when AMR capture is
                // supported and the chat state is 10 or 30.
                enabled = AppInfo.supportsAmrCapture() & (chat.getState() == 10 || chat.getState() == 30);
            } else {
                enabled = false;
            }

            if (enabled) {
                this.toolMenu.addItem(new MenuItem(Strings.getString(548), 205, this, 0));
            } else {
                this.toolMenu.addItem(new MenuItem(Strings.getString(548), 205, this, 2));
            }
        } else if (action == 1043) {
            this.toolMenu.addItem(new MenuItem(Strings.getString(683), 219, this, 0));
            if (this.chatType == 200) {
                ChatMessage2 chat;
                // The cast holds because chatType 200 is only set for ChatMessage2 targets. Entry
                // 1003 gets flag 0 when flag bit 32 or 64 is set or the state is 0; for example
                // flags 32 gives flag 0, while flags 0 with state 10 gives flag 2.
                long flags = (chat = (ChatMessage2) this.currentTarget).getFlagBits();
                if ((flags & 32L) == 0L && (flags & 64L) == 0L && chat.getState() != 0) {
                    this.toolMenu.addItem(new MenuItem(Strings.getString(220), 1003, this, 2));
                } else {
                    this.toolMenu.addItem(new MenuItem(Strings.getString(220), 1003, this, 0));
                }
            } else {
                this.toolMenu.addItem(new MenuItem(Strings.getString(220), 1003, this, 2));
            }
        }

        this.toolMenu.setPosition(0, this.bottomBar.y - this.toolMenu.getHeight());
        this.menu.attach(this.toolMenu, action);
    }

    /**
     * Rebuilds an IMPLICIT list (type 3) from phrases each time it is opened. Add is offered only
     * below ten phrases, Edit when there is at least one, and Delete only when more than one, so
     * at least one phrase always remains.
     */
    private void showPhraseList() {
        this.phraseList = new List("", 3);

        for (int i = 0; i < this.phrases.size(); ++i) {
            this.phraseList.append((String) this.phrases.elementAt(i), (Image) null);
        }

        this.phraseList.addCommand(this.cmdBack);
        this.phraseList.addCommand(this.cmdPhrases);
        if (this.phrases.size() < 10) {
            this.phraseList.addCommand(this.cmdAdd);
        }

        if (this.phraseList.size() > 0) {
            this.phraseList.addCommand(this.cmdEdit);
        }

        if (this.phraseList.size() > 1) {
            this.phraseList.addCommand(this.cmdDelete);
        }

        this.phraseList.setCommandListener(this);
        super.display.show(this.phraseList, true);
    }

    /**
     * Refreshes the main list and cursor for any chat of type 2. It then appends the message only
     * while the screen is dirty and the chat equals currentTarget with the same type, scrolling
     * down if the list is not at the bottom. It returns whether the message was appended.
     */
    public final boolean onMessageSent(ChatMessage2 chat, ChatMessage message) {
        if (chat.getType() == 2) {
            this.context.mainList.refresh();
            this.context.cursor.refreshCursor();
        }

        if (message != null && chat != null && this.dirty) {
            if (chat.equals(this.currentTarget) && chat.getType() == this.currentTarget.getType()) {
                MessageItem item = this.buildMessageItem(message);
                this.messageList.add(item, true);
                if (!this.messageList.isAtBottom()) {
                    this.messageList.scrollToEnd();
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same as onMessageSent but matches the conversation by equals alone, without comparing types
     * and without refreshing the main list.
     */
    public final boolean onMessageDelivered(ChatMessage2 chat, ChatMessage message) {
        if (message != null && chat != null && this.dirty) {
            if (chat.equals(this.currentTarget)) {
                MessageItem item = this.buildMessageItem(message);
                this.messageList.add(item, true);
                if (!this.messageList.isAtBottom()) {
                    this.messageList.scrollToEnd();
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * For a nonzero code while a temporary send is pending and the screen is dirty, it shows one
     * of two fixed notices, choosing by whether code is 8, if the pending conversation is the
     * current one. That branch keeps pendingMessage set, so the countdown in paintContent clears
     * it later; any other call clears the pending send at once.
     */
    public final void onSendFailed(int code) {
        if (this.pendingMessage != null && code != 0 && this.dirty) {
            if (this.pendingMessage.getId() == this.currentTarget.getId() && this.pendingMessage.getType() == this.currentTarget.getType()) {
                if (code == 8) {
                    this.showNotice("\u4e34\u65f6\u4f1a\u8bdd\u5df2\u8d85\u65f6\uff0c\u53d1\u9001\u5931\u8d25\uff01");
                } else {
                    this.showNotice("\u6d88\u606f\u53d1\u9001\u5931\u8d25\uff0c\u670d\u52a1\u5668\u9519\u8bef\uff01");
                }
            }
        } else {
            this.pendingTimeout = 0;
            this.pendingMessage = null;
        }

    }

    /**
     * Group counterpart of onMessageDelivered: appends the message when group equals the current
     * conversation and the screen is dirty, and returns whether it did.
     */
    public final boolean onGroupMessage(GroupMessage group, ChatMessage message) {
        if (message != null && group != null && this.dirty) {
            if (group.equals(this.currentTarget)) {
                MessageItem item = this.buildMessageItem(message);
                this.messageList.add(item, true);
                if (!this.messageList.isAtBottom()) {
                    this.messageList.scrollToEnd();
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws the frame from the top down: tab strip and title row, chat area and list, input area,
     * toolbar icons and label, the input button, then any open menus and the soft-key panel. It
     * also drives the temporary-chat send timeout, which counts paint calls rather than time.
     */
    protected final void paintContent(Graphics g) {
        if (this.pendingTimeout > 0) {
            --this.pendingTimeout;
            // When the countdown reaches zero, the timeout notice appears only if the pending send
            // belongs to the conversation now shown; either way the pending state is cleared.
            if (this.pendingTimeout <= 0) {
                if (this.pendingMessage != null && this.pendingMessage.getId() == this.currentTarget.getId()) {
                    this.showNotice("\u60a8\u521a\u624d\u53d1\u9001\u7684\u6d88\u606f\u8d85\u65f6\uff0c\u670d\u52a1\u5668\u6ca1\u6709\u54cd\u5e94");
                }

                this.pendingMessage = null;
                this.pendingTimeout = 0;
            }
        }

        // The screen body is drawn when the main menu is hidden or CommandMenu.isAnyOpen() reports
        // true; otherwise only the menus and panel below are painted over the previous frame.
        if (!this.menu.isVisible() || CommandMenu.isAnyOpen()) {
            // Header: a 12-pixel gradient, a 12-pixel solid band and a dividing line at y 23, then
            // a 24-pixel gradient title row from y 24 to 48. Both change colour when the list has
            // focus (mode 2).
            Shapes.fillGradient(0, 0, super.bounds.width, 12, GameApp.theme.headerTop, GameApp.theme.headerBottom, 1, false, g);
            g.setColor(GameApp.theme.headerFill);
            g.fillRect(0, 12, super.bounds.width, 12);
            boolean focused = this.mode == 2;
            g.setColor(focused ? GameApp.theme.selectedLine : GameApp.theme.normalLine);
            g.drawLine(0, 23, super.bounds.width, 23);
            Shapes.fillGradient(0, 24, super.bounds.width, 24, focused ? GameApp.theme.selectedBarTop : GameApp.theme.barTop, focused ? GameApp.theme.selectedBarBottom : GameApp.theme.barBottom, 1, false, g);
            int selected;
            // The tab strip, arrows, status and clock are drawn only when the selected tab lies
            // inside the seven-tab window.
            if ((selected = this.selectedIndex) >= this.firstIndex && selected <= this.firstIndex + 7 - 1) {
                int count = this.messageCount;
                int visible = Math.min(7, count);
                // Leaves 21 pixels at each side for the arrows and splits the rest into seven
                // tabs; on a 240-pixel screen each tab is (240 - 42) / 7 = 28 pixels wide,
                // starting at x 21.
                int tabWidth = (super.bounds.width - 42) / 7;
                int tabX = 21;
                g.setFont(Fonts.smallFont);

                for (int slot = 0; slot < visible; ++slot) {
                    // Each slot's hit box is stored before the null check so pointerPressed can
                    // test it; only min(7, count) slots are updated.
                    int index = (this.firstIndex + slot) % count;
                    Message message = this.messages[index];
                    this.messageSlots[slot].x = tabX;
                    this.messageSlots[slot].y = super.bounds.y;
                    this.messageSlots[slot].width = tabWidth;
                    this.messageSlots[slot].height = 25;
                    if (message == null) {
                        break;
                    }

                    // The selected tab gets a 24x22 filled cell with a top and two side lines, and
                    // the conversation name is drawn in the title row below.
                    if (index == selected) {
                        g.setColor(focused ? GameApp.theme.selectedCellActive : GameApp.theme.selectedCell);
                        g.fillRect(tabX + (tabWidth - 24) / 2, 4, 24, 22);
                        g.setColor(focused ? GameApp.theme.selectedLine : GameApp.theme.normalLine);
                        g.drawLine(tabX + (tabWidth - 24) / 2 + 1, 3, tabX + (tabWidth - 24) / 2 + 24 - 2, 3);
                        g.drawLine(tabX + (tabWidth - 24) / 2, 4, tabX + (tabWidth - 24) / 2, 23);
                        g.drawLine(tabX + (tabWidth + 24) / 2 - 1, 4, tabX + (tabWidth + 24) / 2 - 1, 23);
                        int textX = 12;
                        // The current clip is saved into clipRect before narrowing it to the title
                        // text, and is handed to ButtonDrawer.draw after the title is drawn.
                        this.clipRect.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                        // The clip stops short of the clock and status icon on the right: width -
                        // timeWidth - 43.
                        g.setClip(12, 0, super.bounds.width - timeWidth - 3 - 16 - 24, 48);
                        if (message instanceof ChatMessage2) {
                            ChatMessage2 chat;
                            // An active chat draws its avatar at x 12 and moves the title to x 27;
                            // an inactive chat with flag bit 4 set uses the hint colour.
                            if ((chat = (ChatMessage2) message).isActive()) {
                                AvatarDrawer.draw(12, 30, (int) chat.getAvatarId(), g);
                                textX = 27;
                                g.setColor(focused ? GameApp.theme.groupTextActive : GameApp.theme.groupText);
                            } else if ((chat.getFlagBits() & 4L) != 0L) {
                                g.setColor(focused ? GameApp.theme.hintActive : GameApp.theme.hint);
                            } else {
                                g.setColor(focused ? GameApp.theme.textActive : GameApp.theme.textInactive);
                            }
                        } else {
                            g.setColor(focused ? GameApp.theme.textActive : GameApp.theme.textInactive);
                        }

                        int textWidth = super.bounds.width - timeWidth - 3 - 16 - 24 - textX;
                        String title = message.getName();
                        // "\r\n" is removed before "\n" so no stray carriage return is left, then
                        // the name is truncated to fit the remaining width.
                        title = StringUtil.replaceText(title, 0, "\r\n", "");
                        title = StringUtil.replaceText(title, 0, "\n", "");
                        title = Fonts.truncateToWidth(title, textWidth, g.getFont());
                        Fonts.drawString(title, textX, 24 + (24 - lineHeight) / 2, 20, g);
                        ButtonDrawer.draw(this.clipRect, g);
                    }

                    // The selected tab's icon sits 2 pixels lower than the others.
                    int iconOffset = index == selected ? 2 : 0;
                    if (message instanceof GroupMessage) {
                        GameApp.drawIcon(message, true, tabX + (tabWidth - 16) / 2, iconOffset + 4, 20, g);
                    } else if (message instanceof ChatMessage2) {
                        ChatMessage2 chat = (ChatMessage2) message;
                        AvatarDrawer.draw(chat.getAvatarType(), chat.getState(), chat.getAvatarPath(), tabX + (tabWidth - 16) / 2, iconOffset + 4, 20, g);
                    }

                    tabX += tabWidth;
                }

                // Tab arrows appear only when there is another conversation to switch to; they use
                // the active colour only while the toolbar has focus (mode 1).
                if (this.messageCount > 1) {
                    if (this.mode != 1) {
                        g.setColor(GameApp.theme.arrowIdle);
                    } else {
                        g.setColor(GameApp.theme.arrowActive);
                    }

                    int arrowX = AppInfo.useTextBox ? 6 : 3;
                    drawArrowRight(arrowX, 12, 5, g);
                    drawArrowLeft(super.bounds.width - arrowX, 12, 5, g);
                }

                // Status icon and clock share the right end of the title row; anchor 24 (TOP |
                // RIGHT) aligns the clock's right edge.
                this.context.drawStatus(super.bounds.width - 16 - 12, 28, 20, g);
                g.setColor(focused ? GameApp.theme.textActive : GameApp.theme.textInactive);
                g.setFont(Fonts.smallFont);
                String clock = ButtonDrawer.formatClock(System.currentTimeMillis());
                Fonts.drawString(clock, super.bounds.width - 3 - 16 - 12, (24 - lineHeight) / 2 + 24, 24, g);
            }

            g.setColor(this.mode == 2 ? GameApp.theme.chatAreaActive : GameApp.theme.chatArea);
            g.fillRect(this.chatArea.x, this.chatArea.y, this.chatArea.width, this.chatArea.height);
            this.messageList.paint(g);
            Shapes.fillGradientRect(this.inputArea, GameApp.theme.inputBarColor, GameApp.theme.inputBarColor2, 1, false, g);
            // With the list focused, three lines mark the top of the input area; otherwise three
            // lines close off the bottom of the list and the input bar's colour is extended 3
            // pixels upward.
            if (this.mode == 2) {
                g.setColor(GameApp.theme.inputLine1);
                g.drawLine(this.inputArea.x, this.inputArea.y, this.inputArea.x + this.inputArea.width, this.inputArea.y);
                g.setColor(GameApp.theme.inputLine2);
                g.drawLine(this.inputArea.x, this.inputArea.y + 1, this.inputArea.x + this.inputArea.width, this.inputArea.y + 1);
                g.setColor(GameApp.theme.inputLine3);
                g.drawLine(this.inputArea.x, this.inputArea.y + 2, this.inputArea.x + this.inputArea.width, this.inputArea.y + 2);
            } else {
                g.setColor(GameApp.theme.inputEdge1);
                g.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 3, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 3);
                g.setColor(GameApp.theme.inputEdge2);
                g.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 2, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 2);
                g.setColor(GameApp.theme.inputEdge3);
                g.drawLine(this.listArea.x, this.listArea.y + this.listArea.height - 1, this.listArea.x + this.listArea.width - 1, this.listArea.y + this.listArea.height - 1);
                g.setColor(GameApp.theme.inputBarColor);
                g.fillRect(this.inputArea.x, this.inputArea.y - 3 + 1, this.inputArea.width, 4);
                g.drawLine(this.inputArea.x + 1, this.inputArea.y - 3, this.inputArea.x + this.inputArea.width - 2, this.inputArea.y - 3);
            }

            // In mode 1 a 22x22 frame surrounds the highlighted button at toolbar.x + 6 +
            // buttonWidth * selectedIcon - 1.
            if (this.mode == 1) {
                Shapes.drawInnerFrame(this.toolbar.x + 6 + buttonWidth * this.selectedIcon + 1 - 2, this.toolbar.y + (toolbarHeight - 22) / 2, 22, 22, GameApp.theme.selector, GameApp.theme.selector, g);
            }

            // Icons are 20x20 regions of the strip at x 0, 100 and 120, drawn with anchor 20 (TOP
            // | LEFT); one-to-one chats show all three and group or temporary chats the first two.
            if (this.chatType == 200) {
                g.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbar.x + 6 + 0, this.toolbar.y + (toolbarHeight - 20) / 2, 20);
                g.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbar.x + 6 + buttonWidth, this.toolbar.y + (toolbarHeight - 20) / 2, 20);
                g.drawRegion(this.toolbarIcons, 120, 0, 20, 20, 0, this.toolbar.x + 6 + (buttonWidth << 1), this.toolbar.y + (toolbarHeight - 20) / 2, 20);
            } else if (this.chatType == 201 || this.chatType == 203) {
                g.drawRegion(this.toolbarIcons, 0, 0, 20, 20, 0, this.toolbar.x + 6 + 0, this.toolbar.y + (toolbarHeight - 20) / 2, 20);
                g.drawRegion(this.toolbarIcons, 100, 0, 20, 20, 0, this.toolbar.x + 6 + buttonWidth, this.toolbar.y + (toolbarHeight - 20) / 2, 20);
            }

            String label = "";
            // The label of the highlighted icon is shown only while the toolbar has focus and is
            // right-aligned at the toolbar's right edge.
            if (this.mode == 1) {
                if (this.selectedIcon == 0) {
                    label = Strings.getString(40);
                } else if (this.selectedIcon == 1) {
                    label = Strings.getString(351);
                } else if (this.selectedIcon == 2) {
                    label = Strings.getString(43);
                }
            }

            g.setColor(GameApp.theme.labelColor);
            Fonts.drawStringWithFont(label, this.toolbar.x + this.toolbar.width - 6, this.toolbar.y + (this.toolbar.height - titleFont.getHeight()) / 2, 24, titleFont, g);
            int faceTop;
            int faceBottom;
            int fill;
            int border;
            int bottomLine;
            int topLine;
            int textColor;
            // Colour set for the input button: idle in mode 0, active in mode 2, and the other set
            // in modes 1 and 4.
            if (this.mode == 0) {
                faceTop = GameApp.theme.idleFaceTop;
                faceBottom = GameApp.theme.idleFaceBottom;
                fill = GameApp.theme.idleFill;
                border = GameApp.theme.idleBorder;
                bottomLine = GameApp.theme.idleBottomLine;
                topLine = GameApp.theme.idleTopLine;
                textColor = GameApp.theme.idleText;
            } else if (this.mode == 2) {
                faceTop = GameApp.theme.activeFaceTop;
                faceBottom = GameApp.theme.activeFaceBottom;
                fill = GameApp.theme.activeFill;
                border = GameApp.theme.activeBorder;
                bottomLine = GameApp.theme.activeBottomLine;
                topLine = GameApp.theme.activeTopLine;
                textColor = GameApp.theme.activeText;
            } else {
                faceTop = GameApp.theme.otherFaceTop;
                faceBottom = GameApp.theme.otherFaceBottom;
                fill = GameApp.theme.otherFill;
                border = GameApp.theme.otherBorder;
                bottomLine = GameApp.theme.otherBottomLine;
                topLine = GameApp.theme.otherTopLine;
                textColor = GameApp.theme.otherText;
            }

            // The button is drawn 7 pixels below inputBar.y, with the upper half as a gradient and
            // the lower half solid, then outlined with separate top and bottom lines.
            int barY = this.inputBar.y + 7;
            Shapes.fillGradient(this.inputBar.x, barY, this.inputBar.width + 1, popupHeight / 2, faceTop, faceBottom, 1, false, g);
            g.setColor(fill);
            g.fillRect(this.inputBar.x, barY + popupHeight / 2, this.inputBar.width + 1, popupHeight / 2 + 1);
            Shapes.drawOutline(this.inputBar.x, barY, this.inputBar.width, popupHeight, border, g);
            g.setColor(topLine);
            g.drawLine(this.inputBar.x + 1, barY, this.inputBar.x + this.inputBar.width - 1, barY);
            g.setColor(bottomLine);
            g.drawLine(this.inputBar.x + 1, barY + popupHeight, this.inputBar.x + this.inputBar.width - 1, barY + popupHeight);
            int textHeight = Fonts.smallFont.getHeight();
            g.setFont(Fonts.smallFont);
            // Mode 0 means the input button has focus, marked by a double shadow frame around it.
            if (this.mode == 0) {
                int frameX = this.inputBar.x - 1;
                int frameY = barY - 1;
                int frameWidth = this.inputBar.width + 3;
                int frameHeight = popupHeight + 3;
                g.setColor(GameApp.theme.shadow);
                g.drawLine(frameX - 1, frameY - 2, frameX + frameWidth, frameY - 2);
                g.drawLine(frameX - 1, frameY + frameHeight + 1, frameX + frameWidth, frameY + frameHeight + 1);
                g.drawLine(frameX - 2, frameY - 1, frameX - 2, frameY + frameHeight);
                g.drawLine(frameX + frameWidth + 1, frameY - 1, frameX + frameWidth + 1, frameY + frameHeight);
                g.drawRect(frameX - 1, frameY - 1, frameWidth + 1, frameHeight + 1);
            }

            g.setColor(textColor);
            // Fixed caption centred on the button with anchor 17 (TOP | HCENTER).
            g.drawString("\u70b9\u51fb\u53d1\u9001\u6d88\u606f", this.inputBar.x + this.inputBar.width / 2, barY + (popupHeight - textHeight) / 2, 17);
            // Arrows beside the button switch conversations; they are drawn in modes 0 and 2 when
            // more than one conversation is open.
            if ((this.mode == 0 || this.mode == 2) && this.messageCount > 1) {
                g.setColor(GameApp.theme.arrowIdle);
                drawArrowRight(6, this.inputBar.y + this.inputBar.height / 2, 5, g);
                drawArrowLeft(super.bounds.width - 6, this.inputBar.y + this.inputBar.height / 2, 5, g);
            }

            // With the main menu open, the body is shaded so the menu painted next stands out.
            CommandMenu.hideAll();
            if (this.menu.isVisible()) {
                Shapes.fillShadow(g, 0, 0, super.bounds.width, super.bounds.height - GameApp.bottomBarHeight);
            }
        }

        if (this.menu.isVisible()) {
            this.menu.paint(g);
        }

        // The context menu is centred horizontally at the list's scroll offset. If it would reach
        // the list bottom, it is pushed up to end at the bottom when there is room above, or else
        // centred in the list. With a list from 51 to 224, a menu 60 high and an offset of 200:
        // 260 >= 224 and 140 > 51, so y becomes 164.
        if (this.contextMenu.isVisible()) {
            int menuX = (super.display.getWidth() - this.contextMenu.getWidth()) / 2;
            int menuY = this.messageList.getScrollOffset();
            int bottom = this.listArea.y + this.listArea.height;
            int top = this.listArea.y;
            if (menuY + this.contextMenu.getHeight() >= bottom) {
                if (menuY - this.contextMenu.getHeight() > top) {
                    menuY = bottom - this.contextMenu.getHeight();
                } else {
                    menuY = top + (bottom - top - this.contextMenu.getHeight()) / 2;
                }
            }

            this.contextMenu.paintAt(menuX, menuY, g);
        }

        // Soft-key labels come from the input panel when Flags is enabled, the prompt and cancel
        // hints when nothing is open, and strings 218 and 238 while a menu is shown.
        if (!this.contextMenu.isVisible() && !this.menu.isVisible()) {
            if (Flags.isEnabled()) {
                this.context.drawPanel(false, this.context.inputPanel.getX(), this.context.inputPanel.getY(), g);
            } else {
                this.context.drawHint(this.promptText, this.cancelText, g);
            }
        } else {
            this.context.drawPanel(false, Strings.getString(218), Strings.getString(238), g);
        }

        // The input panel is painted just above the bottom bar each frame, and its visible flag is
        // reset after painting.
        if (Flags.isEnabled()) {
            this.context.inputPanel.paint(super.bounds.y + super.bounds.height - GameApp.bottomBarHeight, g);
            this.context.inputPanel.visible = false;
            this.context.drawPanel(false, this.context.inputPanel.getX(), this.context.inputPanel.getY(), g);
        }

    }

    /**
     * Held keys are ignored; every action needs a fresh press.
     */
    protected final void onKeyRepeat(int key) {
    }

    /**
     * Routes a key to the first owner in this order: the input panel while Flags is enabled, the
     * submenu, the main menu, the context menu, and otherwise the current mode. Game actions
     * follow the Canvas constants (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), and 53 and 48 are the
     * '5' and '0' number keys. Mode 4 has no case because the text box owns input then.
     */
    protected final void handleKey(int key) {
        if (Flags.isEnabled()) {
            this.context.inputPanel.handleKey(key);
        } else if (this.toolMenu.isVisible()) {
            this.toolMenu.handleKey(key);
        } else if (this.menu.isVisible()) {
            this.menu.handleKey(key);
        } else if (this.contextMenu.isVisible()) {
            this.contextMenu.handleKey(key);
        } else {
            int gameAction;
            switch (this.mode) {
                case 0:
                    gameAction = super.display.getGameAction(key);
                    // In mode 0, key -8 does nothing, -6 opens the main menu, -7 and -11 leave the
                    // chat through action 200, FIRE opens the text box, UP moves into the list,
                    // DOWN moves to the toolbar at its first icon, and LEFT or RIGHT switch
                    // conversations.
                    if (key != -8) {
                        if (key == -6) {
                            this.showToolMenu();
                        } else if (key != -7 && key != -11) {
                            if (key == 53) {
                                this.context.openMenu();
                            } else if (key == 48) {
                                this.context.setPage(this.context.getPage() + 1);
                            } else if (gameAction == 8) {
                                this.enterTextMode();
                                this.messageList.scrollToEnd();
                            } else if (gameAction == 1) {
                                this.mode = 2;
                                this.messageList.setFocused(true);
                            } else if (gameAction == 6) {
                                this.mode = 1;
                                this.selectedIcon = 0;
                            } else if (gameAction == 2) {
                                this.selectPrevious();
                            } else if (gameAction == 5) {
                                this.selectNext();
                            }
                        } else {
                            this.handleAction(200);
                        }
                    }
                    break;
                case 1:
                    gameAction = super.display.getGameAction(key);
                    if (key == 53) {
                        this.context.openMenu();
                    } else if (key == 48) {
                        this.context.setPage(this.context.getPage() + 1);
                    } else if (gameAction == 6) {
                        // In the toolbar, DOWN moves to the list only when it has items; UP
                        // returns to the input button.
                        if (this.messageList.size() > 0) {
                            this.mode = 2;
                            this.messageList.setFocused(true);
                        }
                    } else if (key == -6) {
                        this.showToolMenu();
                    } else if (key != -7 && key != -11) {
                        if (gameAction == 1) {
                            this.selectedIcon = 0;
                            this.mode = 0;
                        } else if (gameAction == 2) {
                            // Icons wrap at both ends: with iconCount 2 and selectedIcon 0, LEFT
                            // gives (0 + 2 - 1) % 2 = 1.
                            this.selectedIcon = (this.selectedIcon + this.iconCount - 1) % this.iconCount;
                        } else if (gameAction == 5) {
                            this.selectedIcon = (this.selectedIcon + 1) % this.iconCount;
                        } else if (gameAction == 8) {
                            this.runMenuAction(this.selectedIcon);
                        }
                    } else {
                        this.handleAction(200);
                    }
                    break;
                case 2:
                    gameAction = super.display.getGameAction(key);
                    if (key != -7 && key != -11) {
                        if (key == 48) {
                            this.context.setPage(this.context.getPage() + 1);
                        } else if (key == 53) {
                            this.context.openMenu();
                        } else if (key == -6) {
                            this.showToolMenu();
                        } else if (gameAction == 2) {
                            this.selectPrevious();
                        } else if (gameAction == 5) {
                            this.selectNext();
                        } else if (gameAction == 8) {
                            MessageItem item;
                            if ((item = this.messageList.getSelected()) != null) {
                                // FIRE on an item of a kind other than 2 opens the context menu,
                                // which gets entries only for kind 0. An active kind-2 item in a
                                // ChatMessage2 conversation opens the chat when its state is 0 or
                                // it is active.
                                if (item.kind != 2) {
                                    MessageItem selectedItem;
                                    if ((selectedItem = this.messageList.getSelected()) != null) {
                                        this.contextMenu.clear();
                                        switch (selectedItem.kind) {
                                            case 0:
                                                this.contextMenu.addItem(new MenuItem(Strings.getString(228), 1012, this, 0));
                                                this.contextMenu.addItem(new MenuItem(Strings.getString(34), 209, this, 0));
                                                this.contextMenu.addItem(new MenuItem(Strings.getString(229), 225, this, 0));
                                                this.contextMenu.addItem(new MenuItem(Strings.getString(227), 2001, this, 0));
                                                if (this.chatType == 201) {
                                                    if (this.lastTime <= 0L) {
                                                        this.contextMenu.addItem(new MenuItem(Strings.getString(721), 1107, this, 2));
                                                    } else {
                                                        this.contextMenu.addItem(new MenuItem(Strings.getString(721), 1107, this, 0));
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }

                                        this.contextMenu.setVisible(true);
                                    }
                                } else if (item.isActive() && this.currentTarget instanceof ChatMessage2) {
                                    ChatMessage2 chat;
                                    if ((chat = (ChatMessage2) this.currentTarget).getState() == 0) {
                                        this.context.openMessage(chat);
                                    } else if (chat.isActive()) {
                                        this.context.openMessage(chat);
                                    }
                                }
                            }
                        } else if (!this.messageList.handleKey(key) && gameAction == 6) {
                            this.messageList.setFocused(false);
                            this.mode = 0;
                        }
                    } else {
                        this.handleAction(200);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Maps toolbar icon 0 to sending through the composer, 1 to the phrase list and 2 to action
     * 84, then scrolls the list to its end in every case.
     */
    private void runMenuAction(int icon) {
        if (icon == 0) {
            this.handleAction(201);
        } else if (icon == 1) {
            this.showPhraseList();
        } else if (icon == 2) {
            this.handleAction(84);
        }

        this.messageList.scrollToEnd();
    }

    /**
     * Converts a stored ChatMessage into a list item. Messages whose sender id is the user's own
     * get side 1 and the user's name; others get side 2, named after the conversation for
     * one-to-one and temporary chats or after the message for groups. Kind 1 is a text message
     * with a name-and-time header, kind 3 shows fixed text 343, and any other kind yields an empty
     * item.
     */
    private MessageItem buildMessageItem(ChatMessage message) {
        String name = "";
        int side = 0;
        // Item width leaves 12 pixels of margin plus GameApp.textInset inside the list.
        int width = this.listArea.width - 12 - GameApp.textInset;
        if (Session.getUserId() == message.getSenderId()) {
            name = Session.getUserName();
            side = 1;
        } else if (this.chatType == 200) {
            name = ((ChatMessage2) this.currentTarget).getName();
            side = 2;
        } else if (this.chatType == 203) {
            name = ((ChatMessage2) this.currentTarget).getName();
            side = 2;
        } else if (this.chatType == 201) {
            name = message.getName();
            side = 2;
        }

        MessageItem item;
        String time;
        if (message.getKind() == 1) {
            if (side == 2) {
                // incoming messages are shown eight hours later
                time = ButtonDrawer.formatDateTime(message.getTime() + 28800000L);
            } else {
                time = ButtonDrawer.formatDateTime(message.getTime());
            }

            String header = String.valueOf(StringUtil.normalize(name)) + " " + time;
            (item = new MessageItem(header, message.getText(), font, width, 4, side, false, false)).setSenderId(message.getSenderId());
        } else if (message.getKind() == 3) {
            time = ButtonDrawer.formatDateTime(message.getTime());
            item = new MessageItem(String.valueOf(name) + " " + time, Strings.getString(343), font, width);
        } else {
            item = new MessageItem("", "", font, width, 4, side, false, true);
            item.setSenderId(message.getSenderId());
        }

        return item;
    }

    /**
     * Adds a local-only line to the list and scrolls to it; nothing is sent.
     */
    private void showNotice(String text) {
        MessageItem item = new MessageItem("", text, font, this.listArea.width - 12 - GameApp.textInset);
        this.messageList.add(item, true);
        this.messageList.scrollToEnd();
    }

    /**
     * Appends text to the text box in mode 4; otherwise it appends to the draft and sends the
     * draft immediately through action 202. If the result would exceed 190 characters, nothing is
     * appended at all: a 185-character draft plus 10 characters is dropped.
     */
    public final void appendText(String text) {
        String current;
        if (this.mode == 4) {
            current = this.textBox.getString();
            if (text.length() + current.length() > 190) {
                return;
            }

            this.textBox.setString(String.valueOf(current) + text);
        } else {
            if (text.length() + this.inputText.length() > 190) {
                return;
            }

            current = this.inputText;
            this.inputText = String.valueOf(current) + text;
            this.handleAction(202);
        }

    }

    /**
     * Same rules as appendText for the phrase at index. The bound of 9 matches the ten-phrase
     * limit of the phrase list, and menu codes from 100001 upward arrive here as index 0 upward.
     */
    private void insertPhrase(int index) {
        if (index <= 9) {
            String phrase = (String) this.phrases.elementAt(index);
            String current;
            if (this.mode == 4) {
                current = this.textBox.getString();
                if (phrase.length() + current.length() > 190) {
                    return;
                }

                this.textBox.setString(String.valueOf(current) + phrase);
            } else {
                if (phrase.length() + this.inputText.length() > 190) {
                    return;
                }

                current = this.inputText;
                this.inputText = String.valueOf(current) + phrase;
                this.handleAction(202);
            }

        }
    }

    /**
     * Copies the draft into the text box and hands input to it (mode 4). Paste is removed and
     * re-added so it appears once and only while the clipboard is available.
     */
    private void enterTextMode() {
        this.textBox.setString(this.inputText);
        this.mode = 4;
        this.messageList.setFocused(false);
        this.textBox.removeCommand(this.cmdPaste);
        if (Clipboard.isAvailable()) {
            this.textBox.addCommand(this.cmdPaste);
        }

        super.display.show(this.textBox, true);
    }

    /**
     * Static helper that forwards text to the clipboard.
     */
    public static void copyToClipboard(String text) {
        Clipboard.setText(text);
    }

    /**
     * Handles commands from three displayables: the text box (submit, keep draft, composer,
     * phrases, paste), the phrase list (back, insert, add, edit, delete) and the phrase editor
     * (confirm, cancel). Every change to the phrase list is made at the same index in phrases and
     * then saved to slot 7.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cmdSubmit) {
            this.inputText = this.textBox.getString();
            // An empty submission shows an alert and leaves the text box open with the draft kept.
            if (this.inputText.length() <= 0) {
                Alert alert;
                (alert = new Alert("")).setString(Strings.getString(344));
                super.display.show(alert);
                return;
            }

            // The text box is dismissed and mode reset before sending, so action 202 sees mode 0
            // and the text goes to Session.
            super.display.goBack();
            this.mode = 0;
            this.handleAction(202);
        } else if (command == this.cmdSelect) {
            this.inputText = this.textBox.getString();
            super.display.goBack();
            this.messageList.scrollToEnd();
            this.mode = 0;
        } else if (command == this.cmdSend) {
            this.inputText = this.textBox.getString();
            this.composer.open();
        } else if (command == this.cmdBack) {
            super.display.goBack();
        } else if (command == this.cmdOk) {
            this.showPhraseList();
        } else if (command == this.cmdPhrases) {
            if (this.phraseList.size() > 0) {
                this.insertPhrase(this.phraseList.getSelectedIndex());
            }

            super.display.goBack();
        } else if (command == this.cmdAdd) {
            this.addingPhrase = true;
            this.phraseBox.setString("");
            super.display.show(this.phraseBox, true);
        } else if (command == this.cmdEdit) {
            this.addingPhrase = false;
            this.phraseBox.setString(this.phraseList.getString(this.phraseList.getSelectedIndex()));
            super.display.show(this.phraseBox, true);
        } else if (command == this.cmdDelete) {
            // The last phrase cannot be deleted; an alert explains this and the list stays
            // unchanged.
            if (this.phraseList.size() == 1) {
                Alert alert;
                (alert = new Alert("")).setString(Strings.getString(395));
                super.display.show(alert);
                return;
            }

            int index;
            this.phraseList.delete(index = this.phraseList.getSelectedIndex());
            this.phrases.removeElementAt(index);
            Session.saveList(7, this.phrases);
            if (this.phraseList.size() < 10) {
                this.phraseList.addCommand(this.cmdAdd);
            }

            if (this.phraseList.size() == 1) {
                this.phraseList.removeCommand(this.cmdDelete);
            }

            if (this.phraseList.size() > 0) {
                // Keeps a nearby selection: deleting index 3 of four phrases leaves three, and
                // min(3, 2) selects the new last phrase.
                this.phraseList.setSelectedIndex(Math.min(index, this.phraseList.size() - 1), true);
            }
        } else if (command == this.cmdCancel) {
            super.display.goBack();
        } else if (command == this.cmdConfirm) {
            String phrase;
            // Phrases that are empty or contain only whitespace are refused with an alert, and the
            // editor stays open.
            if ((phrase = this.phraseBox.getString()).trim().length() == 0) {
                Alert alert;
                (alert = new Alert("")).setString(Strings.getString(203));
                super.display.show(alert);
                return;
            }

            if (this.addingPhrase) {
                this.phraseList.append(phrase, (Image) null);
                this.phrases.addElement(phrase);
                this.phraseList.setSelectedIndex(this.phraseList.size() - 1, true);
            } else {
                int index = this.phraseList.getSelectedIndex();
                this.phraseList.delete(index);
                this.phraseList.insert(index, phrase, (Image) null);
                this.phraseList.setSelectedIndex(index, true);
                this.phrases.removeElementAt(index);
                this.phrases.insertElementAt(phrase, index);
            }

            // Add is withdrawn at ten phrases and Delete while only one remains, the same rules
            // showPhraseList applies.
            if (this.phraseList.size() < 10) {
                this.phraseList.addCommand(this.cmdAdd);
            } else {
                this.phraseList.removeCommand(this.cmdAdd);
            }

            if (this.phraseList.size() == 1) {
                this.phraseList.removeCommand(this.cmdDelete);
            } else {
                this.phraseList.addCommand(this.cmdDelete);
            }

            Session.saveList(7, this.phrases);
            super.display.goBack();
        } else if (command.equals(this.cmdPaste) && displayable instanceof TextBox && Clipboard.pasteInto((TextBox) displayable) == -1) {
            this.context.display.show(new Alert(Strings.getString(16), Strings.getString(363), (Image) null, AlertType.ERROR));
        }

    }

    /**
     * Dispatches the integer codes used by menu entries, toolbar icons, keys and commands. Code
     * 200 leaves the screen, 201 opens the composer and 202 sends the draft; the rest navigate to
     * other screens, copy or view the selected item, manage phrases, or close conversations. Codes
     * of 100001 and above select quick phrases by offset.
     */
    public final void handleAction(int action) {
        if (action == 200) {
            this.restoreView();
        } else if (action == 201) {
            this.composer.open();
        } else {
            MessageItem item;
            if (action == 53) {
                Message found;
                // Looks up the open conversation of the selected item's sender and focuses it in
                // the app when one exists.
                if ((found = Session.findMessage(this.messageList.getSelected().getSenderId())) != null) {
                    this.context.select(found.getId(), found.getType());
                }
            } else if (action == 102) {
                Vector groups = Session.getGroups();
                GroupMessage match = null;

                // Scans every stored group and keeps the last one whose group id equals lastTime
                // before opening it.
                for (int i = 0; i < groups.size(); ++i) {
                    GroupMessage group;
                    if ((group = (GroupMessage) groups.elementAt(i)).getGroupId() == this.lastTime) {
                        match = group;
                    }
                }

                if (match != null) {
                    this.context.router.openGroup(match);
                }
            } else if (action == 202) {
                if (this.inputText != null) {
                    if (this.inputText.length() != 0) {
                        // Temporary chats (chatType 203) allow only one send in flight. While
                        // pendingMessage is set, a new send shows a notice, adds no local echo
                        // and is not passed to Session.
                        if (this.chatType == 203 && this.pendingMessage != null) {
                            this.showNotice("\u4e34\u65f6\u4f1a\u8bdd\u6d88\u606f\u53d1\u9001\u8fc7\u5feb\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5\uff01");
                            this.menu.setVisible(false);
                            return;
                        }

                        // A draft of a single space is replaced by two spaces before encoding.
                        if (this.inputText.equals(" ")) {
                            this.inputText = "  ";
                        }

                        // The local echo is added as the user's own message (side 1) before the
                        // network send, so it appears even if delivery later fails.
                        String encoded = TextCodec.encode(this.inputText);
                        long now = System.currentTimeMillis();
                        String userName = Session.getUserName();
                        String time = ButtonDrawer.formatDateTime(now);
                        String header = String.valueOf(userName) + " " + time;
                        (item = new MessageItem(header, encoded, font, this.listArea.width - 12 - GameApp.textInset, 4, 1, false, false)).setSenderId(Session.getUserId());
                        this.messageList.add(item, true);
                        this.messageList.scrollToEnd();
                        if (this.chatType == 200) {
                            Session.sendMessage((ChatMessage2) this.currentTarget, TextCodec.encode(this.inputText));
                        } else if (this.chatType == 201) {
                            Session.sendGroupMessage((GroupMessage) this.currentTarget, TextCodec.encode(this.inputText));
                        } else if (this.chatType == 203) {
                            // Arms the 100-paint countdown that paintContent uses to report a
                            // temporary-chat send the server never answered.
                            this.pendingTimeout = 100;
                            this.pendingMessage = this.currentTarget;
                            Session.sendTempMessage((ChatMessage2) this.currentTarget, TextCodec.encode(this.inputText));
                        }

                        // The input is cleared once the message has been passed on. A refused
                        // temporary-chat send returns earlier and keeps the text.
                        this.inputText = "";
                        this.menu.setVisible(false);
                    }
                }
            } else if (action == 219) {
                this.enterTextMode();
            } else if (action == 203) {
                this.showPhraseList();
            } else if (action == 84) {
                this.context.infoScreen.show((ChatMessage2) this.currentTarget);
            } else if (action == 208) {
                this.showSubMenu(208);
            } else if (action == 211) {
                this.context.open((GroupMessage) this.currentTarget);
            } else if (action == 1107) {
                this.context.openSession(this.messageList.getSelected().getSenderId(), this.lastTime);
            } else if (action == 212) {
                this.context.router.openGroup((GroupMessage) this.currentTarget);
            } else if (action == 209) {
                if ((item = this.messageList.getSelected()) != null) {
                    // Copies the selected item's text, a newline and its decoded payload.
                    Clipboard.setText(String.valueOf(item.getText()) + "\n" + TextCodec.decode(item.payload));
                }
            } else if (action == 225) {
                // Opens the decoded payload in the image viewer only when the selected item
                // carries one.
                if ((item = this.messageList.getSelected()).payload != null) {
                    ImageViewer.show(this.context, TextCodec.decode(item.payload));
                }
            } else if (action == 210) {
                // Paste runs only in clipboard mode 1 with non-empty text; the combined draft is
                // cut to 190 characters (a 180-character draft plus 20 pasted keeps the first 190)
                // and mirrored into the text box.
                if (Clipboard.getMode() != 1) {
                    return;
                }

                String pasted;
                if ((pasted = Clipboard.getText()) == null) {
                    return;
                }

                if (pasted.length() == 0) {
                    return;
                }

                String current = this.inputText;
                this.inputText = String.valueOf(current) + pasted;
                if (this.inputText.length() > 190) {
                    this.inputText = this.inputText.substring(0, 190);
                }

                this.textBox.setString(this.inputText);
            } else if (action == 217) {
                this.messageList.clear();
                this.mode = 0;
            } else if (action == 213) {
                if (this.currentTarget instanceof ChatMessage2) {
                    Message target = (ChatMessage2) this.currentTarget;
                    this.context.select(target.getId(), target.getType());
                }
            } else if (action == 220) {
                if ((item = this.messageList.getSelected()) != null) {
                    (new ActionDialog(this.context)).show(item, this.currentTarget);
                }
            } else if (61 == action) {
                // Opens a chat with the current conversation's id using type 4.
                this.context.openChat(this.currentTarget.getId(), 4);
            } else if (2001 == action) {
                if ((item = this.messageList.getSelected()) != null) {
                    // Shows dialog 103 with the selected item's decoded payload and the session
                    // key.
                    this.context.dialogs.show(this.context, 0, null, 103, TextCodec.decode(item.payload), Session.getSessionKey());
                }
            } else if (action == 1010) {
                ;
            } else if (action == 1012) {
                if ((item = this.messageList.getSelected()) != null) {
                    (new ActionDialog(this.context)).show(item, this.currentTarget);
                }
            } else if (1017 == action) {
                this.contextMenu.setVisible(false);
            } else if (action == 1011) {
                ;
            } else if (action >= 100001) {
                this.insertPhrase(action - 100001);
                this.toolMenu.setVisible(false);
                this.menu.setVisible(false);
            } else if (action == 1025) {
                // Closes the current conversation; if another remains it is shown, otherwise the
                // chat screen is left.
                this.removeItem(this.selectedIndex);
                if (this.selectedIndex >= 0) {
                    this.showItem(this.selectedIndex);
                } else {
                    this.restoreView();
                }
            } else if (action == 1027) {
                // Closes every conversation and leaves the chat screen.
                this.clearItems();
                this.restoreView();
            } else if (action == 207) {
                this.showSubMenu(207);
            } else if (action == 85) {
                this.context.openUrl(((ChatMessage2) this.currentTarget).getId(), "g_f=763");
            } else if (action != 1016) {
                if (action == 1003) {
                    if (this.currentTarget instanceof ChatMessage2) {
                        ChatMessage2 chat = (ChatMessage2) this.currentTarget;
                        this.context.openMessage(chat);
                    }
                } else if (action == 1032) {
                    this.showSubMenu(action);
                } else if (action == 1043) {
                    this.showSubMenu(action);
                }
            } else if (this.currentTarget != null && this.currentTarget instanceof ChatMessage2) {
                this.context.profiles.open(this.currentTarget.getId());
            }
        }

    }

    /**
     * Forwards every event to onConfirm, which acts only on the two result codes from the input
     * panel.
     */
    public final void onEvent(Object source) {
        this.onConfirm(source);
    }

    /**
     * The result is cleared before acting, so a repeated call does nothing. confirmCode closes the
     * current conversation like action 1025, and cancelCode closes all of them like action 1027.
     */
    public final void onConfirm(Object source) {
        int result;
        if ((result = this.context.inputPanel.getResult()) == confirmCode) {
            this.context.inputPanel.clearResult();
            this.removeItem(this.selectedIndex);
            if (this.selectedIndex >= 0) {
                this.showItem(this.selectedIndex);
            } else {
                this.restoreView();
            }
        } else if (result == cancelCode) {
            this.context.inputPanel.clearResult();
            this.clearItems();
            this.restoreView();
        }

    }

    /**
     * Only clears a pending confirmCode or cancelCode result; no conversation changes. Other
     * results are left in the panel.
     */
    public final void onCancel(Object source) {
        int result;
        if ((result = this.context.inputPanel.getResult()) == confirmCode) {
            this.context.inputPanel.clearResult();
        } else if (result == cancelCode) {
            this.context.inputPanel.clearResult();
        }

    }

    /**
     * Records where the touch began, then hands the press to the first target it falls in: soft
     * keys, the centre key (sent as key 53 only when no menu is open), an open menu, the tab
     * strip, the list, the toolbar, the input button or the input-area arrows. While Flags is
     * enabled, only the two soft keys respond.
     */
    public final void pointerPressed(int x, int y) {
        this.pressY = y;
        if (Flags.isEnabled()) {
            if (this.context.leftSoftKey().contains(x, y)) {
                this.handleKey(-6);
            } else if (this.context.rightSoftKey().contains(x, y)) {
                this.handleKey(-7);
            }
        } else if (this.context.leftSoftKey().contains(x, y)) {
            this.handleKey(-6);
        } else if (this.context.centerKey().contains(x, y)) {
            if (!this.menu.isVisible() && !this.contextMenu.isVisible()) {
                this.handleKey(53);
            }
        } else if (this.context.rightSoftKey().contains(x, y)) {
            this.handleKey(-7);
        } else if (this.toolMenu.isVisible()) {
            this.toolMenu.pointerPressed(x, y);
        } else if (this.menu.isVisible()) {
            this.menu.pointerPressed(x, y);
        } else if (this.contextMenu.isVisible()) {
            this.pointerFree = false;
            this.contextMenu.pointerPressed(x, y);
        } else if (this.topBar.contains(x, y)) {
            // The tab strip arrows switch conversations except while the toolbar has focus. A tap
            // elsewhere on the strip focuses the list and opens the tapped tab; selectItem ignores
            // slots beyond the last conversation.
            if (this.scrollUpButtons[0].contains(x, y) && this.mode != 1) {
                this.selectPrevious();
            } else if (this.scrollDownButtons[0].contains(x, y) && this.mode != 1) {
                this.selectNext();
            } else {
                this.mode = 2;
                this.messageList.setFocused(true);

                for (int i = 0; i < this.messageSlots.length; ++i) {
                    if (this.messageSlots[i].contains(x, y)) {
                        this.selectItem(this.firstIndex + i);
                        this.showItem(this.selectedIndex);
                        this.selectedIcon = 0;
                    }
                }

            }
        } else if (this.listArea.contains(x, y)) {
            int index = this.messageList.indexAt(y - this.listArea.y);
            // lastScrollY is recorded only when the list already had focus, so the first tap after
            // a focus change never counts as a second tap in pointerReleased.
            if (this.mode != 2) {
                this.lastScrollY = -1;
            } else {
                this.lastScrollY = this.messageList.getScrollY();
            }

            if (this.messageList.getScrollY() != index) {
                this.messageList.setSelectedIndex(index);
            }

            this.messageList.setFocused(true);
            this.mode = 2;
        } else {
            Area[] buttons;
            if (this.toolbar.contains(x, y)) {
                // Entering the toolbar from another mode starts at the first icon; a press on a
                // button then highlights that button.
                if (this.mode != 1) {
                    this.selectedIcon = 0;
                }

                this.mode = 1;
                this.messageList.setFocused(false);
                if (this.chatType == 200) {
                    buttons = this.chatButtons;
                } else {
                    if (this.chatType != 201 && this.chatType != 203) {
                        return;
                    }

                    buttons = this.groupButtons;
                }

                for (int i = 0; i < buttons.length; ++i) {
                    if (buttons[i].contains(x, y)) {
                        this.selectedIcon = i;
                        return;
                    }
                }

            } else if (this.inputBar.contains(x, y)) {
                this.mode = 0;
                this.messageList.setFocused(false);
                // Sends the device key code for FIRE, which handleKey maps back to FIRE in mode 0
                // and so opens the text box.
                this.handleKey(((Canvas) super.display).getKeyCode(8));
            } else if (this.inputArea.contains(x, y)) {
                if (this.scrollUpButtons[1].contains(x, y) && this.mode != 1) {
                    this.selectPrevious();
                } else if (this.scrollDownButtons[1].contains(x, y) && this.mode != 1) {
                    this.selectNext();
                }
            }
        }
    }

    /**
     * Completes taps while Flags is off. Menus receive the release first, and the context menu
     * only once per press. A release on a toolbar button runs the icon highlighted at press time.
     * In the list, a tap on the row that was already selected when the press began activates it as
     * if FIRE were pressed. The drag state is reset at the end.
     */
    public final void pointerReleased(int x, int y) {
        if (!Flags.isEnabled()) {
            if (this.toolMenu.isVisible()) {
                this.toolMenu.pointerReleased(x, y);
            } else if (this.menu.isVisible() && !this.context.leftSoftKey().contains(x, y)) {
                this.menu.pointerReleased(x, y);
            } else if (this.contextMenu.isVisible()) {
                if (!this.pointerFree) {
                    this.contextMenu.pointerReleased(x, y);
                    this.pointerFree = true;
                }
            } else if (this.toolbar.contains(x, y)) {
                Area[] buttons;
                if (this.chatType == 200) {
                    buttons = this.chatButtons;
                } else {
                    if (this.chatType != 201 && this.chatType != 203) {
                        return;
                    }

                    buttons = this.groupButtons;
                }

                for (int i = 0; i < buttons.length; ++i) {
                    if (buttons[i].contains(x, y)) {
                        this.runMenuAction(this.selectedIcon);
                        return;
                    }
                }

            } else if (this.listArea.contains(x, y) && !super.dragging && !this.context.touchAreas[3].contains(x, y)) {
                int index;
                if ((index = this.messageList.indexAt(y - this.listArea.y)) == this.messageList.getScrollY()) {
                    if (this.mode == 2 && this.lastScrollY == index) {
                        this.handleKey(((Canvas) super.display).getKeyCode(8));
                    }
                } else {
                    this.messageList.setSelectedIndex(index);
                }

                this.messageList.setFocused(true);
                this.mode = 2;
            }

            super.dragging = false;
            this.pressY = -1;
            this.dragStep = 0;
        }
    }

    /**
     * Marks a drag in progress and forwards it to an open menu. On the toolbar it repeats
     * pointerPressed so the highlight follows the finger; in the list it hands over to dragged.
     * Nothing happens while Flags is enabled.
     */
    public final void pointerDragged(int x, int y) {
        if (!Flags.isEnabled()) {
            super.dragging = true;
            if (this.toolMenu.isVisible()) {
                this.toolMenu.pointerDragged(x, y);
            } else if (this.menu.isVisible()) {
                this.menu.pointerDragged(x, y);
            } else if (this.contextMenu.isVisible()) {
                this.pointerFree = false;
                this.contextMenu.pointerDragged(x, y);
            } else if (this.toolbar.contains(x, y)) {
                this.pointerPressed(x, y);
            } else if (this.listArea.contains(x, y) && super.dragging) {
                this.dragged(x, y);
            }
        }
    }

    /**
     * Scrolls the list while the finger moves over it, always focusing the list. Touch areas 0 and
     * 1 act as key codes -1 and -2 sent to the list, area 3 maps the finger position directly to a
     * row, and elsewhere the distance from pressY is turned into a relative step.
     */
    private void dragged(int x, int y) {
        this.messageList.setFocused(true);
        super.dragging = true;
        this.mode = 2;
        if (this.context.touchAreas[0].contains(x, y)) {
            this.handleKey(-1);
        } else if (this.context.touchAreas[1].contains(x, y)) {
            this.handleKey(-2);
        } else if (this.context.touchAreas[2].contains(x, y)) {
            super.dragging = true;
        } else if (this.context.touchAreas[3].contains(x, y)) {
            super.dragging = true;
            // scrollbar thumb: map the touch position onto the list
            int position = (y - this.context.touchAreas[3].y) * this.messageList.size() / (this.context.touchAreas[3].height - this.context.touchAreas[2].height);
            if (position >= 0) {
                this.messageList.setSelectedIndex(position);
            }
        } else {
            super.dragging = true;
            int distance = this.pressY - y;
            // With 40 items, a 50-pixel upward drag and area 3 of height 200, step = 40 * 50 / 200
            // / 2 = 5. The step is applied only when it differs from the last one, and only if the
            // target row stays within 0..size.
            int step = this.messageList.size() * distance / this.context.touchAreas[3].height / 2;
            if (this.dragStep != step) {
                int target = this.messageList.getScrollY() + step;
                if (target >= 0 && target <= this.messageList.size()) {
                    this.messageList.setSelectedIndex(target);
                }

                this.dragStep = step;
            }
        }
    }
}
