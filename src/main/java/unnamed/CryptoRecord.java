package unnamed;

/**
 * The login reply (commands 80 and 162). timestamp (the header uin) is the account the server
 * logged in; timestamp9 the buddy-list version (challenge); payload7 the stored login key;
 * version3 the purge interval in seconds; publicKey, signature and nonce the parallel id, type
 * and value arrays of the initial records. For the redirect (type 2) expiry is the server address
 * and tag its two-byte port.
 */
public final class CryptoRecord extends PacketFrame {
    public long timestamp9;
    public byte[] payload7;
    public int version3;
    public long[] publicKey;
    public byte[] signature;
    public byte[] nonce;
    public long expiry;
    public byte[] tag = new byte[2];
}
