/*
 * Plain record of a packet's name, type, timestamp and flags.
 */
package unnamed;

public final class PacketInfo {
    public String name;
    public short type;
    public long timestamp;
    public short flags;
}
