package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen view drawn on the main canvas, with soft-key labels and an optional overlay area.
 * Its static state is shared by every view: a lock the painting thread holds while a page is
 * drawn, the count of frames waiting for it, and the flag asking for a full repaint.
 */
public abstract class Screen extends Widget {
   public static final Object lock = new Object();
   public static int pendingFrames = 0;
   private static boolean fullRepaint = false;

   /** The canvas the view is shown on; the same object as host. */
   public MainCanvas2 canvas;
   public String leftLabel = "";
   public String rightLabel = "";
   public int type;
   public String title;
   /** True while a popup covers part of the view. */
   protected boolean overlay = false;
   /** The part of the canvas the overlay leaves uncovered, or null for the whole view. */
   protected Rect viewport = null;

   public Screen(MainCanvas2 canvas) {
      super(canvas);
      this.canvas = canvas;
   }

   /**
    * Leaves host, canvas and bounds null, like the no-argument Widget constructor.
    */
   public Screen(int type, String title) {
      super();
      this.type = type;
      this.title = title;
   }

   public static void setFullRepaint(boolean full) {
      synchronized (lock) {
         fullRepaint = full;
      }
   }

   public static boolean isFullRepaint() {
      return fullRepaint;
   }

   public final void setOverlay(boolean overlay) {
      this.overlay = overlay;
      if (!overlay) {
         this.viewport = null;
      }
   }

   public final void setViewport(Rect viewport) {
      this.viewport = viewport;
   }

   public void onPause() {
   }

   public abstract void paint(Graphics graphics);
}
