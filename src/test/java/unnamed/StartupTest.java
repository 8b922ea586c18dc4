package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartupTest {
    /** MainMIDlet -> GameApp.start2 -> splash -> StartupTask2 -> MainScreen.start -> the pages. */
    @Test
    public void midletBuildsTheScreensAndLoadsTheWebEngine() throws Exception {
        Host.start();
        MainScreen main = GameApp.gameContext;
        assertNotNull("start2 built the main screen", main);
        assertNotNull("start() built the logged-out page", main.homeItem);
        assertNotNull("start() built the carousel", main.groupScreen);
        assertNotNull("StartupTask2 built the engine core", GameApp.inputHandler);
        assertSame(main.gameCanvas, Display.getDisplay(MainCanvas2.getMidlet()).getCurrent());
        // The engine is loaded by name; NullEngine would mean the web engine is missing.
        assertTrue(main.getEngine() instanceof d);
    }
}
