package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Typed access to the slots of the keyed record store (RecordStore2): ints, longs, flags, texts
 * and raw bytes under RmsKeys slot numbers, plus the string format of Persistable records.
 */
public final class StreamUtil {
    private StreamUtil() {
    }

    public static int readInt(int key) {
        return RecordStore2.readInt(key);
    }

    public static void writeInt(int key, int value) {
        RecordStore2.writeInt(key, value);
    }

    public static long readLong(int key) {
        return RecordStore2.readLong(key);
    }

    public static void writeLong(int key, long value) {
        RecordStore2.writeLong(key, value);
    }

    public static boolean readBoolean(int key) {
        return RecordStore2.readBoolean(key);
    }

    public static void writeBoolean(int key, boolean value) {
        RecordStore2.writeBoolean(key, value);
    }

    /** The text stored under key as characters, or null when the slot is empty. */
    public static char[] readChars(int key) {
        byte[] data = RecordStore2.read(key);
        if (data == null) {
            return null;
        }
        return ByteUtil.decode(data, 0, data.length).toCharArray();
    }

    /** Stores the characters as UTF-8 text; null empties the slot. */
    public static void writeChars(int key, char[] chars) {
        RecordStore2.write(key, chars == null ? null : ByteUtil.toBytes(new String(chars)));
    }

    /** The bytes stored under key, or null when the slot is empty. */
    public static byte[] readRecord(int key) {
        return RecordStore2.read(key);
    }

    public static void writeRecord(int key, byte[] data) {
        RecordStore2.write(key, data);
    }

    /** Text slots (RmsKeys.x) are short-typed keys and hold characters. */
    public static char[] readRecord(short key) {
        return readChars(key);
    }

    public static void writeRecord(short key, char[] chars) {
        writeChars(key, chars);
    }

    public static byte[] readBytes(int key) {
        return RecordStore2.read(key);
    }

    public static void writeBytes(int key, byte[] data) {
        RecordStore2.write(key, data);
    }

    /** Empties the slot key. */
    public static void delete(int key) {
        RecordStore2.delete(key);
    }

    /** The UTF-8 bytes of a text, as stored in records. */
    public static byte[] toBytes(String text) {
        return ByteUtil.toBytes(text);
    }

    public static void writeString(String value, DataOutputStream out) throws IOException {
        RecordStore2.writeString(value, out);
    }

    public static String readString(DataInputStream in) throws IOException {
        return RecordStore2.readString(in);
    }
}
