package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class HistoryStoreTest {
    private static final long OWNER = 424242L;
    private static final long PEER_A = 20001L;
    private static final long PEER_B = 20002L;

    private static String texts(Vector entries) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            sb.append(((RequestBase) entries.elementAt(i)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    /** qq_rms_history through the buddy list as chats and the history view use it. */
    @Test
    public void storesPagesDeletesAndSurvivesAReopen() throws Exception {
        Host.start();
        BuddyListManager list = PollTask2.buddyList;
        list.setMessageStoreOwner(OWNER);
        try {
            PollTask2.clearAllHistory();
            // A chat spills its queue newest first (CacheRecord.addEntry).
            Vector queue = new Vector();
            for (int i = 1; i <= 3; i++) {
                queue.insertElementAt(new RequestBase(1, PEER_A, i, 1, "a" + i), 0);
            }
            list.setMessages(PEER_A, queue);
            list.addMessage(PEER_B, new RequestBase(1, PEER_B, 9, 1, "b1"));
            assertEquals("a page is the newest entries", "a3 a2", texts(list.getMessages(PEER_A, 2)));

            // Shutdown closes the stores; login reads them again.
            RmsStorage.reset();
            list.saveAll();
            Vector all = list.getMessages(PEER_A, 300);
            assertEquals("a3 a2 a1", texts(all));
            assertEquals(PEER_A, ((RequestBase) all.elementAt(0)).appId);

            list.clearMessages(PEER_A); // 删除此会话
            assertEquals("", texts(list.getMessages(PEER_A, 300)));
            assertEquals("b1", texts(list.getMessages(PEER_B, 300)));
            PollTask2.clearAllHistory(); // 清空全部
            assertEquals("", texts(list.getMessages(PEER_B, 300)));
        } finally {
            list.setMessageStoreOwner(0L);
        }
    }

    /**
     * A buddy's messages still held in memory are written at exit (flushAll), and after a
     * restart the history the contact list's 84 opens lists them.
     */
    @Test
    public void queuedMessagesAreWrittenAtExit() throws Exception {
        MainScreen main = Host.logInToLists(10001L);
        BuddyListManager list = PollTask2.buddyList;
        CacheRecord buddy = PollTask2.findRecord(10002L);
        try {
            PollTask2.clearAllHistory();
            buddy.addEntry(new RequestBase(0, 10002L, 1, 1, "last words"));
            list.flushAll();
            RmsStorage.reset();
            list.saveAll();
            Host.selectInLists(main, buddy);
            main.leftTab.handleKey(PlatformInfo.getRightSoftKey());
            ((MenuList2) Peek.field(main.leftTab, "contextMenu")).setOpen(false);
            main.leftTab.onCommand(84);
            Vector shown = (Vector) Peek.field(main.historyView, "visibleItems");
            assertEquals(1, shown.size());
            assertEquals("last words", ((FileItem) shown.elementAt(0)).content);
        } finally {
            PollTask2.clearAllHistory();
            Host.logOutOfLists();
        }
    }
}
