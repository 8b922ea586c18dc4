package unnamed;

final class ActionListener2 implements ScreenHost2 {
    private final ResponseListener responseListener;

    ActionListener2(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Cancel drops the pending upload data and resets style and format to 0 before going back to
     * the reconnect view, so a later upload starts from those defaults.
     */
    @Override
    public final void onCancel(Object source) {
        WapBrowser.clearUploadData(this.responseListener.owner, null);
        WapBrowser.resetImageStyle(this.responseListener.owner, 0);
        WapBrowser.resetImageFormat(this.responseListener.owner, 0);
        WapBrowser.getBrowserScreen(this.responseListener.owner).reconnecting.init();
    }

    /**
     * The browser screen is initialized first, then the upload starts with the stored data, style
     * and format.
     */
    @Override
    public final void onConfirm(Object source) {
        this.responseListener.owner.screenHost.browserScreen.init();
        WapBrowser.startImageUpload(this.responseListener.owner, WapBrowser.getUploadData(this.responseListener.owner), WapBrowser.getImageStyle(this.responseListener.owner), WapBrowser.getImageFormat(this.responseListener.owner));
    }

    public final void onStart(Object source) {
    }
}
