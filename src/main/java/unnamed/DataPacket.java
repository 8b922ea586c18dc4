/*
 * Plain field holder extending PacketFrame; text starts empty, not null.
 */
package unnamed;

public final class DataPacket extends PacketFrame
{
  public byte type4;
  public short count;
  public String text = "";
  public short flags3;
  public byte[] data;
  public byte status;
}
