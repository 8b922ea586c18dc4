package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws contact heads and status badges from the shared head strip /head.png (16 px cells, one
 * per head id) and the level strip /uinlevel.png (12 px cells).
 */
public final class IconDrawer {
    private IconDrawer() {
    }

    private static void drawCell(Image strip, int index, int cell, int x, int y, int anchor, Graphics g) {
        if (strip == null || index < 0) {
            return;
        }
        int cols = strip.getWidth() / cell;
        if (cols <= 0) {
            return;
        }
        int rows = strip.getHeight() / cell;
        if (index >= cols * rows) {
            index = 0;
        }
        g.drawRegion(strip, (index % cols) * cell, (index / cols) * cell, cell, cell, 0, x, y, anchor);
    }

    /**
     * Head picture, grey cell row when the contact is not valid (offline), and a level mark at
     * the bottom right for levels below 10.
     */
    public static void drawHeadBadge(int headId, int level, boolean valid, int x, int y, int anchor, Graphics g) {
        Image heads = ResourceLoader.load("/head.png");
        drawCell(heads, valid ? headId : headId + 1, 16, x, y, anchor, g);
        if (level >= 0 && level < 10) {
            drawCell(ResourceLoader.load("/uinlevel.png"), level, 12, x + 8, y + 8, anchor, g);
        }
    }

    /**
     * The network state icon of a recent item: cell status of /netstatus.png.
     */
    public static void drawNetworkStatus(int status, int x, int y, int anchor, Graphics g) {
        drawCell(ResourceLoader.load("/netstatus.png"), status, 16, x, y, anchor, g);
    }
}
