package unnamed;

/**
 * Handles browser menu commands and the image upload workflow
 * (camera capture or file -> upload -> result or retry dialog).
 */
public final class ActionHandler implements ActionListener, Callback, ActivateListener, DataListener {

    /** Reference to the main browser application */
    BrowserPage app;

    /** Screen reloaded by the retry and refresh commands */
    ChatPostScreen session;

    /**
     * Starts as an empty array rather than null.
     */
    byte[] payload = new byte[0];

    /** HTTP request ID of the current upload operation (-1 = none). */
    private int pendingId = -1;

    /** Current workflow state:
     * 0=waiting for the upload response,
     * 1=success dialog shown,
     * 2=failure dialog shown (retry offered),
     * -1=idle */
    private int state = -1;

    /** Copy of the image data currently being uploaded */
    private byte[] pendingData = null;

    /**
     * Constructor. Stores the browser reference.
     *
     * @param browser the main browser activity
     */
    public ActionHandler(BrowserPage browser) {
        this.app = browser;
    }

    /**
     * Handles user command actions triggered by menus or key events.
     *
     * @param commandId the command identifier
     */
    public final void onCommand(int commandId) {
        // Command ids not listed here fall through and do nothing.
        switch(commandId) {
            case 11047:
                if(this.isNetworkAvailable()) {
                    String url = AppConfig.buildUrl((byte)15, 4, "&B_UID=" + PollTask2.getLoginUin());
                    this.app.submit(url);
                }
                break;
            case 11048:
                // The counter is bumped and recorded before the account check, so it counts
                // attempts even when the check blocks the command.
                this.app.countUse(11048);
                if(this.isNetworkAvailable()) {
                    String url = AppConfig.buildUrl((byte)16, 4, "&B_UID=" + PollTask2.getLoginUin());
                    this.app.submit(url);
                }
                break;
            case 11009:
                this.app.countUse(11009);

                Runtime runtime = Runtime.getRuntime();

                // This checks total heap, not free memory. For example, 180,000 bytes gives 180,
                // which is below 200 and shows the low-memory dialog instead of opening the
                // camera.
                if((runtime.totalMemory() / 1000L) < 200L) {
                    this.app.alertDialog.open(3, BrowserPage.DIALOG_LOW_MEMORY, this);
                    this.app.alertDialog.setText(Strings.get(216));

                    this.app.alertDialog.setHint(Strings.get(1));
                } else {
                    if(this.isNetworkAvailable()) {
                        if(PlatformInfo.supportsVideoCapture()) {
                            // The capture result comes back through onLeftSoftKey with the CameraCapture
                            // as the event.
                            CameraCapture.show(this.app.canvasHost,
                                    null,
                                    Strings.get(37),
                                    Strings.get(217),
                                    this);
                        } else {
                            // This dialog's listener is the browser, not this handler, so its
                            // buttons never reach onLeftSoftKey or onRightSoftKey here.
                            this.app.alertDialog.open(3, BrowserPage.DIALOG_NO_CAMERA, this.app);
                            this.app.alertDialog.setText(Strings.get(218));

                            this.app.alertDialog.setHint(Strings.get(0));
                        }
                    }
                }
                break;
            case 11005:
                // Unlike the other navigation commands, this one skips the account check and adds
                // no B_UID argument.
                String url = AppConfig.buildUrl(BrowserPage.PAGE_KINDS[0], 4, null);
                this.app.submit(url);
                break;
            case 11012:
                if(this.isNetworkAvailable()) {
                    url = AppConfig.buildUrl("http://forward.example:8080/forward.jsp?bid=326", 4, "&B_UID=" + PollTask2.getLoginUin());
                    this.app.submit(url);
                }
                break;
            case 11001:
                this.app.countUse(11001);
                if(this.isNetworkAvailable()) {
                    url = AppConfig.buildUrl((byte)14, 4, "&B_UID=" + PollTask2.getLoginUin());
                    this.app.submit(url);
                }
                break;
            case 11050:
                this.app.showPageInfo();
                break;
            case 11007:
                this.app.countUse(11007);
                if(this.isNetworkAvailable()) {
                    this.session = this.app.getPostScreen();
                    this.session.onShown();
                }
                break;
            case 11008:
                this.app.countUse(11008);
                if(this.isNetworkAvailable()) {
                    this.session = this.app.getPostScreen();
                    // Refresh clears the draft before showing the composer; retry (11007) shows it
                    // without clearing.
                    this.session.onRefresh();
                    this.session.onShown();
                }
                break;
            case 11010:
                if(this.isNetworkAvailable()) {
                    this.app.close();
                    this.app.canvasHost.showHome();
                }
                break;
        }

    }

