package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The contact lists (J26/J43b group members, J47 buddy groups, J27 recent list), logged in as 10001. */
public class GroupListTest extends ListsLoggedIn {

    /** The labels of a list's entries (member records or buddy groups), joined by "|". */
    private static String labels(Vector entries) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; entries != null && i < entries.size(); i++) {
            Object e = entries.elementAt(i);
            b.append(i > 0 ? "|" : "").append(e instanceof NamedIndex ? ((NamedIndex) e).label : ((CacheRecord) e).label);
        }
        return b.toString();
    }

    /** The member list fills from the server with nicknames and states, the group's creator may remove members, and the right soft key goes back. */
    @Test
    public void memberListFillsFromTheServer() throws Exception {
        assertTrue("the chat group is listed", Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
        main.groupScreen.openGroup(PollTask2.findGroup(30001L));
        PluginListScreen members = (PluginListScreen) main.gameCanvas.getCurrentScreen();
        assertTrue("the members arrive", Peek.within(15, () -> labels((Vector) Peek.field(members, "items")).length() > 0));
        String names = labels((Vector) Peek.field(members, "items"));
        assertTrue(names, names.contains("小明") && names.contains("小红") && names.contains("阿强"));
        assertEquals("the user is online", 10001L, members.getSelectedItem().getUin());
        assertEquals(10, members.getSelectedItem().getLevel());
        main.groupScreen.showMemberMenu((CacheRecord) ((Vector) Peek.field(members, "items")).elementAt(1));
        Vector items = (Vector) Peek.field(Peek.field(main.groupScreen, "menu"), "items");
        assertEquals("the creator may remove a member", 235, ((Tag) items.lastElement()).size);
        ((MenuList2) Peek.field(main.groupScreen, "menu")).setOpen(false);
        members.handleKey(PlatformInfo.getRightSoftKey(), true);
        assertTrue("the right soft key goes back", main.gameCanvas.getCurrentScreen() != members);
    }

    /** Group management gets the groups from the server, and a rename is answered and shown. */
    @Test
    public void buddyGroupRenameIsAnsweredAndShown() throws Exception {
        RecordListScreen management = openGroupManagement("同学");
        SelectionPanel list = (SelectionPanel) Peek.field(management, "itemList");
        list.selectedIndex = 0;
        management.onCommand(1102);
        TextBox box = (TextBox) Peek.field(management, "textBox");
        box.setString("老同学");
        try {
            management.commandAction((Command) Peek.field(management, "okCommand"), box);
            assertTrue("the rename is answered", Peek.within(15, () -> !((Boolean) Peek.field(management, "promptActive")).booleanValue()
                    && "老同学".equals(PollTask2.getQuickDialName(1))));
            assertEquals("老同学", labels(list.entries));
        } finally {
            PollTask2.sendIndexedText(1, "同学");
            Thread.sleep(500);
        }
    }

    /** Opens group management and waits for the groups from the server, group among them. */
    private RecordListScreen openGroupManagement(String group) throws Exception {
        main.recordScreen.onPromptDone();
        RecordListScreen management = (RecordListScreen) main.gameCanvas.getCurrentScreen();
        SelectionPanel list = (SelectionPanel) Peek.field(management, "itemList");
        assertTrue("the groups arrive", Peek.within(15, () -> !((Boolean) Peek.field(management, "promptActive")).booleanValue()
                && labels(list.entries).contains(group)));
        return management;
    }

    /** A group made after a reorder is selected where it stands, and the order survives a new login. */
    @Test
    public void groupOrderIsKeptAndANewGroupSelectedWhereItStands() throws Exception {
        RecordListScreen management = openGroupManagement("同学");
        SelectionPanel list = (SelectionPanel) Peek.field(management, "itemList");
        PollTask2.sendPairs(1, new int[] {1}, new int[] {5});
        assertTrue(Peek.within(15, () -> PollTask2.collectQuickDialIcons()[0] == 5));
        management.onCommand(1103);
        TextBox box = (TextBox) Peek.field(management, "textBox");
        box.setString("家人");
        try {
            management.commandAction((Command) Peek.field(management, "okCommand"), box);
            assertTrue(Peek.within(15, () -> labels(list.entries).contains("家人")));
            assertEquals("家人", ((NamedIndex) list.entries.elementAt(list.selectedIndex)).label);
            PollTask2.sendPairs(2, new int[] {2, 1}, new int[] {1, 2});
            assertTrue(Peek.within(15, () -> PollTask2.collectQuickDialTypes()[0] == 2));
            Host.logOutOfLists();
            main = Host.logInToLists(10001L);
            assertTrue("the groups come from the server", Peek.within(15, () -> PollTask2.collectQuickDialTypes() != null));
            openGroupManagement("家人");
            assertTrue(labels(list.entries), labels(list.entries).startsWith("家人|"));
        } finally {
            PollTask2.sendCode(2);
            Thread.sleep(500);
        }
    }

    /** A chat with a buddy puts the buddy in the recent list. */
    @Test
    public void aChatPutsTheBuddyInTheRecentList() throws Exception {
        CacheRecord buddy = PollTask2.getOrCreateRecord(10002L);
        PollTask2.buddyList.clearRecentGroup();
        try {
            main.openChat(buddy);
            assertTrue(DataStore.getFollowed().contains(buddy));
        } finally {
            main.messageScreen.leave();
            PollTask2.buddyList.clearRecentGroup();
        }
    }

    /** 删除好友 and 加入黑名单 reach the server: after a new login neither is a buddy, and the black list keeps its entry. */
    @Test
    public void deleteAndBlacklistReachTheServer() throws Exception {
        main = Host.logInToLists(10004L);
        assertTrue("the buddies arrive", Peek.within(15, () -> PollTask2.findRecord(10005L) != null && PollTask2.findRecord(10002L) != null
                && PollTask2.getFriends().contains(PollTask2.findRecord(10005L))));
        assertEquals(0, DataStore.checkDelete(PollTask2.findRecord(10005L)));
        DataStore.markRemoved(PollTask2.findRecord(10002L));
        Thread.sleep(1000);
        BuddyListManager.markForceRefresh();
        main = Host.logInToLists(10004L);
        assertTrue("the lists arrive", Peek.within(15, () -> PollTask2.findRecord(10001L) != null
                && PollTask2.getFriends().contains(PollTask2.findRecord(10001L))));
        assertFalse(PollTask2.isFriend(10005L) || PollTask2.isFriend(10002L));
        assertTrue(PollTask2.getBlackList().contains(new CacheRecord(10002L)));
    }

    /** 退出该群 is answered by the server, the group's chat closes and it leaves the recent contacts behind a buddy, and the group is gone, also after a new login. */
    @Test
    public void quittingAGroupReachesTheServer() throws Exception {
        assertTrue("the chat group is listed", Peek.within(15, () -> PollTask2.findGroup(30002L) != null));
        RecentItem group = PollTask2.findGroup(30002L);
        main.openChat(group);
        PollTask2.buddyList.moveToRecentFront(group);
        PollTask2.buddyList.moveToRecentFront(PollTask2.getOrCreateRecord(10005L));
        DataStore.dismissGroup(30002L);
        assertTrue("the quit is answered", Peek.within(15, () -> PollTask2.findGroup(30002L) == null));
        assertFalse("the group's chat closes", java.util.Arrays.asList(main.messageScreen.getItems()).contains(group));
        assertFalse("the group leaves the recent contacts", PollTask2.buddyList.getRecentGroup().contains(group));
        main = Host.logInToLists(10001L);
        assertTrue(Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
        assertEquals(null, PollTask2.findGroup(30002L));
    }

    /** 接收不提示 on a group in the group list sets the state the chat menu reads, and a new login from the form keeps it. */
    @Test
    public void groupPromptSettingIsKept() throws Exception {
        assertTrue("the chat group is listed", Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
        DataStore.setRecentFlag(PollTask2.findGroup(30001L), (byte) 0);
        try {
            PollTask2.clearAccount();
            main.addEntry(10001L, "abc123");
            assertTrue(Peek.within(15, () -> PollTask2.isLoggedIn() && PollTask2.findGroup(30001L) != null));
            assertEquals(0, PollTask2.findGroup(30001L).getOnlineState());
        } finally {
            DataStore.setRecentFlag(PollTask2.findGroup(30001L), (byte) 1);
        }
    }
}
