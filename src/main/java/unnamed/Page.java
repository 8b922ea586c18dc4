package unnamed;

import java.util.Vector;

/**
 * A parsed page as PageView shows it: the node tree, the scroll position, and the nodes that can
 * take the focus, in document order.
 */
public class Page {
    public String url;
    public String title;
    private Node root;
    public short scrollX;
    public short scrollY;
    public Node focusNode;
    public int focusIndex = -1;
    public Vector focusables = new Vector();
    public Vector folds = new Vector();
    public boolean hasFocus;
    public TextNode pressedText;
    public Node lastNode;
    public Node prevLastNode;

    public Page(String url, Node root) {
        this.url = url;
        this.root = root;
    }

    public final Node getRoot() {
        return this.root;
    }
}