    /**
     * Uploads the image data to the server.
     *
     * Registers the HTTP request, shows a loading overlay, and transitions state to 0 (uploading).
     *
     * @param imageData the raw image bytes
     */
    private void sendRequest(byte[] imageData) {
        // pendingId and state always change together with the loading view, so they stay
        // consistent for onReply, onError and onRightSoftKey.
        String url = AppConfig.buildUrl((byte)9, -1, "&B_UID=" + PollTask2.getLoginUin());
        HttpRequest request = new HttpRequest(url, imageData, this);

        // onReply and onError accept only a callback whose request id equals this value.
        this.pendingId = this.app.http.submit(request);
        this.app.loadingView.show(this.pendingId, this);
        this.app.loadingView.secondaryText = Strings.get(2);

        // onRightSoftKey cancels the upload only while state is 0.
        this.state = 0;
        this.app.loadingView.setText(Strings.get(226));
    }

    /**
     * Event dispatcher. Handles camera capture results and alert dialog confirmations.
     *
     * @param event the event object (various types)
     */
    public final void onLeftSoftKey(Object event) {
        if (event instanceof CameraCapture) {
            byte[] image;
            // A null image is ignored, and the capture is neither reset nor uploaded.
            if ((image = CameraCapture.getImageData()) == null) {
                return;
            }

            // Keeping a private copy in pendingData lets the failure dialog resend the same bytes
            // after the camera is closed.
            this.pendingData = new byte[image.length];
            System.arraycopy(image, 0, this.pendingData, 0, image.length);
            CameraCapture.close();
            this.sendRequest(this.pendingData);
            return;
        }

        if (event.equals(this.app.alertDialog)) {
            // In state 2, confirming resends pendingData; sendRequest then moves state to 0.
            // Without data, the dialog closes and state stays 2.
            if(this.state == 2) {
                if (this.pendingData != null) {
                    this.app.alertDialog.hide();
                    this.sendRequest(this.pendingData);
                } else {
                    this.app.alertDialog.hide();
                }
            } else if(this.state == 1) {
                // State returns to idle before command 11048 runs, which may itself show the
                // account dialog.
                this.state = -1;
                this.app.alertDialog.hide();
                this.onCommand(11048);
            } else if(((Flags)event).getResult() == BrowserPage.DIALOG_FILE_TOO_LARGE || ((Flags)event).getResult() == BrowserPage.DIALOG_FILE_EMPTY) {
                this.app.alertDialog.hide();
            }
        }

    }

    /**
     * Cancel callback. Handles camera closed, dialog closed, and loading cancelled.
     *
     * @param event the event object
     */
    public final void onRightSoftKey(Object event) {

        // Cancelling the camera drops a picture taken and shows the preview again; without a
        // picture it closes the camera.
        if (event instanceof CameraCapture) {
            if (CameraCapture.isCaptured()) {
                CameraCapture.retake();
            } else {
                CameraCapture.close();
            }
        } else if (event.equals(this.app.alertDialog)) {
            // File-size dialogs are ignored on cancel; only onLeftSoftKey dismisses them.
            if (((Flags)event).getResult() != BrowserPage.DIALOG_FILE_TOO_LARGE && ((Flags)event).getResult() != BrowserPage.DIALOG_FILE_EMPTY) {
                // Every branch dismisses the dialog. States 1 and 2 also return to idle, while
                // state 0 is left as it is.
                if(this.state == 1) {
                    this.state = -1;
                    this.app.alertDialog.hide();
                } else if(this.state == 2) {
                    this.state = -1;
                    this.app.alertDialog.hide();
                } else if(this.state == -1) {
                    this.app.alertDialog.hide();
                } else {
                    this.app.alertDialog.hide();
                }
            }
        } else if (event.equals(this.app.loadingView) && this.state == 0) {
            // Unregistering and clearing pendingId make any late callback for this request fail
            // the id match.
            this.app.http.cancelById(this.pendingId);
            this.pendingId = -1;
            this.state = -1;

            this.app.loadingView.reset();
            this.app.update(102, -1);
        }

    }

    /**
     * Dispatches notify events to the event dispatcher.
     *
     * @param event the notification object
     */
    public final void onFire(Object event) {
        // Notifications follow exactly the same path as onLeftSoftKey.
        this.onLeftSoftKey(event);
    }

    /**
     * Checks whether a command needing the account may proceed.
     *
     * If the check fails while the first tab is on top, shows an alert dialog.
     *
     * @return true if the command may proceed, false otherwise
     */
    public final boolean isNetworkAvailable() {
        // When not polling, the check always passes. While polling, a non-zero accountUin that
        // isUinAccount accepts is required.
        if (!PollTask2.isPolling()) {
            return true;
        } else if (GroupScreen.accountUin != 0L && PollTask2.isUinAccount(GroupScreen.accountUin)) {
            return true;
        } else {
            // The account dialog appears only when the browser screen is shown; otherwise this just
            // returns false.
            if (this.app.isShown()) {
                this.app.alertDialog.open(1, BrowserPage.DIALOG_NO_ACCOUNT, this.app);
                this.app.alertDialog.setText(Strings.get(227));

                this.app.alertDialog.setTitle(Strings.get(228));
                this.app.alertDialog.setHint(Strings.get(2));
            }

            return false;
        }
    }

