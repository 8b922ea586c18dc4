package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The keyed record store ("qq_rms"): values are kept under small slot numbers instead of record
 * ids. Record 1 of the store is an index of two bytes per slot holding the record id of that slot
 * (0 when the slot is empty), the same layout RmsStorage uses for its indexed stores. The store is
 * opened on first use and stays open until close. Also holds the string format used inside
 * Persistable records.
 */
public final class RecordStore2 {
    /** Store and slot count used when the store is opened on demand. */
    private static final String DEFAULT_NAME = "qq_rms";
    private static final int DEFAULT_SLOTS = 300;

    private static String storeName = DEFAULT_NAME;
    private static int slotCount = DEFAULT_SLOTS;
    private static RecordStore store;
    private static byte[] index;
    private static Settings cache;

    private RecordStore2() {
    }

    /**
     * Opens the store with room for slots keys and makes settings its in-memory copy. An index of
     * the wrong size means the layout changed: the store is then deleted and rebuilt empty.
     */
    public static synchronized void open(String name, int slots, Settings settings) throws RecordStoreException {
        close();
        storeName = name;
        slotCount = slots;
        cache = settings != null ? settings : new Settings();
        cache.clear();
        RecordStore rs = RecordStore.openRecordStore(name, true);
        byte[] idx;
        try {
            if (rs.getNumRecords() == 0) {
                idx = new byte[slots << 1];
                rs.addRecord(idx, 0, idx.length);
            } else {
                idx = rs.getRecord(1);
                if (idx == null || idx.length != slots << 1) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    rs = RecordStore.openRecordStore(name, true);
                    idx = new byte[slots << 1];
                    rs.addRecord(idx, 0, idx.length);
                }
            }
        } catch (RecordStoreException e) {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            throw e;
        }
        store = rs;
        index = idx;
    }

    /** Closes the store; the next access opens it again. */
    public static synchronized void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
        store = null;
        index = null;
        if (cache != null) {
            cache.clear();
        }
    }

    private static boolean ensureOpen() {
        if (store != null) {
            return true;
        }
        try {
            open(storeName, slotCount, cache);
            return true;
        } catch (Throwable t) {
            store = null;
            index = null;
            return false;
        }
    }

    private static int recordIdOf(int key) {
        if (index == null || key < 0 || (key << 1) + 1 >= index.length) {
            return 0;
        }
        return ((index[key << 1] & 0xff) << 8) | (index[(key << 1) + 1] & 0xff);
    }

    private static void setRecordId(int key, int recordId) throws RecordStoreException {
        index[key << 1] = (byte) (recordId >> 8);
        index[(key << 1) + 1] = (byte) recordId;
        store.setRecord(1, index, 0, index.length);
    }

    /** The bytes stored under key, or null when the slot is empty or cannot be read. */
    public static synchronized byte[] read(int key) {
        if (cache != null && cache.contains(key)) {
            byte[] cached = cache.get(key);
            return cached == null || cached.length == 0 ? null : cached;
        }
        if (!ensureOpen() || key < 0 || key >= slotCount) {
            return null;
        }
        byte[] data = null;
        int recordId = recordIdOf(key);
        if (recordId > 0) {
            try {
                data = store.getRecord(recordId);
            } catch (RecordStoreException e) {
                data = null;
            }
        }
        cache.put(key, data);
        return data == null || data.length == 0 ? null : data;
    }

    /**
     * Stores data under key, replacing what was there. Null or empty data empties the slot. Keys
     * outside the store's slot range are ignored.
     */
    public static synchronized void write(int key, byte[] data) {
        if (data == null || data.length == 0) {
            delete(key);
            return;
        }
        if (!ensureOpen() || key < 0 || key >= slotCount) {
            return;
        }
        try {
            int recordId = recordIdOf(key);
            if (recordId > 0) {
                try {
                    store.setRecord(recordId, data, 0, data.length);
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    recordId = 0;
                }
            }
            if (recordId <= 0) {
                recordId = store.addRecord(data, 0, data.length);
                setRecordId(key, recordId);
            }
            cache.put(key, data);
        } catch (RecordStoreException e) {
            cache.clear();
            RmsStorage.writeVersion(-3);
        }
    }

    /** Empties the slot key. */
    public static synchronized void delete(int key) {
        if (!ensureOpen() || key < 0 || key >= slotCount) {
            return;
        }
        int recordId = recordIdOf(key);
        try {
            if (recordId > 0) {
                setRecordId(key, 0);
                store.deleteRecord(recordId);
            }
        } catch (RecordStoreException e) {
        }
        cache.put(key, null);
    }

    public static boolean isPresent(int key) {
        return read(key) != null;
    }

    /** The long stored under key, or 0 when there is none. */
    public static long readLong(int key) {
        byte[] data = read(key);
        if (data == null || data.length < 8) {
            return 0L;
        }
        return ByteUtil.readLong(data, 0);
    }

    public static void writeLong(int key, long value) {
        byte[] data = new byte[8];
        ByteUtil.putLong(data, 0, value);
        write(key, data);
    }

    /** The flag stored under key, false when there is none. */
    public static boolean readBoolean(int key) {
        byte[] data = read(key);
        return data != null && data[0] != 0;
    }

    public static void writeBoolean(int key, boolean value) {
        write(key, new byte[] { (byte) (value ? 1 : 0) });
    }

    /** The int stored under key, or 0 when there is none. */
    public static int readInt(int key) {
        byte[] data = read(key);
        if (data == null || data.length < 4) {
            return 0;
        }
        return ByteUtil.readInt(data, 0);
    }

    public static void writeInt(int key, int value) {
        byte[] data = new byte[4];
        ByteUtil.writeInt(data, 0, value);
        write(key, data);
    }

    /**
     * Writes a string that may be null: a presence byte, then the string as modified UTF-8.
     */
    public static void writeString(String value, DataOutputStream out) throws IOException {
        if (value == null) {
            out.writeBoolean(false);
        } else {
            out.writeBoolean(true);
            out.writeUTF(value);
        }
    }

    /** Reads a string written by writeString; null comes back as null. */
    public static String readString(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        return in.readUTF();
    }

    /** The UTF-8 text in length bytes of data from offset. */
    public static String decode(byte[] data, int offset, int length) {
        return ByteUtil.decode(data, offset, length);
    }
}
