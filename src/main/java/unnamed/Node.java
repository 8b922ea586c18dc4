package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An element of a parsed WML/XHTML page, laid out and painted by PageView. The type is one of
 * the TYPE_ codes; the element's attributes are kept by name.
 */
public class Node {
    /** Anchor with an href (a). */
    public static final int TYPE_LINK = 202;
    /** WML anchor holding a go/prev task. */
    public static final int TYPE_ANCHOR = 203;
    public static final int TYPE_IMAGE = 206;
    public static final int TYPE_INPUT = 207;
    public static final int TYPE_OPTION = 211;
    public static final int TYPE_PARAGRAPH = 212;
    /** Zero-size marker (card start, named anchor). */
    public static final int TYPE_MARK = 213;
    public static final int TYPE_SELECT = 216;
    public static final int TYPE_TEXT = 218;
    public static final int TYPE_BREAK = 220;
    public static final int TYPE_BOLD = 221;
    public static final int TYPE_SMALL = 222;
    /** Generic container (body, card, div, span, table parts). */
    public static final int TYPE_BLOCK = 230;
    public static final int TYPE_FOLD = 301;
    /** Focusable text that runs a WML do task (softkey command). */
    public static final int TYPE_DO = 303;
    /** Form submit button. */
    public static final int TYPE_SUBMIT = 304;
    /** Form reset button. */
    public static final int TYPE_RESET = 305;
    /** Focusable checkbox/radio labels. */
    public static final int TYPE_CHECKBOX = 306;
    public static final int TYPE_RADIO = 307;
    /** Plain button (input type=button). */
    public static final int TYPE_BUTTON = 308;
    /** File upload field. */
    public static final int TYPE_FILE = 309;

    private int type;
    private Node parent;
    private Vector children;
    private PageView.Rect rect = new PageView.Rect();
    private Hashtable attributes;

    public boolean selected;
    /** Set by PageView when the laid-out end point in layoutEnd may be reused. */
    public boolean layoutCached;
    /** Content after this node starts on a new line. */
    public boolean breakAfter;
    public Point layoutEnd;

    public Node() {
    }

    public Node(int type) {
        this.type = type;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final Node getParent() {
        return this.parent;
    }

    public final int getChildCount() {
        return this.children == null ? 0 : this.children.size();
    }

    /**
     * The child at index, or null when there is none.
     */
    public final Node getChild(int index) {
        if (this.children == null || index < 0 || index >= this.children.size()) {
            return null;
        }
        return (Node) this.children.elementAt(index);
    }

    public final void addChild(Node child) {
        if (child == null) {
            return;
        }
        if (this.children == null) {
            this.children = new Vector(4);
        }
        child.parent = this;
        this.children.addElement(child);
    }

    public final void removeChild(Node child) {
        if (this.children != null && this.children.removeElement(child)) {
            child.parent = null;
        }
    }

    public final PageView.Rect getRect() {
        return this.rect;
    }

    public final void setRect(PageView.Rect rect) {
        this.rect = rect;
    }

    public final void setAttribute(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        if (this.attributes == null) {
            this.attributes = new Hashtable(4);
        }
        this.attributes.put(name, value);
    }

    public final void removeAttribute(String name) {
        if (this.attributes != null) {
            this.attributes.remove(name);
        }
    }

    /**
     * The attribute value, or null when the element did not have it.
     */
    public final String getAttribute(String name) {
        return this.attributes == null ? null : (String) this.attributes.get(name);
    }

    /**
     * The nearest ancestor (or this node) of the given type, or null.
     */
    public final Node findAncestor(int ofType) {
        Node n = this;
        while (n != null && n.type != ofType) {
            n = n.parent;
        }
        return n;
    }

    /**
     * All text below this node, in document order.
     */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        appendText(this, sb);
        return sb.toString();
    }

    private static void appendText(Node n, StringBuffer sb) {
        if (n instanceof TextNode && ((TextNode) n).text != null) {
            sb.append(((TextNode) n).text);
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            appendText(n.getChild(i), sb);
        }
    }
}
