/*
 * Takes one snapshot from the VideoCapture's video control in its snapshot encoding on a separate
 * thread, stops the preview, then passes the bytes to writeBytes with 2. Failures report 103 for a
 * security refusal, 104 for exhausted memory and 102 with the exception text otherwise, each
 * followed by stopping the preview.
 */
package unnamed;

public final class ConnectionThread
extends Thread {
    private final VideoCapture connection;

    public ConnectionThread(VideoCapture connection) {
        this.connection = connection;
    }

    public final void run() {
        try {
            byte[] snapshot = this.connection.videoControl.getSnapshot(this.connection.snapshotEncoding);
            this.connection.stopPreview();
            this.connection.writeBytes(2, snapshot);
            return;
        } catch (SecurityException e) {
            this.connection.reportError(103, "");
            this.connection.stopPreview();
            return;
        } catch (OutOfMemoryError e) {
            this.connection.reportError(104, "");
            this.connection.stopPreview();
            return;
        } catch (Exception e) {
            this.connection.reportError(102, e.toString());
            this.connection.stopPreview();
            return;
        }
    }
}
