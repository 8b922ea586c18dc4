package unnamed;

/**
 * Reply to the contact poll (command 106): for code 3, one contact's id, name and level.
 */
public class SelectionEvent extends Event {
    public byte code;
    public long id;
    public String name = "";
    public short level;
}
