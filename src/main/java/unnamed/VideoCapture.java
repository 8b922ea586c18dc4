/*
 * Drives a camera preview through the MIDP media API. startPreview creates and realizes a capture
 * player, sizes and centres its video inside a given rectangle, then starts it; stopPreview and
 * releasePlayer close the player and clear player and videoControl. The fields player,
 * videoControl and started are shared state: startPreview builds a player only while player is
 * null and starts it only while started is false, so a second call while running does nothing.
 * Failures reach the listener as a code and message through reportError, and captured bytes pass
 * through writeBytes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Camera preview and image capture.
 */
public final class VideoCapture implements RecordWriter, PlayerListener {

	/**
	 * Default preview size, kept only until startPreview computes a fitted size.
	 */
	private int previewWidth = 160; // width of the preview image

	private int previewHeight = 120; // height of the preview image

	public Player player = null; // player reading data from the camera

	public VideoControl videoControl = null; // video control of the player

	/**
	 * Set once the player has started; stopPreview acts only while it is true.
	 */
	private boolean started = false;

	private MainCanvas2 canvas; // canvas showing the preview

	/**
	 * Shown for an instant before the preview canvas is set again, so the display is redrawn.
	 */
	private Canvas blankCanvas;

	String snapshotEncoding = "";

	/**
	 * Creates the capture and picks the JPEG snapshot encoding, if any.
	 * 
	 * @param canvas
	 *            canvas showing the preview
	 * @param listener
	 *            receiver of data and errors
	 */
	public VideoCapture(MainCanvas2 canvas, RecordWriter listener) {

		this.blankCanvas = new MainCanvas(this);

		this.canvas = canvas;
		this.listener = listener;

		// snapshot encoding
		String encodingParam = System.getProperty("video.snapshot.encodings");
		// Example: for "encoding=png encoding=jpeg&quality=80 encoding=bmp", the search from
		// jpegIndex+1 finds the next "encoding=", and the trimmed result is
		// "encoding=jpeg&quality=80". If jpeg is the last entry, the rest of the string is taken.
		int jpegIndex = encodingParam == null ? -1 : encodingParam.indexOf("encoding=jpeg");
		if (jpegIndex != -1) {
			int nextIndex = encodingParam.indexOf("encoding=", jpegIndex + 1);
			if (nextIndex != -1) {
				snapshotEncoding = encodingParam.substring(jpegIndex,
						nextIndex);
			} else {
				snapshotEncoding = encodingParam.substring(jpegIndex,
						encodingParam.length());
			}
			snapshotEncoding = snapshotEncoding.trim();
		} else {
			// Null, not the empty string, means no JPEG encoding was listed or the property is
			// absent.
			snapshotEncoding = null;
		}
	}

	private RecordWriter listener;

	public final void writeBytes(int type, byte[] bytes) {
		listener.writeBytes(type, bytes);
	}

