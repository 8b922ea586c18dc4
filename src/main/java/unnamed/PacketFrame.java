package unnamed;

/**
 * A decoded reply frame of the socket protocol: the command type, the sequence number it answers,
 * the header flags and the session timestamp the server stamped it with. PacketCodec.parse builds
 * the subclass that matches the command, and the listeners switch on type.
 */
public class PacketFrame {
    /** Command type of the frame. */
    public int type;
    /** Sequence number of the request this frame answers, or the server's own number. */
    public int sequence;
    /** Header flags. */
    public short flags;
    /** Session timestamp from the header. */
    public long timestamp;
    /** Readable name of the command, for error reports. */
    public String label;

    public final int getType() {
        return this.type;
    }

    public final int getSequence() {
        return this.sequence;
    }
}
