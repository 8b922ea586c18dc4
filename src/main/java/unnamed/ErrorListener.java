package unnamed;

import java.util.Vector;

/**
 * Collects error messages raised while the client runs and shows them one per poll tick through
 * the current view, while showing is enabled.
 */
public class ErrorListener
{
    /** Messages waiting to be shown, oldest first. */
    private final Vector errors = new Vector();
    private boolean enabled = true;

    public ErrorListener()
    {
    }

    /** Queues a message; null, empty and repeated messages are ignored. */
    public synchronized void addError(String msg)
    {
        if (msg == null || msg.length() == 0 || errors.contains(msg))
        {
            return;
        }
        errors.addElement(msg);
    }

    /** Called once per poll tick: shows the oldest pending message while enabled. */
    public void checkErrors()
    {
        String msg;
        synchronized (this)
        {
            if (!enabled || errors.isEmpty() || PollTask2.views == null)
            {
                return;
            }
            msg = (String) errors.elementAt(0);
            errors.removeElementAt(0);
        }
        // false: the logged-out page shows msg as its text (true would keep the last stage text).
        PollTask2.views.showMessage(msg, false);
    }

    public synchronized boolean hasErrors()
    {
        return !errors.isEmpty();
    }

    public synchronized void clearErrors()
    {
        errors.removeAllElements();
    }

    /** Drops the pending messages and enables showing again. */
    public synchronized void resetErrors()
    {
        errors.removeAllElements();
        enabled = true;
    }

    public synchronized void setErrorsEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** Time of the last frame received from the server, in ms; 0 before the first. */
    private long lastFrameTime = 0L;

    /** Set while a lost connection is being reconnected and the server has not answered yet. */
    private boolean reconnecting = false;

    /** Called by the protocol session for every frame of 15 bytes or more it receives. */
    public void onFrame()
    {
        lastFrameTime = System.currentTimeMillis();
        reconnecting = false;
    }

    /**
     * A server notice sent to the error side (commands 102 and 117). 102 ends the session (the
     * account was logged in elsewhere or the server closed it): the session stops and the label is
     * shown. 117 only shows its label.
     */
    public void onPacket(PacketFrame frame)
    {
        if (frame == null)
        {
            return;
        }
        String text = frame.label;
        if (frame.sequence == 102)
        {
            if (PollTask2.sessionController != null)
            {
                PollTask2.sessionController.stop();
            }
            if (text == null || text.length() == 0)
            {
                text = "您的帐号已在别处登录，连接已断开";
            }
        }
        addError(text);
    }

    /**
     * A transport error of the socket: 16 network access refused, 40 connection failed, 41 the
     * connection was lost. The message is shown. A lost connection of a logged-in session
     * reconnects as 重新登录 does (the stored account logs in again); while the server cannot be
     * reached, the next attempt follows once the session controller's timeouts have ended the
     * last one.
     */
    public void onError(int code, String message)
    {
        if (PollTask2.heartbeat != null && PollTask2.heartbeat.isBusy())
        {
            PollTask2.heartbeat.onError(code);
        }
        switch (code)
        {
        case 16:
            addError("无法访问网络，请允许程序联网");
            break;
        case 40:
            if (reconnecting)
            {
                PollTask2.prepareLogin();
            }
            addError("连接服务器失败");
            break;
        case 41:
            if (PollTask2.isLoggedIn())
            {
                reconnecting = true;
                PollTask2.prepareLogin();
                PollTask2.clearAccount();
            }
            addError("网络连接已断开");
            break;
        default:
            break;
        }
    }
}
