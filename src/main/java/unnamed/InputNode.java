package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A text input field of a form.
 */
public class InputNode extends Node {
    public String name;
    public String value;
    /** The type attribute: text, password, or the portal's search/url boxes. */
    public String inputType;
    /** Placeholder shown while the value is empty. */
    public String hint;
    /** WML format mask, e.g. *N for digits. */
    public String format;
    public int size;
    public int maxLength;
    public Image icon;
    public String iconPath;
    public boolean cursorVisible;

    public InputNode() {
        super(TYPE_INPUT);
    }

}
