/*
 * Soft-key handler for the upload dialog. The left key only resets the dialog; the right key also
 * cancels the upload timer and clears the upload data and image settings. Fire does nothing.
 */
package unnamed;

final class TaskListener implements ActivateListener {
	private final WapBrowser owner;
	
	TaskListener(WapBrowser owner) {
		this.owner=owner;
	}
	
	public final void onFire(Object arg) {
	}

	public final void onLeftSoftKey(Object arg) {
		WapBrowser.getBrowserScreen(owner).uploadDialog.reset();
	}

	public final void onRightSoftKey(Object arg) {
		WapBrowser.cancelUploadTimer(owner);
		WapBrowser.clearUploadData(owner, null);
		WapBrowser.resetImageStyle(owner, 0);
		WapBrowser.resetImageFormat(owner, 0);
		WapBrowser.getBrowserScreen(owner).uploadDialog.reset();
	}
}
