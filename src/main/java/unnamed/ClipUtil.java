package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Clip, text-wrapping and sprite helpers as some screens name them; the work is done by
 * ImageUtil. formatTime formats a byte count, as the traffic statistics screen shows it.
 */
public final class ClipUtil {

    private ClipUtil() {
    }

    public static Rect saveClip(Graphics g) {
        return ImageUtil.saveClip(g);
    }

    public static void setClip(Rect r, Graphics g) {
        ImageUtil.setClip(r, g);
    }

    public static void restoreClip(Rect r, Graphics g) {
        ImageUtil.restoreClip(r, g);
    }

    public static Vector wrap(String text, Font font, int width) {
        return ImageUtil.wrapText(text, font, width);
    }

    public static Vector wrapText(String text, Font font, int width) {
        return ImageUtil.wrapText(text, font, width);
    }

    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h,
            int anchor, Graphics g) {
        ImageUtil.drawRegion(img, x, y, srcX, srcY, w, h, anchor, g);
    }

    /**
     * A byte count for display, e.g. "12.3K".
     */
    public static String formatTime(long bytes) {
        return ImageUtil.formatSize(bytes);
    }
}
