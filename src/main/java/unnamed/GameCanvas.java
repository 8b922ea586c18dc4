package unnamed;

/**
 * Login status of the signed-in account as the token screens see it (not the MIDP game canvas).
 * getStatus reads the IM core, so it is always current.
 */
public final class GameCanvas {

    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;

    public final int getStatus() {
        return PollTask2.isLoggedIn() ? STATUS_ONLINE : STATUS_OFFLINE;
    }
}
