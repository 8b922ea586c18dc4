package unnamed;

import java.util.Vector;

/**
 * A buddy in the contact lists: number (id), nickname (label), remark (customName), online level,
 * status flags (size), friend group (groupId) and the queue of unread messages, which is spilled
 * to the history store 20 at a time.
 */
public final class CacheRecord extends ChatEntry {
    long lastAccess;
    public long duration = 0;
    public boolean expanded;
    public byte pendingFlag = 0;
    private int pendingCount = 0;
    private Vector pending = new Vector();
    private short level = (short) 20;
    int index = 0;
    short flags = (short) 1281;
    private byte[] hash = null;
    public byte[] extra = null;
    public byte kind;
    public String label = "";
    public long size;
    public String customName = "";
    long cachedSize = -1;
    byte[] rawData = null;
    public byte[] payload = new byte[0];
    /** The friend group the buddy is listed under; 0 is the default group. */
    public int groupId;
    private short slot;
    private int rank;

    protected CacheRecord(long id) {
        this.id = id;
        setState((short) 2);
    }

    protected CacheRecord(long id, String label, String path, short state, int index) {
        this.id = id;
        this.label = label;
        this.alias = path;
        setState(state);
        setIndex(index);
    }

    protected CacheRecord(long id, short level, short state) {
        this.id = id;
        this.level = level;
        setState(state);
    }

    protected CacheRecord(long id, short state) {
        this.id = id;
        setState(state);
    }

    protected CacheRecord(long id, short category, String name) {
        this.id = id;
        this.category = category;
        this.label = name;
        setState((short) 2);
    }

    // Type 5 requests go to the pending list; the rest are queued and spilled to the store at 20.
    protected final synchronized void addEntry(RequestBase request) {
        if (request.type == 5) {
            addPending(request);
            return;
        }
        this.queue.insertElementAt(request, 0);
        this.pendingCount++;
        if (this.pendingCount >= 20) {
            this.pendingCount = 20;
        }
        // When 20 entries have built up, they are saved under this id and the in-memory queue is
        // emptied.
        if (this.queue.size() >= 20) {
            PollTask2.buddyList.setMessages(this.id, this.queue);
            this.queue.removeAllElements();
        }
    }

    protected final synchronized void addPending(RequestBase request) {
        this.pending.insertElementAt(request, 0);
    }

    /**
     * pendingCount limits how many stored entries are loaded. With state 9 the result is null.
     * With state 10 the live queue itself is returned, not a copy.
     */
    public final synchronized Vector takeEntries() {
        int pendingSize = this.pendingCount;
        Vector combined = new Vector();
        if (pendingSize == 0) {
            // modified is cleared only when both lists are empty.
            if (this.queue.size() == 0 && this.pending.size() == 0) {
                this.modified = false;
            }
            return combined;
        }
        if (this.state == 9) {
            return null;
        }
        if (this.state == 10) {
            this.modified = false;
            return this.queue;
        }
        // The queue is saved first, so the load below includes those entries as well.
        flushPending();
        Vector stored = PollTask2.buddyList.getMessages(this.id, pendingSize);
        if (this.pending.size() == 0) {
            this.modified = false;
        }
        return stored;
    }

    protected final void flushPending() {
        if (this.queue.size() != 0) {
            PollTask2.buddyList.setMessages(this.id, this.queue);
            this.queue.removeAllElements();
        }
    }

    public final Vector takeAllEntries() {
        if (this.queue.size() != 0) {
            PollTask2.buddyList.setMessages(this.id, this.queue);
            this.queue.removeAllElements();
        }
        return PollTask2.buddyList.getMessages(this.id, 300);
    }

    /**
     * Removes from the end, which holds the oldest entry, because addPending inserts at index 0.
     */
    public final synchronized RequestBase popPending() {
        int count = this.pending.size();
        RequestBase result = null;
        if (count > 0) {
            result = (RequestBase) this.pending.elementAt(count - 1);
            this.pending.removeElementAt(count - 1);
            if (this.pending.size() <= 0 && this.queue.size() == 0) {
                this.modified = false;
            }
        }
        return result;
    }

    /**
     * The array is copied; a null argument leaves the current payload as it is.
     */
    public final void setPayload(byte[] data) {
        if (data != null) {
            this.payload = new byte[data.length];
            System.arraycopy(data, 0, this.payload, 0, data.length);
        }
    }

    public final String getPath() {
        String path = PollTask2.buddyList.getBuddyName(this.id);
        return path == null ? "" : path;
    }

    public final boolean isPlayable() {
        return (this.level == 40 || this.level == 20) ? false : true;
    }

    /** The client the buddy is signed in with. */
    public final byte getClientType() {
        return this.kind;
    }

    public final String getTitle() {
        return this.alias;
    }

    public final void setTitle(String title) {
        this.alias = title;
    }

    /**
     * The order of preference is customName, then label, then the id as decimal text.
     */
    public final String getName() {
        if (this.customName != null && this.customName.length() != 0) {
            return this.customName;
        }
        if (this.label == null || this.label.length() == 0) {
            return new StringBuffer().append(this.id).append("").toString();
        }
        return this.label;
    }

