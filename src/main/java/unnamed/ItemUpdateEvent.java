package unnamed;

/**
 * Reply to a record subscription (command 90): the record (itemId) and, for code 2, its entries as
 * parallel id, value and name arrays. As a SyncResultEvent, kind repeats code, uin repeats itemId
 * and slot carries the face slot of a profile switch.
 */
public final class ItemUpdateEvent extends SyncResultEvent {
    public long itemId;
    public byte code;
    public long[] entryIds;
    public long[] entryValues;
    public String[] names;
}
