/*
 * Computes MD5 digests of byte arrays, strings and streams, either as 16 raw bytes or as a
 * 32-character hex string. Each public method is static and builds a fresh instance, so every call
 * gets its own state. Input passes through updateFromStream or update into a 64-byte buffer, and
 * each full block goes to transform, which mixes it into the four state words. Meanwhile count
 * tracks the total length in bits. padAndFinish then appends padding and the encoded length and
 * writes state into digest; reset must run before any input, since the rounds start from the
 * values it loads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class Md5Digest {
    /**
     * padAndFinish feeds between 1 and 64 leading bytes of this table, enough to bring the
     * buffered length to 56 modulo 64 before the 8 length bytes.
     */
    private static byte[] PADDING = {-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The four chaining words; only their low 32 bits matter, because the round functions rotate
     * through int casts and encodeLongs keeps the low 32 bits, so upper bits left by unmasked long
     * additions never reach the output.
     */
    private long[] state = new long[4];
    /**
     * Message length in bits as a low word and a high word; both are advanced before any input is
     * read or copied.
     */
    private long[] count = new long[2];
    /**
     * Holds the bytes of an unfinished block between calls; the number of live bytes is count[0] /
     * 8 modulo 64.
     */
    private byte[] buffer = new byte[64];
    /**
     * Written by padAndFinish and returned as is by computeDigest and digestStream, so another
     * computation on the same instance would overwrite an array already handed out.
     */
    private byte[] digest = new byte[16];

    /**
     * Resets first so an instance can be reused; a ByteArrayInputStream holds exactly input.length
     * bytes, so reading cannot fail and the boolean result is ignored. Empty input buffers
     * nothing, so padding adds 56 bytes plus 8 length bytes, making one block.
     */
    private byte[] computeDigest(byte[] input) {
        reset();
        updateFromStream(new ByteArrayInputStream(input), input.length);
        padAndFinish();
        return this.digest;
    }

    public Md5Digest() {
        reset();
    }

    /**
     * Zeroes the bit count and loads the fixed starting state words; the buffer is not cleared,
     * since count alone decides how many of its bytes are live.
     */
    private void reset() {
        this.count[0] = 0;
        this.count[1] = 0;
        this.state[0] = 1732584193;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878;
    }

    // Each round step rotates the low 32 bits as an int before adding b.
    private long roundF(long a, long b, long c, long d, long x, long s, long t) {
        // Per bit, F takes c where b is 1 and d where b is 0; x is the message word, s the
        // rotation in bits and t the additive constant.
        long a2 = a + ((b & c) | ((b ^ -1) & d)) + x + t;
        long a3 = ((((int) a2) << ((int) s)) | (((int) a2) >>> ((int) (32 - s)))) + b;
        return a3;
    }

    private long roundG(long a, long b, long c, long d, long x, long s, long t) {
        // Per bit, G takes b where d is 1 and c where d is 0.
        long a2 = a + ((b & d) | (c & (d ^ -1))) + x + t;
        long a3 = ((((int) a2) << ((int) s)) | (((int) a2) >>> ((int) (32 - s)))) + b;
        return a3;
    }

    private long roundH(long a, long b, long c, long d, long x, long s, long t) {
        // H is the bitwise parity of b, c and d.
        long a2 = a + (b ^ c ^ d) + x + t;
        long a3 = ((((int) a2) << ((int) s)) | (((int) a2) >>> ((int) (32 - s)))) + b;
        return a3;
    }

    private long roundI(long a, long b, long c, long d, long x, long s, long t) {
        // I ORs b with the complement of d, then XORs with c; d ^ -1 flips every bit.
        long a2 = a + (c ^ (b | (d ^ -1))) + x + t;
        long a3 = ((((int) a2) << ((int) s)) | (((int) a2) >>> ((int) (32 - s)))) + b;
        return a3;
    }

    /**
     * Feeds bytesToRead bytes from the stream. The index is the number of bytes already buffered,
     * modulo 64. With an empty buffer and 100 bytes, 64 are read and transformed, and 36 stay
     * buffered. Returns false if any read throws or the stream ends early.
     */
    private boolean updateFromStream(InputStream stream, long bytesToRead) {
        int i;
        byte[] block = new byte[64];
        // Bytes already buffered, taken before count is advanced: bits divided by 8, modulo 64.
        int index = ((int) (this.count[0] >>> 3)) & 63;
        long j = this.count[0] + (bytesToRead << 3);
        this.count[0] = j;
        // If the low word ends up below the amount just added, it wrapped, so one is carried into
        // the high word.
        if (j < (bytesToRead << 3)) {
            this.count[1] = this.count[1] + 1;
        }
        // Adds the bits of bytesToRead * 8 above bit 31 to the high word, since bytesToRead >>> 29
        // equals (bytesToRead << 3) >>> 32 for non-negative lengths.
        this.count[1] = this.count[1] + (bytesToRead >>> 29);
        int partLen = 64 - index;
        // Only when the input can fill the current block is the buffer completed and transformed;
        // otherwise everything is appended behind the buffered bytes.
        if (bytesToRead >= partLen) {
            byte[] part = new byte[partLen];
            // A failed read returns false after count has already grown, so the instance cannot
            // take further input; digestStream then discards it.
            try {
                readFully(stream, part, partLen);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            copyBytes(this.buffer, part, index, 0, partLen);
            transform(this.buffer);
            i = partLen;
            // Transforms whole blocks read straight from the stream while at least 64 bytes remain
            // beyond i.
            while (i + 63 < bytesToRead) {
                try {
                    readFully(stream, block, 64);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return false;
                }
                transform(block);
                i += 64;
            }
            index = 0;
        } else {
            i = 0;
        }
        // The remainder is under 64 bytes, so the int cast keeps its value; it lands at index 0
        // after a transform, or behind the existing bytes otherwise.
        byte[] part2 = new byte[((int) (bytesToRead - i))];
        try {
            readFully(stream, part2, part2.length);
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
        copyBytes(this.buffer, part2, index, 0, part2.length);
        return true;
    }

    /**
     * Array counterpart of updateFromStream with the same block logic; here only padAndFinish
     * calls it, for the padding and the 8 length bytes.
     */
    private void update(byte[] input, int inputLen) {
        int i;
        byte[] block = new byte[64];
        int index = ((int) (this.count[0] >>> 3)) & 63;
        this.count[0] = this.count[0] + ((long) (inputLen << 3));
        if (this.count[0] < ((long) (inputLen << 3))) {
            this.count[1] = this.count[1] + 1;
        }
        this.count[1] = this.count[1] + ((long) (inputLen >>> 29));
        int partLen = 64 - index;
        if (inputLen >= partLen) {
            copyBytes(this.buffer, input, index, 0, partLen);
            transform(this.buffer);
            for (i = partLen; i + 63 < inputLen; i += 64) {
                copyBytes(block, input, 0, i, 64);
                transform(block);
            }
            index = 0;
        } else {
            i = 0;
        }
        // Buffers the tail; with 56 bytes buffered and inputLen 8, all 8 complete the block, which
        // is transformed, and nothing stays.
        copyBytes(this.buffer, input, index, i, inputLen - i);
    }

    private void padAndFinish() {
        int index;
        byte[] bits = new byte[8];
        // The length bytes must be encoded before padding, because update advances count by the
        // padding length as well.
        encodeLongs(bits, this.count, 8);
        int index2 = ((int) (this.count[0] >>> 3)) & 63;
        // Pads to 56 modulo 64: with 36 bytes buffered this adds 20; with 60 buffered it adds 60,
        // reaching 120, which is 56 in the next block.
        if (index2 < 56) {
            index = 56 - index2;
        } else {
            index = 120 - index2;
        }
        update(PADDING, index);
        update(bits, 8);
        // Each of the four state words yields 4 little-endian bytes of the 16-byte digest.
        encodeLongs(this.digest, this.state, 16);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; a negative return means
     * end of stream and becomes EOFException, and len 0 reads nothing.
     */
    private static void readFully(InputStream stream, byte[] b, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = stream.read(b, off, len - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }

    /**
     * Element-by-element copy; an index outside either array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void copyBytes(byte[] blockDest, byte[] blockSrc, int blockDestIndex, int blockSrcIndex, int copyLen) {
        for (int i = 0; i < copyLen; i++) {
            blockDest[blockDestIndex + i] = blockSrc[blockSrcIndex + i];
        }
    }

    /**
     * Runs four rounds of sixteen steps over one 64-byte block and adds the result into state.
     * Each step updates one of a, d, c and b in turn, with the other three passed in rotated
     * order.
     */
    private void transform(byte[] block) {
        long a = this.state[0];
        long b = this.state[1];
        long c = this.state[2];
        long d = this.state[3];
        long[] x = new long[16];
        int k = 0;
        // Little-endian decoding of the 64-byte block into sixteen 32-bit words.
        for (int j = 0; j < 64; j += 4) {
            x[k] = unsignedByte(block[j]) | (unsignedByte(block[j + 1]) << 8) | (unsignedByte(block[j + 2]) << 16) | (unsignedByte(block[j + 3]) << 24);
            k++;
        }
        // Round one takes message words 0 to 15 in order and rotates by 7, 12, 17 and 22.
        long a2 = roundF(a, b, c, d, x[0], 7, 3614090360L);
        long d2 = roundF(d, a2, b, c, x[1], 12, 3905402710L);
        long c2 = roundF(c, d2, a2, b, x[2], 17, 606105819);
        long b2 = roundF(b, c2, d2, a2, x[3], 22, 3250441966L);
        long a3 = roundF(a2, b2, c2, d2, x[4], 7, 4118548399L);
        long d3 = roundF(d2, a3, b2, c2, x[5], 12, 1200080426);
        long c3 = roundF(c2, d3, a3, b2, x[6], 17, 2821735955L);
        long b3 = roundF(b2, c3, d3, a3, x[7], 22, 4249261313L);
        long a4 = roundF(a3, b3, c3, d3, x[8], 7, 1770035416);
        long d4 = roundF(d3, a4, b3, c3, x[9], 12, 2336552879L);
        long c4 = roundF(c3, d4, a4, b3, x[10], 17, 4294925233L);
        long b4 = roundF(b3, c4, d4, a4, x[11], 22, 2304563134L);
        long a5 = roundF(a4, b4, c4, d4, x[12], 7, 1804603682);
        long d5 = roundF(d4, a5, b4, c4, x[13], 12, 4254626195L);
        long c5 = roundF(c4, d5, a5, b4, x[14], 17, 2792965006L);
        long b5 = roundF(b4, c5, d5, a5, x[15], 22, 1236535329);
        // Round two takes word (1 + 5k) modulo 16 at step k and rotates by 5, 9, 14 and 20.
        long a6 = roundG(a5, b5, c5, d5, x[1], 5, 4129170786L);
        long d6 = roundG(d5, a6, b5, c5, x[6], 9, 3225465664L);
        long c6 = roundG(c5, d6, a6, b5, x[11], 14, 643717713);
        long b6 = roundG(b5, c6, d6, a6, x[0], 20, 3921069994L);
        long a7 = roundG(a6, b6, c6, d6, x[5], 5, 3593408605L);
        long d7 = roundG(d6, a7, b6, c6, x[10], 9, 38016083);
        long c7 = roundG(c6, d7, a7, b6, x[15], 14, 3634488961L);
        long b7 = roundG(b6, c7, d7, a7, x[4], 20, 3889429448L);
        long a8 = roundG(a7, b7, c7, d7, x[9], 5, 568446438);
        long d8 = roundG(d7, a8, b7, c7, x[14], 9, 3275163606L);
        long c8 = roundG(c7, d8, a8, b7, x[3], 14, 4107603335L);
        long b8 = roundG(b7, c8, d8, a8, x[8], 20, 1163531501);
        long a9 = roundG(a8, b8, c8, d8, x[13], 5, 2850285829L);
        long d9 = roundG(d8, a9, b8, c8, x[2], 9, 4243563512L);
        long c9 = roundG(c8, d9, a9, b8, x[7], 14, 1735328473);
        long b9 = roundG(b8, c9, d9, a9, x[12], 20, 2368359562L);
        // Round three takes word (5 + 3k) modulo 16 and rotates by 4, 11, 16 and 23.
        long a10 = roundH(a9, b9, c9, d9, x[5], 4, 4294588738L);
        long d10 = roundH(d9, a10, b9, c9, x[8], 11, 2272392833L);
        long c10 = roundH(c9, d10, a10, b9, x[11], 16, 1839030562);
        long b10 = roundH(b9, c10, d10, a10, x[14], 23, 4259657740L);
        long a11 = roundH(a10, b10, c10, d10, x[1], 4, 2763975236L);
        long d11 = roundH(d10, a11, b10, c10, x[4], 11, 1272893353);
        long c11 = roundH(c10, d11, a11, b10, x[7], 16, 4139469664L);
        long b11 = roundH(b10, c11, d11, a11, x[10], 23, 3200236656L);
        long a12 = roundH(a11, b11, c11, d11, x[13], 4, 681279174);
        long d12 = roundH(d11, a12, b11, c11, x[0], 11, 3936430074L);
        long c12 = roundH(c11, d12, a12, b11, x[3], 16, 3572445317L);
        long b12 = roundH(b11, c12, d12, a12, x[6], 23, 76029189);
        long a13 = roundH(a12, b12, c12, d12, x[9], 4, 3654602809L);
        long d13 = roundH(d12, a13, b12, c12, x[12], 11, 3873151461L);
        long c13 = roundH(c12, d13, a13, b12, x[15], 16, 530742520);
        long b13 = roundH(b12, c13, d13, a13, x[2], 23, 3299628645L);
        // Round four takes word 7k modulo 16 and rotates by 6, 10, 15 and 21.
        long a14 = roundI(a13, b13, c13, d13, x[0], 6, 4096336452L);
        long d14 = roundI(d13, a14, b13, c13, x[7], 10, 1126891415);
        long c14 = roundI(c13, d14, a14, b13, x[14], 15, 2878612391L);
        long b14 = roundI(b13, c14, d14, a14, x[5], 21, 4237533241L);
        long a15 = roundI(a14, b14, c14, d14, x[12], 6, 1700485571);
        long d15 = roundI(d14, a15, b14, c14, x[3], 10, 2399980690L);
        long c15 = roundI(c14, d15, a15, b14, x[10], 15, 4293915773L);
        long b15 = roundI(b14, c15, d15, a15, x[1], 21, 2240044497L);
        long a16 = roundI(a15, b15, c15, d15, x[8], 6, 1873313359);
        long d16 = roundI(d15, a16, b15, c15, x[15], 10, 4264355552L);
        long c16 = roundI(c15, d16, a16, b15, x[6], 15, 2734768916L);
        long b16 = roundI(b15, c16, d16, a16, x[13], 21, 1309151649);
        long a17 = roundI(a16, b16, c16, d16, x[4], 6, 4149444226L);
        long d17 = roundI(d16, a17, b16, c16, x[11], 10, 3174756917L);
        long c17 = roundI(c16, d17, a17, b16, x[2], 15, 718787259);
        long b17 = roundI(b16, c17, d17, a17, x[9], 21, 3951481745L);
        // Adding into state rather than replacing it chains this block to every earlier one.
        this.state[0] = this.state[0] + a17;
        this.state[1] = this.state[1] + b17;
        this.state[2] = this.state[2] + c17;
        this.state[3] = this.state[3] + d17;
    }

    /**
     * Writes the low 32 bits of each long, least significant byte first; numBytes / 4 words are
     * read, so 16 takes all four state words and 8 the two count words.
     */
    private static void encodeLongs(byte[] outputBlock, long[] inputBlock, int numBytes) {
        int j = 0;
        for (int i = 0; i < numBytes; i += 4) {
            outputBlock[i] = (byte) ((int) (inputBlock[j] & 255));
            outputBlock[i + 1] = (byte) ((int) ((inputBlock[j] >>> 8) & 255));
            outputBlock[i + 2] = (byte) ((int) ((inputBlock[j] >>> 16) & 255));
            outputBlock[i + 3] = (byte) ((int) ((inputBlock[j] >>> 24) & 255));
            j++;
        }
    }

    /**
     * Maps -128..-1 to 128..255 so the shifted ORs in transform get no sign-extended bits; byte -1
     * gives 255, not -1.
     */
    private static long unsignedByte(byte x) {
        if (x < 0) {
            return (long) (x & 255);
        }
        return (long) x;
    }

    /**
     * Turns one byte into two hex characters, high nibble first; the & 15 drops the sign bits from
     * the int promotion, so byte -1 gives index 15 for both characters.
     */
    private static String toHexDigit(byte hexDigit) {
        char[] HEX_DIGITS = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
        char[] result = new char[2];
        result[0] = HEX_DIGITS[(hexDigit >>> 4) & 15];
        result[1] = HEX_DIGITS[hexDigit & 15];
        return new String(result);
    }

    /**
     * Each call uses its own instance, so it returns an array no other call shares.
     */
    public static byte[] digestBytes(byte[] bytes) {
        return new Md5Digest().computeDigest(bytes);
    }

    public static byte[] digestString(String string) {
        byte[] bytes;
        try {
            // ISO8859_1 gives one byte per char, so the digest doesn't depend on the platform
            // charset unless the fallback runs.
            bytes = string.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            bytes = string.getBytes();
        }
        return new Md5Digest().computeDigest(bytes);
    }

    /**
     * Reads exactly length bytes. If a read throws or the stream ends early, the result is sixteen
     * zero bytes and no digest
     * is computed.
     */
    public static byte[] digestStream(InputStream stream, long length) {
        Md5Digest md5state = new Md5Digest();
        md5state.reset();
        if (!md5state.updateFromStream(stream, length)) {
            return new byte[16];
        }
        md5state.padAndFinish();
        return md5state.digest;
    }

    public static String hexDigestBytes(byte[] bytes) {
        byte[] digest = new Md5Digest().computeDigest(bytes);
        String result = "";
        // Sixteen bytes at two characters each give a 32-character string.
        for (int i = 0; i < 16; i++) {
            result = new StringBuffer().append(result).append(toHexDigit(digest[i])).toString();
        }
        return result;
    }

    public static String hexDigestString(String string) {
        byte[] bytes;
        try {
            // Same conversion as digestString, with the same fallback to the platform charset.
            bytes = string.getBytes("ISO8859_1");
        } catch (UnsupportedEncodingException e) {
            bytes = string.getBytes();
        }
        byte[] digest = new Md5Digest().computeDigest(bytes);
        String result = "";
        for (int i = 0; i < 16; i++) {
            result = new StringBuffer().append(result).append(toHexDigit(digest[i])).toString();
        }
        return result;
    }
}
