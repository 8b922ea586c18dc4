/*
 * Hides the owner's browser alert dialog on the left soft key, the right soft key or fire, which
 * goes through the left-key handler; nothing else is changed.
 */
package unnamed;

/**
 * The dialog after a picture upload succeeded: any key closes it.
 */
final class CloseListener implements ActivateListener {
    private final ResponseListener responseListener;

    CloseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public final void onLeftSoftKey(Object source) {
        WapBrowser.getBrowserScreen(this.responseListener.owner).alertDialog.hide();
    }

    public final void onRightSoftKey(Object source) {
        WapBrowser.getBrowserScreen(this.responseListener.owner).alertDialog.hide();
    }

    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }
}
