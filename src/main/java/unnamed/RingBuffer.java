package unnamed;

/**
 * A growing circular byte buffer for the socket input: bytes are appended with write and taken
 * from the front with read; peek looks without taking. size is the number of bytes buffered.
 */
public final class RingBuffer {
    private byte[] data;
    private int head = 0;
    public int size = 0;

    public RingBuffer(int capacity) {
        this.data = new byte[capacity > 0 ? capacity : 16];
    }

    /** Appends the first length bytes of bytes, growing the buffer when it is full. */
    public synchronized void write(byte[] bytes, int length) {
        if (bytes == null || length <= 0) {
            return;
        }
        if (length > bytes.length) {
            length = bytes.length;
        }
        ensure(this.size + length);
        int tail = (this.head + this.size) % this.data.length;
        int first = Math.min(length, this.data.length - tail);
        System.arraycopy(bytes, 0, this.data, tail, first);
        if (first < length) {
            System.arraycopy(bytes, first, this.data, 0, length - first);
        }
        this.size += length;
    }

    /** Copies length bytes starting offset bytes after the front, without taking them. */
    public synchronized byte[] peek(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > this.size) {
            return null;
        }
        byte[] out = new byte[length];
        copyOut(offset, out, length);
        return out;
    }

    /** Takes length bytes from the front (at most size). */
    public synchronized byte[] read(int length) {
        if (length > this.size) {
            length = this.size;
        }
        if (length < 0) {
            length = 0;
        }
        byte[] out = new byte[length];
        copyOut(0, out, length);
        this.head = (this.head + length) % this.data.length;
        this.size -= length;
        if (this.size == 0) {
            this.head = 0;
        }
        return out;
    }

    private void copyOut(int offset, byte[] out, int length) {
        int start = (this.head + offset) % this.data.length;
        int first = Math.min(length, this.data.length - start);
        System.arraycopy(this.data, start, out, 0, first);
        if (first < length) {
            System.arraycopy(this.data, 0, out, first, length - first);
        }
    }

    private void ensure(int needed) {
        if (needed <= this.data.length) {
            return;
        }
        int capacity = this.data.length * 2;
        while (capacity < needed) {
            capacity *= 2;
        }
        byte[] grown = new byte[capacity];
        copyOut(0, grown, this.size);
        this.data = grown;
        this.head = 0;
    }
}
