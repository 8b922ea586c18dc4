package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    /** Key request and login over the socket reach the logged-in state; a wrong password is refused. */
    @Test
    public void logsInAndRefusesAWrongPassword() throws Exception {
        Host.start();
        PollTask2.clearAccount();
        assertEquals(0, PollTask2.login(10001L, "wrong1", null));
        assertTrue("the refusal is shown on the logged-out page", Peek.within(15,
                () -> "密码错误，请重新输入".equals(Peek.field(GameApp.gameContext.homeItem, "statusText"))));
        assertTrue(!PollTask2.isLoggedIn() && !PollTask2.isSyncing());

        assertEquals(0, PollTask2.login(10001L, "abc123", null));
        assertTrue("login reaches the logged-in state", Peek.within(15, () -> PollTask2.isLoggedIn()));
        assertTrue("the configuration's service items are listed", PollTask2.messageSync.findBannerItem(9903L) != null);
        assertEquals("the recent list's portal tabs", 2, AppConfig.getCount(7));
        assertTrue("the stand-in's upgrade offer (152) opens the popup", Peek.within(10,
                () -> Flags.isActive() && "下一次".equals(GameApp.gameContext.dialog.getHint())));
        GameApp.gameContext.dialog.hide();
        assertTrue("engine URLs carry the keep-alive's sid (140)", Peek.within(10,
                () -> AppConfig.format("http://portal.example/mail", -1, "").indexOf("?sid=") > 0));
        PollTask2.clearAccount();
    }

    /**
     * 重新登录 logs the stored account in again; a switch from the login form logs the old
     * account out (its buddy, the new account, lists it offline) and closes its chats; the same
     * account logged in elsewhere ends the logged-in state, and the closed socket is noticed.
     */
    @Test
    public void reloginSwitchAndForcedLogout() throws Exception {
        final MainScreen app = Host.logInToLists(10001L);
        PollTask2.addUser(10001L, "abc123", "");
        app.onCommand(15);
        app.onLeftSoftKey(null);
        assertTrue("logged in again", Peek.within(15, () -> PollTask2.isLoggedIn() && !app.groupScreen.busy));

        app.messageScreen.addItem(PollTask2.getOrCreateRecord(10002L));
        app.addEntry(10002L, "abc123");
        assertEquals("the old account's chats are closed", 0, app.messageScreen.getItemCount());
        assertTrue(Peek.within(15, () -> PollTask2.isLoggedIn() && PollTask2.getProfileUin() == 10002L));
        assertTrue("the old account is offline", Peek.within(10, () -> PollTask2.findRecord(10001L).getLevel() == 20));

        ProtocolSession peer = Host.logInPeer(10002L);
        assertTrue("signed in elsewhere", Peek.within(10, () -> !PollTask2.isLoggedIn()));
        assertTrue("the server's close is noticed", Peek.within(5,
                () -> !((SocketClient) Peek.field(PollTask2.protocol, "connection")).isConnected()));
        peer.disconnect();
        Host.logOutOfLists();
    }
}
