/*
 * Keeps 16 parallel slots, each with a key, count, priority and valid value, plus a stamp and a
 * dirty flag, and persists them through the Persistable write and read pair. reset puts every slot
 * in its empty state, sortByPriority reorders the slot contents in place, and write sorts before
 * it saves.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class SlotTable implements Persistable {

	long stamp;

	int[] priorities = new int[16];

	int[] valid = new int[16];

	String[] keys = new String[16];

	int[] counts = new int[16];

	public boolean dirty = false;
	
	/**
	 * The manager argument is not stored.
	 */
	public SlotTable(BuddyListManager manager) {
		reset();
	}

	public final void reset() {
		this.stamp = 0L;
		for (int i = 0; i < 16; i++) {
			this.keys[i] = "";
			this.counts[i] = 0;
			// -1 in valid marks an empty slot, because only values above 0 count in
			// sortByPriority.
			this.priorities[i] = -1;
			this.valid[i] = -1;
		}
		dirty = false;
	}

	/**
	 * Only slots 1 to 15 with valid above 0 take part, so slot 0 never moves. This is a bubble
	 * sort that swaps slot contents so lower priorities land in lower slot positions: valid slots
	 * 2 and 5 with priorities 9 and 3 end with slot 2 holding 3 and slot 5 holding 9.
	 */
	public final void sortByPriority() {
		int i = 0;
		int[] sortedIndexes = new int[16];
		for (int i2 = 1; i2 < 16; i2++) {
			if (this.valid[i2] > 0) {
				sortedIndexes[i] = i2;
				i++;
			}
		}
		for (int pass = 0; pass < i; pass++) {
			for (int j = i - 1; j > pass; j--) {
				if (this.priorities[sortedIndexes[j]] < this.priorities[sortedIndexes[j - 1]]) {
					int temp = sortedIndexes[j];
					int prev = sortedIndexes[j - 1];
					String tempKey = this.keys[temp];
					int tempPriority = this.priorities[temp];
					int tempCount = this.counts[temp];
					int tempValid = this.valid[temp];
					this.keys[temp] = this.keys[prev];
					this.priorities[temp] = this.priorities[prev];
					this.counts[temp] = this.counts[prev];
					this.valid[temp] = this.valid[prev];
					this.keys[prev] = tempKey;
					this.priorities[prev] = tempPriority;
					this.counts[prev] = tempCount;
					this.valid[prev] = tempValid;
				}
			}
		}
	}

	/**
	 * Sorts before writing. The layout is the stamp, then 16 records of key, count, priority and
	 * valid, then dirty, and read reads it in the same order.
	 */
	public final void write(DataOutputStream stream) throws IOException {
		stream.writeLong(this.stamp);
		sortByPriority();
		for (int i = 0; i < 16; i++) {
			StreamUtil.writeString(this.keys[i], stream);
			stream.writeInt(this.counts[i]);
			stream.writeInt(this.priorities[i]);
			stream.writeInt(this.valid[i]);
		}
		stream.writeBoolean(this.dirty);
	}

	/**
	 * Must read fields in write's order; a stream that ends early throws from the DataInputStream
	 * reads.
	 */
	public final void read(DataInputStream stream) throws IOException {
		this.stamp = stream.readLong();
		for (int i = 0; i < 16; i++) {
			this.keys[i] = StreamUtil.readString(stream);
			this.counts[i] = stream.readInt();
			this.priorities[i] = stream.readInt();
			this.valid[i] = stream.readInt();
		}
		this.dirty = stream.readBoolean();
	}

}
