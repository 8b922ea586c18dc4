/*
 * Extends PacketHeader2 with public packet fields and has no methods.
 */
package unnamed;

public final class PluginData extends PacketHeader2 {
   public byte type;
   public short length;
   public byte[] payload;
   public byte flags;
   public byte[] signature;
   public short count;
   public byte[] extra;
}
