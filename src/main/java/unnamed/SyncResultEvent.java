package unnamed;

/**
 * Reply to command 90 as the chat controller reads it: kind 2 or 3 reports that the account
 * (uin) synchronised its own profile, and slot carries the face slot it chose (-1 once taken).
 */
public class SyncResultEvent extends Event {
    /** Kind of sync result: 1 plain acknowledgement, 2 and 3 a profile switch. */
    public byte kind;
    /** The account the result is about. */
    public long uin;
    /** The face slot of the account; set to -1 by the controller once it has taken it over. */
    public short slot = -1;
}
