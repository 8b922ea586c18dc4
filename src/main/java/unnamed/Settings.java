package unnamed;

import java.util.Hashtable;

/**
 * Key settings and preference slots. The static part gives the device's soft key codes and which
 * packet encoder the socket session uses. An instance is the in-memory copy of a keyed record store
 * that RecordStore2.open is given: it keeps the bytes of each slot already read or written, so
 * repeated reads do not touch the record store.
 */
public final class Settings {
    /** True to encode login and string packets with the primary encoder, false for the alternative one. */
    public static boolean usePrimaryCodec = true;

    /** Slot bytes by slot number (Integer to byte[]). */
    private final Hashtable values = new Hashtable();

    public Settings() {
    }

    public static int getLeftSoftKey() {
        return PlatformInfo.getLeftSoftKey();
    }

    public static int getRightSoftKey() {
        return PlatformInfo.getRightSoftKey();
    }

    public static int getClearKey() {
        return PlatformInfo.getClearKey();
    }

    /** The key that dismisses a dialog: the right soft key. */
    public static int getCancelKey() {
        return PlatformInfo.getRightSoftKey();
    }

    /** The key that accepts a dialog: the left soft key. */
    public static int getConfirmKey() {
        return PlatformInfo.getLeftSoftKey();
    }

    /** The cached bytes of a slot, or null when the slot has not been read or written yet. */
    synchronized byte[] get(int key) {
        return (byte[]) values.get(new Integer(key));
    }

    synchronized boolean contains(int key) {
        return values.containsKey(new Integer(key));
    }

    /** Remembers the bytes of a slot; null remembers that the slot is empty. */
    synchronized void put(int key, byte[] data) {
        values.put(new Integer(key), data == null ? new byte[0] : data);
    }

    synchronized void clear() {
        values.clear();
    }
}
