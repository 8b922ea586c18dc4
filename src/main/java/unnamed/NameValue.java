package unnamed;

/**
 * A name with its value, such as one "name=value" part of a header; both fields start as null
 * until assigned. The charset travels with a broker reply's cached value.
 */
final class NameValue{
	public String name=null;
	/**
	 * The value.
	 */
	public String value;
	public String charset;

	NameValue() {}

	NameValue(Object owner) {}
}
