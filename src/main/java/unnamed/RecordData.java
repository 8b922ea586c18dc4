/*
 * A TimestampEvent carrying a count, a byte value, two byte arrays and two arrays of timestamps as
 * public fields.
 */
package unnamed;

public final class RecordData extends TimestampEvent {
    public short uCount;
    public byte bData1;
    public byte[] data;
    public byte[] data2;
    public long[] dwTimeStamps;
    public long[] dwTimeStamp2s;
}
