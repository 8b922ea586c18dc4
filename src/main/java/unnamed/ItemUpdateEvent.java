package unnamed;

/**
 * Reply to a record subscription (command 90): the record (itemId) and, for code 2, its entries as
 * parallel id, value and name arrays.
 */
public final class ItemUpdateEvent extends Event {
    public long itemId;
    public byte code;
    public long[] entryIds;
    public long[] entryValues;
    public String[] names;
}
