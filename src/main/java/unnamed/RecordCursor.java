package unnamed;

/**
 * The current account's own entry as the chat layer sees it: the record it was built from, the
 * sync result it belongs to, and the display name, chat type and level taken from it.
 */
public final class RecordCursor {
    /** The record this entry was built from (a CacheRecord or a room message). */
    public final Object record;
    /** The sync result this entry belongs to; null before the first sync. */
    public SyncResultEvent session;
    /** Display name; replaced when the server reports a new nickname. */
    public String name;
    /** Chat type of the entry. */
    public byte type;
    /** Level of the account's profile. */
    public short difficulty;

    public RecordCursor(Object record, SyncResultEvent session) {
        this.record = record;
        this.session = session;
        this.name = "";
        if (record instanceof CacheRecord) {
            CacheRecord cacheRecord = (CacheRecord) record;
            if (cacheRecord.label != null) {
                this.name = cacheRecord.label;
            }
            this.type = cacheRecord.kind;
        }
    }

    public final void setSession(SyncResultEvent session) {
        this.session = session;
    }
}
