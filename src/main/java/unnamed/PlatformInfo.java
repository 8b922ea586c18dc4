package unnamed;

import com.tencent.kqq2006.AppInfo;

/**
 * The handset family and what it offers: its soft-key, clear and back key codes, camera, voice
 * capture and file-system support. Everything is worked out once, from the system properties, when
 * the class loads.
 *
 * Platform 1 is Nokia, 2 Sony Ericsson, 3 Motorola and 0 any other handset.
 */
public final class PlatformInfo {

    public static final int PLATFORM_OTHER = 0;
    public static final int PLATFORM_NOKIA = 1;
    public static final int PLATFORM_SONYERICSSON = 2;
    public static final int PLATFORM_MOTOROLA = 3;

    /** Build number of this client, sent with the login and activation requests. */
    public static final String buildId = "100045";

    /** True once the platform and its key codes have been worked out. */
    public static boolean initialized = false;

    /** True when the handset has a file system (JSR-75 FileConnection) to save and pick files. */
    public static boolean mediaEnabled = false;

    /** True when files can be picked from the file system and attached to a page form. */
    public static boolean supportsUpload = false;

    private static String platformName = "";
    private static int platform = PLATFORM_OTHER;
    private static int leftSoftKey = -6;
    private static int rightSoftKey = -7;
    /** A middle soft key apart from the select key (-5, or -20 on Motorola, which is FIRE); 0 = none. */
    private static int centerSoftKey = 0;
    private static int clearKey = -8;
    private static int backKey = -11;

    static {
        String name = System.getProperty("microedition.platform");
        platformName = name == null ? "" : name;
        String lower = platformName.toLowerCase();
        if (lower.indexOf("nokia") != -1 || System.getProperty("com.nokia.mid.imei") != null) {
            platform = PLATFORM_NOKIA;
        } else if (lower.indexOf("sonyericsson") != -1 || System.getProperty("com.sonyericsson.imei") != null) {
            platform = PLATFORM_SONYERICSSON;
        } else if (lower.startsWith("mot") || lower.indexOf("motorola") != -1) {
            platform = PLATFORM_MOTOROLA;
        }
        if (platform == PLATFORM_MOTOROLA) {
            leftSoftKey = -21;
            rightSoftKey = -22;
        }
        mediaEnabled = System.getProperty("microedition.io.file.FileConnection.version") != null;
        supportsUpload = mediaEnabled;
        initialized = true;
    }

    private PlatformInfo() {
    }

    /** Returns the platform number: 1 Nokia, 2 Sony Ericsson, 3 Motorola, 0 other. */
    public static int getPlatform() {
        return platform;
    }

    /** Returns microedition.platform as the handset reports it, or "" when it is not set. */
    public static String getPlatformProperty() {
        return platformName;
    }

    public static boolean isNokiaPlatform() {
        return platform == PLATFORM_NOKIA;
    }

    public static int getLeftSoftKey() {
        return leftSoftKey;
    }

    public static int getRightSoftKey() {
        return rightSoftKey;
    }

    public static int getClearKey() {
        return clearKey;
    }

    public static int getBackKey() {
        return backKey;
    }

    public static int centerSoftKey() {
        return centerSoftKey;
    }

    /** True when the handset reports supports.video.capture as "true". */
    public static boolean supportsVideoCapture() {
        String value = System.getProperty("supports.video.capture");
        return value != null && value.toLowerCase().equals("true");
    }

    /** True when voice messages can be recorded (AMR audio capture). */
    public static boolean supportsVoice() {
        return AppInfo.supportsAmrCapture();
    }
}
