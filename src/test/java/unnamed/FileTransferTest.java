package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class FileTransferTest {

    /**
     * The buddy's phone: a second copy of the program in its own class loader (so its statics are
     * its own), run headless like Host does, against the stand-in Host already started.
     */
    public static final class Peer {
        public static void login(long uin) throws Exception {
            if (GameApp.gameContext != null) {
                PollTask2.login(uin, "abc123", null);
                Peek.within(15, () -> PollTask2.isLoggedIn());
                return;
            }
            Host.newEmulator().initMIDlet(true);
            Peek.within(30, () -> GameApp.gameContext != null && GameApp.gameContext.groupScreen != null);
            PollTask2.login(uin, "abc123", null);
            Peek.within(15, () -> PollTask2.isLoggedIn());
        }

        /** Opens the chat with uin, accepts its file into memory once offered, returns the bytes. */
        public static byte[] receiveFrom(long uin) throws Exception {
            MessageScreen chat = GameApp.gameContext.messageScreen;
            GameApp.gameContext.openChat(uin, null);
            Object before = Peek.field(chat, "currentMedia");
            if (!Peek.within(30, () -> Peek.field(chat, "currentMedia") != before)) {
                return null;
            }
            ConnectionState media = (ConnectionState) Peek.field(chat, "currentMedia");
            String name = media.getText();
            if (media.getPhase() == 28) { // still offered: a short voice message is taken unasked
                chat.onCommand(224); // 接收
            }
            Peek.within(30, () -> PollTask2.getCurrentTask() == null);
            return PollTask2.getTaskPayload(name);
        }

        /** Opens the received voice message in the viewer, as 查看 does; true once it plays. */
        public static boolean playReceived() throws Exception {
            MessageScreen chat = GameApp.gameContext.messageScreen;
            MessageListView list = (MessageListView) Peek.field(chat, "messageList");
            Peek.within(10, () -> list.size() > 0 && list.get(list.size() - 1).getFileType() == 3);
            new FileViewScreen(GameApp.gameContext).open(list.get(list.size() - 1), (ChatEntry) Peek.field(chat, "currentChat"));
            return Peek.within(5, () -> Peek.field(GameApp.gameContext.audioPlayer, "player") != null
                    && ((Player) Peek.field(GameApp.gameContext.audioPlayer, "player")).getState() == Player.STARTED);
        }

        /** The newest message of chat group id, once one arrives: its category and picture names. */
        public static String groupMessage(long id) throws Exception {
            Peek.within(20, () -> PollTask2.findGroup(id) != null && PollTask2.findGroup(id).getHistory().size() > 0);
            RequestBase message = (RequestBase) PollTask2.findGroup(id).getHistory().elementAt(0);
            return message.category + " " + message.getText() + " " + message.items;
        }

        public static void logout() {
            PollTask2.clearAccount();
        }
    }

    private static Class peer;

    /** The buddy's phone, logged in as uin (started on the first call). */
    private static Class peer(long uin) throws Exception {
        if (peer == null) {
            List urls = new ArrayList();
            String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
            for (int i = 0; i < path.length; i++) {
                urls.add(new File(path[i]).toURI().toURL());
            }
            peer = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())
                    .loadClass(Peer.class.getName());
        }
        peer.getMethod("login", long.class).invoke(null, new Long(uin));
        return peer;
    }

    private static MainScreen loginAndOpenChat(long uin, long buddy) throws Exception {
        Host.logIn(uin);
        GameApp.gameContext.openChat(buddy, null);
        return GameApp.gameContext;
    }

    /** A camera snapshot sent to a buddy arrives at the buddy's phone byte for byte. */
    @Test
    public void snapshotSentToABuddyArrivesWhole() throws Exception {
        Host.start();
        System.setProperty("supports.video.capture", "true");
        Class buddy = peer(10002L);
        MainScreen main = loginAndOpenChat(10001L, 10002L);
        main.messageScreen.onCommand(204); // 拍照
        Widget camera = main.gameCanvas.getCurrentScreen();
        assertTrue("the camera opens", camera instanceof CameraCapture);
        camera.onKeyEvent(PlatformInfo.getLeftSoftKey());
        assertTrue("a snapshot is taken", Peek.within(10, () -> CameraCapture.isCaptured()));
        byte[] photo = (byte[]) CameraCapture.getImageData().clone();
        camera.onKeyEvent(PlatformInfo.getLeftSoftKey()); // 发送

        byte[] received = (byte[]) buddy.getMethod("receiveFrom", long.class).invoke(null, new Long(10001L));
        assertNotNull("the buddy is offered the picture", received);
        assertArrayEquals(photo, received);
        buddy.getMethod("logout").invoke(null);
        PollTask2.clearAccount();
        System.clearProperty("supports.video.capture");
    }

    /** A voice message recorded on the (stand-in) microphone reaches the buddy, who plays it. */
    @Test
    public void voiceMessageIsRecordedSentAndPlayed() throws Exception {
        Host.start();
        System.setProperty("supports.audio.capture", "true");
        System.setProperty("audio.encodings", "encoding=amr");
        Class buddy = peer(10002L);
        MainScreen main = loginAndOpenChat(10001L, 10002L);
        main.messageScreen.onCommand(205); // 语音
        Thread.sleep(1500);
        main.messageScreen.onKeyEvent(PlatformInfo.getLeftSoftKey()); // 发送
        assertTrue("the recording goes out as a voice message", Peek.within(5, () ->
                Peek.field(main.messageScreen, "currentMedia") != null
                && ((ConnectionState) Peek.field(main.messageScreen, "currentMedia")).text.endsWith("0.amr")));
        long recorded = ((ConnectionState) Peek.field(main.messageScreen, "currentMedia")).time;

        byte[] voice = (byte[]) buddy.getMethod("receiveFrom", long.class).invoke(null, new Long(10001L));
        assertNotNull("the buddy is offered the voice message", voice);
        assertEquals("the buddy gets all the phone recorded", recorded, voice.length);
        assertTrue("the buddy plays it", ((Boolean) buddy.getMethod("playReceived").invoke(null)).booleanValue());
        buddy.getMethod("logout").invoke(null);
        PollTask2.clearAccount();
        System.clearProperty("supports.audio.capture");
        System.clearProperty("audio.encodings");
    }

    /** A small PNG of the program's own. */
    private static byte[] picture() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        InputStream in = FileTransferTest.class.getResourceAsStream("/filetype.png");
        for (int c; (c = in.read()) != -1;) {
            png.write(c);
        }
        return png.toByteArray();
    }

    /** A picture uploaded to a chat group reaches the other members as a picture. */
    @Test
    public void groupPictureReachesAMemberAsAPicture() throws Exception {
        Host.start();
        Class member = peer(10002L);
        Host.logIn(10001L);
        assertTrue(Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
        byte[] picture = picture();
        PollTask2.startGroupUpload(PollTask2.findGroup(30001L), picture.length, new CachedStream(picture));
        String message = (String) member.getMethod("groupMessage", long.class).invoke(null, new Long(30001L));
        assertTrue(message, message.matches("3 \\[图片\\] \\[[0-9A-F]{32}\\.png\\]"));
        member.getMethod("logout").invoke(null);
        PollTask2.clearAccount();
    }

    /** A non-VIP account uploads three group pictures a day; the fourth pick is refused. */
    @Test
    public void fourthGroupPictureOfADayIsRefused() throws Exception {
        Host.logIn(10001L);
        assertTrue(Peek.within(15, () -> PollTask2.findGroup(30001L) != null));
        MainScreen main = GameApp.gameContext;
        main.openChat(PollTask2.findGroup(30001L));
        byte[] picture = picture();
        while (PollTask2.getGroupFileCount() < 3 || PollTask2.getLastGroupFileTime() / 86400000L
                != System.currentTimeMillis() / 86400000L) {
            final int before = PollTask2.getGroupFileCount();
            PollTask2.startGroupUpload(PollTask2.findGroup(30001L), picture.length, new CachedStream(picture));
            assertTrue("the upload completes", Peek.within(20,
                    () -> PollTask2.getUploadState() == 0 && PollTask2.getGroupFileCount() != before));
        }
        main.messageScreen.onCommand(237); // 选择图片
        assertTrue(Flags.isActive());
        assertEquals("the left key confirms", Strings.get(0), main.dialog.getTitle());
        main.dialog.hide();
        PollTask2.clearAccount();
    }
}
