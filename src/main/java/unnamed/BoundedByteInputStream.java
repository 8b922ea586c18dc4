/*
 * Wraps a byte array as an input stream whose skip stops at the end of the data and returns the
 * number of bytes it actually advanced.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class BoundedByteInputStream extends ByteArrayInputStream {
    public BoundedByteInputStream(final byte[] data) {
        super(data);
    }

    public final synchronized long skip(final long length) {
        long skipped;
        if (length + this.pos > this.count) {
            skipped = this.count - this.pos;
        } else {
            skipped = length;
        }
        this.pos += (int) skipped;
        return skipped;
    }
}
