package unnamed;

import java.util.TimerTask;

/**
 * The client's engine as the screens see it: the running poll task (GameApp.inputHandler) and
 * static access to the signed-in user and the group records it keeps.
 */
public abstract class AppRuntime2 extends TimerTask
{
    /**
     * Client type the server's upgrade offers are matched against: the build id the poll task was
     * created with.
     */
    public static String clientType = "";

    /** Version number of the running client, as decimal text (see PollTask2.setProtocolVersion). */
    public static String clientVersion = "";

    /** The signed-in user's contact store, which maps mobile-bound uins to the numbers shown. */
    public static BuddyListManager directory;

    /** The signed-in user's uin. */
    public static long getUin()
    {
        return PollTask2.getProfileUin();
    }

    public static long getLoginUin()
    {
        return PollTask2.getLoginUin();
    }

    /** The group (or transfer) item with the id, or null. */
    public static RecentItem findGroup(long id)
    {
        return PollTask2.findItemById(id);
    }

    public static void setGroupState(RecentItem item, byte state)
    {
        PollTask2.changeState(item, state);
    }

    /** The user's remark, used as the signature line. */
    public static String getSignature()
    {
        return PollTask2.getProfileRemark();
    }

    public static byte[] getAvatarBytes()
    {
        return PollTask2.getProfileBytes();
    }

    public static byte getAvatarType()
    {
        return PollTask2.getProfileByte();
    }

    /** True once signed in: the header then shows the user's name as its status text. */
    public static boolean hasStatusText()
    {
        return PollTask2.sessionController != null && PollTask2.isLoggedIn();
    }

    /** The signed-in user's nickname, or the number when there is none. */
    public static String getStatusText()
    {
        return PollTask2.getNickOrUin();
    }

    /** True while the engine runs (its poll timer is not paused); the header shows the energy mark. */
    public static boolean hasBattery()
    {
        return PollTask2.isPolling();
    }

    /** Opens a group: its details and member list are requested from the server. */
    public static void loadGroupMembers(RecentItem group)
    {
        PollTask2.startItem(group);
    }

    /** The member list is closed: replies about the group's members are no longer collected. */
    public static void closeGroup()
    {
        PollTask2.resetTorrents();
    }

    /** The group with the number users see, or null when it is not in the group list. */
    public static RecentItem getGroupInfo(long groupNumber)
    {
        return PollTask2.findItemByHash(groupNumber);
    }

    /** True when the uin is a buddy, so a chat with it can be started directly. */
    public static boolean isSessionOpen(long uin)
    {
        return PollTask2.isFriend(uin);
    }

    /** Whether temporary sessions are switched on. */
    public static boolean isBlockAllowed()
    {
        return PollTask2.isProfileFlagC();
    }

    /** True when a temporary session can be requested through the group with this number. */
    public static boolean canBlock(long groupNumber)
    {
        return getGroupInfo(groupNumber) != null;
    }

    /**
     * Asks for a temporary session with a member of the group with this number (the request goes
     * to the group's internal id).
     */
    public static void blockMember(long groupNumber, long uin)
    {
        RecentItem group = getGroupInfo(groupNumber);
        if (group != null && PollTask2.isValidUin(uin))
        {
            PollTask2.sendBlock(group.getAccountId(), uin);
        }
    }

    /** The group owner removes members from the group with this number. */
    public static void removeMembers(long groupNumber, long[] members)
    {
        RecentItem group = getGroupInfo(groupNumber);
        if (group != null)
        {
            PollTask2.removeGroupMembers(group.getAccountId(), members);
        }
    }

    /** Ends the session and stops polling. */
    public static void shutdown()
    {
        PollTask2.stopAll();
        PollTask2.stopSession();
        PollTask2.pause();
    }
}
