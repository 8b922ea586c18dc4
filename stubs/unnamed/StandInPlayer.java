/*
 * Stand-in: the common part of the camera and microphone stand-ins (see CaptureStandIn). It keeps
 * the MMAPI player states and tells the listeners about start, stop and close. Subclasses hand
 * out their controls.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class StandInPlayer implements Player {
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private long startedAt = 0L;
    private long mediaTime = 0L;

    abstract String contentType();

    abstract Control[] controls();

    /** The control for a short type name such as "VideoControl", or null. */
    abstract Control controlNamed(String name);

    public Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("null control type");
        }
        String name = type;
        if (name.startsWith("javax.microedition.media.control.")) {
            name = name.substring("javax.microedition.media.control.".length());
        }
        return controlNamed(name);
    }

    public Control[] getControls() {
        return controls();
    }

    public void realize() throws MediaException {
        checkOpen();
        if (this.state == UNREALIZED) {
            this.state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (this.state == REALIZED) {
            this.state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (this.state != STARTED) {
            this.state = STARTED;
            this.startedAt = System.currentTimeMillis();
            notifyListeners(PlayerListener.STARTED, new Long(this.mediaTime * 1000L));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (this.state == STARTED) {
            this.mediaTime += System.currentTimeMillis() - this.startedAt;
            this.state = PREFETCHED;
            notifyListeners(PlayerListener.STOPPED, new Long(this.mediaTime * 1000L));
        }
    }

    public void deallocate() {
        if (this.state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (this.state == PREFETCHED) {
            this.state = REALIZED;
        }
    }

    public void close() {
        if (this.state == CLOSED) {
            return;
        }
        deallocate();
        this.state = CLOSED;
        notifyListeners(PlayerListener.CLOSED, null);
        this.listeners.removeAllElements();
    }

    public long setMediaTime(long now) throws MediaException {
        throw new MediaException("capture cannot seek");
    }

    public long getMediaTime() {
        long ms = this.mediaTime;
        if (this.state == STARTED) {
            ms += System.currentTimeMillis() - this.startedAt;
        }
        return ms * 1000L;
    }

    public int getState() {
        return this.state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return contentType();
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        this.listeners.removeElement(listener);
    }

    final void checkOpen() throws MediaException {
        if (this.state == CLOSED) {
            throw new MediaException("player closed");
        }
    }

    final void notifyListeners(String event, Object data) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ((PlayerListener) this.listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
