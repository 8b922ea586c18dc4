/*
 * A TimerTask that, when it fires, cancels itself and calls notifyDestroyed, so the MIDlet ends
 * without destroyApp being called.
 */
package unnamed;

import com.tencent.kqq2006.MainMIDlet;

import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

public final class StartupTask extends TimerTask {
    private final MainMIDlet midlet;

    public StartupTask(MainMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        cancel();
        ((MIDlet)midlet).notifyDestroyed();
    }
}
