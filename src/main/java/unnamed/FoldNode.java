package unnamed;

/**
 * A collapsible section: a header box with the title and, when expanded, the children below it.
 */
public class FoldNode extends Node {
    public String title;
    public boolean expanded;
    public PageView.Rect headerRect = new PageView.Rect();
    public PageView.Rect bodyRect = new PageView.Rect();

    public FoldNode(String title, boolean expanded) {
        super(TYPE_FOLD);
        this.title = title;
        this.expanded = expanded;
    }
}
