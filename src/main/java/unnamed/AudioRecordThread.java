package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

/**
 * Records one voice message from the microphone as AMR for at most maxMillis milliseconds. The
 * capture player is player.waitPlayer; the thread waits on itself until the time is up or it is
 * notified (AudioPlayer.checkReady, or a stop by the chat), then leaves the recording in
 * player.audioData. player.waitFailed is set if capture is not possible.
 */
public final class AudioRecordThread extends Thread {
    private final AudioPlayer player;
    private final long maxMillis;

    public AudioRecordThread(AudioPlayer player, long maxMillis) {
        this.player = player;
        this.maxMillis = maxMillis;
    }

    public final void run() {
        Player capture = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.player.audioData = null;
        this.player.waitFailed = false;
        try {
            capture = Manager.createPlayer("capture://audio?encoding=amr");
            this.player.waitPlayer = capture;
            capture.realize();
            RecordControl record = (RecordControl) capture.getControl("RecordControl");
            if (record == null) {
                throw new IllegalStateException("no RecordControl");
            }
            record.setRecordStream(out);
            record.startRecord();
            capture.start();
            synchronized (this) {
                this.player.waitingForReady = true;
                wait(this.maxMillis);
            }
            record.stopRecord();
            record.commit();
            this.player.audioData = out.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            this.player.waitFailed = true;
        } finally {
            this.player.waitingForReady = false;
            if (capture != null) {
                try {
                    capture.close();
                } catch (Exception e) {
                }
            }
            this.player.waitPlayer = null;
        }
    }
}
