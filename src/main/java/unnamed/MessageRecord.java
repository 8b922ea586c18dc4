/*
 * Data holder that adds public message fields to PacketFrame, with no behavior of its own.
 */
package unnamed;

public final class MessageRecord
extends PacketFrame {
    public byte kind;
    public byte flags2;
    public long timestamp7;
    public byte status;
    public byte priority;
    public byte[] payload5;
    public byte[] digest;
    public String[] tags;
}
