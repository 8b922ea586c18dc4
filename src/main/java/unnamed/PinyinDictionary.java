/*
 * Loads a dictionary resource into static tables that pair a row of lowercase letters with a row
 * of text, up to entryCount (408) entries. After undoing the byte shift and splitting CRLF lines
 * into letter/text pairs, each letter is turned into a phone keypad digit. The digits are folded
 * into a decimal weight, and for each initial letter the first entry is indexed. getInstance hands
 * out a lazily created single object, but all tables are static and stay empty until load has run.
 */
package unnamed;

import java.io.InputStream;

/**
 * 拼音词典
 */
public final class PinyinDictionary
{
    /**
     * Fixes the size of every table. If the resource has fewer pairs than this, rows stay null and
     * the code loop fails on the first null row, and that exception is only printed.
     */
    public static int entryCount = 408;

    public static char[][] glyphRows = new char[entryCount][];
    /**
     * For each letter 'a' to 'z', the index of the first entry whose letter row starts with it, or
     * -1 if none is found.
     */
    private static int[] letterIndex = new int[26];
    private static byte[][] codes = new byte[entryCount][];

    /**
     * Each entry's keypad codes concatenated as decimal digits.
     */
    private static int[] weights = new int[entryCount];

    public static char[][] texts = new char[entryCount][];

    private static PinyinDictionary instance = null;

    private PinyinDictionary()
    {
    }

    public static PinyinDictionary getInstance()
    {
        // Created on the first call; later calls return the same object.
        if (instance == null) { instance = new PinyinDictionary(); }
        return instance;
    }

    public final void load(String resource)
    {
        InputStream istr = null;
        try
        {
            // getResourceAsStream returns null for a missing resource, and the available call
            // below then throws into the outer catch.
            istr = getClass().getResourceAsStream(resource);
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
        try
        {
            // available is taken as the full length; if the first read returns fewer bytes, the
            // loop fetches the rest one byte at a time.
            int size = istr.available();
            byte[] data = new byte[size];
            int counter = istr.read(data);
            if (counter < size)
            {
                for (int i = counter; i < size; i++)
                {
                    data[i] = (byte)istr.read();
                }
            }
            istr.close();

            // every stored byte is shifted by 79
            for (int i = 0; i < data.length; i++)
            {
                data[i] = (byte)(data[i] - 79);
            }

            String text = StringUtil.bytesToString(data);
            char[] ctext = text.toCharArray();

            // CRLF-separated lines alternate: letter row, then its text row
            int p = 0;
            int start = 0;
            int i = 0;
            int lcring = 0;
            char[] ly = null;
            // Stops one short of the end so c[p + 1] stays in range. Text after the last CRLF is
            // never stored.
            for (char[] c = ctext; p < c.length - 1; p++)
            {
                if (c[p] == '\r' && c[p + 1] == '\n')
                {
                    // An odd count ends a letter row, held in ly. An even count ends the matching
                    // text row and commits the pair at index i.
                    lcring++;
                    if (lcring % 2 == 0)
                    {
                        int l = p;
                        char[] tl = text.substring(start, l).toCharArray();
                        texts[i] = tl;
                        glyphRows[i] = ly;
                        i++;
                        // Skips the two characters of the CR LF pair so the next row starts after
                        // them.
                        start = p + 2;
                        ly = null;
                    }
                    else
                    {
                        ly = text.substring(start, p).toCharArray();
                        start = p + 2;
                    }
                }
            }

            final int sz = entryCount;
            for (i = 0; i < sz; i++)
            {
                int gl = glyphRows[i].length;
                codes[i] = new byte[gl];
                for (int j = 0; j < gl; j++)
                {
                    char g = glyphRows[i][j];
                    // Letters map to the standard phone keypad digits 2 to 9, the listed
                    // full-width punctuation maps to 1, and anything else maps to -1.
                    switch (g)
                    {
                        case 'a': //abc
                        case 'b':
                        case 'c':
                            codes[i][j] = 2;
                            break;
                        case 'd': //def
                        case 'e':
                        case 'f':
                            codes[i][j] = 3;
                            break;
                        case 'g': //ghi
                        case 'h':
                        case 'i':
                            codes[i][j] = 4;
                            break;
                        case 'j': //jkl
                        case 'k':
                        case 'l':
                            codes[i][j] = 5;
                            break;
                        case 'm': //mno
                        case 'n':
                        case 'o':
                            codes[i][j] = 6;
                            break;
                        case 'p': //pqrs
                        case 'q':
                        case 'r':
                        case 's':
                            codes[i][j] = 7;
                            break;
                        case 't': //tuv
                        case 'u':
                        case 'v':
                            codes[i][j] = 8;
                            break;
                        case 'w': //wxyz
                        case 'x':
                        case 'y':
                        case 'z':
                            codes[i][j] = 9;
                            break;
                        case '。':
                        case '，':
                        case '：':
                        case '；':
                        case '！':
                        case '？':
                            codes[i][j] = 1;
                            break;
                        default:
                            codes[i][j] = -1;
                    }
                }
            }
            for (i = 0; i < sz; i++)
            {
                weights[i] = 0;
                int j1, cc = codes[i].length;
                // Example: a row "ai" gives codes 2 and 4, so the weight goes 0, then 2, then 24.
                // With more than nine digits the int can overflow and wrap.
                for (j1 = 0; j1 < cc; j1++) weights[i] = weights[i] * 10 + codes[i][j1];
            }
            start = 0;
            char l = 'a';
            // The search resumes after the last match, so the entries must be grouped by first
            // letter in alphabetical order. A letter with no entry keeps -1 and leaves start
            // unchanged, e.g. the first 'a' row at 0 and the first 'b' row at 5 give 0 and 5.
            for (i = 0; i < 26; i++)
            {
                letterIndex[i] = -1;
                for (int jj = start; jj < sz; jj++)
                {
                    // An empty letter row throws here, and that is caught and printed like any
                    // other load error.
                    int res = l - glyphRows[jj][0];
                    if (res == 0)
                    {
                        letterIndex[i] = jj;
                        start = jj + 1;
                        break;
                    }
                }
                l++;
            }
            System.gc();
        }
        catch (Exception e)
        {
            // Error, reading Dictionary:
            e.printStackTrace();
        }
    }
}
