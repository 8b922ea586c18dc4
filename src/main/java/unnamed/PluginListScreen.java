/*
 * Shows a scrollable list of CacheRecord items under a title, a two-column header bar and a
 * soft-key info bar, using the host MainScreen's dialog, scroll label and drawing helpers.
 * onBoundsChanged works out how many rows fit. paint draws the rows starting at topIndex.
 * onKeyEvent moves selectedIndex and topIndex together so the selection stays inside the visible
 * window, and it hands keys to the dialog or the download panel when they take over. The screen
 * passes itself as listener when it opens the dialog, and the soft-key callbacks branch on the
 * dialog's result id. isAnimating applies a timeout between startTimer and stopTimer.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PluginListScreen extends Widget implements ActivateListener {
   private MainScreen host6;
   private MenuList2 downloadPanel;
   private String title;
   private Vector items;
   private boolean closed = false;
   private boolean active = false;
   private int rowHeight;
   private int paddingTop;
   private int iconWidth;
   private int rowSpan;
   private int selectedIndex;
   private int topIndex;
   private int visibleRows;
   private long timestamp;
   /**
    * cmdBack, cmdOpen and cmdTimeout are ids drawn once at class load. They are handed to the
    * dialog and scroll label so the callbacks can tell which one finished.
    */
   private static final int cmdBack = Flags.nextId();
   private final String titleLeft;
   private final String titleRight;
   private final String okLabel;
   private final String menuLabel;
   private static final int cmdOpen = Flags.nextId();
   private int headerHeight;
   private int barHeight;
   private long startTime;
   private long nowTime;
   private boolean timing;
   private static final int cmdTimeout = Flags.nextId();

   /**
    * rowSpan is the list font height plus 4, so a 14-pixel font gives 18-pixel rows.
    * onBoundsChanged runs last because it needs barHeight and rowSpan already set.
    */
   public PluginListScreen(MainScreen host6, String title, MenuList2 downloadPanel, Vector items) {
      super(host6.gameCanvas);
      this.rowHeight = Fonts.listFont.getHeight();
      this.paddingTop = 6;
      this.iconWidth = 6;
      this.rowSpan = this.rowHeight + 4;
      this.selectedIndex = 0;
      this.topIndex = 0;
      this.timestamp = 0L;
      this.headerHeight = 24;
      this.barHeight = 24;
      this.startTime = 0L;
      this.nowTime = 0L;
      this.timing = false;
      this.titleLeft = Strings.get(28);
      this.titleRight = Strings.get(29);
      this.okLabel = Strings.get(1);
      this.menuLabel = Strings.get(30);
      this.host6 = host6;
      this.title = title;
      this.downloadPanel = downloadPanel;
      this.items = items;
      this.active = true;
      this.onBoundsChanged();
   }

   public final void onBoundsChanged() {
      // Subtracts the bottom panel, the header bar and the 24-pixel title from the height, then
      // divides by rowSpan and truncates. For example, height 320, panel 40, bar 24 and rowSpan 18
      // give 232 / 18 = 12 rows. cachedBounds starts below the title and bar, leaves out the
      // scroll bar width and is exactly 12 × 18 = 216 pixels tall.
      this.visibleRows = (super.bounds.height - MainScreen.panelHeight - this.barHeight - 24) / this.rowSpan;
      this.cachedBounds = new Rect(super.bounds.x, super.bounds.y + this.barHeight + this.headerHeight, super.bounds.width - MainScreen.barWidth, this.visibleRows * this.rowSpan);
   }

   public final boolean isActive() {
      return this.active;
   }

   public final void onMenuAction(String action, int index) {
      if(this.host6.scrollLabel.visible) {
         this.host6.scrollLabel.reset();
      }

      this.host6.showNotice(action, index);
   }

   /**
    * A confirmation shows the string-27 message in the scroll label tagged with cmdBack; a refusal
    * hides the label.
    */
   public final void onConfirm(boolean confirmed) {
      if(confirmed) {
         this.host6.scrollLabel.show(Strings.get(27), "", Strings.get(1), cmdBack, this);
      } else {
         this.host6.scrollLabel.reset();
      }

   }

   public final void showDialog(String message) {
      // Neither soft-key handler checks cmdOpen, so the right soft key only hides this dialog.
      this.host6.dialog.open(message, "", Strings.get(1), 1, cmdOpen, this, true);
   }

   /**
    * items is the same Vector the caller supplied, so removeAllElements empties it for the caller
    * too. With items null afterwards, paint draws no rows and getSelectedItem returns null.
    */
   public final void close() {
      if(this.host6.scrollLabel.visible) {
         this.host6.scrollLabel.reset();
      }

      host.goBack();
      this.closed = false;
      if(this.items != null) {
         this.items.removeAllElements();
      }

      this.items = null;
      this.active = false;
   }

   /**
    * selectedIndex and topIndex are kept, so a replacement list must be longer than selectedIndex,
    * because getSelectedItem indexes it directly.
    */
   public final void setItems(Vector items) {
      this.items = items;
   }

   public final void paintContent(Graphics g) {
      // Draws only outside compact mode while the label is visible, and then only when the
      // download panel is closed or MenuList2.isAnyShown reports true.
      if(!Flags.isCompact() && (!this.downloadPanel.isOpen() || MenuList2.isAnyShown()) && this.host6.scrollLabel.visible) {
         this.host6.scrollLabel.paint(super.bounds.height - MainScreen.panelHeight, g);
      }

   }

   /**
    * The drawing order sets the layering: rows and scroll bar, then the dim overlay when the panel
    * is open, then the scroll label, the panel itself and the info bar. The panel is drawn after
    * the dim, so it stays bright over the shaded rows.
    */
   public final void paint(Graphics g) {
      g.setColor(MainScreen.palette.background);
      g.fillRect(0, 0, super.bounds.width, super.bounds.height);
      this.host6.drawHeaderText(this.title, MainScreen.titleStyle, g);
      g.setColor(MainScreen.palette.headerBackground);
      g.fillRect(0, 24, super.bounds.width, this.barHeight);
      g.setColor(MainScreen.palette.dividerDark);
      // Each divider is a dark line followed by a light one a pixel to the right or below: one
      // pair splits the bar in the middle and one pair runs along its bottom edge.
      g.drawLine(super.bounds.width / 2 - 1, 27, super.bounds.width / 2 - 1, 24 + this.barHeight - 4);
      g.drawLine(0, 24 + this.barHeight - 2, super.bounds.width, 24 + this.barHeight - 2);
      g.setColor(MainScreen.palette.dividerLight);
      g.drawLine(super.bounds.width / 2, 27, super.bounds.width / 2, 24 + this.barHeight - 4);
      g.drawLine(0, 24 + this.barHeight - 1, super.bounds.width, 24 + this.barHeight - 1);
      g.setColor(MainScreen.palette.text);
      // textOffset centres the font in the bar. The y of barHeight + textOffset lands inside the
      // bar only because the bar starts at 24 and barHeight is also 24. Anchor 17 is HCENTER|TOP,
      // so the two labels sit centred at one quarter and three quarters of the width.
      int textOffset = (this.barHeight - g.getFont().getHeight()) / 2;
      Fonts.drawString(this.titleLeft, super.bounds.width / 4, this.barHeight + textOffset, 17, g);
      Fonts.drawString(this.titleRight, 3 * super.bounds.width / 4, this.barHeight + textOffset, 17, g);
      g.setFont(Fonts.listFont);
      if(this.items != null) {
         // Stops at the end of the list; with 12 rows, 15 items and topIndex 5, only 10 rows are
         // drawn.
         int visibleCount = Math.min(this.visibleRows, this.items.size() - this.topIndex);

         for(int row = 0; row < visibleCount; ++row) {
            CacheRecord item = (CacheRecord)this.items.elementAt(row + this.topIndex);
            boolean selected = row + this.topIndex == this.selectedIndex;
            this.paintItem(row, item, selected, g);
         }

         // The scroll bar is given selectedIndex, not topIndex, and spans from the bottom of the
         // header bar to the top of the panel.
         this.host6.drawScrollBar(this.selectedIndex, this.items.size(), this.visibleRows, super.bounds.width - MainScreen.barWidth, 24 + this.barHeight, super.bounds.height - MainScreen.panelHeight - this.barHeight - 24, g);
      }

      if(this.downloadPanel.isOpen()) {
         ShapeDrawer.dimArea(g, 0, 0, super.bounds.width, super.bounds.height - MainScreen.panelHeight);
      }

      if(this.host6.scrollLabel.visible) {
         this.host6.scrollLabel.paint(super.bounds.height - MainScreen.panelHeight, g);
      }

      g.setFont(Fonts.titleFont);
      MenuList2.clearAnyShown();
      // The soft-key labels follow the state: strings 176 and 191 while the panel is open, only
      // the right label for an empty or missing list, and menu and OK otherwise.
      if(this.downloadPanel.isOpen()) {
         this.downloadPanel.paintAt(0, super.bounds.height - MainScreen.panelHeight - this.downloadPanel.getHeight(), g);
         this.host6.drawInfoBar(false, Strings.get(176), Strings.get(191), g);
      } else if(this.items == null || this.items.size() == 0) {
         this.host6.drawInfoBar(false, "", this.okLabel, g);
      } else {
         this.host6.drawInfoBar(false, this.menuLabel, this.okLabel, g);
      }

      // In compact mode the shared dialog paints on top and its own title and hint replace the
      // info bar labels.
      if(Flags.isCompact()) {
         this.host6.dialog.paint(super.bounds.height - MainScreen.panelHeight, g);
         this.host6.drawInfoBar(false, this.host6.dialog.getTitle(), this.host6.dialog.getHint(), g);
      }
   }

   private void paintItem(int row, CacheRecord item, boolean selected, Graphics g) {
      // Rows start under the 24-pixel title and the bar, plus paddingTop. Row 2 with rowSpan 18 is
      // at 24 + 24 + 36 + 6 = 90. The highlight gives up the scroll bar width only when the items
      // overflow visibleRows.
      int y = 24 + this.barHeight + row * this.rowSpan + this.paddingTop;
      if(selected) {
         MainScreen.drawSelection(3, y, super.bounds.width - (this.items.size() > this.visibleRows?MainScreen.barWidth:0) - 6, this.rowSpan, g);
         g.setColor(MainScreen.palette.selectedText);
      } else {
         g.setColor(MainScreen.palette.text);
      }

      // The badge is centred in the row as a 16-pixel-high icon.
      IconDrawer.drawHeadBadge(item.getKind(), item.getLevel(), item.isValid(), this.iconWidth, y + (this.rowSpan - 16) / 2, 20, g);
      String text;
      if(item.isLarge()) {
         // Large items show their cached size, or PollTask2.toLocalTime of the id when that size
         // is 0. Other items show the id. The text starts at 2 × iconWidth + 16 = 28 pixels.
         text = item.getCachedSize() == 0L?PollTask2.toLocalTime(item.getItemId()) + "":item.getCachedSize() + "";
         Fonts.drawString(text, (this.iconWidth << 1) + 16, y + (this.rowSpan - this.rowHeight) / 2, 20, g);
      } else {
         text = item.getItemId() + "";
         Fonts.drawString(text, (this.iconWidth << 1) + 16, y + (this.rowSpan - this.rowHeight) / 2, 20, g);
      }

      // names longer than 8 characters are cut off
      String name = item.getDisplayName();
      if(name.length() > 8) {
         name = name.substring(0, 8);
      }

      // Centred at three quarters of the width, under the right header label.
      Fonts.drawString(name, 3 * super.bounds.width / 4, y + (this.rowSpan - this.rowHeight) / 2, 17, g);
   }

   public final CacheRecord getSelectedItem() {
      // Returns null for a missing or empty list; otherwise selectedIndex must be in range.
      return this.items != null && this.items.size() != 0?(CacheRecord)this.items.elementAt(this.selectedIndex):null;
   }

   /**
    * Keys are handled in priority order. In compact mode the dialog takes every key, and an open
    * panel takes every key otherwise. The left soft key opens the member menu and the panel. Right
    * soft or clear closes the screen even when the list is empty, because that check comes before
    * the null check. Navigation needs a selected item.
    */
   public final void onKeyEvent(int key) {
      if(Flags.isCompact()) {
         this.host6.dialog.handleKey(key);
      } else {
         if(this.downloadPanel.isOpen()) {
            this.downloadPanel.handleKey(key);
            return;
         }

         if(key == PlatformInfo.getLeftSoftKey() && this.items != null && this.items.size() > 0) {
            this.host6.groupScreen.showMemberMenu(this.getSelectedItem());
            this.downloadPanel.setOpen(true);
            return;
         }

         CacheRecord selected = this.getSelectedItem();
         if(key == PlatformInfo.getRightSoftKey() || key == PlatformInfo.getClearKey()) {
            this.close();
            return;
         }

         if(selected == null) {
            return;
         }

         // Game actions 1, 6 and 8 are UP, DOWN and FIRE. The digit switch below also runs for the
         // same key, so a key matching both applies both moves.
         switch(host.getGameAction(key)) {
         case 1:
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               if(this.selectedIndex < this.topIndex) {
                  --this.topIndex;
               }
            }
            break;
         case 6:
            if(this.selectedIndex < this.items.size() - 1) {
               ++this.selectedIndex;
               // With topIndex 0 and 12 rows, moving to index 12 scrolls topIndex to 1.
               if(this.selectedIndex > this.topIndex + this.visibleRows - 1) {
                  ++this.topIndex;
               }
            }
            break;
         case 8:
            // The item type is cast to short, which keeps only its low 16 bits.
            this.host6.showContact(selected.getItemId(), (short) selected.getItemType());
         }

         // number keys: 1 page up, 3 first, 4 page down, 6 last
         switch(key) {
         case 49:
            // From index 5 with 12 rows the result is -7, which is clamped to 0, and topIndex
            // follows it up.
            this.selectedIndex -= this.visibleRows;
            if(this.selectedIndex < 0) {
               this.selectedIndex = 0;
            }

            if(this.selectedIndex < this.topIndex) {
               this.topIndex = this.selectedIndex;
            }
            break;
         case 51:
            this.selectedIndex = 0;
            this.topIndex = 0;
            break;
         case 52:
            // With 30 items, topIndex 0 and selection 3, the selection goes to 15 and topIndex to
            // 15 - 11 = 4, so the selection becomes the bottom row.
            this.selectedIndex += this.visibleRows;
            int size = this.items.size();
            if(this.selectedIndex > size - 1) {
               this.selectedIndex = size - 1;
            }

            if(this.selectedIndex > this.topIndex + this.visibleRows - 1) {
               this.topIndex = this.selectedIndex - (this.visibleRows - 1);
            }
            break;
         case 54:
            // With 30 items and 12 rows this gives selection 29 and topIndex 18; with 5 items
            // topIndex would be -6 and is clamped to 0.
            this.selectedIndex = this.items.size() - 1;
            this.topIndex = this.selectedIndex - (this.visibleRows - 1);
            if(this.topIndex < 0) {
               this.topIndex = 0;
            }
         }

      }
   }

   public final void onFire(Object source) {
   }

   public final void onLeftSoftKey(Object source) {
      // Only the timeout dialog reacts to the left soft key, and it just closes.
      int resultId = this.host6.dialog.getResultId();
      if(resultId == cmdTimeout) {
         this.host6.dialog.hide();
      }

   }

   public final void onRightSoftKey(Object source) {
      // The dialog is hidden first for every result id; only cmdBack then goes back.
      int resultId = this.host6.dialog.getResultId();
      this.host6.dialog.hide();
      if(resultId == cmdBack) {
         host.goBack();
      } else if(resultId == cmdTimeout) {
         return;
      }
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public final void removeItemById(long id) {
      // Null entries are skipped. Each removal moves the selection up one when it is above 0,
      // whatever position the removed item held, and pulls topIndex up if the selection leaves the
      // window.
      for(int index = 0; index < this.items.size(); ++index) {
         CacheRecord item;
         if((item = (CacheRecord)this.items.elementAt(index)) != null && item.getItemId() == id) {
            this.items.removeElementAt(index);
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               if(this.selectedIndex < this.topIndex) {
                  --this.topIndex;
               }
            }
         }
      }

   }

   public final boolean isAnimating() {
      // shows a timeout notice once the timer has run for more than 20 seconds
      if(this.timing) {
         // startTime is captured on the first call after startTimer, so the wait counts from the
         // first poll. stopTimer clears timing, so the timeout dialog opens only once per start.
         // The method returns true whether or not the timer is running.
         if(this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
         }

         this.nowTime = System.currentTimeMillis();
         if(this.nowTime - this.startTime > 20000L) {
            this.host6.dialog.open(Strings.get(669), Strings.get(0), "", 3, cmdTimeout, this, true);
            this.stopTimer();
         }
      }

      return true;
   }

   public final void startTimer() {
      // A startTime of 0 tells isAnimating to capture a fresh start time.
      this.startTime = 0L;
      this.nowTime = 0L;
      this.timing = true;
   }

   public final void stopTimer() {
      this.startTime = 0L;
      this.nowTime = 0L;
      this.timing = false;
   }
}
