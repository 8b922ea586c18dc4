package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PinyinDictionaryTest {
    private static String rowOf(char c) {
        for (int row = 0; row < PinyinDictionary.entryCount; row++) {
            char[] text = PinyinDictionary.texts[row];
            for (int i = 0; i < text.length; i++) {
                if (text[i] == c) {
                    return new String(PinyinDictionary.glyphRows[row]);
                }
            }
        }
        return null;
    }

    /** Local friend search spells names through the table that MainScreen loads from /main.png. */
    @Test
    public void loadsEveryRowOfTheShippedTable() {
        PinyinDictionary.getInstance().load("/main.png");
        assertEquals("zhang", rowOf('张'));
        assertEquals("wei", rowOf('伟'));
        assertEquals("a", new String(PinyinDictionary.glyphRows[0]));
        // The last of the 408 rows must be filled too, or the loader gives up.
        assertEquals("zuo", new String(PinyinDictionary.glyphRows[PinyinDictionary.entryCount - 1]));
    }
}
