package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PresenceTest {
    /**
     * A second session (account 10001, on the program's own ProtocolSession) goes away,
     * then logs out; its buddy 10002, logged in through the program, sees the row change to 30,
     * then to offline (20).
     */
    @Test
    public void statusChangeAndLogoutReachTheBuddysList() throws Exception {
        Host.logIn(10002L);
        assertTrue(Peek.within(20, () -> PollTask2.findRecord(10001L) != null));

        final ProtocolSession peer = Host.logInPeer(10001L);
        assertTrue("the buddy shows online", Peek.within(10, () -> PollTask2.findRecord(10001L).getLevel() == 10));

        peer.sendShort((short) 30, null);
        assertTrue("the buddy shows away", Peek.within(10, () -> { peer.pump(); return PollTask2.findRecord(10001L).getLevel() == 30; }));

        peer.disconnect();
        assertTrue("the buddy shows offline", Peek.within(10, () -> PollTask2.findRecord(10001L).getLevel() == 20));
        PollTask2.clearAccount();
    }

    /** Logging out stops a keep-alive the server switched on, so the next login runs. */
    @Test
    public void logoutStopsTheKeepAlive() throws Exception {
        Host.start();
        PollTask2.clearAccount();
        RecordPacket on = new RecordPacket();
        on.sequence = 138;
        on.timestamp8 = 180;
        PollTask2.chatEventHandler.onPacket(on);
        assertTrue(PollTask2.heartbeat.isActive());

        PollTask2.clearAccount();
        assertEquals(0, PollTask2.login(10001L, "abc123", null));
        assertTrue("login runs again after the logout", Peek.within(15, () -> PollTask2.isLoggedIn()));
        PollTask2.clearAccount();
    }
}
