/*
 * A singleton list screen for reordering entries built from PollTask2 quick-dial data. It runs in
 * two modes. Mode 1 manages the entries through a soft-key menu: rename, add, delete and reorder.
 * Mode 2 offers the entries as targets for one record. Each change is sent through PollTask2 and
 * then a shared scrollLabel prompt waits until handleKeyCode receives a result code, or until
 * paintContent gives up after ten seconds and opens a dialog. Dialog results come back through
 * onLeftSoftKey and onRightSoftKey, which branch on the ids drawn below. onRecordAction and
 * onPromptDone both go through showMode, which either starts a server query or fills the list at
 * once through writeRecords.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class RecordListScreen extends Widget implements ActionListener, CommandListener, ActivateListener {

    /**
     * Ids are drawn in declaration order when the class initializes. PROMPT_* ids tag scrollLabel
     * prompts and are compared with prompt.code. ACTION_* ids are passed to the dialog and
     * compared with stateMachine.getResult().
     */
    private static final int PROMPT_FIRST = Flags.nextId();
    private static final int PROMPT_SECOND = Flags.nextId();
    private static final int ACTION_CANCEL = Flags.nextId();
    private static final int ACTION_CONFIRM_YES = Flags.nextId();
    private static final int ACTION_DELETE = Flags.nextId();

    static {
        // one more id is drawn and left unused
        Flags.nextId();
    }

    /**
     * Resolved once per instance, which is once overall because the constructor is reached only
     * through getInstance.
     */
    private final String defaultLabel = Strings.get(1);
    private final String normalLabel = Strings.get(30);
    private final String cancelLabel = Strings.get(0);
    private final String openMenuLabel = Strings.get(102);
    /**
     * Header text drawn by paint. It is set by showMode and setStatus.
     */
    private String statusText;
    private MainScreen context;
    /**
     * Created lazily by getInstance and never cleared.
     */
    static RecordListScreen instance = null;
    private MenuList2 menu;
    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;
    private ScrollLabel prompt;
    private Flags stateMachine;
    private SelectionPanel itemList;
    /**
     * While true, showMode only shows the loading prompt, without clearing the list or querying.
     * It is cleared by onHideHandler or by the prompt timeout.
     */
    private boolean firstRun = true;
    /**
     * Static, so it survives across visits. When true, showMode clears the list and sends a status
     * query. It is set by resetPromptFlag and by the timeout dialog's confirm, and cleared by
     * onHideHandler.
     */
    private static boolean refreshNeeded = true;
    private String promptText;
    /**
     * Zero means the timeout clock has not started. paintContent stamps it on the first paint
     * after startPrompt.
     */
    private long promptStartTime = 0;
    private long promptNow = 0;
    private boolean promptActive = false;
    private String currentSoftLabel;
    private String helpLabel;
    /**
     * Ids of the records whose kind matches the entry chosen for deletion. They are filled by
     * command 1104 and sent by the ACTION_DELETE branch of onLeftSoftKey.
     */
    private long[] selectedRecords = null;
    /**
     * True between sending a delete batch and result code 170, which then removes the selected
     * entry instead of leaving the screen.
     */
    private volatile boolean waitingForResult = false;
    /**
     * 1 manages entries and 2 picks a target for pendingRecordId. It stays 0 until showMode first
     * runs.
     */
    private int mode = 0;
    private int pendingIndex = 0;
    private long pendingRecordId = 0;

    /**
     * Shares the context's scrollLabel and dialog, so their visible state is common to every
     * screen using that context.
     */
    private RecordListScreen(MainScreen context) {
        super(context.gameCanvas);
        this.context = context;
        prompt = context.scrollLabel;
        stateMachine = context.dialog;
        menu = new MenuList2(context.gameCanvas);
        // The maximum size of 8 is why command 1102 truncates the prefilled name. A longer
        // setString would throw IllegalArgumentException in MIDP.
        textBox = new TextBox("", "", 8, TextField.ANY);
        okCommand = new Command(Strings.get(0), Command.OK, 1);
        cancelCommand = new Command(Strings.get(2), Command.CANCEL, 1);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        itemList = new SelectionPanel(context);
        currentSoftLabel = normalLabel;
        helpLabel = defaultLabel;
        onHide();
    }

    /**
     * Enters mode 2 for one record. Any visible prompt is reset first so the prompt that showMode
     * shows starts fresh.
     */
    public final void onRecordAction(int actionType, long recordId, String recordName) {
        if (prompt.visible) {
            prompt.reset();
        }
        showMode(2, actionType, recordId, recordName);
        context.gameCanvas.showScreen(this, true);
    }

    /**
     * Enters mode 1. The -1 arguments are ignored because mode 1 uses neither a kind nor a record.
     */
    public final void onPromptDone() {
        if (prompt.visible) {
            prompt.reset();
        }
        showMode(1, -1, -1, null);
        context.gameCanvas.showScreen(this, true);
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance unchanged.
     */
    public static synchronized RecordListScreen getInstance(MainScreen context) {
        if (instance == null) {
            instance = new RecordListScreen(context);
        }
        return instance;
    }

    /**
     * Entries are shown in the order they are appended, and saveOrder numbers them in that order.
     */
    private void addItem(String label, int index, int size) {
        itemList.entries.addElement(new NamedIndex(index, size, label));
    }

    /**
     * Fire in a dialog therefore acts like its left (confirm) button.
     */
    public final void onFire(Object listener) {
        onLeftSoftKey(listener);
    }

    /**
     * Pairs each row's entry index with its new 1-based position. For example, rows holding
     * indices [3,1,2] send (3,1), (1,2), (2,3). The left tab is reloaded afterwards so it follows
     * the new order.
     */
    private void saveOrder() {
        SelectionPanel list = itemList;
        int count = list.entries.size();
        int[] oldIndices = new int[count];
        int[] newIndices = new int[count];
        for (int i = 0; i < count; i++) {
            oldIndices[i] = ((NamedIndex) list.entries.elementAt(i)).index;
            newIndices[i] = i + 1;
        }
        PollTask2.sendPairs(list.entries.size(), oldIndices, newIndices);
        list.owner.leftTab.reloadList();
    }

    public final void onLeftSoftKey(Object listener) {
        // The dialog's result id tells which dialog is being confirmed. The dialog is hidden after
        // every branch.
        int state = stateMachine.getResult();
        if (state == ACTION_CANCEL) {
            // Confirming the timeout dialog returns to the group screen and forces a server
            // refresh on the next showMode.
            context.gameCanvas.popTo(context.groupScreen);
            refreshNeeded = true;
        } else if (state == ACTION_CONFIRM_YES) {
            context.scrollLabel.show(Strings.get(586), "", "", PROMPT_SECOND, this);
            startPrompt();
            saveOrder();
            itemList.dirty = false;
            itemList.setActive(false);
        } else if (state == ACTION_DELETE) {
            // Each selected record is paired with action 0. waitingForResult is set before sending
            // so the result that follows removes the entry rather than leaving the screen.
            int[] actions = new int[selectedRecords.length];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = 0;
            }
            waitingForResult = true;
            PollTask2.sendBatch(selectedRecords, actions);
            context.scrollLabel.show(Strings.get(586), "", "", PROMPT_SECOND, this);
            startPrompt();
        }
        stateMachine.hide();
    }

    public final void onRightSoftKey(Object listener) {
        // The timeout dialog has no right button label, so the right key leaves it open.
        int state = stateMachine.getResult();
        if (state == ACTION_CANCEL) {
            return;
        }
        // Declining to save leaves edit mode and rebuilds the list from PollTask2, which discards
        // the unsaved order.
        if (state == ACTION_CONFIRM_YES) {
            itemList.setActive(false);
            refreshTitle();
            stateMachine.hide();
        } else if (state == ACTION_DELETE) {
            stateMachine.hide();
        }
    }

    public final void onHide() {
    }

    private boolean isListEditing() {
        // Set by the fire-move handling in onKeyEvent whenever the row order differs from the
        // flags baseline.
        return itemList.dirty;
    }

    private void startPrompt() {
        // Zeroing the start time makes the next paintContent begin a fresh ten-second window.
        promptStartTime = 0;
        promptActive = true;
    }

    /**
     * Also resets the shared scrollLabel, so its visibility ends here as well.
     */
    private void stopPrompt() {
        promptActive = false;
        prompt.reset();
        promptStartTime = 0;
    }

    /**
     * Keys go to the first of these that applies: open dialog, visible prompt, open menu, the 0
     * key (48), soft keys, then list navigation.
     */
    public final void onKeyEvent(int keyCode) {
        if (Flags.isShowing()) {
            context.dialog.handleKey(keyCode);
            return;
        }
        if (prompt.visible) {
            // Only the loading prompt can be backed out of. A PROMPT_SECOND prompt ignores keys
            // until a result code or the timeout ends it.
            if ((keyCode == PlatformInfo.getRightSoftKey() || keyCode == PlatformInfo.getClearKey()) && prompt.code == PROMPT_FIRST) {
                context.gameCanvas.goBack();
                prompt.reset();
            }
        } else if (menu.isOpen()) {
            menu.handleKey(keyCode);
        } else if (keyCode == 48) {
            context.selectTab(context.getTabIndex() + 1);
        } else {
            if (keyCode == PlatformInfo.getLeftSoftKey()) {
                // With the list inactive, the left key builds the menu. The rename and delete
                // commands get flag 2 when the list is empty, add gets 2 from 14 entries up, and
                // reorder gets 2 unless there are at least two entries; otherwise each gets 0.
                if (mode == 1) {
                    if (!itemList.active) {
                        menu.clearItems();
                        SelectionPanel list = itemList;
                        int count = list.entries.size();
                        if (count == 0) {
                            menu.addItem(new Tag(Strings.get(580), 1102, this, 2));
                            menu.addItem(new Tag(Strings.get(582), 1104, this, 2));
                        } else {
                            menu.addItem(new Tag(Strings.get(580), 1102, this, 0));
                            menu.addItem(new Tag(Strings.get(582), 1104, this, 0));
                        }
                        if (count < 14) {
                            // Inserting at position 1 gives the final order rename, add, delete,
                            // reorder.
                            menu.insertItem(new Tag(Strings.get(581), 1103, this, 0), 1);
                        } else {
                            menu.insertItem(new Tag(Strings.get(581), 1103, this, 2), 1);
                        }
                        if (count > 1) {
                            menu.addItem(new Tag(Strings.get(583), 1105, this, 0));
                        } else {
                            menu.addItem(new Tag(Strings.get(583), 1105, this, 2));
                        }
                        menu.setOpen(true);
                        return;
                    }
                    // With the list in edit mode, the left key ends editing and sends the order
                    // only if it changed.
                    if (isListEditing()) {
                        prompt.show(Strings.get(586), "", "", PROMPT_SECOND, this);
                        startPrompt();
                        saveOrder();
                    }
                    itemList.setActive(false);
                    return;
                } else if (mode == 2) {
                    // Mode 2 sends a one-record batch pairing pendingRecordId with the selected
                    // entry's index. An empty list sends nothing.
                    if (itemList.entries.size() == 0) {
                        return;
                    }
                    prompt.show(Strings.get(586), "", "", PROMPT_SECOND, this);
                    startPrompt();
                    SelectionPanel list = itemList;
                    long recordId = pendingRecordId;
                    int index = ((NamedIndex) list.entries.elementAt(list.selectedIndex)).index;
                    PollTask2.sendBatch(new long[]{recordId}, new int[]{index});
                }
                return;
            }
            // Any key other than the soft and clear keys falls through to list navigation below,
            // after the fire check.
            if (keyCode != PlatformInfo.getRightSoftKey() && keyCode != PlatformInfo.getClearKey()) {
                // fire on an inactive list opens the menu like the left soft key
                if (context.gameCanvas.getGameAction(keyCode) == 8 && !itemList.active) {
                    onKeyEvent(PlatformInfo.getLeftSoftKey());
                }
            } else {
                // In mode 1 edit mode, an unsaved order triggers a yes/no dialog tagged
                // ACTION_CONFIRM_YES instead of leaving directly.
                if (mode == 1) {
                    if (itemList.active) {
                        if (isListEditing()) {
                            stateMachine.open(Strings.get(589), "\u662f", "\u5426", 1, ACTION_CONFIRM_YES, this, true);
                            return;
                        }
                        itemList.setActive(false);
                        return;
                    }
                    context.gameCanvas.goBack();
                    return;
                } else if (mode == 2) {
                    context.gameCanvas.goBack();
                    return;
                }
            }
            // Game actions follow MIDP Canvas: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE. atTop sets
            // the direction of the next fire move: true moves the entry down and false moves it
            // up.
            SelectionPanel list = itemList;
            int action = list.owner.gameCanvas.getGameAction(keyCode);
            // topIndex follows the selection upward. On row 0 the entry can only move down, so
            // atTop is forced true.
            if (action == 1) {
                if (list.selectedIndex > 0) {
                    list.selectedIndex--;
                    if (list.topIndex > list.selectedIndex) {
                        list.topIndex = list.selectedIndex;
                    }
                }
                if (list.selectedIndex == 0) {
                    list.atTop = true;
                }
            } else if (action == 6) {
                // Scrolls by one when the selection passes the last visible row. On the last row
                // the entry can only move up, so atTop is forced false.
                if (list.selectedIndex < list.entries.size() - 1) {
                    list.selectedIndex++;
                    if (list.selectedIndex > list.topIndex + list.visibleRows - 1) {
                        list.topIndex++;
                    }
                }
                if (list.selectedIndex == list.entries.size() - 1) {
                    list.atTop = false;
                }
            } else if (action == 2) {
                // LEFT and RIGHT choose the direction only for middle rows. The first and last
                // rows keep their forced direction.
                if (list.selectedIndex > 0 && list.selectedIndex < list.entries.size() - 1) {
                    list.atTop = false;
                }
            } else if (action == 5) {
                if (list.selectedIndex > 0 && list.selectedIndex < list.entries.size() - 1) {
                    list.atTop = true;
                }
            } else if (action == 8 && list.active && list.entries.size() > 1) {
                if (list.selectedIndex == 0) {
                    list.atTop = true;
                }
                if (list.selectedIndex == list.entries.size() - 1) {
                    list.atTop = false;
                }
                if (list.atTop) {
                    list.swapEntries(list.selectedIndex, list.selectedIndex + 1);
                    list.selectedIndex++;
                    // Scrolls only when entries remain below the visible window.
                    if (list.topIndex + list.visibleRows < list.entries.size()) {
                        if (list.selectedIndex > list.topIndex + list.visibleRows - 1) {
                            list.topIndex++;
                        }
                    }
                    if (list.selectedIndex == list.entries.size() - 1) {
                        list.atTop = false;
                    }
                } else {
                    list.swapEntries(list.selectedIndex, list.selectedIndex - 1);
                    list.selectedIndex--;
                    if (list.topIndex > list.selectedIndex) {
                        list.topIndex = list.selectedIndex;
                    }
                    if (list.selectedIndex == 0) {
                        list.atTop = true;
                    }
                }
                // Compares each row's index with the order last passed to setFlags. Moving an
                // entry back to its original place therefore clears dirty again. flags must be at
                // least as long as entries.
                Vector entries = list.entries;
                int[] flags = list.flags;
                Vector snapshot = entries;
                int size = snapshot.size();
                boolean match = true;
                for (int i = 0; i < size; i++) {
                    if (((NamedIndex) snapshot.elementAt(i)).index != flags[i]) {
                        match = false;
                        break;
                    }
                }
                if (!match) {
                    list.dirty = true;
                } else {
                    list.dirty = false;
                }
            }
        }
    }

    /**
     * Draws only the prompt overlay and runs its timeout. It does nothing while a dialog is
     * showing, or while the menu is open and MenuList2 reports nothing shown.
     */
    public final void paintContent(Graphics g) {
        if (Flags.isShowing()) {
            return;
        }
        if (menu.isOpen() && !MenuList2.isAnyShown()) {
            return;
        }
        if (prompt.visible) {
            if (promptActive && prompt.visible) {
                // The timeout message depends on which prompt is waiting: loading or sending.
                if (prompt.code == PROMPT_FIRST) {
                    promptText = Strings.get(587);
                } else if (prompt.code == PROMPT_SECOND) {
                    promptText = Strings.get(588);
                }
                // Time is measured from the first paint after startPrompt, so the ten seconds only
                // elapse while repaints keep happening.
                if (promptStartTime == 0) {
                    promptStartTime = System.currentTimeMillis();
                }
                promptNow = System.currentTimeMillis();
                // give up waiting after ten seconds
                if (promptNow - promptStartTime > 10000) {
                    if (firstRun) {
                        firstRun = false;
                    }
                    // On timeout the dialog gets only a first button label and the ACTION_CANCEL
                    // id, whose confirm returns to the group screen.
                    prompt.reset();
                    stateMachine.open(promptText, Strings.get(0), "", 3, ACTION_CANCEL, this, true);
                    stopPrompt();
                }
            }
            // The prompt is positioned just above the bottom panel.
            prompt.paint(context.gameCanvas.getHeight() - MainScreen.panelHeight, g);
        }
    }

    public final void paint(Graphics g) {
        // The list is redrawn unless the menu is open and MenuList2 has not flagged itself shown.
        // The menu, info bar and dialog are then drawn over it in that order.
        if (!menu.isOpen() || MenuList2.isAnyShown()) {
            g.setColor(MainScreen.theme.backgroundColor);
            g.fillRect(0, 0, bounds.width, bounds.height);
            context.drawHeaderText(statusText, MainScreen.titleStyle, g);
            g.setFont(Fonts.normal);
            SelectionPanel list = itemList;
            // Rows start 29 pixels down, below the header. The width leaves 4-pixel margins and
            // room for the scroll bar.
            list.listArea.x = 4;
            list.listArea.y = 29;
            list.listArea.width = list.frame.width - 8 - MainScreen.scrollBarWidth;
            list.listArea.height = list.frame.height;
            // Kept so the clip can be restored after each row's label is clipped to its own strip.
            list.savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            int shown = Math.min(list.entries.size(), list.visibleRows);
            // Draws up to visibleRows + 1 rows starting at topIndex and stops at the last entry.
            // For example, with rowHeight 20, row i = 2 sits at y 69.
            for (int i = 0; i <= list.visibleRows && i + list.topIndex <= list.entries.size() - 1; i++) {
                NamedIndex entry = (NamedIndex) list.entries.elementAt(i + list.topIndex);
                int rowY = 29 + i * list.rowHeight;
                if (i < list.topIndex + shown) {
                    g.setColor(MainScreen.theme.lineDarkColor);
                    g.drawLine(4, list.rowHeight + rowY - 1, list.frame.width - 8 - MainScreen.scrollBarWidth, list.rowHeight + rowY - 1);
                    g.setColor(MainScreen.theme.lineLightColor);
                    g.drawLine(4, list.rowHeight + rowY, list.frame.width - 8 - MainScreen.scrollBarWidth, list.rowHeight + rowY);
                }
                // In edit mode the selected row also gets separator lines, the selection bar and
                // the move arrows.
                if (list.active) {
                    if (i + list.topIndex == list.selectedIndex) {
                        g.setColor(MainScreen.theme.lineDarkColor);
                        g.drawLine(4, list.rowHeight + rowY - 1, list.frame.width - 8 - MainScreen.scrollBarWidth, list.rowHeight + rowY - 1);
                        g.setColor(MainScreen.theme.lineLightColor);
                        g.drawLine(4, list.rowHeight + rowY, list.frame.width - 8 - MainScreen.scrollBarWidth, list.rowHeight + rowY);
                        MainScreen.drawSelection(4, rowY, list.frame.width - 12 - MainScreen.scrollBarWidth, list.rowHeight, g);
                    }
                    g.setColor(MainScreen.theme.selectedTextColor);
                    // The down arrow sits at arrowX and the up arrow arrowSize + 1 to its left.
                    // The first row shows only down and the last only up. Middle rows show both,
                    // with the active colour on the atTop direction.
                    int arrowX = list.frame.width - 12 - list.arrowSize - 2;
                    int row = i + list.topIndex;
                    int arrowY = rowY + 2;
                    // arrows show in which directions the selected entry can still move
                    if (list.entries.size() >= 2) {
                        if (row == 0) {
                            if (row == list.selectedIndex) {
                                list.drawArrowFocus(arrowX, arrowY, g);
                                new Rect(arrowX, arrowY, list.arrowSize, list.arrowSize);
                                list.drawDownArrow(MainScreen.theme.arrowActiveColor, arrowX, arrowY, g);
                            }
                        } else if (row == list.entries.size() - 1) {
                            if (row == list.selectedIndex) {
                                list.drawArrowFocus(arrowX - list.arrowSize - 1, arrowY, g);
                                new Rect(arrowX - list.arrowSize - 1, arrowY, list.arrowSize, list.arrowSize);
                                list.drawUpArrow(MainScreen.theme.arrowActiveColor, arrowX - list.arrowSize - 1, arrowY, g);
                            }
                        } else if (row == list.selectedIndex) {
                            int step = list.arrowSize + 1;
                            if (list.atTop) {
                                list.drawArrowFocus(arrowX, arrowY, g);
                                new Rect(arrowX, arrowY, list.arrowSize, list.arrowSize);
                                new Rect(arrowX - step, arrowY, list.arrowSize, list.arrowSize);
                                list.drawDownArrow(MainScreen.theme.arrowActiveColor, arrowX, arrowY, g);
                                list.drawUpArrow(MainScreen.theme.arrowIdleColor, arrowX - step, arrowY, g);
                            } else {
                                list.drawArrowFocus(arrowX - step, arrowY, g);
                                new Rect(arrowX, arrowY, list.arrowSize, list.arrowSize);
                                new Rect(arrowX - step, arrowY, list.arrowSize, list.arrowSize);
                                list.drawDownArrow(MainScreen.theme.arrowIdleColor, arrowX, arrowY, g);
                                list.drawUpArrow(MainScreen.theme.arrowActiveColor, arrowX - step, arrowY, g);
                            }
                        }
                    }
                    if (i + list.topIndex == list.selectedIndex) {
                        g.setColor(MainScreen.theme.selectedTextColor);
                    } else {
                        g.setColor(MainScreen.theme.textColor);
                    }
                } else if (i + list.topIndex == list.selectedIndex) {
                    MainScreen.drawSelection(4, rowY, list.frame.width - 12 - MainScreen.scrollBarWidth, list.rowHeight, g);
                    g.setColor(MainScreen.theme.selectedTextColor);
                } else {
                    g.setColor(MainScreen.theme.textColor);
                }
                // A blank or whitespace-only label is replaced by a fixed placeholder.
                if (entry.label.trim().length() == 0) {
                    list.currentLabel = "(\u672a\u547d\u540d)";
                } else {
                    list.currentLabel = entry.label;
                }
                // The selected row in edit mode uses its own clip width. Text is drawn at x 12 and
                // 4 pixels below the row top, with anchor 20 (TOP | LEFT).
                if (list.active && i + list.topIndex == list.selectedIndex) {
                    g.setClip(12, rowY, list.selectedClipWidth, list.rowHeight);
                } else {
                    g.setClip(12, rowY, list.clipWidth, list.rowHeight);
                }
                Fonts.drawString(list.currentLabel, 12, rowY + 2 + 2, 20, g);
                g.setClip(list.savedClip.x, list.savedClip.y, list.savedClip.width, list.savedClip.height);
            }
            // Draws the scroll bar from y 24 along the right edge, sized by entry count and
            // visible rows.
            list.owner.drawScrollBar(list.selectedIndex, list.entries.size(), list.visibleRows, g.getClipWidth() - MainScreen.scrollBarWidth, 24, list.frame.height, g);
            if (menu.isOpen()) {
                // With the menu open, the list above the bottom panel is dimmed beneath it.
                ShapeDrawer.dimArea(g, 0, 0, bounds.width, bounds.height - MainScreen.panelHeight);
            }
            // Cleared after each list draw, so with the menu open the list is repainted only when
            // MenuList2 flags itself shown again.
            MenuList2.clearAnyShown();
        }
        if (menu.isOpen()) {
            menu.paintAt(0, bounds.height - MainScreen.panelHeight - menu.getHeight(), g);
            context.drawInfoBar(false, Strings.get(176), Strings.get(191), g);
        } else {
            // Soft-key label: cancel in mode 2; in mode 1 it depends on whether the list is in
            // edit mode.
            if (mode == 2) {
                currentSoftLabel = cancelLabel;
            } else if (mode == 1) {
                if (itemList.active) {
                    currentSoftLabel = openMenuLabel;
                } else {
                    currentSoftLabel = normalLabel;
                }
            }
            // While a prompt shows, the info bar carries the prompt's own texts. The early return
            // skips the dialog block.
            if (prompt.visible) {
                prompt.paint(context.gameCanvas.getHeight() - MainScreen.panelHeight, g);
                context.drawInfoBar(false, prompt.getPrimaryText(), prompt.getSecondaryText(), g);
                return;
            }
            context.drawInfoBar(false, currentSoftLabel, helpLabel, g);
        }
        // The dialog is painted last, above the bottom panel, and replaces the info bar text with
        // its title and hint.
        if (Flags.isShowing()) {
            stateMachine.paint(bounds.height - MainScreen.panelHeight, g);
            context.drawInfoBar(false, context.dialog.getTitle(),
                    context.dialog.getHint(), g);
        }
    }

    /**
     * Runs the menu command whose id was set on the Tags built in onKeyEvent.
     */
    public final void onCommand(int commandId) {
        // Reorder: the baseline is reloaded from PollTask2 so dirty compares against the saved
        // order. It starts false and the list enters edit mode.
        if (commandId == 1105) {
            itemList.beginReorder();
            int[] listed = PollTask2.collectQuickDialTypes();
            if (listed != null && listed.length > 0) {
                itemList.setFlags(listed);
            }
            itemList.dirty = false;
            itemList.setActive(true);
            return;
        } else if (commandId == 1104) {
            // Delete: two passes over PollTask2.getFriends() first count and then collect the ids
            // of every record whose kind equals the selected entry's index. Any matches ask for
            // confirmation through ACTION_DELETE. With none, the entry is removed locally at once
            // and the sending prompt starts.
            SelectionPanel list = itemList;
            int kind = ((NamedIndex) list.entries.elementAt(list.selectedIndex)).index;
            long[] deleteIds = null;
            Vector all = PollTask2.getFriends();
            int count = 0;
            for (int i = 0; i < all.size(); i++) {
                CacheRecord rec = (CacheRecord) all.elementAt(i);
                if (rec.kind == kind) {
                    count++;
                }
            }
            if (count > 0) {
                deleteIds = new long[count];
                int idx = 0;
                for (int i = 0; i < all.size(); i++) {
                    CacheRecord rec = (CacheRecord) all.elementAt(i);
                    if (rec.kind == kind) {
                        deleteIds[idx++] = rec.getId();
                    }
                }
            }
            selectedRecords = deleteIds;
            if (selectedRecords != null) {
                context.dialog.open(Strings.get(590), Strings.get(0), Strings.get(2), 1, ACTION_DELETE, this, true);
            } else {
                itemList.removeSelected();
                context.scrollLabel.show(Strings.get(586), "", "", PROMPT_SECOND, this);
                startPrompt();
            }
        } else if (commandId == 1103) {
            // Add: opens an empty box. commandAction chooses what OK does by comparing this title.
            textBox.setString("");
            textBox.setTitle(Strings.get(581));
            context.gameCanvas.showDisplayable(textBox, true);
        } else if (commandId == 1102) {
            // Rename: the current name is prefilled, cut to 8 characters to fit the box's maximum
            // size.
            SelectionPanel list = itemList;
            String name = ((NamedIndex) list.entries.elementAt(list.selectedIndex)).label;
            if (name.length() > 8) {
                name = name.substring(0, 8);
            }
            textBox.setString(name);
            textBox.setTitle(Strings.get(580));
            context.gameCanvas.showDisplayable(textBox, true);
        }
    }

    private void showMode(int requestedMode, int recordKind, long recordId, String dataToWrite) {
        // Every mode change leaves edit mode. Mode 1 also clears any pending delete wait.
        mode = requestedMode;
        itemList.setActive(false);
        if (mode == 1) {
            statusText = Strings.get(584);
            waitingForResult = false;
        } else if (mode == 2) {
            // The record name is normalized and cut to 6 characters, then framed by two fixed
            // strings in the header.
            String clean = ByteUtil.normalize(dataToWrite);
            if (clean.length() > 6) {
                clean = clean.substring(0, 6);
            }
            statusText = Strings.get(593) + clean + Strings.get(594);
            pendingIndex = recordKind;
            pendingRecordId = recordId;
        }
        // The first run only shows the loading prompt. A later refresh also clears the list and
        // sends a status query. Otherwise the list is rebuilt from cached data straight away.
        if (firstRun) {
            prompt.show(Strings.get(585), "", Strings.get(1), PROMPT_FIRST, this);
            startPrompt();
        } else if (refreshNeeded) {
            itemList.clearEntries();
            prompt.show(Strings.get(585), "", Strings.get(1), PROMPT_FIRST, this);
            PollTask2.serverProtocol.sendStatusQuery();
            startPrompt();
        } else {
            writeRecords(mode, recordKind);
        }
        itemList.reset();
    }

    private void refreshTitle() {
        // Rebuilds only while this screen is current. Kind -1 excludes only an entry whose index
        // is -1.
        if (context.gameCanvas.currentScreen().equals(this)) {
            writeRecords(mode, -1);
        }
    }

    private void writeRecords(int displayMode, int kind) {
        // Mode 2 puts a new-entry row with index 0 first unless kind is 0, and omits the entry
        // whose index equals kind. For example, listed [1,2,3] with kind 2 gives rows new(0), 1,
        // 3.
        itemList.clearEntries();
        int[] listed = PollTask2.collectQuickDialTypes();
        if (displayMode == 2) {
            String newName = Strings.get(110);
            if (kind != 0) {
                addItem(newName, 0, 0);
            }
        }
        if (listed != null) {
            // The listed types become the reorder baseline. Icons are read by the same position i,
            // so the two arrays must stay parallel.
            itemList.setFlags(listed);
            for (int i = 0; i < listed.length; i++) {
                String name = PollTask2.getQuickDialName(listed[i]);
                int index = listed[i];
                if (displayMode != 2 || kind != index) {
                    addItem(name, index, PollTask2.collectQuickDialIcons()[i]);
                }
            }
        }
        itemList.reset();
    }

    public final void onHideHandler() {
        // Leaves the first-run and refresh states, rebuilds the list if this screen is current,
        // and ends the prompt.
        refreshNeeded = false;
        firstRun = false;
        refreshTitle();
        stopPrompt();
    }

    public final void commandAction(Command command, Displayable textForm) {
        // The TextBox title, set in paintContentAt, decides whether OK renames the selected entry
        // or creates a new record. An empty name is replaced by a single space for a rename; a new
        // group is not created without a name.
        if (textBox.getTitle().equals(Strings.get(580))) {
            // Rename updates the local label at once and sends the entry index with the new name.
            if (command == okCommand) {
                String name = ByteUtil.normalize(textBox.getString());
                if (name.length() == 0) {
                    name = new String(" ");
                }
                // Returns from the TextBox before the list and prompt change, so the prompt shows
                // on this screen.
                context.gameCanvas.goBack();
                SelectionPanel list = itemList;
                String newName = name;
                NamedIndex item = (NamedIndex) list.entries.elementAt(list.selectedIndex);
                int index = item.index;
                item.label = newName;
                PollTask2.sendIndexedText(index, newName);
                prompt.show(Strings.get(586), "", "", PROMPT_SECOND, this);
                startPrompt();
            } else if (command == cancelCommand) {
                context.gameCanvas.goBack();
            }
        } else if (textBox.getTitle().equals(Strings.get(581))) {
            if (command == okCommand) {
                // Add keeps the box open and shows an error alert for an empty name. Otherwise it
                // sends the name and waits on the sending prompt.
                String name = ByteUtil.normalize(textBox.getString());
                if (name.length() == 0) {
                    context.gameCanvas.showAlert(new Alert("", Strings.get(186), null, AlertType.ERROR));
                    return;
                }
                context.gameCanvas.goBack();
                PollTask2.sendText(name);
                prompt.show(Strings.get(586), "", "", PROMPT_SECOND, this);
                startPrompt();
            } else if (command == cancelCommand) {
                context.gameCanvas.goBack();
            }
        }
    }

    /**
     * Static, so the next showMode on the singleton clears the list and queries the server.
     */
    public static void resetPromptFlag() {
        refreshNeeded = true;
    }

    public final void handleKeyCode(int keyDown) {
        // Result codes from the prompt's listener. This one ends the prompt, clears the delete
        // wait and rebuilds the list.
        if (keyDown == 12) {
            stopPrompt();
            waitingForResult = false;
            refreshTitle();
            itemList.reset();
            return;
        }
        // While a delete is pending, this code removes the selected entry. Otherwise it selects
        // the pending record's node in the left tab and returns to the group screen.
        if (keyDown == 170) {
            if (waitingForResult) {
                waitingForResult = false;
                itemList.removeSelected();
            } else {
                stopPrompt();
                CacheRecord record = PollTask2.findRecord(pendingRecordId);
                MenuItem item = context.leftTab.findNode(record, true);
                if (item != null) {
                    context.leftTab.selectEntry(item);
                }
                context.gameCanvas.popTo(context.groupScreen);
                itemList.setActive(false);
            }
            return;
        }
        if (keyDown == 29) {
            stopPrompt();
            return;
        }
        // Rebuilds the list, then selects the last entry and scrolls it into view. For example,
        // with 10 entries and 6 visible rows, the selection becomes 9 and topIndex becomes 4.
        if (keyDown == 27) {
            refreshTitle();
            itemList.selectedIndex = itemList.entries.size() - 1;
            itemList.topIndex = itemList.selectedIndex - itemList.visibleRows + 1 > 0 ?
                    itemList.selectedIndex - itemList.visibleRows + 1 : 0;
            stopPrompt();
            return;
        }
        if (keyDown == 16) {
            stopPrompt();
        }
    }

    /**
     * Overrides the header text until the next showMode sets it.
     */
    public final void setStatus(String text) {
        statusText = text;
    }
}
