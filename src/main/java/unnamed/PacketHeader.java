/*
 * Holder for a type byte, a data array and a short count.
 */
package unnamed;

public final class PacketHeader {
	public byte type;
	public byte[] data = null;
	public short count = (short) 0;

	PacketHeader() {
	}
}
