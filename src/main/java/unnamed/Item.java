package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One tab of an ItemContainer carousel. It paints into the carousel's item area, names its two
 * soft keys, and may open a popup (the item is then modal) over part of that area.
 */
public abstract class Item {
   /** Tab kind, which also picks the tab's icon. */
   public int type;
   protected String title;
   public String leftLabel = "";
   public String rightLabel = "";
   /** The carousel holding this item; null until the item is added to one. */
   protected ItemContainer screen;
   private boolean active = false;
   private boolean modal = false;
   private boolean dimRequest = false;
   private Rect popupBounds = null;

   public Item(int type, String title) {
      this.type = type;
      this.title = title;
   }

   public final void setOwner(ItemContainer owner) {
      this.screen = owner;
   }

   public String getTitle() {
      return this.title;
   }

   public final String getLeftCommand() {
      return this.leftLabel;
   }

   public final String getRightCommand() {
      return this.rightLabel;
   }

   /**
    * Called by the carousel when this item becomes the selected one.
    */
   public void activate() {
      this.active = true;
   }

   /**
    * Called by the carousel when another item is selected instead of this one.
    */
   public void deactivate() {
      this.active = false;
      this.onHide();
   }

   public final boolean isActive() {
      return this.active;
   }

   protected void onHide() {
   }

   /**
    * Lays the item out again for the current size of its carousel.
    */
   public final void layout() {
      if (this.screen != null) {
         this.onLayout(this.screen);
      }
   }

   protected void onLayout(ItemContainer carousel) {
      this.screen = carousel;
   }

   /**
    * Marks that a popup is open over the item. Opening it asks the carousel to dim the area around
    * the popup once.
    */
   public final void setScrollVisible(boolean open) {
      if (open && !this.modal) {
         this.dimRequest = true;
      }
      this.modal = open;
      if (!open) {
         this.popupBounds = null;
      }
   }

   /**
    * Bounds of the open popup in item coordinates; the carousel dims everything around it.
    */
   public final void setCursor(Rect bounds) {
      this.popupBounds = bounds;
   }

   public final boolean isModal() {
      return this.modal;
   }

   public final Rect getPopupBounds() {
      return this.popupBounds;
   }

   public final boolean hasDimRequest() {
      return this.dimRequest;
   }

   public final void setDimRequest(boolean dim) {
      this.dimRequest = dim;
   }

   /**
    * Whether the item wants the LEFT/RIGHT and 0 keys for itself instead of the carousel.
    */
   public boolean capturesKeys() {
      return this.modal;
   }

   public void handleKey(int key) {
   }

   /**
    * Called with the key code when a key is released.
    */
   public void handleAction(int key) {
   }

   public abstract void paint(Graphics graphics);

   public boolean isAnimating() {
      return false;
   }

   public void paintBorder(Graphics graphics) {
   }

   public void paintContent(Graphics graphics) {
   }

   public void paintOverlay(Graphics graphics) {
   }
}
