package unnamed;

/**
 * Both fields start as null until assigned.
 */
final class NameValue{
	public String name=null;
	/**
	 * The value.
	 */
	public String value;

	NameValue(OwnerHandle cts) {}
}
