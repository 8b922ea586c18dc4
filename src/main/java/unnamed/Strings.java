package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The client's text table: user-visible labels looked up by numeric id. The table is read once
 * from the UTF-8 resource /strings.tsv, one entry per line as <code>id&lt;TAB&gt;label</code>;
 * in a label, a backslash followed by n stands for a line break and two backslashes for one.
 * Placeholders {0}, {1}, ... in a label are filled by {@link #get(int, String[])}.
 * An id without an entry gives the empty string.
 */
public final class Strings
{
	private static final String RESOURCE = "/strings.tsv";

	private static String[] table;

	private Strings()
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

	/**
	 * The label with each {n} replaced by args[n]; placeholders without an argument stay as
	 * they are.
	 */
	public static String get(int id, String[] args)
	{
		return fill(get(id), args);
	}

	public static String format(int id, String[] args)
	{
		return fill(get(id), args);
	}

	static String fill(String text, String[] args)
	{
		if (args == null || args.length == 0 || text.indexOf('{') < 0) {
			return text;
		}
		StringBuffer out = new StringBuffer(text.length() + 16);
		int len = text.length();
		int i = 0;
		while (i < len) {
			char c = text.charAt(i);
			if (c == '{') {
				int close = text.indexOf('}', i + 1);
				if (close > i + 1) {
					int n = parseNumber(text.substring(i + 1, close), 2);
					if (n >= 0 && n < args.length) {
						out.append(args[n] == null ? "" : args[n]);
						i = close + 1;
						continue;
					}
				}
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	/** The decimal number s holds, of at most maxDigits digits; -1 when it holds anything else. */
	private static int parseNumber(String s, int maxDigits)
	{
		if (s.length() == 0 || s.length() > maxDigits) {
			return -1;
		}
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			n = n * 10 + (c - '0');
		}
		return n;
	}

	private static synchronized String[] table()
	{
		if (table == null) {
			table = load(RESOURCE);
		}
		return table;
	}

	/**
	 * Reads a table resource in the format described above; a missing or unreadable resource
	 * gives an empty table.
	 */
	static String[] load(String resource)
	{
		String[] lines = null;
		InputStream in = Strings.class.getResourceAsStream(resource);
		try {
			lines = in == null ? null : HttpUtils.splitLines(ImageUtil.readFully(in));
		} catch (IOException e) {
		}
		String[] result = new String[0];
		for (int i = 0; lines != null && i < lines.length; i++) {
			String line = lines[i];
			int tab = line.indexOf('\t');
			int id = tab > 0 && line.charAt(0) != '#' ? parseNumber(line.substring(0, tab).trim(), 6) : -1;
			if (id >= 0) {
				if (id >= result.length) {
					String[] bigger = new String[id + 64];
					System.arraycopy(result, 0, bigger, 0, result.length);
					result = bigger;
				}
				result[id] = unescape(line.substring(tab + 1));
			}
		}
		return result;
	}

	private static String unescape(String s)
	{
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length());
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < len) {
				char d = s.charAt(i + 1);
				if (d == 'n') {
					out.append('\n');
					i++;
					continue;
				}
				if (d == 't') {
					out.append('\t');
					i++;
					continue;
				}
				if (d == '\\') {
					out.append('\\');
					i++;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
