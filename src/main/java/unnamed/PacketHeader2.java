package unnamed;

/**
 * The inner header of a relayed frame (command 101). Outgoing, init and toBytes build it in front
 * of the payload; incoming, PacketCodec fills the same fields: the sender (timestamp2), the
 * subType (11 group text, 169 file result, 181 file signalling) and the sender's sequence.
 *
 * Layout, headerLength = 12 bytes, big-endian: u32 from-uin, u32 to-uin (peer or group), u16
 * subtype, u16 sequence.
 */
public class PacketHeader2 extends TimedMessage {
    public static final int headerLength = 12;

    public long fromUin;
    public long toUin;
    public int subType;
    public short innerSequence;

    public PacketHeader2() {
    }

    public final void init(long from, long to, short kind, short sequence) {
        this.fromUin = from;
        this.toUin = to;
        this.subType = kind & 0xffff;
        this.innerSequence = sequence;
    }

    public final byte[] toBytes() {
        byte[] out = new byte[headerLength];
        ByteUtil.putUInt(out, 0, this.fromUin);
        ByteUtil.putUInt(out, 4, this.toUin);
        ByteUtil.putShort(out, 8, this.subType);
        ByteUtil.putShort(out, 10, this.innerSequence);
        return out;
    }
}
