package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Widget screen that hands canvas events to named hooks: keys to handleKey, key releases to
 * handleAction, taps to pointerPressed, and painting to paintContent. It also keeps the
 * drag state and the list area that touch handling tests against.
 */
public abstract class BaseScreen extends Widget {
   /** The canvas the screen is shown on; the same object as host. */
   public MainCanvas2 display;
   /** The canvas again, under the name the page screens use for leaving. */
   public MainCanvas2 appExit;
   /** Area holding the screen's rows, for hit tests; set by the subclass layout. */
   public Rect listArea = new Rect();
   /** Set while the pointer moves with the button held. */
   public boolean dragging = false;
   /** Set once a press has turned into a drag, so its release does not count as a tap. */
   public boolean dragged = false;
   private boolean active = false;
   private boolean focusable = false;
   private boolean fullScreen = false;

   public BaseScreen(MainCanvas2 display) {
      super(display);
      this.display = display;
      this.appExit = display;
   }

   public final void setActive(boolean active) {
      this.active = active;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   public boolean isFocusable() {
      return this.focusable;
   }

   /**
    * A full-screen page covers the whole canvas, with no title band or soft-key bar of its host.
    */
   public final void setFullScreen(boolean fullScreen) {
      this.fullScreen = fullScreen;
   }

   public final boolean isFullScreen() {
      return this.fullScreen;
   }

   protected void onKeyEvent(int keyCode) {
      this.handleKey(keyCode);
   }

   protected void onAction(int keyCode) {
      this.handleAction(keyCode);
   }

   protected void onPointer(int x, int y) {
      this.dragged = false;
      this.pointerPressed(x, y);
   }

   protected void handleKey(int keyCode) {
   }

   public void handleAction(int keyCode) {
   }

   public void pointerPressed(int x, int y) {
   }

   public void paint(Graphics graphics) {
      this.paintContent(graphics);
   }
}
