/*
 * Handles the reply to an upload started by the WapBrowser. Both outcomes first reset the upload
 * dialog if it is visible, hide the alert dialog and cancel the upload timer. On an error, or on a
 * reply that does not start with "0", an alert opens only while upload data still exists, handled
 * by ActionListener2 or SelectionListener.
 */
package unnamed;

final class ResponseListener implements DataListener {
	
	final WapBrowser owner;

	ResponseListener(WapBrowser owner) {
		this.owner=owner;
	}

	public final void onError(HttpRequest httpRequest, HttpRequest request) {
		if (WapBrowser.getBrowserScreen(owner).uploadDialog.visible) {
			WapBrowser.getBrowserScreen(owner).uploadDialog.reset();
		}
		if (Flags.isEnabled()) {
			WapBrowser.getBrowserScreen(owner).alertDialog.hide();
		}
		WapBrowser.cancelUploadTimer(owner);
		if (WapBrowser.getUploadData(owner) == null) {
			return;
		}
		// Each alert gets a fresh id from Flags.nextId.
		WapBrowser.getBrowserScreen(owner).alertDialog.open(Strings.get(687), Strings.get(231), Strings.get(1), 4,
				Flags.nextId(), new ActionListener2(this), true);
	}

	/**
	 * Always accepts, whatever the retry count.
	 */
	public final boolean onCheck(HttpRequest hr, HttpRequest requet,
			int retryCount) {
		return true;
	}

	public final void onReply(HttpRequest httpRequest,
			HttpRequest request) {
		if (WapBrowser.getBrowserScreen(owner).uploadDialog.visible) {
			WapBrowser.getBrowserScreen(owner).uploadDialog.reset();
		}
		if (Flags.isEnabled()) {
			WapBrowser.getBrowserScreen(owner).alertDialog.hide();
		}
		WapBrowser.cancelUploadTimer(owner);
		String body = new String(request.getBody());
		// Only the first character of the body is the status; an empty body gives "" and is not
		// treated as 0.
		String retStatus = body.length() > 0 ? body.substring(0, 1) : "";
		// "0" stops the browser's tasks, clears upload data and offers only a close action.
		if ("0".equals(retStatus)) {
			owner.stopAll();
			WapBrowser.clearUploadData(owner, null);
			WapBrowser.resetImageStyle(owner, 0);
			WapBrowser.resetImageFormat(owner, 0);
			WapBrowser.getBrowserScreen(owner).alertDialog.open(Strings.get(686), Strings.get(0), "", 4,
					Flags.nextId(), new CloseListener(this), true);
			return;
		}
		if (WapBrowser.getUploadData(owner) == null) {
			return;
		}
		WapBrowser.getBrowserScreen(owner).alertDialog.open(Strings.get(692), Strings.get(231), Strings.get(1), 4,
				Flags.nextId(), new SelectionListener(this), true);
	}
}
