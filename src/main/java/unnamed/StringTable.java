package unnamed;

/**
 * Label table of the main screen (and the smiley picker and friend search screen it opens),
 * looked up by numeric id. Its ids are those of the client's main table {@link Strings}
 * (/strings.tsv), so it reads that table; an id without an entry gives the empty string.
 */
public final class StringTable
{
	private StringTable()
	{
	}

	public static String get(int id)
	{
		return Strings.get(id);
	}
}
