package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a compressed HTTP body and gives back the inflated bytes: the DEFLATE format of RFC 1951,
 * in a gzip wrapper (RFC 1952), a zlib wrapper (RFC 1950) or raw. With detect set, the wrapper is
 * taken from the first bytes of the body; otherwise the given format is used. The wrapper's
 * check value (CRC-32 or Adler-32) is verified at the end.
 */
public final class InflaterStream extends InputStream {
    public static final int FORMAT_RAW = 0;
    public static final int FORMAT_GZIP = 1;
    public static final int FORMAT_ZLIB = 2;

    private static final int[] LENGTH_BASE = {
        3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
        35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {
        1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
        257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
        8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {
        0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
        7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] CLEN_ORDER = {
        16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private static int[] crcTable;
    private static Huffman fixedLit;
    private static Huffman fixedDist;

    private final InputStream in;
    private final byte[] inBuf;
    private int inPos = 0;
    private int inLen = 0;

    private int bitBuf = 0;
    private int bitCnt = 0;

    private final byte[] window = new byte[32768];
    private int winPos = 0;
    private long total = 0L;

    private int format;
    private boolean detect;
    private boolean headerDone = false;
    private boolean lastBlock = false;
    private boolean finished = false;

    /** -1 between blocks, 0 inside a stored block, 1 inside a Huffman-coded block. */
    private int blockType = -1;
    private int storedLeft = 0;
    private Huffman lit;
    private Huffman dist;
    private int copyLen = 0;
    private int copyDist = 0;

    private int crc = 0xffffffff;
    private int adlerA = 1;
    private int adlerB = 0;

    private final byte[] one = new byte[1];

    /**
     * @param in the compressed body
     * @param bufferSize how many compressed bytes are read from in at a time
     * @param format FORMAT_RAW, FORMAT_GZIP or FORMAT_ZLIB, used when detect is off or the first
     *        bytes match no wrapper
     * @param detect take the wrapper from the first bytes of the body
     */
    public InflaterStream(InputStream in, int bufferSize, int format, boolean detect) {
        this.in = in;
        this.inBuf = new byte[bufferSize > 0 ? bufferSize : 1024];
        this.format = format;
        this.detect = detect;
    }

    /** The number of inflated bytes given out so far. */
    public final long totalOut() {
        return this.total;
    }

    public final int read() throws IOException {
        int n = read(this.one, 0, 1);
        return n <= 0 ? -1 : this.one[0] & 0xff;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            int v = nextByte();
            if (v < 0) {
                break;
            }
            b[off + n] = (byte) v;
            n++;
        }
        return n == 0 ? -1 : n;
    }

    public final void close() throws IOException {
        this.in.close();
    }

    private int nextByte() throws IOException {
        while (true) {
            if (this.copyLen > 0) {
                int v = this.window[(this.winPos - this.copyDist) & 0x7fff] & 0xff;
                this.copyLen--;
                put(v);
                return v;
            }
            if (this.finished) {
                return -1;
            }
            if (!this.headerDone) {
                readHeader();
                this.headerDone = true;
                continue;
            }
            if (this.blockType == -1) {
                if (this.lastBlock) {
                    readTrailer();
                    this.finished = true;
                    return -1;
                }
                startBlock();
                continue;
            }
            if (this.blockType == 0) {
                if (this.storedLeft == 0) {
                    this.blockType = -1;
                    continue;
                }
                int v = rawByte();
                this.storedLeft--;
                put(v);
                return v;
            }
            int sym = decode(this.lit);
            if (sym < 256) {
                put(sym);
                return sym;
            }
            if (sym == 256) {
                this.blockType = -1;
                continue;
            }
            sym -= 257;
            if (sym >= 29) {
                throw new IOException("bad length code");
            }
            int length = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
            int ds = decode(this.dist);
            if (ds >= 30) {
                throw new IOException("bad distance code");
            }
            int distance = DIST_BASE[ds] + bits(DIST_EXTRA[ds]);
            if (distance > this.total || distance > 32768) {
                throw new IOException("distance too far back");
            }
            this.copyLen = length;
            this.copyDist = distance;
        }
    }

    private void put(int v) {
        this.window[this.winPos] = (byte) v;
        this.winPos = (this.winPos + 1) & 0x7fff;
        this.total++;
        if (this.format == FORMAT_GZIP) {
            this.crc = crcTable[(this.crc ^ v) & 0xff] ^ (this.crc >>> 8);
        } else if (this.format == FORMAT_ZLIB) {
            this.adlerA = (this.adlerA + v) % 65521;
            this.adlerB = (this.adlerB + this.adlerA) % 65521;
        }
    }

    private boolean fill() throws IOException {
        if (this.inPos < this.inLen) {
            return true;
        }
        int n;
        do {
            n = this.in.read(this.inBuf, 0, this.inBuf.length);
        } while (n == 0);
        if (n < 0) {
            return false;
        }
        this.inPos = 0;
        this.inLen = n;
        return true;
    }

    private int rawByte() throws IOException {
        if (!fill()) {
            throw new IOException("unexpected end of compressed data");
        }
        return this.inBuf[this.inPos++] & 0xff;
    }

    private int bits(int need) throws IOException {
        int val = this.bitBuf;
        while (this.bitCnt < need) {
            val |= rawByte() << this.bitCnt;
            this.bitCnt += 8;
        }
        this.bitBuf = val >>> need;
        this.bitCnt -= need;
        return val & ((1 << need) - 1);
    }

    private void alignToByte() {
        this.bitBuf = 0;
        this.bitCnt = 0;
    }

    private void readHeader() throws IOException {
        if (this.detect) {
            if (!fill()) {
                throw new IOException("empty compressed data");
            }
            int b0 = this.inBuf[this.inPos] & 0xff;
            int b1 = -1;
            if (this.inPos + 1 < this.inLen) {
                b1 = this.inBuf[this.inPos + 1] & 0xff;
            }
            if (b0 == 0x1f && (b1 == 0x8b || b1 == -1)) {
                this.format = FORMAT_GZIP;
            } else if (b1 != -1 && (b0 & 0x0f) == 8 && (b0 >> 4) <= 7 && ((b0 << 8) | b1) % 31 == 0) {
                this.format = FORMAT_ZLIB;
            } else {
                this.format = FORMAT_RAW;
            }
        }
        if (this.format == FORMAT_GZIP) {
            if (crcTable == null) {
                makeCrcTable();
            }
            if (rawByte() != 0x1f || rawByte() != 0x8b) {
                throw new IOException("not gzip data");
            }
            if (rawByte() != 8) {
                throw new IOException("unknown gzip method");
            }
            int flags = rawByte();
            for (int i = 0; i < 6; i++) {
                rawByte();
            }
            if ((flags & 4) != 0) {
                int xlen = rawByte() | (rawByte() << 8);
                for (int i = 0; i < xlen; i++) {
                    rawByte();
                }
            }
            if ((flags & 8) != 0) {
                while (rawByte() != 0) {
                }
            }
            if ((flags & 16) != 0) {
                while (rawByte() != 0) {
                }
            }
            if ((flags & 2) != 0) {
                rawByte();
                rawByte();
            }
        } else if (this.format == FORMAT_ZLIB) {
            int cmf = rawByte();
            int flg = rawByte();
            if ((cmf & 0x0f) != 8 || ((cmf << 8) | flg) % 31 != 0) {
                throw new IOException("not zlib data");
            }
            if ((flg & 0x20) != 0) {
                throw new IOException("preset dictionary not supported");
            }
        }
    }

    private void readTrailer() throws IOException {
        alignToByte();
        if (this.format == FORMAT_GZIP) {
            int check = rawByte() | (rawByte() << 8) | (rawByte() << 16) | (rawByte() << 24);
            int size = rawByte() | (rawByte() << 8) | (rawByte() << 16) | (rawByte() << 24);
            if (check != ~this.crc) {
                throw new IOException("gzip crc mismatch");
            }
            if (size != (int) this.total) {
                throw new IOException("gzip length mismatch");
            }
        } else if (this.format == FORMAT_ZLIB) {
            int check = (rawByte() << 24) | (rawByte() << 16) | (rawByte() << 8) | rawByte();
            if (check != ((this.adlerB << 16) | this.adlerA)) {
                throw new IOException("zlib adler32 mismatch");
            }
        }
    }

    private void startBlock() throws IOException {
        this.lastBlock = bits(1) == 1;
        int type = bits(2);
        if (type == 0) {
            alignToByte();
            int len = rawByte() | (rawByte() << 8);
            int nlen = rawByte() | (rawByte() << 8);
            if (len != (~nlen & 0xffff)) {
                throw new IOException("stored block length mismatch");
            }
            this.storedLeft = len;
            this.blockType = 0;
        } else if (type == 1) {
            if (fixedLit == null) {
                makeFixedTables();
            }
            this.lit = fixedLit;
            this.dist = fixedDist;
            this.blockType = 1;
        } else if (type == 2) {
            readDynamicTables();
            this.blockType = 1;
        } else {
            throw new IOException("invalid block type");
        }
    }

    private void readDynamicTables() throws IOException {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        if (nlen > 286 || ndist > 30) {
            throw new IOException("bad code counts");
        }
        int[] lengths = new int[320];
        for (int i = 0; i < ncode; i++) {
            lengths[CLEN_ORDER[i]] = bits(3);
        }
        Huffman lencode = new Huffman(lengths, 0, 19);
        int index = 0;
        while (index < nlen + ndist) {
            int sym = decode(lencode);
            if (sym < 16) {
                lengths[index++] = sym;
            } else {
                int len = 0;
                int repeat;
                if (sym == 16) {
                    if (index == 0) {
                        throw new IOException("repeat with no first length");
                    }
                    len = lengths[index - 1];
                    repeat = 3 + bits(2);
                } else if (sym == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                if (index + repeat > nlen + ndist) {
                    throw new IOException("too many lengths");
                }
                while (repeat-- > 0) {
                    lengths[index++] = len;
                }
            }
        }
        if (lengths[256] == 0) {
            throw new IOException("no end-of-block code");
        }
        this.lit = new Huffman(lengths, 0, nlen);
        this.dist = new Huffman(lengths, nlen, ndist);
    }

    private int decode(Huffman h) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= 15; len++) {
            code |= bits(1);
            int count = h.count[len];
            if (code - count < first) {
                return h.symbol[index + (code - first)];
            }
            index += count;
            first += count;
            first <<= 1;
            code <<= 1;
        }
        throw new IOException("bad huffman code");
    }

    private static synchronized void makeFixedTables() {
        if (fixedLit != null) {
            return;
        }
        int[] lengths = new int[288];
        int i = 0;
        for (; i < 144; i++) {
            lengths[i] = 8;
        }
        for (; i < 256; i++) {
            lengths[i] = 9;
        }
        for (; i < 280; i++) {
            lengths[i] = 7;
        }
        for (; i < 288; i++) {
            lengths[i] = 8;
        }
        Huffman l = new Huffman(lengths, 0, 288);
        int[] d = new int[30];
        for (i = 0; i < 30; i++) {
            d[i] = 5;
        }
        fixedDist = new Huffman(d, 0, 30);
        fixedLit = l;
    }

    private static synchronized void makeCrcTable() {
        if (crcTable != null) {
            return;
        }
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[n] = c;
        }
        crcTable = table;
    }

    /** A canonical Huffman code: how many codes of each bit length, and the symbols in code order. */
    private static final class Huffman {
        final int[] count = new int[16];
        final int[] symbol;

        Huffman(int[] lengths, int offset, int n) {
            this.symbol = new int[n];
            for (int s = 0; s < n; s++) {
                this.count[lengths[offset + s]]++;
            }
            int[] offs = new int[16];
            for (int len = 1; len < 15; len++) {
                offs[len + 1] = offs[len] + this.count[len];
            }
            for (int s = 0; s < n; s++) {
                int len = lengths[offset + s];
                if (len != 0) {
                    this.symbol[offs[len]++] = s;
                }
            }
            this.count[0] = 0;
        }
    }
}
