package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a received file is written: a file opened through FileStore (type 2, handle is the
 * FileStore handle) or a buffer in memory (type 1, data is the ByteArrayOutputStream). stream is
 * the output the transfer writes the received bytes to.
 */
public final class ResourceHandle {
    public static final int TYPE_MEMORY = 1;
    public static final int TYPE_FILE = 2;

    public int type;
    public int handle = -1;
    public OutputStream stream;
    public OutputStream data;

    /**
     * A file in a directory. With create set a missing file is created; otherwise the file must
     * already exist. A failed open leaves handle -1 and no stream.
     */
    public ResourceHandle(String name, String directory, boolean create) {
        this.type = TYPE_FILE;
        if (create) {
            this.handle = FileStore.openWithMode(name, directory, 3);
        } else {
            this.handle = FileStore.openReadWrite(name, directory);
        }
        this.stream = FileStore.openOutputStream(this.handle);
    }

    /** A file the user already opened, e.g. from the save dialog of the file browser. */
    public ResourceHandle(int fileHandle) {
        this.type = TYPE_FILE;
        this.handle = fileHandle;
        this.stream = FileStore.openOutputStream(fileHandle);
    }

    /** Received bytes are kept in memory. */
    public ResourceHandle(ByteArrayOutputStream buffer) {
        this.type = TYPE_MEMORY;
        this.data = buffer;
        this.stream = buffer;
    }

    /**
     * Closes the output. A file also gives its FileStore handle back; a memory buffer keeps its
     * bytes in data.
     */
    public final void release() {
        if (this.type == TYPE_FILE) {
            if (this.stream != null) {
                try {
                    this.stream.close();
                } catch (IOException e) {
                }
            }
            if (this.handle != -1) {
                FileStore.closeHandle(this.handle);
                this.handle = -1;
            }
        }
        this.stream = null;
    }
}
