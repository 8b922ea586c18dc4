/*
 * Holds an index and a kind; the constructor reads nothing, leaving both zero.
 */
package unnamed;

final class Slot {
    public int index;
    public byte kind;

    Slot(JceInputStream in) {
    }
}
