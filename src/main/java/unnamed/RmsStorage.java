/*
 * Persists application data in MIDP record stores by serialising Persistable objects through Data
 * streams into records. A version store holds a status byte and a version string; upgradeStores
 * compares it with the built-in version, deletes the stale stores and recreates them, stepping the
 * status through negative values so an interrupted upgrade is repeated on the next start. Indexed
 * stores are opened once and cached until reset, while the global store holds three numbered slots
 * plus one global record and is opened and closed on each call. Most failures are swallowed; store
 * errors write a negative status so the next upgradeStores deletes the affected stores.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStorage {
    /**
     * Cache of opened indexed stores by name; each value is a two-element array holding the index
     * record bytes and the open RecordStore, kept open until closeAllStores.
     */
    private static Hashtable openStores = new Hashtable(5);

    private RmsStorage() {
    }

    /**
     * If write throws an IOException, data stays null and nothing is passed to RecordStore2, so
     * any record already under recordId is left alone.
     */
    public static void save(Persistable target, int recordId) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            target.write(new DataOutputStream(stream));
            stream.flush();
            data = stream.toByteArray();
        } catch (IOException ex) {

        } finally {
            try {
                stream.close();
            } catch (IOException ex1) {

            }
        }
        if (data != null) {
            RecordStore2.write(recordId, data);
        }
    }

    /**
     * A null or empty record leaves target untouched; an IOException during read is ignored, so
     * target may end up partly filled.
     */
    public static void load(Persistable target, int recordId) {
        byte[] data = RecordStore2.read(recordId);
        if (data != null && data.length > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                target.read(stream);
            } catch (IOException ex) {

            } finally {
                try {
                    stream.close();
                } catch (IOException ex1) {

                }
            }
        }
    }

    // 0: stores are current; -1: wipe every store; -2: config is outdated; -3: data stores are outdated.
    // A negative status byte marks an upgrade that did not finish.
    private static int getVersionState() {
        int state = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("qq_rms_ver", true);
            int numRecords = store.getNumRecords();
            // Only exactly two records (status and version) count as valid; a store created just
            // now has zero records, so a first run also yields -1 and wipes every store.
            if (numRecords != 2) {
                state = -1;
            } else {
                byte[] statusBytes = store.getRecord(1);
                // A negative status is returned as it stands, so an upgrade that stopped midway is
                // repeated from the step it had reached.
                if (statusBytes[0] < 0) {
                    state = statusBytes[0];
                } else {
                    String storedVersion = new String(store.getRecord(2));
                    String currentVersion = "21.0.1";
                    int[] stored = parseVersion(storedVersion);
                    int[] current = parseVersion(currentVersion);
                    // Example: stored 21.0.0 against 21.0.1 differs only in the third part and
                    // yields -2; 21.1.1 yields -3; 20.0.1 or an unparsable version yields -1;
                    // equal versions leave 0.
                    if (stored != null && stored.length == 3) {
                        if (current == null || current.length != 3) {
                            state = -1;
                        } else if (stored[0] != current[0]) {
                            state = -1;
                        } else if (stored[1] != current[1]) {
                            state = -3;
                        } else if (stored[2] != current[2]) {
                            state = -2;
                        }
                    } else {
                        state = -1;
                    }
                }
            }
        } catch (Throwable t) {
            // Any error while reading the version store is treated as corruption and forces a full
            // wipe.
            state = -1;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }
            }
        }
        return state;
    }

    public static void upgradeStores() {
        // State 0 deletes nothing, but the recreation steps below run in every case.
        switch (getVersionState()) {
            case -3:
                deleteStore("qq_rms");
                deleteStore("qq_rms_buddys");
                deleteStore("qq_rms_history");
                break;
            case -2:
                deleteStore("qq_rms_config");
                break;
            case -1:
                // listRecordStores returns null when the suite has no stores; the list includes
                // the version store, which writeVersion recreates below.
                String[] storeNames = RecordStore.listRecordStores();
                if (storeNames != null && storeNames.length != 0) {
                    for (int i = 0; i < storeNames.length; i++) {
                        deleteStore(storeNames[i]);
                    }
                }
                break;
            default:
                break;
        }
        // Each status is written before the stores it covers are created: -1 before the global
        // store, -3 before qq_rms and the buddy and history stores, -2 before the config store. If
        // the device stops midway, getVersionState returns that status next time and the matching
        // stores are deleted and recreated again.
        try {
            writeVersion(-1);
            RecordStore store = RecordStore.openRecordStore("qq_rms_global", true);
            store.closeRecordStore();
            writeVersion(-3);
            // qq_rms is created through RecordStore2 rather than directly, then closed at once so
            // no handle stays open.
            RecordStore2.open("qq_rms", 300, new Settings());
            RecordStore2.close();
            store = RecordStore.openRecordStore("qq_rms_buddys", true);
            store.closeRecordStore();
            store = RecordStore.openRecordStore("qq_rms_history", true);
            store.closeRecordStore();
            writeVersion(-2);
            store = RecordStore.openRecordStore("qq_rms_config", true);
            store.closeRecordStore();
            // Reached only when every step succeeded; an exception above is swallowed and leaves
            // the last negative status in place for the next start.
            writeVersion(0);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } catch (Throwable t) {

        }
    }

    /**
     * Ignores every error, including a store that does not exist or is still open, so deleting an
     * absent store is harmless.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {

        }
    }

    /**
     * Stores statusCode as the single byte of record 1 and the built-in version as record 2 of the
     * version store; errors are swallowed, so a failed call leaves the previous status.
     */
    public static void writeVersion(int statusCode) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("qq_rms_ver", true);
            int numRecords = store.getNumRecords();
            // The two records are added on first use; a store holding exactly one record would end
            // up with three, which getVersionState reads as a full wipe.
            if (numRecords < 2) {
                store.addRecord(new byte[1], 0, 1);
                store.addRecord(new byte[1], 0, 1);
            }
            byte[] statusBytes = new byte[1];
            statusBytes[0] = (byte) statusCode;
            store.setRecord(1, statusBytes, 0, statusBytes.length);
            String version = "21.0.1";
            byte[] versionBytes = version.getBytes();
            store.setRecord(2, versionBytes, 0, versionBytes.length);
        } catch (Throwable t) {

        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Returns the cached index-and-store pair for name, opening the store on first use; once
     * cached, later calls return the same pair whatever x they pass. Record 1 is an index of x <<
     * 1 bytes, for example 600 bytes when x is 300. A new store gets a zeroed index, and an index
     * whose length does not match x makes the store be deleted and recreated empty. On a store
     * error the store is closed, the exception is rethrown and nothing is cached.
     */
    private static synchronized Object[] openStore(String name, int x) throws RecordStoreException {
        if (!openStores.containsKey(name)) {
            Object[] entry = new Object[2];
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] indexData = null;
            try {
                int recordCount = store.getNumRecords();
                if (recordCount == 0) {
                    indexData = new byte[x << 1];
                    store.addRecord(indexData, 0, indexData.length);
                } else {
                    indexData = store.getRecord(1);
                    if (indexData.length != x << 1) {
                        store.closeRecordStore();
                        RecordStore.deleteRecordStore(name);
                        store = RecordStore.openRecordStore(name, true);
                        indexData = new byte[x << 1];
                        store.addRecord(indexData, 0, indexData.length);
                    }
                }
            } catch (RecordStoreException e) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
                throw e;
            }
            entry[0] = indexData;
            entry[1] = store;
            openStores.put(name, entry);
        }
        return (Object[]) openStores.get(name);
    }

    /**
     * Returns the new record id. A RecordStoreException returns -1 and writes status -3, so the
     * next upgradeStores deletes the data stores; any other error, such as null data, returns -2.
     */
    public static synchronized int addRecord(byte[] data, String name, int x) {
        int result = 0;
        try {
            Object[] entry = openStore(name, x);
            RecordStore store = (RecordStore) entry[1];
            result = store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            writeVersion(-3);
            result = -1;
            e.printStackTrace();
        } catch (Throwable t) {
            result = -2;
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 on success, -1 for a negative id or a store error, and -2 for other errors. An id
     * that does not exist raises InvalidRecordIDException, a RecordStoreException, so it also
     * writes status -3.
     */
    public static synchronized int deleteRecord(int recordId, String name, int x) {
        int result = 0;
        if (recordId < 0) {
            return -1;
        }
        try {
            Object[] entry = openStore(name, x);
            RecordStore store = (RecordStore) entry[1];
            store.deleteRecord(recordId);
        } catch (RecordStoreException e) {
            writeVersion(-3);
            result = -1;
            e.printStackTrace();
        } catch (Throwable t) {
            result = -2;
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null for a negative id, any error or an empty record, so callers cannot tell an
     * empty record from a failure; store errors, an unknown id included, write status -3.
     */
    public static synchronized byte[] readRecord(String name, int recordId, int x) {
        byte[] data = null;
        if (recordId < 0) {
            return null;
        }
        try {
            Object[] entry = openStore(name, x);
            RecordStore store = (RecordStore) entry[1];
            data = store.getRecord(recordId);
        } catch (RecordStoreException e) {
            writeVersion(-3);
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return (data != null && data.length != 0) ? data : null;
    }

    /**
     * The entry is removed in the loop's update step, after the close attempt, so it is dropped
     * from the cache even when closing fails.
     */
    private static synchronized void closeAllStores() {
        String key;
        for (Enumeration keys = openStores.keys(); keys.hasMoreElements();
             openStores.remove(key)) {
            key = (String) keys.nextElement();
            try {
                RecordStore store = (RecordStore) ((Object[]) openStores.get(key))[1];
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every cached indexed store, then RecordStore2's store; the next openStore reopens and
     * rereads the index.
     */
    public static synchronized void reset() {
        closeAllStores();
        RecordStore2.close();
    }

    /**
     * Splits on dots and parses each part, for example "21.0.1" gives {21, 0, 1}. Null or empty
     * input returns null, and an empty or non-numeric part, as in "1..2" or ".5", makes parseInt
     * throw, which also returns null.
     */
    private static int[] parseVersion(String version) {
        if (version == null || version.length() <= 0) {
            return null;
        }
        Vector parts = new Vector();
        try {
            int start = 0;
            boolean done = false;
            do {
                int end = version.indexOf('.', start);
                if (end > 0) {
                    parts.addElement(version.substring(start, end));
                } else {
                    parts.addElement(version.substring(start));
                    done = end < 0;
                }
                start = end + 1;
            } while (!done);
            int[] result = new int[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                result[i] = Integer.parseInt((String) parts.elementAt(i));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Slots 0 to 2 map to records 1 to 3 of the global store and other slot numbers are ignored; a
     * store error writes status -1, so the next upgradeStores wipes every store.
     */
    public static synchronized void saveRecord(Persistable target, int slot) {
        if (slot < 0 || slot > 2) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            target.write(new DataOutputStream(stream));
            stream.flush();
            data = stream.toByteArray();
        } catch (IOException ex) {

        } finally {
            try {
                stream.close();
            } catch (IOException ex1) {

            }
        }
        if (data != null) {
            RecordStore store = null;
            try {
                store = openGlobalStore();
                store.setRecord(slot + 1, data, 0, data.length);
            } catch (RecordStoreException ex2) {
                writeVersion(-1);
                ex2.printStackTrace();
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException ex3) {

                    }
                }
            }
        }
    }

    /**
     * Works like saveRecord but stores into record 4. A store error marks the version for a full
     * wipe.
     */
    public static synchronized void saveGlobal(Persistable target) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] data = null;
        try {
            target.write(new DataOutputStream(stream));
            stream.flush();
            data = stream.toByteArray();
        } catch (IOException ex) {

        } finally {
            try {
                stream.close();
            } catch (IOException ex1) {

            }
        }
        if (data != null) {
            RecordStore store = null;
            try {
                store = openGlobalStore();
                store.setRecord(4, data, 0, data.length);
            } catch (RecordStoreException ex2) {
                writeVersion(-1);
                ex2.printStackTrace();
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException ex3) {

                    }
                }
            }
        }
    }

    /**
     * Reads slot 0 to 2 (record 1 to 3) into target; an out-of-range slot, a store error or an
     * empty record leaves target untouched. The store is closed before deserialising.
     */
    public static synchronized void loadRecord(Persistable target, int slot) {
        if (slot < 0 || slot > 2) {
            return;
        }
        RecordStore store = null;
        byte[] data = null;
        try {
            store = openGlobalStore();
            data = store.getRecord(slot + 1);
        } catch (RecordStoreException ex1) {
            writeVersion(-1);
            ex1.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex2) {

                }
            }
        }
        if (data != null && data.length > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                target.read(stream);
            } catch (IOException ex) {

            } finally {
                try {
                    stream.close();
                } catch (IOException ex3) {

                }
            }
        }
    }

    /**
     * Same as loadRecord, but for record 4, the global record.
     */
    public static synchronized void loadGlobal(Persistable target) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = openGlobalStore();
            data = store.getRecord(4);
        } catch (RecordStoreException ex1) {
            writeVersion(-1);
            ex1.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex2) {

                }
            }
        }
        if (data != null && data.length > 0) {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                target.read(stream);
            } catch (IOException ex) {

            } finally {
                try {
                    stream.close();
                } catch (IOException ex3) {

                }
            }
        }
    }

    // Records 1-3 hold the slots, record 4 the global data.
    private static synchronized RecordStore openGlobalStore() throws RecordStoreException {
        // The caller must close the returned store; if adding the placeholder records fails, the
        // store is closed here and the exception rethrown.
        RecordStore store = RecordStore.openRecordStore("qq_rms_global", true);
        int recordCount = store.getNumRecords();
        // Exactly four records means the layout is intact; any other non-zero count, such as 2
        // after an interrupted setup, deletes and recreates the store, losing all slot data.
        if (recordCount == 4) {
            return store;
        }
        if (recordCount > 0) {
            store.closeRecordStore();
            RecordStore.deleteRecordStore("qq_rms_global");
            store = RecordStore.openRecordStore("qq_rms_global", true);
        }
        try {
            // Adds four empty placeholders so later calls can overwrite them with setRecord by id;
            // a new store numbers its first record 1.
            for (int i = 0; i < 4; i++) {
                store.addRecord(new byte[0], 0, 0);
            }
        } catch (RecordStoreException e) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            throw e;
        }
        return store;
    }
}
