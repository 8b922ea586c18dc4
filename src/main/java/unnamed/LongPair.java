/*
 * Pair of longs stored as sixteen bytes: write emits first then second with writeLong, and read
 * must take them back in that same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LongPair implements Persistable {
	public long first;
	public long second;

	public final void write(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeLong(this.first);
		dataOutputStream.writeLong(this.second);
	}

	public final void read(DataInputStream dataInputStream) throws IOException {
		this.first = dataInputStream.readLong();
		this.second = dataInputStream.readLong();
	}
}
