/*
 * Plain holder of three strings: a label, a key and a value.
 */
package unnamed;

public final class TextTriple {
    public String label;
    public String key;
    public String value;
}
