package unnamed;

/**
 * A link (a / anchor) or a select option: the target of the link, or the option's value.
 */
public class AnchorNode extends Node {
    /** Link target for links; for options, the option's onpick target. */
    public String href;
    /** Option value. */
    public String value;
    /** POST form fields of a WML go task (name, value pairs), or null for a GET. */
    public String[] postFields;
    public boolean post;

    public AnchorNode(int type) {
        super(type);
    }
}
