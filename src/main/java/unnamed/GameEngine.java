package unnamed;

/**
 * The embedded page engine that MainScreen loads by class name. It owns the engine tabs of the
 * main carousel and receives the commands of the screens (dispatch codes, URLs to submit, theme
 * and lifecycle updates).
 */
public interface GameEngine {
    void init(MainCanvas2 canvas, MainScreen screen, PollTask2 pollTask, GameStats stats, GroupScreen groupScreen, NetworkChecker http, AppConfig config);

    void dispatch(int code, long uin, String text);

    void submit(String url);

    void sendText(String text);

    void sendCommand(String url);

    void sendRequest(int code, long uin, String params);

    void sendAction(int kind, int mode, String url);

    void update(int event, int value);

    void post(int event, int value);

    void postEvent(int event, int value);

    void refresh(int paletteIndex);

    void flush();

    void reset();

    void applyMode(boolean mode);

    boolean canCancel(Object item);

    boolean owns(Object item);

    boolean isCurrentItem(Object item);

    int getTabIndex();

    void setActive(boolean active);

    String getStatus();

    void moveSelection(int from, int step);

    int getDefaultValue();

    void openTopTab();

    void reloadCurrentTab();
}
