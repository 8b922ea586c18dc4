package unnamed;

/**
 * An add-contact result or request (command 149): type (40-44, 186-191), the other user's uin, a
 * text and a second text value.
 */
public final class ContactEvent extends Event {
    public int type;
    public long uin;
    public String text = "";
    public String value = "";
}
