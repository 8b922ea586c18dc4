/*
 * Packet frame carrying a count and parallel arrays of long, short and string values.
 */
package unnamed;

public final class TokenQueryResult extends PacketFrame {

    public short count;
    public long longValues[];
    public short shortValues[];
    public String stringValues[];
    public short shortValues2[];
    public String stringValues2[];
    public short shortValues3[];
}
