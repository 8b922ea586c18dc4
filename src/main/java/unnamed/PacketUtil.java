package unnamed;

/**
 * Big-endian writes into byte arrays for the group-picture upload packets.
 */
public final class PacketUtil {
    private PacketUtil() {
    }

    /** Writes the low 16 bits of value at offset. */
    public static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /** Writes the low 32 bits of value at offset (4 bytes). */
    public static void putUInt32(byte[] data, int offset, long value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    /** Copies the first length bytes of src to data at offset. */
    public static void putBytes(byte[] data, int offset, byte[] src, int length) {
        System.arraycopy(src, 0, data, offset, length);
    }
}
