package unnamed;

/**
 * Reply to the detail poll (command 105): a revision cursor and count contacts with their size,
 * name and kind. A negative revision ends the poll.
 */
public final class MessageUpdateEvent extends Event {
    public short revision;
    public short count;
    public long[] ids;
    public long[] sizes;
    public String[] names;
    public short[] kinds;
}
