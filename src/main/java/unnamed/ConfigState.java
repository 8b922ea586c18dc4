/*
 * A BaseItem2 holding mutable configuration fields: a label, kind, state, level starting at 5,
 * retry and index counters, a mode and an item list. It counts as active while it is not paused.
 */
package unnamed;

import java.util.Vector;

public final class ConfigState extends BaseItem2 {
    public boolean paused;
    public boolean dirty;
    public String label;
    public byte kind;
    public byte state = 0;
    public byte level = 5;
    public int retryCount = 0;
    public int lastIndex = 0;
    public byte mode;
    public Vector items = new Vector();

    public ConfigState(Context context) {
        super(context);
        new Rect();
    }

    public final boolean isActive() {
        return !this.paused;
    }
}
