package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Shared drawing resources that exist before any screen: the system font whose height sizes the
 * layout sent in the Q-UA header.
 */
public final class UiResources {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private UiResources() {
    }
}
