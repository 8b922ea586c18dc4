package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Hands the results of the session layer's requests to their listeners. CacheManager keeps one
 * per request id (and a shared one for everything else); one that has not been used for
 * AppConfig2.idleTimeoutMs expires and is released by the manager's sweep.
 */
public final class EventDispatcher {
    private static EventDispatcher shared;
    private long expireTime;

    public static synchronized EventDispatcher getInstance() {
        if (shared == null) {
            shared = new EventDispatcher();
            shared.init();
        }
        return shared;
    }

    public final void init() {
        touch();
    }

    private void touch() {
        this.expireTime = System.currentTimeMillis() + AppConfig2.idleTimeoutMs;
    }

    /**
     * Time after which the manager releases this dispatcher.
     */
    public final long getExpireTime() {
        return this.expireTime;
    }

    /**
     * Delivers a request's data. On the first delivery (sync) the listener is asked whether it
     * takes the reply (check 3, as for a reply whose headers arrived); a complete reply then goes
     * to onReply.
     */
    public final void dispatch(HttpRequest job, boolean sync, boolean complete) {
        touch();
        DataListener listener = job.listener;
        if (listener == null || job.cancelled) {
            return;
        }
        if (sync && !listener.onCheck(job, job, 3)) {
            return;
        }
        if (complete) {
            listener.onReply(job, job);
        }
    }

    /**
     * Reports event (for example 5002: the request was idle too long) to the request's listener
     * as an error, with text as the error message.
     */
    public final void dispatch(int event, HttpRequest job, String text) {
        touch();
        job.status = event;
        if (text != null) {
            job.errorMessage = text;
        }
        if (job.listener != null) {
            job.listener.onError(job, job);
        }
    }

    /**
     * Like dispatch(int, HttpRequest, String); the message is the lines of lines joined.
     */
    public final void dispatch(int event, HttpRequest job, Vector lines) {
        String text = null;
        if (lines != null && lines.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(String.valueOf(lines.elementAt(i)));
            }
            text = sb.toString();
        }
        dispatch(event, job, text);
    }

    /**
     * A session ended: its pending requests are cancelled.
     */
    public final void release(MessageSession session) {
        if (session == null || session.httpRequests == null) {
            return;
        }
        Enumeration jobs = session.httpRequests.elements();
        while (jobs.hasMoreElements()) {
            ((HttpRequest) jobs.nextElement()).cancel();
        }
    }

    /**
     * Marks the dispatcher expired; later deliveries start it again.
     */
    public final void release() {
        this.expireTime = 0L;
    }

}
