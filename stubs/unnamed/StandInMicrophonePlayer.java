/*
 * Stand-in for the handset microphone (see CaptureStandIn). Its RecordControl records silence for
 * as long as recording runs: an AMR-NB file ("#!AMR\n") with one NO_DATA frame per 20 ms, the
 * format the voice messages are sent and played in.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.control.RecordControl;

final class StandInMicrophonePlayer extends StandInPlayer implements RecordControl {
    private static final byte[] AMR_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    /** Frame header of an AMR NO_DATA frame (frame type 15, quality bit set); no payload. */
    private static final byte NO_DATA_FRAME = 0x7c;

    private OutputStream out;
    private boolean recording = false;
    private long recordStart = 0L;
    private long recordedMillis = 0L;

    String contentType() {
        return "audio/amr";
    }

    Control[] controls() {
        return new Control[] {this};
    }

    Control controlNamed(String name) {
        return "RecordControl".equals(name) ? this : null;
    }

    public void setRecordStream(OutputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException("null stream");
        }
        this.out = stream;
        this.recordedMillis = 0L;
    }

    public void startRecord() {
        if (!this.recording) {
            this.recording = true;
            this.recordStart = System.currentTimeMillis();
        }
    }

    public void stopRecord() {
        if (this.recording) {
            this.recordedMillis += System.currentTimeMillis() - this.recordStart;
            this.recording = false;
        }
    }

    public void commit() throws IOException {
        stopRecord();
        if (this.out == null) {
            throw new IllegalStateException("no record stream");
        }
        int frames = (int) (this.recordedMillis / 20L);
        byte[] clip = new byte[AMR_HEADER.length + frames];
        System.arraycopy(AMR_HEADER, 0, clip, 0, AMR_HEADER.length);
        for (int i = AMR_HEADER.length; i < clip.length; i++) {
            clip[i] = NO_DATA_FRAME;
        }
        this.out.write(clip);
        this.out.flush();
        this.out = null;
        this.recordedMillis = 0L;
    }
}
