/*
 * Holds the program's shared objects in static fields and wires them together once at start-up,
 * and starts threads for loading and stopping. start2 builds the main screen first, since the
 * controller, layout and config take it or its size; it then creates the network checker, config
 * and stats, initialises the screen, loads counters and stamps the start time, and only then gives
 * the controller its settings and canvas and creates its screens.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class GameApp {
    private static MIDlet midlet;
    public static MainScreen gameContext;
    public static AppRuntime2 inputHandler;
    public static Config config;
    public static NetworkChecker httpClient;
    public static GameStats timer;
    public static GameController network = null;


    public static void start2(MIDlet midlet) {
        GameApp.midlet = midlet;
        gameContext = new MainScreen(GameApp.midlet);
        network = new GameController();
        network.setMainScreen(gameContext);
        httpClient = new NetworkChecker(4, 20);
        httpClient.setQua(Config.createLayout(gameContext.getScreenWidth(), gameContext.getScreenHeight(), UiResources.font.getHeight()));
        config = new Config(httpClient, gameContext);
        timer = new GameStats(config);
        gameContext.setHandlers(inputHandler, config);
        gameContext.init();
        SocketClient.loadCounters();
        gameContext.startTime = System.currentTimeMillis();
        network.setSettings(httpClient);
        network.setGameCanvas(gameContext.gameCanvas);
        network.createScreens();
    }

    public static void startLoader() {
        Thread th = new Thread(new StartupTask2());
        th.start();
    }

    /**
     * Does nothing when start2 has not yet created the main screen.
     */
    public static void pause() {
        if (gameContext != null) {
            gameContext.shutdown();
        }
    }

    static void startRefresher() {
        Thread th = new Thread(new StopTask());
        th.start();
    }
}
