package unnamed;

/**
 * Label table of the main screen (and the smiley picker and friend search screen it opens),
 * looked up by numeric id. It is read once from the UTF-8 resource /stringtable.tsv, in the
 * same line format as {@link Strings}; an id without an entry gives the empty string.
 */
public final class StringTable
{
	private static final String RESOURCE = "/stringtable.tsv";

	private static String[] table;

	private StringTable()
	{
	}

	public static String get(int id)
	{
		String[] t = table();
		if (id < 0 || id >= t.length || t[id] == null) {
			return "";
		}
		return t[id];
	}

	private static synchronized String[] table()
	{
		if (table == null) {
			table = Strings.load(RESOURCE);
		}
		return table;
	}
}
