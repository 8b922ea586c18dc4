package unnamed;

/**
 * Stands in for the page engine when its class cannot be loaded. It owns no tabs, so the
 * carousel shows only the built-in lists; URLs it is asked to open go to the platform browser.
 */
public final class NullEngine implements GameEngine {
    private MainScreen owner;
    private boolean active;

    public NullEngine(MainScreen owner) {
        this.owner = owner;
    }

    public final void init(MainCanvas2 canvas, MainScreen screen, PollTask2 pollTask, GameStats stats, GroupScreen groupScreen, NetworkChecker http, AppConfig config) {
        this.owner = screen;
    }

    public final void dispatch(int code, long uin, String text) {
    }

    public final void submit(String url) {
        openExternal(url);
    }

    public final void sendText(String text) {
        openExternal(text);
    }

    public final void sendCommand(String url) {
        openExternal(url);
    }

    public final void sendRequest(int code, long uin, String params) {
    }

    public final void sendAction(int kind, int mode, String url) {
    }

    /**
     * Hands an http URL to the platform. Anything else is ignored.
     */
    private void openExternal(String url) {
        if (url == null || !url.startsWith("http")) {
            return;
        }
        try {
            MainCanvas2.getMidlet().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void update(int event, int value) {
    }

    public final void post(int event, int value) {
    }

    public final void postEvent(int event, int value) {
    }

    public final void refresh(int paletteIndex) {
    }

    public final void flush() {
    }

    public final void reset() {
        this.active = false;
    }

    public final void applyMode(boolean mode) {
    }

    public final boolean canCancel(Object item) {
        return false;
    }

    public final boolean owns(Object item) {
        return false;
    }

    public final boolean isCurrentItem(Object item) {
        return false;
    }

    /**
     * With no engine tabs the engine slot sits at the start of the carousel.
     */
    public final int getTabIndex() {
        return 0;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final String getStatus() {
        return "";
    }

    public final void moveSelection(int from, int step) {
    }

    public final int getDefaultValue() {
        return 0;
    }

    public final void openTopTab() {
        this.owner.showHome();
    }

    public final void reloadCurrentTab() {
    }
}
