package unnamed;

/**
 * Reply to a change of the own status or nickname (command 106) as the chat controller reads it:
 * kind 1 is a status change (code 0 = now online), kind 3 a nickname change with the account's
 * ids, values and names. As a SelectionEvent it also carries one contact's id, name and level.
 */
public final class StatusChangeEvent extends SelectionEvent {
    public byte kind;
    public long[] ids;
    public long[] values;
    public String[] names;
}
