package unnamed;

/**
 * The handling of a raw server message that reaches the carousel.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * A raw message answer of type msgType: a non-zero status is a failure, and the server's
     * error text is shown to the user; a successful answer needs nothing shown.
     */
    public static void handle(MainScreen screen, byte msgType, byte status, String errorMsg, byte[] results) {
        if (screen == null || status == 0) {
            return;
        }
        String text = errorMsg;
        if (text == null || text.length() == 0) {
            text = "操作失败（错误码 " + status + "）";
        }
        screen.showNotice(text, 1);
    }
}
