package unnamed;

final class CloseListener implements ScreenHost2 {
    private final ResponseListener responseListener;

    CloseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * Confirm clears the owner's page before re-initializing the reconnect view; cancel only
     * re-initializes it, so the page is kept.
     */
    @Override
    public final void onConfirm(Object source) {
        this.responseListener.owner.page.clear();
        WapBrowser.getBrowserScreen(this.responseListener.owner).reconnecting.init();
    }

    @Override
    public final void onCancel(Object source) {
        WapBrowser.getBrowserScreen(this.responseListener.owner).reconnecting.init();
    }

    public final void onStart(Object source) {
    }
}
