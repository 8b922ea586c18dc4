/*
 * Packet frame carrying arrays of ids, levels, kinds, counts, names and texts.
 */
package unnamed;

public final class IdsMessage extends PacketFrame {
    public long[] ids;
    public short[] levels;
    public short[] kinds;
    public short[] counts;
    public String[] names;
    public String[] texts;
}
