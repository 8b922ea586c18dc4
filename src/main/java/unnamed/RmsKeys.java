package unnamed;

/**
 * Slot numbers in the keyed record store (RecordStore2, 300 slots) for the values that screens and
 * the network layer keep between runs. Slots 200-202 and 260-287 belong to BuddyListManager, 30-36
 * to RecordIds and 40-45 to Settings.
 */
public final class RmsKeys {
    /** Chosen colour theme. */
    public static final int themeKey = 10;
    /** Key press counters of the main screen. */
    public static final int downCountKey = 11;
    public static final int upCountKey = 12;
    public static final int key0CountKey = 13;
    public static final int key1CountKey = 14;
    public static final int key4CountKey = 15;
    public static final int key7CountKey = 16;
    public static final int key9CountKey = 17;
    public static final int starCountKey = 18;
    public static final int hashCountKey = 19;

    /** Network state: online flag, secure (proxy) mode, the Q-Auth value and the timing values. */
    public static final int ONLINE = 20;
    public static final int SECURE = 21;
    public static final int QAUTH = 22;
    public static final int SESSION_TIME = 23;
    public static final int RETRY_INTERVAL = 24;

    /**
     * The remembered download directory. Text slot: typed short so that StreamUtil.readRecord and
     * writeRecord use their char[] forms.
     */
    public static final short x = 25;

    /** Game state record and its key record. */
    public static final int statsRecordId = 26;
    public static final int keyRecordId = 27;

    /** The mobile token's record (MbTokenSession): seed, serial, clock offset, bound accounts. */
    public static final int tokenRecordKey = 295;

    private RmsKeys() {
    }
}
