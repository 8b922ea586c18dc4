package unnamed;

/**
 * The configuration object built at start-up: it binds the config store to the HTTP queue and
 * the main screen, loads the stored configuration (init) and builds the Q-UA layout string.
 */
public final class Config extends AppConfig {
    /** Off-screen drawing; switched off when the device cannot create the buffer. */
    public static boolean offscreenEnabled = true;

    private final NetworkChecker http;
    private final MainScreen screen;

    public Config(NetworkChecker http, MainScreen screen) {
        this.http = http;
        this.screen = screen;
        AppConfig.requestQueue = http;
        AppConfig.sink = new Sink(screen);
    }

    /**
     * Loads the stored configuration.
     */
    public final void init() {
        AppConfig.load();
    }

    /**
     * The screen layout part of the Q-UA header: width, height and font height in pixels plus
     * the build id, e.g. "W=240&H=320&F=16&B=100045".
     */
    public static String createLayout(int width, int height, int fontHeight) {
        StringBuffer sb = new StringBuffer();
        sb.append("W=").append(width);
        sb.append("&H=").append(height);
        sb.append("&F=").append(fontHeight);
        sb.append("&B=").append(PlatformInfo.buildId);
        return sb.toString();
    }

    /**
     * Whether text(id) is configured; callers append to it as a URL prefix.
     */
    public static String getUrlPrefix(byte id) {
        return AppConfig.text(id);
    }
}
