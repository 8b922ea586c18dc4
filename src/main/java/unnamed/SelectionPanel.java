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
   Rect viewArea;
   public Rect contentArea;
   String title;
   Rect rowArea;
   int rowHeight;
   int maxScroll;
   int listHeight;
   boolean active;
   boolean atTop;
   boolean dirty;
   int topIndex;
   int visibleRows;
   int rowPitch;
   int selectedIndex;
   Vector entries;
   int[] flags;

   /**
    * selectedIndex must index an entry. The constructor sets it to -1, and only reset sets it to
    * 0.
    */
   public final void openSelected() {
      NamedIndex item;
      int index;
      PollTask2.select(index = (item = (NamedIndex)this.entries.elementAt(this.selectedIndex)).index);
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
      new Rect();
      new Rect();
      this.rowArea = new Rect();
      this.active = false;
      this.atTop = true;
      this.dirty = false;
      this.topIndex = 0;
      this.visibleRows = 0;
      this.rowPitch = 0;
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
      this.rowPitch = 4 + panel.font.getHeight() + 2;
      panel.visibleRows = (areaHeight - 5) / panel.rowPitch;
      // On an exact fit one row is dropped. For a height of 205: (205 - 5) / 20 = 10 with
      // remainder 0, so 9 rows.
      if((areaHeight - 5) % panel.rowPitch == 0) {
         --panel.visibleRows;
      }

      panel.viewArea = new Rect(0, 24, owner.getScreenWidth(), areaHeight);
      // With a pitch of 20, rows and icons are 17 px square.
      panel.rowHeight = panel.rowPitch - 3;
      this.maxScroll = this.contentArea.height - 24 - (this.rowHeight << 1) - 5;
      this.listHeight = this.contentArea.height - 24;
   }

   public final void paintIcon(int x, int y, Graphics g) {
      ShapeDrawer.drawInsetBox(x, y, this.rowHeight, this.rowHeight, MainScreen.palette.borderColor, MainScreen.palette.borderColor, g);
   }

   /**
    * Draws a 2 px wide, 9 px shaft centred in a rowHeight square, with the head at its lower end.
    */
   public final void paintUpArrow(int color, int x, int y, Graphics g) {
      g.setColor(color);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2, y + this.rowHeight / 2 - 4 + 8);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4 + 8);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4 + 8, x + this.rowHeight / 2 - 3, y + this.rowHeight / 2 - 4 + 8 - 3);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4 + 8, x + this.rowHeight / 2 + 4, y + this.rowHeight / 2 - 4 + 8 - 3);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4 + 8 - 1, x + this.rowHeight / 2 - 3 + 1, y + this.rowHeight / 2 - 4 + 8 - 3);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4 + 8 - 1, x + this.rowHeight / 2 + 3, y + this.rowHeight / 2 - 4 + 8 - 3);
   }

   /**
    * Same shaft as paintUpArrow, with the head at its upper end.
    */
   public final void paintDownArrow(int color, int x, int y, Graphics g) {
      g.setColor(color);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2, y + this.rowHeight / 2 - 4 + 8);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4 + 8);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2 - 3, y + this.rowHeight / 2 - 4 + 3);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4, x + this.rowHeight / 2 + 4, y + this.rowHeight / 2 - 4 + 3);
      g.drawLine(x + this.rowHeight / 2, y + this.rowHeight / 2 - 4 + 1, x + this.rowHeight / 2 - 3 + 1, y + this.rowHeight / 2 - 4 + 3);
      g.drawLine(x + this.rowHeight / 2 + 1, y + this.rowHeight / 2 - 4 + 1, x + this.rowHeight / 2 + 3, y + this.rowHeight / 2 - 4 + 3);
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
