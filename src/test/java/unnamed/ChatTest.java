package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ChatTest {
    /** The buddy of uin in the bottom bar's unread list when its oldest unread message is text. */
    private static CacheRecord unread(long uin, String text) {
        Vector recent = PollTask2.chatEventHandler.recent;
        for (int i = 0; i < recent.size(); i++) {
            Object e = recent.elementAt(i);
            if (e instanceof CacheRecord && ((CacheRecord) e).getId() == uin) {
                Vector queue = (Vector) Peek.field(e, "queue");
                RequestBase m = queue.isEmpty() ? null : (RequestBase) queue.lastElement();
                return m != null && text.equals(m.text) ? (CacheRecord) e : null;
            }
        }
        return null;
    }

    /** The buddy of the open chat, if it is one. */
    private static CacheRecord chat() {
        Object current = Peek.field(GameApp.gameContext.messageScreen, "currentChat");
        return current instanceof CacheRecord ? (CacheRecord) current : null;
    }

    private static boolean historyHas(RecentItem group, String text) {
        Vector history = group.getHistory();
        for (int i = 0; i < history.size(); i++) {
            if (text.equals(((RequestBase) history.elementAt(i)).text)) {
                return true;
            }
        }
        return false;
    }

    /** A buddy message and a group message sent by 10001 reach 10002 (kept by the server while it is offline). */
    @Test
    public void buddyAndGroupMessagesReachTheOtherAccount() throws Exception {
        Host.start();
        String text = "hello " + System.currentTimeMillis();
        try {
            Host.logIn(10001L);
            PollTask2.sendRecord(PollTask2.getOrCreateRecord(10002L), Emoticons.encode(text));
            assertTrue("the chat group is listed", Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
            PollTask2.sendToGroup(PollTask2.findGroup(30001L), Emoticons.encode("group " + text));
            Thread.sleep(1000);

            Host.logIn(10002L);
            assertTrue("the buddy message arrives and blinks", Peek.within(20, () -> unread(10001L, text) != null));
            CacheRecord peer = unread(10001L, text);
            assertEquals("the sender shows by nickname", "小明", peer.getName());
            GameApp.gameContext.messageScreen.addItem(peer);
            assertTrue("reading the chat stops the blinking", unread(10001L, text) == null);
            GameApp.gameContext.messageScreen.onCommand(1027);
            assertTrue("the group message arrives", Peek.within(20, () -> PollTask2.findGroup(30001L) != null
                    && historyHas(PollTask2.findGroup(30001L), "group " + text)));
        } finally {
            PollTask2.clearAccount();
        }
    }

    /** Logging in from the account form keeps the stored account's options, so temporary sessions are accepted. */
    @Test
    public void aFormLoginAcceptsTemporarySessions() throws Exception {
        Host.start();
        try {
            PollTask2.clearAccount();
            GameApp.gameContext.addEntry(10004L, "abc123");
            assertTrue("10004 logs in", Peek.within(15, () -> PollTask2.isLoggedIn()));
            assertTrue(PollTask2.isProfileFlagC());
        } finally {
            PollTask2.clearAccount();
        }
    }

    /** 10002 opens a temporary session with 10003, a fellow member of group 30001 who is no buddy, and its message arrives. */
    @Test
    public void temporarySessionReachesAGroupMember() throws Exception {
        Host.start();
        String text = "temp " + System.currentTimeMillis();
        try {
            Host.logIn(10002L);
            assertTrue("the chat group is listed", Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
            PollTask2.sendBlock(PollTask2.findGroup(30001L).getAccountId(), 10003L);
            assertTrue("the session's signature arrives and its chat opens", Peek.within(15, () -> chat() != null
                    && chat().getId() == 10003L && chat().rawData != null));
            PollTask2.sendTempMessage(chat(), Emoticons.encode(text));
            Thread.sleep(1000);

            Host.logIn(10003L);
            assertTrue("the temporary message arrives", Peek.within(20, () -> unread(10002L, text) != null));
        } finally {
            PollTask2.clearAccount();
        }
    }

    /** J50e, CH1: 10005 asks 10003 to be buddies, 10003 reads the request and approves it, and both list each other. */
    @Test
    public void addFriendRoundTrip() throws Exception {
        Host.start();
        VerifyScreen adder = GameApp.gameContext.friendAdder;
        try {
            Host.logIn(10005L);
            Thread.sleep(1500); // lets the login settle: a request sent at once was seen to go missing
            adder.setActive(false);
            adder.add(10003L);
            Thread.sleep(1000);
            Host.logIn(10003L);
            adder.setActive(false);
            RequestBase[] request = new RequestBase[1];
            assertTrue("the request arrives", Peek.within(20, () -> (request[0] = MessageSyncHandler.systemMessage.nextMessage(false)) != null
                    && request[0].status == 6 && request[0].appId == 10005L));
            assertTrue(adder.handleMessage(request[0]));
            adder.commandAction((javax.microedition.lcdui.Command) Peek.field(adder, "approveCmd"), null);
            assertTrue("10005 is a buddy of 10003, by nickname", Peek.within(20, () -> PollTask2.isFriend(10005L)
                    && "李雷".equals(PollTask2.findRecord(10005L).getName())));
            Vector notices = (Vector) Peek.field(MessageSyncHandler.systemMessage, "sharedCache");
            assertTrue("the approver keeps the notice of the new friend with status 7", Peek.within(20, () -> {
                for (int i = 0; i < notices.size(); i++) {
                    RequestBase notice = (RequestBase) notices.elementAt(i);
                    if (notice.appId == 10005L && notice.status == 7) {
                        return true;
                    }
                }
                return false;
            }));
            Host.logIn(10005L);
            assertTrue("10003 is a buddy of 10005", Peek.within(20, () -> PollTask2.isFriend(10003L)));
        } finally {
            adder.setActive(false);
            PollTask2.clearAccount();
        }
    }

    /** Quick phrases are saved to the global store and read back after the stores were closed. */
    @Test
    public void quickPhrasesSurviveARestartOfTheirStore() throws Exception {
        Host.start();
        Vector phrases = new Vector();
        phrases.addElement("马上到");
        phrases.addElement("稍后回复");
        PollTask2.setNames(7, phrases);
        RmsStorage.reset();
        assertEquals(phrases, new SaveState().primaryNames);
    }
}
