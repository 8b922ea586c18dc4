/*
 * Plain holder pairing an integer index with a text label.
 */
package unnamed;

/**
 * 带名字的索引
 */
final class NamedIndex {
    public int index;
    public String label;

    public NamedIndex(int idx, int extra, String name) {
        this.index = idx;
        this.label = name;
    }
}
