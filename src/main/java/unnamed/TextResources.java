package unnamed;

/**
 * Label lookup of the friend search screen. It is the main screen's table ({@link StringTable}):
 * id 648 is both that screen's title here and the main screen's menu entry that opens it.
 */
public final class TextResources
{
	private TextResources()
	{
	}

	public static String get(int id)
	{
		return Strings.get(id);
	}
}
