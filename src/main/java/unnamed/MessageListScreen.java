/*
 * Displays the stored message history of one conversation or group as a page of fixed-height rows,
 * with a selection bar, a page label, a scroll bar and two popup menus. A show method clears
 * state, computes the row layout, loads the full message list into items, and builds MessageItem
 * rows into visibleItems for a window of at most pageSize of them. Keys, taps and drags move
 * selectedIndex within that window, or shift scrollOffset and rebuild the window. Menu choices
 * arrive in handleCommand, and delete confirmations come back through onConfirm, which empties
 * both lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageListScreen extends BaseScreen implements DialogListener, InputHandler {


 /**
  * Application context that owns the canvas, the prompt, soft-key drawing, the chat screen and the
  * scroll-bar hit areas used throughout.
  */
 private AppContext owner;

 private final String emptyHint = UiStrings.getString(331);
 private PopupMenu toolbarMenu;
 private PopupMenu contextMenu;
 private Rect headerRect;
 private Rect listRect;
 private Rect actionRect;
 private Rect footerRect;
 private final String footerText;
 private Font font;
 private final String hintText;
 private String titleText;
 private String selfName;
 private long selfUin;
 private boolean loaded;

 /**
  * Every message of the current source, in the order the source returned them; scrollOffset and
  * the number in the page label index into it.
  */
 private Vector items;
 /**
  * Rows built for items[scrollOffset] up to items[scrollOffset + pageSize - 1], stored in reverse:
  * element 0, the top row, holds the highest item index, and the last element holds
  * items[scrollOffset].
  */
 private Vector visibleItems;

 /**
  * Row within visibleItems that is highlighted; 0 is the top row.
  */
 private int selectedIndex;
 /**
  * Index in items of the message shown in the bottom row of the window.
  */
 private int scrollOffset;
 /**
  * Number of rows that fit in listRect. loadItems lowers it to the item count when there are fewer
  * messages than rows, which also hides the scroll bar.
  */
 private int pageSize;
 private int rowHeight;
 private ChatSource source;
 /**
  * Row captured by updateSelection for menus and commands; it can lag behind selectedIndex until
  * updateSelection runs again.
  */
 private MessageItem selectedItem;

 private static final String defaultTitle = UiStrings.getString(14);

 private Rect itemRect;

 /**
  * Selection as it was before the last press, so a release only fires when the user taps a row
  * that was already selected.
  */
 private int pressedIndex;

 /**
  * Pointer y from the previous press or handled drag step, used to turn drag distance into a row
  * count; it is reset to -1 on release.
  */
 private int lastY;

 /**
  * Row delta already applied during the current drag, so repeated drag events over the same
  * distance do not scroll again; it is cleared on release.
  */
 private int accumulatedDelta;

 private static final String exportLabel = UiStrings.getString(333);

 private static final String confirmTitle = UiStrings.getString(334);

 /**
  * Cleared when a press or drag starts while the context menu is open, so only releases that
  * follow such a gesture are passed to the menu.
  */
 private boolean touchActive;

 private static final String typeEightText = UiStrings.getString(335);

 private static final String suffixText = UiStrings.getString(324);

 /**
  * The two request ids let onConfirm and onDialogClosed tell whether the answered prompt was the
  * conversation delete or the group clear.
  */
 private static final int deleteRequestId = Flags.nextRequestId();

 private static final int clearRequestId = Flags.nextRequestId();

 /**
  * Only the fixed layout is computed here. The per-source layout and the message rows are built
  * later by the show methods.
  */
 public MessageListScreen(AppContext owner) {
  super(owner.canvas);
  font = TextUtil.smallFont;
  selfName = "";
  selfUin = 0L;
  titleText = "";
  loaded = false;
  selectedIndex = 0;
  scrollOffset = 0;
  pageSize = 0;
  rowHeight = 0;
  itemRect = new Rect();
  pressedIndex = -1;
  lastY = 0;
  accumulatedDelta = 0;
  touchActive = true;
  footerText = UiStrings.getString(1);
  hintText = UiStrings.getString(30);
  this.owner = owner;
  visibleItems = new Vector();
  toolbarMenu = new PopupMenu(appExit);
  contextMenu = new PopupMenu(appExit, 2);
  initLayout();
  setFullScreen(true);
 }

 /**
  * Leaves the screen before wiping state, so the lists and the source are already empty when this
  * screen is next shown.
  */
 private void resetView() {
  appExit.goBack();
  clearState();
 }

 /**
  * Reloads the screen for a one-to-one conversation. State is cleared first so rows from the
  * previous source are not mixed in; the title then comes from the conversation and the messages
  * from its own loader. A loading exception is printed and leaves loaded false, which makes
  * drawScreen show the empty hint. The selection starts on the bottom row, which holds items[0]:
  * 12 messages with pageSize 4 select row 3, while 2 messages shrink pageSize to 2 and select row
  * 1.
  */
 public final void showConversation(ChatMessage2 conversation) {
  if (conversation == null) {
   return;
  }
  clearState();
  selfName = DataManager.getSelfName();
  selfUin = DataManager.getSelfUin();
  titleText = conversation.getName();
  font.stringWidth(titleText);
  source = conversation;
  layoutRects(false);
  try {
   items = ((ChatMessage2) source).loadMessages();
   loadItems();
  } catch (Exception e) {
   e.printStackTrace();
   loaded = false;
  }
  if (loaded) {
   selectedIndex = Math.min(pageSize - 1, items.size() - 1);
  }
  appExit.show(this, true);
 }

 /**
  * Same sequence as showConversation, but for a group session and with the default title.
  * min(size, pageSize) - 1 picks the same bottom row as the conversation form.
  */
 public final void showGroup(GroupSession group) {
  if (group == null) {
   return;
  }
  clearState();
  selfName = DataManager.getSelfName();
  selfUin = DataManager.getSelfUin();
  titleText = defaultTitle;
  font.stringWidth(titleText);
  source = group;
  layoutRects(false);
  try {
   items = group.getMessages();
   loadItems();
  } catch (Exception e) {
   e.printStackTrace();
   loaded = false;
  }
  if (loaded) {
   selectedIndex = Math.min(items.size(), pageSize) - 1;
  }
  appExit.show(this, true);
 }

 /**
  * Opens the action dialog for a single message without showing this screen or clearing its state.
  * The layout is recomputed in its action-area form so the item is built at that list width, and
  * the dialog gets no source.
  */
 public final void showMessage(ChatMessage message) {
  if (message == null) {
   return;
  }
  titleText = defaultTitle;
  selfName = DataManager.getSelfName();
  selfUin = DataManager.getSelfUin();
  layoutRects(true);
  MessageItem item = buildItem(message);
  ActionDialog dialog = new ActionDialog(owner);
  dialog.show(item, null);
 }

 /**
  * Lets callers close both popups from outside without touching the message lists.
  */
 public final void hideMenus() {
  if (toolbarMenu.isVisible()) {
   toolbarMenu.setVisible(false);
  }
  if (contextMenu.isVisible()) {
   contextMenu.setVisible(false);
  }
 }

 /**
  * Returns every list, index and menu to the empty state and resets the owner's notice. items
  * becomes a new empty Vector rather than null, so the later size() calls in key and touch
  * handling still work.
  */
 private void clearState() {
  loaded = false;
  items = new Vector();
  visibleItems.removeAllElements();
  selectedIndex = 0;
  scrollOffset = 0;
  pageSize = 0;
  rowHeight = 0;
  source = null;
  owner.resetNotice();
  owner.setNotice("", 0L);
  toolbarMenu.setVisible(false);
  contextMenu.setVisible(false);
 }

 /**
  * Recomputes listRect for the given mode and derives the row size. When a text line is taller
  * than 22 pixels, a row is three lines of font height plus 3, plus 2; otherwise it is a fixed 68.
  * pageSize is the number of whole rows that fit, and rowHeight is then widened to share out the
  * leftover: a 250-pixel list with 68-pixel rows gives pageSize 3 and rowHeight 83. listArea is
  * not changed here, so touch hit tests keep the geometry set in initLayout.
  */
 private void layoutRects(boolean hasAction) {
  if (hasAction) {
   listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height, bounds.width - AppContext.scrollBarWidth - 10, bounds.height - headerRect.height - footerRect.height - actionRect.height + actionRect.height);
  } else {
   listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height + 5, bounds.width - AppContext.scrollBarWidth - 10, bounds.height - headerRect.height - footerRect.height - 5);
  }
  if (font.getHeight() + 3 > 22) {
   rowHeight = 3 * (font.getHeight() + 3) + 2;
  } else {
   rowHeight = 68;
  }
  pageSize = listRect.height / rowHeight;
  rowHeight = listRect.height / pageSize;
 }

 /**
  * Sets a fixed 24-pixel header, the soft-key footer and a 24-pixel action strip just above the
  * footer. Both listArea, used for touch hit tests, and listRect, used for drawing, are set to the
  * space between header and footer, inset by 5 pixels, with room left for the scroll bar on the
  * right. The row calculation matches layoutRects.
  */
 public final void initLayout() {
  headerRect = new Rect(bounds.x, bounds.y, bounds.width, 24);
  footerRect = new Rect(bounds.x, bounds.y + bounds.height - AppContext.softKeyHeight, bounds.width, AppContext.softKeyHeight);
  actionRect = new Rect(bounds.x, footerRect.y - 24, bounds.width, 24);
  listArea = new Rect(bounds.x + 5, bounds.y + headerRect.height + 5, bounds.width - AppContext.scrollBarWidth - 10, bounds.height - headerRect.height - footerRect.height - 5);
  listRect = new Rect(bounds.x + 5, bounds.y + headerRect.height + 5, bounds.width - AppContext.scrollBarWidth - 10, bounds.height - headerRect.height - footerRect.height - 5);
  if (font.getHeight() + 3 > 22) {
   rowHeight = 3 * (font.getHeight() + 3) + 2;
  } else {
   rowHeight = 68;
  }
  pageSize = listRect.height / rowHeight;
  rowHeight = listRect.height / pageSize;
 }

 /**
  * Builds the first window from items[0] up to items[pageSize - 1], inserting each at the front so
  * that items[0] ends up in the bottom row. A null or empty list, or a null entry, leaves loaded
  * false. With fewer items than rows, pageSize shrinks to the item count: 2 messages with pageSize
  * 4 give pageSize 2.
  */
 private void loadItems() {
  if (items == null) {
   loaded = false;
   return;
  }
  ChatMessage message;
  if (items.size() == 0) {
   loaded = false;
   return;
  }
  if (pageSize > items.size()) {
   for (int i = 0; i < items.size(); i++) {
    message = (ChatMessage) items.elementAt(i);
    if (message == null) {
     loaded = false;
     return;
    }
    addItem(message, true);
   }
   pageSize = items.size();
  } else {
   for (int i = 0; i < pageSize; i++) {
    message = (ChatMessage) items.elementAt(i);
    if (message == null) {
     loaded = false;
     return;
    }
    addItem(message, true);
   }
  }
  loaded = true;
 }

 /**
  * Turns a stored message into a display row. Category 1 messages become notices whose body is
  * chosen by subtype, mostly the sender number joined with a fixed string. Subtype 10 is passed
  * through RichTextFormatter and flagged as rich. Other messages go on side 1 when sent by the
  * signed-in account and on side 2 otherwise, with the header taken from the own name or from the
  * source's name.
  */
 private MessageItem buildItem(ChatMessage message) {
  if (message.getCategory() == 1) {
   String timeText = SpriteDrawer.formatTime(message.getTime());
   String name = message.getSenderName();
   String title = new StringBuffer(String.valueOf(name)).append(" ").append(timeText).toString();
   int subtype = message.getSubtype();
   boolean rich = false;
   String body;
   if (subtype == 1) {
    body = new StringBuffer(String.valueOf(message.getSenderUin())).append(UiStrings.getString(24)).append(message.getText()).toString();
   } else if (subtype == 0) {
    body = new StringBuffer(String.valueOf(message.getSenderUin())).append(UiStrings.getString(25)).toString();
   } else if (subtype == 6) {
    body = new StringBuffer(String.valueOf(message.getSenderUin())).append(UiStrings.getString(15)).append(message.getText()).toString();
   } else if (subtype == 8) {
    body = typeEightText;
   } else if (subtype == 2) {
    body = UiStrings.getFormattedString(20, new String[]{String.valueOf(message.getSenderUin())});
   } else if (subtype == 3) {
    body = UiStrings.getFormattedString(21, new String[]{String.valueOf(message.getSenderUin())});
   } else if (subtype == 4) {
    body = new StringBuffer(String.valueOf(message.getSenderUin())).append(UiStrings.getString(22)).append(UiStrings.getString(23)).toString();
   } else if (subtype == 7) {
    body = new StringBuffer(String.valueOf(message.getSenderUin())).append(suffixText).toString();
   } else if (subtype == 10) {
    body = RichTextFormatter.format(message.getText());
    rich = true;
   } else {
    body = message.getText();
   }
   // Key=value pairs joined by &, recording subtype, sender and the raw message text, which is
   // appended as it is.
   String params = new StringBuffer("SUBTYPE=").append(subtype).append("&FROMUIN=").append(message.getSenderUin()).append("&MSG=")
          .append(message.getText()).toString();
   MessageItem item = new MessageItem(title, body, params, font, listRect.width, rich);
   item.setSenderUin(message.getSenderUin());
   return item;
  }
  String sender;
  int side;
  if (selfUin == message.getSenderUin()) {
   sender = selfName;
   side = 1;
  } else {
   sender = source.getName();
   side = 2;
  }
  MessageItem item;
  // Kind 1 gets a name-and-time header with its text, and kind 3 becomes a fixed notice string.
  // Every other kind gets an empty row whose last flag is set.
  if (message.getKind() == 1) {
   String time;
   if (side == 2) {
    // incoming messages are shown with an eight-hour offset
    time = SpriteDrawer.formatTime(message.getTime() + 28800000L);
   } else {
    time = SpriteDrawer.formatTime(message.getTime());
   }
   String name = StringUtil.unescape(sender);
   String title = new StringBuffer(String.valueOf(name)).append(" ").append(time).toString();
   item = new MessageItem(title, message.getText(), font, listRect.width, -1, side, false, false);
   item.setSenderUin(message.getSenderUin());
  } else if (message.getKind() == 3) {
   item = new MessageItem("", UiStrings.getString(332), font, listRect.width);
  } else {
   item = new MessageItem("", "", font, listRect.width, -1, side, false, true);
   item.setSenderUin(message.getSenderUin());
  }
  return item;
 }

 /**
  * Adds a row only while the window holds fewer than pageSize rows, so callers must remove a row
  * before adding one to a full window. With atFront true the row goes on top, where higher item
  * indexes are shown.
  */
 private void addItem(ChatMessage message, boolean atFront) {
  if (visibleItems.size() < pageSize) {
   MessageItem item = buildItem(message);
   if (atFront) {
    visibleItems.insertElementAt(item, 0);
   } else {
    visibleItems.addElement(item);
   }
  }
 }

 /**
  * Shifts the window one message toward higher item indexes: the bottom row is dropped and
  * items[scrollOffset + pageSize - 1] is built into the top row. With 10 items, pageSize 4 and
  * scrollOffset 0, the window becomes items 1 to 4, with item 4 on top. Once the window already
  * reaches the last item, nothing happens.
  */
 private void stepDown() {
  int size = items.size();
  if (scrollOffset + pageSize < size) {
   scrollOffset++;
   visibleItems.removeElementAt(visibleItems.size() - 1);
   addItem((ChatMessage) items.elementAt(scrollOffset + Math.min(size, pageSize) - 1), true);
  }
 }

 /**
  * Shifts the window one message toward items[0]: the top row is dropped and items[scrollOffset]
  * is appended as the new bottom row. At scrollOffset 0 it does nothing.
  */
 private void stepUp() {
  if (scrollOffset != 0) {
   scrollOffset--;
   visibleItems.removeElementAt(0);
   addItem((ChatMessage) items.elementAt(scrollOffset), false);
  }
 }

 /**
  * Returns to the window holding items[0] and selects its bottom row. The rows are rebuilt only if
  * the window had moved, since at offset 0 they are already correct.
  */
 private void scrollToTop() {
  int min = Math.min(pageSize, items.size());
  selectedIndex = min - 1;
  if (scrollOffset != 0) {
   scrollOffset = 0;
   visibleItems = new Vector();
   for (int i = 0; i < min; i++) {
    addItem((ChatMessage) items.elementAt(scrollOffset + i), true);
   }
  }
 }

 /**
  * Moves the window a whole page toward items[0]. If less than a page remains, the window stops at
  * offset 0 and the bottom row is selected. If it is already at offset 0, only the selection moves
  * to the bottom row. The rows are rebuilt from scratch for the new offset.
  */
 private void pageUp() {
  int i;
  if (scrollOffset != 0) {
   if (scrollOffset - pageSize >= 0) {
    scrollOffset -= pageSize;
   } else {
    scrollOffset = 0;
    selectedIndex = pageSize - 1;
   }
   visibleItems = new Vector();
   int min = Math.min(pageSize, items.size());
   for (i = 0; i < min; i++) {
    addItem((ChatMessage) items.elementAt(scrollOffset + i), true);
   }
  } else {
   selectedIndex = Math.min(pageSize, items.size()) - 1;
  }
 }

 /**
  * Moves the window a whole page toward the end of items. If a full page step would run past the
  * end, the window is pinned so its top row is the last item, and that row is selected. With 10
  * items, pageSize 4 and offset 4, 4 + 8 > 10, so the offset becomes 6 and the rows show items 6
  * to 9. If the window already ends at the last item, only the selection moves to the top row.
  */
 private void pageDown() {
  int i;
  if (scrollOffset + pageSize < items.size()) {
   if (scrollOffset + (pageSize << 1) > items.size()) {
    scrollOffset = items.size() - pageSize;
    selectedIndex = 0;
   } else {
    scrollOffset += pageSize;
   }
   visibleItems = new Vector();
   int min = Math.min(pageSize, items.size());
   for (i = 0; i < min; i++) {
    addItem((ChatMessage) items.elementAt(scrollOffset + i), true);
   }
  } else {
   selectedIndex = 0;
  }
 }

 /**
  * Empties items itself, not just the window; callers also clear visibleItems and loaded.
  */
 private void clearItems() {
  scrollOffset = 0;
  items.removeAllElements();
  selectedIndex = 0;
 }

 /**
  * Builds the label 第N/M条, where M is the item count and N counts back from the last item. The
  * selected row holds items[scrollOffset + min(M, pageSize) - 1 - selectedIndex], and N is M minus
  * that index. With M = 10, pageSize 4, offset 0 and bottom row 3 selected, N = 10 - 0 - (4 - 3) +
  * 1 = 10.
  */
 private String pageLabel() {
  String label;
  int total;
  if (items != null && (total = items.size()) > 0) {
   label = new StringBuffer("第").append(items.size() - scrollOffset - (Math.min(total, pageSize) - selectedIndex) + 1).append("/").append(total).append("条").toString();
  } else {
   label = "第0/0条";
  }
  return label;
 }

 /**
  * Routes a key press. An open toolbar menu takes it first, then an open context menu, then a
  * showing prompt, so the list only moves when none of these is open. Digit keys 1 and 4 page
  * through the list, and 3 and 6 jump to its end and start. -6, which left soft-key taps also
  * send, builds the toolbar menu, and FIRE builds the context menu. The UP, DOWN, LEFT and RIGHT
  * game actions move the selection or the window, and -7 and -11 leave the screen.
  */
 protected final void handleKey(int keyCode) {
  if (toolbarMenu.isVisible()) {
   toolbarMenu.keyPressed(keyCode);
   return;
  }
  if (contextMenu.isVisible()) {
   contextMenu.keyPressed(keyCode);
   return;
  }
  if (Flags.isPromptShowing()) {
   owner.prompt.handleKey(keyCode);
   return;
  }
  int key = keyCode;
  int gameAction = appExit.getGameAction(key);
  // 49 and 52 are the MIDP codes for the 1 and 4 keys; 51 and 54 below are the 3 and 6 keys.
  if (key == 49) {
   pageDown();
   return;
  }
  if (key == 52) {
   pageUp();
   return;
  }
  int i;
  if (key == 51) {
   selectedIndex = 0;
   // Pins the window at the end of items and selects its top row, which holds the last item; with
   // fewer items than rows, the offset is clamped to 0.
   scrollOffset = items.size() - pageSize;
   if (scrollOffset < 0) {
    scrollOffset = 0;
   }
   visibleItems = new Vector();
   i = Math.min(pageSize, items.size());
   for (int i2 = 0; i2 < i; i2++) {
    addItem((ChatMessage) items.elementAt(scrollOffset + i2), true);
   }
   return;
  }
  if (key == 54) {
   scrollToTop();
   return;
  }
  // The toolbar content depends on the selected row and on the source. Type 0 rows get the
  // per-message actions; a loaded conversation adds the delete entry 405, and every conversation
  // adds entry 85. A loaded group adds export, plus the detail entry if the row has not already
  // added it. The menu is anchored just above the soft-key footer and opens only when it has
  // entries.
  if (key == -6) {
   toolbarMenu.removeAll();
   updateSelection();
   if (selectedItem != null && selectedItem.type == 0) {
    toolbarMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
    if (source instanceof ChatMessage2) {
     toolbarMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 0));
    } else {
     toolbarMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 2));
    }
    toolbarMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
    toolbarMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
   }
   if (source instanceof ChatMessage2) {
    if (loaded) {
     toolbarMenu.add(new MenuItem(UiStrings.getString(36), 405, this, 0));
    }
    toolbarMenu.add(new MenuItem(UiStrings.getString(598), 85, this, 0));
   } else if (source instanceof GroupSession && loaded) {
    if (selectedItem == null || selectedItem.type != 0) {
     toolbarMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
    }
    toolbarMenu.add(new MenuItem(exportLabel, 408, this, 0));
   }
   if (toolbarMenu.getItemCount() > 0) {
    toolbarMenu.setPosition(listRect.x - 5, footerRect.y - toolbarMenu.getHeight());
    toolbarMenu.setVisible(true);
   }
   return;
  }
  // Every key except -7 and -11 keeps the user on this screen; those two fall through to resetView
  // at the end.
  if (key != -7 && key != -11) {
   // FIRE does nothing until messages are loaded. For a group, the context menu always offers the
   // detail and export entries. For a conversation, it offers the per-message actions only on type
   // 0 rows, plus the delete entry.
   if (gameAction == 8) {
    if (loaded) {
     contextMenu.removeAll();
     updateSelection();
     if (source instanceof GroupSession) {
      contextMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
      contextMenu.add(new MenuItem(exportLabel, 408, this, 0));
      contextMenu.setVisible(true);
     } else {
      if (selectedItem.type == 0) {
       contextMenu.add(new MenuItem(UiStrings.getString(228), 403, this, 0));
       if (source instanceof ChatMessage2) {
        contextMenu.add(new MenuItem(UiStrings.getString(34), 406, this, 0));
       }
       contextMenu.add(new MenuItem(UiStrings.getString(229), 225, this, 0));
       contextMenu.add(new MenuItem(UiStrings.getString(227), 2001, this, 0));
      }
      if (source instanceof ChatMessage2) {
       contextMenu.add(new MenuItem(UiStrings.getString(36), 405, this, 0));
      } else if (source instanceof GroupSession) {
       contextMenu.add(new MenuItem(exportLabel, 408, this, 0));
      }
     }
     if (contextMenu.getItemCount() > 0) {
      contextMenu.setVisible(true);
     }
     return;
    }
   } else {
    // UP moves the highlight up one row and, from the top row, shifts the window toward higher
    // item indexes with stepDown. DOWN mirrors this, using stepUp at the bottom row.
    if (gameAction == 1) {
     if (selectedIndex > 0) {
      selectedIndex--;
      return;
     }
     stepDown();
     return;
    }
    if (gameAction == 6) {
     if (selectedIndex < visibleItems.size() - 1) {
      selectedIndex++;
      return;
     }
     stepUp();
     return;
    }
    if (gameAction == 2) {
     pageDown();
     return;
    }
    if (gameAction == 5) {
     pageUp();
    }
   }
   return;
  }
  resetView();
 }

 /**
  * Caches the highlighted row in selectedItem. Whenever the window is not empty, selectedIndex
  * must lie inside visibleItems; an empty window yields null.
  */
 private void updateSelection() {
  if (visibleItems != null && visibleItems.size() > 0) {
   selectedItem = (MessageItem) visibleItems.elementAt(selectedIndex);
  } else {
   selectedItem = null;
  }
 }

 /**
  * The list, title and shadows are repainted only when no popup is open or PopupMenu reports a
  * pending change, so an open menu is drawn over the previous frame rather than triggering a full
  * redraw. Soft keys, menus and the prompt are drawn on every call, and each later one covers the
  * soft-key labels of the one before.
  */
 protected final void drawScreen(Graphics graphics) {
  if (!contextMenu.isVisible() && !toolbarMenu.isVisible() || PopupMenu.isDirty()) {
   graphics.setColor(AppContext.theme.backgroundColor);
   graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
   String shownTitle = StringUtil.unescape(titleText);
   // The title is cut short to leave room for the page label, which is right-aligned 5 pixels from
   // the edge and centred vertically in the 24-pixel header.
   shownTitle = TextUtil.truncateToWidth(shownTitle, bounds.width - font.stringWidth(pageLabel()) - 10, font);
   owner.drawTitle(shownTitle, 0, graphics);
   graphics.setFont(font);
   TextUtil.drawString(pageLabel(), bounds.width - 5, (24 - font.getHeight()) / 2, 24, graphics);
   graphics.setClip(0, 0, bounds.width, bounds.height);
   if (!loaded) {
    graphics.setColor(AppContext.theme.hintColor);
    TextUtil.drawString(emptyHint, listRect.x, listRect.y, 20, graphics);
   } else if (visibleItems.size() != 0) {
    // The highlight sits selectedIndex * rowHeight below the top of the list, matching the row
    // positions used in the loop below.
    GraphicsUtil.drawFramedRect(listRect.x - 2, listRect.y + selectedIndex * rowHeight, listRect.width + 3, rowHeight - 2, AppContext.theme.selectionColor, AppContext.theme.selectionColor, graphics);
    int offsetY = 0;
    int index = 0;
    while (index < pageSize && index <= visibleItems.size() - 1) {
     MessageItem item = (MessageItem) visibleItems.elementAt(index);
     itemRect.set(listRect.x, listRect.y + offsetY, listRect.width, rowHeight - 1);
     item.paint(itemRect.x, itemRect.y, 0, 2, index == selectedIndex, graphics);
     // A state above 3 adds a 16 by 16 icon in the row's bottom-right corner, cut from the
     // sound-status sheet at x 144.
     if (item.state > 3) {
      SpriteDrawer.drawRegion(ImageLoader.load("/soundstatus.png"), itemRect.x + itemRect.width - 1 - 16, itemRect.y + itemRect.height - 2 - 16, 144, 0, 16, 16, 20, graphics);
     }
     offsetY += rowHeight;
     index++;
    }
    // The scroll bar is skipped when the whole list fits, because loadItems then set pageSize
    // equal to the item count. Its position uses the same count-from-the-end number as pageLabel,
    // minus one.
    if (pageSize != items.size()) {
     int size = items.size();
     owner.drawScrollBar(size - scrollOffset - (Math.min(size, pageSize) - selectedIndex), items.size(), bounds.width - AppContext.scrollBarWidth, listRect.y - 5, listRect.height + 5, graphics);
    }
   }
   PopupMenu.clearDirty();
   if (toolbarMenu.isVisible()) {
    GraphicsUtil.fillShadow(graphics, 0, 0, bounds.width, bounds.height - AppContext.softKeyHeight);
   } else if (contextMenu.isVisible()) {
    GraphicsUtil.fillShadow(graphics, 0, 0, bounds.width, listRect.y + selectedIndex * rowHeight);
    GraphicsUtil.fillShadow(graphics, 0, listRect.y + (selectedIndex + 1) * rowHeight, bounds.width, bounds.height - listRect.y - (selectedIndex + 1) * rowHeight - AppContext.softKeyHeight);
    GraphicsUtil.fillShadow(graphics, bounds.width - AppContext.scrollBarWidth, listRect.y + selectedIndex * rowHeight, AppContext.scrollBarWidth, rowHeight);
   }
  }
  // An unloaded group shows no left soft-key label; otherwise the left label is the hint.
  if (!loaded && source instanceof GroupSession) {
   owner.drawSoftKeys(false, "", footerText, graphics);
  } else {
   owner.drawSoftKeys(false, hintText, footerText, graphics);
  }
  int left;
  int top;
  int bottom;
  if (toolbarMenu.isVisible()) {
   toolbarMenu.paint(graphics);
   owner.drawSoftKeys(false, UiStrings.getString(218), UiStrings.getString(238), graphics);
  }
  if (contextMenu.isVisible()) {
   // The context menu is centred horizontally and opens at the selected row.
   left = (appExit.getWidth() - contextMenu.getWidth()) / 2;
   top = listRect.y + selectedIndex * rowHeight;
   bottom = listRect.y + listRect.height;
   int listTop = listRect.y;
   // keep the popup inside the list area
   if (top + contextMenu.getHeight() >= bottom) {
    // If there is room above the row, the menu is moved up so it ends 3 pixels above the bottom of
    // the list; otherwise it is centred in the list height.
    if (top - contextMenu.getHeight() > listTop) {
     top = bottom - contextMenu.getHeight() - 3;
    } else {
     top = listTop + (bottom - listTop - contextMenu.getHeight()) / 2;
    }
   }
   contextMenu.paintAt(left, top, graphics);
   owner.drawSoftKeys(false, UiStrings.getString(218), UiStrings.getString(238), graphics);
  }
  // The prompt is drawn last, above the soft-key footer, and its repaint flag is cleared once it
  // has been painted.
  if (Flags.isPromptShowing()) {
   owner.prompt.paint(bounds.y + bounds.height - AppContext.softKeyHeight, graphics);
   owner.prompt.needsRepaint = false;
   owner.drawSoftKeys(false, owner.prompt.getLeftLabel(), owner.prompt.getRightLabel(), graphics);
  }
 }

 /**
  * Carries out menu commands. 225 shows the decoded content of the selected row in the image
  * viewer, 2001 forwards it, and 406 copies its header and decoded content. 403 opens the action
  * dialog for the selected row with the current source. 405 and 408 ask for confirmation with the
  * matching request id, so that onConfirm knows which history to delete.
  */
 public final void handleCommand(int command) {
  switch(command) {
  case 225:
   updateSelection();
   if (selectedItem != null) {
    ImageViewer.show(owner, TextCodec.decode(selectedItem.content));
   }
   return;
  case 2001:
   updateSelection();
   if (selectedItem != null) {
    owner.forwarder.forward(owner, 0, null, 103, TextCodec.decode(selectedItem.content), DataManager.getAccount());
   }
   return;
  case 400:
   resetView();
   return;
  // 401 and 402 move the selection one row down or up, shifting the window at the edge as the DOWN
  // and UP keys do. They then refresh selectedItem and reopen the action dialog on the new row.
  case 401:
   if (selectedIndex < visibleItems.size() - 1) {
    selectedIndex++;
   } else {
    stepUp();
   }
   updateSelection();
   handleCommand(403);
   return;
  case 402:
   if (selectedIndex > 0) {
    selectedIndex--;
   } else {
    stepDown();
   }
   updateSelection();
   handleCommand(403);
   return;
  case 403:
   ActionDialog dialog = new ActionDialog(owner);
   dialog.show(selectedItem, source);
   return;
  case 405:
   owner.showConfirm(UiStrings.getString(37), UiStrings.getString(0), UiStrings.getString(2), 2, deleteRequestId, this);
   return;
  case 406:
   updateSelection();
   if (selectedItem != null) {
    String quote = new StringBuffer(String.valueOf(selectedItem.getHeader())).append("\n").append(TextCodec.decode(selectedItem.content)).toString();
    ChatScreen2.copyText(quote);
   }
   return;
  case 408:
   owner.showConfirm(confirmTitle, UiStrings.getString(0), UiStrings.getString(2), 2, clearRequestId, this);
   return;
  // 407 leaves this screen and, for a conversation, opens it in the chat screen, unless the screen
  // now showing is already a chat screen.
  case 407:
   if (source instanceof ChatMessage2) {
    ChatMessage2 conversation = (ChatMessage2) source;
    resetView();
    if (!(appExit.getCurrentScreen() instanceof ChatScreen2)) {
     owner.chatScreen.open(conversation);
     return;
    }
   }
   return;
  case 61:
   owner.openProfile(source.getId(), 4);
   return;
  case 209:
   return;
  // 85 opens a page for the source's id with a fixed query string.
  case 85:
   owner.openPage(source.getId(), "g_f=764");
   return;
  case 1010:
   return;
  }
 }

 /**
  * Reads which prompt was answered from its request id before dismissing it. Either branch deletes
  * the stored history, empties the window and items, and sets loaded false so that drawScreen
  * shows the empty hint. Deleting a conversation also closes the chat screen if it is open.
  */
 public final void onConfirm(Object arg) {
  int recordType = owner.prompt.getRequestId();
  owner.prompt.dismiss();
  if (recordType == deleteRequestId) {
   DataManager.deleteChatHistory();
   loaded = false;
   visibleItems.removeAllElements();
   if (owner.chatScreen.isOpen()) {
    owner.chatScreen.close();
   }
   clearItems();
  } else if (recordType == clearRequestId) {
   DataManager.deleteGroupHistory();
   visibleItems.removeAllElements();
   loaded = false;
   clearItems();
  }
 }

 public final void onCancel(Object arg) {
  onConfirm(arg);
 }

 /**
  * Dismisses the prompt only when it belongs to one of this screen's two requests, leaving other
  * prompts alone.
  */
 public final void onDialogClosed(Object arg) {
  int recordType = owner.prompt.getRequestId();
  if (recordType == deleteRequestId) {
   owner.prompt.dismiss();
  } else if (recordType == clearRequestId) {
   owner.prompt.dismiss();
  }
 }

 /**
  * Taps on the soft-key areas become key presses -6 and -7; after that, an open menu takes the
  * press. On the list, the press selects the row under the pointer by dividing the y offset by
  * rowHeight, and stores the previous selection in pressedIndex: with listArea.y 29, rowHeight 83
  * and y 200, it selects row 2. Outside the list, a press scrolls like a drag when there are more
  * messages than rows.
  */
 public final void onPointerPressed(int i, int i1) {
  int index;
  lastY = i1;
  if (owner.getLeftSoftKeyArea().contains(i, i1)) {
   handleKey(-6);
   return;
  }
  if (owner.getRightSoftKeyArea().contains(i, i1)) {
   handleKey(-7);
   return;
  }
  if (toolbarMenu.isVisible()) {
   toolbarMenu.pointerPressed(i, i1);
   return;
  }
  if (contextMenu.isVisible()) {
   touchActive = false;
   contextMenu.pointerPressed(i, i1);
   return;
  }
  if (owner.prompt != null && Flags.isPromptShowing()) {
   return;
  }
  if (listArea.contains(i + 10, i1)) {
   index = (i1 - listArea.y) / rowHeight;
   if (index >= 0 && index < pageSize) {
    pressedIndex = selectedIndex;
    if (selectedIndex != index) {
     selectedIndex = index;
    }
   }
  } else if (items.size() > pageSize) {
   handleDrag(i, i1);
  }
 }

 /**
  * A release on a list row sends the FIRE key code, opening the context menu. This happens only
  * when there was no drag and the row equals pressedIndex, that is, when the row was already
  * selected before the press. The drag flag, lastY and accumulatedDelta are reset on every
  * release.
  */
 public final void onPointerReleased(int i, int i1) {
  int index;
  if (toolbarMenu.isVisible() && !owner.getLeftSoftKeyArea().contains(i, i1)) {
   toolbarMenu.pointerReleased(i, i1);
  } else if (contextMenu.isVisible()) {
   if (!touchActive) {
    contextMenu.pointerReleased(i, i1);
    touchActive = true;
   }
  } else {
   if (!dragged && listArea.contains(i + 10, i1) && (owner.prompt == null || !Flags.isPromptShowing())) {
    index = (i1 - listArea.y) / rowHeight;
    if (index >= 0 && index < pageSize && pressedIndex == index) {
     handleKey(((Canvas) appExit).getKeyCode(8));
    }
   }
  }
  dragged = false;
  lastY = -1;
  accumulatedDelta = 0;
 }

 /**
  * Marks the gesture as a drag so the release is not treated as a tap. It then passes the event to
  * whichever menu is open, or scrolls when there are more messages than rows.
  */
 public final void onPointerDragged(int i, int i1) {
  if (owner.prompt != null && Flags.isPromptShowing()) {
   return;
  }
  dragged = true;
  if (toolbarMenu.isVisible()) {
   toolbarMenu.pointerDragged(i, i1);
   return;
  }
  if (contextMenu.isVisible()) {
   touchActive = false;
   contextMenu.pointerDragged(i, i1);
   return;
  }
  if (items.size() > pageSize) {
   handleDrag(i, i1);
  }
 }

 /**
  * Turns pointer movement into selection changes, ignoring points in the header, in the footer or
  * in the first scroll area. Moves that fit inside the window only change selectedIndex. Larger
  * ones are replayed through handleKey as raw key codes -2 or -1, one call per row.
  */
 private void handleDrag(int i, int i1) {
  dragged = true;
  if (!headerRect.contains(i, i1) && !footerRect.contains(i, i1) && !owner.scrollAreas[0].contains(i, i1)) {
   if (owner.scrollAreas[1].contains(i, i1)) {
    // jump to the position under the pointer on the scroll track
    int i2;
    // The target is the pointer's fraction of the track times the item count; subtracting the
    // current count-from-the-end position gives the step. With 20 items, a 100-pixel track, the
    // pointer 50 pixels down and a current position of 19, the step is 10 - 19 = -9.
    i2 = ((i1 - owner.scrollAreas[1].y) * items.size()) / owner.scrollAreas[1].height;
    i2 -= items.size() - scrollOffset - (Math.min(items.size(), pageSize) - selectedIndex);
    if (selectedIndex + i2 >= 0 && selectedIndex + i2 < visibleItems.size()) {
     selectedIndex += i2;
    } else if (i2 > 0) {
     for (int i3 = 0; i3 < i2; i3++) {
      handleKey(-2);
     }
    } else {
     for (int i3 = 0; i3 < -i2; i3++) {
      handleKey(-1);
     }
    }
    return;
   }
   int i2;
   // Drag distance is scaled the same way: moving up 20 pixels with 50 items over a 100-pixel
   // track gives 10. A step is applied only when it differs from what this drag has already
   // applied, and lastY then moves to the current point.
   i2 = ((lastY - i1) * items.size()) / owner.scrollAreas[1].height;
   if (i2 != 0 && accumulatedDelta != i2) {
    lastY = i1;
    if (selectedIndex + i2 >= 0 && selectedIndex + i2 < visibleItems.size()) {
     selectedIndex += i2;
    } else if (i2 > 0) {
     // Only the part beyond what this drag has already applied is replayed.
     for (int i3 = 0; i3 < Math.abs(i2 - accumulatedDelta); i3++) {
      handleKey(-2);
     }
    } else {
     for (int i3 = 0; i3 < Math.abs(i2 - accumulatedDelta); i3++) {
      handleKey(-1);
     }
    }
    accumulatedDelta = i2;
   }
  }
 }

}
