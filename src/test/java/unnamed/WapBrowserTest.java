package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class WapBrowserTest {
    private static final String HOME = "http://portal.example/";

    private static Page page(WapBrowser b) {
        return (Page) Peek.field(b.document, "page");
    }

    /** Waits until the engine shows url with the given title (the address is set before the page arrives). */
    private static boolean loaded(BrowserPage engine, String url, String title) throws Exception {
        return Peek.within(15, () -> url.equals(engine.getCurrentUrl())
                && title.equals(((AppFacade) Peek.field(engine, "facade")).getEngine().document.getTitle()));
    }

    /** Presses DOWN until the focus is on a link to href, or on the field named name. */
    private static void focus(WapBrowser b, String target) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Node n = page(b).focusNode;
            if (n instanceof AnchorNode && target.equals(((AnchorNode) n).href)
                    || n instanceof InputNode && target.equals(((InputNode) n).name)) {
                return;
            }
            Host.press(Host.key(Canvas.DOWN));
            Thread.sleep(50); // the page is laid out when it is painted
        }
        throw new AssertionError("no focus on " + target);
    }

    /** The engine opens the portal, follows a link, posts a WML form and goes back. */
    @Test
    public void opensFollowsPostsAFormAndGoesBack() throws Exception {
        Host.start();
        BrowserPage engine = (BrowserPage) GameApp.gameContext.getEngine();
        engine.close(); // another test may have left the same page open
        GameApp.gameContext.openUrl(HOME, 1, false);
        assertTrue(loaded(engine, HOME, "门户首页"));
        WapBrowser b = ((AppFacade) Peek.field(engine, "facade")).getEngine();
        assertTrue("the image, 7 links and the field of the card", Peek.within(5, () -> page(b).focusables.size() == 9));

        focus(b, "/guestbook");
        Host.press(Host.key(Canvas.FIRE));
        assertTrue(loaded(engine, HOME + "guestbook", "留言板"));

        focus(b, "msg");
        Host.press(Host.key(Canvas.FIRE));
        Display display = Display.getDisplay(MainCanvas2.getMidlet());
        TextBox box = (TextBox) display.getCurrent();
        box.setString("你好门户");
        b.commandAction((Command) Peek.field(b, "cmdCom"), box); // 确定
        assertTrue(Peek.within(5, () -> display.getCurrent() == GameApp.gameContext.gameCanvas));
        focus(b, "/guestbook"); // 发表: <go method="post"> with $(name) and $(msg)
        Host.press(Host.key(Canvas.FIRE));
        assertTrue("the posted note is listed", Peek.within(15,
                () -> new String(b.document.getPageData(), "UTF-8").indexOf("匿名") >= 0));
        assertTrue(new String(b.document.getPageData(), "UTF-8").indexOf("你好门户") >= 0);

        Host.press('8'); // back
        assertTrue(loaded(engine, HOME, "门户首页"));
        assertEquals(1, b.document.history.size());
    }

    /** A code opens its page from the configuration (群空间); a page that fails leaves no bar up. */
    @Test
    public void aCodeOpensItsConfiguredPageAndAFailedPageLeavesNoBar() throws Exception {
        Host.logIn(10001L);
        BrowserPage engine = (BrowserPage) GameApp.gameContext.getEngine();
        engine.close();
        GameApp.gameContext.openGroup(30001L);
        assertTrue(Peek.within(15, () -> "群空间".equals(engine.getStatus())));
        WapBrowser b = ((AppFacade) Peek.field(engine, "facade")).getEngine();
        assertTrue(new String(b.document.getPageData(), "UTF-8").indexOf("周末爬山(30001)") >= 0);
        GameApp.gameContext.openUrl("http://nohost.example/", 1, false);
        assertTrue(Peek.within(15, () -> String.valueOf(GameApp.gameContext.getMessage()).startsWith("抱歉")
                && !GameApp.gameContext.scrollLabel.visible));
        engine.close();
        PollTask2.clearAccount();
    }
}
