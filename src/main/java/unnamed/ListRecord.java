/*
 * Public-field PacketFrame record adding id, name, byte and short data.
 */
package unnamed;

public final class ListRecord extends PacketFrame
{
    public long[] ids;
    public String[] names;
    public byte[] data;
    public short code;
    public byte[] payload4;
}
