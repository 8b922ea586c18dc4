package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records one voice message in AMR from the microphone ("capture://audio" with a RecordControl)
 * for at most maxMillis, or until AudioPlayer.stop finishes it early. The recording is then handed
 * to the chat screen (onMediaReceived kind 1); a failed recording hands over null. reset on the
 * player cancels it without handing anything over.
 */
public final class AudioRecordThread extends Thread {
    private final AudioPlayer player;
    private final long maxMillis;
    private boolean finishing = false;
    private boolean cancelled = false;

    public AudioRecordThread(AudioPlayer player, long maxMillis) {
        this.player = player;
        this.maxMillis = maxMillis;
    }

    /** Ends the recording now and hands it over. */
    public final synchronized void finish() {
        this.finishing = true;
        notify();
    }

    /** Ends the recording now and drops it. */
    public final synchronized void cancel() {
        this.cancelled = true;
        notify();
    }

    public final void run() {
        AudioPlayer owner = this.player;
        Player capture = null;
        byte[] data = null;
        int error = 0;
        try {
            String locator = "capture://audio?encoding=amr";
            capture = Manager.createPlayer(locator);
            if (capture == null) {
                capture = CaptureStandIn.createPlayer(locator);
            }
            owner.waitPlayer = capture;
            capture.addPlayerListener(owner);
            capture.realize();
            RecordControl control = (RecordControl) capture.getControl("RecordControl");
            if (control == null) {
                throw new MediaException("no RecordControl");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            control.setRecordStream(out);
            control.startRecord();
            capture.start();

            // Some devices report STARTED only later; checkReady or a device error wakes this.
            synchronized (this) {
                if (capture.getState() != Player.STARTED && !this.finishing && !this.cancelled) {
                    owner.waitingForReady = true;
                    wait(3000L);
                    owner.waitingForReady = false;
                }
            }
            if (owner.waitFailed) {
                throw new MediaException("device unavailable");
            }

            owner.waiting = true;
            long end = System.currentTimeMillis() + this.maxMillis;
            synchronized (this) {
                while (!this.finishing && !this.cancelled && !owner.waitFailed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0L) {
                        break;
                    }
                    wait(left);
                }
            }
            owner.waiting = false;
            control.stopRecord();
            if (owner.waitFailed) {
                throw new MediaException("device unavailable");
            }
            if (!this.cancelled) {
                control.commit();
                data = out.toByteArray();
            }
        } catch (SecurityException e) {
            error = 103;
        } catch (OutOfMemoryError e) {
            error = 105;
        } catch (Exception e) {
            error = 101;
        } finally {
            owner.waiting = false;
            owner.waitingForReady = false;
            owner.waitFailed = false;
            if (capture != null) {
                capture.removePlayerListener(owner);
                capture.close();
            }
            owner.waitPlayer = null;
            if (owner.waitThread == this) {
                owner.waitThread = null;
            }
        }

        if (this.cancelled) {
            return;
        }
        if (error != 0) {
            owner.reportError(error, "");
            data = null;
        }
        MessageScreen screen = owner.owner.messageScreen;
        if (screen != null) {
            screen.onMediaReceived(1, data);
        }
    }
}
