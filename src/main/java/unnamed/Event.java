package unnamed;

/**
 * A frame that reports an event rather than answering a request (a status change, a profile, a
 * bind request); listeners receive it through onPacket like any other frame.
 */
public abstract class Event extends PacketFrame {
}
