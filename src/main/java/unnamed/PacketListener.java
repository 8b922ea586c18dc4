package unnamed;

/**
 * Receives what a SocketClient reads: the raw bytes of each read, and the transport events
 * (16 network access refused, 40 connect failed, 41 read failed and the socket was dropped).
 */
public interface PacketListener {
    void onData(byte[] data, int length, SocketClient client);

    void onEvent(int code, String message, SocketClient client);
}
