/*
 * Downloads a file announced by an HTTP response into a temporary file named temp.tc, then renames
 * it into place. onResponseHeaders builds a PendingRequest and opens a confirm dialog; the
 * soft-key handlers act on whichever dialog result id ui.getResult() reports, pick or reuse a save
 * directory, and start run() on a new thread, which opens the output stream and calls sendRequest.
 * onReply XOR-decodes each reply body, appends it to the stream and counts it in pending.endTime
 * until the expected total is reached, and then finishDownload stores the directory in a record
 * and gives the file a unique name. In range mode the body is fetched in pieces of 51200 bytes.
 * The static busy flag decides which callbacks act, and resetState ends every path.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DownloadTask extends Widget implements Callback, Runnable,
		ActivateListener, DataListener {

	/**
	 * Current download. pending.url is used as the target file name and pending.title as the
	 * directory, startTime holds the expected total and endTime the bytes received so far. index
	 * is the file handle, output the open stream and request the latest submitted request. It is
	 * replaced on each call to onResponseHeaders.
	 */
	private PendingRequest pending;

	/**
	 * Dialog result ids taken once from Flags.nextId; each handler compares ui.getResult() against
	 * them to tell which dialog a soft key answered.
	 */
	private static int stateReady;

	private static int stateSaving;

	private static int stateCancel;

	private static int stateError;

	private static int stateRetry;

	private static int stateResume;

	static {
		stateReady = Flags.nextId();
		stateSaving = Flags.nextId();
		stateCancel = Flags.nextId();
		stateError = Flags.nextId();
		stateRetry = Flags.nextId();
		stateResume = Flags.nextId();
	}

	/**
	 * -1 idle, 0 transferring (paint refreshes the progress text), 1 saved, 2 failed and waiting
	 * for resume.
	 */
	private int status = -1;

	/**
	 * Directory of the last completed save. It is read from the record in init and rewritten by
	 * finishDownload; while it is null, saving asks the file browser for a location.
	 */
	private String cachedPath = null;

	private Flags ui;

	/**
	 * Cleared after a 416 error so later requests stop sending an open-ended range; resetState
	 * sets it back.
	 */
	private boolean allowRange = true;

	private String title = Strings.get(30);

	private String subtitle = Strings.get(207);

	/**
	 * Shared by all instances; while it is false, onCheck and onReply cancel the incoming request
	 * instead of using it.
	 */
	private static boolean busy = false;

	private boolean ready = false;

	private MainScreen screen = null;

	private boolean started = false;

	private AppFacade listener;

	/**
	 * Set only when the platform check passes, the response has a content-range total and the URL
	 * contains kqqwap_act=301.
	 */
	private boolean isRangeResponse = false;

	private int rangeTotal = 0;

	private StringBuffer progressText = new StringBuffer();

	/**
	 * Read from the first chunk and reused for every later chunk; before any is read it is 0,
	 * which leaves bytes unchanged.
	 */
	private byte xorKey;

	/**
	 * Must run before the widget is used: it takes the canvas and dialog from the screen, sizes
	 * the bounds to the whole screen at origin 0,0, and sets ready only after the saved directory
	 * record has been read.
	 */
	public final void init(WebContentScreen screen) {
		started = true;
		listener = screen.pageView;
		ready = false;
		this.screen = screen.menuBar;
		this.host = this.screen.gameCanvas;
		super.bounds = new Rect(host.getScreenBounds());
		super.bounds.y = super.bounds.x = 0;
		this.ui = this.screen.dialog;
		char[] ca;
		if ((ca = StreamUtil.readRecord(RmsKeys.x)) != null) {
			cachedPath = new String(ca);
		}
		ready = true;
	}

	public final boolean isFocusable() {
		return true;
	}

	public final void paint(Graphics g) {
		if (status != -1) {
			switch (status) {
			case 0:
				// Rebuilds the text only every fifth frame; for example, 51200 of 204800 bytes
				// shows as 50K/200K.
				if (host.getFrameTick() % 5 == 0) {
					progressText.setLength(0);
					progressText.append(Strings.get(522)).append(
							pending.endTime / 1024L).append("K/").append(
							pending.startTime / 1024L).append('K');
					ui.setText(progressText.toString());
				}
				break;
			case 2:
			default:
				break;
			}
		}
		if (Flags.isEnabled()) {
			title = ui.getTitle();
			subtitle = ui.getHint();
			ui.paint(host.getHeight()
					- 24, g);
		}
		screen.drawInfoBar(false, title, subtitle, g);
	}

	public final synchronized void onResponseHeaders(HttpRequest httpRequest,
			HttpRequest request) {
		String url = httpRequest.resolvedUrl;
		long contentLength = request.contentLength;
		String range = request.getHeader("content-range");
		busy = true;
		String count = null;
		// For "bytes 0-99/5000" the text after the slash, "5000", becomes the total.
		if (range != null && range.length() > 0) {
			if (range.indexOf("/") != -1) {
				count = range.substring(range.indexOf("/") + 1);
			}
		}
		if (!PlatformInfo.isNokiaPlatform() || count == null
				|| url.indexOf("kqqwap_act=301") == -1) {
			isRangeResponse = false;
			rangeTotal = 0;
		} else {
			isRangeResponse = true;
			rangeTotal = Integer.parseInt(count);
		}
		String fileName;
		String u = url;
		if (this.started) {
			if (u.indexOf("http://") == -1 || u.indexOf("?") <= 0)
				fileName = null;
			else {
				u = u.substring("http://".length());
				if (u.indexOf('/') == -1)
					fileName = null;
				else {
					String segment = u.substring(u.indexOf('/') + 1, u.indexOf("?"));
					fileName = baseName(segment);
				}
			}
		} else {
			// Takes the filename= parameter up to the next &; otherwise the last path segment, cut
			// after its last '?' and then after its last '%'.
			if (u.indexOf("filename=") != -1) {
				u = u.substring(u.indexOf("filename=")
						+ "filename=".length());
				if (u.indexOf('&') != -1) {
					u = u.substring(0, u.indexOf('&'));
				}
			} else {
				if (u.lastIndexOf('/') != -1) {
					u = u.substring(u.lastIndexOf('/') + 1);
				}
				if (u.indexOf('?') != -1) {
					u = u.substring(u.lastIndexOf('?') + 1);
				}
				if (u.indexOf('%') != -1) {
					u = u.substring(u.lastIndexOf('%') + 1);
				}
			}
			String decoded = baseName(UrlCodec.decode(u, true));
			int pos;
			if ((pos = decoded.lastIndexOf('.')) != -1) {
				String base = decoded.substring(0, pos);
				String ext = decoded.substring(pos + 1);
				if (ext == null && "".equals(ext)) {
					ext = ".jpg";
				}
				// Keeps the last 20 characters of the base and the last 8 of the extension, so a
				// 25-character base loses its first 5.
				if (base.length() > 20) {
					base = base.substring(base.length() - 20);
				}
				if (ext.length() > 8) {
					ext = ext.substring(ext.length() - 8);
				}
				decoded = new StringBuffer().append(base).append(".").append(ext)
						.toString();
			} else if (decoded.length() > 20) {
				String base = decoded.substring(decoded.length() - 20);
				decoded = new StringBuffer().append(base).append(".jpg").toString();
			}
			fileName = decoded;
		}
		pending = new PendingRequest(fileName, url, httpRequest);
		// The expected total comes from the content length, or in range mode from the
		// content-range total; in range mode the Referer header is dropped.
		if (!isRangeResponse) {
			pending.startTime = contentLength;
		} else {
			pending.startTime = rangeTotal;
			httpRequest.removeHeader("Referer");
		}
		// The confirm dialog shows the name and the size in KB and answers with stateReady.
		screen.showDialog(new StringBuffer().append(Strings.get(527)).append(
				pending.url).append(Strings.get(528))
				.append((isRangeResponse ? rangeTotal : contentLength) / 1024L).append(
						Strings.get(529)).append("\u6587\u4ef6").toString(),
				Strings.get(0), Strings.get(1), 1, stateReady, this);
	}

	/**
	 * Keeps only the text after the last slash or backslash and turns "." or ".." into an empty
	 * string; null stays null.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (cut != -1) {
			name = name.substring(cut + 1);
		}
		if (".".equals(name) || "..".equals(name)) {
			name = "";
		}
		return name;
	}

	public final void onFire(Object arg) {
		onLeftSoftKey(arg);
	}

	public final void onLeftSoftKey(Object arg) {
		if (ui.getResult() == stateReady || ui.getResult() == stateCancel) {
			ui.hide();
			// Nothing happens when pending.content is null or empty.
			if (pending.content != null && pending.content.length() > 0) {
				if (cachedPath == null) {
					screen.getFileBrowser().pickSaveLocation(this, "temp.tc",
							true, "Save");
					return;
				}
				// Deletes any leftover temp file and opens a new one with mode 3. If the file
				// opens but checkSize fails, the handle is closed; if it cannot be opened, the
				// file browser is asked for a location instead.
				if (FileStore.fileExists("temp.tc", cachedPath)) {
					FileStore.deleteFile("temp.tc", cachedPath);
				}
				int index;
				if ((index = FileStore.openWithMode("temp.tc", cachedPath,
						3)) != -1 && !checkSize(index)) {
					FileStore.closeHandle(index);
					return;
				}
				if (index != -1) {
					pending.index = index;
					beginDownload(false);
				} else {
					screen.getFileBrowser().pickSaveLocation(this, "temp.tc",
							true, "Save");
				}
			}
		} else if (ui.getResult() == stateSaving) {
			ui.hide();
			resetState();
			busy = false;
			host.requestRepaint();
			if (listener != null) {
				listener.tick();
				listener = null;
			}
		} else if (ui.getResult() == stateError) {
			ui.hide();
			resetState();
			busy = false;
			host.requestRepaint();
		} else if (ui.getResult() == stateResume) {
			ui.hide();
			sendRequest(pending.request, FileStore.openOutputStreamAt(
					pending.index, pending.endTime));
			status = 0;
			progressText.setLength(0);
			progressText.append(Strings.get(522)).append(
					pending.endTime / 1024L).append("K/").append(
					pending.startTime / 1024L).append('K');
			ui.open(progressText.toString(), "", Strings.get(2), 4,
					stateRetry, this, true);
		}
	}

	/**
	 * Fails when the expected total is at least the free size reported for handle i, showing an
	 * error dialog with stateError; an equal value also fails.
	 */
	private boolean checkSize(int i) {
		if (pending.startTime >= FileStore.getAvailableSize(i)) {
			screen.showDialog(Strings.get(530), Strings.get(0),
					"", 3, stateError, this);
			return false;
		}
		return true;
	}

	/**
	 * While the name exists in the directory, inserts '_' and a random number mod 100 before the
	 * first dot, cutting the part before it to 17 characters, so song.mp3 may become song_42.mp3.
	 * A name without a dot keeps at most 20 characters before the suffix. It then closes the
	 * handle and renames temp.tc to the final name.
	 */
	private boolean makeUniqueName() {
		while (FileStore.fileExists(pending.url, pending.title)) {
			int pos;
			if ((pos = pending.url.indexOf('.')) != -1) {
				pending.url = new StringBuffer().append(
						pending.url.substring(0, pos > 17 ? 17 : pos))
						.append('_').append(
								Math.abs(new Random().nextInt()) % 100)
						.append(pending.url.substring(pos)).toString();
			} else {
				pending.url = new StringBuffer().append(
						pending.url.substring(0, pending.url.length() > 20 ? 20
								: pending.url.length())).append('_').append(
						Math.abs(new Random().nextInt()) % 100).toString();
			}
		}
		FileStore.closeHandle(pending.index);
		return FileStore.renameFile("temp.tc", pending.title, pending.url);
	}

	/**
	 * Right key on the confirm, error or resume dialog abandons the download; on the resume dialog
	 * it also closes the file handle. On the progress dialog (stateRetry) it also cancels the
	 * request and deletes the temp file.
	 */
	public final void onRightSoftKey(Object arg) {
		if (ui.getResult() == stateReady || ui.getResult() == stateCancel
				|| ui.getResult() == stateResume) {
			closeStream();
			if (ui.getResult() == stateResume) {
				FileStore.closeHandle(pending.index);
			}
			ui.hide();
			resetState();
			busy = false;
			host.requestRepaint();
		} else if (ui.getResult() == stateRetry) {
			notifyFailure(pending.request);
			closeStream();
			ui.hide();
			host.requestRepaint();
			resetState();
			deleteTempFile();
		}
	}

	private void closeStream() {
		if (pending != null && pending.output != null) {
			try {
				pending.output.close();
			} catch (Exception e) {
			}
			pending.output = null;
		}
	}

	/**
	 * index -1 means no file could be opened; the error dialog answers with stateCancel, whose
	 * left key repeats the save path.
	 */
	public final void onProgress(int index, int i) {
		if (index == -1) {
			screen.showDialog(Strings.get(531), Strings.get(0),
					Strings.get(1), 3, stateCancel, this);
		} else if (index == -1 || checkSize(index)) {
			pending.index = index;
			beginDownload(true);
		} else {
			FileStore.closeHandle(index);
		}
	}

	/**
	 * The worker thread starts first; the progress dialog is opened on the calling thread.
	 */
	private void beginDownload(boolean resume) {
		new Thread(this).start();
		status = 0;
		progressText.setLength(0);
		progressText.append(Strings.get(522)).append(
				pending.endTime / 1024L).append("K/").append(
				pending.startTime / 1024L).append('K');
		ui.open(progressText.toString(), "", Strings.get(2),
				4, stateRetry, this, resume);
	}

	public final void run() {
		if (pending != null) {
			// Records the handle's directory, which deleteTempFile and finishDownload need later.
			pending.title = FileStore.getDirectory(pending.index);
			sendRequest(pending.request, FileStore
					.openOutputStream(pending.index));
		}
	}

	private void sendRequest(HttpRequest httpRequest,
			DataOutputStream dataOutput) {
		busy = true;
		// Range mode replaces or appends &rnd= with a new value from 0 to 65535, then asks for the
		// next piece. With endTime 102400 and rangeTotal 120000 it sends bytes=102400-119999 and
		// sets bytesSent to 120000.
		if (isRangeResponse) {
			String url = httpRequest.resolvedUrl;
			if (url.indexOf("&rnd=") != -1) {
				httpRequest.setUrl(new StringBuffer().append(
						url.substring(0, url.indexOf("&rnd="))).append("&rnd=")
						.append(new Random().nextInt() & 65535).toString());
			} else {
				httpRequest.setUrl(new StringBuffer().append(url).append(
						"&rnd=").append(new Random().nextInt() & 65535)
						.toString());
			}
			long rangeEnd = pending.endTime + 51200L > (long) rangeTotal ? rangeTotal
					: pending.endTime + 51200L;
			httpRequest.addHeader("Range", new StringBuffer().append("bytes=")
					.append(pending.endTime).append("-").append(rangeEnd - 1L)
					.toString());
			pending.bytesSent = rangeEnd;
		} else if (allowRange) {
			// Outside range mode, a transfer that already has bytes asks the server for the rest
			// with an open-ended range.
			if (pending.endTime > 0L) {
				httpRequest.addHeader("RANGE", new StringBuffer().append(
						"bytes=").append(pending.endTime).append("-")
						.toString());
			}
		}
		pending.output = dataOutput;
		try {
			Thread.sleep(1000L);
		} catch (Exception e) {
		}
		// A fresh request copies the URL and headers with this as listener and becomes
		// pending.request, so onReply ignores replies to older requests.
		HttpRequest hr = new HttpRequest(httpRequest.resolvedUrl, null, this);
		hr.setHeaders(httpRequest.headers);
		hr.complete = true;
		pending.request = hr;
		GameApp.httpClient.submit(hr);
	}

	/**
	 * Ends a download, saved or not, and goes back to the page it was started from.
	 */
	private void resetState() {
		allowRange = true;
		status = -1;
		busy = false;
		host.goBack();
	}

	protected final void onKeyEvent(int keyCode) {
		if (Flags.isEnabled()) {
			ui.handleKey(keyCode);
		}
	}

	/**
	 * Does nothing when no temp file exists in pending.title.
	 */
	private void deleteTempFile() {
		if (pending == null || !FileStore.fileExists("temp.tc", pending.title)) {
			return;
		}
		FileStore.closeHandle(pending.index);
		FileStore.deleteFile("temp.tc", pending.title);
	}

	public final boolean isReady() {
		return ready;
	}

	public static boolean isBusy() {
		return busy;
	}

	public final void onFinished() {
		resetState();
		deleteTempFile();
		host.requestRepaint();
	}

	/**
	 * Closes any open output, ends the download and removes the temp file.
	 */
	public final void release() {
		if (Flags.isEnabled()) {
			ui.hide();
		}
		if (pending != null && pending.output != null) {
			try {
				pending.output.close();
				pending.output = null;
			} catch (Exception e) {
			}
		}
		resetState();
		deleteTempFile();
		busy = false;
	}

	public final void onReply(HttpRequest httpRequest,
			HttpRequest request) {
		// Acts only while busy, with a pending download and while this is the canvas's current
		// callback; otherwise the request is cancelled at the end. A reply to an older request is
		// ignored without cancelling.
		if (busy && pending != null) {
			if (screen.gameCanvas.getCurrentCallback() == this) {
				if (httpRequest != pending.request) {
					return;
				}
				if (request.status == 200 || request.status == 206) {
					// A 200 to a ranged request means the range was not honoured. Outside range
					// mode the temp file is recreated and the download restarts from 0; in range
					// mode the same piece is requested again.
					if (httpRequest.getHeader("Range") != null) {
						if (request.status == 200) {
							if (!isRangeResponse) {
								httpRequest.removeHeader("Range");
								deleteTempFile();
								pending.index = FileStore.openWithMode(
										"temp.tc", pending.title, 3);
								pending.endTime = 0L;
								sendRequest(pending.request, FileStore
										.openOutputStream(pending.index));
								return;
							}
							sendRequest(pending.request, FileStore
									.openOutputStreamAt(pending.index,
											pending.endTime));
							return;
						}
					}
					try {
						byte[] postParam = request.getBody();
						byte[] b = null;
						// the first chunk starts with a 4-byte header whose second byte is the XOR key
						if (pending.endTime == 0L && postParam.length > 0 && postParam[0] == 1) {
							xorKey = postParam[1];
							for (int j = 4; j < postParam.length; j++) {
								postParam[j] = (byte) (postParam[j] ^ xorKey);
							}
							b = new byte[postParam.length - 4];
							System.arraycopy(postParam, 4, b, 0, b.length);
						} else {
							// Later chunks, and a first chunk without the leading 1, are XORed
							// with the key kept from earlier.
							for (int j = 0; j < postParam.length; j++) {
								postParam[j] = (byte) (postParam[j] ^ xorKey);
							}
							b = new byte[postParam.length];
							System.arraycopy(postParam, 0, b, 0, b.length);
						}
						pending.output.write(b);
						// Advances by the raw body length, which includes the first chunk's 4
						// header bytes.
						pending.endTime += request.getBody().length;
					} catch (Exception e) {
						// Any failure while decoding or writing cancels the request, closes the
						// stream and offers a resume with stateResume.
						notifyFailure(httpRequest);
						closeStream();
						status = 2;
						screen.showDialog(Strings.get(532), Strings.get(0),
								Strings.get(1), 1, stateResume, this, true);
						return;
					}
					if (isRangeResponse) {
						if (request.status == 206) {
							// Range mode is done when the bytes received minus the 4 header bytes
							// equal the total. If the last body starts with 1, the bytes after its
							// fourth are XORed with its second byte and set as the request body
							// before finishing.
							if (pending.endTime - 4L == pending.startTime) {
								byte[] postParam = request.getBody();
								if (postParam[0] == 1) {
									byte j = postParam[1];
									for (int count = 4; count < postParam.length; count++) {
										postParam[count] = (byte) (postParam[count] ^ j);
									}
									byte[] b = new byte[postParam.length - 4];
									System.arraycopy(postParam, 4, b, 0,
											b.length);
									httpRequest.setBody(b);
								}
								finishDownload(httpRequest);
								return;
							}
							// The next piece is requested only after the current one has fully
							// arrived, when endTime reaches bytesSent.
							if (pending.endTime == pending.bytesSent) {
								sendRequest(pending.request, FileStore
										.openOutputStreamAt(pending.index,
												pending.endTime));
							}
						}
					} else if (pending.endTime == pending.startTime) {
						finishDownload(httpRequest);
						return;
					}
				}
				return;
			}
		}
		notifyFailure(httpRequest);
	}

	private void finishDownload(HttpRequest httpRequest) {
		if (pending == null) {
			return;
		}
		closeStream();
		// For kqqwap_act=301 URLs, a one-way request is sent to a fixed address with the query
		// from "ver=" onward plus appendGKey.
		if (httpRequest != null && httpRequest.resolvedUrl != null
				&& httpRequest.resolvedUrl.indexOf("kqqwap_act=301") != -1) {
			String url = new StringBuffer().append(
					"http://activation.example/active/mobile/sendFromMobile/onewayRequest?")
					.append(
							httpRequest.resolvedUrl.substring(httpRequest.resolvedUrl
									.indexOf("ver="))).toString();
			url = UpgradeForm
					.appendGKey(url);
			HttpRequest hr = new HttpRequest(url, null, httpRequest.listener,
					true);
			GameApp.httpClient.submit(hr);
		}
		// Remembers the directory for the next save before renaming, then shows the saved dialog
		// with stateSaving.
		cachedPath = pending.title;
		StreamUtil.writeRecord(RmsKeys.x, cachedPath.toCharArray());
		makeUniqueName();
		status = 1;
		screen.showDialog(new StringBuffer().append(Strings.get(533)).append(
				pending.title).append(pending.url).toString(),
				Strings.get(0), "", 0, stateSaving, this);
		FileStore.closeHandle(pending.index);
	}

	public final void onError(HttpRequest httpRequest, HttpRequest request) {
		if (busy && httpRequest == pending.request) {
			if (screen.gameCanvas.getCurrentCallback() == this) {
				// A 416 drops the Range header, disables open-ended ranges and retries from
				// endTime; any other error sets status 2 and offers a resume.
				if (request.status == 416) {
					httpRequest.removeHeader("Range");
					allowRange = false;
					sendRequest(pending.request, FileStore
							.openOutputStreamAt(pending.index, pending.endTime));
					return;
				}
				status = 2;
				screen.showDialog(Strings.get(532),
						Strings.get(0),
						Strings.get(1), 1, stateResume, this, true);
				return;
			}
		}
		notifyFailure(httpRequest);
	}

	/**
	 * Cancels the request when no download is active, but always returns true.
	 */
	public final boolean onCheck(HttpRequest httpRequest,
			HttpRequest request, int i) {
		if (!busy) {
			notifyFailure(httpRequest);
		}
		return true;
	}

	/**
	 * Cancels by the request's serial; null is ignored.
	 */
	private static void notifyFailure(HttpRequest request) {
		if (request != null) {
			GameApp.httpClient.cancelById(request.serial);
		}
	}
}
