/*
 * An Event that carries a kind, a code, ids and raw bytes.
 */
package unnamed;

public final class DataEvent extends Event {
	public byte kind;
	public short code;
	public long[] ids;
	public byte[] data;
}
