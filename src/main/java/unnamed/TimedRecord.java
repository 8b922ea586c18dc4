/*
 * Public-field PacketFrame record carrying a timestamp and a two-byte header.
 */
package unnamed;

public final class TimedRecord extends PacketFrame
{
    public long timestamp6;
    
    /**
     * 2 个字节的头部数据。
     */
    public byte[] header = new byte[2];

}
