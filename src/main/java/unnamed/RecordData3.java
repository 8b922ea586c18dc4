/*
 * Holds a type code, name, timestamp, size, path and title.
 */
package unnamed;

public final class RecordData3 extends PacketFrame {
   public short type3 = 0;
   public String name = "";
   public long timestamp4 = 0L;
   public long size2 = 0L;
   public String path = "";
   public String title = "";
}
