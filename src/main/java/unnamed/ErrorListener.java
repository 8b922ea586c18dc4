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
        PollTask2.views.showMessage(msg, true);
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
}