    /**
     * HTTP response callback. Processes the server's upload result.
     *
     * Parses the response body (first line as integer code):
     * - code == 1: shows the success dialog (state=1)
     * - code != 1: shows the retry dialog (state=2)
     *
     * @param request the original HTTP request
     * @param response the server response
     */
    public final void onReply(HttpRequest request, HttpRequest response) {
        byte[] responseBody = response.getBody();

        int requestId;
        // serial carries the id that sendRequest registered; negative ids are never matched.
        if ((requestId = request.serial) >= 0) {
            try {
                if (requestId == this.pendingId) {
                    // pendingId is cleared before parsing, so a repeated callback for the same id
                    // is dropped.
                    this.pendingId = -1;
                    if (this.state == 0) {
                        // If the body has no lines, or the first line is not an integer, nothing
                        // is shown and state stays -1.
                        this.state = -1;
                        this.app.loadingView.reset();
                        String[] lines;
                        if ((lines = HttpUtils.splitLines(responseBody)) != null && lines.length > 0) {
                            int resultCode;
                            // The line is trimmed first, so " 1 " counts as success; "0" or "2"
                            // brings up the retry dialog.
                            if ((resultCode = Integer.parseInt(lines[0].trim())) == 1) {
                                this.app.loadingView.reset();
                                this.state = 1;

                                this.app.alertDialog.open(0, requestId, this);
                                this.app.alertDialog.setText(Strings.get(229));
                                this.app.alertDialog.setTitle(Strings.get(434));
                                this.app.alertDialog.setHint(Strings.get(1));

                                // Dropping the data after success means a later confirm in state 2
                                // cannot resend it.
                                this.pendingData = null;
                            } else {
                                this.app.loadingView.reset();
                                this.app.alertDialog.open(1, requestId, this);
                                this.app.alertDialog.setText(Strings.get(230));

                                this.app.alertDialog.setTitle(Strings.get(231));
                                this.app.alertDialog.setHint(Strings.get(2));
                                this.state = 2;
                            }
                        }
                    }
                }
            } catch (Throwable thrown) {
                // malformed responses are ignored
            }
        }
    }

    /**
     * HTTP failure callback. Shows a retry dialog when the request fails.
     *
     * @param request the original HTTP request
     * @param errorResponse the response that caused the failure
     */
    public final void onError(HttpRequest request, HttpRequest errorResponse) {
        int requestId;
        // Unlike onReply, state is not checked here. pendingData is kept so the retry dialog
        // can resend it.
        if ((requestId = request.serial) >= 0 && requestId == this.pendingId) {
            this.pendingId = -1;

            this.app.loadingView.reset();
            this.app.alertDialog.open(1, requestId, this);
            this.app.alertDialog.setText(Strings.get(230));

            this.app.alertDialog.setTitle(Strings.get(231));
            this.app.alertDialog.setHint(Strings.get(2));
            this.state = 2;
        }
    }

    /**
     * Always returns true.
     *
     * @param request the HTTP request
     * @param errorResponse the error response
     * @param attempt the current attempt number
     * @return always true
     */
    public final boolean onCheck(HttpRequest request, HttpRequest errorResponse, int attempt) {
        return true;
    }

    /**
     * Callback with a selected file.
     *
     * Validates the file size:
     * - If file size > 100KB: closes the stream and shows an error dialog.
     * - Otherwise: reads all bytes and uploads them.
     * - A size of 0 or less shows an error dialog.
     *
     * @param totalBytes total file size in bytes
     * @param progress unused
     */
    public final void onProgress(int totalBytes, int progress) {
        CachedStream stream;
        // A size of 0 or less shows the empty-file dialog; nothing is read.
        if (totalBytes > 0) {
            // 102400 is 100 × 1024, which matches the "100K" shown in the error text.
            int maxSize = 102400;

            stream = new CachedStream(totalBytes);
            System.gc();

            long fileSize2;
            // The limit is checked against the stream's own length, not against totalBytes.
            if ((fileSize2 = stream.getLength()) > maxSize) {
                stream.close();

                this.app.alertDialog.open(new StringBuffer().append(Strings.get(644)).append(100L).append("K").toString(), Strings.get(0), null, 3, BrowserPage.DIALOG_FILE_TOO_LARGE, this, true);
            } else {
                stream.reset();

                try {
                    this.pendingData = ImageUtil.readFully(stream.stream);
                    // The upload starts before the stream is closed. An exception here shows an
                    // error dialog and returns to idle.
                    this.sendRequest(this.pendingData);
                    System.gc();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    this.state = -1;
                    this.app.loadingView.reset();
                    this.app.alertDialog.open(Strings.get(230), Strings.get(0), null, 3, BrowserPage.DIALOG_FILE_EMPTY, this, true);
                } finally {
                    stream.close();
                }
            }
        } else {
            this.app.alertDialog.open(Strings.get(643), Strings.get(0), null, 3, BrowserPage.DIALOG_FILE_EMPTY, this, true);
        }
    }

    /**
     * Does nothing.
     */
    public final void onFinished() {
    }
}
