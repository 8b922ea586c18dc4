package unnamed;

import java.io.OutputStream;
import java.util.Vector;

/**
 * The writer thread of a SocketClient: waits on the client's send queue, writes each queued
 * frame to the socket's output stream and counts the bytes sent. A write failure drops the
 * connection and reports event 41 to the client's listener; the task ends when the client is
 * shut down.
 */
public final class WriterTask implements Runnable {
    private final SocketClient client;

    public WriterTask(SocketClient client) {
        this.client = client;
    }

    public final void run() {
        Vector queue = SocketClient.getSendQueue(this.client);
        while (!SocketClient.isClosed(this.client)) {
            byte[] frame = null;
            synchronized (queue) {
                if (queue.size() == 0 || !SocketClient.checkConnected(this.client)) {
                    try {
                        queue.wait(1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                frame = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            if (frame == null) {
                continue;
            }
            try {
                OutputStream out = SocketClient.getOutputStream(this.client);
                if (out == null) {
                    throw new java.io.IOException("no output");
                }
                out.write(frame);
                out.flush();
                if (SocketClient.addPendingOutBytes(frame.length) > 3000) {
                    SocketClient.flushOutput();
                }
            } catch (Exception e) {
                SocketClient.disconnectFrom(this.client);
                PacketListener listener = SocketClient.getListener(this.client);
                if (listener != null && !SocketClient.isClosed(this.client)) {
                    listener.onEvent(41, e.toString(), this.client);
                }
            }
        }
    }
}
