/*
 * An event that carries a single byte flag.
 */
package unnamed;

public final class FlagPacket extends Event {
   public byte flag;
}
