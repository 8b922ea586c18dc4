/*
 * Packet frame that adds three single-byte fields: a type code, a sub code and a rank.
 */
package unnamed;

public final class ControlMessage extends PacketFrame {
    public byte typeCode;
    public byte subCode;
    public byte rank;
}
