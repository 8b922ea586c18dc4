/*
 * Extends PacketFrame with public array, blob and scalar fields and no methods; the code that
 * fills or reads it decides their meaning and lengths.
 */
package unnamed;

/**
 * Record holding a set of parallel array fields.
 */
public final class ArrayRecord extends PacketFrame {

    public short[] shorts4;

    public short[] shorts;

    public short[] shorts2;

    public short[] shorts3;

    public byte[][] blobTable;

    public long[] offsets;

    public byte[] blob2;

    public byte[] blob;

    public byte tag;

    public long[] values;

    public long[] ids;

    public short version2;

}
