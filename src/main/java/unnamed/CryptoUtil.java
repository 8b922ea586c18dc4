package unnamed;

import java.util.Random;

/**
 * Small helpers of the HTTP session layer: content digests for cache keys, fresh session tokens,
 * and a rectangle overlap test.
 */
public final class CryptoUtil {
    private static final Random random = new Random();
    private static int tokenCounter = 0;

    private CryptoUtil() {
    }

    /** The MD5 digest of data as 32 upper-case hex digits; equal data gives equal strings. */
    public static String digest(byte[] data) {
        return Md5Digest.hexDigestBytes(data == null ? new byte[0] : data);
    }

    /**
     * A new token for a session: the MD5 hex of the current time, a counter and random bits, so two
     * sessions never share one.
     */
    public static synchronized String newToken() {
        tokenCounter++;
        byte[] seed = new byte[20];
        ByteUtil.putLong(seed, 0, System.currentTimeMillis());
        ByteUtil.writeInt(seed, 8, tokenCounter);
        ByteUtil.putLong(seed, 12, random.nextLong());
        return Md5Digest.hexDigestBytes(seed);
    }

    /**
     * True when the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) share at least one pixel.
     * Rectangles with no width or height overlap nothing.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (w1 <= 0 || h1 <= 0 || w2 <= 0 || h2 <= 0) {
            return false;
        }
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
