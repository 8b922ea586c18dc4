/*
 * Computes SHA-1 digests. Four input bytes at a time are packed big-endian into the 16-word block
 * buffer, and each full block is compressed into the five chaining words h0 to h4. setBitLength
 * writes the message length into words 14 and 15 before the last block. doFinal runs finish,
 * writes the 20-byte result big-endian and resets the state, so one instance can hash several
 * messages in turn.
 */
package unnamed;

public final class Sha1Digest extends DigestBase {
	private int h0;
	private int h1;
	private int h2;
	private int h3;
	private int h4;

	/**
	 * 16 input words plus 64 expanded ones, 80 in all.
	 */
	private int[] words = new int[80];
	private int wordIndex;

	public Sha1Digest() {
		reset();
	}

	protected final void processWord(byte[] in, int inOff) {
		// Example: bytes 01 02 03 04 become the word 0x01020304.
		words[wordIndex++] = (in[0 + inOff] & 255) << 24 | (in[1 + inOff] & 255) << 16 | (in[2 + inOff] & 255) << 8
				| in[3 + inOff] & 255;
		if (wordIndex == 16) {
			processBlock();
		}
	}

	private static void writeInt(int x, byte[] bs, int off) {
		bs[off++] = (byte) (x >> 24);
		bs[off++] = (byte) (x >>> 16);
		bs[off++] = (byte) (x >>> 8);
		bs[off] = (byte) x;
	}

	protected final void setBitLength(long bitLength) {
		// Words 14 and 15 must be free for the length, so a block that already uses word 14 is
		// compressed first.
		if (wordIndex > 14) {
			processBlock();
		}
		words[14] = (int) (bitLength >>> 32);
		words[15] = (int) bitLength;
	}

	/**
	 * Writes 20 bytes starting at outOff; out must have room for them.
	 */
	public final int doFinal(byte[] out, int outOff) {
		finish();
		writeInt(h0, out, outOff);
		writeInt(h1, out, outOff + 4);
		writeInt(h2, out, outOff + 8);
		writeInt(h3, out, outOff + 12);
		writeInt(h4, out, outOff + 16);
		reset();
		return 20;
	}

	public final void reset() {
		super.reset();
		// SHA-1 initial hash values
		h0 = 1732584193;
		h1 = -271733879;
		h2 = -1732584194;
		h3 = 271733878;
		h4 = -1009589776;
		wordIndex = 0;
		for (int i = 0; i != words.length; i++) {
			words[i] = 0;
		}
	}

	// Ch
	private static int choose(int a, int b, int c) {
		return a & b | ~a & c;
	}

	// Maj
	private static int majority(int a, int b, int c) {
		return a & b | a & c | b & c;
	}

	protected final void processBlock() {
		// Each expanded word is the XOR of four earlier words rotated left by one bit.
		for (int i = 16; i < 80; i++) {
			int t = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
			words[i] = t << 1 | t >>> 31;
		}

		int a = h0;
		int b = h1;
		int c = h2;
		int d = h3;
		int e = h4;
		int wi = 0;

		// Each pass of a loop runs five steps and renames the working variables rather than
		// shifting them, so four passes cover 20 of the 80 words; the four loops differ only in
		// their mixing function and constant.
		for (int round = 0; round < 4; round++) {
			int t1 = e + ((a << 5 | a >>> 27) + choose(b, c, d) + words[wi++] + 1518500249);
			int bRot = b << 30 | b >>> 2;
			int t2 = d + ((t1 << 5 | t1 >>> 27) + choose(a, bRot, c) + words[wi++] + 1518500249);
			int aRot = a << 30 | a >>> 2;
			int t3 = c + ((t2 << 5 | t2 >>> 27) + choose(t1, aRot, bRot) + words[wi++] + 1518500249);
			e = t1 << 30 | t1 >>> 2;
			b = bRot + ((t3 << 5 | t3 >>> 27) + choose(t2, e, aRot) + words[wi++] + 1518500249);
			d = t2 << 30 | t2 >>> 2;
			a = aRot + ((b << 5 | b >>> 27) + choose(t3, d, e) + words[wi++] + 1518500249);
			c = t3 << 30 | t3 >>> 2;
		}

		for (int round = 0; round < 4; round++) {
			int t1 = e + ((a << 5 | a >>> 27) + (b ^ c ^ d) + words[wi++] + 1859775393);
			int bRot = b << 30 | b >>> 2;
			int t2 = d + ((t1 << 5 | t1 >>> 27) + (a ^ bRot ^ c) + words[wi++] + 1859775393);
			int aRot = a << 30 | a >>> 2;
			int t3 = c + ((t2 << 5 | t2 >>> 27) + (t1 ^ aRot ^ bRot) + words[wi++] + 1859775393);
			e = t1 << 30 | t1 >>> 2;
			b = bRot + ((t3 << 5 | t3 >>> 27) + (t2 ^ e ^ aRot) + words[wi++] + 1859775393);
			d = t2 << 30 | t2 >>> 2;
			a = aRot + ((b << 5 | b >>> 27) + (t3 ^ d ^ e) + words[wi++] + 1859775393);
			c = t3 << 30 | t3 >>> 2;
		}

		for (int round = 0; round < 4; round++) {
			int t1 = e + ((a << 5 | a >>> 27) + majority(b, c, d) + words[wi++] + -1894007588);
			int bRot = b << 30 | b >>> 2;
			int t2 = d + ((t1 << 5 | t1 >>> 27) + majority(a, bRot, c) + words[wi++] + -1894007588);
			int aRot = a << 30 | a >>> 2;
			int t3 = c + ((t2 << 5 | t2 >>> 27) + majority(t1, aRot, bRot) + words[wi++] + -1894007588);
			e = t1 << 30 | t1 >>> 2;
			b = bRot + ((t3 << 5 | t3 >>> 27) + majority(t2, e, aRot) + words[wi++] + -1894007588);
			d = t2 << 30 | t2 >>> 2;
			a = aRot + ((b << 5 | b >>> 27) + majority(t3, d, e) + words[wi++] + -1894007588);
			c = t3 << 30 | t3 >>> 2;
		}

		for (int round = 0; round <= 3; round++) {
			int t1 = e + ((a << 5 | a >>> 27) + (b ^ c ^ d) + words[wi++] + -899497514);
			int bRot = b << 30 | b >>> 2;
			int t2 = d + ((t1 << 5 | t1 >>> 27) + (a ^ bRot ^ c) + words[wi++] + -899497514);
			int aRot = a << 30 | a >>> 2;
			int t3 = c + ((t2 << 5 | t2 >>> 27) + (t1 ^ aRot ^ bRot) + words[wi++] + -899497514);
			e = t1 << 30 | t1 >>> 2;
			b = bRot + ((t3 << 5 | t3 >>> 27) + (t2 ^ e ^ aRot) + words[wi++] + -899497514);
			d = t2 << 30 | t2 >>> 2;
			a = aRot + ((b << 5 | b >>> 27) + (t3 ^ d ^ e) + words[wi++] + -899497514);
			c = t3 << 30 | t3 >>> 2;
		}

		// The block result is added into the chaining words, wrapping modulo 2^32.
		h0 += a;
		h1 += b;
		h2 += c;
		h3 += d;
		h4 += e;
		wordIndex = 0;

		// Only the input words are cleared; words 16 to 79 are rebuilt for every block.
		for (int i = 0; i < 16; ++i) {
			words[i] = 0;
		}
	}
}
