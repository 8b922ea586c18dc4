/*
 * Resolves a key to a number stored in its own record. Each entry packs a key and a record number
 * into one long. findValue scans the entries, then reads and parses that record. write and read
 * persist only the packed entries. The entries and the one-entry lookup cache are guarded by the
 * entries vector's monitor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// key 到 RMS 记录的映射持久化
final class IdMapStore implements Persistable {

	private long lastKey = 0;
	long lastValue = 0;

	// 每个元素低32位为key，高32位为RMS记录号
	Vector entries = new Vector(1001);

	IdMapStore(BuddyListManager state) {
	}

	/**
	 * 根据Key查找Value
	 * 
	 * @param searchKey
	 *            要查找的key
	 * @return 对应的value，未找到返回0
	 */
	public final long findValue(long searchKey) {
		long result = 0;
		synchronized (entries) {
			// 优化 利用最近命中
			if (searchKey == lastKey && lastValue != 0) {
				// A cached value of 0 is treated as a miss, so a failed lookup rescans on every
				// call.
				return lastValue;
			}

			for (int i = 0, count = entries.size(); i < count; ++i) {
				// Example: the long 0x0000000500000007 holds key 7 in its low half and record
				// number 5 in its high half. A searchKey above 0xFFFFFFFF can never equal the
				// masked low half.
				long entry = ((Long) entries.elementAt(i)).longValue();
				// 比较key（低32位）
				if (searchKey == (entry & 0xFFFFFFFFL)) {
					// 从对应的RMS记录中读取value
					int recordId = (int) (entry >>> 32);
					byte[] dataArray = RmsStorage.readRecord("qq_rms_ctmap",
							recordId, 1000);
					if (dataArray == null) {
						result = 0;
						break;
					}

					// value 以文本形式保存
					String str = new String(RecordStore2.decode(dataArray, 0,
							dataArray.length));

					// The record text must be a decimal number; otherwise Long.parseLong throws
					// out of the method before the cache is updated.
					result = Long.parseLong(str);
					break;
				}
			}
			lastKey = searchKey;
			lastValue = result;
		}
		return result;
	}

	public final void write(DataOutputStream output) throws IOException {
		synchronized (entries) {
			int size = entries.size();
			output.writeInt(size);
			for (int i = 0; i < size; ++i) {
				output.writeLong(((Long) entries.elementAt(i)).longValue());
			}
		}
	}

	/**
	 * Reads the layout written by write: an int count, then that many longs. Previous entries are
	 * dropped first.
	 */
	public final void read(DataInputStream input) throws IOException {
		synchronized (entries) {
			entries.removeAllElements();
			lastKey = 0;
			lastValue = 0;
			int count = input.readInt();
			for (int i = 0; i < count; ++i) {
				entries.addElement(new Long(input.readLong()));
			}
		}
	}

}
