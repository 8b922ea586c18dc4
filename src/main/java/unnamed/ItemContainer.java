/*
 * Screen holding an ordered, duplicate-free Vector of Items, with selectedIndex marking at most
 * one selected item. Adding, inserting and removing shift selectedIndex so it follows its item
 * when the list moves. selectIndex calls deactivate on the old item and activate on the new one
 * when the index changes. isAnimating and the three paint methods delegate only to the selected
 * item, and subclasses supply the item size.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ItemContainer extends Screen {
   private Vector items = new Vector(5);
   /**
    * -1 means nothing is selected.
    */
   private int selectedIndex = -1;

   public ItemContainer(MainCanvas2 canvas) {
      super(canvas);
   }

   /**
    * Returns the new item's index, or -1 if the item is already present, and makes this container
    * its owner.
    */
   public final synchronized int addItem(Item item) {
      if (this.items.contains(item)) {
         return -1;
      } else {
         this.items.addElement(item);
         item.setOwner(this);
         return this.items.size() - 1;
      }
   }

   /**
    * An item already present is ignored. Inserting at or before the selection raises selectedIndex
    * by one through selectIndex: with B selected at 1 in A, B, C, inserting at 0 makes it 2, still
    * on B.
    */
   public final synchronized void insertItem(Item item, int index) {
      if (this.items.contains(item)) {
         return;
      }

      this.items.insertElementAt(item, index);
      item.setOwner(this);
      if (this.selectedIndex < 0) {
         return;
      }

      if (index <= this.selectedIndex) {
         this.selectIndex(this.selectedIndex + 1);
      }

   }

   /**
    * The -1 that indexOf gives for an absent item fails the range check, so removeItem returns
    * false. Removing below the selection shifts it down, and removing the selected item clears it
    * without calling deactivate.
    */
   private synchronized boolean removeAt(int index) {
      if (index >= 0 && index <= this.getCount() - 1) {
         this.items.removeElementAt(index);
         if (index < this.selectedIndex) {
            this.selectIndex(this.selectedIndex - 1);
         } else if (index == this.selectedIndex) {
            this.selectedIndex = -1;
         }

         return true;
      }

      return false;
   }

   public final synchronized boolean removeItem(Item item) {
      return this.removeAt(this.items.indexOf(item));
   }

   /**
    * An out-of-range index returns false and keeps the selection. The index is swapped under the
    * lock, but deactivate and activate run after the lock is released, and re-selecting the
    * current index returns true without calling either.
    */
   public boolean selectIndex(int index) {
      Item previous = null;
      Item current = null;
      int oldIndex = this.selectedIndex;
      synchronized (this) {
         if (index < 0 || index > this.getCount() - 1) {
            return false;
         }

         previous = this.getSelectedItem();
         this.selectedIndex = index;
         current = this.getSelectedItem();
      }

      if (oldIndex != index && previous != null) {
         previous.deactivate();
      }

      if (oldIndex != index && current != null) {
         current.activate();
      }

      return true;
   }

   public final boolean selectItem(Item item) {
      return this.selectIndex(this.items.indexOf(item));
   }

   public final int getSelectedIndex() {
      // Gives -1 both when nothing is selected and when the index no longer fits the list.
      if (this.selectedIndex < 0 || this.selectedIndex > this.getCount() - 1) {
         return -1;
      }
      return this.selectedIndex;
   }

   public final synchronized Item getSelectedItem() {
      return this.selectedIndex >= 0 && this.selectedIndex <= this.getCount() - 1 ? (Item) this.items.elementAt(this.selectedIndex) : null;
   }

   public final synchronized int getCount() {
      return this.items.size();
   }

   /**
    * Wraps around: with 3 items, index 2 goes to (2 + 1) % 3 = 0. Returns false when nothing is
    * selected.
    */
   public boolean selectNext() {
      int count = this.getCount();
      if (this.selectedIndex >= 0 && this.selectedIndex <= count - 1 && count != 0) {
         return this.selectIndex((this.selectedIndex + 1) % count);
      }
      return false;
   }

   /**
    * Wraps backwards: with 3 items, index 0 goes to (0 + 3 - 1) % 3 = 2; adding count keeps the
    * operand non-negative.
    */
   public boolean selectPrevious() {
      int count = this.getCount();
      if (this.selectedIndex >= 0 && this.selectedIndex <= count - 1 && count != 0) {
         return this.selectIndex((this.selectedIndex + count - 1) % count);
      }
      return false;
   }

   public final synchronized Item getItem(int index) {
      return index >= 0 && index <= this.getCount() - 1 ? (Item) this.items.elementAt(index) : null;
   }

   public abstract int getItemWidth();

   public abstract int getItemHeight();

   /**
    * Width of the area an item paints into, the same as getItemWidth.
    */
   public final int getWidth() {
      return this.getItemWidth();
   }

   public final int getHeight() {
      return this.getItemHeight();
   }

   public boolean isAnimating() {
      // Animates only while the selected item is active.
      if (this.getSelectedItem() != null) {
         return this.getSelectedItem().isActive();
      }
      return false;
   }

   public void paintBorder(Graphics g) {
      if (this.getSelectedItem() != null) {
         this.getSelectedItem().paintBorder(g);
      }

   }

   public void paintContent(Graphics g) {
      if (this.getSelectedItem() != null) {
         this.getSelectedItem().paint(g);
      }

   }

   public void paintOverlay(Graphics g) {
      if (this.getSelectedItem() != null) {
         this.getSelectedItem().paintOverlay(g);
      }
   }
}
