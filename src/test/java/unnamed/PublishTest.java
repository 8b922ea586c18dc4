package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import java.util.Vector;

import org.junit.Test;

public class PublishTest {
    private static Display display() {
        return Display.getDisplay(MainCanvas2.getMidlet());
    }

    private static String pageText(WapBrowser b) throws Exception {
        return b.document == null || b.document.getPageData() == null ? "" : new String(b.document.getPageData(), "UTF-8");
    }

    /** Presses DOWN until the focus is on a link whose href starts with prefix, or on the field named so. */
    private static void focus(WapBrowser b, String prefix) throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Node n = ((Page) Peek.field(b.document, "page")).focusNode;
            if (n instanceof AnchorNode && ((AnchorNode) n).href != null && ((AnchorNode) n).href.startsWith(prefix)
                    || n instanceof InputNode && prefix.equals(((InputNode) n).name)) {
                return;
            }
            Host.press(Host.key(Canvas.DOWN));
            Thread.sleep(50);
        }
        throw new AssertionError("no focus on " + prefix);
    }

    /** Types text into the TextBox shown and confirms it with the command of the field owner. */
    private static void type(Object owner, String text) throws Exception {
        assertTrue(Peek.within(5, () -> display().getCurrent() instanceof TextBox));
        TextBox box = (TextBox) display().getCurrent();
        box.setString(text);
        ((javax.microedition.lcdui.CommandListener) owner).commandAction((Command) Peek.field(owner, "okCommand"), box);
    }

    /**
     * J49 and J50d: a picture uploaded from the album page (KqqWap_Act=304) reaches the portal;
     * the post composer picks it from the portal, and the post with title, category and content
     * is published and shown on its topic page.
     */
    @Test
    public void uploadsAPagePictureAndPublishesAPostWithIt() throws Exception {
        Host.logIn(10001L);
        BrowserPage engine = (BrowserPage) GameApp.gameContext.getEngine();
        GameApp.gameContext.openUrl("http://portal.example/album", 1, false);
        assertTrue(Peek.within(15, () -> engine.getCurrentUrl() != null && engine.getCurrentUrl().endsWith("/album")));
        WapBrowser b = ((AppFacade) Peek.field(engine, "facade")).getEngine();
        assertTrue(Peek.within(15, () -> pageText(b).indexOf("登录") >= 0));
        for (int i = 0; i < 2; i++) { // the portal's sign-in form
            focus(b, i == 0 ? "uin" : "pwd");
            Host.press(Host.key(Canvas.FIRE));
            assertTrue(Peek.within(5, () -> display().getCurrent() instanceof TextBox));
            TextBox box = (TextBox) display().getCurrent();
            box.setString(i == 0 ? "10001" : "abc123");
            b.commandAction((Command) Peek.field(b, "cmdCom"), box);
            assertTrue(Peek.within(5, () -> display().getCurrent() == GameApp.gameContext.gameCanvas));
        }
        String oldSid = new String(PollTask2.getSid());
        focus(b, "/login");
        Host.press(Host.key(Canvas.FIRE));
        assertTrue("the album", Peek.within(15, () -> pageText(b).indexOf("的相册") >= 0));
        assertTrue("its KqqWap_Act=16 signs the client in again", Peek.within(15, () -> PollTask2.isLoggedIn()
                && GameApp.gameContext.gameCanvas.getCurrentScreen() instanceof GroupScreen));
        assertTrue("the new login's keep-alive keys (140) bring its sid", Peek.within(15,
                () -> PollTask2.getSid().length > 0 && !new String(PollTask2.getSid()).equals(oldSid)));
        GameApp.gameContext.openUrl(AppConfig.format("http://portal.example/album", -1, ""), 1, false);
        assertTrue("the session's sid opens the album", Peek.within(15, () -> engine.getCurrentUrl().indexOf("sid=") > 0
                && pageText(b).indexOf("的相册") >= 0));
        focus(b, "/album?KqqWap_Act=304");
        Host.press(Host.key(Canvas.FIRE));
        assertTrue("the upload menu", Peek.within(15, () -> display().getCurrent() instanceof List));
        display().setCurrent(GameApp.gameContext.gameCanvas);

        WapBrowser.startImageUpload(b, PngEncoder.toPng(Image.createImage(40, 40)), 1, 4); // as PhotoPicker does
        assertTrue(Peek.within(15, () -> WapBrowser.getUploadData(b) == null));
        assertTrue("the session goes on", PollTask2.isLoggedIn());
        Host.press(PlatformInfo.getLeftSoftKey()); // closes 文件上传成功
        engine.reloadCurrentTab(); // the upload link's page
        assertTrue("the album lists the photo", Peek.within(15, () -> pageText(b).indexOf("/album/photo?id=") >= 0));
        assertTrue("the reload opens no upload menu", !Peek.within(2, () -> display().getCurrent() instanceof List));
        focus(b, "/dl/photo"); // 下载 asks to save the picture, and 返回 leaves it on the page
        Host.press(Host.key(Canvas.FIRE));
        assertTrue("the download prompt", Peek.within(15, () -> MainCanvas2.getScreen(GameApp.gameContext.gameCanvas) instanceof DownloadTask && Flags.isDialogOpen()));
        Host.press(PlatformInfo.getRightSoftKey());
        assertTrue(MainCanvas2.getScreen(GameApp.gameContext.gameCanvas) instanceof WebContentScreen && !Flags.isDialogOpen());

        GameApp.gameContext.compose();
        ChatPostScreen post = engine.getPostScreen();
        assertTrue("the categories came", Peek.within(15, () -> post.draft.getBody().length() > 0));
        Host.press(Host.key(Canvas.FIRE));
        type(post, "山顶");
        Host.press(Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.DOWN));
        Host.press(Host.key(Canvas.FIRE));
        type(post, "风景很好");
        post.onCommand(11031); // 插入图片 > 选择图片: the pick page of the portal
        assertTrue(Peek.within(15, () -> pageText(b).indexOf("选择图片") >= 0));
        focus(b, "/album/photo?id=");
        Host.press(Host.key(Canvas.FIRE));
        assertTrue("the picture is in the post", Peek.within(15, () -> post.draft.getContent().endsWith("/pic0")));

        assertTrue("back in the composer", Peek.within(5, () -> MainCanvas2.getScreen(GameApp.gameContext.gameCanvas) == post));
        Host.press(PlatformInfo.getRightSoftKey()); // 发表
        assertTrue("published", Peek.within(15, () -> Flags.isDialogOpen() && !engine.loadingView.visible));
        assertEquals("the picked picture counts as uploaded", 1, Peek.field(post, "uploadedCount"));
        Host.press(PlatformInfo.getLeftSoftKey());
        assertTrue("the topic page shows the post", Peek.within(15, () -> pageText(b).indexOf("山顶") >= 0));
        assertTrue(pageText(b).indexOf("风景很好") >= 0 && pageText(b).indexOf("<img src=\"http://portal.example/album/photo?id=") >= 0);
        engine.close();

        // A buddy of the publisher finds the space reminder in the 9902 service item.
        PollTask2.clearAccount();
        assertEquals(0, PollTask2.login(10002L, "abc123", null));
        assertTrue("the space reminder arrives", Peek.within(20, () -> PollTask2.messageSync.findBannerItem(9902L) != null
                && ((Vector) Peek.field(PollTask2.messageSync.findBannerItem(9902L), "recentMessages")).size() > 0));
        RequestBase tip = PollTask2.messageSync.findBannerItem(9902L).nextMessage(false);
        assertEquals(14, tip.status);
        assertEquals("小明的空间有更新", tip.getText());
        PollTask2.clearAccount();
    }

    /**
     * J48 and J50b: 浏览器 opens the engine's home page when it shows none, the contact menus'
     * 查看资料 opens the buddy's profile page, and the space reminder's 加入 the user's own space.
     */
    @Test
    public void theEngineOpensItsHomeTheProfileAndTheSpaceReminderPages() throws Exception {
        Host.logIn(10001L);
        BrowserPage engine = (BrowserPage) GameApp.gameContext.getEngine();
        engine.close();
        GameApp.gameContext.openTopTab();
        assertTrue("the home page", Peek.within(15, () -> "门户首页".equals(engine.getStatus())));
        GameApp.gameContext.showContact(10002L, 0);
        assertTrue("the profile page", Peek.within(15, () -> engine.getStatus().indexOf("个人资料") >= 0));
        WapBrowser b = ((AppFacade) Peek.field(engine, "facade")).getEngine();
        assertTrue(pageText(b).indexOf("小红(10002)") >= 0);

        GameApp.gameContext.showForm(new RequestBase(1, 9902L, 0L, 0, "您的好友更新了空间", "山顶"));
        assertTrue("the form names the post", ((StringItem) ((Form) display().getCurrent()).get(1)).getText().indexOf("山顶") >= 0);
        GameApp.gameContext.commandAction((Command) Peek.field(GameApp.gameContext, "okCommand"), display().getCurrent());
        assertTrue("the space page", Peek.within(15, () -> engine.getStatus().indexOf("好友空间更新") >= 0));
        assertTrue(pageText(b).indexOf("小明(10001)") >= 0);
        engine.close();
        PollTask2.clearAccount();
    }

    /** 按"5" shows the waiting mails and the notice one by one; then the 服务 session leaves the status area. */
    @Test
    public void key5ShowsEachWaitingNoticeAndThenNoMore() throws Exception {
        MainScreen app = Host.logInToLists(10001L);
        assertTrue("this login's mails and notice wait behind 按\"5\"", Peek.within(15, () -> DataStore.getCountB() == 3L
                && PollTask2.currentChat() instanceof ChatSession && PollTask2.currentChat().getId() == 9903L));
        ChatSession service = (ChatSession) PollTask2.currentChat();
        app.reconnecting = true; // as GroupScreen.start sets it after a login from the form
        for (int n = service.getUnreadCount(); n > 0; n--) {
            assertEquals(service, PollTask2.currentChat());
            assertTrue(app.handleCurrentItem());
            app.gameCanvas.popTo(app.groupScreen);
        }
        assertTrue(PollTask2.chatEventHandler.recent.indexOf(service) < 0);
        PollTask2.clearAccount();
    }

    /** The stand-in's mail notices count in 邮件提醒 and open the mail page; its 打开 opens the mail in its folder. */
    @Test
    public void aMailNoticeOpensTheMailPageAndTheMailbox() throws Exception {
        Host.logIn(10001L);
        assertTrue("two mails and a tel: notice", Peek.within(15, () -> DataStore.getCountB() == 3L));
        AppContext2 list = GameApp.gameContext.leftTab;
        list.reloadList(); // as GroupScreen.showMenu does when the lists change
        GameApp.gameContext.groupScreen.showList(list);
        GameApp.gameContext.gameCanvas.showScreen(GameApp.gameContext.groupScreen, true);
        for (int i = 0; i < 10 && !(MainCanvas2.getScreen(GameApp.gameContext.gameCanvas) instanceof MailDetailPage); i++) {
            MenuItem node = list.getNodeAt(((Integer) Peek.field(list, "selectedIndex")).intValue());
            list.handleKey(Host.key(node != null && (node.data instanceof ChatSession && ((ChatSession) node.data).getId() == 9903L || node.data instanceof Integer && !node.selected) ? Canvas.FIRE : Canvas.DOWN));
            Thread.sleep(100);
        }
        MailDetailPage mail = (MailDetailPage) MainCanvas2.getScreen(GameApp.gameContext.gameCanvas);
        assertEquals("周末聚餐", Peek.field(mail, "subject"));
        mail.onCommand(701); // 打开
        BrowserPage engine = (BrowserPage) GameApp.gameContext.getEngine();
        assertTrue("the mail in its folder", Peek.within(15, () -> engine.getCurrentUrl() != null && engine.getCurrentUrl().startsWith("http://portal.example/mail")
                && engine.getCurrentUrl().endsWith("mailId=m17&foldId=1")));
        engine.close();
        PollTask2.clearAccount();
    }
}
