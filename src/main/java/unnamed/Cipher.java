package unnamed;

import java.util.Random;

/**
 * The block cipher of the socket protocol and the encrypted HTTP bodies: TEA (64-bit blocks,
 * 128-bit key, 32 cycles, big-endian words) in CBC mode. encrypt puts a random 8-byte IV in front
 * and pads the data PKCS#5 style to whole blocks, so the output is 9 to 16 bytes longer than the
 * input; decrypt checks and strips both. Keys shorter than 16 bytes are padded with zeros, longer
 * ones are cut to 16.
 */
public class Cipher {
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;
    private static final int BLOCK = 8;

    private static final Random random = new Random();

    private final int[] k = new int[4];

    public Cipher() {
    }

    private void setKey(byte[] key) {
        byte[] full = new byte[16];
        if (key != null) {
            System.arraycopy(key, 0, full, 0, Math.min(16, key.length));
        }
        for (int i = 0; i < 4; i++) {
            k[i] = ByteUtil.readInt(full, i << 2);
        }
    }

    private void encryptBlock(int[] v) {
        int y = v[0];
        int z = v[1];
        int sum = 0;
        for (int i = 0; i < CYCLES; i++) {
            sum += DELTA;
            y += ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            z += ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
        }
        v[0] = y;
        v[1] = z;
    }

    private void decryptBlock(int[] v) {
        int y = v[0];
        int z = v[1];
        int sum = DELTA * CYCLES;
        for (int i = 0; i < CYCLES; i++) {
            z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
            y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            sum -= DELTA;
        }
        v[0] = y;
        v[1] = z;
    }

    /** Encrypts data under key; null data gives null. */
    public byte[] encrypt(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }
        setKey(key);
        int pad = BLOCK - data.length % BLOCK;
        byte[] out = new byte[BLOCK + data.length + pad];
        synchronized (random) {
            ByteUtil.writeInt(out, 0, random.nextInt());
            ByteUtil.writeInt(out, 4, random.nextInt());
        }
        System.arraycopy(data, 0, out, BLOCK, data.length);
        for (int i = BLOCK + data.length; i < out.length; i++) {
            out[i] = (byte) pad;
        }
        int[] v = new int[2];
        for (int pos = BLOCK; pos < out.length; pos += BLOCK) {
            v[0] = ByteUtil.readInt(out, pos) ^ ByteUtil.readInt(out, pos - BLOCK);
            v[1] = ByteUtil.readInt(out, pos + 4) ^ ByteUtil.readInt(out, pos - 4);
            encryptBlock(v);
            ByteUtil.writeInt(out, pos, v[0]);
            ByteUtil.writeInt(out, pos + 4, v[1]);
        }
        return out;
    }

    /**
     * Decrypts what encrypt produced under the same key. Null comes back for null data, a length
     * that is not at least two whole blocks, or padding that does not check out (wrong key or
     * damaged data).
     */
    public byte[] decrypt(byte[] data, byte[] key) {
        if (data == null || data.length < 2 * BLOCK || data.length % BLOCK != 0) {
            return null;
        }
        setKey(key);
        byte[] plain = new byte[data.length - BLOCK];
        int[] v = new int[2];
        for (int pos = BLOCK; pos < data.length; pos += BLOCK) {
            v[0] = ByteUtil.readInt(data, pos);
            v[1] = ByteUtil.readInt(data, pos + 4);
            decryptBlock(v);
            ByteUtil.writeInt(plain, pos - BLOCK, v[0] ^ ByteUtil.readInt(data, pos - BLOCK));
            ByteUtil.writeInt(plain, pos - 4, v[1] ^ ByteUtil.readInt(data, pos - 4));
        }
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK) {
            return null;
        }
        for (int i = plain.length - pad; i < plain.length; i++) {
            if ((plain[i] & 0xff) != pad) {
                return null;
            }
        }
        byte[] out = new byte[plain.length - pad];
        System.arraycopy(plain, 0, out, 0, out.length);
        return out;
    }
}
