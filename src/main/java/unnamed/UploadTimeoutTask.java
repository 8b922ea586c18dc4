package unnamed;

import java.util.TimerTask;

/**
 * Runs when an image upload got no reply in time: the upload is dropped and the user told.
 */
public final class UploadTimeoutTask extends TimerTask {
    private final WapBrowser owner;

    public UploadTimeoutTask(WapBrowser owner) {
        this.owner = owner;
    }

    public final void run() {
        if (WapBrowser.getUploadData(this.owner) == null) {
            return;
        }
        WapBrowser.clearUploadData(this.owner, null);
        WapBrowser.resetImageStyle(this.owner, 0);
        WapBrowser.resetImageFormat(this.owner, 0);
        this.owner.showError("上传超时，请稍后再试。");
    }
}
