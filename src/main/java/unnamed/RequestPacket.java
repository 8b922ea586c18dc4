package unnamed;

/**
 * Token request frame: the PacketMessage header (uin, sequence, time, message code) with body
 * carried as its extra data. A key set with setKey goes, zero padded, into the first bytes of the
 * 32-byte token area and the body is then sent encrypted with Cipher under that key.
 */
public final class RequestPacket extends PacketMessage {

    public byte[] body;
    private byte[] key;

    public final void setHeader(long uin, int sequence, int time, short code) {
        this.setHeaderFields(uin, sequence, time, code);
    }

    public final void setKey(byte[] key) {
        this.key = key;
    }

    public final byte[] toBytes() {
        byte[] data = this.body;
        if (this.key != null && data != null) {
            data = new Cipher().encrypt(data, this.key);
            System.arraycopy(this.key, 0, this.token, 0, Math.min(this.key.length, this.token.length));
        }
        this.extraData = data;
        return this.serialize();
    }
}
