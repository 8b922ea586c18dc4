/*
 * Plain holder for one message header's fields, with no behaviour.
 */
package unnamed;

public final class PacketHeader3
{
    public byte type;
    public long timestamp;
    public long targetId;
    public long senderId;
    public short flags;
    public short level;
    public String message;

    public PacketHeader3()
    {
    }
}
