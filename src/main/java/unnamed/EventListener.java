package unnamed;

/**
 * Receives the frames ProtocolSession decodes from the socket.
 */
public interface EventListener {
    void onPacket(PacketFrame frame);
}
