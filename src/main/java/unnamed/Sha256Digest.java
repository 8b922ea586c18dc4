/*
 * Computes SHA-256 using the buffer, byte count and update inherited from BlockDigest, which is
 * built with a 32-byte digest and 64-byte blocks. finishPadding loads the standard initial hash
 * words, processBlock expands each 64-byte block into a 64-word schedule and runs 64 rounds into
 * the state, and processLength pads the message, appends its bit length, compresses the last block
 * and writes the 32-byte big-endian digest. The state carries from block to block, so blocks must
 * arrive in order.
 */
package unnamed;

public final class Sha256Digest extends BlockDigest {
    /**
     * The 64 standard SHA-256 round constants, written as signed ints.
     */
    private static final int[] roundConstants;
    /**
     * Message schedule: 16 words read from the block, 48 derived from them.
     */
    private final int[] schedule;
    /**
     * Running hash words, updated after every block.
     */
    private final int[] state;

    public Sha256Digest() {
        super("SHA-256", 32, 64);
        this.state = new int[8];
        this.schedule = new int[64];
        this.finishPadding();
    }

    /**
     * Sets the state to the standard SHA-256 initial values, written as signed ints; the
     * constructor calls it so a new digest starts from them.
     */
    final void finishPadding() {
        this.state[0] = 1779033703;
        this.state[1] = -1150833019;
        this.state[2] = 1013904242;
        this.state[3] = -1521486534;
        this.state[4] = 1359893119;
        this.state[5] = -1694144372;
        this.state[6] = 528734635;
        this.state[7] = 1541459225;
    }

    final void processLength(final byte[] out, final int offset) {
        // Message length in bits, taken before the padding bytes are fed through update.
        final long bitCount = this.byteCount << 3;
        final int used = (int) this.byteCount & 0x3F;
        // Brings the last block to 56 bytes, leaving 8 for the length: 10 bytes used gives 46
        // padding bytes, while 60 used gives 60, spilling into an extra block.
        final int padLength = (used >= 56) ? (120 - used) : (56 - used);
        this.update(BlockDigest.padding, 0, padLength);
        // Writes the 64-bit bit count big-endian into the buffer's last 8 bytes, then compresses
        // that final block directly.
        writeInt((int) (bitCount >>> 32), this.buffer, 56);
        writeInt((int) bitCount, this.buffer, 60);
        this.processBlock(this.buffer, 0);
        final int[] state = this.state;
        int position = offset;
        // Emits the eight state words big-endian, so out needs 32 bytes from offset.
        for (int i = 0; i < 8; ++i) {
            final int word = state[i];
            out[position++] = (byte) (word >> 24);
            out[position++] = (byte) (word >> 16);
            out[position++] = (byte) (word >> 8);
            out[position++] = (byte) word;
        }
    }

    private static int rotateRight(final int value, final int distance) {
        // Java masks the shift distance to 5 bits, so distances 1 to 31 give a true 32-bit
        // rotation.
        return value >>> distance | value << 32 - distance;
    }

    final void processBlock(final byte[] block, int offset) {
        for (int i = 0; i < 64; i += 4, offset += 4) {
            // Reads 16 big-endian words; the top byte needs no mask because shifting it left by 24
            // pushes its sign-extension bits out.
            this.schedule[i >> 2] = ((block[offset + 3] & 0xFF) | (block[offset + 2] & 0xFF) << 8 | (block[offset + 1] & 0xFF) << 16 | block[offset] << 24);
        }
        for (int j = 16; j < 64; ++j) {
            // Derives words 16 to 63 with the SHA-256 small sigma functions; int overflow wraps,
            // giving the required addition mod 2^32.
            this.schedule[j] = ((rotateRight(this.schedule[j - 2], 17) ^ rotateRight(this.schedule[j - 2], 19) ^ this.schedule[j - 2] >>> 10) + this.schedule[j - 7] + (rotateRight(this.schedule[j - 15], 7) ^ rotateRight(this.schedule[j - 15], 18) ^ this.schedule[j - 15] >>> 3) + this.schedule[j - 16]);
        }
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        int f = this.state[5];
        int g = this.state[6];
        int h = this.state[7];
        // Each round choose takes bits of f or g as e selects, and majority takes the majority bit
        // of a, b and c.
        for (int k = 0; k < 64; ++k) {
            final int sigma1 = rotateRight(e, 6) ^ rotateRight(e, 11) ^ rotateRight(e, 25);
            final int choose = (e & f) ^ (~e & g);
            final int sigma0 = rotateRight(a, 2) ^ rotateRight(a, 13) ^ rotateRight(a, 22);
            final int majority = (a & b) ^ (a & c) ^ (b & c);
            final int temp1 = h + sigma1 + choose + Sha256Digest.roundConstants[k] + this.schedule[k];
            final int temp2 = sigma0 + majority;
            h = g;
            g = f;
            f = e;
            e = d + temp1;
            d = c;
            c = b;
            b = a;
            a = temp1 + temp2;
        }
        // Adds the round results into the state, which chains this block into the next.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
        this.state[5] += f;
        this.state[6] += g;
        this.state[7] += h;
    }

    /**
     * Stores value big-endian in four bytes at offset.
     */
    private static void writeInt(final int value, final byte[] out, final int offset) {
        out[offset] = (byte) (value >> 24);
        out[offset + 1] = (byte) (value >> 16);
        out[offset + 2] = (byte) (value >> 8);
        out[offset + 3] = (byte) value;
    }

    static {
        roundConstants = new int[]{1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};
    }
}
