/*
 * Data holder extending PacketFrame with offsets, sizes, a mode, a time range and header and body
 * bytes.
 */
package unnamed;

public final class SyncReply extends PacketFrame {
    public long[] offsets;
    public byte mode;
    public long startTime;
    public long endTime;
    public long[] sizes;
    public byte[] header;
    public byte[] body;
}
