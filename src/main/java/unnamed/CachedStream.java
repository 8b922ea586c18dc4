package unnamed;

/**
 * A FileSource over a FileStore handle (new CachedStream(handle)) or over bytes already in
 * memory (new CachedStream(bytes)). It starts positioned at the first byte.
 */
public final class CachedStream extends FileSource {

    public CachedStream(int fileHandle) {
        this.mode = MODE_FILE;
        this.handle = fileHandle;
        this.length = FileStore.getFileSize(fileHandle);
        if (this.length < 0L) {
            this.length = 0L;
        }
        reset();
    }

    public CachedStream(byte[] bytes) {
        this.mode = MODE_MEMORY;
        this.data = bytes;
        this.length = bytes == null ? 0L : bytes.length;
        reset();
    }

    /** Closes the source and drops the bytes it holds. */
    public void release() {
        close();
        this.data = null;
        this.length = 0L;
    }
}
