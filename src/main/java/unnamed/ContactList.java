/*
 * Holds one persisted list of entries whose stored form depends on the list type passed in:
 * "recent", "black", "buddy" or "tempTalk". write emits an int count, then one record per entry in
 * that type's layout, then a fixed trailer of flags and timestamps. read consumes the same
 * sequence and rebuilds the entries, so the two methods must change together. Recent lists save
 * only ids, and read resolves them against other caches, dropping ids none of them know.
 * signatureOf is a standalone helper that turns a list of Java type names into a generic type
 * signature string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ContactList
implements Persistable {
    /**
     * valid, dirty, pinned, hidden and edited are plain flags; here only the constructor, reset,
     * write and read touch them.
     */
    public boolean valid;
    public boolean dirty;
    public boolean pinned;
    public boolean hidden;
    public boolean edited;
    /**
     * Both timestamps are zeroed by reset and saved as longs in the trailer.
     */
    long lastUpdate;
    long lastSeen;
    /**
     * write casts elements to ChatEntry for "recent" and to CacheRecord for the other list types.
     */
    public Vector items;
    /**
     * Selects the record layout in write and read by equals. A value matching none of the four
     * makes write emit just the count and trailer, and read read no records.
     */
    private String listType;

    /**
     * Keeps listType, so the list can be refilled with the same layout.
     */
    public final void reset() {
        items.removeAllElements();
        this.valid = false;
        this.dirty = false;
        this.pinned = false;
        this.hidden = false;
        this.edited = false;
        this.lastUpdate = 0L;
        this.lastSeen = 0L;
    }

    /**
     * Starts empty, with every flag false and both timestamps 0.
     */
    public ContactList(BuddyListManager buddyList, String string) {
        this.valid = false;
        this.dirty = false;
        this.pinned = false;
        this.hidden = false;
        this.edited = false;
        this.lastUpdate = 0L;
        this.lastSeen = 0L;
        this.listType = string;
        this.items = new Vector();
    }

    public final void write(DataOutputStream dataOutputStream) throws IOException {
        int n = this.items.size();
        if (this.listType.equals("recent")) {
            int n2;
            int count;
            ChatEntry chatEntry;
            // For "recent", only buddies (type 1), groups (kind 5) and temporary sessions (type 10)
            // are written: the entries readFrom looks up again. The prefix must count just those,
            // or readFrom would read past the ids into the trailer.
            count = 0;
            n2 = 0;
            while (n2 < n) {
                chatEntry = (ChatEntry)this.items.elementAt(n2);
                if (chatEntry.getType() == 1 || chatEntry.getKind() == 5 || chatEntry.getType() == 10) {
                    ++count;
                }
                ++n2;
            }
            n = count;
        }
        // Every layout begins with this int. For "recent" it is the filtered count, so 5 entries
        // of which 3 are buddies, groups or temporary sessions give 3.
        dataOutputStream.writeInt(n);
        int n3;
        if (this.listType.equals("recent")) {
            n3 = 0;
            // Uses the same filter as the counting loop, so the number of ids written equals the
            // prefix.
            while (n3 < this.items.size()) {
                ChatEntry chatEntry = (ChatEntry)this.items.elementAt(n3);
                if (chatEntry.getType() == 1 || chatEntry.getKind() == 5 || chatEntry.getType() == 10) {
                    dataOutputStream.writeLong(chatEntry.getId());
                }
                ++n3;
            }
        } else if (this.listType.equals("black")) {
            // Black record: long id, the string from getName, short level; read puts the string
            // into label.
            n3 = 0;
            while (n3 < this.items.size()) {
                CacheRecord cacheRecord = (CacheRecord)this.items.elementAt(n3);
                dataOutputStream.writeLong(cacheRecord.getId());
                StreamUtil.writeString(cacheRecord.getName(), dataOutputStream);
                dataOutputStream.writeShort(cacheRecord.getLevel());
                ++n3;
            }
        } else if (this.listType.equals("buddy")) {
            // Buddy record: id, label, level, customName, int-length payload bytes, kind byte,
            // size and lastAccess as longs, index as int, duration as long. read expects exactly
            // this order.
            n3 = 0;
            while (n3 < this.items.size()) {
                CacheRecord cacheRecord = (CacheRecord)this.items.elementAt(n3);
                dataOutputStream.writeLong(cacheRecord.getId());
                StreamUtil.writeString(cacheRecord.label, dataOutputStream);
                dataOutputStream.writeShort(cacheRecord.getLevel());
                StreamUtil.writeString(cacheRecord.customName, dataOutputStream);
                // The payload is length-prefixed so read can size its buffer; an empty payload
                // writes just a 0.
                dataOutputStream.writeInt(cacheRecord.payload.length);
                dataOutputStream.write(cacheRecord.payload);
                dataOutputStream.writeByte(cacheRecord.kind);
                dataOutputStream.writeLong(cacheRecord.size);
                dataOutputStream.writeLong(cacheRecord.lastAccess);
                dataOutputStream.writeInt(cacheRecord.index);
                dataOutputStream.writeLong(cacheRecord.duration);
                ++n3;
            }
        } else if (this.listType.equals("tempTalk")) {
            // tempTalk records extend the buddy layout with two blocks, rawData and extra, each
            // prefixed by a long length.
            n3 = 0;
            while (n3 < this.items.size()) {
                CacheRecord cacheRecord = (CacheRecord)this.items.elementAt(n3);
                dataOutputStream.writeLong(cacheRecord.getId());
                StreamUtil.writeString(cacheRecord.label, dataOutputStream);
                dataOutputStream.writeShort(cacheRecord.getLevel());
                StreamUtil.writeString(cacheRecord.customName, dataOutputStream);
                dataOutputStream.writeInt(cacheRecord.payload.length);
                dataOutputStream.write(cacheRecord.payload);
                dataOutputStream.writeByte(cacheRecord.kind);
                dataOutputStream.writeLong(cacheRecord.size);
                dataOutputStream.writeLong(cacheRecord.lastAccess);
                dataOutputStream.writeInt(cacheRecord.index);
                dataOutputStream.writeLong(cacheRecord.duration);
                dataOutputStream.writeLong(cacheRecord.rawData.length);
                // Bytes follow only when the length is positive, matching read, which skips the
                // buffer for a 0 length. An empty rawData adds eight bytes, all of them the
                // length.
                if (cacheRecord.rawData.length > 0) {
                    dataOutputStream.write(cacheRecord.rawData);
                }
                dataOutputStream.writeLong(cacheRecord.extra.length);
                if (cacheRecord.extra.length > 0) {
                    dataOutputStream.write(cacheRecord.extra);
                }
                ++n3;
            }
        }
        // Trailer order is dirty, lastSeen, valid, pinned, hidden, edited, lastUpdate. This is
        // not the field declaration order, and readFrom must read it the same way.
        dataOutputStream.writeBoolean(this.dirty);
        dataOutputStream.writeLong(this.lastSeen);
        dataOutputStream.writeBoolean(this.valid);
        dataOutputStream.writeBoolean(this.pinned);
        dataOutputStream.writeBoolean(this.hidden);
        dataOutputStream.writeBoolean(this.edited);
        dataOutputStream.writeLong(this.lastUpdate);
    }

    public final void read(DataInputStream dataInputStream) throws IOException {
        long n;
        int n2;
        // Previous contents are dropped first, so read replaces the list rather than appending to
        // it.
        this.items.removeAllElements();
        int n3 = dataInputStream.readInt();
        if (this.listType.equals("recent")) {
            n2 = 0;
            while (n2 < n3) {
                n = dataInputStream.readLong();
                // Each id is tried against findFiltered, then findTorrentById, then findCached,
                // and the first hit is kept. An id none of them resolve is skipped, so the list
                // can come back shorter than the stored count.
                CacheRecord cacheRecord = MessageSyncHandler.findFiltered(n);
                if (cacheRecord != null) {
                    this.items.addElement(cacheRecord);
                } else {
                    RecentItem torrentEntry = DownloadTask2.findTorrentById(n);
                    if (torrentEntry != null) {
                        this.items.addElement(torrentEntry);
                    } else {
                        CacheRecord cacheRecord2 = MessageSyncHandler.findCached(n);
                        if (cacheRecord2 != null) {
                            this.items.addElement(cacheRecord2);
                        }
                    }
                }
                ++n2;
            }
        }
        // These are separate ifs rather than else-ifs, but listType matches at most one of them.
        if (this.listType.equals("black")) {
            n2 = 0;
            while (n2 < n3) {
                n = dataInputStream.readLong();
                // Black entries are created with the short value 4, buddy entries with 1 and
                // tempTalk entries with 10; the stored level goes through setStatus.
                CacheRecord cacheRecord = new CacheRecord(n, (short)4);
                cacheRecord.label = StreamUtil.readString(dataInputStream);
                cacheRecord.setStatus(dataInputStream.readShort());
                this.items.addElement(cacheRecord);
                ++n2;
            }
        }
        if (this.listType.equals("buddy")) {
            n2 = 0;
            while (n2 < n3) {
                n = dataInputStream.readLong();
                CacheRecord cacheRecord = new CacheRecord(n, (short)1);
                cacheRecord.label = StreamUtil.readString(dataInputStream);
                cacheRecord.setStatus(dataInputStream.readShort());
                cacheRecord.customName = StreamUtil.readString(dataInputStream);
                // The int prefix sizes the buffer before the payload bytes are read.
                byte[] byArray = new byte[dataInputStream.readInt()];
                dataInputStream.read(byArray);
                cacheRecord.setPayload(byArray);
                cacheRecord.kind = dataInputStream.readByte();
                cacheRecord.size = dataInputStream.readLong();
                cacheRecord.lastAccess = dataInputStream.readLong();
                cacheRecord.index = dataInputStream.readInt();
                cacheRecord.duration = dataInputStream.readLong();
                this.items.addElement(cacheRecord);
                ++n2;
            }
        }
        if (this.listType.equals("tempTalk")) {
            n2 = 0;
            while (n2 < n3) {
                n = dataInputStream.readLong();
                CacheRecord cacheRecord = new CacheRecord(n, (short)10);
                cacheRecord.label = StreamUtil.readString(dataInputStream);
                cacheRecord.setStatus(dataInputStream.readShort());
                cacheRecord.customName = StreamUtil.readString(dataInputStream);
                byte[] byArray = new byte[dataInputStream.readInt()];
                dataInputStream.read(byArray);
                cacheRecord.setPayload(byArray);
                cacheRecord.kind = dataInputStream.readByte();
                cacheRecord.size = dataInputStream.readLong();
                cacheRecord.lastAccess = dataInputStream.readLong();
                cacheRecord.index = dataInputStream.readInt();
                cacheRecord.duration = dataInputStream.readLong();
                // A length of 0 or less reads no bytes and leaves rawData as the new CacheRecord
                // set it; a positive long is narrowed to int for the buffer.
                long l = dataInputStream.readLong();
                if (l > 0L) {
                    byte[] byArray2 = new byte[(int)l];
                    dataInputStream.read(byArray2);
                    cacheRecord.rawData = byArray2;
                }
                if ((l = dataInputStream.readLong()) > 0L) {
                    byte[] byArray3 = new byte[(int)l];
                    dataInputStream.read(byArray3);
                    cacheRecord.extra = byArray3;
                }
                this.items.addElement(cacheRecord);
                ++n2;
            }
        }
        // The trailer is read in the same order write emits it.
        this.dirty = dataInputStream.readBoolean();
        this.lastSeen = dataInputStream.readLong();
        this.valid = dataInputStream.readBoolean();
        this.pinned = dataInputStream.readBoolean();
        this.hidden = dataInputStream.readBoolean();
        this.edited = dataInputStream.readBoolean();
        this.lastUpdate = dataInputStream.readLong();
    }

    // Maps Java type names in place to wire type names and joins them into a generic signature
    public static String signatureOf(Vector vector) {
        String string2;
        Object object;
        StringBuffer buffer = new StringBuffer();
        int n = vector.size();
        int n2 = 0;
        // Each wrapper or primitive name maps to a wire name, so "java.lang.Long" and "long" both
        // become "int64". Names not listed pass through unchanged, and "java.lang.Character" ends
        // the whole call with IllegalArgumentException.
        while (n2 < n) {
            object = (String)vector.elementAt(n2);
            if (((String)object).equals("java.lang.Integer") || ((String)object).equals("int")) {
                object = "int32";
            } else if (((String)object).equals("java.lang.Boolean") || ((String)object).equals("boolean")) {
                object = "bool";
            } else if (((String)object).equals("java.lang.Byte") || ((String)object).equals("byte")) {
                object = "char";
            } else if (((String)object).equals("java.lang.Double") || ((String)object).equals("double")) {
                object = "double";
            } else if (((String)object).equals("java.lang.Float") || ((String)object).equals("float")) {
                object = "float";
            } else if (((String)object).equals("java.lang.Long") || ((String)object).equals("long")) {
                object = "int64";
            } else if (((String)object).equals("java.lang.Short") || ((String)object).equals("short")) {
                object = "short";
            } else if (((String)object).equals("java.lang.Character")) {
                throw new IllegalArgumentException("can not support java.lang.Character");
            }
            // Separate from the chain above, this maps String, List and Map, whose names never
            // match the earlier tests.
            if (((String)object).equals("java.lang.String")) {
                object = "string";
            } else if (((String)object).equals("java.util.List")) {
                object = "list";
            } else if (((String)object).equals("java.util.Map")) {
                object = "map";
            }
            vector.setElementAt(object, n2);
            ++n2;
        }
        vector = BuddyNameCache.reverseVector(vector);
        int n3 = 0;
        // For each "list", "map" or "Array" marker, the entry before it gets an opening bracket
        // (map also gets a comma) and entry 0 gets a closing bracket. Example: ["int32", "list"]
        // becomes ["<int32>", "list"], since the entry before is entry 0; ["int32", "string",
        // "map"] becomes ["int32>", "<string,", "map"].
        while (n3 < vector.size()) {
            string2 = (String)vector.elementAt(n3);
            if (string2.equals("list")) {
                vector.setElementAt(new StringBuffer().append("<").append(vector.elementAt(n3 - 1)).toString(), n3 - 1);
                vector.setElementAt(new StringBuffer().append(vector.elementAt(0)).append(">").toString(), 0);
            } else if (string2.equals("map")) {
                vector.setElementAt(new StringBuffer().append("<").append(vector.elementAt(n3 - 1)).append(",").toString(), n3 - 1);
                vector.setElementAt(new StringBuffer().append(vector.elementAt(0)).append(">").toString(), 0);
            } else if (string2.equals("Array")) {
                vector.setElementAt(new StringBuffer().append("<").append(vector.elementAt(n3 - 1)).toString(), n3 - 1);
                vector.setElementAt(new StringBuffer().append(vector.elementAt(0)).append(">").toString(), 0);
            }
            ++n3;
        }
        vector = BuddyNameCache.reverseVector(vector);
        int n4 = vector.size();
        int n5 = 0;
        // Entries are concatenated with no separator.
        while (n5 < n4) {
            buffer.append(vector.elementAt(n5));
            ++n5;
        }
        return buffer.toString();
    }

    /**
     * Leaves items and listType null, so reset, write and read need the fields the two-argument
     * constructor sets.
     */
    public ContactList() {
    }
}
