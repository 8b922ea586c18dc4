package unnamed;

/**
 * Reply with one time per contact (command 131): ids and timestamps are parallel arrays.
 */
public class TimestampEvent extends Event {
    public long[] ids;
    public long[] timestamps;
}
