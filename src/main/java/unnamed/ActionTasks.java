package unnamed;

import java.util.Vector;

/**
 * The list of tasks the server has pushed in this session, found again by id.
 */
public final class ActionTasks {
    private static final Vector tasks = new Vector();

    private ActionTasks() {
    }

    static synchronized void add(ActionTask task) {
        if (task.id != null) {
            ActionTask old = find(task.id);
            if (old != null) {
                tasks.removeElement(old);
            }
        }
        tasks.addElement(task);
    }

    /**
     * Looks a task up by the id at the head of content ("id|..." or the bare id).
     */
    public static synchronized ActionTask find(String content) {
        if (content == null) {
            return null;
        }
        int p = content.indexOf('|');
        String id = p == -1 ? content : content.substring(0, p);
        for (int i = 0; i < tasks.size(); i++) {
            ActionTask t = (ActionTask) tasks.elementAt(i);
            if (id.equals(t.id)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Registers the task described by content ("id|mode|text") and runs it in its own mode.
     */
    public static void run(String content) {
        if (content == null || content.length() == 0) {
            return;
        }
        ActionTask task = new ActionTask(content);
        add(task);
        if (task.mode.equals("MANUAL")) {
            task.run(false);
        } else {
            task.run();
        }
    }
}
