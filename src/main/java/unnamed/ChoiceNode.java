package unnamed;

/**
 * A select element. Its children are option nodes (AnchorNode, type TYPE_OPTION) whose first
 * child holds the label text.
 */
public class ChoiceNode extends Node {
    /** Form variable name. */
    public String name;
    /** Value of the option selected at load time (WML value attribute). */
    public String defaultValue;
    public int selectedIndex = -1;
    /** Option under the cursor while the drop-down is open. */
    public int highlightIndex;
    /** First option shown in the drop-down. */
    public int topIndex;
    public boolean multiple;

    public ChoiceNode() {
        super(TYPE_SELECT);
    }

    /**
     * The value of the selected option, its label when it has no value, or "" when nothing is
     * selected.
     */
    public final String getValue() {
        Node opt = getChild(this.selectedIndex);
        if (opt == null) {
            return "";
        }
        if (opt instanceof AnchorNode && ((AnchorNode) opt).value != null) {
            return ((AnchorNode) opt).value;
        }
        return opt.getText();
    }
}
