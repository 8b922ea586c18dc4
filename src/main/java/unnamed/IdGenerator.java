package unnamed;

/**
 * Hands out ids that are unique in this run (dialog and action ids).
 */
public final class IdGenerator {
    private static int last = 0x4000;

    private IdGenerator() {
    }

    public static synchronized int next() {
        return ++last;
    }
}