	public final void writeString(int type, String str) {
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * Errors go to the listener's writeString, with the code as the type.
	 */
	public final void reportError(int type, String what) {
		listener.writeString(type, what);
	}

	public final void startPreview(Rect r) {

		// Starts the preview inside the given area, scaled down to fit
		// while keeping the aspect ratio.

		if (player == null) {

			try {

				String tem = System.getProperty("supports.video.capture");

				// Only the exact string "true" counts as capture support.
				if (tem != null && tem.equals("true")) {

					String whatURL = PlatformInfo.getPlatform() == 1 ? "capture://image" : "capture://video";
					
					player = Manager.createPlayer(whatURL);
					// A platform whose Manager has no capture player falls back to the stand-in
					// camera.
					if (player == null) {
						player = CaptureStandIn.createPlayer(whatURL);
					}
					// The player must be realized before getControl can return its VideoControl.
					player.realize();

					videoControl = (VideoControl) ((Controllable) player)
							.getControl("VideoControl");

					if (videoControl == null) {
						this.reportError(102,
								"");
						releasePlayer();
					} else {

						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
								canvas);

						int realWidth = videoControl.getSourceWidth(), realHeight = videoControl
								.getSourceHeight();

						int rw = r.width, rh = r.height;

						// The width is capped at the area first; if the height that follows is too
						// tall, the height is capped instead. Example: source 320x240 in a 200x100
						// area gives fitWidth 200 and height 150 > 100, so fitHeight 100 and width
						// 100*320/240 = 133 (integer division).
						int fitWidth = realWidth;
						if (realWidth > rw) {
							fitWidth = rw;
						}

						if (fitWidth * realHeight / realWidth > rh) {
							int fitHeight = realHeight;
							if (realHeight > rh) {
								fitHeight = rh;
							}

							previewWidth = fitHeight * realWidth / realHeight;
							previewHeight = fitHeight;
						} else {
							previewHeight = fitWidth * realHeight / realWidth;
							previewWidth = fitWidth;
						}

						// Centres the preview: a 133x100 preview in a 200x100 area at x gives
						// begin_x = 33 + x.
						int begin_x = ((r.width - previewWidth) / 2) + r.x;
						int begin_y = ((r.height - previewHeight) / 2) + r.y;
						videoControl.setDisplayLocation(begin_x, begin_y);
						videoControl.setDisplaySize(previewWidth, previewHeight);
					}

				} else {
					// no camera
					this.reportError(103,
							"\u4e0d\u652f\u6301\u76f8\u673a");
				}
			} catch (IOException e) {
				releasePlayer();
				this.reportError(102,
						"IO Exception");
			} catch (MediaException e) {
				releasePlayer();
				this.reportError(102,
						"MediaException");
			} catch (SecurityException e) {
				releasePlayer();
				this.reportError(103,
						"SecurityException");
			} catch (OutOfMemoryError e) {
				releasePlayer();
				this.reportError(104,
						"Out of Memory");
			} catch (Exception ex) {
				releasePlayer();
				this.reportError(102, ex
						.toString());
			}
		}

		// Also reached when the player already exists but was stopped or never started.
		if (player != null && !this.started) {
			try {
				// make the video visible and start capturing
				videoControl.setVisible(true);

				player.prefetch();
				player.start();

				this.started = true;

				if (PlatformInfo.getPlatform() == 2
						&& PlatformInfo.getPlatformProperty()
								.toLowerCase().indexOf("g502") == -1) {
					// switch screens back and forth to refresh the display
					MainCanvas2.getDisplay().setCurrent(blankCanvas);
					MainCanvas2.getDisplay().setCurrent(canvas);
				}

				this.canvas.repaint();
			} catch (MediaException e) {
				this.reportError(102,
						"MediaException when start");
			} catch (OutOfMemoryError ex) {
				this.reportError(104,
						"Out of memory when start");
			} catch (SecurityException e) {
				this.reportError(102,
						"SecurityException when start");
			}
		}
	}

	/**
	 * Closes and clears the player even after a partial set-up, so the next startPreview builds a
	 * new one.
	 */
	private void releasePlayer() {

		try {

			if (player != null) {
				player.close();
				player = null;
			}
			videoControl = null;
		} catch (Exception ex) {
			this.reportError(102,
					"\u5173\u95ed\u5931\u8d25");
		}

		if (PlatformInfo.getPlatform() == 2) {
			MainCanvas2.getDisplay().setCurrent(blankCanvas);
			MainCanvas2.getDisplay().setCurrent(canvas);
		}

		this.canvas.repaint();
	}

	public final void stopPreview() {
		if (player != null && this.started) {
			try {

				if (videoControl != null) {
					videoControl.setVisible(false);
				}

				player.stop();
				player.close();
				player = null;
				videoControl = null;

			} catch (MediaException e) {
				// The player is closed and cleared even when stop fails, so started can still be
				// reset below.
				player.close();
				player = null;
				videoControl = null;
				this.reportError(102,
						"MediaException when stop");
			}
			this.started = false;
		}

		if (PlatformInfo.getPlatform() == 2) {
			MainCanvas2.getDisplay().setCurrent(blankCanvas);
			MainCanvas2.getDisplay().setCurrent(canvas);
		}

		this.canvas.repaint();
	}

}
