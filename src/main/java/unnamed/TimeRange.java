package unnamed;

/**
 * Group join approval (notice type 36): startTime is the group id, endTime the uin who approved.
 */
public final class TimeRange {
    public long startTime;
    public long endTime;
}
