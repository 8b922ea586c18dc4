/*
 * Keeps one chat session's incoming RequestBase messages and hands them out one at a time.
 * addMessage sorts them by status: 15 becomes the single pinned message, 11 goes to a capped
 * priority queue, and 12 and 14 go to a capped recent queue. Any other status goes to a cache
 * shared by every session, which is written in batches to the buddy list store under the system
 * message id. nextMessage drains these in the order pinned, priority, recent, then stored
 * messages, using unreadCount to pick among the stored ones. onReply turns an HTTP reply body into
 * a pinned message.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ChatSession
extends ChatEntry
implements DataListener {
    private String name = "";
    private int avatarId = 0;
    private static Vector sharedCache = new Vector();
    private Vector recentMessages = new Vector();
    private Vector prioritized = new Vector();
    private RequestBase pinnedMessage = null;
    private boolean pinnedPending = false;
    private int unreadCount = 0;

    /**
     * Builds the fixed session with id 10000, avatar -1, type -2 and kind 7; only the name comes
     * from the arguments.
     */
    protected ChatSession(long l, String string) {
        super.id = 10000L;
        this.name = string;
        this.avatarId = -1;
        this.type = -2;
        super.setKind((short)7);
    }

    protected ChatSession(long l, String string, short s, int n) {
        this.avatarId = n;
        super.id = l;
        this.name = string;
        this.type = s;
    }

    public final String getName() {
        if (this.name != null && this.name.length() != 0) {
            return this.name;
        }
        // With an empty or null name the decimal id is shown, so id 10000 gives "10000".
        return new StringBuffer().append(super.id).append("").toString();
    }

    public final Image getIcon() {
        return AppConfig.loadIcon(9, this.avatarId);
    }

    public final int getAvatarId() {
        return this.avatarId;
    }

    public final RequestBase getPinnedMessage() {
        // Loaded lazily from the store's first recent entry for this id. While the store has none,
        // it stays null and the lookup runs again on the next call.
        if (this.pinnedMessage == null) {
            this.items = PollTask2.buddyList.getRecentMessages(this.getId());
            if (this.items != null && this.items.size() > 0) {
                this.pinnedMessage = (RequestBase)this.items.elementAt(0);
            }
        }
        return this.pinnedMessage;
    }

    public final Vector getMessages() {
        return ChatSession.loadMessages(this.getId());
    }

    protected final void addMessage(RequestBase requestBase) {
        // Statuses 11, 12, 14 and 15 get their own handling below; every other status goes to the
        // shared cache.
        boolean bl = true;
        switch (requestBase.status) {
            case 11: 
            case 12: 
            case 14: 
            case 15: {
                bl = false;
                break;
            }
        }
        if (bl) {
            sharedCache.insertElementAt(requestBase, 0);
            ++this.unreadCount;
            // The 20th cached message triggers one batch write under the system message id, after
            // which the cache starts empty again.
            if (sharedCache.size() >= 20) {
                PollTask2.buddyList.setMessages(MessageSyncHandler.systemMessage.getId(), sharedCache);
                sharedCache.removeAllElements();
            }
        } else if (requestBase.status == 15) {
            // A new status-15 message replaces any earlier pinned one and is also stored under
            // this session's id. pinnedPending makes nextMessage return it first.
            this.pinnedMessage = requestBase;
            this.pinnedPending = true;
            PollTask2.buddyList.addMessage(this.getId(), this.pinnedMessage);
        } else if (requestBase.status == 11) {
            this.prioritized.insertElementAt(requestBase, 0);
            // Keeps at most 20 by dropping the oldest entry at the end; priority messages do not
            // change unreadCount.
            if (this.prioritized.size() > 20) {
                this.prioritized.removeElementAt(this.prioritized.size() - 1);
            }
        } else {
            // Reminders (14) and mail notices (12) count as unread until they are taken.
            this.recentMessages.insertElementAt(requestBase, 0);
            ++this.unreadCount;
            if (this.recentMessages.size() > 20) {
                this.recentMessages.removeElementAt(this.recentMessages.size() - 1);
                --this.unreadCount;
            }
        }
    }

    /**
     * Items are inserted at index 0, so taking the last element returns the oldest in each queue.
     * A true bl skips the recent queue, and null comes back when nothing qualifies.
     */
    public final RequestBase nextMessage(boolean bl) {
        RequestBase object = null;
        int n = this.recentMessages.size();
        int n2 = this.prioritized.size();
        if (this.pinnedPending) {
            object = this.pinnedMessage;
            this.pinnedPending = false;
        } else if (n2 > 0) {
            object = (RequestBase)this.prioritized.elementAt(n2 - 1);
            this.prioritized.removeElementAt(n2 - 1);
            --n2;
        } else if (!bl && n > 0) {
            object = (RequestBase)this.recentMessages.elementAt(n - 1);
            this.recentMessages.removeElementAt(n - 1);
            --n;
            if (this.unreadCount > 0) {
                --this.unreadCount;
            }
        } else if (this.unreadCount > 0) {
            Vector vector;
            // loadMessages returns a fresh Vector, so removing from it leaves the store unchanged
            // and only the count moves. Example: unreadCount 7 with 4 stored entries clamps to 4,
            // returns entry 3 and leaves the count at 3.
            if (this.unreadCount > 0 && (vector = ChatSession.loadMessages(this.getId())).size() > 0) {
                // Messages that loadMessages leaves out no longer count as unread.
                if (this.unreadCount > vector.size()) {
                    this.unreadCount = vector.size();
                }
                object = (RequestBase)vector.elementAt(this.unreadCount - 1);
                vector.removeElementAt(this.unreadCount - 1);
                --this.unreadCount;
            }
        }
        // Uses the counts after any removal above. A pinned message does not keep the session
        // marked as unread.
        if (n2 <= 0 && n <= 0 && this.unreadCount <= 0) {
            this.modified = false;
        }
        return object;
    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    /**
     * No clamping: zero or a negative value makes hasUnread false and stops nextMessage from
     * reading stored messages.
     */
    public final void setUnreadCount(int count) {
        this.unreadCount = count;
    }

    public final boolean hasUnread() {
        if (this.unreadCount > 0) {
            return true;
        }
        return false;
    }

    // Flushes the shared cache, then returns the stored messages that belong to the given session
    private static Vector loadMessages(long l) {
        // Flushing first makes cached messages that were never batched visible in the read below.
        if (sharedCache.size() > 0) {
            PollTask2.buddyList.setMessages(MessageSyncHandler.systemMessage.getId(), sharedCache);
            sharedCache.removeAllElements();
        }
        Vector vector = PollTask2.buddyList.getRecentMessages(MessageSyncHandler.systemMessage.getId());
        Vector result = new Vector();
        for (int i = 0; i < vector.size(); i++) {
            RequestBase requestBase = (RequestBase)vector.elementAt(i);
            if (requestBase.appId == l) {
                result.addElement(requestBase);
            } else if (l == MessageSyncHandler.systemMessage.getId()) {
                MessageSyncHandler syncHandler = PollTask2.syncHandler;
                if (syncHandler.findMessage(requestBase.appId) == null) {
                    result.addElement(requestBase);
                }
            }
        }
        return result;
    }

    public final void onReply(HttpRequest httpRequest, HttpRequest httpRequest2) {
        String string;
        byte[] byArray = httpRequest2.getBody();
        // If ByteUtil.decode yields an empty string, the raw bytes are turned into a String with
        // the platform default charset.
        if ((string = ByteUtil.decode(byArray, 0, byArray.length)).length() <= 0) {
            string = new String(byArray);
        }
        RequestBase requestBase = new RequestBase(1, this.getId(), PollTask2.currentTime(), string, (byte)0);
        // The timestamp given to the constructor is then replaced with the device clock.
        requestBase.timestamp = new Date().getTime();
        // Status 15 routes the reply through addMessage's pinned branch before listeners are
        // notified.
        int n = 15;
        requestBase.status = n;
        this.addMessage(requestBase);
        this.notifyChanged();
    }

    /**
     * A failed request adds no message.
     */
    public final void onError(HttpRequest httpRequest, HttpRequest httpRequest2) {
    }

    public final boolean onCheck(HttpRequest httpRequest, HttpRequest httpRequest2, int n) {
        // Returns true for every request, whatever n is.
        return true;
    }
}
