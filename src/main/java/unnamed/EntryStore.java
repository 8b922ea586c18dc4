package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The shared record 263: a list of (key, label, flags) entries, kept as read so that saving writes
 * the record back unchanged.
 */
final class EntryStore implements Persistable {
    /** One stored entry. */
    static final class Entry {
        final long key;
        String label = "";
        short flags;

        Entry(long key) {
            this.key = key;
        }
    }

    /** The entries, Entry objects in record order. */
    final Vector entries = new Vector();

    EntryStore(BuddyListManager state) {
    }

    /**
     * Per entry: long key, label string, short flags. read must read them in this order.
     */
    public final void write(DataOutputStream output) throws IOException {
        // 保存数量
        int count = entries.size();
        output.writeInt(count);
        
        // 保存每个条目
        for (int i = 0; i < count; i++) {
            Entry entry = (Entry) entries.elementAt(i);
            output.writeLong(entry.key);
            RecordStore2.writeString(entry.label, output);
            output.writeShort(entry.flags);
        }
    }

    public final void read(DataInputStream input) throws IOException {
        // 读取数量
        int count = input.readInt();
        
        // 清空现有缓存
        entries.removeAllElements();
        
        // 加载每个条目
        for (int i = 0; i < count; i++) {
            long key = input.readLong();
            
            Entry entry = new Entry(key);
            
            entry.label = RecordStore2.readString(input);
            
            entry.flags = input.readShort();
            
            // 添加到缓存列表
            entries.addElement(entry);
        }
    }
}
