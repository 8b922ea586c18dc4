package unnamed;

/**
 * One outgoing frame as ProtocolSession keeps it: its sequence (type), the encoded bytes (body),
 * the listener its reply goes to (context) and the command number read out of the bytes
 * (checksum), which a reply must repeat to be matched to it.
 */
public final class ProtocolFrame {
    public short type;
    public byte[] body;
    public EventListener context;
    public int checksum;

    public ProtocolFrame(short sequence, byte[] body, EventListener context) {
        this.type = sequence;
        this.body = body;
        this.context = context;
        this.checksum = body != null && body.length >= PacketCodec.HEADER_LENGTH ? PacketCodec.readType(body) : -1;
    }
}
