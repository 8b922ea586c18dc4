package unnamed;

/**
 * Reply to the status poll (command 107): for code 0, a contact (id) and its status level; flag 1
 * ends the poll.
 */
public final class SessionEvent extends Event {
    public byte code;
    public long id;
    public short level;
    public byte flag;
}
