package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of NamedIndex entries shown in rows of fixed pitch, with 15 integer flags.
 */
final class SelectionPanel {
   private Font font;
   MainScreen owner;
   Rect frame;
   public Rect contentArea;
   String title;
   Rect listArea;
   /** Clip to restore after each row is drawn clipped to its label. */
   Rect savedClip;
   /** Label of the row being drawn. */
   String currentLabel;
   /** Label clip width of an ordinary row. */
   int clipWidth;
   /** Label clip width of the selected row in reorder mode, which leaves room for the arrows. */
   int selectedClipWidth;
   /** Side of the square arrow and focus boxes drawn on the selected row. */
   int arrowSize;
   int maxScroll;
   int listHeight;
   boolean active;
   boolean atTop;
   boolean dirty;
   int topIndex;
   int visibleRows;
   int rowHeight;
   int selectedIndex;
   Vector entries;
   int[] flags;

   /**
    * Asks the server to delete the group of the selected entry; the entry leaves the list when the
    * reply reloads it. selectedIndex must index an entry. The constructor sets it to -1, and only
    * reset sets it to 0.
    */
   public final void removeSelected() {
      NamedIndex item = (NamedIndex)this.entries.elementAt(this.selectedIndex);
      PollTask2.sendCode(item.index);
   }

   /**
    * Takes the current order of the entries as the baseline that a reorder is compared against.
    */
   public final void beginReorder() {
      this.clearFlags();
      for(int i = 0; i < this.entries.size() && i < 15; ++i) {
         this.flags[i] = ((NamedIndex)this.entries.elementAt(i)).index;
      }
   }

   public final void reset() {
      this.selectedIndex = 0;
      this.topIndex = 0;
   }

   /**
    * Sets the status bar text. atTop is updated only when activating with more than one entry.
    */
   public final void setActive(boolean active) {
      this.active = active;
      if(this.active) {
         this.title = Strings.get(583);
         SelectionPanel panel = this;
         if(this.entries.size() > 1) {
            if(this.selectedIndex == 0) {
               this.atTop = true;
               return;
            }

            this.atTop = false;
            return;
         }
      } else {
         this.title = Strings.get(584);
      }
   }

   public final void clearFlags() {
      for(int i = 0; i < 15; ++i) {
         this.flags[i] = 0;
      }

   }

   /**
    * More than 15 values overflow flags. Fewer values leave the remaining flags unchanged.
    */
   public final void setFlags(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         this.flags[i] = values[i];
      }

   }

   public SelectionPanel(MainScreen owner) {
      this.font = Fonts.panelFont;
      this.savedClip = new Rect();
      this.listArea = new Rect();
      this.active = false;
      this.atTop = true;
      this.dirty = false;
      this.topIndex = 0;
      this.visibleRows = 0;
      this.rowHeight = 0;
      this.selectedIndex = -1;
      this.owner = owner;
      this.entries = new Vector();
      this.flags = new int[15];
      this.clearFlags();
      this.contentArea = owner.gameCanvas.getBounds();
      // Screen height minus the bottom panel and the 24 px band above viewArea.
      int areaHeight = owner.getScreenHeight() - MainScreen.panelHeight - 24;
      SelectionPanel panel = this;
      // Example: a 14 px font gives a pitch of 4 + 14 + 2 = 20.
      this.rowHeight = 4 + panel.font.getHeight() + 2;
      panel.visibleRows = (areaHeight - 5) / panel.rowHeight;
      // On an exact fit one row is dropped. For a height of 205: (205 - 5) / 20 = 10 with
      // remainder 0, so 9 rows.
      if((areaHeight - 5) % panel.rowHeight == 0) {
         --panel.visibleRows;
      }

      panel.frame = new Rect(0, 24, owner.getScreenWidth(), areaHeight);
      // With a row height of 20, the arrow boxes are 17 px square.
      panel.arrowSize = panel.rowHeight - 3;
      // Labels start at x 12; ordinary rows end at the row separator, the selected row in reorder
      // mode before its two arrow boxes.
      this.clipWidth = panel.frame.width - 8 - MainScreen.scrollBarWidth - 12;
      this.selectedClipWidth = panel.frame.width - 12 - panel.arrowSize - 2 - panel.arrowSize - 1 - 2 - 12;
      this.maxScroll = this.contentArea.height - 24 - (this.arrowSize << 1) - 5;
      this.listHeight = this.contentArea.height - 24;
   }

   public final void drawArrowFocus(int x, int y, Graphics g) {
      ShapeDrawer.drawInsetBox(x, y, this.arrowSize, this.arrowSize, MainScreen.palette.borderColor, MainScreen.palette.borderColor, g);
   }

   /**
    * Draws a 2 px wide, 9 px shaft centred in an arrowSize square, with the head at its lower end.
    */
   public final void drawDownArrow(int color, int x, int y, Graphics g) {
      g.setColor(color);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2, y + this.arrowSize / 2 - 4 + 8);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4 + 8);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4 + 8, x + this.arrowSize / 2 - 3, y + this.arrowSize / 2 - 4 + 8 - 3);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4 + 8, x + this.arrowSize / 2 + 4, y + this.arrowSize / 2 - 4 + 8 - 3);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4 + 8 - 1, x + this.arrowSize / 2 - 3 + 1, y + this.arrowSize / 2 - 4 + 8 - 3);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4 + 8 - 1, x + this.arrowSize / 2 + 3, y + this.arrowSize / 2 - 4 + 8 - 3);
   }

   /**
    * Same shaft as drawDownArrow, with the head at its upper end.
    */
   public final void drawUpArrow(int color, int x, int y, Graphics g) {
      g.setColor(color);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2, y + this.arrowSize / 2 - 4 + 8);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4 + 8);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2 - 3, y + this.arrowSize / 2 - 4 + 3);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4, x + this.arrowSize / 2 + 4, y + this.arrowSize / 2 - 4 + 3);
      g.drawLine(x + this.arrowSize / 2, y + this.arrowSize / 2 - 4 + 1, x + this.arrowSize / 2 - 3 + 1, y + this.arrowSize / 2 - 4 + 3);
      g.drawLine(x + this.arrowSize / 2 + 1, y + this.arrowSize / 2 - 4 + 1, x + this.arrowSize / 2 + 3, y + this.arrowSize / 2 - 4 + 3);
   }

   /**
    * Each removal is followed by an insert at the same index. The size and all other positions
    * stay fixed, so either index order works.
    */
   void swapEntries(int first, int second) {
      NamedIndex firstEntry = (NamedIndex)this.entries.elementAt(first);
      NamedIndex secondEntry = (NamedIndex)this.entries.elementAt(second);
      this.entries.removeElementAt(first);
      this.entries.insertElementAt(secondEntry, first);
      this.entries.removeElementAt(second);
      this.entries.insertElementAt(firstEntry, second);
   }

   /**
    * Also clears dirty. The selection and top index are left unchanged.
    */
   public final void clearEntries() {
      this.entries.removeAllElements();
      this.dirty = false;
   }
}
