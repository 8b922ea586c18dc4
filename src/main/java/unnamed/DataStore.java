package unnamed;

import java.util.Vector;

/**
 * Static access for the contact lists to the buddy data the engine (PollTask2) holds: the friend
 * groups and their buddies, the groups (qun), the service sessions, the recent, stranger, phone
 * and black lists, and the few list operations the menus start.
 */
public final class DataStore {
    /** Number of the service session whose unread count is shown as count A. */
    private static final long SERVICE_A = 9902L;
    /** Number of the service session whose unread count is shown as count B. */
    private static final long SERVICE_B = 9903L;

    private DataStore() {
    }

    /** The signed-in user's number. */
    public static long getSelfId() {
        return PollTask2.getUin();
    }

    public static boolean isConnected() {
        return PollTask2.isLoggedIn();
    }

    /** True while the buddy list is being downloaded. */
    public static boolean isBusy() {
        return DownloadTask.isBusy();
    }

    /** The buddies (CacheRecord), sorted: online ones first. */
    public static Vector getRecent() {
        return PollTask2.messageSync.getVisibleMessages();
    }

    /** The groups (RecentItem), listed flat in the third list. */
    public static Vector getFriends() {
        return PollTask2.getPendingList();
    }

    /** The service sessions (ChatSession) listed under the first fixed node. */
    public static Vector getContacts() {
        return PollTask2.getBannerItems();
    }

    /** Recent contacts. */
    public static Vector getFollowed() {
        return PollTask2.buddyList.getRecentGroup();
    }

    /** Strangers. */
    public static Vector getMuted() {
        return PollTask2.buddyList.getTempGroup();
    }

    /** The black list. */
    public static Vector getBlocked() {
        return PollTask2.getBlackList();
    }

    /** Contacts kept with a phone number. */
    public static Vector getTempList() {
        return PollTask2.getSmsGroup();
    }

    /** Ids of the user's friend groups, or null when there are none. */
    public static int[] getGroupIds() {
        return PollTask2.collectQuickDialTypes();
    }

    public static String getGroupName(int id) {
        return PollTask2.getQuickDialName(id);
    }

    public static CacheRecord findRecord(long uin) {
        return PollTask2.findRecord(uin);
    }

    public static RecentItem findGroup(long uin) {
        return PollTask2.findGroup(uin);
    }

    public static CacheRecord createRecord(long uin, String name, String path, short state, int index) {
        return PollTask2.createRecord(uin, name, path, state, index);
    }

    public static long getCountA() {
        return unreadOf(SERVICE_A);
    }

    public static long getCountB() {
        return unreadOf(SERVICE_B);
    }

    /** Sets the unread count of the service session shown as count A. */
    public static void setBuddyFlag(long count) {
        ChatSession session = findService(SERVICE_A);
        if (session != null) {
            session.setUnreadCount((int) count);
        }
    }

    private static long unreadOf(long uin) {
        ChatSession session = findService(uin);
        return session == null ? 0L : (long) session.getUnreadCount();
    }

    private static ChatSession findService(long uin) {
        Vector services = getContacts();
        if (services == null) {
            return null;
        }
        synchronized (services) {
            for (int i = 0; i < services.size(); i++) {
                Object entry = services.elementAt(i);
                if (entry instanceof ChatSession && ((ChatSession) entry).getUin() == uin) {
                    return (ChatSession) entry;
                }
            }
        }
        return null;
    }

    /** Removes one entry from the recent contacts. */
    public static void deleteUin(long uin) {
        PollTask2.removeRecent(uin);
    }

    /** Empties the recent contacts. */
    public static void clearGroups() {
        PollTask2.clearRecentAndShow();
    }

    /**
     * Deletes a buddy on the server (contact operation 4) and from the buddy list and its group
     * counts. 0 when it was removed, 1 when it was not in the list, 2 when offline.
     */
    public static short checkDelete(CacheRecord contact) {
        if (!isConnected()) {
            return 2;
        }
        if (!PollTask2.getFriends().contains(contact)) {
            return 1;
        }
        PollTask2.protocol.sendByteLongC((byte) 0, contact.getUin(), PollTask2.messageSync);
        PollTask2.messageSync.removeMessage(contact);
        PollTask2.buddyList.markBuddyDirty();
        return 0;
    }

    /** Moves a buddy from the buddy list (on the server too: contact operation 3) to the black list. */
    public static void markRemoved(CacheRecord contact) {
        PollTask2.protocol.sendByteLongB((byte) 0, contact.getUin(), PollTask2.messageSync);
        PollTask2.messageSync.removeMessage(contact);
        Vector blocked = getBlocked();
        synchronized (blocked) {
            if (!blocked.contains(contact)) {
                blocked.addElement(contact);
            }
        }
        PollTask2.buddyList.markBuddyDirty();
        PollTask2.buddyList.markBuddyBlackDirty();
    }

    /** Sets a group to 接收并提示 (1) or 接收不提示 (0), as the chat menu does. */
    public static void setRecentFlag(RecentItem group, byte flag) {
        PollTask2.changeState(group, flag);
    }

    /** Leaves the group (109 sub 8); its reply takes the group off the lists. */
    public static void dismissGroup(long uin) {
        PollTask2.cancelTorrent(uin);
    }
}
