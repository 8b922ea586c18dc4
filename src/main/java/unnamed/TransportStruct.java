/*
 * PacketFrame subclass that only adds public data fields and no behaviour.
 */
package unnamed;

/**
 * 传输请求封包
 */
public final class TransportStruct extends PacketFrame {
    public byte kind;
    public byte status;
    public byte flags5;
    public String token;
    public short code;
    public byte[] payload8;
}
