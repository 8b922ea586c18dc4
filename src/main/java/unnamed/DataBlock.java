package unnamed;

/**
 * length is a signed short, so values over 32767 read as negative.
 */
public final class DataBlock extends PacketFrame {
    public short length;
    public byte[] signature;
    public byte[] payload;
    /** Configuration URL texts sent with the block: AppConfig text ids and their texts. */
    public int[] textIds;
    public String[] texts;
    /** Entries of the numbered configuration slots (AppConfig.addEntry): slot, title, URL, value. */
    public int[] entrySlots;
    public String[] entryTitles;
    public String[] entryUrls;
    public long[] entryValues;
}
