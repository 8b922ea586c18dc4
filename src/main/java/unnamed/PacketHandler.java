package unnamed;

/**
 * A second reader of the socket input that only watches for the server's shutdown frame
 * (command 128) and then closes the socket; a transport failure closes it too.
 */
public final class PacketHandler implements PacketListener {
	public short sequence = 101;
	public ProtocolSession codec;
	public SocketClient listener;
    public RingBuffer buffer = null;
    
    public final void onData(final byte[] array, final int n, final SocketClient socketClient) {
        try {
            if (socketClient.errorCount != 0) {
                return;
            }
            this.buffer.write(array, n);
            final byte[][] frames;
            if ((frames = ProtocolSession.readFrames(this.buffer)) == null) {
                return;
            }
            // handle each complete frame taken from the receive buffer
            for (int i = 0; i < frames.length; ++i) {
                if (frames[i].length >= 15) {
                	byte[] frame = frames[i];

                    PacketHandler handler = this;
                    if (frame != null && frame.length >= 15) {
                		short unid = PacketCodec.readType(frame);
                		byte [] payload = null;
                		if(unid!=73&&unid!=161) {
                			payload = handler.codec.codec.decodePayload(frame);
                		}                
                        PacketFrame packet = handler.codec.codec.parse(frame, payload);
                        if (packet != null && packet.sequence == 128) {
                            handler.listener.shutdown();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void onEvent(final int n, final String s, final SocketClient socketClient) {
        this.listener.shutdown();
    }
}
