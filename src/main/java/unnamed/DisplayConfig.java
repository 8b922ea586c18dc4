package unnamed;

/**
 * Display settings that depend on the logged-in account.
 */
public final class DisplayConfig {

    /** True when the logged-in number has more than 10 digits, so it needs a wider field. */
    public static boolean longUin = false;

    private DisplayConfig() {
    }
}
