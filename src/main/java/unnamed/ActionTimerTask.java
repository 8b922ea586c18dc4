/*
 * A one-shot TimerTask that finishes a deferred action on a BrowserPage once its delay runs out.
 * The OpenItem it holds supplies the page (owner) and a slot index, and the index selects which
 * action runs. After the chosen branch it notifies the page, clears its clearing flag and redraws
 * the display. It then cancels itself so the timer never runs it again.
 */
package unnamed;

import java.util.TimerTask;

final class ActionTimerTask extends TimerTask {
    private final OpenItem context;

    ActionTimerTask(OpenItem openItem) {
        this.context = openItem;
    }

    public final void run() {
        try {
            if (this.context.owner.loadingView != null) {
                this.context.owner.loadingView.dismiss();
            }
            // Index 1 clears the pending tab only while the page is still pending, and index 0
            // finishes loading only while it is still loading. If that flag is already off,
            // control falls to the last branch: index 0 then ensures a session, and both indexes
            // mark their slot state 2.
            if (BrowserPage.isPending(this.context.owner) && this.context.index == 1) {
                BrowserPage.clearPendingTab(this.context.owner);
                BrowserPage.setPending(this.context.owner, false);
            } else if (BrowserPage.isLoading(this.context.owner) && this.context.index == 0) {
                BrowserPage.finishLoading(this.context.owner);
                BrowserPage.setLoading(this.context.owner, false);
            } else if (this.context.index == 2) {
                BrowserPage.refreshTab(this.context.owner);
                BrowserPage.setMode(this.context.owner, BrowserPage.currentMode);
                // A slot 2 request that is unfinished and has no body is reloaded from cache in
                // mode 2, which overrides the mode just restored.
                if (!this.context.owner.pageSlots[this.context.index].isDone() && this.context.owner.pageSlots[this.context.index].getRequest().body == null) {
                    BrowserPage.setMode(this.context.owner, 2);
                    this.context.owner.loadPageFromCache(this.context.index);
                }
            } else {
                if (this.context.index == 0) {
                    this.context.owner.ensureSession();
                }
                BrowserPage.setSlotState(this.context.owner, this.context.index, 2);
            }
            this.context.owner.pageSlots[this.context.index].hashCode();
            this.context.owner.onFinished();
            BrowserPage.setClearing(this.context.owner, false);
            this.context.owner.display.refresh();
            this.context.owner.display.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // cancel sits outside the try, so the task is stopped even when a step above throws.
        cancel();
    }
}
