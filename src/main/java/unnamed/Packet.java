package unnamed;

/**
 * A temporary-session signature as a notice of type 140 carries it: id, type, flags and version,
 * a header, and the signature bytes (buffer; the u32 at offset 30 is the time in seconds).
 */
public class Packet {
    public long id;
    public byte type;
    public byte flags;
    public byte version;
    public byte[] header = new byte[0];
    public byte[] buffer = new byte[0];

    /** The signature as PacketCodec.decode reads it: u16 length, then buffer. */
    public final byte[] buildPacket() {
        byte[] out = new byte[2 + this.buffer.length];
        ByteUtil.putShort(out, 0, this.buffer.length);
        System.arraycopy(this.buffer, 0, out, 2, this.buffer.length);
        return out;
    }
}