    public final void setLabel(String name) {
        this.label = name;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * -1 means the size has not been fetched yet. It is read from the store once and cached, and
     * setCachedSize(-1) forces another read.
     */
    public final long getCachedSize() {
        if (this.cachedSize == -1) {
            this.cachedSize = PollTask2.buddyList.getCtValue(this.id);
        }
        return this.cachedSize;
    }

    public final long getSize() {
        return this.size;
    }

    public final void setLastAccess(long timestamp) {
        this.lastAccess = timestamp;
    }

    public final short getLevel() {
        // While the pending flag is set, levels 40 and 20 are reported as 0.
        if (hasPendingFlag() && (this.level == 40 || this.level == 20)) {
            return (short) 0;
        }
        return this.level;
    }

    /**
     * The order of preference is customName, then label. Ids of 10000 or more fall back to the
     * cached size, or to the default name when that size is 0, or to the id. Smaller ids return
     * alias.
     */
    public final String getDisplayName() {
        if (this.customName != null && this.customName.length() != 0) {
            return this.customName;
        }
        if (this.label != null && this.label.length() != 0) {
            return this.label;
        }
        if (this.id >= 10000) {
            if (isLarge()) {
                if (getCachedSize() == 0) {
                    return new StringBuffer().append(this.id).append("").toString();
                }
                return new StringBuffer().append(getCachedSize()).append("").toString();
            }
            return new StringBuffer().append(this.id).append("").toString();
        }
        return this.alias;
    }

    public final void setLevel(short newLevel) {
        this.level = newLevel;
    }

    public final boolean hasDuration() {
        return this.duration > 0;
    }

    public final long getDuration() {
        return this.duration;
    }

    public final void setCachedSize(long sizeBytes) {
        this.cachedSize = sizeBytes;
    }

    public final void setPath(String filePath) {
        PollTask2.buddyList.addBuddyMapping(filePath, this.id);
    }

    public final boolean hasPendingFlag() {
        return this.pendingFlag > 0;
    }

    public final boolean isValid() {
        // State 3 is valid no matter what flags or level hold.
        if (3 == this.state) return true;
        return this.flags >= 0 && this.flags <= 1280 && (this.level == 10 || this.level == 30);
    }

    public final boolean isLarge() {
        // The threshold is above the int range, so the test needs a long.
        return this.id > 2700000000L;
    }

    // Without a hash anything is readable; otherwise bit 1 of its leading long decides.
    public final boolean canRead(long userId) {
        if (this.hash == null || this.hash.length == 0) {
            return true;
        }
        // With a hash present, levels 20 and 40 deny access before any bits are checked.
        if (this.level == 20 || this.level == 40) {
            return false;
        }
        long aclBits = ByteUtil.readLong(this.hash, 0);
        return (aclBits & 2) != 0;
    }

    // Tests bit bitIndex of the array, least significant bit of each byte first.
    public static boolean hasBit(byte[] array, byte bitIndex) {
        if (array == null || array.length == 0) {
            return false;
        }
        int byteIndex = bitIndex / 8;
        int bitOffset = bitIndex % 8;
        if (byteIndex >= array.length) {
            return false;
        }
        int value = ((array[byteIndex] >> bitOffset) & 255) & 1;
        return value != 0;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = true;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /** Set when a long message of this buddy's chat was read in full. */
    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** A buddy's kind is its state code: 1 buddy, 4 blacklisted, 8 the account itself, 9 stranger, 10 temporary session. */
    public final short getType() {
        return getState();
    }

    public final void setStatus(short status) {
        this.level = status;
    }

    public final void setFlags(short flags) {
        this.flags = flags;
    }

    /** Number of the buddy's head picture. */
    public final int getBadgeId() {
        return this.index;
    }

    public final int getHeadId() {
        return this.index;
    }

    public final short getSlot() {
        return this.slot;
    }

    public final void setLastSlot(short slot) {
        this.slot = slot;
    }

    public final long getItemId() {
        return this.id;
    }

    public final int getItemType() {
        return this.type;
    }

    /** Position in the server's buddy list; ties in the sorted lists are broken by it. */
    public final int getRank() {
        return this.rank;
    }

    public final void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * The oldest pending (type 5) request, or null; it stays in the pending list.
     */
    public final synchronized RequestBase getPendingMessage() {
        if (this.pending.size() > 0) {
            return (RequestBase) this.pending.elementAt(this.pending.size() - 1);
        }
        return null;
    }

    /** The unread messages, taken from the queue and the store. */
    public final Vector getMessages() {
        Vector messages = takeEntries();
        return messages == null ? new Vector() : messages;
    }

    /**
     * The whole stored conversation with this buddy. Reading it moves the buddy to the front of
     * the recent list, as RecentItem.getHistory does for a group.
     */
    public final Vector getHistory() {
        this.dirty = false;
        PollTask2.buddyList.moveToRecentFront(this);
        MessageSyncHandler.refreshViews();
        return takeAllEntries();
    }

    /** The buddy's state bits from the server (size): 0x20, 0x40 and 0x80 select state icons. */
    public final long getStateFlags() {
        return this.size;
    }

    /** Whether all bits of mask are set in the buddy's state bits. */
    public final boolean hasCapability(long mask) {
        return (this.size & mask) == mask;
    }

    /** Whether the buddy shows the member mark: its member level (getAvatarId) is above 0. */
    public final boolean hasAvatar() {
        return getAvatarId() > 0;
    }

    /** Whether the buddy takes what is sent while it is offline: the flag frame 132 gives it. */
    public final boolean acceptsOffline() {
        return this.pendingFlag > 0;
    }

    /** The member level shown next to the buddy's name. */
    public final long getAvatarId() {
        return this.duration;
    }

    /** Number of the buddy's head picture. */
    public final int getFace() {
        return this.index;
    }
}
