package unnamed;

/**
 * The retry dialog after a network error of a picture upload: retry or give up.
 */
final class ActionListener2 implements ActivateListener {
    private final ResponseListener responseListener;

    ActionListener2(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Cancel drops the pending upload data and resets style and format to 0 before closing the
     * dialog, so a later upload starts from those defaults.
     */
    public final void onRightSoftKey(Object source) {
        WapBrowser.clearUploadData(this.responseListener.owner, null);
        WapBrowser.resetImageStyle(this.responseListener.owner, 0);
        WapBrowser.resetImageFormat(this.responseListener.owner, 0);
        WapBrowser.getBrowserScreen(this.responseListener.owner).alertDialog.hide();
    }

    /**
     * The dialog is closed first, then the upload starts again with the stored data, style and
     * format.
     */
    public final void onLeftSoftKey(Object source) {
        WapBrowser.getBrowserScreen(this.responseListener.owner).alertDialog.hide();
        WapBrowser.startImageUpload(this.responseListener.owner, WapBrowser.getUploadData(this.responseListener.owner), WapBrowser.getImageStyle(this.responseListener.owner), WapBrowser.getImageFormat(this.responseListener.owner));
    }

    public final void onFire(Object source) {
        onLeftSoftKey(source);
    }
}
