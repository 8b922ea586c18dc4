package unnamed;

/**
 * Device orientation the browser keys follow: when rotated, the game actions are turned by a
 * quarter (left/right scroll lines, up/down move the focus).
 */
public final class DeviceConfig {
    public static boolean rotated = false;

    private DeviceConfig() {
    }
}
