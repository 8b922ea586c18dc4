package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FriendSearchTest {
    /** Types keys on the search screen as the keypad sends them (multi-tap letters). */
    private static String search(FriendSearchScreen screen, String keys) {
        ((TextInputField) Peek.field(screen, "searchField")).setText("");
        for (int i = 0; i < keys.length(); i++) {
            GameApp.gameContext.gameCanvas.keyPressed(keys.charAt(i));
        }
        Vector matches = (Vector) Peek.field(screen, "matches");
        ChatEntry[] entries = (ChatEntry[]) Peek.field(screen, "entries");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < matches.size(); i++) {
            sb.append(entries[((Integer) matches.elementAt(i)).intValue()].getName()).append(' ');
        }
        return sb.toString().trim();
    }

    /** Key '2' in the friend list: names are found by initials, spelling and number. */
    @Test
    public void findsFriendsByPinyinInitialsAndNumber() throws Exception {
        Host.start();
        Vector friends = PollTask2.getFriends();
        Vector saved = (Vector) friends.clone();
        friends.removeAllElements();
        friends.addElement(new CacheRecord(10002L, (short) 0, "小红"));
        friends.addElement(new CacheRecord(10003L, (short) 0, "阿强"));
        friends.addElement(new CacheRecord(10004L, (short) 0, "老王"));
        try {
            GameApp.gameContext.onCommand(1201);
            FriendSearchScreen screen = (FriendSearchScreen) GameApp.gameContext.gameCanvas.getCurrentScreen();
            assertTrue("index built", Peek.within(10, () -> Peek.field(screen, "searchKeys") != null
                    && !GameApp.gameContext.scrollLabel.visible));
            assertEquals("initials", "小红", search(screen, "9944"));             // xh
            assertEquals("spelling", "老王", search(screen, "92664"));            // wang
            // "ang" is in both spellings, but 老王's initials lack its 'a'.
            assertEquals("阿强", search(screen, "2664"));                         // ang
            assertEquals("number", "阿强", search(screen, "##10003"));    // # # switches to digits
        } finally {
            friends.removeAllElements();
            for (int i = 0; i < saved.size(); i++) {
                friends.addElement(saved.elementAt(i));
            }
        }
    }
}
