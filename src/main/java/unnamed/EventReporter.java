package unnamed;

import java.util.Vector;

/**
 * Reporter of the HTTP layer's events. The fetch threads and the session layer write tagged event
 * lists to it; a worker thread hands the requests they carry (or a request built from a session
 * event) to the event sink registered with report(String, EventSink2), so the session layer gets
 * them off the fetch threads.
 * <p>
 * Lists of kind 2 carry a fetched request (code 1000: its data is complete, 5002: more data
 * arrived, with the size in KB as second item); only requests without a listener of their own
 * are reported, since the fetch thread already calls a request's listener. Lists of kind 1 are
 * session events (5003: the session expired, 513: a message was queued) keyed by account id and
 * session token.
 */
public final class EventReporter implements Runnable {
    /** Token of the selected session; it tags the requests built from session events. */
    public String label;
    /** Name of the communicator whose events are reported; the worker thread takes it. */
    public String name;

    private EventSink2 sink;
    private String mode;
    private final Vector queue = new Vector();
    private Thread worker;
    private volatile boolean running;

    /**
     * Starts the worker thread; a second call while it runs does nothing.
     */
    public final synchronized void init() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.worker = this.name != null ? new Thread(this, this.name) : new Thread(this);
        this.worker.start();
    }

    /**
     * Stops the worker; queued events are dropped.
     */
    public final void stop() {
        synchronized (this.queue) {
            this.running = false;
            this.queue.removeAllElements();
            this.queue.notifyAll();
        }
    }

    /**
     * Sets where the events go: mode is the delivery mode of the communicator ("1": requests
     * without a listener go to sink).
     */
    public final void report(String mode, EventSink2 sink) {
        this.mode = mode;
        this.sink = sink;
    }

    /**
     * Queues an event list; priority is the thread priority it is delivered with.
     */
    public final void write(TaggedList tagged, int priority) {
        if (tagged == null) {
            return;
        }
        synchronized (this.queue) {
            this.queue.addElement(tagged);
            this.queue.addElement(new Integer(priority));
            this.queue.notify();
        }
    }

    /**
     * Queues a session event: event code, account id, session token and an optional text.
     */
    public final void report(int event, String accountId, String token, String text, int priority) {
        TaggedList tagged = new TaggedList((byte) 1, event, accountId, token, null);
        if (text != null) {
            tagged.addItem(text);
        }
        write(tagged, priority);
    }

    /**
     * Queues a session event whose data is payload (for 513: the message text and the contact
     * name).
     */
    public final void dispatch(int event, String accountId, String token, Vector payload, int priority) {
        write(new TaggedList((byte) 1, event, accountId, token, payload), priority);
    }

    public final void run() {
        while (this.running) {
            TaggedList tagged = null;
            int priority = Thread.NORM_PRIORITY;
            synchronized (this.queue) {
                while (this.running && this.queue.size() < 2) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!this.running) {
                    return;
                }
                tagged = (TaggedList) this.queue.elementAt(0);
                priority = ((Integer) this.queue.elementAt(1)).intValue();
                this.queue.removeElementAt(0);
                this.queue.removeElementAt(0);
            }
            try {
                if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY
                        && Thread.currentThread().getPriority() != priority) {
                    Thread.currentThread().setPriority(priority);
                }
                deliver(tagged);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void deliver(TaggedList tagged) {
        EventSink2 target = this.sink;
        if (target == null || !"1".equals(this.mode)) {
            return;
        }
        if (tagged.kind == 2) {
            if (tagged.code != 1000 || tagged.items == null || tagged.items.size() == 0) {
                return;
            }
            Object item = tagged.items.elementAt(0);
            if (item instanceof HttpRequest) {
                HttpRequest job = (HttpRequest) item;
                if (job.listener == null && !job.cancelled) {
                    target.dispatchItem(job);
                }
            }
            return;
        }
        target.dispatchItem(toRequest(tagged));
    }

    /**
     * A request standing for a session event: its id is the session token (the key of the
     * session's dispatcher), statusMessage the account id, status the event code, errorMessage
     * the text and body the UTF-8 lines of the payload.
     */
    private HttpRequest toRequest(TaggedList tagged) {
        HttpRequest job = new HttpRequest((String) null, (byte[]) null, (DataListener) null);
        job.id = tagged.value != null ? tagged.value : this.label;
        job.statusMessage = tagged.label;
        job.status = tagged.code;
        job.complete = true;
        if (tagged.items != null && tagged.items.size() > 0) {
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < tagged.items.size(); i++) {
                if (i > 0) {
                    text.append('\n');
                }
                Object o = tagged.items.elementAt(i);
                text.append(o == null ? "" : o.toString());
            }
            job.errorMessage = text.toString();
            job.body = ByteUtil.encode(job.errorMessage);
        }
        return job;
    }
}
