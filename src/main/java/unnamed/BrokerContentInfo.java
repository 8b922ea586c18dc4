/*
 * Serializes a JCE struct by numeric tag and reads it back in the same tag order. On read, tags 0
 * to 6 are required, while count (tag 7) and mode (tag 9) are optional. Numeric fields are read as
 * long and narrowed by cast, so out-of-range values wrap.
 */
package unnamed;

import java.io.IOException;

public final class BrokerContentInfo extends JceStruct {
    private short resultCode;
    private byte flag;
    public byte level;
    private short seq;
    public String url;
    public String name;
    public int size;
    public short count;
    private byte mode;

    public final String getClassName() {
        return "MTT.BrokerContentInfo";
    }

    public final void writeTo(JceOutputStream streamOut) throws IOException {
        streamOut.write(this.resultCode, 0);
        streamOut.write(this.flag, 1);
        streamOut.write(this.level, 2);
        streamOut.write(this.seq, 3);
        streamOut.write(this.url, 4);
        streamOut.write(this.name, 5);
        streamOut.write(this.size, 6);
        streamOut.write(this.count, 7);
        // mode is written under tag 9, and no field uses tag 8, so readFrom must use the same
        // numbers.
        streamOut.write(this.mode, 9);
    }

    public final void readFrom(JceInputStream streamIn) throws IOException {
        this.resultCode = (short) streamIn.readLong(0, true);
        this.flag = (byte) streamIn.readLong(1, true);
        this.level = (byte) streamIn.readLong(2, true);
        this.seq = (short) streamIn.readLong(3, true);
        this.url = streamIn.readString(4, true);
        this.name = streamIn.readString(5, true);
        this.size = (int) streamIn.readLong(6, true);
        this.count = (short) streamIn.readLong(7, false);
        this.mode = (byte) streamIn.readLong(9, false);
    }
}
