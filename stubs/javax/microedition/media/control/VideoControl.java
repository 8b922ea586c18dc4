/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl,
 * which MicroEmulator 2.0.4 does not ship. It holds only the members that VideoCapture and
 * ConnectionThread call; the camera stand-in's player hands out an implementation of it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    /** Draws the video straight onto the Canvas passed to initDisplayMode. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
