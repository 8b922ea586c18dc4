/*
 * Plain Message subclass whose public fields callers set and read directly.
 */
package unnamed;

public final class DataMessage extends Message {
   public byte kind;
   public String name;
   public byte[] payload;
   public byte level;
   public long time;
   public byte state;
}
