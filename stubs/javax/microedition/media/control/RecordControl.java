/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.RecordControl,
 * which MicroEmulator 2.0.4 does not ship. It holds only the members that AudioRecordThread
 * calls; the microphone stand-in's player hands out an implementation of it.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
    /** The recorded media is written to this stream when commit is called. */
    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();

    /** Finishes the recording and writes it out. */
    void commit() throws IOException;
}
