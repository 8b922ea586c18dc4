/*
 * Keeps a two-level list of MenuItem nodes in which type-0 nodes act as groups whose children
 * count as visible only while the group is selected. countNodes and getNodeAt walk the same
 * flattened order, each top node followed by its open children, so each index below countNodes
 * maps to exactly one item. findNode searches by data instead of position.
 */
package unnamed;

import java.util.Vector;

public abstract class NodeList extends Item {

    public Vector nodes = new Vector();

    public NodeList(int id, String name) {
        super(id, name);
    }

    public final int countNodes() {
        int count = 0;
        int n = this.nodes.size();
        for (int i = 0; i < n; i++) {
            MenuItem node = (MenuItem) this.nodes.elementAt(i);
            count++;
            if (node.type == 0) {
                if (node.selected) {
                    count += node.children.size();
                }
            }
        }
        return count;
    }

    /**
     * Returns the first top node or child whose data equals the argument; children are searched
     * whether or not their group is open, except in groups whose data is -1. A type-0 node's data
     * must be an Integer here.
     */
    public final MenuItem findNode(Object data, boolean checkParent) {
        if (data == null) {
            return null;
        }
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            MenuItem node = (MenuItem) nodes.elementAt(i);
            if (data.equals(node.data)) {
                return node;
            }
            if (node.type == 0 && ((Integer) node.data).intValue() != -1) {
                int m = node.children.size();
                for (int j = 0; j < m; j++) {
                    MenuItem child = (MenuItem) node.children.elementAt(j);
                    if (data.equals(child.data)) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Example: with A, an open group holding a1 and a2, followed by B, index 0 is A, 1 is a1, 2 is
     * a2, 3 is B, and 4 returns null.
     */
    public final MenuItem getNodeAt(int index) {
        int idx = 0;
        int n = nodes.size();
        for (int i = 0; i < n; i++) {
            MenuItem node = (MenuItem) nodes.elementAt(i);
            if (idx == index) {
                return node;
            }
            idx++;
            if (node.type == 0 && node.selected) {
                int m = node.children.size();
                for (int j = 0; j < m; j++) {
                    MenuItem child = (MenuItem) node.children.elementAt(j);
                    if (idx == index) {
                        return child;
                    }
                    idx++;
                }
            }
        }
        return null;
    }

    public final synchronized void clear() {
        nodes.removeAllElements();
    }
}
