package unnamed;

/**
 * The envelope of a group-picture upload packet. Layout (big-endian), 22 bytes around the payload:
 * 0x02, u16 length (whole envelope), u16 cmdId (32), u16 seq (96 session, 98 ticket, 100 route),
 * u16 flags (the client's sequence), u32 timestamp (the session id), u8 type (1), 7 reserved
 * bytes, the payload from offset 21, and 0x03.
 */
public final class BinaryPacket {
    public short length;
    public short cmdId;
    public short seq;
    public short flags;
    public long timestamp;
    public byte type;
    public byte[] reserved;
    private byte[] payload;

    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public final byte[] toBytes() {
        int n = this.payload == null ? 0 : this.payload.length;
        byte[] out = new byte[22 + n];
        out[0] = 2;
        PacketUtil.putShort(out, 1, this.length);
        PacketUtil.putShort(out, 3, this.cmdId);
        PacketUtil.putShort(out, 5, this.seq);
        PacketUtil.putShort(out, 7, this.flags);
        PacketUtil.putUInt32(out, 9, this.timestamp);
        out[13] = this.type;
        if (this.reserved != null) {
            System.arraycopy(this.reserved, 0, out, 14, Math.min(7, this.reserved.length));
        }
        if (n > 0) {
            System.arraycopy(this.payload, 0, out, 21, n);
        }
        out[out.length - 1] = 3;
        return out;
    }
}
