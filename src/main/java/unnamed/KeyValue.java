/*
 * A mutable pair of strings: a key and its value.
 */
package unnamed;

public final class KeyValue {
	public String key;
	public String value;
}
