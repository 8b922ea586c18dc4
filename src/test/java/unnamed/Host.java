package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets MicroEmulator's default device up once per test run, headless and with no window, so that
 * lcdui's Image, Font and Canvas work in tests; start() also starts the program itself, the way
 * the README's run command does, against the stand-in server of stubs/standin on loopback.
 */
final class Host {
    static final int PORT = Integer.getInteger("host.port", 18080).intValue();
    private static Common emulator;
    private static boolean programStarted;

    static synchronized Common device() {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            System.setProperty("kqq.server", "127.0.0.1:" + PORT);
            try {
                // A copy of the data, so the stand-in's own state (tokens.txt beside it) starts empty.
                java.nio.file.Path data = java.nio.file.Files.createTempDirectory("standin").resolve("accounts.txt");
                java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/standin/accounts.txt"), data);
                standin.StandInServer.main(new String[] {String.valueOf(PORT), data.toString()});
                emulator = newEmulator();
            } catch (Exception e) {
                throw new IllegalStateException("MicroEmulator did not start", e);
            }
        }
        return emulator;
    }

    /** A headless MicroEmulator on the default device, set up to run MainMIDlet. */
    static Common newEmulator() throws Exception {
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        args.add("--appclassloader");
        args.add("system");
        args.add("com.tencent.kqq2006.MainMIDlet");
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        return common;
    }

    /** Starts the program if needed and logs in as uin (password abc123) from a logged-out state. */
    static void logIn(long uin) throws Exception {
        start();
        PollTask2.clearAccount();
        assertEquals(0, PollTask2.login(uin, "abc123", null));
        assertTrue(uin + " logs in", Peek.within(15, () -> PollTask2.isLoggedIn()));
        // The stand-in offers its data's upgrade (frame 152) once the lists are loaded; 下一次 closes it.
        if (Peek.within(5, () -> Flags.isActive() && "下一次".equals(GameApp.gameContext.dialog.getHint()))) {
            GameApp.gameContext.dialog.hide();
        }
    }

    /** Logs in as uin and builds the contact lists, as a login from the program's form does. */
    static MainScreen logInToLists(long uin) throws Exception {
        logIn(uin);
        GameApp.gameContext.initPanels();
        return GameApp.gameContext;
    }

    /**
     * A second session on the stand-in (a peer, not the program's own), logged in as uin with
     * password abc123; it writes on pump().
     */
    static ProtocolSession logInPeer(long uin) throws Exception {
        final Vector replies = new Vector();
        EventListener collect = new EventListener() {
            public void onPacket(PacketFrame frame) {
                replies.addElement(new Integer(frame.sequence));
            }
        };
        final ProtocolSession peer = new ProtocolSession(collect, new ErrorListener());
        peer.connect();
        peer.sendStrings(uin, "zh-CN", "peer", "peer", collect);
        assertTrue(Peek.within(10, () -> { peer.pump(); return replies.contains(new Integer(73)); }));
        peer.sendLogin(uin, "abc123", (short) 0, (short) 0, "zh-CN", null, new byte[0], "peer".getBytes(), collect);
        assertTrue(Peek.within(10, () -> { peer.pump(); return replies.contains(new Integer(80)); }));
        return peer;
    }

    /** Goes back to the contact lists and logs out. */
    static void logOutOfLists() {
        GameApp.gameContext.gameCanvas.popTo(GameApp.gameContext.groupScreen);
        PollTask2.clearAccount();
    }

    /** Reloads the buddy list and selects the row of record. */
    static void selectInLists(MainScreen main, Object record) {
        main.leftTab.reloadList();
        Vector groups = (Vector) Peek.field(main.leftTab, "nodes");
        for (int i = 0; i < groups.size(); i++) {
            Vector rows = ((MenuItem) groups.elementAt(i)).children;
            for (int j = 0; rows != null && j < rows.size(); j++) {
                if (((MenuItem) rows.elementAt(j)).data == record) {
                    main.leftTab.selectEntry((MenuItem) rows.elementAt(j));
                }
            }
        }
    }

    /** Presses and releases a key on the program's canvas. */
    static void press(int keyCode) {
        MainCanvas2 canvas = GameApp.gameContext.gameCanvas;
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** The key code of a game action on the program's canvas. */
    static int key(int gameAction) {
        return GameApp.gameContext.gameCanvas.getKeyCode(gameAction);
    }

    /** Starts MainMIDlet once, as the host does, and waits until its screens are built. */
    static synchronized void start() throws InterruptedException {
        Common common = device();
        if (!programStarted) {
            common.initMIDlet(true);
            programStarted = true;
        }
        for (int i = 0; i < 300 && !ready(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean ready() {
        return GameApp.gameContext != null && GameApp.gameContext.screensReady;
    }

    private Host() {
    }
}
