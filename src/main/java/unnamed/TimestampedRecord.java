package unnamed;

/**
 * Record with a short code and a long timestamp.
 */
public final class TimestampedRecord extends PacketFrame {
    /**
     * These are plain fields with no checks; they hold zero until assigned.
     */
    public short code5;

    public long timestamp5;

}
