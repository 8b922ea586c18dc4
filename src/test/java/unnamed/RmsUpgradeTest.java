package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RmsUpgradeTest {
    private static int records(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void put(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(new byte[] {1}, 0, 1);
        rs.closeRecordStore();
    }

    /** Stores the version string as an older build would have left it. */
    private static void storedVersion(String version) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("qq_rms_ver", true);
        rs.setRecord(2, version.getBytes(), 0, version.length());
        rs.closeRecordStore();
    }

    private static String version() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("qq_rms_ver", true);
        try {
            return rs.getRecord(1)[0] + " " + new String(rs.getRecord(2));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** MainMIDlet.startApp: a patch change resets the config, a minor change the data, a major one all. */
    @Test
    public void versionMismatchWipesTheStoresOfThatLevel() throws Exception {
        Host.start();
        RmsStorage.reset(); // the stores are closed as at program start
        RmsStorage.upgradeStores();
        assertEquals("0 21.0.1", version());
        put("qq_rms_config");
        put("qq_rms_history");
        int config = records("qq_rms_config");
        int history = records("qq_rms_history");

        RmsStorage.upgradeStores();
        assertEquals("same version keeps the stores", config, records("qq_rms_config"));

        storedVersion("21.0.0");
        RmsStorage.upgradeStores();
        assertEquals(0, records("qq_rms_config"));
        assertEquals(history, records("qq_rms_history"));
        assertEquals("0 21.0.1", version());

        put("qq_rms_config");
        storedVersion("21.1.1");
        RmsStorage.upgradeStores();
        assertEquals(1, records("qq_rms_config"));
        assertEquals(0, records("qq_rms_history"));

        put("upgrade_probe");
        storedVersion("20.0.1");
        RmsStorage.upgradeStores();
        assertEquals(0, records("upgrade_probe"));
        assertEquals(0, records("qq_rms_config"));
        assertEquals("0 21.0.1", version());
    }
}
