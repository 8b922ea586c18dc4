package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The main screen's tabs and menus (jobs J14-J32), run logged in as 10001 against the stand-in. */
public class MenuTest extends ListsLoggedIn {

    /** The labels of the items of menu that run command, joined by "|". */
    private static String label(MenuList2 menu, int command) {
        Vector items = (Vector) Peek.field(menu, "items");
        StringBuffer labels = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            Tag tag = (Tag) items.elementAt(i);
            if (tag.size == command) {
                labels.append(labels.length() > 0 ? "|" : "").append(tag.text);
            }
        }
        return labels.toString();
    }

    private Displayable shown() {
        return Display.getDisplay(MainCanvas2.getMidlet()).getCurrent();
    }

    /** The tabs, the default group and the menu soft key's items say what they hold or do. */
    @Test
    public void tabsGroupsAndMainMenuAreLabelledByWhatTheyDo() throws Exception {
        assertEquals("好友", main.leftTab.getTitle());
        assertEquals("最近", main.centerTab.getTitle());
        assertEquals("群", main.rightTab.getTitle());
        main.leftTab.reloadList();
        Vector groups = (Vector) Peek.field(main.leftTab, "nodes");
        String defaultGroup = null;
        for (int i = 0; i < groups.size(); i++) {
            MenuItem group = (MenuItem) groups.elementAt(i);
            if (new Integer(0).equals(group.data)) {
                defaultGroup = group.title;
            }
        }
        assertEquals("我的好友", defaultGroup);

        main.leftTab.handleKey(PlatformInfo.getLeftSoftKey());
        MenuList2 menu = (MenuList2) Peek.field(main.leftTab, "primaryMenu");
        assertTrue(label(menu, 11).contains("状态"));
        assertEquals("设置", label(menu, 14));
        assertEquals("重新登录", label(menu, 15));
        assertEquals("好友管理", label(menu, 12));
        menu.setOpen(false);
    }

    /** The status submenu's items send online, invisible and away. */
    @Test
    public void statusItemsChangeTheOnlineStatus() throws Exception {
        MenuList2 menu = new MenuList2(main.gameCanvas);
        main.buildMenu(menu, 11, false);
        assertEquals("隐身", label(menu, 21));
        main.onCommand(21);
        assertEquals(40, PollTask2.buddyList.getProfileShort());
        main.onCommand(22);
        assertEquals(30, PollTask2.buddyList.getProfileShort());
        assertEquals("离开 lists the away replies", Strings.get(296), ((List) shown()).getString(0));
        main.gameCanvas.goBack();
        main.onCommand(20);
        assertEquals(10, PollTask2.buddyList.getProfileShort());
    }

    /** The sound and vibration items flip their setting, and the item then offers the opposite. */
    @Test
    public void soundAndVibrationItemsToggle() throws Exception {
        MenuList2 menu = new MenuList2(main.gameCanvas);
        for (int i = 0; i < 2; i++) {
            int command = i == 0 ? 30 : 32;
            short before = PollTask2.getParam(i);
            main.buildMenu(menu, 14, false);
            String offered = label(menu, command);
            assertEquals(before == 0 ? (i == 0 ? "关闭声音" : "关闭震动") : (i == 0 ? "开启声音" : "开启震动"), offered);
            main.onCommand(command);
            assertNotEquals(before, PollTask2.getParam(i));
            main.buildMenu(menu, 14, false);
            assertNotEquals(offered, label(menu, command));
            main.onCommand(command);
            assertEquals(before, PollTask2.getParam(i));
        }
    }

    /** Power saving asks first, then mutes, locks and has the server keep the session alive; choosing the item again unlocks and ends it. */
    @Test
    public void powerSavingConfirmsMutesAndUnlocks() throws Exception {
        assertFalse(PollTask2.isProfileFlagR());
        main.onCommand(31);
        Widget confirm = main.gameCanvas.getCurrentScreen();
        assertTrue(confirm instanceof MessageScreen2);
        main.onLeftSoftKey(confirm);
        assertTrue(PollTask2.isProfileFlagR());
        assertEquals("sound off", 1, PollTask2.getParam(0));
        assertEquals("vibration off", 1, PollTask2.getParam(1));
        assertTrue("the server keeps the session alive (138)", Peek.within(10, () -> PollTask2.heartbeat.isActive()));
        main.onCommand(31);
        assertFalse(PollTask2.isProfileFlagR());
        assertTrue("switching it off ends the keep-alive", Peek.within(10, () -> !PollTask2.heartbeat.isActive()));
    }

    /** The find submenu opens the local search and the two search forms. */
    @Test
    public void findItemsOpenTheirSearches() throws Exception {
        main.onCommand(1201);
        assertTrue(main.gameCanvas.getCurrentScreen() instanceof FriendSearchScreen);
        main.gameCanvas.popTo(main.groupScreen);
        main.onCommand(1008);
        assertEquals("查找好友", ((Form) shown()).getTitle());
        assertTrue(((Form) shown()).get(1) instanceof TextField);
        main.onCommand(29);
        Form conditions = (Form) shown();
        assertEquals("所在地", ((ChoiceGroup) conditions.get(0)).getLabel());
        assertEquals("年龄", ((ChoiceGroup) conditions.get(1)).getLabel());
        assertEquals("性别", ((ChoiceGroup) conditions.get(2)).getLabel());
    }

    /** The right soft key on a group header opens group management, and its right soft key leaves it while it loads. */
    @Test
    public void groupManagementOpensFromAHeaderAndGoesBack() throws Exception {
        main.leftTab.reloadList();
        main.leftTab.handleKey(PlatformInfo.getRightSoftKey());
        Widget management = main.gameCanvas.getCurrentScreen();
        assertTrue(management instanceof RecordListScreen);
        management.handleKey(PlatformInfo.getRightSoftKey(), true);
        assertTrue(main.gameCanvas.getCurrentScreen() instanceof GroupScreen);
    }

    /** The more and settings submenus open help, about, the theme list and the settings panel. */
    @Test
    public void moreAndSettingsItemsOpenTheirScreens() throws Exception {
        main.onCommand(1037);
        assertEquals(Strings.get(550), ((Form) shown()).getTitle());
        main.onCommand(2);
        assertEquals("关于", ((Form) shown()).getTitle());
        main.onCommand(34);
        assertEquals(Strings.get(556), ((Form) shown()).getTitle());
        main.gameCanvas.showScreen(main.groupScreen, false);
        main.onCommand(54);
        assertTrue(main.gameCanvas.getCurrentScreen() instanceof SettingsPanel);
    }

    /** A quick menu item that opens a form (使用帮助) takes the menu off the stack, so the form's 返回 comes back to the lists. */
    @Test
    public void quickMenuFormGoesBackToTheLists() throws Exception {
        main.quickMenu.open();
        Host.press('2');
        assertTrue(Peek.within(2, () -> shown() instanceof Form && Strings.get(550).equals(((Form) shown()).getTitle())));
        main.gameCanvas.goBack(); // the form's 返回
        assertTrue(Peek.within(2, () -> shown() == main.gameCanvas && main.gameCanvas.getCurrentScreen() == main.groupScreen));
    }

    /** 常见问题 from the quick menu over the browser loads in the browser, and 返回 from its first page leaves and closes it. */
    @Test
    public void quickMenuPageLoadsInTheBrowserAsItStands() throws Exception {
        BrowserPage engine = (BrowserPage) main.getEngine();
        try {
            engine.openTopTab();
            assertTrue("the home page", Peek.within(15, () -> "门户首页".equals(engine.getStatus())));
            Object browser = main.gameCanvas.getCurrentScreen();
            main.quickMenu.open();
            Host.press('4');
            assertTrue("the page", Peek.within(15, () -> "常见问题".equals(engine.getStatus())));
            Host.press(PlatformInfo.getRightSoftKey());
            assertTrue("back on the home page", Peek.within(15, () -> "门户首页".equals(engine.getStatus())));
            Host.press(PlatformInfo.getRightSoftKey());
            assertTrue("the browser is left", main.gameCanvas.getCurrentScreen() == main.groupScreen && main.gameCanvas.findScreen(browser) == -1);
        } finally {
            engine.close();
        }
    }

    /** The statistics screen shows the bytes this session moved over the socket. */
    @Test
    public void trafficStatisticsCountTheSession() throws Exception {
        main.onCommand(83);
        assertTrue(main.gameCanvas.getCurrentScreen() instanceof StatsScreen);
        assertTrue(SocketClient.getInBytes() > 0 && SocketClient.getOutBytes() > 0);
        assertNotEquals("0B", Peek.field(main.gameCanvas.getCurrentScreen(), "spentText"));
    }

    /** The server check answers from the stand-in's data, whose release is newer than this build: 发现新版本, 立即更新. */
    @Test
    public void serverCheckAnswers() throws Exception {
        main.onCommand(1038);
        assertTrue("a newer version is offered", Peek.within(40, () -> Flags.isDialogOpen() && StringTable.get(435).equals(Peek.field(main.dialog, "title"))));
        main.dialog.hide();
    }

    /** FIRE on a buddy with an unread message opens the chat with that buddy. */
    @Test
    public void fireOnABuddyWithUnreadMessagesOpensTheChat() throws Exception {
        CacheRecord buddy = PollTask2.findRecord(10002L);
        buddy.addEntry(new RequestBase(1, 10002L, System.currentTimeMillis() / 1000, "hello", (byte) 0));
        Host.selectInLists(main, buddy);
        try {
            main.leftTab.handleKey(Host.key(Canvas.FIRE));
            assertTrue("the chat is shown", Peek.within(2, () -> shown() == main.gameCanvas));
            assertEquals(buddy, Peek.field(main.messageScreen, "currentChat"));
        } finally {
            main.messageScreen.leave();
            main.leftTab.selectEntry((MenuItem) ((Vector) Peek.field(main.leftTab, "nodes")).elementAt(0));
        }
    }

    /** 返回 in the chat's text box, run on the event thread as commands are, goes back to the chat. */
    @Test
    public void textBoxBackGoesBackToTheChat() throws Exception {
        main.openChat(PollTask2.findRecord(10002L));
        boolean[] done = new boolean[1];
        try {
            Display.getDisplay(MainCanvas2.getMidlet()).callSerially(() -> {
                main.messageScreen.onCommand(219);
                main.messageScreen.commandAction((Command) Peek.field(main.messageScreen, "backCmd"), (Displayable) Peek.field(main.messageScreen, "inputBox"));
                done[0] = true;
            });
            assertTrue("the chat is shown again", Peek.within(5, () -> done[0]) && Peek.within(2, () -> shown() == main.gameCanvas));
        } finally {
            main.messageScreen.leave();
        }
    }

    /** 刷新列表 asks first, and its 确定 fetches the lists over a new login, which shows them again. */
    @Test
    public void refreshListConfirmationLogsInAgain() throws Exception {
        main.leftTab.reloadList();
        main.leftTab.selectEntry((MenuItem) ((Vector) Peek.field(main.leftTab, "nodes")).elementAt(0));
        main.leftTab.handleKey(PlatformInfo.getLeftSoftKey());
        ((MenuList2) Peek.field(main.leftTab, "primaryMenu")).setOpen(false);
        main.leftTab.onCommand(23);
        main.leftTab.onLeftSoftKey(null);
        assertFalse(PollTask2.isLoggedIn());
        assertTrue("a new login brings the lists back", Peek.within(20, () -> PollTask2.isLoggedIn() && !Flags.isDialogOpen()
                && !main.groupScreen.reloadPending && main.groupScreen.getSelectedItem() == main.centerTab));
    }
}
