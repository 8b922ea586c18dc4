package unnamed;

/**
 * The key transform that AppInfo computes its sign string with. The string stays hidden: this
 * transform decodes nothing and gives null, and nothing in the program reads sign.
 */
public final class DataManager {
    private DataManager() {
    }

    public static String transform(byte[] data, byte[] key) {
        return null;
    }
}
