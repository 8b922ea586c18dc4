package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TokenTest {
    /** 2010-01-01 12:00:10 GMT+8, 10 s into a 30 s window. */
    private static final long T = 1262318410000L;

    private static String codeAt(TokenScreen token, long millis) {
        token.setTimeOffset(millis - System.currentTimeMillis());
        token.refreshIfDue();
        return token.getTokenCode();
    }

    /** SHA-256 over seed and GMT+8 time, cut to the 30 s window, folded to 6 digits. */
    @Test
    public void dynamicPasswordFollowsTheThirtySecondWindow() throws Exception {
        Host.start();
        TokenScreen token = GameApp.network.menuScreen;
        byte[] oldKey = token.secretKey;
        long oldOffset = token.timeOffset;
        try {
            token.secretKey = new byte[16];
            for (int i = 0; i < 16; i++) {
                token.secretKey[i] = (byte) (i * 17 + 3);
            }
            assertEquals("159656", codeAt(token, T));
            assertEquals("same window, same code", "159656", codeAt(token, T + 15000));
            assertEquals("next window", "850105", codeAt(token, T + 30000));
        } finally {
            token.secretKey = oldKey;
            token.setTimeOffset(oldOffset);
        }
    }

    private static Flags dialog() {
        return GameApp.network.resourceFactory;
    }

    /** Presses the dialog's left soft key once the SMS cost confirmation is open. */
    private static void acceptSmsDialog() throws Exception {
        assertTrue("SMS confirmation asked", Peek.within(15,
                () -> Flags.isActive() && dialog().getSelected() == GameController.SCREEN_MODE));
        dialog().handleKey(PlatformInfo.getLeftSoftKey());
    }

    private static void enter(AbstractPanel screen, String field, String number) {
        ((TextInputField) Peek.field(screen, field)).setText(number);
        screen.onLeftKey(); // "确认" ends editing
        screen.onLeftKey(); // "下一步"
    }

    private static int state(Object screen) {
        return ((Integer) Peek.field(screen, "state")).intValue();
    }

    /** SMS activation, then 绑定 from the password form and 绑定其他QQ against the token desk; refusals keep the list. */
    @Test
    public void activatesAndBindsAnotherAccount() throws Exception {
        Host.start();
        GameController c = GameApp.network;
        c.display.showScreen(GameApp.gameContext.groupScreen, true);
        c.showHome();
        c.tokenPage.onLeftKey(); // 开始设置
        enter(c.inboxScreen, "inputField", "10001");
        acceptSmsDialog();
        assertTrue("activated", Peek.within(20, () -> state(c.inboxScreen) == 3));
        assertTrue(c.connection.activated);
        assertTrue(c.connection.uinList.contains(new Long(10001L)));
        c.inboxScreen.onRightKey(); // 完成
        assertSame(c.menuScreen, c.display.getCurrentScreen());

        new TokenScreen(c); // 修改密码 → 绑定 (result 111) comes without the code screen
        c.inputScreen.showTextWithCode("", 111);
        c.inputScreen.onLeftKey(); // 绑定
        enter(c.messageScreen, "phoneInput", "10002");
        acceptSmsDialog();
        assertTrue("bound", Peek.within(20, () -> state(c.messageScreen) == 3));
        assertTrue(c.connection.uinList.contains(new Long(10002L)));

        c.messageScreen.onRightKey();
        c.menuScreen.onCommand(1300);
        enter(c.messageScreen, "phoneInput", "10003"); // has no security phone
        assertTrue("refused with 102", Peek.within(15, () -> state(c.messageScreen) == 4));
        assertEquals("该QQ号码尚未绑定密保手机，请先绑定密保手机。", Peek.field(c.messageScreen, "statusMessage"));

        c.messageScreen.onRightKey();
        enter(c.messageScreen, "phoneInput", "10002"); // already bound here
        acceptSmsDialog();
        assertTrue("bind refused", Peek.within(20, () -> state(c.messageScreen) == 2));
        assertEquals("该QQ号码已绑定此手机令牌。", Peek.field(c.messageScreen, "statusMessage"));
        assertFalse(c.connection.uinList.contains(new Long(10003L)));
    }
}
