package unnamed;

final class TaskListener implements ActivateListener {
	private final WapBrowser owner;
	
	TaskListener(WapBrowser owner) {
		this.owner=owner;
	}
	
	public final void onStart(Object arg) {
	}

	public final void onAction(Object arg) {
		WapBrowser.getBrowserScreen(owner).settingsForm.reset();
	}

	/**
	 * Clears upload data and resets image style and format to 0 before hiding the form.
	 */
	public final void onBack(Object arg) {
		WapBrowser.cancelTimeout(owner);
		WapBrowser.clearUploadData(owner, null);
		WapBrowser.resetImageStyle(owner, 0);
		WapBrowser.resetImageFormat(owner, 0);
		WapBrowser.getBrowserScreen(owner).settingsForm.reset();
	}
}
