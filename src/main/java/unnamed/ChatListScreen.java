/*
 * Draws and controls a scrollable contact list on a MIDP Canvas in one of three modes fixed at
 * construction: buddy groups with online counts (0), four fixed groups keyed −4, −5, −6 and −8
 * under a rotating banner (1), or a flat list of GroupMessage entries (2). refresh rebuilds the
 * ListNode tree in items from DataManager and host.recentChats. paint flattens that tree on each
 * frame into rows, listing each group and then the children of expanded groups, using scrollTop,
 * selectedIndex and visibleRows, which the key, pointer and setSelection code keep in range. Keys
 * and taps open four PopupMenus whose entries carry numeric ids; the menu builders set
 * focusedItem, commandAction later acts on that node, and confirmations return through
 * dialogConfirmed. activate must run before a banner can appear, and the rebuild methods are
 * synchronized on the same object as paint, so items is not swapped mid-frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.tencent.kqq2006.stats.StatsReporter;

/**
 * 联系人列表显示类 .
 */
public final class ChatListScreen extends ListScreen
implements DialogListener, InputHandler {

  /**
   * 确认后从最近会话中移除所选项的对话框ID。
   */
  private static int deleteDialogId = Platform.nextDialogId();


  /**
   * 列表上方的留白高度。
   */
  private int listTop = 6;

  /**
   * 两位数字的宽度。
   */
  private static final int badgeWidth = TextUtil.smallFont.stringWidth("99");

  /**
   * Width of "(99)" in the small font; drawChild reserves it at the right of every child row for
   * the count, and drawItem subtracts it twice when sizing the gaps between update badges.
   */
  private static final int badgeParenWidth =
    TextUtil.smallFont.stringWidth("(99)");

  
  /**
   * 列表项间隙
   */
  private static int itemGap = 8;

  /**
   * 分组折叠时的右键文字。
   */
  private final String collapsedText =
    UiStrings.getString(150);

  /**
   * 分组展开时的右键文字。
   */
  private final String expandedText =
    UiStrings.getString(149);

  /**
   * Label of context-menu command 51, offered only for buddies whose user type includes 14 and
   * that are outside the −6 group.
   */
  private final String clearLabel =
    UiStrings.getString(399);


  /**
   * Label of main-menu command 17, which goes to host rather than to this screen.
   */
  private final String renameLabel =
    UiStrings.getString(263);
  
  
  /**
   * Main-menu label for command 1040 on entries that have unread content.
   */
  private final String sendLabel =
    UiStrings.getString(232);

  /**
   * Right soft-key label for GroupSession rows, and main-menu label for command 1040 on a
   * GroupSession without unread content.
   */
  private final String groupLabel =
    UiStrings.getString(384);

  /**
   * 标题。
   */
  private final String titleText;

  /**
   * Right soft-key label shown while a GroupMessage row is selected.
   */
  private final String groupInfoLabel =
    UiStrings.getString(46);

  /**
   * Right soft-key label for ChatMessage2 rows that are not of type 9, and for every child of the
   * −4 group whatever its data.
   */
  private final String friendLabel =
    UiStrings.getString(590);

  /**
   * 列表模式：0 好友，1 其他列表，2 群。
   */
  private final int listMode;

  /**
   * 可见的宽度。
   */
  private int viewWidth;

  /**
   * 可见的高度。
   */
  private int viewHeight;
  
  /**
   * “正在聊天”分组展开了吗？
   */
  public boolean chatGroupOpen = false;

  /**
   * 可见条目数。
   */
  private int visibleRows;

  /**
   * 当前可见顶部条目索引。
   */
  private int scrollTop;

  /**
   * 当前选择的条目索引。
   */
  private int selectedIndex;

  /**
   * 主菜单。
   */
  private PopupMenu mainMenu;

  /**
   * 子菜单。
   */
  private PopupMenu commandMenu;

  /**
   * 上下文菜单。
   */
  private PopupMenu contextMenu;

  /**
   * 选中项上弹出的菜单。
   */
  private PopupMenu popupMenu;

  /**
   * 字体高度。
   */
  private int fontHeight;

  /**
   * 条目高度。
   */
  private int rowHeight;

  /**
   * 每个分组显示的数目。
   */
  private String[] countLabels;

  /**
   * AppContext联结。
   */
  AppContext host;

  /**
   * 隐藏离线好友。
   */
  public boolean hideOffline;

  /**
   * 签名滚动的偏移。
   */
  private int titleScrollOffset;

  /**
   * 签名滚动的计数器。
   */
  private int titleScrollTick;

  /**
   * 正在滚动的签名文本。
   */
  private String titleScrollText;

  /**
   * 顶部横幅占用的高度。
   */
  private int headerOffset;

  /**
   * 横幅图片。
   */
  private Image[] headerImages;

  /**
   * Captions parallel to headerImages, loaded in activate; a null or empty title is replaced with
   * UiStrings entry 447.
   */
  private String[] headerTexts;

  /**
   * Counts paints while the banner rotates; every 50th paint advances headerIndex.
   */
  private int animTick;

  /**
   * Index of the banner on screen into headerImages and headerTexts, and also the DataStore index
   * used for show and click stats and for opening the banner.
   */
  private int headerIndex;

  /**
   * Cleared while the banner itself is selected (selectedIndex −1) and by clearBanner, so the
   * banner stops rotating under the cursor.
   */
  private boolean animating;

  /**
   * 横幅的数目。
   */
  private int  headerCount;

  /**
   * Node the last menu was built for; commandAction and dialogConfirmed act on it, not on whatever
   * row is selected when the command arrives.
   */
  private ListNode focusedItem;

  /**
   * Set when the main menu opens in listMode 2, and consumed once by restoreSelection.
   */
  private ListNode pendingItem;

  /**
   * Tap area of the banner; activate sets it only when a banner image exists at headerIndex.
   */
  private Rect headerBounds;


  /**
   * Tap area of the fully visible rows, set by activate; the pointer handlers turn a y inside it
   * into a visible row by dividing by rowHeight.
   */
  private Rect listBounds;

  /**
   * Set after a release has been passed to popupMenu and cleared by a press or drag on it, so each
   * press yields at most one popup release.
   */
  private boolean pointerDragged;

  /**
   * True from a touch on scroll-bar part 2 or 3 until the next release; while it is set, drags
   * outside the list keep feeding handleScrollBar.
   */
  private boolean sliderActive;

  /**
   * Pixels dragged since the press; negative when dragging upward.
   */
  private int dragDelta;

  /**
   * y of the press that started the current gesture; drag offsets are measured from it.
   */
  private int pressY;

  /**
   * Row offset last applied during this drag; scrollTop is recomputed only when dragDelta /
   * rowHeight changes.
   */
  private int dragRowStart;

  /**
   * scrollTop at press time; drags set scrollTop relative to it instead of accumulating steps.
   */
  private int dragScrollStart;

  /**
   * Flattened row count from the last full paint; drag scrolling uses it rather than getRowCount.
   */
  private int totalRows;

  /**
   * Set by any drag and cleared at the end of each release, so a drag that ends on the list does
   * not activate a row.
   */
  private boolean ignoreNextRelease;
  
  /** 按下并释放按键时选择的项的序号。*/
  private int pressedIndex;
 
  /**
   * Creates the four PopupMenus on host.canvas, so host must already hold its canvas. rowHeight
   * leaves 12 pixels around a small-font line; for example, a 16-pixel font gives 28-pixel rows.
   */
  public ChatListScreen(int label, String title, AppContext host, int listMode) {
    super(label, title);
    UiStrings.getString(708);
    this.titleText = UiStrings.getString(30);
    this.viewWidth = 0;
    this.viewHeight = 0;
    this.visibleRows = 0;
    this.scrollTop = 0;
    this.selectedIndex = 0;
    this.fontHeight = TextUtil.smallFont.getHeight();
    this.rowHeight = this.fontHeight + 12;
    this.hideOffline = false;
    this.titleScrollOffset = 0;
    this.titleScrollTick = 0;
    this.titleScrollText = "";
    this.headerOffset = 0;
    this.headerImages = null;
    this.headerTexts = null;
    this.animTick = 0;
    this.headerIndex = 0;
    this.animating = true;
    this.headerCount = 0;
    this.pendingItem = null;
    this.headerBounds = new Rect();
    this.listBounds = new Rect();
    this.pointerDragged = false;
    this.sliderActive = false;
    this.dragDelta = 0;
    this.pressY = 0;
    this.dragRowStart = 0;
    this.dragScrollStart = 0;
    this.totalRows = 0;
    this.ignoreNextRelease = false;
    this.pressedIndex = 0;
    this.host = host;
    this.mainMenu = new PopupMenu(host.canvas);
    this.commandMenu = new PopupMenu(host.canvas, 1);
    this.contextMenu = new PopupMenu(host.canvas);
    this.popupMenu = new PopupMenu(host.canvas);
    this.listMode = listMode;
  }

  /**
   * 移动当前选择的位置。
   * @param dir 移动的方向。
   */
  public final void moveSelection(int dir) {
    // Clamps only at 0, so a move from the banner index −1 also lands on 0; there is no upper
    // clamp and scrollTop is not adjusted here.
    this.selectedIndex += dir;
    if (this.selectedIndex <= 0) {
      this.selectedIndex = 0;

    }
  }


  /**
   * Runs the banner timer, redraws the rows and the banner only when no menu covers them or the
   * popup layer is dirty, then sets the soft-key labels and places any open menu. It is
   * synchronized on the same object as the rebuild methods, so items cannot be replaced while rows
   * are drawn.
   */
  public final synchronized void paint(Graphics g) {
    if (animating && headerCount > 1  && this.animating) {
      // Ticks only while the banner rotates and more than one banner exists; at 50 ticks per
      // change, the speed depends on how often paint runs.
      this.animTick++;
      if (animTick > Integer.MAX_VALUE) {
        this.animTick = 0;
      }
      // Each change wraps headerIndex to 0 after the last banner and records one show for the new
      // banner; for example, with 3 banners the index moves to 1, 2 and then 0 on ticks 50, 100
      // and 150.
      if (animTick%50 == 0) {
        this.headerIndex++;
        if (this.headerIndex >= headerCount) {
          this.headerIndex = 0;
        }
        // 记录横幅展示
        if (this.headerIndex >= 0 && this.headerIndex < DataStore.getCount(8)) {
          StatsReporter.recordShow(DataStore.getStatKey(8, headerIndex));
          StatsReporter.save();
        }
      }
    }
    // While a menu is open, the full redraw is skipped and the last frame stays under the menu,
    // unless PopupMenu reports the area dirty.
    if (!this.mainMenu.isVisible() && !this.contextMenu.isVisible()
      && !this.popupMenu.isVisible() || PopupMenu.isDirty()) {
      g.setFont(TextUtil.smallFont);
      g.setColor(AppContext.theme.backgroundColor);
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      AppContext.drawHeader(0, 0, this.viewWidth, g);
      int rowIdx = 0;
      int ln = this.items.size();
      // 0 in the first half of each second, 1 in the second half. drawItem and drawChild take it
      // as the blink offset.
      int i = (int) (System.currentTimeMillis() / 500 % 2);
      // totalRows starts at the number of top-level items and gains the children of each expanded
      // group in the loop below.
      this.totalRows = ln;
      // 6 pixels are kept off the bottom. For example, viewHeight 320 and rowHeight 28 give viewH
      // 314 and 11 rows without a banner; (314−308)/2 = 3, which Math.max replaces with the
      // current listTop of at least 6.
      int viewH = this.viewHeight - 6;
      if ((headerImages != null) && (headerImages.length > 0)
        && headerImages[headerIndex] != null && headerTexts != null
        && headerTexts.length > 0 && headerTexts[headerIndex] != null) {
        // The banner takes 72 pixels: with viewH 314 and rowHeight 28, (314−72)/28 = 8 rows, and
        // (242−224)/2 = 9 becomes listTop.
        this.headerOffset = 72;
        this.visibleRows = (viewH - headerOffset) / rowHeight;
        this.listTop = Math.max(
          (viewH - headerOffset - this.visibleRows * rowHeight) / 2, listTop);
      } else {
        this.headerOffset = 0;
        this.visibleRows = viewH / rowHeight;
        this.listTop =
          Math.max((viewH - this.visibleRows * rowHeight) / 2, listTop);
      }
      // rowIdx walks the same flattened order as selectedIndex: each group, then its children only
      // when it is expanded. Rows from scrollTop through scrollTop+visibleRows are drawn, one more
      // than fits, so a partly visible last row is still filled.
      for (int n = 0; n < ln; ++n) {
        ListNode item = (ListNode) this.items.elementAt(n);
        if (rowIdx >= this.scrollTop
          && rowIdx - this.scrollTop < this.visibleRows + 1) {
          this.drawItem(item, (rowIdx == this.selectedIndex), rowIdx - this.scrollTop,
            i, g);
        }
        rowIdx++;
        // chatGroupOpen is derived from the group's title text here, not from its data key.
        if (item.type == 0 && item.expanded) {
          if (item.title.equals("正在聊天")) {
            this.chatGroupOpen = true;
          }
          int ln2 = item.children.size();
          this.totalRows += ln2;
          for (int n2 = 0; n2 < ln2; ++n2) {
            ListNode item2 = (ListNode) item.children.elementAt(n2);
            if (rowIdx >= this.scrollTop
              && rowIdx - this.scrollTop < this.visibleRows + 1) {
              this.drawItem(item2, (rowIdx == this.selectedIndex),
                rowIdx - this.scrollTop, i, g);
            }
            rowIdx++;
          }
        } else {
          if (item.type == 0 && !item.expanded) {
            if (item.title.equals("正在聊天")) {
              this.chatGroupOpen = false;
            }
          }
        }
      }
      // 绘制顶部横幅
      if ((headerImages != null) && (headerImages.length > 0)
        && headerImages[headerIndex] != null && headerTexts != null
        && headerTexts.length > 0 && headerTexts[headerIndex] != null) {
        // The banner is drawn after the rows, so it covers anything beneath it. The image is
        // centered horizontally and within a 64-pixel band that starts 10 pixels down, and
        // selectedIndex −1 tells drawBanner that the banner is selected.
        int bx = (this.canvas.getViewWidth()
          - this.headerImages[this.headerIndex].getWidth()) / 2;
        int by = 10 + (64 - this.headerImages[this.headerIndex].getHeight()) / 2;
        Font font = g.getFont();
        this.host.drawBanner(bx, by, this.selectedIndex == -1,
          this.headerTexts[this.headerIndex], TextUtil.headerFont, 1,
            this.headerImages[this.headerIndex], g);
        // Restores the font that was active before drawBanner, which is given TextUtil.headerFont.
        g.setFont(font);
      }
      // When a banner image exists, the scroll bar starts at its bottom edge (10 + centering
      // offset + image height) and spans the rest of viewHeight; this test checks only the image,
      // not the caption.
      this.host.drawScrollBar(this.selectedIndex, getRowCount(), this.visibleRows,
        this.viewWidth - AppContext.scrollBarWidth,
          (headerImages != null &&
            headerImages.length > 0 &&
              headerImages[this.headerIndex] != null) ?
                10+ (64 - this.headerImages[this.headerIndex].getHeight()) / 2 +
                headerImages[this.headerIndex].getHeight() :
                  0,
          this.viewHeight - ((headerImages != null &&
            headerImages.length > 0 &&
              headerImages[this.headerIndex] != null) ?
                10+ (64 - this.headerImages[this.headerIndex].getHeight()) / 2 +
                headerImages[this.headerIndex].getHeight() :
                  0), g);
      // Cleared after the redraw, so the next paint under an open menu skips the rows again.
      PopupMenu.clearDirty();
      if (this.mainMenu.isVisible() || this.contextMenu.isVisible()) {
        this.setMenuOpen(true);
      } else if (this.popupMenu.isVisible()) {
        // Highlights the selected row beneath the popup at the same y used for drawing it, plus
        // headerOffset and one pixel higher.
        this.setHighlight(new Rect(4,
          this.listTop + (this.selectedIndex - this.scrollTop) * this.rowHeight
            - 1 + this.headerOffset, this.viewWidth - AppContext.scrollBarWidth - 8,
              this.rowHeight));
        this.setMenuOpen(true);
      } else if (!this.contextMenu.isVisible()
        && !this.mainMenu.isVisible() && !this.popupMenu.isVisible()) {
        this.setMenuOpen(false);
      }
    }
    // The ticker is drawn over the bottom 24 pixels after the rows, whether or not the rows were
    // redrawn on this paint.
    if ((this.host.getTickerText() != null) && (this.host.getTickerText().length() > 0)) {
      this.host.drawTicker(this.viewHeight - 24, g);
    }
    // The left label defaults to titleText; each visible menu swaps both labels to strings 218 and
    // 238.
    this.leftLabel = this.titleText;
    if (this.mainMenu.isVisible()) {
      // The main menu sits at the bottom-left and the context menu at the bottom-right of the
      // view.
      this.mainMenu.setPosition(0, this.canvas.getViewHeight() - this.mainMenu.getHeight());
      this.host.frame.showMenu(this.mainMenu);
      this.leftLabel = UiStrings.getString(218);
      this.rightLabel = UiStrings.getString(238);
    } else if (this.contextMenu.isVisible()) {
      this.contextMenu.setPosition(this.canvas.getViewWidth() - this.contextMenu.getWidth(),
        this.canvas.getViewHeight() - this.contextMenu.getHeight());
      this.host.frame.showMenu(this.contextMenu);
      this.leftLabel = UiStrings.getString(218);
      this.rightLabel = UiStrings.getString(238);
    } else if (this.popupMenu.isVisible()) {
      int x = (this.canvas.getViewWidth() - this.popupMenu.getWidth()) / 2;
      int y = this.listTop + (this.selectedIndex - this.scrollTop)
        * this.rowHeight + this.headerOffset;
      int bottom = this.listTop + this.visibleRows * this.rowHeight;
      int top = this.listTop;
      // If the popup would reach the list bottom, it is moved to end at the selected row's bottom
      // when there is room above, and otherwise centered in the list. For example, listTop 6 with
      // 11 rows of 28 gives a bottom of 314; a row at y 258 with an 80-pixel popup is moved to
      // 258+28−80 = 206.
      if ((y + this.popupMenu.getHeight()) >= bottom) {
        if ((y-popupMenu.getHeight()) > top) {
          y = y + this.rowHeight - this.popupMenu.getHeight();
        } else {
          y = top +
            (bottom - top - this.popupMenu.getHeight()) / 2;
        }
      }
      this.popupMenu.setPosition(x, y);
      this.host.frame.showMenu(this.popupMenu);
      this.leftLabel = UiStrings.getString(218);
      this.rightLabel = UiStrings.getString(238);
    } else {
      // When getItem returns null, reading item.type throws inside the try and is caught, so sidx
      // stays 0 and the null branch below sets an empty label.
      ListNode item = this.getItem(this.selectedIndex);
      int sidx = 0;
      try {
        if (item.type == 1)
          sidx = ((Integer) item.parent.data).intValue();
      } catch (final Exception e) {

      }
      if (item == null) {
        this.rightLabel = "";
      } else if (sidx == -1) {
        this.rightLabel = "结束会话";
      } else if (sidx == -4) {
        this.rightLabel = this.friendLabel;
      } else if (item.data instanceof ChatMessage2) {
        if (((ChatMessage2) item.data).getType() == 9) {
          this.rightLabel = "";
        } else {
          this.rightLabel = this.friendLabel;
        }
      } else if (item.data instanceof GroupMessage) {
        this.rightLabel = this.groupInfoLabel;
      } else if (item.data instanceof GroupSession) {
        this.rightLabel = this.groupLabel;
      } else {
        // A group row gets expandedText when expanded and collapsedText when collapsed; rows that
        // match no branch keep the rightLabel from the previous paint.
        if (item.type == 0) {
          if (item.expanded) {
            this.rightLabel = this.expandedText;
          } else {
            this.rightLabel = this.collapsedText;
          }
        }
      }
    }

    // While DataManager reports connecting, the labels become blank and string 2. One open menu is
    // hidden per paint, checked in the order command, main, context; popupMenu is not closed here.
    if (DataManager.isConnecting()) {
      this.leftLabel = "";
      this.rightLabel = UiStrings.getString(2);
      if (this.commandMenu.isVisible()) {
        this.commandMenu.setVisible(false);
      } else if (this.mainMenu.isVisible()) {
        this.mainMenu.setVisible(false);
      } else if (this.contextMenu.isVisible()) {
        this.contextMenu.setVisible(false);
      }
    }
  }

  /**
   * 绘制一个项目。
   * 
   * @param item
   *          要绘制的项目。
   * @param selected
   *          这个项目是否被选中。
   * @param row
   *          项目所在的可见行。
   * @param blink
   *          闪烁偏移。
   * @param g
   */
  private void drawItem(final ListNode item, final boolean selected,
                  final int row, final int blink, final Graphics g) {
    // Type 1 children are indented 16 pixels and type 2 entries are drawn flush; anything else is
    // painted as a group header.
    if (item.type == 1) {
      this.drawChild(item, selected, 16, row, blink, g);
    } else if (item.type == 2) {
      this.drawChild(item, selected, 0, row, blink, g);
    } else {
      // headerOffset is added only in listMode 1, the only mode whose activate loads a banner.
      int y = this.listTop + row * this.rowHeight;
      if (this.listMode == 1) {
        y += this.headerOffset;
      }
      // A collapsed group gets a two-line separator under it; for an expanded group, drawChild
      // draws it under the group's last child instead.
      if (item.type == 0 && !item.expanded) {
        g.setColor(AppContext.theme.separatorColor);
        g.drawLine(4, y + this.rowHeight - 1, this.viewWidth
          - AppContext.scrollBarWidth - 8, y + this.rowHeight - 1);
        g.setColor(AppContext.theme.separatorShadowColor);
        g.drawLine(4, y + this.rowHeight, this.viewWidth
          - AppContext.scrollBarWidth - 8, y + this.rowHeight);
      }
      if (selected) {
        AppContext.drawSelection(4, y, viewWidth
          - AppContext.scrollBarWidth - 8, this.rowHeight, g);
      } // end if
      if (selected) {
        g.setColor(AppContext.theme.selectedTextColor);
      } else {
        g.setColor(AppContext.theme.textColor);
      }
      // 查找第一个有未读消息的子项
      Message unread = null;
      // The cast requires every child's data to be a Message; the scan stops at the first child
      // with unread content.
      int size = item.children.size();
      for (int n = 0; n < size; n++) {
        Message child = (Message) ((ListNode) item.children.elementAt(n)).data;
        if (child.hasUnread()) {
          unread = child;
          break;
        }
      }
      // count stays −1 when the group's data is not an Integer; otherwise it is the key set by the
      // rebuild methods, for example −2 for the message group.
      int count = -1;
      try {
        count = ((Integer) item.data).intValue();
      } catch (final Exception e) {

      }
      // 折叠的分组中有未读消息时标题闪烁
      int offset = blink;
      // The blink offset survives only for a collapsed group that has an unread child and a key
      // other than −1. Because the title and count are drawn only when the offset is 0, such a
      // group's title vanishes every other half-second while its arrow stays.
      if (unread == null) {
        offset = 0;
      } else if (item.expanded) {
        offset = 0;
      } else if (count == -1) {
        offset = 0;
      }
      if (offset == 0) {
        // The title is clipped to leave room for this group's "(online/total)" label, looked up by
        // the group's position among the top-level items.
        int maxw = this.viewWidth - AppContext.scrollBarWidth - 12;
        if (countLabels != null) {
          maxw -= TextUtil.smallFont
            .stringWidth(countLabels[this.items.indexOf(item)]);
        }
        g.setClip(4, y + (this.rowHeight - this.fontHeight) / 2, maxw,
          this.rowHeight);
        TextUtil.drawString(item.title, 26, y + (this.rowHeight - this.fontHeight) / 2, 20,
          g);
        g.setClip(0, 0, this.viewWidth, this.canvas.getViewHeight());
        // The −2 group also shows update icons with the news and game counts after its title,
        // spaced by a gap computed from the remaining width.
        if (count == -2) {
          int textlen = TextUtil.smallFont.stringWidth(item.title);
          // Free width after the margins, a "(7/7)" count, the 26-pixel indent, the title, two
          // 14-pixel icons and two "(99)" widths. For example, 40 pixels left gives a gap of 10,
          // which is clamped to 8; a negative result gives 0.
          int area =
            this.viewWidth - AppContext.scrollBarWidth - 4 - 4
              - g.getFont().stringWidth("(7/7)") - 26 - textlen - 28
              - (badgeParenWidth << 1);
          itemGap = area / 4;
          if (itemGap > 8) {
            itemGap = 8;
          } else if (itemGap < 0) {
            itemGap = 0;
          }
          int ux = 26 + textlen + itemGap;
          if (DataManager.getNewsCount() > 0L) {
            // Icons are 14x14 cells of /update.png: the cell at x 0 for news and the cell at x 14
            // for games.
            SpriteDrawer.drawRegion(ImageLoader
              .getImage("/update.png"), ux, y + (this.rowHeight - 14) / 2, 0, 0, 14,
                14, 20, g);
            ux += 14 + itemGap;
            TextUtil.drawString(DataManager.getNewsCount() + "", ux, y
              + (this.rowHeight - this.fontHeight) / 2, 20, g);
            ux += badgeWidth + itemGap;
          }
          if (DataManager.getGameCount() > 0L) {
            SpriteDrawer.drawRegion(ImageLoader
              .getImage("/update.png"), ux, y + (this.rowHeight - 14) / 2, 14, 0, 14,
                14, 20, g);
            ux += 14 + itemGap;
            TextUtil.drawString(DataManager.getGameCount() + "", ux, y
              + (this.rowHeight - this.fontHeight) / 2, 20, g);
          }
          // countLabels exists only after rebuildBuddyList; otherwise the label is the plain child
          // count, such as "(5)".
          if (this.countLabels != null) {
            TextUtil.drawString(countLabels[this.items.indexOf(item)],
              this.viewWidth - AppContext.scrollBarWidth - 4 - 4 + offset, y
                + (this.rowHeight - this.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, g);
          } else {
            final String count2 = "(" + String.valueOf(item.children.size()) + ")";
            TextUtil.drawString(count2, this.viewWidth - AppContext.scrollBarWidth - 4 - 4 + offset,
            	y + (this.rowHeight - this.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, g);
          }
        } else {
          if (this.countLabels != null) {
            TextUtil.drawString(countLabels[this.items.indexOf(item)],
              this.viewWidth - AppContext.scrollBarWidth - 4 - 4 + offset, y
                + (this.rowHeight - this.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, g);
          } else {
            final String count2 = "(" + String.valueOf(item.children.size()) + ")";
            TextUtil.drawString(count2, this.viewWidth - AppContext.scrollBarWidth - 4 - 4 + offset,
            	y + (this.rowHeight - this.fontHeight) / 2, Graphics.RIGHT | Graphics.TOP, g);
          }
        }
      }
      // 绘制折叠/展开标记
      if (item.type == 0) {
        final boolean expanded = item.expanded;
        // py is the top of a 16-pixel box centered in the row. A collapsed group gets a
        // right-pointing triangle with its tip at x 16, an expanded one a downward triangle with
        // its tip at (14, py+10), each edged in two theme colors.
        final int py = y + (this.rowHeight - 16) / 2;
        if (!expanded) {
          // 向右的三角形。
          final int py22 = py + 8;
          g.setColor(AppContext.theme.arrowFillColor);
          g.fillTriangle(16, py22, 11, py22 - 5, 11, py22 + 5);
          g.setColor(AppContext.theme.arrowEdgeColor);
          g.drawLine(16, py22, 11, py22 - 5);
          g.setColor(AppContext.theme.arrowShadeColor);
          g.drawLine(16, py22, 11, py22 + 5);
        } else {
          // 向下的三角形。
          final int py2 = py + 8 + 2;
          g.setColor(AppContext.theme.arrowFillColor);
          g.fillTriangle(14, py2, 9, py2 - 5, 19, py2 - 5);
          g.setColor(AppContext.theme.arrowEdgeColor);
          g.drawLine(14, py2, 19, py2 - 5);
          g.setColor(AppContext.theme.arrowShadeColor);
          g.drawLine(14, py2, 9, py2 - 5);
        }
      } // end if
    } // end if
  } // end method

  /**
   * 绘制一个子项目。
   * 
   * @param item
   *          要绘制的项目。
   * @param selected
   *          这个项目是否被选中。
   * @param ident
   *          子项目向右缩进的距离。
   * @param row
   *          项目所在的可见行。
   * @param blink
   *          闪烁偏移。
   * @param g
   */
  private void drawChild(final ListNode item, final boolean selected, final int ident,
                  final int row, int blink, final Graphics g) {
    // Uses the same row y as drawItem, so group and child rows line up in one flattened list.
    int y = this.listTop + row * this.rowHeight;
    if (this.listMode == 1) {
      y += this.headerOffset;
    }
    // The separator goes under the last child of an expanded group, except in the last top-level
    // group; this mirrors the one drawItem puts under collapsed groups.
    if (item.type == 1 && item.parent != null && item.parent.expanded) {
      if ((this.items.indexOf(item.parent) != (this.items.size() - 1))
        && (((item.parent.children.size() - 1) == item.parent.children.indexOf(item)))) {
        g.setColor(AppContext.theme.separatorColor);
        g.drawLine(4, y + this.rowHeight - 1, this.viewWidth
          - AppContext.scrollBarWidth - 8, y + this.rowHeight - 1);
        g.setColor(AppContext.theme.separatorShadowColor);
        g.drawLine(4, y + this.rowHeight, this.viewWidth
          - AppContext.scrollBarWidth - 8, y + this.rowHeight);
      }
    }
    if (selected) {
      AppContext.drawSelection(4, y, viewWidth
        - AppContext.scrollBarWidth - 8, this.rowHeight, g);
    } // end if
    // grpType is the parent's key, or 0 when the parent or its data is missing or not an Integer;
    // children of the −1 group never blink.
    int grpType = 0;
    try {
      grpType = ((Integer) item.parent.data).intValue();
    } catch (final Exception e) {

    }
    if (grpType == -1) {
      blink = 0;
    }
    // msgSelected holds the unread flag, not the selection: unread entries shift their avatar and
    // name by the blink offset, 0 or 1 pixel, every half-second.
    final Message msg =  (Message) item.data;
    final boolean msgSelected = msg.hasUnread();
    // In night mode, unselected rows draw their own icons; selected rows, and every row in day
    // mode, go through AppContext.drawAvatar.
    if (AppContext.theme.nightMode && !selected) {
      if ((msg instanceof GroupSession)
        && msg.getIconId() == -1) {
        final GroupSession session = (GroupSession) msg;
        // Session icons with id −1 are looked up under the decimal string of the session's
        // hashCode. On a miss, the image is taken from session.getIcon and handed to putImage with
        // that hash before it is drawn.
        final int key = session.hashCode();
        Image img = ImageLoader.getImage(String.valueOf(key));
        if (img != null) {
          g.drawImage(img, ident + 4 + 11
            + (msgSelected ? blink : 0), y + this.rowHeight / 2
            + (msgSelected ? blink : 0), Graphics.HCENTER
            | Graphics.VCENTER);
        } else {
          img = session.getIcon();
          if (img != null) {
            ImageLoader.putImage(key, img);
            g.drawImage(img, ident + 4 + 11
              + (msgSelected ? blink : 0), y + this.rowHeight / 2
              + (msgSelected ? blink : 0), Graphics.HCENTER
              | Graphics.VCENTER);
          }
        }
      } else {
        // The icon center is the indent plus a 4-pixel margin plus 11 pixels, at mid-row, both
        // moved by the blink offset when unread.
        final int cy = y + this.rowHeight / 2 + (msgSelected ? blink : 0);
        final int cx = ident + 4 + 11 + (msgSelected ? blink : 0);
        int frame = 0;
        int overlay = -1;
        if (msg instanceof GroupSession) {
          IconDrawer.drawIcon(msg.getIconId(), cx, cy,
            Graphics.HCENTER | Graphics.VCENTER, g);
        } else {
          // Frames are 16-pixel cells of /head_night.png: frame 0 for status 0, 10 or 30, frame 1
          // for any other status, frame 2 for a GroupMessage, and frame 0 for other types. Overlay
          // cell 4 marks status 30 and cell 3 marks a GroupMessage in mode 0; for example, status
          // 30 draws cell x 0 and then cell x 64.
          if (msg instanceof ChatMessage2) {
            final short status = ((ChatMessage2) msg).getStatus();
            if (status != 10 && status != 30 && status != 0) {
              frame = 1;
            } else {
              frame = 0;
            }
            if (status == 30) {
              overlay = 4;
            }
          } else if (msg instanceof GroupMessage) {
            frame = 2;
            if (((GroupMessage) msg).getMode() == 0) {
              overlay = 3;
            }
          }
          SpriteDrawer.drawRegion(ImageLoader.getImage("/head_night.png"), cx, cy,
            frame * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER, g);
          if (overlay > 0) {
            SpriteDrawer.drawRegion(ImageLoader.getImage("/head_night.png"), cx, cy,
              overlay * 16, 0, 16, 16, Graphics.HCENTER | Graphics.VCENTER, g);
          }
        }
      }
    } else {
      AppContext
        .drawAvatar(msg, true, ident + 4 + 11 + (msgSelected ? blink : 0), y + this.rowHeight
          / 2 + (msgSelected ? blink : 0),
            Graphics.HCENTER | Graphics.VCENTER, g);
    }
    if (item.data instanceof ChatMessage2) {
      final Image temp = ImageLoader.getImage("/uinlevel.png");
      final ChatMessage2 chat = (ChatMessage2) item.data;
      // Members of the −1 group get only a text color; the status icon and scrolling signature are
      // drawn only for the selected row in other groups.
      if (grpType == -1) {
        if (selected) {
          g.setColor(AppContext.theme.selectedTextColor);
        } else {
          g.setColor(AppContext.theme.textColor);
        } // end if
      } else if (selected) {
        // 在右侧绘制状态图标。
        final int cx = this.viewWidth - AppContext.scrollBarWidth - 8 - 12;
        // The 12-pixel status icon sits 20 pixels left of the scroll bar, moved down by the blink
        // offset when unread.
        final int cy = y + (this.rowHeight - 12) / 2 + (msgSelected ? blink : 0);
        final long status = chat.getFlags();
        boolean statusDrawn = false;
        // At most one icon is drawn, in this priority: badge, flag 0x20 (cell x 24 of
        // /uinlevel.png), flag 0x40 (x 36), then flag 0x80 (x 0) unless the user type includes 14.
        if (chat.hasBadge()) {
          IconDrawer.drawBadge(cx, cy, (int) chat.getBadge(), g);
          statusDrawn = true;
        } else if ((status & 0x20L) != 0L) {
          SpriteDrawer.drawRegion(temp, cx, cy, 24, 0, 12, 12,
            Graphics.LEFT | Graphics.TOP, g);
          statusDrawn = true;
        } else if ((status & 0x40L) != 0L) {
          SpriteDrawer.drawRegion(temp, cx, cy, 36, 0, 12, 12,
            Graphics.LEFT | Graphics.TOP, g);
          statusDrawn = true;
        } else if (!ChatMessage2.hasType(chat.getUserType(), (byte) 14)
          && (status & 0x80L) != 0L) {
          SpriteDrawer.drawRegion(temp, cx, cy, 0, 0, 12, 12,
            Graphics.LEFT | Graphics.TOP, g);
          statusDrawn = true;
        } // end if

        g.setColor(AppContext.theme.selectedTextColor);
        // The signature starts 10 pixels after the name. When a status icon was drawn, both the
        // available width and the clip lose its 12 pixels plus a 4-pixel gap.
        final int ofs = ident + 4 + 24
          + g.getFont().stringWidth(chat.getName()) + 10;
        int avail = this.viewWidth - ofs - AppContext.scrollBarWidth - 8;
        int clipRight = this.viewWidth - AppContext.scrollBarWidth - 8;
        if (statusDrawn) {
          avail = avail - 12 - 4;
          clipRight = clipRight - 12 - 4;
        }
        if (clipRight > 0) {
          g.setClip(0, y, clipRight, this.rowHeight);
          final int ty = y + (this.rowHeight - this.fontHeight) / 2;
          // 签名超过可用宽度时滚动显示。
          final String nick = chat.getSignature();
          // A blank signature resets the scroll state. A signature that differs from
          // titleScrollText is only recorded on this paint and is drawn from the next paint
          // onward.
          if (nick.trim().length() != 0) {
            final int ww =
              g.getFont().stringWidth(
                new StringBuffer(String.valueOf('(')).append(nick).append(')')
                  .toString());
            if (nick.equals(this.titleScrollText)) {
              // The opening parenthesis stays fixed while the signature and closing parenthesis
              // are cut from the front by titleScrollOffset, so the text moves left one character
              // per step.
              TextUtil.drawString(String.valueOf('(')
                + ((String.valueOf(nick) + String.valueOf(')')).substring(this.titleScrollOffset)),
                ofs, ty, 20, g);
              g.setClip(0, 0, avail, this.canvas.getViewHeight());
              // Scrolling advances only when the text is wider than the room, the canvas view
              // width is even, and the counter has not stopped at −1. The first 10 paints only
              // count; from the 11th, each paint drops one more character. When the offset passes
              // length−1, it returns to 0 and the counter goes to −1, stopping until another
              // signature is shown; for example, a 5-character signature steps through offsets 1
              // to 4.
              if (avail < ww && (this.host.canvas.getViewWidth() % 2) == 0
                && this.titleScrollTick >= 0) {
                this.titleScrollTick++;
                if (this.titleScrollTick > 10
                  && (++this.titleScrollOffset) > (nick.length() - 1)) {
                  // 滚动一遍后停止。
                  this.titleScrollOffset = 0;
                  this.titleScrollTick = -1;
                }
              }
            } else {
              this.titleScrollText = nick;
              // 重置滚动位置
              this.titleScrollOffset = 0;
              this.titleScrollTick = 0;
            }
          } else {
            // 重置滚动位置
            this.titleScrollOffset = 0;
            this.titleScrollTick = 0;
          }
          g.setClip(0, 0, this.viewWidth, this.canvas.getViewHeight());
        }
      } // end if
      // Name color: status 0 gets the emphasis color, and other statuses besides 10 and 30 get
      // plain text. For 10 and 30, a badge gives emphasis, flag 4 gives highlight, and anything
      // else gives plain text.
      final short state = chat.getStatus();
      if (state != 10 && state != 30) {
        if (state == 0) {
          if (selected) {
            g.setColor(AppContext.theme.selectedEmphasisColor);
          } else {
            g.setColor(AppContext.theme.emphasisColor);
          }
        } else if (selected) {
          g.setColor(AppContext.theme.selectedTextColor);
        } else {
          g.setColor(AppContext.theme.textColor);
        }
      } else if (chat.hasBadge()) {
        if (selected) {
          g.setColor(AppContext.theme.selectedEmphasisColor);
        } else {
          g.setColor(AppContext.theme.emphasisColor);
        }
      } else if ((chat.getFlags() & 4L) != 0L) {
        if (selected) {
          g.setColor(AppContext.theme.selectedHighlightColor);
        } else {
          g.setColor(AppContext.theme.highlightColor);
        }
      } else if (selected) {
        g.setColor(AppContext.theme.selectedTextColor);
      } else {
        g.setColor(AppContext.theme.textColor);
      }
    } else if (item.data instanceof GroupMessage) {
      final GroupMessage gm = (GroupMessage) item.data;
      // A GroupMessage in state 0 is highlighted; in mode 1 its count is drawn right-aligned as
      // "(n)".
      if (gm.getState() == 0) {
        if (selected) {
          g.setColor(AppContext.theme.selectedHighlightColor);
        } else {
          g.setColor(AppContext.theme.highlightColor);
        }
      } else {
        if (selected) {
          g.setColor(AppContext.theme.selectedTextColor);
        } else {
          g.setColor(AppContext.theme.textColor);
        }
      }
      if (gm.getMode() == 1) {
        TextUtil.drawString("(" + String.valueOf(gm.getCount()) + ")",
          this.viewWidth - AppContext.scrollBarWidth - 4 - 4, y
            + (this.rowHeight - this.fontHeight) / 2,
              Graphics.RIGHT | Graphics.TOP, g);
      }
    } else if (item.data instanceof GroupSession) {
      if (selected) {
        g.setColor(AppContext.theme.selectedTextColor);
      } else {
        g.setColor(AppContext.theme.textColor);
      }
    } // end if
    String name = msg.getName();
    // The entry with id 9903 drops any text from "[0]" onward and gets the current game count
    // appended in brackets; id 9902 gets the news count appended.
    if (msg.getId() == 9903L) {
      int dis = name.indexOf("[0]");
      if (dis != -1) {
        name = name.substring(0, dis);
      }
      name = name + '[' + DataManager.getGameCount() + ']';
    }
    if (msg.getId() == 9902L) {
      name = name + '[' + DataManager.getNewsCount() + ']';
    }
    // Saves the clip width and narrows the clip to stop badgeParenWidth short of the right margin
    // for the name. Afterwards it restores the saved width while keeping the current clip origin
    // and height.
    final int cavimawi = g.getClipWidth();
    final int right = viewWidth
      - AppContext.scrollBarWidth - 8 - badgeParenWidth;
    g.setClip(g.getClipX(), g.getClipY(), right, g
        .getClipHeight());
    final int tx = ident + 4 + 24 + (msgSelected ? blink : 0);
    // Removes CR-LF pairs and then lone LFs, so a multi-line name becomes one line before
    // fitToWidth shortens it to the space between tx and right.
    final String preTemp = StringUtil.replace(StringUtil.replace(name, 0,
    		"\r\n", ""), 0, "\n", "");
    TextUtil.drawString(TextUtil.fitToWidth(preTemp, right - tx, g.getFont()),
      tx, y + (this.rowHeight - this.fontHeight)
	    	/ 2 + (msgSelected ? blink : 0), 20, g);
    g.setClip(g.getClipX(), g.getClipY(), cavimawi, g.getClipHeight());
    // Leaves the small font set for whatever draws next.
    g.setFont(TextUtil.smallFont);
  }

  /**
   * 处理按键按下事件。
   * 
   * @param code
   *          按下的按键码。
   */
  public final void keyPressed(final int code) {
    // While connecting, every key is swallowed; only −7 reaches host.cancel.
    if (DataManager.isConnecting()) {
      if (code == -7) {
        this.host.cancel();
      }
      return;
    } else if (commandMenu.isVisible()) {
      // Open menus take all keys, the command submenu first because it is opened on top of the
      // main menu.
      commandMenu.keyPressed(code);
      return;
    } else if (mainMenu.isVisible()) {
      mainMenu.keyPressed(code);
      return;
    } else if (contextMenu.isVisible()) {
      contextMenu.keyPressed(code);
      return;
    } else if (popupMenu.isVisible()) {
      popupMenu.keyPressed(code);
      return;
    }
    // '*' reports the state before the toggle further below: when the canvas state is non-zero, a
    // toast chosen by hideOffline is shown; otherwise host.onKey gets the code and the current
    // flag.
    if (code == '*') {
    	String disp;
    	if(hideOffline) {
      disp = UiStrings.getString(697);
    	} else {
    		 disp = UiStrings.getString(698);
    	}
      if (this.host.canvas.getState() != 0) {
        this.host.showToast(disp, 3000L);
      } else {
        this.host.onKey(code, hideOffline);
      }
    } else if (code != '#') {
      // Every key except '*' and '#' is forwarded to host.onKey before local handling; '#' reports
      // later with the group's previous expansion state.
      this.host.onKey(code, false);
    }
    // Left soft key (−6) rebuilds the main menu for the selected row. Six fixed entries are added
    // first, and later entries are inserted at fixed positions, so the order of the inserts below
    // decides the final layout.
    if (code == -6) {
      this.focusedItem = this.getItem(this.selectedIndex);
      this.mainMenu.clear();
      this.mainMenu.add(new MenuItem(UiStrings
        .getString(145), 11, this, 1));
      this.mainMenu.add(new MenuItem(UiStrings
        .getString(97), 13, this, 1));
      this.mainMenu
        .add(new MenuItem(UiStrings.getString(146), 14,
          this, 1));
      this.mainMenu
        .add(new MenuItem(UiStrings.getString(147), 15,
          this.host, 0));
      this.mainMenu.add(new MenuItem(UiStrings
        .getString(148), 16, this, 1));
      this.mainMenu.add(new MenuItem(this.renameLabel, 17, this.host, 0));
      // With nothing selected, listMode 2 offers commands 100, 103 and 102; the other modes offer
      // 9, 11 and 12.
      if (this.focusedItem == null) {
        if (listMode == 2) {
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(152), 100, this, 2), 0);
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(44), 103, this, 2), 2);
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(45), 102, this, 2), 3);
        } else {
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(199), 9, this, 2), 0);
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(670), 11, this, 3), 2);
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(401), 12, this, 2), 3);
        }
      } else if (this.focusedItem.type == 0) {
        // Group rows get 18 or 19 to change expansion, followed by 1039 and 12.
        if (this.focusedItem.expanded) {
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(674), 19, this, 0), 0);
        } else {
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(673), 18, this, 0), 0);
        }
        this.mainMenu.insert(new MenuItem(UiStrings
          .getString(670), 1039, this, 1), 2);
        this.mainMenu.insert(new MenuItem(UiStrings
          .getString(401), 12, this, 1), 3);
      } else {
        // Child rows get 1039 at position 1 before the type-specific entries; typeMsg stays −100
        // when the parent key cannot be read.
        this.mainMenu.insert(new MenuItem(UiStrings.getString(670), 1039, this, 1), 1);
        int typeMsg = -100;
        if (this.focusedItem.parent != null) {
          try {
            typeMsg = 
              ((Integer) this.focusedItem.parent.data).intValue();
          } catch (final Exception e) {

          }
        }
        // In the −1 group, a ChatMessage2 with unread content gets 1040 with the send label at the
        // top; otherwise it gets 9.
        if (typeMsg == -1
          && (this.focusedItem.data instanceof ChatMessage2)) {
          final Message msg = (Message) focusedItem.data;
          if (msg.hasUnread()) {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(232), 1040, this, 0),0);
          } else {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(199), 9, this, 1), 0);
          }
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(401), 12, this, 2), 3);
        } else if (this.focusedItem.data instanceof ChatMessage2) {
          final Message msg = (Message) focusedItem.data;
          // Type 3 or 4 buddies get 9 with fourth argument 3. Others get 1040 with sendLabel when
          // unread and 9 otherwise. Command 12 gets fourth argument 2 for types 9, 3 and 10, and 1
          // for the rest.
          final short userState = msg.getType();
          if (userState == 4) {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(199), 9, this, 3), 0);
          } else if (userState == 3) {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(199), 9, this, 3), 0);
          } else {
            if (msg.hasUnread()) {
              this.mainMenu.insert(new MenuItem(sendLabel,
              		1040, this, 0),0);
            } else {
              this.mainMenu.insert(new MenuItem(UiStrings
                .getString(199), 9, this, 1), 0);
            }
          }
          if (userState == 9
        		  || userState == 3
        		  || userState == 10) {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(401), 12, this, 2), 3);
          } else {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(401), 12, this, 1), 3);
          }
        } else if (this.focusedItem.data instanceof GroupSession) {
          final GroupSession session =
            (GroupSession) this.focusedItem.data;
          // A GroupSession gets 1040 labeled groupLabel when it has no unread content, and
          // sendLabel when it does.
          if (!session.hasUnread()) {
            this.mainMenu.insert(new MenuItem(groupLabel, 1040,
              this, 0),0);
          } else {
            this.mainMenu.insert(new MenuItem(sendLabel, 1040, this,
              0),0);
          }
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(401), 12, this, 2), 3);
        } else if (this.focusedItem.data instanceof GroupMessage) {
          // GroupMessage rows lose 1039 and get 100 or 101 depending on their mode, plus 103 and
          // 102.
          this.mainMenu.remove(1039);
          final GroupMessage gm =
            (GroupMessage) this.focusedItem.data;
          if (gm.getMode() == 0) {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(152), 100, this, 0), 0);
          } else {
            this.mainMenu.insert(new MenuItem(UiStrings
              .getString(153), 101, this, 0), 0);
          } // end if
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(44), 103, this, 0), 2);
          this.mainMenu.insert(new MenuItem(UiStrings
            .getString(45), 102, this, 0), 3);
        }
      }
      // In listMode 2 the focused node is remembered, so restoreSelection can select it again
      // after the list is rebuilt.
      if (this.listMode == 2) {
        if (this.focusedItem != null) {
          this.pendingItem = this.focusedItem;
        }
      }
      this.mainMenu.setVisible(true);
    } else if (code == -7) {
          // Right soft key (−7) on a child row acts on its group key. −1 removes the entry from
          // recent chats at once; −4 rows and buddies not of type 9 open the context menu; a
          // GroupSession runs 1040; a GroupMessage opens the group. On a group row it changes
          // expansion through command 19.
          ListNode node = getItem(this.selectedIndex);
     
          if (node != null && (node.type == 1 || node.type == 2)) {
            int type = 0;
            try {
              type = ((Integer) node.parent.data).intValue();
            } catch (final Exception e) {
            }
            if (type == -1) {
              this.host.recentChats.remove((Message)node.data);
            } else if (type == -4) {
              buildContextMenu();
              this.contextMenu.setVisible(true);
            } else if (node.data instanceof ChatMessage2) {
                if (((ChatMessage2) node.data).getType() != 9) {
                  this.buildContextMenu();
                  this.contextMenu.setVisible(true);

                }

            } else if (node.data instanceof GroupSession) {
              this.focusedItem = this.getItem(this.selectedIndex);
              this.commandAction(1040);
            } else if (node.data instanceof GroupMessage) {
              GroupMessage msg = (GroupMessage) node.data;
              this.host.openGroup(msg);
            }
          } else if (node != null && node.type == 0) {
            this.focusedItem = node;
            this.commandAction(19);
          }

    } else if (code == '5') {
      if (this.host.onSelectKey()) {
        return;
      }
    } else if (code == '7') {
      this.canvas.previousPage();
    } else if (code == '9') {
      this.canvas.nextPage();
    } else if (code == '1') {
      // Paging clamps to the ends; for example, with visibleRows 11, '1' from row 3 gives 0 and
      // '4' from row 25 of 30 gives 29. setSelection then scrolls.
      this.selectedIndex -= this.visibleRows;
      if (this.selectedIndex < 0) {
        this.selectedIndex = 0;
      }
      setSelection(this.selectedIndex);
    } else if (code == '4') {
      this.selectedIndex += this.visibleRows;
      int len = this.getRowCount();
      if (this.selectedIndex > len - 1) {
        this.selectedIndex = len - 1;
      }
      setSelection(this.selectedIndex);
    } else if (code == '2') {
      // '2' jumps to DataManager's pending contact; selectNode expands its group when needed.
      final Message msg = DataManager.getPendingContact();
      ListNode node;
      if (msg != null && msg instanceof Message
        && (node = this.findNode(msg, false)) != null) {
        this.selectNode(node);
      }
    } else if (code == '3') {
      setSelection(0);
    } else if (code == '6') {
      setSelection(getRowCount() - 1);
    } else if (code == '#') {
      // '#' changes the expansion of the selected group, or of the parent of a selected child, and
      // moves the selection to that group. scrollTop is then pulled back so the window does not
      // run past the last row; expand holds the state before the change.
      boolean expand = false;
      ListNode node = this.getItem(this.selectedIndex);
      if (node != null) {
        if (node.type == 0) {
          expand = node.expanded;
          node.expanded = !node.expanded;
        } else if (node.type == 1) {
          expand = node.parent.expanded;
          node.parent.expanded = !node.parent.expanded;
          selectNode(node.parent);
        } // end if
        int len = this.getRowCount();
        if (this.scrollTop >= 0 && this.scrollTop < len) {
          // For example, 15 rows, 11 visible and scrollTop 10 after a collapse: 15−10 < 11, so
          // scrollTop becomes 4.
          if (len - this.scrollTop < this.visibleRows) {
            this.scrollTop = Math.max(len - this.visibleRows, 0);
          }
        } // end if
      } // end if
      this.host.onKey(code, expand);
    } else if (code == '*') {
      // '*' reaches this branch as well, after the toast or onKey call above, and flips
      // hideOffline, which rebuilds the list and selects row 0.
      this.setHideOffline(!this.hideOffline);
    } else {
      // Other keys are interpreted through the canvas's game-action mapping.
      final int gameAction = this.host.canvas.getGameAction(code);
      switch (gameAction) {
        case Canvas.UP:
          // Moving up from row 0 enters the banner (−1) only when banners exist; scrollTop follows
          // one row at a time.
          if (this.selectedIndex > 0) {
            this.selectedIndex--;
            if (this.selectedIndex < this.scrollTop) {
              this.scrollTop--;
            }
          } else if ((this.selectedIndex == 0) && (this.headerCount > 0)) {
            this.selectedIndex = -1;
          }
          if (this.selectedIndex == -1) {
            this.animating = false;
          } else {
            this.animating = true;
          }
          break;

        case Canvas.DOWN:
          // From the banner, down returns to row 0 without touching scrollTop; elsewhere it stops
          // at the last row.
          if ((this.headerCount > 0) && (this.selectedIndex == -1)) {
            this.selectedIndex = 0;
          } else if (this.selectedIndex < this.getRowCount() - 1) {
            this.selectedIndex++;
            if (this.selectedIndex > this.scrollTop + this.visibleRows - 1) {
              this.scrollTop++;
            }
          }
          if (this.selectedIndex == -1) {
            this.animating = false;
          } else {
            this.animating = true;
          }
          break;

        case Canvas.FIRE:
          // FIRE on the banner opens DataStore entry 8 at headerIndex and records a click for it.
          if (this.selectedIndex == -1) {
            // 选中的是顶部横幅。
            if ((this.selectedIndex == -1)
              && (this.headerIndex >= 0 && this.headerIndex < DataStore.getCount(8))) {
              DataStore.open(8, this.headerIndex);
              StatsReporter.recordClick(DataStore.getStatKey(8, headerIndex));
              StatsReporter.save();
            }
            return;
          }
          final ListNode node = this.getItem(this.selectedIndex);
          if (node != null) {
            if (node.type == 0) {
              this.focusedItem = this.getItem(this.selectedIndex);
              this.commandAction(19);
            } else if (node.type == 1 || node.type == 2) {
              // type stays −100 without a parent. −1 opens the recent chat, −7 shows details
              // through 45, and children of −6 are not acted on.
              int type = -100;
              if (node.parent != null) {
                try {
                  type = ((Integer) node.parent.data).intValue();
                } catch (final Exception e) {
                }
              }
              if (type == -1) {
                this.host.recentChats.open((Message)node.data);
                return;
              } else if (type == -7) {
                this.focusedItem = this.getItem(this.selectedIndex);
                this.commandAction(45);
                return;
              } else if (type != -6) {
                if (node.data instanceof ChatMessage2) {
                  ChatMessage2 chat = (ChatMessage2) node.data;
                  // A buddy with status 0 and nothing unread gets a popup with 1003 and 1040
                  // instead of opening; every other buddy opens directly.
                  if (chat.getStatus() == 0) {
                    if(chat.hasUnread()) {
                      this.openChat(chat);
                    } else {
                      // 弹出选项菜单。
                      this.focusedItem = this.getItem(this.selectedIndex);
                      if (this.focusedItem != null) {
                        this.popupMenu.clear();
                        if ((this.focusedItem.data instanceof ChatMessage2)) {
                          final ChatMessage2 msg = (ChatMessage2) this.focusedItem.data;
                          if (msg.getStatus() == 0) {
                            this.popupMenu.add(new MenuItem(UiStrings.getString(223),
                              1003, this, 0));
                            this.popupMenu.add(new MenuItem(UiStrings
                              .getString(671), 1040, this, 0));
                          }
                        }
                        this.popupMenu.setVisible(true);
                      }
                    }
                  } else {
                    this.openChat(chat);
                  }
                } else if (node.data instanceof GroupMessage) {
                  this.host.recentChats
                    .open((Message) node.data);

                } else if (node.data instanceof GroupSession) {
                  this.focusedItem = this.getItem(this.selectedIndex);
                  this.commandAction(1040);

                } // end if

              } // end if
            } // end if
          }
          break;

        default:
          break;
      }
    }
  }

  /**
   * 打开与该好友的对话。
   * 
   * @param msg
   *          要打开对话的好友。
   */
  private void openChat(ChatMessage2 msg) {
           // Type 9 entries open in chatManager directly: mode 1 with the pending message's text
           // when one exists, otherwise mode 0 with empty text after the panel is shown. Other
           // types use mode 1 for a pending message and recentChats.open otherwise.
           if (msg.getType() == 9) {
            int tempo = msg.getChatMode();
            ChatMessage cm = msg.getPendingMessage();
            if (cm != null) {
              this.host.chatManager.openChat(1, msg, msg.getChatMode(),
                cm.getText());
            } else {
              host.chatManager.panel.setVisible(true);
              this.host.chatManager.openChat(0, msg, tempo, "");
            }
          } else {
            ChatMessage cm = msg.getPendingMessage();
            if (cm != null) {
              this.host.chatManager.openChat(1, msg, msg.getChatMode(), cm
                .getText());
            } else {
              this.host.recentChats.open(msg);
            }
          } 
         
  }

  /**
   * 查找并选中项目，必要时展开所在分组。
   * 
   * @param item
   *          要查找的项目。
   * @return 如果找到了就返回true
   */
  public final boolean selectNode(final ListNode item) {
    // Counts flattened rows while walking the groups. A top-level match selects that row; a match
    // among a group's children expands the group and selects its row plus the child's position.
    // For example, with A collapsed (3 children), B expanded (2) and C, child 1 of C gives 1 for
    // A, 2+2 for B, 5 at C, plus 1 = row 6.
    boolean ok = false;
    int idx = 0;
    int sz = this.items.size();
    for (int n = 0; n < sz; n++) {
      ListNode temp = (ListNode) this.items.elementAt(n);
      if (temp.equals(item)) {
        ok = true;
        break;
      }
      idx++;
      if (temp.type == 0) {
        int wrkidx = temp.children.indexOf(item);
        if (wrkidx != -1) {
          temp.expanded = true;
          idx += wrkidx;
          ok = true;
          break;
        }
        if (temp.expanded) {
          idx += temp.children.size();
        }
      }
    }
    if (ok) {
      setSelection(idx);
      return true;
    } else {
      return false;
    }
  }

  /**
   * 选择到。
   * 
   * @param index
   *          列表中的项目索引。
   */
  private void setSelection(int index) {
    // For an empty list, len−1 is −1, so any index is clamped to −1.
    int len = this.getRowCount();
    // -1 表示选中顶部横幅。
    if (index < -1) {
      index = -1;
    }
    if (index > (len - 1)) {
      index = len - 1;
    }
    this.selectedIndex = index;
    // When the selection is outside the window, the window starts at it where possible; for
    // example, 30 rows with 11 visible and selection 25 give scrollTop min(25, 19) = 19. Lists no
    // longer than the window stay at 0.
    if (this.selectedIndex < this.scrollTop || this.selectedIndex > this.scrollTop + this.visibleRows - 1) {
      if (getRowCount() <= this.visibleRows) {
        this.scrollTop = 0;
      } else {
        this.scrollTop = Math.min(Math.max(this.selectedIndex, 0), (len - this.visibleRows));
      }
    }
    // Banner rotation pauses while the banner is selected.
    if (this.selectedIndex == -1) {
      this.animating = false;
    } else {
      this.animating = true;
    }
  }

  /**
   * Lays out for the current canvas, then restarts at row 0 scrolled to the top.
   */
  protected final void attach(final ParentScreen parent) {
    super.attach(parent);
    this.layout();
    this.scrollTop = 0;
    this.selectedIndex = 0;
  }

  /**
   * 根据画布大小重新计算布局。
   */
  public final void layout() {
    // Uses the whole height with no banner band; paint and activate redo this with headerOffset
    // when a banner is shown. setSelection is reapplied only for selections past row 0, to bring
    // them back into the resized window.
    this.viewWidth = this.canvas.getViewWidth();
    this.viewHeight = this.canvas.getViewHeight();
    final int viewH = this.viewHeight - 6;
    this.visibleRows = viewH / this.rowHeight;
    this.listTop =
      Math.max((viewH - this.visibleRows * this.rowHeight) / 2, this.listTop);
    if (this.selectedIndex > 0) {
      this.setSelection(this.selectedIndex);
    }
  }

  /**
   * Drops the banner data, so paint lays out without the 72-pixel band; headerBounds keeps its
   * last rectangle.
   */
  public final void clearBanner() {
    this.animating = false;
    this.headerImages = null;
    this.headerTexts = null;
    this.headerCount = 0;
  }

  /**
   * 显示列表时调用。
   */
  public final void activate() {
    // Each activation hides the context menu. Mode 0 counts a list view in the stats; mode 1
    // reloads the banners and resets the layout and selection.
    super.activate();

    if (this.contextMenu != null) {
      this.contextMenu.setVisible(false);
    }
    if (this.listMode == 0) {
      StatsReporter.listViews++;
      StatsReporter.save();
    } else if (this.listMode == 1) {
      // 读取横幅数据。
      this.refreshGroup(-8);
      // Banner data is read after the -8 group is refreshed. headerIndex is reset to 0 when it is
      // not below the new headerCount.
      headerCount = DataStore.getCount(8);
      if (headerIndex >= headerCount) {
        headerIndex = 0;
      }
      // The arrays are sized to the count, so with zero banners they are empty and paint's length
      // check skips the banner.
      headerImages = new Image[this.headerCount];
      headerTexts = new String[this.headerCount];
      for (int i = 0; i < headerCount; i++) {
        headerImages[i] = DataStore.getImage(8, i);
        String name = DataStore.getTitle(8, i);
        if (name == null || name.length() <= 0) {
          name = UiStrings.getString(447);
        }
        headerTexts[i] = name;
      }
      viewHeight = this.canvas.getViewHeight();
      int viewH = this.viewHeight - 6;
      // Banner layout depends on the image at headerIndex only; when it is missing, layout runs as
      // if there were no banner and rotation stops.
      if ((headerCount > 0)
        && (headerImages[headerIndex] != null)) {
        headerOffset =
          72;
        this.visibleRows = (viewH - headerOffset) / this.rowHeight;
        this.listTop =
          Math.max((viewH - headerOffset - visibleRows * this.rowHeight) / 2,
            listTop);
        if (headerIndex >= 0 && headerIndex < headerCount) {
          StatsReporter.recordShow(DataStore.getStatKey(8, headerIndex));
          StatsReporter.save();
        } // end if
        // headerBounds is placed at y 51 with the image width and the 64-pixel band height;
        // listBounds below uses the same 51-pixel base.
        this.headerBounds.set(4,
          51,
          headerImages[headerIndex].getWidth(), 64);
        animating = true;
      } else {
        this.headerOffset = 0; 
        this.visibleRows = viewH / this.rowHeight;
        this.listTop =
          Math.max((viewH - this.visibleRows * this.rowHeight) / 2, listTop);
        this.animating = false;
      } // end if
      this.selectedIndex = 0;
      this.scrollTop = 0;
      this.listBounds.x = 4;
      // listBounds.y is 51 plus listTop plus the banner height, and its width stops 24 pixels
      // short of the scroll bar. Its height is exactly visibleRows rows, so taps on the partial
      // last row fall outside it.
      this.listBounds.y = this.listTop + 51 + headerOffset;
      this.listBounds.width =
        this.viewWidth - AppContext.scrollBarWidth - 4
          - 20;
      this.listBounds.height = this.visibleRows * this.rowHeight;
    } // end if
    if (this.listMode != 1) {
      this.listBounds.x = 4;
      this.listBounds.y =
        this.listTop + 51;
      this.listBounds.width =
        this.viewWidth - AppContext.scrollBarWidth - 4
          - 20;
      this.listBounds.height = this.visibleRows * this.rowHeight;
    } // end if
  }

  /**
   * 重建群列表。
   */
  private synchronized void rebuildGroupList() {
    // 把 getMode() 为 1 的群排在前面。
    Vector cmList = DataManager.getGroupMessages();
    // Stable partition in place: idx marks the next unchecked item; a mode-1 group advances it and
    // any other group is moved to the end. The loop runs size times, so each item is checked once;
    // for example, modes [0,1,0,1] for a, b, c, d end as b, d, a, c.
    int idx = 0;
    GroupMessage gm;
    for (int n = 0; n < cmList.size(); n++) {
      gm = (GroupMessage) cmList.elementAt(idx);
      if (gm.getMode() == 1) {
        idx++;
      } else {
        cmList.removeElementAt(idx);
        cmList.addElement(gm);
      }
    }
    // Builds one node per group with createItem and replaces items as a whole; setSelection then
    // clamps the old selection to the new length.
    Vector sList = new Vector();
    for (int n = 0; n < cmList.size(); n++) {
      gm = (GroupMessage) cmList.elementAt(n);
      ListNode node =
        ListNode
          .createItem(gm.getName(), null, gm);
      sList.addElement(node);
    }
    this.items = sList;
    this.setSelection(this.selectedIndex);
  }

  /**
   * 重建好友列表。
   */
  private synchronized void rebuildBuddyList() {
    // 构造列表内容。
    ListNode sMessage =
      ListNode.createGroup(UiStrings.getString(400),
        null, new Integer(-2));
    // Top-level order is message group (−2), recent chats (−1, only when host.recentChats is not
    // empty), default friends (0), then custom groups in DataManager order when they have a name
    // and host.showGroups is set. total and online are parallel to this order, and so is
    // countLabels.
    ListNode sGroup =
      ListNode.createGroup("正在聊天", null,
        new Integer(-1));
    ListNode sFriends =
      ListNode.createGroup(UiStrings.getString(144),
        null, new Integer(0));
    Vector aFriends = new Vector();
    aFriends.addElement(sMessage);
    if (host.recentChats.size() > 0) {
      aFriends.addElement(sGroup);
    }
    aFriends.addElement(sFriends);

    // 自定义分组。
    int[] ids = DataManager.getGroupIds();
    if (ids != null) {
      for (int n = 0; n < ids.length; ++n) {
        String name = DataManager.getGroupName(ids[n]);
        if (name != null && host.showGroups) {
          aFriends.addElement(ListNode.createGroup(name, null,
            new Integer(ids[n])));
        }
      }
    }

    // 各分组的总数和在线数。
    int[] total = new int[aFriends.size()];
    int[] online = new int[aFriends.size()];

    // 会话。
    Vector cm = DataManager.getSessions();
    // Only GroupSession entries go under the message group, and each is counted as online.
    for (int n = 0; n < cm.size(); ++n) {
      Message msg = (Message) cm.elementAt(n);
      if (msg instanceof GroupSession) {
        ListNode node =
          ListNode.createChild(null, null, cm.elementAt(n), sMessage);
        sMessage.children.addElement(node);
        total[0]++;
        online[0]++;
      }
    }

    // 好友
    Vector buddies = DataManager.getBuddies();
    for (int n = 0; n < buddies.size(); ++n) {
      ChatMessage2 sFriend = (ChatMessage2) buddies.elementAt(n);
      // 查找所属分组
      boolean found = false;
      // The search starts at 1, so the message group is skipped; the first group whose key equals
      // the buddy's group id takes it. Status 20 counts as offline: it still adds to total but is
      // left out of the children when hideOffline is set.
      for (int k = 1; k < aFriends.size(); ++k) {
        ListNode grp = (ListNode) aFriends.elementAt(k);
        if (((Integer) grp.data).intValue() == sFriend.getGroupId()) {
          found = true;
          total[k]++;
          if (sFriend.getStatus() != 20) {
            online[k]++;
            grp.children.addElement(ListNode.createChild(sFriend
              .getName(), null, sFriend, grp));
          } else {
            if (!hideOffline) {
              grp.children.addElement(ListNode.createChild(sFriend
                .getName(), null, sFriend, grp));
            }
          }
          break;
        }
      }
      // 找不到分组时放入默认分组。
      if (!found) {
        // Buddies with no matching group go to the default group, whose index is looked up because
        // the recent group may come before it.
        int def = aFriends.indexOf(sFriends);
        if (sFriend.getStatus() != 20 || !hideOffline) {
          sFriends.children.addElement(ListNode.createChild(sFriend
            .getName(), null, sFriend, sFriends));
        }
        total[def]++;
        if (sFriend.getStatus() != 20) {
          online[def]++;
        }
      }
    }
    // Labels read "(online/total)"; for example, three buddies with one at status 20 give "(2/3)".
    this.countLabels = new String[total.length];
    for (int n = 0; n < total.length; ++n) {
      StringBuffer sb = new StringBuffer();
      sb.append("(");
      sb.append(online[n]);
      sb.append("/");
      sb.append(total[n]);
      sb.append(")");
      this.countLabels[n] = sb.toString();
    }

    // These two start collapsed unless an old group with the same key is found below.
    sMessage.expanded = false;
    sFriends.expanded = false;

    // 保留原有分组的展开状态。
    int hack = 0;
    // Expansion is copied from the old items by key. Each search starts at the last matched
    // position, so groups are expected in the same relative order as before; the old items are
    // cast to Integer keys, as this mode builds them.
    for (int n = 0; n < aFriends.size(); ++n) {
      ListNode target = (ListNode) aFriends.elementAt(n);
      int key = ((Integer) target.data).intValue();
      for (int k = hack; k < this.items.size(); ++k) {
        ListNode node = (ListNode) this.items.elementAt(k);
        int grpid = ((Integer) node.data).intValue();
        if(grpid == key) {
          target.expanded = node.expanded;
          hack = k;
        }
      }
    }
    this.items = aFriends;

    // updateRecentGroup fills the −1 group and overwrites its count label, so it must run after
    // items and countLabels are replaced.
    updateRecentGroup();
  }

  /**
   * 重建列表模式 1 的分组，保留展开状态。
   */
  private synchronized void rebuildServiceList() {
    // Mode 1 always has four groups in fixed order, −4, −5, −6 and −8, each refilled by fillGroup.
    // Expansion is copied by position from the previous items, so it carries over as long as the
    // order stays the same.
    final Vector promoList = new Vector();
    final ListNode sRecent =
      ListNode.createGroup(UiStrings
        .getString(166), null, new Integer(-4));
    final ListNode sStrangers =
      ListNode.createGroup(UiStrings
        .getString(167), null, new Integer(-5));
    final ListNode sBlocked =
      ListNode.createGroup(UiStrings
        .getString(168), null, new Integer(-6));
    final ListNode sSpecial =
      ListNode.createGroup(UiStrings
        .getString(169), null, new Integer(-8));
    this.fillGroup(sRecent);
    this.fillGroup(sStrangers);
    this.fillGroup(sBlocked);
    this.fillGroup(sSpecial);
    promoList.addElement(sRecent);
    promoList.addElement(sStrangers);
    promoList.addElement(sBlocked);
    promoList.addElement(sSpecial);
    for (int n = 0; n < Math.min(this.items.size(), promoList
      .size()); ++n) {
      ((ListNode) promoList.elementAt(n)).expanded =
        ((ListNode) this.items.elementAt(n)).expanded;
    }
    this.items = promoList;
  }

  /**
   * 刷新指定类型的分组。
   * @param id 分组类型
   */
  public final void refreshGroup(int id) {
    // Refills in place only the groups whose key equals id; other modes are ignored.
    if (this.listMode != 1) {
      return;
    }
    for (int n = 0; n < this.items.size(); ++n) {
      final ListNode group = (ListNode) this.items.elementAt(n);
      if (group.data instanceof Integer) {
        int type = ((Integer) group.data).intValue();
        if (type == id) {
          fillGroup(group);
        }
      }
    }
  }

  /**
   * 用对应的数据重新填充分组的子项。
   * 
   * @param item
   *          更新的列表项。
   */
  private synchronized void fillGroup(final ListNode item) {
    if (this.listMode != 1) {
      return;
    }
    if (!(item.data instanceof Integer)) {
      return;
    }
    int type = ((Integer) item.data).intValue();
    Vector cmList = null;
    switch (type) {
    case -8:
      // −8 entries are updated in place from the buddy with the same positive id, so they show
      // that buddy's current face, extra value, flags, status, badge and special flag.
      cmList = DataManager.getSpecialList();
      // 用好友列表中的最新信息更新。
      for (int n = 0; n < cmList.size(); ++n) {
        ChatMessage2 msg = (ChatMessage2) cmList.elementAt(n);
        if (msg != null) {
          long uin = msg.getId();
          if (uin > 0L) {
            ChatMessage2 info = DataManager.findBuddy(uin);
            if (info != null) {
              msg.setFaceId(info.getFaceId());
              msg.setExtraValue(info.getExtraValue());
              msg.setFlags(info.getFlags());
              msg.setStatus(info.getStatus());
              msg.setBadge(info.getBadge());
              msg.setSpecial((byte) (info.isSpecial() ? 1 : 0));
            }
          }

        }
      }
      break;
    case -6:
      cmList = DataManager.getBlockedList();
      break;
    case -5:
      cmList = DataManager.getStrangerList();
      break;
    case -4:
      cmList = DataManager.getRecentList();
      break;

    default:
      return;
    }
    // A null source list leaves the old children untouched; otherwise the children are rebuilt
    // from scratch.
    if (cmList == null) {
      return;
    }

    item.children.removeAllElements();
    for (int n = 0; n < cmList.size(); ++n) {
      Message msg = (Message) cmList.elementAt(n);
      // Filtering by group: −4 hides ChatMessage2 at status 20 or 40 when hideOffline is set and
      // keeps any other Message; −8 keeps everything; −5 and −6 hide status 20 when hideOffline is
      // set, keep GroupSession and drop other types.
      if (type == -4) {
        if (!hideOffline || !(msg instanceof ChatMessage2)
          || ((ChatMessage2) msg).getStatus() != 20
            && ((ChatMessage2) msg).getStatus() != 40) {
          item.children.addElement(ListNode.createChild(null, null,
            cmList.elementAt(n), item));
        }
      } else if (type == -8) {
        item.children.addElement(ListNode.createChild(null, null,
          cmList.elementAt(n), item));
      } else if (msg instanceof ChatMessage2) {
    	  final ChatMessage2 chat = (ChatMessage2) msg;
        if (chat.getStatus() != 20) {
          item.children.addElement(ListNode.createChild(null, null,
            msg, item));
        } else if (!hideOffline) {
          item.children.addElement(ListNode.createChild(null, null,
            msg, item));
        }
      } else {
        if (msg instanceof GroupSession) {
          item.children.addElement(ListNode.createChild(null, null,
            cmList.elementAt(n), item));
        }
      }
    }
  }

  /**
   * 按列表模式重建列表并重绘。
   */
  public final void refresh() {
    // Rebuilds items for the mode, pulls scrollTop back so the window is not past the end,
    // revalidates the selection against the new row count, then requests a repaint; host.canvas
    // must be a Canvas for the cast.
    if (this.listMode == 0) {
      this.rebuildBuddyList();
    } else if (this.listMode == 1) {
      this.rebuildServiceList();
    } else if (listMode == 2) {
      this.rebuildGroupList();
    }
    this.fixScroll();
    this.setSelection(this.selectedIndex);
    final Canvas canvas = (Canvas) this.host.canvas;
    canvas.repaint();
  }

  /**
   * 处理菜单命令。
   * @param label 命令编号。
   */
  public final void commandAction(final int label) {
    // Labels 11, 13, 14, 16 and 1036 run without a focused node; every other label returns here
    // when focusedItem is null, since the cases below read it.
    ListNode item = this.focusedItem;
    if (item == null && label != 11
      && label != 13 && label != 14
      && label != 1036
      && label != 16) {
      return;
    }
    switch (label) {
      case -51:
        this.host.showShortcuts();
        break;
      // Submenu commands fill commandMenu and open it under the mainMenu entry with the same id.
      case 9:
      case 11:
      case 12:
      case 13:
      case 14:
      case 1039:
        this.buildSubMenu(label);
        this.commandMenu.setVisible(true);
        this.mainMenu.openSubMenu(this.commandMenu, label);
        return;
      case 16:
        this.buildSubMenu(label);
        this.commandMenu.setVisible(true);
        this.mainMenu.openSubMenu(this.commandMenu, label);
        return;
      case 18:
      case 19: {
        // 切换展开状态
        item.expanded = !item.expanded;
        // layout recomputes rows without headerOffset; after the change, scrollTop is pulled back
        // if the window now runs past the last row.
        this.layout();
        final int len = this.getRowCount();
        if ((this.scrollTop >= 0) && (this.scrollTop < len)) {
          if ((len - this.scrollTop) < this.visibleRows) {
            this.scrollTop =
              Math.max(len - this.visibleRows, 0);
            return;
          }
        }
        break;
      }
      // 23 shows a prompt owned by host.frame. 26, 27 and 1042 show confirmations with this screen
      // as listener, and dialogConfirmed picks the action from the dialog id.
      case 23:
        this.host.dialogs.show(UiStrings.getString(398), UiStrings.getString(0),
          UiStrings.getString(2), 1, Dialogs.FRAME_PROMPT, this.host.frame, true);
        return;
      case 24:
        return;
      case 26:
        this.host.dialogs.show(UiStrings.getString(138), UiStrings.getString(0),
          UiStrings.getString(2), 2, Dialogs.DELETE_BUDDY, this, true);
        return;
      case 27:
        this.host.dialogs.show(UiStrings.getString(139), UiStrings.getString(0),
          UiStrings.getString(2), 2, Dialogs.CLEAR_HISTORY, this, true);
        return;
      case 45:
        if (item.data instanceof ChatMessage2) {
          final Message msg = (ChatMessage2) item.data;
          this.host.openDetails(msg.getId(), msg.getType());
          return;
        }
        break;
      case 46:
        if (item.data instanceof ChatMessage2) {
          this.host.viewHistory(((ChatMessage2) item.data).getId());
          return;
        }
        break;
      case 51:
        if (item.data instanceof ChatMessage2) {
          final ChatMessage2 chat = (ChatMessage2) item.data;
          // 51 sends a request built by DataStore with the buddy's id, clears the buddy's extra
          // value locally and rebuilds the list.
          this.host.getSession().send(
            DataStore.buildRequest((byte) 1, 4, "&B_UID=" + chat.getId()));
          chat.setExtraValue(0L);
          this.refresh();
          return;
        }
        break;
      case 52:
        if (item.data instanceof ChatMessage2) {
          this.host.chatManager.openQuickChat((ChatMessage2) item.data);
          return;
        }
        break;
      case 61:
        if (item.data instanceof ChatMessage2) {
          final Message msg = (ChatMessage2) item.data;
          this.host.openAction(msg.getId(), 4);
          return;
        }
        break;
      case 84:
        if (item.data instanceof ChatMessage2) {
          final ChatMessage2 chat = (ChatMessage2) item.data;
          this.host.detailView.showBuddy(chat);
          return;
        }
        break;
      case 100:
        if (item.data instanceof GroupMessage) {
          final GroupMessage gm = (GroupMessage) item.data;
          DataManager.setGroupMode(gm, (byte) 1);
          return;
        }
        break;
      case 101:
        if (item.data instanceof GroupMessage) {
          final GroupMessage gm = (GroupMessage) item.data;
          DataManager.setGroupMode(gm, (byte) 0);
          return;
        }
        break;
      case 102:
        if (item.data instanceof GroupMessage) {
          final GroupMessage gm = (GroupMessage) item.data;
          this.host.frame.moveGroup(gm);
          return;
        }
        break;
      case 103:
        if (item.data instanceof GroupMessage) {
          final GroupMessage gm = (GroupMessage) item.data;
          this.host.openGroup(gm);
          return;
        }
        break;
      case 601:
        if (item.data instanceof ChatMessage2) {
          final Message msg = (ChatMessage2) item.data;
          // 601 sends request 7 with the buddy's id when online; offline it opens DataStore page 1
          // with the account data.
          if (DataManager.isOnline()) {
            this.host.getSession().request(7, DataManager.getAccountData(),
              "uin=" + msg.getId());
            return;
          }
          DataStore.openPage((byte) 1, DataManager.getAccountData());
          return;
        }
        break;
      case 1003:
        if (item.data instanceof ChatMessage2) {
          final ChatMessage2 chat = (ChatMessage2) item.data;
          // 1003 on a type-9 entry shows the chat panel and opens chatManager with mode 0 and
          // value 101; other buddies go through host.startChat.
          if (chat.getType() == 9) {
            this.host.chatManager.panel.setVisible(true);
            this.host.chatManager.openChat(0, chat, 101, "");
            return;
          }
          this.host.startChat(chat);
          return;
        }
        return;
      case 1004:
        // 1004 opens a new empty type-9 chat when online, or a DataStore page when offline, and
        // then starts CreateGroupThread in either case.
        if (DataManager.isOnline()) {
          final ChatMessage2 chat =
            DataManager.createBuddy(0L, "", "", (short) 9, 101);
          this.host.chatManager.openChat(0, chat, 101, "");
        } else {
          DataStore.openPage((byte) 2, DataManager.getAccountData());
        }
        new CreateGroupThread(this).start();
        return;
      case 1013:
        if (item != null && item.type == 1) {
          if (item.data instanceof ChatMessage2) {
            final Message msg = (ChatMessage2) item.data;
            this.host.openDetails(msg.getId(), msg.getType());
            return;
          }
          if (item.data instanceof GroupSession) {
            this.commandAction(1040);
            return;
          }
        }
        break;
      case 1016:
        if (item != null && item.data instanceof ChatMessage2) {
          final Message msg = (ChatMessage2) item.data;
          this.host.linkHandler.lookup(msg.getId());
          return;
        }
        break;
      case 1028:
        this.setHideOffline(true);
        return;
      case 1029:
        this.setHideOffline(false);
        return;
      case 1040:
        // 1040 dispatches on the node's data: buddies through openChat, a GroupMessage through
        // recentChats, and a GroupSession below.
        if (item.data instanceof ChatMessage2) {
          this.openChat((ChatMessage2) item.data);
          return;
        }
        if (item.data instanceof GroupMessage) {
          this.host.recentChats.open((GroupMessage) item.data);
          return;
        }
        if (item.data instanceof GroupSession) {
          if (item.parent != null) {
            Integer parentType;
            try {
              parentType = (Integer) item.parent.data;
            } catch (final Exception e) {
              e.printStackTrace();
              return;
            }
            int index;
            // Opens inside the −2 group are recorded by child position, except for its last child.
            if (parentType.intValue() == -2
              && (index = item.parent.children.indexOf(item)) >= 0
              && index < item.parent.children.size() - 1) {
              StatsReporter.recordOpen(DataStore.getStatKey(10, index));
              StatsReporter.save();
            }
          }
          final GroupSession session = (GroupSession) item.data;
          // With unread content, the session's message is shown according to its kind: 9 in the
          // content view, 12 through LinkLoader, 10 and 11 in Browser, 14 through openUrl, 15 as a
          // page, and anything else through linkHandler.
          if (session.hasUnread()) {
            final ChatMessage cm = session.getMessage(false);
            if (cm == null) {
              return;
            }
            if (cm.getKind() == 9) {
              this.host.detailView.showContent(cm);
              return;
            }
            if (cm.getKind() == 12) {
              LinkLoader loader = new LinkLoader(this.host);
              loader.load(cm.getText());
              return;
            }
            if (cm.getKind() == 10) {
              Browser.open(cm.getText());
              return;
            }
            if (cm.getKind() == 11) {
              Browser.open(cm.getText());
              return;
            }
            if (cm.getKind() == 14) {
              this.host.openUrl(cm.getText());
              return;
            }
            if (cm.getKind() == 15) {
              this.host.showPage("", cm.getText(), 7);
              return;
            }
            this.host.linkHandler.open(cm);
            return;
          }
          // Without unread content, index −1 shows the session and a link opens its page.
          // Otherwise DataStore entry 10 at that index opens, after the news count is zeroed for
          // id 9902.
          final int index = session.getIndex();
          if (index == -1) {
            this.host.detailView.showSession(session);
            return;
          }
          final ChatMessage link = session.getLink();
          if (link != null) {
            this.host.showPage("", link.getText(), 7);
            return;
          }
          if (session.getId() == 9902L) {
            DataManager.setNewsCount(0L);
          }
          DataStore.open(10, index);
          return;
        }
        break;
      case 1041: {
        // In the −4 group, 1041 removes the entry from DataManager's recent list and from the node
        // list. Elsewhere a buddy is deleted, removed from recent chats and removed from its
        // group; fixScroll then closes any gap at the bottom.
        int parentType = -100;
        if (item.parent != null) {
          try {
            parentType = ((Integer) item.parent.data).intValue();
          } catch (final Exception e) {
          }
        }
        if (parentType == -4) {
          DataManager.removeRecent(((Message) item.data).getId());
          item.parent.children.removeElement(item);
          this.fixScroll();
          return;
        }
        if (item.data instanceof ChatMessage2) {
          final ChatMessage2 chat = (ChatMessage2) item.data;
          DataManager.deleteBuddy(chat);
          this.host.recentChats.remove(chat);
          item.parent.children.removeElement(item);
          this.fixScroll();
          return;
        }
        break;
      }
      case 1042:
        this.host.dialogs.show(UiStrings.getString(678), UiStrings.getString(0),
          UiStrings.getString(2), 2, Dialogs.CLEAR_LIST, this, true);
        return;
      case 1100:
        this.host.buddyManager.open();
        return;
      case 1106: {
        // 1106 hands the buddy's group id, id and remark to buddyManager.moveBuddy.
        final ChatMessage2 msg =
          (ChatMessage2) item.data;
        final byte cate = msg.getGroupId();
        final long name = msg.getId();
        final String note = msg.getRemark();
        this.host.buddyManager.moveBuddy(cate, name, note);
        return;
      }
      default:
        break;
    }
  }

  /**
   * 校正滚动位置，使列表底部不留空。
   */
  public final void fixScroll() {
    // With at least visibleRows rows, the window is pulled up to end at the last row; for example,
    // 12 rows, 11 visible and scrollTop 5 give 1. Shorter lists scroll to 0.
    final int len = this.getRowCount();
    if (len > this.visibleRows - 1) {
      if (this.scrollTop + this.visibleRows > len) {
        this.scrollTop = len - this.visibleRows;
      }
    } else {
      this.scrollTop = 0;
    }
  }

  /**
   * 修改隐藏离线好友的设置。
   * @param hide 新设置。
   */
  private void setHideOffline(boolean hide) {
    // Rebuilds immediately so the filter applies, then selects the first row.
    this.hideOffline = hide;
    refresh();
    setSelection(0);
  }

  /**
   * Rebuilds contextMenu for the selected row and makes that row the focused node; group rows and
   * type-2 rows leave it empty, and only type-1 children get entries.
   */
  private void buildContextMenu() {
    this.focusedItem = getItem(this.selectedIndex);
    if (this.focusedItem == null) {
      return;
    }
    this.contextMenu.clear();
    switch (this.focusedItem.type) {
      case 0:
        return;
      case 1: {
        Message msg = (Message) this.focusedItem.data;
        short cate;
        cate = msg.getType();
        int type = -100;
        if (this.focusedItem.parent != null) {
          try {
            type = ((Integer) this.focusedItem.parent.data).intValue();
          } catch (final Exception e) {
          }
        }
        // In the −4 group: details (1013) unless type 9, 84 for type 1, 103 for a GroupMessage,
        // then 1041 and 1042.
        if (type == -4) {
          if (this.focusedItem.data instanceof ChatMessage2) {
            if (cate != 9) {
              this.contextMenu
              .add(new MenuItem(UiStrings.getString(46),
            		1013, this,
                0));
            }
            if (cate == 1) {
              this.contextMenu
                .add(new MenuItem(UiStrings
                  .getString(43), 84, this,
                  0));
            }
          } else if (this.focusedItem.data instanceof GroupMessage) {
            this.contextMenu
              .add(new MenuItem(UiStrings
                .getString(44), 103, this, 0));
          }
          this.contextMenu
            .add(new MenuItem(
              UiStrings.getString(672), 1041, this, 0));
          this.contextMenu
            .add(new MenuItem(
                UiStrings.getString(677), 1042, this, 0));
          return;
        } else if (this.focusedItem.data instanceof ChatMessage2) {
          int idx = 0;
          final ChatMessage2 sess = (ChatMessage2) this.focusedItem.data;
          // Command 51 comes first for user type 14 outside the −6 group; idx then moves the later
          // inserts down by one.
          if (sess != null
            && ChatMessage2
              .hasType(sess.getUserType(), (byte) 14) && type != -6) {
            this.contextMenu
              .add(new MenuItem(clearLabel, 51,
                this, 0));
            idx++;
          }
          this.contextMenu
            .add(new MenuItem(UiStrings
              .getString(46), 1013, this, 0));
          this.contextMenu
            .add(new MenuItem(UiStrings
              .getString(445), 61, this, 0)); 
          this.contextMenu
          .add(new MenuItem(UiStrings
            .getString(260), -51, this, 0));
          // Type 1 inserts 84 after the first entry and, when DataStore has a non-empty label 1,
          // item 601 two places later; for example, with idx 0 the menu reads 1013, 84, 61, 601,
          // −51. Types 2, 3, 4 and 10 append 1016.
          switch (cate) {
            case 1:
              this.contextMenu
              	.insert(new MenuItem(UiStrings
                  .getString(43), 84, this,
                  0), idx + 1);
              String pnum = DataStore.getLabel((byte) 1);
              if(pnum != null && pnum.length() > 0) {
                this.contextMenu
                .insert(new MenuItem(pnum, 601,
                		this, 0), idx + 3);
                return;
              }

              break;

            case 2:
            case 3:
            case 4:
            case 10:
              this.contextMenu
                .add(new MenuItem(UiStrings.getString(92),
                		1016, this, 0));
              break;

            default:
              break;
          }
        } // end if
      }
        break;
      default:
        break;
    }
  }

  /**
   * 构建子菜单。
   * 
   * @param opr
   *          子菜单对应的命令。
   */
  private void buildSubMenu(final int opr) {
    // Reads the selected row rather than focusedItem; the fourth MenuItem argument is computed per
    // entry.
    final ListNode node = this.getItem(this.selectedIndex);
    this.commandMenu.clear();
    switch (opr) {
      case 9: {
        // icon, save and body are the fourth arguments for 1040, 1003 and 1004; each starts at 2
        // and is lowered to 0 below depending on the entry.
        int icon = 2;
        int save = 2;
        int body = 2;
        if (node != null && node.type != 0) {
          int state = -100;
          if (node.parent != null) {
            try {
              state = ((Integer) node.parent.data).intValue();
            } catch (final Exception e) {

            }
          }
          // In the −1 group, a GroupMessage lowers only the first. A ChatMessage2 lowers 1040 and
          // 1004, and lowers 1003 when flag 0x20 or 0x40, a badge or status 0 is present.
          if (state == -1) {
            final Message msg = (Message) node.data;
            if (msg instanceof GroupMessage) {
              icon = 0;
              save = 2;
              body = 2;
            } else if (msg instanceof ChatMessage2) {
              final ChatMessage2 chat = (ChatMessage2) msg;
              long status = chat.getFlags();
              if ((status & 0x20L) == 0L && (status & 0x40L) == 0L) {
                if (!chat.hasBadge() && chat.getStatus() != 0) {
                  save = 2;
                } else {
                  save = 0;
                }
              } else {
                save = 0;
              }
              icon = 0;
              body = 0;
            }
          } else {
            // Elsewhere only a ChatMessage2 changes them: 1003 follows the same rule with type 9
            // also lowering it, 1040 is lowered unless the type is 9, and 1004 is always lowered.
            final Message msg = (Message) node.data;
            if (msg instanceof ChatMessage2) {
              final ChatMessage2 chat = (ChatMessage2) msg;
              long status = chat.getFlags();
              if ((status & 0x20L) == 0L && (status & 0x40L) == 0L) {
                if (!chat.hasBadge() && chat.getStatus() != 0
                  && chat.getType() != 9) {
                  save = 2;
                } else {
                  save = 0;
                }
              } else {
                save = 0;
              }
              if (chat.getType() != 9) {
                icon = 0;
              } else {
                icon = 2;
              }
              body = 0;
            }
          }
        }
        this.commandMenu.add(new MenuItem(UiStrings
          .getString(683),
          1040, this, icon));
        this.commandMenu.add(new MenuItem(UiStrings
          .getString(220),
          1003, this, save));
        this.commandMenu.add(new MenuItem(UiStrings
          .getString(221), 1004, this,
          body));
      }
        break;
      case 11:
      case 13:
      case 14:
      case 1039:
        // 11, 13, 14 and 1039 are filled by host.
        this.host.fillMenu(this.commandMenu, opr, false);
        return;
      case 12: {
        // 12 starts with 23, 1100 and the hideOffline toggle (1029 when hidden, 1028 when shown).
        // Type-specific entries are inserted from position 1, pushing 1100 and the toggle down.
        this.commandMenu.add(
          new MenuItem(
            UiStrings.getString(151),
            23, this, 0));
        this.commandMenu.add(new MenuItem(UiStrings.getString(708),
        		1100, this, 0));
        if (hideOffline) {
          this.commandMenu.add(new MenuItem(UiStrings
            .getString(592),
            1029, this, 0));
        } else {
          this.commandMenu.add(new MenuItem(UiStrings
            .getString(591),
            1028, this, 0));
        }

        if (node != null && node.type != 0) {
          if (node.data instanceof ChatMessage2) {
            final ChatMessage2 msg = (ChatMessage2) node.data;
            final short cate = msg.getType();
            if (cate == 4) {
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(92), 1016, this, 0), 1);
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(672), 1041, this, 0), 2);
              return;
            }
            if (cate == 2) {
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(92), 1016, this, 0), 1);
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(672), 1041, this, 0), 2);
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(48), 27, this, 0), 3);
              return;
            }
            if (cate == 1) {
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(106), 52, this, 0), 1);
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(47), 26, this, 0), 2);
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(48), 27, this, 0), 3);
              // For type 1, 1106 gets 0 only when custom groups exist and the row is not under −4;
              // otherwise it gets 2.
              int[] ids = DataManager.getGroupIds();
              if (ids != null && ids.length != 0
                && (node.parent == null
                  || ((Integer) node.parent.data).intValue() != -4)) {
                this.commandMenu.insert(new MenuItem(
                  UiStrings.getString(716), 1106, this, 0), 4);
                return;
              }
              this.commandMenu.insert(new MenuItem(
                UiStrings.getString(716), 1106, this, 2), 4);
              return;
            }
            this.commandMenu.insert(new MenuItem(
              UiStrings.getString(92), 1016, this, 0), 1);
            this.commandMenu.insert(new MenuItem(
              UiStrings.getString(672), 1041, this, 0), 2);
            return;
          }
          // Non-buddy rows, and the case with no selection, get 52, 26 and 27 with argument 2,
          // plus 1106 when nothing is selected.
          this.commandMenu.insert(new MenuItem(
            UiStrings.getString(106), 52, this, 2), 1);
          this.commandMenu.insert(new MenuItem(
            UiStrings.getString(47), 26, this, 2), 2);
          this.commandMenu.insert(new MenuItem(
            UiStrings.getString(48), 27, this, 2), 3);
          return;
        }
        this.commandMenu.insert(new MenuItem(
          UiStrings.getString(106), 52, this, 2), 1);
        this.commandMenu.insert(new MenuItem(
          UiStrings.getString(47), 26, this, 2), 2);
        this.commandMenu.insert(new MenuItem(
          UiStrings.getString(48), 27, this, 2), 3);
        this.commandMenu.insert(new MenuItem(
          UiStrings.getString(716), 1106, this, 2), 4);
        return;
      }
      case 16:
    	  // 16 asks host to fill the submenu with id 1036.
    	  this.host.fillMenu(this.commandMenu, 1036, false);
        return;
      default:
        break;
    }
  } // end method

  /**
   * 是否有菜单或对话框正在显示。
   */
  public final boolean isMenuShown() {
    // Unlike hasOpenMenu, this also counts a dialog shown through Platform.
    if (this.mainMenu.isVisible() || this.commandMenu.isVisible() || Platform.isShowing()
      || this.contextMenu.isVisible() || this.popupMenu.isVisible()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Any selection is handled as a confirmation.
   */
  public final void dialogSelected(final Object command) {
    this.dialogConfirmed(command);
  }

  /**
   * 对话框确认后的处理。
   * 
   * @param command
   *          被激活的命令。
   */
  public final void dialogConfirmed(final Object command) {
    // Acts on focusedItem as it was set when the menu was built, and always closes the dialog at
    // the end.
    final int dialogId = this.host.dialogs.getDialogId();
    if (dialogId == Dialogs.DELETE_BUDDY) {
      // 删除好友
      final ListNode node = this.focusedItem;
      if (node != null && node.type == 1 && node.data instanceof ChatMessage2) {
        // Result 0 removes the buddy from recent chats and from its group; 1 and any other value
        // show two different toasts and keep the row.
        short result = DataManager.deleteBuddy((ChatMessage2) node.data);
        if (result == 0) {
          this.host.recentChats
            .remove((ChatMessage2) node.data);
          node.parent.children.removeElement(node);
          this.fixScroll();
        } else if (result == 1) {
          this.host.showToast(UiStrings
            .getString(142), 3000L);
        } else {
          this.host.showToast(UiStrings
            .getString(143), 3000L);
        }
      }
    } else if (dialogId == Dialogs.CLEAR_HISTORY) {
      // 清除聊天记录。
      final ListNode node = this.focusedItem;
      if (node != null && node.type == 1 && node.data instanceof ChatMessage2) {
        DataManager.clearHistory((ChatMessage2) node.data);
        this.host.recentChats
          .remove((ChatMessage2) node.data);
        node.parent.children.removeElement(node);
        fixScroll();
        this.host.showToast(UiStrings
                .getString(141), 3000L);
      }
    } else if (dialogId == Dialogs.CLEAR_LIST) {
      // Only the first −4 group is emptied and the selection reset; DataManager's recent list is
      // cleared whether or not such a group is found.
      for (int n = 0; n < items.size(); ++n) {
        ListNode node =
          (ListNode) this.items.elementAt(n);
        if (node.type == 0) {
          try {
            int cate = ((Integer) node.data)
              .intValue();
            if (cate == -4) {
              node.children.removeAllElements();
              this.selectedIndex = 0;
              this.scrollTop = 0;
              break;
            }
          } catch (final Exception e) {

          } // end try
        } // end if
      } // end for
      DataManager.clearRecent();
    } else if (dialogId == ChatListScreen.deleteDialogId) {
      // Uses the current selection, not focusedItem, to pick the entry to remove.
      this.host.recentChats.remove((Message) getItem(this.selectedIndex).data);
    }
    this.host.dialogs.close();
  }

  /**
   * 对话框取消后的处理。
   * 
   * @param command
   *          被取消的命令。
   */
  public final void dialogCancelled(final Object command) {
    this.host.dialogs.close();
  }

  /**
   * 更新“正在聊天”分组的内容。
   */
  private void updateRecentGroup() {
    // Only mode 0 has the −1 group. Its children are rebuilt from the first size() entries of
    // host.recentChats.getItems(), and its label counts GroupMessage entries and buddies not at
    // status 20 as online; countLabels must already match items, as after rebuildBuddyList.
    if (this.listMode != 0) {
      return;
    }
    for (int n = 0; n < items.size(); ++n) {
      ListNode group = (ListNode) this.items.elementAt(n);
      if (group.data instanceof Integer
        && ((Integer) group.data).intValue() == -1) {
        group.children.removeAllElements();
        int hval = this.host.recentChats.size();
        int ofs = 0;
        for (int k = 0; k < hval; ++k) {
          Message msg = this.host.recentChats.getItems()[k];
          group.children.addElement(ListNode.createChild(null, null, msg, group));
          if (msg instanceof GroupMessage) {
            ++ofs;
          } else if (msg instanceof ChatMessage2) {
            final ChatMessage2 session = (ChatMessage2) msg;
            if (session.getStatus() != 20) {
              ++ofs;
            } // end if
          } // end if

        }
        this.countLabels[n] =
          new StringBuffer("(").append(ofs).append("/").append(hval).append(")")
            .toString();
        return;
      }
    }
  }

  /**
   * 重新选中之前记住的项目。
   */
  public final void restoreSelection() {
    // Compares data with equals against top-level items only and passes the position as a row
    // index; the remembered node is dropped whether or not a match was found.
    if (this.pendingItem == null) {
      return;
    }
    for (int n = 0; n < this.items.size(); ++n) {
      ListNode item = (ListNode) this.items.elementAt(n);
      boolean cool = this.pendingItem.data.equals(item.data);
      if (cool) {
        this.setSelection(n);
        break;
      }
    }
    this.pendingItem = null;
  }

  /**
   * 处理指针按下事件。
   * 
   * @param x
   *          x坐标指针事件。
   * @param y
   *          y坐标指针事件。
   */
  public final void pointerPressed(final int x, final int y) {
    // Presses go to the topmost open menu; a press on the banner does nothing until release.
    if (this.commandMenu.isVisible()) {
      this.commandMenu.pointerPressed(x, y);
    } else if (this.mainMenu.isVisible()) {
      this.mainMenu.pointerPressed(x, y);
    } else if (this.contextMenu.isVisible()) {
      this.contextMenu.pointerPressed(x, y);
    } else if (this.popupMenu.isVisible()) {
      this.pointerDragged = false;
      this.popupMenu.pointerPressed(x, y);
    } else if (this.headerBounds.contains(x, y)) {
    } else if ((this.listBounds.contains(x, y))) {
      // Records the press for drag scrolling and tap detection; pressedIndex keeps the selection
      // from before this press, so pointerReleased can tell a first tap from a second.
      this.pressY = y;
      this.dragRowStart = 0;
      this.dragScrollStart = this.scrollTop;
      this.pressedIndex = this.selectedIndex;
      // Visible row under the pointer relative to listBounds; for example, y 100 with listBounds.y
      // 60 and 28-pixel rows gives row 1, selected as scrollTop+1.
      final int idx = (y - this.listBounds.y) / this.rowHeight;
      if (idx > this.getRowCount() - 1) {
        return;
      }
      // 点到的不是当前选中项时才重新选择。
      if (this.selectedIndex != (this.scrollTop + idx)) {
        this.selectedIndex = (this.scrollTop + idx);
        this.setSelection(this.selectedIndex);
      }
    } else if (this.getRowCount() > this.visibleRows) {
      // Outside the list, presses reach the scroll bar only when the list does not fit in the
      // window.
      this.handleScrollBar(x, y);
    }
  }

  /**
   * 处理指针释放事件。
   * 
   * @param x
   *          x坐标指针事件。
   * @param y
   *          y坐标指针事件。
   */
  public final void pointerReleased(final int x, final int y) {
    // Any release ends slider dragging.
    this.sliderActive = false;
    if (this.commandMenu.isVisible()) {
      this.commandMenu.pointerReleased(x, y);
    } else if (this.mainMenu.isVisible()
      && !this.host.getLeftSoftKeyBounds().contains(x, y)) {
      // A release on the left soft key skips the main menu and falls through to the later checks;
      // the right soft key does the same for the context menu.
      this.mainMenu.pointerReleased(x, y);
    } else if (this.contextMenu.isVisible()
      && !this.host.getRightSoftKeyBounds().contains(x, y)) {
      this.contextMenu.pointerReleased(x, y);
    } else if (this.popupMenu.isVisible()) {
      // 拖动后只处理一次释放。
      if (!this.pointerDragged) {
        this.popupMenu.pointerReleased(x, y);
        this.pointerDragged = true;
      }
    } else if (this.headerBounds.contains(x, y)) {
      // 再次点击已选中的横幅时打开它。
      if (this.selectedIndex == -1) {
        // The first release on the banner selects it; releasing on it again while it is selected
        // fires with the key code for game action 8, which is Canvas.FIRE.
        this.keyPressed(((Canvas) this.host.canvas).getKeyCode(8));
      } else {
        this.selectedIndex = -1;
        this.pressedIndex = this.selectedIndex;
      }
    } else if (this.listBounds.contains(x, y) && !this.ignoreNextRelease) {
      // Releases after a drag are skipped through ignoreNextRelease. A group row fires on the
      // first tap; a child fires only when pressed while already selected. For example, tapping
      // row 3 while row 1 is selected only selects it, and the next tap on row 3 opens it.
      final int idx = (y - this.listBounds.y) / this.rowHeight;
      if (idx > this.getRowCount() - 1) {
        return;
      }
      final ListNode node = this.getItem(this.selectedIndex);
      if (node.type == 0) {
        // 点击分组直接切换展开状态。
        this.keyPressed(((Canvas) this.host.canvas).getKeyCode(8));
      } else {
        // 再次点击同一项时才执行。
        if (this.pressedIndex == this.selectedIndex) {
          this.keyPressed(((Canvas) this.host.canvas).getKeyCode(8));
        } else {
          this.pressedIndex = this.selectedIndex;
        }
      }
    } // end if
    this.ignoreNextRelease = false;
  }

  /**
   * 处理指针拖动的事件。
   * 
   * @param x
   *          x坐标指针事件。
   * @param y
   *          y坐标指针事件。
   */
  public final void pointerDragged(final int x, final int y) {
    // Marks the gesture so that its release is not treated as a tap.
    this.ignoreNextRelease = true;
    if (this.commandMenu.isVisible()) {
      this.commandMenu.pointerDragged(x, y);
    } else if (this.mainMenu.isVisible()) {
      this.mainMenu.pointerDragged(x, y);
    } else if (this.contextMenu.isVisible()) {
      this.contextMenu.pointerDragged(x, y);
    } else if (this.popupMenu.isVisible()) {
      this.pointerDragged = false;
      this.popupMenu.pointerDragged(x, y);
    } else if (this.listBounds.contains(x, y)) {
      // 拖动滚动列表。
      if (this.totalRows > this.visibleRows) {
        // Whole rows dragged, truncated toward zero; for example, 60 pixels down with 28-pixel
        // rows is 2, moving scrollTop from its press value of 10 to 8. Dragging up gives negative
        // rows and scrolls forward. The result is clamped to 0..totalRows−visibleRows, and the
        // selection is pulled into the window.
        this.dragDelta = y - this.pressY;
        final int extraRowOffset = this.dragDelta / this.rowHeight;
        if (this.dragRowStart != extraRowOffset) {
          if (extraRowOffset > 0) {
            if (this.scrollTop > 0) {
              this.scrollTop = this.dragScrollStart
                - extraRowOffset;
            }
          } else { // extraRowOffset <= 0
            if (this.scrollTop <= this.totalRows
              - this.visibleRows) {
              this.scrollTop = this.dragScrollStart
                - extraRowOffset;
            }
          }
          if (this.scrollTop < 0) {
            this.scrollTop = 0;
          } else if (this.scrollTop > this.totalRows
            - this.visibleRows) {
            this.scrollTop = this.totalRows
              - this.visibleRows;
          } // end if
          if (this.selectedIndex < this.scrollTop) {
            this.selectedIndex = this.scrollTop;
          }
          if (this.selectedIndex > this.scrollTop
            + this.visibleRows - 1) {
            this.selectedIndex = this.scrollTop
              + this.visibleRows - 1;
          }
          this.dragRowStart = extraRowOffset;
        } // end if

      } // end if
    } else if (this.sliderActive) {
      this.handleScrollBar(x, y);
    }
  }

  /**
   * 触摸滚动条。
   * 
   * @param x
   *          x坐标指针事件。
   * @param y
   *          y坐标指针事件。
   */
  private void handleScrollBar(int x, int y) {
    // Parts 0 and 1 feed the raw key codes −1 and −2 through keyPressed; parts 2 and 3 start
    // slider dragging.
    if (this.host.scrollBarParts[0].contains(x, y)) {
      this.keyPressed(-1);
      return;
    }

    if (this.host.scrollBarParts[1].contains(x, y)) {
      this.keyPressed(-2);
      return;
    }

    if (this.host.scrollBarParts[2].contains(x, y)) {
      this.sliderActive = true;
      return;
    }

    if (this.host.scrollBarParts[3].contains(x, y)) {
      this.sliderActive = true;
      // A touch on part 3 maps its offset to a row: offset × rowCount ÷ (part 3 height − part 2
      // height); for example, 50 × 40 ÷ (200 − 40) = 12.
      int barClickedOffset = y - this.host.scrollBarParts[3].y;
      int barClickedIndex = barClickedOffset * this.getRowCount()
        / (this.host.scrollBarParts[3].height - this.host.scrollBarParts[2].height);
      if (barClickedIndex >= 0) {
        setSelection(barClickedIndex);
      }
    }
  }

  /**
   * 检查是否有弹出菜单打开。
   * 
   * @return 有弹出菜单打开时返回true。
   */
  public final boolean hasOpenMenu() {
	// Evaluates all four with non-short-circuit |; unlike isMenuShown, it ignores Platform
	// dialogs.
	return this.mainMenu.isVisible() | this.contextMenu.isVisible() 
		| this.commandMenu.isVisible() | this.popupMenu.isVisible();
  }

  /**
   * 关闭所有打开的菜单。
   */
  public final void closeMenus() {
    if (this.commandMenu.isVisible()) {
      this.commandMenu.setVisible(false);
    }
    if (this.mainMenu.isVisible()) {
      this.mainMenu.setVisible(false);
    }
    if (this.contextMenu.isVisible()) {
      this.contextMenu.setVisible(false);
    }
    if (this.popupMenu.isVisible()) {
      this.popupMenu.setVisible(false);
    }
  }

  /**
   * 列表底部留空时向上调整滚动位置。
   */
  public final void scrollToEnd() {
    // Same adjustment as after a '#' change: if fewer than visibleRows rows remain from scrollTop,
    // the window moves up to end at the last row, never below 0.
    final int len = this.getRowCount();
    if (this.scrollTop >= 0 && this.scrollTop < len) {
      if (len - this.scrollTop < this.visibleRows) {
        this.scrollTop = Math.max(len - this.visibleRows, 0);
      }
    } // end if
  }
}
