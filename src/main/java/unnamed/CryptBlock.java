/*
 * Packet frame that carries a payload, a two-byte key and an expiry value.
 */
package unnamed;

public final class CryptBlock extends PacketFrame {
	public byte[] payload;
	public byte[] key = new byte[2];
	public long expiry;
}
