/*
 * Stand-in for the handset's AMR playback, which MicroEmulator lacks: its
 * Manager.createPlayer(InputStream, "audio/amr") gives no player. The clip is read whole; started,
 * it runs for the length of its AMR-NB frames (20 ms each) and then reports endOfMedia.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

final class StandInSpeakerPlayer extends StandInPlayer implements Runnable {
    /** Bytes after the frame header, by AMR-NB frame type (0-15). */
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};

    private final long durationMillis;

    StandInSpeakerPlayer(InputStream in) throws MediaException {
        byte[] clip;
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            clip = out.toByteArray();
        } catch (IOException e) {
            throw new MediaException("cannot read the clip: " + e.getMessage());
        }
        if (clip.length < 6 || clip[0] != '#' || clip[1] != '!' || clip[2] != 'A' || clip[3] != 'M' || clip[4] != 'R'
                || clip[5] != '\n') {
            throw new MediaException("not an AMR-NB clip");
        }
        int frames = 0;
        for (int i = 6; i < clip.length; i += 1 + FRAME_BYTES[(clip[i] >> 3) & 15]) {
            frames++;
        }
        this.durationMillis = frames * 20L;
    }

    String contentType() {
        return "audio/amr";
    }

    Control[] controls() {
        return new Control[0];
    }

    Control controlNamed(String name) {
        return null;
    }

    public long getDuration() {
        return this.durationMillis * 1000L;
    }

    public void start() throws MediaException {
        boolean wasStarted = getState() == STARTED;
        super.start();
        if (!wasStarted) {
            new Thread(this).start();
        }
    }

    /** Reports endOfMedia once the clip's time has run while started. */
    public void run() {
        while (getState() == STARTED) {
            long left = this.durationMillis * 1000L - getMediaTime();
            if (left <= 0L) {
                try {
                    stop();
                } catch (MediaException e) {
                    return;
                }
                notifyListeners(PlayerListener.END_OF_MEDIA, new Long(this.durationMillis * 1000L));
                return;
            }
            try {
                Thread.sleep(Math.min(100L, left / 1000L + 1L));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
