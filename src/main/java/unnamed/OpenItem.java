/*
 * Opens tab index of its BrowserPage and forwards that page's keys and painting to BrowserPage's
 * static helpers. open sets the shared current tab, picks a page mode and tells the slot session's
 * pageCleared listener to show. It then marks the page busy and schedules an ActionTimerTask
 * holding this item, except on tab 2 with nothing pending, which returns before that. The item is
 * also the progress dialog's listener, so cancelling that dialog sends command 10002 back to the
 * page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OpenItem extends BaseItem3 implements ActivateListener {
   int index;
   private ActionTimerTask timer;
   final BrowserPage owner;

   public OpenItem(BrowserPage owner, int type, String label, int index) {
      super(type, label);
      this.owner = owner;
      this.index = index;
   }

   public final boolean isBusy() {
      return BrowserPage.pageSlots(this.owner).isBusy() || BrowserPage.contextMenu(this.owner).isBusy() || Flags.isMediaEnabled() || BrowserPage.statusMenu(this.owner).isBusy();
   }

   public final void onKey(int key) {
      int action;
      // While the dialog menu is shown only left and right pass through.
      if (BrowserPage.dialogMenu(this.owner) && (action = this.owner.uiCanvas.getGameAction(key)) != 2 && action != 5) {
         return;
      }
      BrowserPage.dispatchKey(this.owner, key, true, false);
   }

   public final void paint(Graphics g) {
      BrowserPage.drawPage(this.owner, g, true);
   }

   public final void cancelTimer() {
      if(this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }
   }

   /**
    * Pending work resumes in mode 2. Tab 2 otherwise uses mode 2 when keepStack is true and mode 3
    * when false, and other tabs open in mode 3 with settings disabled.
    */
   public final void open(boolean keepStack) {
      BrowserPage.currentTab = this.index;
      if(BrowserPage.isFullScreen()) {
         AppContext.getSettings().setEnabled(false);
      }

      if(BrowserPage.hasPending(this.owner)) {
         BrowserPage.setMode(this.owner, 2);
         this.owner.pageSlots[BrowserPage.currentTab].getSession().pageCleared.onShow();
      } else {
         // Tab 2 returns here, so it gets no timer, busy flag or progress dialog.
         if(BrowserPage.currentTab == 2) {
            BrowserPage.setBusy(this.owner, false);
            BrowserPage.fullScreenMode = true;
            BrowserPage.resetPage(this.owner);
            if(keepStack) {
               BrowserPage.setMode(this.owner, 2);
            } else {
               BrowserPage.setMode(this.owner, 3);
            }

            this.owner.pageSlots[BrowserPage.currentTab].getSession().pageCleared.onShow();
            return;
         }

         AppContext.getSettings().setEnabled(false);
         BrowserPage.setMode(this.owner, 3);
         this.owner.pageSlots[BrowserPage.currentTab].getSession().pageCleared.onShow();
      }

      // The session is dropped and the page marked busy before the timer is scheduled; cancelTimer
      // stops it.
      this.owner.session = null;
      BrowserPage.setBusy(this.owner, true);
      this.timer = new ActionTimerTask(this);
      // A slot with a default mode opens after 100 ms. Otherwise a non-account tab waits 800 ms
      // behind a progress dialog, and the rest wait 10 ms.
      if(this.owner.pageSlots[BrowserPage.currentTab] != null && this.owner.pageSlots[BrowserPage.currentTab].getDefaultMode() != null) {
         this.owner.uiCanvas.scheduleTask(this.timer, 100L, false);
      } else if(!this.owner.titleListener.account && BrowserPage.currentTab != 2) {
         this.owner.uiCanvas.scheduleTask(this.timer, 800L, false);
         String message = "正在打开";
         this.owner.progressDialog.show(BrowserPage.progressStyle, this);
         this.owner.progressDialog.primaryLabel = Strings.get(428);
         this.owner.progressDialog.secondaryLabel = Strings.get(2);
         this.owner.progressDialog.setText(message);
      } else {
         this.owner.uiCanvas.scheduleTask(this.timer, 10L, false);
      }

      this.owner.pageSlots[BrowserPage.currentTab].clear();
      this.owner.pageSlots[BrowserPage.currentTab].hashCode();
      this.owner.refresh();
   }

   /**
    * Opens with keepStack false.
    */
   public final void activate() {
      this.open(false);
   }

   public final void paintTop(Graphics g) {
      // Overlay and chrome are drawn 51 px lower; the translate is undone afterwards so later
      // drawing keeps its origin.
      g.translate(0, 51);
      BrowserPage.drawOverlay(this.owner, g, true);
      g.translate(0, -51);
   }

   public final void paintBottom(Graphics g) {
      g.translate(0, 51);
      BrowserPage.drawChrome(this.owner, g);
      g.translate(0, -51);
   }

   public final void refresh() {
      BrowserPage.setPageMode(this.owner, BrowserPage.currentMode());
   }

   public final void onStart(Object data) {
   }

   /**
    * Cancelling the dialog resets it and sends command 10002 to the page.
    */
   public final void onCancel(Object data) {
      this.owner.progressDialog.reset();
      this.owner.handleCommand(10002);
   }

   public final void onDismiss(Object data) {
      this.owner.progressDialog.reset();
   }

   public final boolean isCancellable() {
      return this.owner.onLongPressTick();
   }
}
