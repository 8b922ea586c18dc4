/*
 * Ticks every 500 ms on its own Timer, counting down queued RecordInfo events and calling back the
 * parent of each one that comes due. enqueue adds an event under the shared lock and wakes run,
 * which waits on that lock while the queue is empty. cancelByName removes events by title under
 * the same lock.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class EventScheduler extends TimerTask {
    Object lock = new Object();
    Vector pendingEvents = new Vector();
    private Timer timer = new Timer();

    public EventScheduler() {
        try {
            // The first tick comes after 500 ms, then one every 500 ms. An IllegalStateException
            // from schedule is dropped, leaving the scheduler without ticks.
            timer.schedule((TimerTask)this, 500L, 500L);
        }
        catch (IllegalStateException illegalStateException) {
        }
    }

    public final void enqueue(RecordInfo recordInfo) {
        Object object = lock;
        synchronized (object) {
            pendingEvents.addElement(recordInfo);
            lock.notifyAll();
        }
    }

    public final void run() {
        Object object = lock;
        synchronized (object) {
            RecordInfo recordInfo;
            // Blocks the timer thread until an event is enqueued
            if (pendingEvents.size() <= 0) {
                try {
                    lock.wait();
                }
                catch (InterruptedException interruptedException) {
                }
            }
            try {
                int n = 0;
                while (n < pendingEvents.size()) {
                    recordInfo = (RecordInfo)pendingEvents.elementAt(n);
                    // length counts down in 500 ms steps. Starting at 1200 it reads 700, then 200,
                    // then -300 on the third tick, when the event fires and length reloads from
                    // offset.
                    recordInfo.length -= 500;
                    if (recordInfo.length <= 0) {
                        recordInfo.length = recordInfo.offset;
                        // -2147483647 marks an event that repeats forever
                        if (recordInfo.total != -2147483647) {
                            recordInfo.total = recordInfo.total - 1;
                            if (recordInfo.total <= 0) {
                                // n-- keeps the loop on the element that shifts into this slot;
                                // the removed event still fires below.
                                pendingEvents.removeElementAt(n--);
                            }
                        }
                        // Only priority 1 gets a callback; other events are counted down and
                        // removed without one.
                        switch (recordInfo.priority) {
                            case 1: {
                                try {
                                    recordInfo.parent.onEvent(recordInfo.index, recordInfo);
                                }
                                catch (Exception callbackException) {
                                    callbackException.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    ++n;
                }
            }
            catch (Exception exception) {
            }
        }
    }

    public final void cancelByName(String string) {
        RecordInfo recordInfo;
        int n;
        if (string == null) {
            return;
        }
        Object object = lock;
        synchronized (object) {
            n = 0;
            while (n < pendingEvents.size()) {
                recordInfo = (RecordInfo)pendingEvents.elementAt(n);
                if (string.equals(recordInfo.title)) {
                    // Every event with a matching title is removed, and n-- keeps the scan from
                    // skipping the next one.
                    pendingEvents.removeElementAt(n--);
                }
                ++n;
            }
        }
    }
}
