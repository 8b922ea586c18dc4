/*
 * Plain Packet subclass carrying key-related fields; only tag starts allocated, with two bytes.
 */
package unnamed;

public final class KeyPacket extends Packet {
	public long timestamp;
	public short version;
	public byte[] publicKey;
	public long expiry;
	public byte[] tag = new byte[2];
	public byte[] signature;
	public byte[] nonce;
	public byte[] payload;
}
