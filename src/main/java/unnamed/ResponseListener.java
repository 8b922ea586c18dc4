package unnamed;

/**
 * Handles the server reply: forms are hidden and the timeout is cancelled before the reply is
 * inspected.
 */
final class ResponseListener implements DataListener {
	
	final WapBrowser owner;

	ResponseListener(WapBrowser owner) {
		this.owner=owner;
	}

	public final void onError(HttpRequest httpRequest, HttpRequest request) {
		if (WapBrowser.getBrowserScreen(owner).settingsForm.visible) {
			WapBrowser.getBrowserScreen(owner).settingsForm.reset();
		}
		if (Flags.isEnabled()) {
			WapBrowser.getBrowserScreen(owner).reconnecting.reset();
		}
		WapBrowser.cancelTimeout(owner);
		// A reconnect action is offered only while upload data remains.
		if (WapBrowser.getUploadData(owner) == null) {
			return;
		}
		WapBrowser.getBrowserScreen(owner).reconnecting.addAction(1, -1,
																new ActionListener2(this));
		WapBrowser.getBrowserScreen(owner).reconnecting.setMessage(Strings.get(687));
		WapBrowser.getBrowserScreen(owner).reconnecting.setHint(Strings.get(1));
		WapBrowser.getBrowserScreen(owner).reconnecting.setTitle(Strings.get(231));
	}

	public final boolean onCheck(HttpRequest hr, HttpRequest requet,
			int retryCount) {
		return true;
	}

	public final void onReply(HttpRequest httpRequest,
			HttpRequest request) {
		if (WapBrowser.getBrowserScreen(owner).settingsForm.visible) {
			WapBrowser.getBrowserScreen(owner).settingsForm.reset();
		}
		if (Flags.isEnabled()) {
			WapBrowser.getBrowserScreen(owner).reconnecting.reset();
		}
		WapBrowser.cancelTimeout(owner);
		// Only the first character of the body is checked.
		String retStatus = new String(request.getBody()).substring(0, 1);
		// "0" stops all poll tasks, frees game resources, clears upload data and offers only a
		// close action.
		if ("0".equals(retStatus)) {
			PollTask2.stopAll();
			WapBrowser.getBrowserScreen(owner).engineHost.getGame().releaseResources();
			WapBrowser.clearUploadData(owner, null);
			WapBrowser.resetImageStyle(owner, 0);
			WapBrowser.resetImageFormat(owner, 0);
			WapBrowser.getBrowserScreen(owner).reconnecting
					.addAction(0, -1,
							new CloseListener(this));
			WapBrowser.getBrowserScreen(owner).reconnecting.setTitle(Strings.get(688));
			WapBrowser.getBrowserScreen(owner).reconnecting.setHint(Strings.get(2));
			WapBrowser.getBrowserScreen(owner).reconnecting.setMessage(Strings
					.get(686));
			return;
		}
		if (WapBrowser.getUploadData(owner) == null) {
			return;
		}
		WapBrowser.getBrowserScreen(owner).reconnecting.addAction(1, -1,
																new SelectionListener(
																		this));
		WapBrowser.getBrowserScreen(owner).reconnecting.setMessage(Strings.get(692));
		WapBrowser.getBrowserScreen(owner).reconnecting.setHint(Strings.get(1));
		WapBrowser.getBrowserScreen(owner).reconnecting.setTitle(Strings.get(231));
	}
}
