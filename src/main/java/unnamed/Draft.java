package unnamed;

/**
 * The post being written: title, category (the "body" field), content text and five picture
 * slots referenced from the content by "/pic&lt;hex&gt;" markers. Each slot holds a flag byte (0 raw
 * picture data, 1 uploaded URL) followed by the data. Kept on the main screen so an unfinished
 * post survives when its screen is rebuilt.
 */
public final class Draft {
    /** Picture slots. */
    public static final int SLOTS = 5;
    /** Total bytes the stored pictures may take. */
    public static final int MAX_BYTES = 100000;

    private String title = "";
    private String content = "";
    private String category = null;
    private final byte[][] images = new byte[SLOTS][];

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content != null ? content : "";
    }

    /** The chosen category, "" when none is chosen. */
    public final String getBody() {
        return this.category != null ? this.category : "";
    }

    public final void setBody(String category) {
        this.category = category;
    }

    /** Chooses the category picked from the list. */
    public final void select(String category) {
        this.category = category;
    }

    /** The text the content view lays out, markers included. */
    public final String buildBody() {
        return this.content;
    }

    /** Number of stored pictures. */
    public final int getCharCount() {
        return countImagesFrom(0);
    }

    /** Bytes taken by the stored pictures, flag bytes left out. */
    public final int getByteSize() {
        int total = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (this.images[i] != null) {
                total += this.images[i].length - 1;
            }
        }
        return total;
    }

    /**
     * Stores data with the given flag in the first free slot. Returns the slot, or -1 when data is
     * empty, -2 when the pictures would exceed MAX_BYTES, -3 when every slot is taken.
     */
    public final int storeBytes(byte[] data, byte flag) {
        if (data == null || data.length == 0) {
            return -1;
        }
        if (getByteSize() + data.length > MAX_BYTES) {
            return -2;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (this.images[i] == null) {
                byte[] stored = new byte[data.length + 1];
                stored[0] = flag;
                System.arraycopy(data, 0, stored, 1, data.length);
                this.images[i] = stored;
                return i;
            }
        }
        return -3;
    }

    /** The slot's flag byte and data, or null when the slot is empty. */
    public final byte[] getImage(int slot) {
        return slot >= 0 && slot < SLOTS ? this.images[slot] : null;
    }

    public final void setImage(byte[] stored, int slot) {
        if (slot >= 0 && slot < SLOTS) {
            this.images[slot] = stored;
        }
    }

    public final void removeImage(int slot) {
        setImage(null, slot);
    }

    /** The first slot at or after from whose picture is still to upload (flag byte 0), or -1. */
    public final int indexOfImage(int from) {
        for (int i = from < 0 ? 0 : from; i < SLOTS; i++) {
            if (this.images[i] != null && this.images[i][0] == 0) {
                return i;
            }
        }
        return -1;
    }

    public final int countImagesFrom(int from) {
        int n = 0;
        for (int i = from < 0 ? 0 : from; i < SLOTS; i++) {
            if (this.images[i] != null) {
                n++;
            }
        }
        return n;
    }

    /** Drops every stored picture; the texts stay. */
    public final void clearAll() {
        for (int i = 0; i < SLOTS; i++) {
            this.images[i] = null;
        }
    }

    /** Starts a new post: texts and pictures are dropped, the category stays. */
    public final void clear() {
        this.title = "";
        this.content = "";
        clearAll();
    }
}
