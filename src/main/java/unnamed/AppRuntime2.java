package unnamed;

import java.util.TimerTask;

/**
 * The client's engine as the screens see it: the running poll task (GameApp.inputHandler) and
 * static access to the signed-in user and the group records it keeps.
 */
public abstract class AppRuntime2 extends TimerTask
{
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

    public static RecentItem lookupGroup(long id)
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

    public static byte[] getAvatarData()
    {
        return PollTask2.getProfileBytes();
    }

    public static byte getAvatarType()
    {
        return PollTask2.getProfileByte();
    }

    /** Ends the session and stops polling. */
    public static void shutdown()
    {
        PollTask2.stopAll();
        PollTask2.stopSession();
        PollTask2.pause();
    }
}
