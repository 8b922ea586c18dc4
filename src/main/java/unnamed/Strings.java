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
					int n = parseIndex(text, i + 1, close);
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

	private static int parseIndex(String s, int from, int to)
	{
		if (to - from > 2) {
			return -1;
		}
		int n = 0;
		for (int i = from; i < to; i++) {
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
		String text = readUtf8(resource);
		if (text == null) {
			return new String[0];
		}
		int[] ids = new int[64];
		String[] labels = new String[64];
		int count = 0;
		int max = -1;
		int len = text.length();
		int start = 0;
		while (start < len) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = len;
			}
			int lineEnd = end;
			if (lineEnd > start && text.charAt(lineEnd - 1) == '\r') {
				lineEnd--;
			}
			int tab = text.indexOf('\t', start);
			if (tab > start && tab < lineEnd && text.charAt(start) != '#') {
				int id = parseId(text, start, tab);
				if (id >= 0) {
					if (count == ids.length) {
						int[] ni = new int[count * 2];
						String[] nl = new String[count * 2];
						System.arraycopy(ids, 0, ni, 0, count);
						System.arraycopy(labels, 0, nl, 0, count);
						ids = ni;
						labels = nl;
					}
					ids[count] = id;
					labels[count] = unescape(text.substring(tab + 1, lineEnd));
					count++;
					if (id > max) {
						max = id;
					}
				}
			}
			start = end + 1;
		}
		String[] result = new String[max + 1];
		for (int i = 0; i < count; i++) {
			result[ids[i]] = labels[i];
		}
		return result;
	}

	private static int parseId(String s, int from, int to)
	{
		while (from < to && s.charAt(from) == ' ') {
			from++;
		}
		while (to > from && s.charAt(to - 1) == ' ') {
			to--;
		}
		if (from == to || to - from > 6) {
			return -1;
		}
		int n = 0;
		for (int i = from; i < to; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return -1;
			}
			n = n * 10 + (c - '0');
		}
		return n;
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

	private static String readUtf8(String resource)
	{
		InputStream in = Strings.class.getResourceAsStream(resource);
		if (in == null) {
			return null;
		}
		try {
			byte[] buf = new byte[4096];
			int len = 0;
			int n;
			while ((n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
				if (len == buf.length) {
					byte[] bigger = new byte[buf.length * 2];
					System.arraycopy(buf, 0, bigger, 0, len);
					buf = bigger;
				}
			}
			int from = 0;
			if (len >= 3 && (buf[0] & 0xFF) == 0xEF && (buf[1] & 0xFF) == 0xBB && (buf[2] & 0xFF) == 0xBF) {
				from = 3;
			}
			return new String(buf, from, len - from, "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
