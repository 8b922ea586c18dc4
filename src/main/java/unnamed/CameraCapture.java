package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The camera screen: a live preview from VideoCapture, a snapshot taken with the capture key,
 * then the picture shown with "send" and "retake". Only one camera screen is open at a time, so
 * callers use the static methods. The listener gets the keys once a picture exists (left soft:
 * send, FIRE: the same, right soft: retake or leave) and the right soft key before that; the
 * source passed to it is the CameraCapture.
 */
public final class CameraCapture extends Widget implements RecordWriter {
    private static CameraCapture current;

    private final MainScreen owner;
    private final ActivateListener listener;
    private final String title;
    private final String sendLabel;
    private final String captureLabel;
    private final VideoCapture camera;
    private byte[] imageData;
    private Image picture;
    private String errorText;
    private boolean capturing = false;
    private Rect previewRect;

    private CameraCapture(MainScreen owner, String title, String sendLabel, String captureLabel,
            ActivateListener listener) {
        super(owner.gameCanvas);
        this.owner = owner;
        this.listener = listener;
        this.sendLabel = sendLabel;
        this.captureLabel = captureLabel;
        this.title = title != null ? title : captureLabel;
        this.camera = new VideoCapture(owner.gameCanvas, this);
    }

    /**
     * Opens the camera screen on top of the current one and starts the preview. title may be null;
     * the capture label is shown then.
     */
    public static void show(MainScreen owner, String title, String sendLabel, String captureLabel,
            ActivateListener listener) {
        close();
        CameraCapture screen = new CameraCapture(owner, title, sendLabel, captureLabel, listener);
        current = screen;
        owner.gameCanvas.showScreen(screen, true);
        screen.startPreview();
    }

    /** Stops the camera, drops the picture and goes back to the screen below. */
    public static void close() {
        CameraCapture screen = current;
        if (screen == null) {
            return;
        }
        release();
        if (screen.host.getCurrentScreen() == screen) {
            screen.host.goBack();
        }
        screen.host.requestRepaint();
    }

    /**
     * Stops the camera and drops the picture without changing screens; used when the whole
     * interface is rebuilt and the screen stack is replaced anyway.
     */
    public static void release() {
        CameraCapture screen = current;
        if (screen == null) {
            return;
        }
        current = null;
        screen.camera.stopPreview();
        screen.imageData = null;
        screen.picture = null;
    }

    /** Drops the picture taken and starts the preview again. */
    public static void retake() {
        CameraCapture screen = current;
        if (screen == null) {
            return;
        }
        screen.imageData = null;
        screen.picture = null;
        screen.errorText = null;
        screen.startPreview();
    }

    /** True once a picture has been taken and not dropped. */
    public static boolean isCaptured() {
        return current != null && current.imageData != null;
    }

    /** The encoded picture taken, or null. */
    public static byte[] getImageData() {
        return current == null ? null : current.imageData;
    }

    private void startPreview() {
        this.capturing = false;
        this.camera.startPreview(getPreviewRect());
        this.host.requestRepaint();
    }

    private Rect getPreviewRect() {
        int bar = Fonts.normal.getHeight() + 4;
        Rect all = this.host.getBounds();
        this.previewRect = new Rect(0, bar, all.width, all.height - bar * 2);
        return this.previewRect;
    }

    private void takeSnapshot() {
        if (this.capturing || this.imageData != null || this.camera.player == null) {
            return;
        }
        this.capturing = true;
        this.host.requestRepaint();
        new ConnectionThread(this.camera).start();
    }

    /** The snapshot arrives here from VideoCapture (type 2). */
    public final void writeBytes(int type, byte[] data) {
        if (current != this) {
            return;
        }
        this.capturing = false;
        if (type == 2 && data != null && data.length > 0) {
            this.imageData = data;
            try {
                this.picture = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                this.picture = null;
            }
        }
        this.host.requestRepaint();
    }

    /** Camera errors: 102 device failure, 103 no camera or refused, 104 out of memory. */
    public final void writeString(int type, String message) {
        this.capturing = false;
        if (type == 104) {
            this.errorText = Strings.get(304);
        } else if (type == 103) {
            this.errorText = message != null && message.length() > 0 ? message : "不支持相机";
        } else {
            this.errorText = "相机打开失败";
        }
        this.host.requestRepaint();
    }

    protected final void onKeyEvent(int keyCode) {
        int action = this.host.getGameAction(keyCode);
        boolean left = keyCode == PlatformInfo.getLeftSoftKey();
        boolean right = keyCode == PlatformInfo.getRightSoftKey() || keyCode == PlatformInfo.getBackKey();
        if (this.imageData == null) {
            if (right) {
                this.listener.onRightSoftKey(this);
            } else if ((left || action == 8) && this.errorText == null) {
                takeSnapshot();
            }
            return;
        }
        if (left) {
            this.listener.onLeftSoftKey(this);
        } else if (action == 8) {
            this.listener.onFire(this);
        } else if (right) {
            this.listener.onRightSoftKey(this);
        }
    }

    public final boolean isFocusable() {
        return true;
    }

    public final void paint(Graphics g) {
        Rect all = this.host.getBounds();
        Font font = Fonts.normal;
        int bar = font.getHeight() + 4;
        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(0, 0, all.width, all.height);

        g.setColor(0x2b4f81);
        g.fillRect(0, 0, all.width, bar);
        g.setColor(0xffffff);
        g.drawString(this.title, all.width / 2, 2, Graphics.TOP | Graphics.HCENTER);

        int midY = bar + (all.height - bar * 2) / 2;
        if (this.picture != null) {
            g.drawImage(this.picture, all.width / 2, midY, Graphics.VCENTER | Graphics.HCENTER);
        } else if (this.errorText != null) {
            g.drawString(this.errorText, all.width / 2, midY, Graphics.BASELINE | Graphics.HCENTER);
        } else if (this.capturing) {
            g.drawString(Strings.get(428), all.width / 2, midY, Graphics.BASELINE | Graphics.HCENTER);
        } else if (this.previewRect != null) {
            g.setColor(0x808080);
            g.drawRect(this.previewRect.x, this.previewRect.y, this.previewRect.width - 1,
                    this.previewRect.height - 1);
        }

        g.setColor(0x2b4f81);
        g.fillRect(0, all.height - bar, all.width, bar);
        g.setColor(0xffffff);
        String leftText;
        String rightText;
        if (this.imageData != null) {
            leftText = this.sendLabel;
            rightText = "重拍";
        } else {
            leftText = this.errorText == null ? this.captureLabel : "";
            rightText = Strings.get(1);
        }
        if (leftText != null) {
            g.drawString(leftText, 2, all.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawString(rightText, all.width - 2, all.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
