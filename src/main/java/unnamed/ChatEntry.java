package unnamed;

import java.util.Vector;

/**
 * Base of every row in the contact lists: a buddy (CacheRecord), a group (RecentItem) or a service
 * session (ChatSession). It holds the number (id), the state and type codes, the alias, the queue
 * of unread messages and the unread marker. hash() acts as a comparator on timestamps. Only the
 * sign of the difference is returned: 1, -1 or 0.
 */
public abstract class ChatEntry implements Hasher {
    /** The number of the buddy, group or service. */
    protected long id;
    /** State code: 10 marks a temporary session entry, 9 a stranger. */
    protected short state;
    protected short type;
    protected String alias = "";
    protected short category;
    protected int index;
    /** Unread messages not yet written to the history store, newest first. */
    protected Vector queue = new Vector();
    /** Messages last loaded from the history store. */
    protected Vector items;
    /** Set while the entry has unread messages; whoever takes them clears it. */
    protected boolean modified;
    /** Set on every change; cleared when the entry's history is read. */
    protected boolean dirty;
    protected long timestamp;
    protected short priority;
    protected boolean done;
    protected Vector children = new Vector();
    protected short kind;
    private int mode;
    protected String key;       // compared in equals when mode is 101

    /**
     * New entries start in mode 100 with an empty key. In mode 101 they never equal anything until
     * key is set.
     */
    public ChatEntry() {
        done = false;
        kind = 0;
        mode = 100;
        key = "";
    }

    public String describe() {
        return getName();
    }

    public abstract String getName();

    public final long getId() {
        return id;
    }

    public final long getUin() {
        return id;
    }

    /**
     * The number messages to this entry are addressed to: the buddy's number, the group's
     * internal id or the service session's id.
     */
    public final long getCacheId() {
        return id;
    }

    public final String getAlias() {
        return alias;
    }

    /**
     * Sets the number shown for the entry when it differs from id (ids above 2700000000 are
     * internal codes); a null value is kept as "".
     */
    public final void setUin(String number) {
        alias = number == null ? "" : number;
    }

    public short getState() {
        return state;
    }

    public final void setState(short state) {
        this.state = state;
    }

    public short getType() {
        return type;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    /**
     * The name shown in the lists; subclasses with a nickname and a remark override it.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * True while unread messages wait; the lists make such rows blink.
     */
    public boolean isActive() {
        return modified;
    }

    /**
     * Marks the entry as having new messages.
     */
    public synchronized void touch() {
        modified = true;
        dirty = true;
    }

    /**
     * Called after a message was added: marks the entry and asks the visible list to repaint.
     */
    public final void notifyChanged() {
        touch();
        if (PollTask2.views != null) {
            PollTask2.views.refresh();
        }
    }

    /**
     * Drops the unread messages not yet stored and the unread marker, as when the entry leaves
     * the recent list.
     */
    public synchronized void clear() {
        queue.removeAllElements();
        modified = false;
    }

    public final synchronized boolean isDone() {
        return done;
    }

    public synchronized void markDone() {
        done = true;
    }

    public final synchronized void reset() {
        done = false;
    }

    public short getPriority() {
        return priority;
    }

    public final void setPriority(short s) {
        priority = s;
    }

    public final void setTimestamp(long l) {
        timestamp = l;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int hash(Object obj) {
        ChatEntry chatentry = (ChatEntry)obj;
        long l = timestamp - chatentry.timestamp;
        if (l > 0L) {
            return 1;
        } else if (l < 0L) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * If either entry has kind 9, both must have kind 9 and the same mode. Mode 100 then compares
     * numbers (id), mode 101 compares non-empty keys, and any other mode never matches. Kind 10
     * needs the same kind and number. All other entries match on the number alone. A null
     * argument or a non-ChatEntry ends in false.
     */
    public boolean equals(Object obj) {
        try {
            ChatEntry chatentry = (ChatEntry)obj;
            boolean flag = false;
            if (kind == 9 || chatentry.kind == 9) {
                if (kind == chatentry.kind && mode == chatentry.mode) {
                    if (mode == 100) {
                        flag = id == chatentry.id;
                    } else if (mode == 101) {
                        flag = key != null && chatentry.key != null &&
                               key.length() > 0 && chatentry.key.length() > 0 &&
                               key.equals(chatentry.key);
                    }
                }
            } else if (kind == 10 || chatentry.kind == 10) {
                flag = kind == chatentry.kind &&
                       id == chatentry.id;
            } else {
                flag = id == chatentry.id;
            }
            return flag;
        } catch (RuntimeException runtimeexception) {
            return false;
        }
    }

    public final short getKind() {
        return kind;
    }

    public final void setKind(short s) {
        kind = s;
    }

    public final void setMode(int i) {
        mode = i;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * The key as text; entries without a number (id 0) are told apart by it.
     */
    public final String getStringId() {
        return key;
    }
}
