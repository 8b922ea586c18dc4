package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite, clip and text helpers as some screens name them; most of the work is done by
 * ImageUtil. formatTime formats a byte count, as the statistics screen shows it.
 */
public final class SpriteDrawer {

    private SpriteDrawer() {
    }

    public static void drawRegion(Image img, int x, int y, int srcX, int srcY, int w, int h,
            int anchor, Graphics g) {
        ImageUtil.drawRegion(img, x, y, srcX, srcY, w, h, anchor, g);
    }

    public static void drawSprite(Image img, int x, int y, int srcX, int srcY, int w, int h,
            int anchor, Graphics g) {
        ImageUtil.drawRegion(img, x, y, srcX, srcY, w, h, anchor, g);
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

    public static Vector wrapText(String text, Font font, int width) {
        return ImageUtil.wrapText(text, font, width);
    }

    /**
     * Lays the text out in lines of at most width pixels (see ImageUtil.wrapText).
     */
    public static Vector drawTitle(String text, Font font, int width) {
        return ImageUtil.wrapText(text, font, width);
    }

    public static Image scale(Image src, int w, int h) {
        return ImageUtil.scaleImage(src, w, h);
    }

    /**
     * A byte count for display, e.g. "12.3K".
     */
    public static String formatTime(long bytes) {
        return ImageUtil.formatSize(bytes);
    }

    /**
     * Draws text wrapped to width w from (x, y) in the given font and colour, one line every
     * font height + gap pixels, and stops before the first line that would end below y + h.
     */
    public static void drawText(Graphics g, String text, Font font, int color, int x, int y,
            int w, int h, int gap) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        Vector lines = ImageUtil.wrapText(text, font, w);
        int step = font.getHeight() + gap;
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            if (lineY + font.getHeight() > y + h) {
                break;
            }
            char[] line = (char[]) lines.elementAt(i);
            Fonts.drawChars(line, 0, line.length, x, lineY, Graphics.TOP | Graphics.LEFT, g);
            lineY += step;
        }
    }
}
