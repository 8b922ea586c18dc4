package unnamed;

/**
 * Reply to the keep-alive login (commands 138, 139 and 140): flag 0 is success, timestamp8 the
 * next interval in seconds, kind the follow-up request, and payload6, digest and extra the
 * credentials to keep.
 */
public final class RecordPacket extends Event {
    public byte flag;
    public long timestamp8;
    public byte kind;
    public byte[] payload6;
    public byte[] digest;
    public byte[] extra;
}
