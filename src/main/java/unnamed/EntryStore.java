package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class EntryStore implements Persistable {
    EntryStore(BuddyListManager state) {
    }

    /**
     * Per entry: long key, label string, short flags. read must read them in this order.
     */
    public final void write(DataOutputStream output) throws IOException {
        // 保存数量
        int count = BlockCache.fileCache.size();
        output.writeInt(count);
        
        // 保存每个条目
        for (int i = 0; i < count; i++) {
            BlockRecord entry = (BlockRecord) BlockCache.fileCache.elementAt(i);
            output.writeLong(entry.key);
            RecordStore2.writeString(entry.label, output);
            output.writeShort(entry.flags);
        }
    }

    public final void read(DataInputStream input) throws IOException {
        // 读取数量
        int count = input.readInt();
        
        // 清空现有缓存
        BlockCache.fileCache.removeAllElements();
        
        // 加载每个条目
        for (int i = 0; i < count; i++) {
            long key = input.readLong();
            
            BlockRecord entry = new BlockRecord(key);
            
            entry.label = RecordStore2.readString(input);
            
            entry.flags = input.readShort();
            
            // 添加到缓存列表
            BlockCache.fileCache.addElement(entry);
        }
    }
}
