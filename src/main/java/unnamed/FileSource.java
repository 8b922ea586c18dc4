package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A readable source of bytes for uploads and playback: either a byte array held in memory
 * (mode 1) or a file opened through FileStore (mode 2, handle is the FileStore handle). stream
 * is positioned at the next unread byte; remaining counts the bytes not yet read.
 */
public class FileSource {
    public static final int MODE_MEMORY = 1;
    public static final int MODE_FILE = 2;

    public InputStream stream;
    public int handle = -1;
    public int mode;
    public long remaining;
    protected byte[] data;
    protected long length;

    protected FileSource() {
    }

    /** The total number of bytes of the source. */
    public long getLength() {
        return this.length;
    }

    public long length() {
        return this.length;
    }

    public int getRemaining() {
        return (int) this.remaining;
    }

    /** The bytes of a memory source, or the whole file read from the start for a file source. */
    public byte[] getData() {
        if (this.mode == MODE_MEMORY) {
            return this.data;
        }
        reset();
        return readAll();
    }

    /** Reopens the stream at the first byte. */
    public void reset() {
        closeStream();
        if (this.mode == MODE_MEMORY) {
            if (this.data != null) {
                this.stream = new ByteArrayInputStream(this.data);
            }
        } else if (this.mode == MODE_FILE) {
            this.stream = FileStore.openInputStream(this.handle);
        }
        this.remaining = this.length;
    }

    /**
     * Reads the next count bytes (fewer at the end of the source). Returns null if nothing could be
     * read.
     */
    public byte[] read(int count) {
        if (this.stream == null || count <= 0) {
            return null;
        }
        if (count > this.remaining) {
            count = (int) this.remaining;
        }
        byte[] buf = new byte[count];
        int done = 0;
        try {
            while (done < count) {
                int n = this.stream.read(buf, done, count - done);
                if (n < 0) {
                    break;
                }
                done += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.remaining -= done;
        if (done == count) {
            return buf;
        }
        if (done == 0) {
            return null;
        }
        byte[] part = new byte[done];
        System.arraycopy(buf, 0, part, 0, done);
        return part;
    }

    /** Reads every byte that is left. */
    public byte[] readAll() {
        return read((int) this.remaining);
    }

    private void closeStream() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (IOException e) {
            }
            this.stream = null;
        }
    }

    /** Closes the stream; a file source also gives its FileStore handle back. */
    public void close() {
        closeStream();
        if (this.mode == MODE_FILE && this.handle != -1) {
            FileStore.closeHandle(this.handle);
            this.handle = -1;
        }
        this.remaining = 0L;
    }
}
