/*
 * Saves and restores a vector of RecentItem entries plus a dirty flag through the Persistable
 * write/read pair. write emits the entry count, each entry's fields in a fixed order, then the
 * flag; read clears the vector and rebuilds it in the same order, so a field added to one method
 * must be added to the other at the same position.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// 会话项列表的持久化类：按顺序读写会话项字段
final class EntryListStore implements Persistable {
    boolean dirty = false;
    Vector entries = new Vector();

    EntryListStore(BuddyListManager manager) {
    }

    /**
     * Field order here is the stored format: count, then per item id, key, type, name, status,
     * timestamp, flag, and finally dirty. read must match it exactly.
     */
    public final void write(DataOutputStream dout) throws IOException {
        dout.writeInt(this.entries.size());
        for (int i = 0; i < this.entries.size(); i++) {
            RecentItem item = (RecentItem) this.entries.elementAt(i);
            dout.writeLong(item.getId());
            dout.writeLong(item.getKey());
            dout.writeByte(item.getType());
            StreamUtil.writeString(item.getName(), dout);
            dout.writeShort(item.getStatusCode());
            dout.writeLong(item.getTimestamp());
            dout.writeBoolean(item.flagged);
        }
        dout.writeBoolean(this.dirty);
    }

    public final void read(DataInputStream din) throws IOException {
        // Clearing first makes read replace the in-memory list rather than append to it; a stored
        // count of 0 leaves it empty.
        this.entries.removeAllElements();
        int count = din.readInt();
        for (int i = 0; i < count; i++) {
            // The id is read first and goes to the constructor; key follows it, matching the order
            // write uses.
            RecentItem item = new RecentItem(din.readLong());
            item.setKey(din.readLong());
            item.setType(din.readByte());
            item.setName(StreamUtil.readString(din));
            item.setStatusCode(din.readShort());
            item.setTimestamp(din.readLong());
            item.flagged = din.readBoolean();
            this.entries.addElement(item);
        }
        // The flag is read last, after all entries, because write stores it after the loop.
        this.dirty = din.readBoolean();
    }
}
