package unnamed;

import java.util.Vector;

/**
 * A run of text on a page. PageView breaks it into lines (char[] each, with their pixel widths)
 * and stores where the first line starts.
 */
public class TextNode extends Node {
    public String text;
    /** char[] per laid-out line. */
    public Vector lines;
    /** Integer pixel width per laid-out line. */
    public Vector lineWidths;
    /** Position of the first line in page coordinates. */
    public Point origin = new Point();
    /** True while the pointer holds this text down. */
    public boolean pressed;

    public TextNode() {
        super(TYPE_TEXT);
    }

    public TextNode(int type, String text) {
        super(type);
        this.text = text;
    }
}
