/*
 * Hosts the app's screens on one full-screen canvas: a stack holds both Widgets drawn here and
 * other LCDUI Displayables, showScreen and showDisplayable put one on the display and may push it,
 * and goBack, popTo and moveToTop unwind the stack and show what is left on top. Key and pointer
 * events go to the current Widget, with the canvas running its own key auto-repeat on a timer. One
 * timer drives periodic ticks through PollTask; another runs key repeat and the tasks given to
 * scheduleTask, which accepts them only after start. Painting state shared between the timer
 * threads and the paint call is guarded by lock, and the stack by its own monitor. owner must be
 * set before the first key event, since handleKey uses it without a null check.
 */
package unnamed;

import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas2 extends Canvas {
   /**
    * Tick period in milliseconds; the constructor sets it to 100, and fps is derived from it once,
    * giving 1000 / 100 = 10 ticks per second.
    */
   private int tickInterval;
   private int tickCount;
   private volatile boolean running;
   /**
    * Two timers, so tick polling runs on its own thread apart from key repeat and scheduled tasks;
    * tickTimer exists only after start.
    */
   private Timer tickTimer;
   private Timer taskTimer;
   /** The tasks offered through scheduleTask, which cancelAll stops. */
   private final Vector tasks = new Vector();
   /**
    * Mixes Widget entries (drawn on this canvas) with other Displayables; showAlert and popTo tell
    * them apart with instanceof.
    */
   private Stack screenStack;
   private Widget currentScreen;
   /**
    * What showDisplayable or showScreen put on the display last. goBack reads it: Display.getCurrent
    * changes only when the event queue gets to it, so a command handler still sees the old screen.
    */
   private Displayable shown;
   private PollTask tickTask;
   private Rect bounds;
   private static MIDlet midlet;
   /**
    * Count of full repaints still owed; requestRepaint sets it to 3 and each paint call uses up
    * one.
    */
   private int repaintRequests;
   private boolean screenChanging;
   private SplashScreen inputWatcher;
   /**
    * Auto-repeat delays in milliseconds, read through repeatIndex: the first repeat waits 1000 ms,
    * the next ones get shorter.
    */
   private static final int[] repeatDelays = new int[] {1000, 250, 100, 100, 100, 80, 80};
   private static final int[] longPressDelays = new int[] {1000, 400, 100, 50, 50, 50, 50};
   /**
    * The repeat table in use; it starts as repeatDelays and setDelays can swap in longPressDelays.
    */
   private int[] delays;
   /**
    * 9999 means no key is held; the constructor and cancelRepeat both reset it to that value.
    */
   private int lastKey;
   private int repeatIndex;
   private CycleTimerTask repeatTask;
   private static boolean inputEnabled = true;
   public MainScreen owner;
   private boolean ready;
   private int holdTicks;
   private boolean pointerDown;
   private int fps;
   private boolean pointerDragging;
   private int pointerX;
   private int pointerY;
   /**
    * Guards repaintRequests, repaintPending and each screen's needsLayout, which timer threads set
    * and paint clears.
    */
   private final Object lock;
   /**
    * Set by tick when the owner asks for a repaint; cleared only when paintCurrent paints the
    * owner.
    */
   private boolean repaintPending;

   static {
      new StringBuffer();
   }

   /**
    * Stores the MIDlet in a static field, so the latest canvas built decides which Display the
    * static helpers use.
    */
   public MainCanvas2(MIDlet midletInstance) {
      this.tickInterval = 100;
      this.tickCount = 0;
      this.running = false;
      this.tickTimer = null;
      this.taskTimer = new Timer();
      this.screenStack = new Stack();
      this.tickTask = null;
      this.repaintRequests = 0;
      this.screenChanging = false;
      this.delays = repeatDelays;
      this.lastKey = 9999;
      this.repeatIndex = 0;
      this.ready = true;
      this.holdTicks = 0;
      this.pointerDown = false;
      this.fps = 1000 / this.tickInterval;
      this.pointerDragging = false;
      this.pointerX = 0;
      this.pointerY = 0;
      this.lock = new Object();
      midlet = midletInstance;
      this.setFullScreenMode(true);
      // super.getWidth and super.getHeight are needed here, because this class's getWidth and
      // getHeight read bounds, which is still null. Full-screen mode is switched on first because
      // it changes the reported size.
      this.bounds = new Rect(0, 0, super.getWidth(), super.getHeight());
   }

   /**
    * Takes the current display size again and asks for a full repaint.
    */
   public final void reset() {
      this.updateBounds();
      this.requestRepaint();
   }

   /**
    * Asks for three full repaints rather than one: for example, paint decrements 3 to 2, 1, then
    * 0, and only the fourth call may try a partial paint.
    */
   public final void requestRepaint() {
      synchronized (this.lock) {
         this.repaintRequests = 3;
      }
   }

   /**
    * Runs once: while running is true later calls return at once, and only the shown constructor
    * sets running to false. The first tick comes one interval after start, then one every
    * tickInterval milliseconds.
    */
   public final synchronized void start() {
      if (this.running) {
         return;
      } else {
         this.tickTimer = new Timer();
         this.tickTask = new PollTask(this);
         this.tickTimer.schedule(this.tickTask, (long)this.tickInterval, (long)this.tickInterval);
         this.running = true;
      }
   }

   public final int getTickInterval() {
      return this.tickInterval;
   }

   /**
    * Advances every second tick; for example, tickCount 7 gives 3, so with 100 ms ticks the value
    * changes every 200 ms.
    */
   public final int getHalfTickCount() {
      return this.tickCount >> 1;
   }

   public static MIDlet getMidlet() {
      return midlet;
   }

   public static Display getDisplay() {
      return Display.getDisplay(midlet);
   }

   /**
    * Does nothing before start. period is used both as the first delay and as the repeat period.
    * With fixedRate, late runs are caught up; otherwise each run waits period after the last one
    * actually ran.
    */
   public final synchronized void scheduleTask(TimerTask task, long period, boolean fixedRate) {
      if(!this.running) {
         return;
      }

      // Recording the task lets cancelAll stop it later. A TimerTask can be scheduled only once,
      // so a cancelled or already scheduled task makes Timer throw IllegalStateException.
      this.tasks.addElement(task);
      if(fixedRate) {
         this.taskTimer.scheduleAtFixedRate(task, period, period);
      } else {
         this.taskTimer.schedule(task, period, period);
      }
   }

   public final void repaintBounds() {
      this.repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
   }

   /**
    * Lays the current screen out again with updateBounds(true) and asks for full repaints, since
    * hideNotify dropped the owed ones.
    */
   protected final void showNotify() {
      if(this.currentScreen != null) {
         this.currentScreen.updateBounds(true);
      }

      MenuList2.markAnyShown();
      this.requestRepaint();
   }

   protected final void hideNotify() {
      // Once the canvas is hidden the key release goes to whatever is shown instead, so a running
      // repeat is stopped here.
      this.cancelRepeat();
      if(this.currentScreen != null) {
         this.currentScreen.onCreate();
      }

      MenuList2.markAnyShown();
      synchronized (this.lock) {
         // Nothing owed is painted while hidden; showNotify asks for full repaints again.
         this.repaintRequests = 0;
      }
   }
   protected final void keyPressed(int keyCode) {
      this.handleKey(keyCode, 0);
   }

   protected final void keyReleased(int keyCode) {
      this.handleKey(keyCode, 1);
   }

   protected final void keyRepeated(int keyCode) {
      this.handleKey(keyCode, 2);
   }

   /**
    * eventType 0 is a press, 1 a release and 2 a platform repeat; platform repeats are ignored
    * because the canvas times its own repeats.
    */
   private void handleKey(int keyCode, int eventType) {
      this.owner.setOverlayHidden(false);

      if(this.currentScreen != null) {
         switch(eventType) {
         case 0:
            this.currentScreen.onKeyEvent(keyCode);
            int gameAction = this.getGameAction(keyCode);
            // Canvas game actions 1, 6, 2 and 5 are UP, DOWN, LEFT and RIGHT; any other key that
            // is not a dial key gets no repeat.
            if(!isDialKey(keyCode) && gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5) {
               break;
            }

            // dial keys and arrow keys auto-repeat while held
            this.lastKey = keyCode;
            this.repeatIndex = 0;
            this.repeatTask = new CycleTimerTask(this);
            // Only the first repeat is scheduled here, delays[0] after the press (1000 ms with the
            // default table); the repeat task is created with this canvas.
            this.taskTimer.schedule(this.repeatTask, (long)this.delays[this.repeatIndex]);
            break;
         case 1:
            // The action fires on release, not on press, and release also ends any auto-repeat.
            this.currentScreen.onAction(keyCode);
            this.cancelRepeat();
            break;
         case 2:
         default:
         }

         // Each key event that reaches a screen stamps the splash watcher's start time, including
         // releases and repeats.
         if(this.inputWatcher != null) {
            this.inputWatcher.startedAt = System.currentTimeMillis();
         }
      }

      this.requestRepaint();
   }

   public final void cancelRepeat() {
      if(this.repeatTask != null) {
         this.repeatTask.cancel();
         this.repeatTask = null;
      }

      this.repeatIndex = 0;
      this.lastKey = 9999;
   }

   /**
    * Reads and clears needsLayout under lock, so a flag a timer thread sets after this point
    * survives for the next paint. Returns true if the border or the owner was drawn; false makes
    * paint do a full repaint.
    */
   private boolean paintCurrent(Graphics graphics) {
      boolean painted;
      synchronized (this.lock) {
         painted = this.currentScreen.needsLayout;
         this.currentScreen.needsLayout = false;
      }

      if(painted) {
         this.currentScreen.paintBorder(graphics);
      }

      if(this.repaintPending) {
         synchronized (this.lock) {
            this.repaintPending = false;
         }

         painted = true;
         this.owner.paint(graphics);
      }

      return painted;
   }

   protected final void paint(Graphics graphics) {
      boolean fullRepaint = false;
      synchronized (this.lock) {
         // Takes one owed full repaint per paint call.
         if(this.repaintRequests > 0) {
            fullRepaint = true;
            this.repaintRequests--;
         }
      }

      // Partial painting is tried only when no full repaint is owed and a screen is set; if it
      // draws nothing, the whole screen is painted anyway.
      if(!fullRepaint && this.currentScreen != null && this.paintCurrent(graphics)) {
         return;
      } else {
         graphics.setFont(Fonts.defaultFont);
         // A full repaint clips to the whole canvas, so a partial repaint region does not limit
         // it.
         graphics.setClip(0, 0, this.bounds.width, this.bounds.height);
         if(this.currentScreen != null) {
            this.currentScreen.paint(graphics);
         }

      }
   }

   public final boolean isScreenChanging() {
      return this.screenChanging;
   }

   /**
    * Clears screenChanging, which showScreen sets. currentScreen is left as it is, so goBack later
    * sees the canvas is not what is shown.
    */
   public final void showDisplayable(Displayable displayable, boolean pushToStack) {
      this.screenChanging = false;
      if(displayable != null) {
         Display.getDisplay(midlet).setCurrent(displayable);
         this.shown = displayable;
         if(pushToStack) {
            synchronized (this.screenStack) {
               // As in showScreen, the screen left runs its hook before the new one is pushed.
               if(this.currentScreen != null) {
                  this.currentScreen.onCreate();
               }
               this.screenStack.push(displayable);
            }
         }

         // Blocks the calling thread for 100 ms after any switch, whether or not anything was
         // pushed; an interrupt only ends the wait early.
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            ;
         }
      }
   }

   /**
    * Picks the screen shown after the alert is dismissed: the stack top, or the canvas itself when
    * the top is a Widget drawn on it.
    */
   public final void showAlert(Alert alert) {
      Display display = Display.getDisplay(midlet);
      Object next = null;

      try {
         next = this.screenStack.peek();
      } catch (EmptyStackException e) {
         ;
      }

      // An empty stack leaves next null, so whatever is on the display now comes back after the
      // alert.
      if(next == null) {
         next = display.getCurrent();
      } else if(next instanceof Widget) {
         next = this;
      }

      display.setCurrent(alert, (Displayable)next);
   }

   /**
    * Works out what is on screen now, then pops to the right entry. The bottom entry is never
    * popped here. For example, with stack [A, B], both Widgets, and B showing: B is popped,
    * popTo(A) pops A and showScreen pushes it again, leaving [A] with A shown. With a single entry
    * nothing changes.
    */
   public final void goBack() {
      synchronized (this.screenStack) {
         if(!this.screenStack.empty()) {
            Object top = this.screenStack.peek();
            Display display = Display.getDisplay(midlet);
            Displayable current;
            if((current = this.shown != null ? this.shown : display.getCurrent()) != null) {
               if(current.equals(this)) {
                  // The canvas is showing but the top is not its current Widget, so the top entry
                  // is shown again rather than popped.
                  if(top.equals(this.currentScreen)) {
                     if(this.screenStack.size() > 1) {
                        this.screenStack.pop();
                        this.popTo(this.screenStack.peek());
                     }
                  } else {
                     this.popTo(top);
                  }
               } else if(top.equals(current)) {
                  if(this.screenStack.size() > 1) {
                     this.screenStack.pop();
                     this.popTo(this.screenStack.peek());
                  }
               } else if(this.screenStack.search(current) != -1) {
                  // A screen under the top was shown again (an SMS notice's 返回 shows the form
                  // first): the entries above it go.
                  this.moveToTop(current);
               } else {
                  // What is showing is not on the stack at all, so the top entry is shown again.
                  this.popTo(top);
               }
            }

         }
      }
   }

   /**
    * Stack.search matches with equals and returns -1 when absent. If screen is found, entries are
    * popped through it inclusive, and showing it again with pushToStack true puts it back on top.
    * For example, [A, B, C] with popTo(A) leaves [A].
    */
   public final void popTo(Object screen) {
      synchronized (this.screenStack) {
         if(this.screenStack.search(screen) != -1) {
            Object popped;
            do {
               popped = this.screenStack.pop();
            } while(!popped.equals(screen));

            if(popped instanceof Widget) {
               this.showScreen((Widget)popped, true);
            } else {
               this.showDisplayable((Displayable)popped, true);
            }
         } else {
            // If screen is not on the stack, this falls back to goBack, which usually pops to the
            // present top.
            this.goBack();
         }
      }

      this.requestRepaint();
   }

   public final void clearScreenStack() {
      synchronized (this.screenStack) {
         this.screenStack = new Stack();
      }
   }

   /**
    * Asks for a repaint even when the stack is empty; an empty stack yields null instead of an
    * exception.
    */
   public final Object popScreen() {
      try {
         this.requestRepaint();
         return this.screenStack.pop();
      } catch (EmptyStackException e) {
         return null;
      }
   }

   public final Object peekScreen() {
      try {
         return this.screenStack.peek();
      } catch (EmptyStackException e) {
         return null;
      }
   }

   public final int findScreen(Object screen) {
      synchronized (this.screenStack) {
         return this.screenStack.search(screen);
      }
   }

   /**
    * Drops every entry above screen and keeps screen on top; the order below is unchanged. For
    * example, [A, B, C] with moveToTop(B) pops C and B, then pushes B, giving [A, B]. An absent
    * screen changes nothing.
    */
   public final void moveToTop(Object screen) {
      synchronized (this.screenStack) {
         if(this.screenStack.search(screen) != -1) {
            Object popped;
            while(!(popped = this.screenStack.pop()).equals(screen)) {
               ;
            }

            this.screenStack.push(popped);
         }
      }
   }

   public final Rect getBounds() {
      return this.bounds;
   }

   public final int getWidth() {
      return this.bounds.width;
   }

   public final int getHeight() {
      return this.bounds.height;
   }

   /**
    * region is relative to the canvas bounds; the shown code always keeps the bounds origin at
    * 0,0, so no shift takes place.
    */
   public final void repaintRegion(Rect region) {
      this.repaint(this.bounds.x + region.x, this.bounds.y + region.y, region.width, region.height);
   }

   /**
    * Marks a screen change in progress, which showDisplayable clears. A null screen only brings
    * the canvas to the front and records it as shown.
    */
   public final void showScreen(Widget screen, boolean pushToStack) {
      this.screenChanging = true;
      Displayable current = this.shown;
      // Setting the canvas as current is skipped when it is already shown, and full-screen mode is
      // applied again after it is set.
      if(current == null || !current.equals(this)) {
         Display.getDisplay(midlet).setCurrent(this);
         this.setFullScreenMode(true);
      }
      this.shown = this;

      if(screen == null) {
         return;
      }

      Widget lastScreen = this.currentScreen;
      this.currentScreen = screen;
      if(lastScreen != null) {
         // The screen being left runs its onCreate hook, even when the same Widget is passed in
         // again, before the new one is laid out.
         lastScreen.onCreate();
      }

      this.currentScreen.updateBounds(false);
      if(pushToStack) {
         synchronized (this.screenStack) {
            this.screenStack.push(this.currentScreen);
         }
      }

      this.requestRepaint();
   }

   public final Widget getCurrentScreen() {
      return this.currentScreen;
   }

   /**
    * Returns -1 for dial keys without asking the platform, so number keys never count as arrows
    * here. Unknown key codes make Canvas.getGameAction throw IllegalArgumentException, and they
    * also give -1.
    */
   public final int getGameAction(int keyCode) {
      int action = -1;
      if(!isDialKey(keyCode)) {
         try {
            action = super.getGameAction(keyCode);
         } catch (IllegalArgumentException e) {
            ;
         }
      }

      return action;
   }

   /**
    * 48 to 57, 35 and 42 are the Canvas key codes KEY_NUM0 to KEY_NUM9, KEY_POUND and KEY_STAR.
    */
   public static boolean isDialKey(int keyCode) {
      return keyCode >= Math.min(48, 57) && keyCode <= Math.max(48, 57) || keyCode == 35 || keyCode == 42;
   }

   public final void setInputWatcher(SplashScreen watcher) {
      this.inputWatcher = watcher;
   }

   public static void setInputEnabled(boolean enabled) {
      inputEnabled = enabled;
   }

   public static boolean isInputEnabled() {
      return inputEnabled;
   }

   /**
    * Records where and when a press began; holdTicks restarts at 0 so a hold can be counted from
    * this press.
    */
   protected final void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.pointerDown = true;
      this.holdTicks = 0;
      // Any press while the splash watcher is not the current screen ends the splash.
      if(this.inputWatcher != null && this.currentScreen != this.inputWatcher) {
         this.inputWatcher.finishSplash();
      }

      // Only presses reach the screen (type 3); releases and drags just update the pointer flags.
      this.handlePointer(x, y, 3);
   }

   protected final void pointerReleased(int x, int y) {
      this.pointerDragging = false;
      this.pointerDown = false;
      this.handlePointer(x, y, 4);
   }

   /**
    * A drag clears pointerDown, so a press that starts moving no longer counts as held.
    */
   protected final void pointerDragged(int x, int y) {
      this.pointerDragging = true;
      this.pointerDown = false;
      this.handlePointer(x, y, 5);
   }

   private void handlePointer(int x, int y, int eventType) {
      int localX = x - this.bounds.x;
      int localY = y - this.bounds.y;
      if(this.currentScreen != null) {
         switch(eventType) {
         case 3:
            this.currentScreen.onPointer(localX, localY);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Size changes are not picked up here; bounds change only when reset or updateBounds runs.
    */
   public final void sizeChanged(int width, int height) {
   }

   /**
    * Passes the new size to the existing Rect rather than replacing it, so the object returned by
    * getBounds stays the same.
    */
   public final void updateBounds() {
      this.setFullScreenMode(true);
      int width = super.getWidth();
      int height = super.getHeight();
      if(this.bounds != null) {
         this.bounds.set(0, 0, width, height);
      } else {
         this.bounds = new Rect(0, 0, width, height);
      }

   }

   /** Ticks since start; animations pick their frame from it. */
   public final int getTickCount() {
      return this.tickCount;
   }

   public final int getFrame() {
      return this.tickCount;
   }

   public final int getFrameCount() {
      return this.tickCount;
   }

   public final int getFrameCounter() {
      return this.tickCount;
   }

   public final int getFrameTick() {
      return this.tickCount;
   }

   /** Ticks per second. */
   public final int getFrameRate() {
      return this.fps;
   }

   /** The search was left: drops the held key's repeat and goes back to the screen below. */
   public final void resetSearchState() {
      this.cancelRepeat();
      this.goBack();
      this.requestRepaint();
   }

   public final void restorePrevious() {
      this.goBack();
      this.requestRepaint();
   }

   public final int getAreaWidth() {
      return this.bounds.width;
   }

   public final int getAreaHeight() {
      return this.bounds.height;
   }

   public final int getScreenWidth() {
      return this.bounds.width;
   }

   public final Rect getScreenBounds() {
      return this.bounds;
   }

   /** Shows a form again that is already on the stack, without pushing it a second time. */
   public final Widget getCurrent() {
      return this.currentScreen;
   }

   public final Widget getCurrentWidget() {
      return this.currentScreen;
   }

   public final Widget currentScreen() {
      return this.currentScreen;
   }

   public final Widget getCurrentCallback() {
      return this.currentScreen;
   }

   /** Marks screen for a new layout and repaints it when it is the one showing. */
   public final void setDirty(Widget screen, boolean repaintNow) {
      synchronized (this.lock) {
         screen.needsLayout = true;
      }
      if (repaintNow && screen == this.currentScreen) {
         this.requestRepaint();
      }
   }

   /**
    * Stops every task scheduled on the canvas (page timers and the held key's auto-repeat). The
    * timer stays, so a key pressed meanwhile on another thread can still schedule its repeat.
    */
   public final synchronized void cancelAll() {
      this.cancelRepeat();
      for (int i = 0; i < this.tasks.size(); i++) {
         ((TimerTask) this.tasks.elementAt(i)).cancel();
      }
      this.tasks.removeAllElements();
   }

   /** Paints the pending repaint now instead of on the next tick. */
   public final void flush() {
      this.repaintBounds();
      this.serviceRepaints();
   }

   /** Closes the current screen and returns to the one below it. */
   public final void close() {
      this.goBack();
      this.requestRepaint();
   }

   /**
    * Static accessors that take the canvas as their first argument and give package classes access
    * to its private state. The increment helpers return the value before the increment: with
    * repeatIndex 0, incrementRepeatIndex returns 0 and leaves 1.
    */
   static Widget getScreen(MainCanvas2 param) {
      return param.currentScreen;
   }

   static int getLastKey(MainCanvas2 param) {
      return param.lastKey;
   }

   static int getRepeatIndex(MainCanvas2 param) {
      return param.repeatIndex;
   }

   static int[] getDelays(MainCanvas2 param) {
      return param.delays;
   }

   static int incrementRepeatIndex(MainCanvas2 param) {
      return param.repeatIndex++;
   }

   static int[] setDelays(MainCanvas2 param, int[] param2) {
      return param.delays = param2;
   }

   static int[] getRepeatDelays() {
      return repeatDelays;
   }

   static int[] getLongPressDelays() {
      return longPressDelays;
   }

   static CycleTimerTask setRepeatTask(MainCanvas2 param, CycleTimerTask param2) {
      return param.repeatTask = param2;
   }

   static CycleTimerTask getRepeatTask(MainCanvas2 param) {
      return param.repeatTask;
   }

   /**
    * Returns taskTimer, the timer that key repeat and scheduleTask use, not the tick timer.
    */
   static Timer getTickTimer(MainCanvas2 param) {
      return param.taskTimer;
   }

   static boolean isReady(MainCanvas2 param) {
      return param.ready;
   }

   static boolean isPointerDown(MainCanvas2 param) {
      return param.pointerDown;
   }

   static boolean isPointerDragging(MainCanvas2 param) {
      return param.pointerDragging;
   }

   static int getHoldTicks(MainCanvas2 param) {
      return param.holdTicks;
   }

   static int getFps(MainCanvas2 param) {
      return param.fps;
   }

   static int incrementHoldTicks(MainCanvas2 param) {
      return param.holdTicks++;
   }

   /**
    * Always sets holdTicks to 0 and returns 0, whatever the second argument is.
    */
   static int resetHoldTicks(MainCanvas2 param, int param2) {
      return param.holdTicks = 0;
   }

   static boolean clearPointerDown(MainCanvas2 param, boolean param2) {
      return param.pointerDown = false;
   }

   static int getPointerX(MainCanvas2 param) {
      return param.pointerX;
   }

   static int getPointerY(MainCanvas2 param) {
      return param.pointerY;
   }

   static void dispatchPointer(MainCanvas2 param, int x, int y, int eventType) {
      param.handlePointer(x, y, 6);
   }

   static int incrementTickCount(MainCanvas2 param) {
      return param.tickCount++;
   }

   static int getRepaintRequests(MainCanvas2 param) {
      return param.repaintRequests;
   }

   static int getTickCount(MainCanvas2 param) {
      return param.tickCount;
   }

   /**
    * One tick: needs inputWatcher and currentScreen to be non-null. Skips while an overlay is up
    * with a dialog open or while the splash is active, then marks game repaints and repaints only
    * the screen's region.
    */
   static void tick(MainCanvas2 canvas){
      // Returns before anything is marked, so no repaint is requested on such ticks.
      if(canvas.owner.overlay != null && Flags.isActive()) {
         return;
      }

      if(canvas.inputWatcher.active) {
         return;
      }

      // on odd ticks, skip while the progress bar is hidden
      if(canvas.tickCount % 2 != 0 && canvas.owner.progressBar != null) {
         ProgressBar progressBar = canvas.owner.progressBar;
         if(!progressBar.visible) {
            return;
         }
      }

      // repaintPending can still be true from an earlier tick that has not been painted yet; it is
      // cleared only when paintCurrent paints the owner.
      if(canvas.owner.shouldRepaint()) {
         synchronized (canvas.lock) {
            canvas.repaintPending = true;
         }
      }

      // An animating screen gets needsLayout set on every tick that is not skipped, so the next
      // partial paint redraws its border.
      if(canvas.currentScreen.isAnimating()) {
         synchronized (canvas.lock) {
            canvas.currentScreen.needsLayout = true;
         }

         canvas.repaintRegion(canvas.currentScreen.getBounds());
      } else if(canvas.repaintPending) {
         canvas.repaintRegion(canvas.currentScreen.getBounds());
      }

   }
}
