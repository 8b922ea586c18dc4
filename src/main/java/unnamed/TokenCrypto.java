package unnamed;

import java.util.Random;

/**
 * Builds the encrypted token requests (activation bind and unbind). The body is the update time,
 * a flag byte and up to 16 bytes of text (the current dynamic password), encrypted with Cipher
 * under a fresh random 16-byte key that travels in the frame's token area.
 */
public final class TokenCrypto {

    /** Message code of the activation bind (gprs_do_bind_req). */
    public static final short CODE_DO_BIND = 6;
    /** Message code of an unbind (gprs_unbind_uin_req). */
    public static final short CODE_UNBIND = 7;

    private static final Random random = new Random();

    private TokenCrypto() {
    }

    /**
     * @param uin the account
     * @param sequence the request sequence of the session
     * @param updateMillis the token's update time
     * @param flag the flag byte of the body
     * @param text the text, cut to 16 bytes
     * @param activate true for the activation bind, false for an unbind
     */
    public static byte[] encrypt(long uin, int sequence, long updateMillis, byte flag, String text, boolean activate) {
        RequestPacket packet = new RequestPacket();
        packet.setHeader(uin, sequence, (int) (System.currentTimeMillis() / 1000L), activate ? CODE_DO_BIND : CODE_UNBIND);
        byte[] body = new byte[25];
        ByteUtil.putLong(body, 0, updateMillis);
        body[8] = flag;
        if (text != null) {
            byte[] textBytes = text.getBytes();
            System.arraycopy(textBytes, 0, body, 9, Math.min(16, textBytes.length));
        }
        packet.body = body;
        packet.setKey(newKey());
        return packet.toBytes();
    }

    static byte[] newKey() {
        byte[] key = new byte[16];
        synchronized (random) {
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) random.nextInt();
            }
        }
        // An all-zero key would read as "no key" on the other side.
        key[0] |= 1;
        return key;
    }
}
