package unnamed;

/**
 * A system notice (command 121): type 2 is shown to the user; accountId is the notice text.
 */
public final class SystemEvent extends Event {
    public int type;
    public String accountId = "";

    public final String toString() {
        return this.accountId;
    }
}
