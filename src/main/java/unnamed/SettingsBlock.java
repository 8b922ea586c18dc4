package unnamed;

/**
 * The service part of a signature of c2c type 2 and service type 0: one value, which PollTask2
 * keeps as the second half of the buddy list's settings pair.
 */
public final class SettingsBlock extends ServiceData {
    public long value;
}
