package unnamed;

/**
 * The protocol cipher (Cipher) under the name the group upload packets use; the server's replies
 * to those packets are decrypted with Cipher under the same key.
 */
public final class CipherUtil extends Cipher {
    public CipherUtil() {
    }
}
