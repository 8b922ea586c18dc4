package unnamed;

/**
 * Group information (command 109 sub-command 4): startTime the group id, endTime its key, kind,
 * title (name), height the member sub-ids, duration a version, timestamps the member uins.
 */
public final class RecentRecord extends BaseItem4 {
    public long startTime;
    public long endTime;
    public byte kind;
    public String title = "";
    public long[] height;
    public long duration;
    public long[] timestamps;
}
