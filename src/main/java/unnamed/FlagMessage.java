package unnamed;

/**
 * A view-mode switch pushed by the server (command 134).
 */
public final class FlagMessage extends Event {
    public int flag;
}
