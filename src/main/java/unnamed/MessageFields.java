/*
 * Plain holder of public message fields with no behaviour; callers set and read them directly.
 */
package unnamed;

public final class MessageFields
{

    public long uid;
    public short sequence;
    public short checksum;
    public byte flag;
    public byte signature[];
    public byte buffer[];
    public byte data[];
    public byte extra[];
    public byte type;
    public long stamp;
    public byte payload[];
    public short length;
}
