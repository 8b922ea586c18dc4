package unnamed;

import java.util.Vector;

/**
 * A group (qun) in the lists and a recent-conversation entry: id is the internal group code, key
 * the group number users see. It keeps up to 20 history items, newest first, and shares a static
 * least-recently-used cache.
 */
public final class RecentItem extends ChatEntry
{

    protected RecentItem(long accountId)
    {
        state = 0;
        type = 1;
        name = "";
        flagged = false;
        updateCount = 0;
        super.id = accountId;
        super.setKind((short)5);
    }

    public final long getKey()
    {
        return key;
    }

    /** The group's internal id, which group messages are addressed to (getKey is the number users see). */
    public final long getAccountId()
    {
        return id;
    }

    protected final void setKey(long key)
    {
        this.key = key;
    }

    /** The group number users see. */
    public final long getGroupId()
    {
        return key;
    }

    /** The group's type code; 0 is drawn in the flag colour. */
    public final int getGroupType()
    {
        return type;
    }

    /** 1 for a group the user pinned to the top of the list, else 0. */
    public final int getFlag()
    {
        return flagged ? 1 : 0;
    }

    protected final void setFlag(boolean flagged)
    {
        this.flagged = flagged;
    }

    /** The group's state code; the group list draws state 0 in the flag colour. */
    public final int getOnlineState()
    {
        return state;
    }

    /** The number of the group's creator: the timestamp the group's info reply sets. */
    public final long getOwnerUin()
    {
        return getTimestamp();
    }

    public final String getName()
    {
        if(name == null || name.length() == 0)
            return "";
        else
            return name;
    }

    protected final void setName(String name)
    {
        this.name = name;
    }

    protected final void setType(byte type)
    {
        this.type = type;
    }

    protected final boolean changeState(byte state)
    {
        boolean result = false;
        if(this.state != state)
        {
            this.state = state;
            result = true;
        }
        return result;
    }

    /**
     * Drops the oldest (last) item before inserting at the front, so the history never passes 20.
     */
    protected final void addToHistory(RequestBase entry)
    {
        synchronized(history)
        {
            if(history.size() >= 20)
                history.removeElementAt(history.size() - 1);
            history.insertElementAt(entry, 0);
        }
    }

    /**
     * updateCount stops rising at 20.
     */
    public final synchronized void touch()
    {
        super.touch();
        updateCount++;
        if(updateCount >= 20)
            updateCount = 20;
    }

    /**
     * Reading clears the unread flag and count and moves this item to the front of the recent
     * list. It returns a copy, so callers can iterate without the lock.
     */
    public final Vector getHistory()
    {
        Vector result;
        synchronized(history)
        {
            dirty = false;
            updateCount = 0;
            PollTask2.buddyList.moveToRecentFront(this);
            result = new Vector(history.size());
            for(int i = 0; i < history.size(); i++)
                result.addElement(history.elementAt(i));

        }
        return result;
    }

    /**
     * Nonzero only while dirty is set. getHistory clears both.
     */
    public final int getUpdateCount()
    {
        return dirty ? updateCount : 0;
    }

    /**
     * Holds at most 100 keys in least-recently-used order. A key that is added again moves to the
     * end, and the front key is evicted when the cache is full. Matching uses LongKey equality.
     */
    public static synchronized void addToCache(long key, short value, String label)
    {
        LongKey item = new LongKey(key);
        item.label = label != null ? label : "";
        item.flags = value;
        if(cache.contains(item))
            cache.removeElement(item);
        if(cache.size() >= 100)
            cache.removeElementAt(0);
        cache.addElement(item);
    }

    /**
     * A hit moves to the end and becomes the most recently used.
     */
    public static synchronized LongKey getFromCache(long key)
    {
        LongKey lookup = new LongKey(key);
        int index = cache.indexOf(lookup);
        if(index == -1)
            return null;
        lookup = (LongKey)cache.elementAt(index);
        cache.removeElementAt(index);
        cache.addElement(lookup);
        return lookup;
    }

    /** Drops the group's message history once it has left the pending list; its member ids stay. */
    public final void release()
    {
        synchronized(history)
        {
            history.removeAllElements();
        }
    }

    public final long[] getSubIds()
    {
        if(subIds == null)
            return new long[0];
        else
            return subIds;
    }

    public final void setSubIds(long subIds[])
    {
        this.subIds = subIds;
    }

    /**
     * state 0 gives -100. Otherwise type 0 gives -102 and any other type gives -101.
     */
    public final short getStatusCode()
    {
        if(state == 0)
            return -100;
        return (short)(type == 0 ? -102 : -101);
    }

    /**
     * Restores the state from a stored getStatusCode value: -100 means state 0, any other code a
     * started item (state 1). The type is stored on its own.
     */
    protected final void setStatusCode(short code)
    {
        state = (short)(code == -100 ? 0 : 1);
    }

    /**
     * Matching entries are kept but get appId -1.
     */
    public final void invalidateEntries(long matchAppId, long replacementAppId)
    {
        synchronized(history)
        {
            for(int i = 0; i < history.size(); i++)
            {
                RequestBase req;
                if((req = (RequestBase)history.elementAt(i)) != null && req.appId == matchAppId)
                    req.appId = -1L;
            }
        }

    }

    private long key;
    private String name;
    private final Vector history = new Vector();
    private long subIds[];
    protected boolean flagged;
    private int updateCount;
    static Vector cache = new Vector(101);

}
