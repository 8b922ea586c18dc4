package unnamed;

public final class ConnectionThread
extends Thread {
    private final VideoCapture connection;

    public ConnectionThread(VideoCapture connection) {
        this.connection = connection;
    }

    /**
     * Every path closes the player. On success it is closed before the snapshot is delivered.
     */
    public final void run() {
        try {
            byte[] snapshot = this.connection.videoControl.getSnapshot(this.connection.encoding);
            this.connection.closePlayer();
            this.connection.deliver(2, snapshot);
            return;
        } catch (SecurityException e) {
            this.connection.reportError(103, "");
            this.connection.closePlayer();
            return;
        } catch (OutOfMemoryError e) {
            this.connection.reportError(104, "");
            this.connection.closePlayer();
            return;
        } catch (Exception e) {
            this.connection.reportError(102, e.toString());
            this.connection.closePlayer();
            return;
        }
    }
}
