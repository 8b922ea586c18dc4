/*
 * Repeat step for a key on MainCanvas2: while a screen exists, the last key is not 9999 and the
 * canvas is displayed, it steps the delay index, picks a delay table, reschedules itself and
 * resends the key to the screen.
 */
package unnamed;

import java.util.TimerTask;

final class CycleTimerTask extends TimerTask {
    private final MainCanvas2 canvas;

    private CycleTimerTask(MainCanvas2 owner, byte ignored) {
        this.canvas = owner;
    }

    public final void run() {
        if (MainCanvas2.getScreen(this.canvas) != null && MainCanvas2.getLastKey(this.canvas) != 9999 && ((Object)MainCanvas2.getDisplay().getCurrent()).equals(this.canvas)) {
            // The index stops at the table's last slot, so later runs keep its final delay.
            if (MainCanvas2.getRepeatIndex(this.canvas) < MainCanvas2.getDelays(this.canvas).length - 1) {
                MainCanvas2.incrementRepeatIndex(this.canvas);
            }

            if (MainCanvas2.isInputEnabled()) {
                MainCanvas2.setDelays(this.canvas, MainCanvas2.getRepeatDelays());
            } else {
                MainCanvas2.setDelays(this.canvas, MainCanvas2.getLongPressDelays());
                MainCanvas2.setInputEnabled(true);
            }

            // A TimerTask can be scheduled only once, so each step schedules a new instance.
            MainCanvas2.setRepeatTask(this.canvas, new CycleTimerTask(this.canvas, (byte) 0));
            MainCanvas2.getTickTimer(this.canvas).schedule(MainCanvas2.getRepeatTask(this.canvas), MainCanvas2.getDelays(this.canvas)[MainCanvas2.getRepeatIndex(this.canvas)]);
            MainCanvas2.getScreen(this.canvas).handleKey(MainCanvas2.getLastKey(this.canvas), true);
        }

    }

    CycleTimerTask(MainCanvas2 owner) {
        this(owner, (byte) 0);
    }
}
