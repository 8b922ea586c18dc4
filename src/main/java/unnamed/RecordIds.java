package unnamed;

/**
 * Slot numbers in the keyed record store (RecordStore2) of the traffic statistics: the stored
 * baselines of the statistics screen and the byte totals of the socket connection.
 */
public final class RecordIds {
    /** Marks that the baselines below were stored. */
    public static final int startMillis = 30;
    public static final int endMillis = 31;
    public static final int startTicks = 32;
    public static final int endTicks = 33;
    public static final int total = 34;
    /** Bytes received and sent over the socket in earlier runs. */
    public static final int inBytes = 35;
    public static final int outBytes = 36;

    private RecordIds() {
    }
}
