/*
 * Data holder extending PacketFrame with public fields for a reply: ids, text, tags, several
 * status bytes and byte-array payloads.
 */
package unnamed;

public final class DetailReply extends PacketFrame {
    public long timestamp3;
    public long[] ids;
    public short count;
    public String text;
    public String[] tags;
    public byte status;
    public byte kind;
    public byte[] payload3;
    public byte[] signature;
    public byte priority;
    public byte[] cover;
    public byte level;
    public byte[] thumbnail;
}
