package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the small icons of the lists and tabs from the image strips in the jar: contact heads
 * (/head_night.png, 16 px cells, the cell after a head is its grey offline form), level and
 * member marks (/uinlevel.png, 12 px cells), tab and group icons (/sysico.png, 16 px cells) and
 * file-type icons (/filetype.png, 16 px cells).
 */
public final class IconDrawer {
    private static final String HEADS = "/head_night.png";
    private static final String LEVELS = "/uinlevel.png";
    private static final String SYSTEM = "/sysico.png";
    private static final String FILE_TYPES = "/filetype.png";

    private IconDrawer() {
    }

    /**
     * Draws cell index of a strip of square cells (read left to right, top to bottom); an index
     * past the end of the strip draws cell 0.
     */
    private static void drawCell(Image strip, int index, int cell, int x, int y, int anchor, Graphics g) {
        if (strip == null || index < 0) {
            return;
        }
        int cols = strip.getWidth() / cell;
        if (cols <= 0) {
            return;
        }
        int rows = strip.getHeight() / cell;
        if (rows <= 0) {
            return;
        }
        if (index >= cols * rows) {
            index = 0;
        }
        g.drawRegion(strip, (index % cols) * cell, (index / cols) * cell, cell, cell, 0, x, y, anchor);
    }

    /**
     * Head picture, grey cell when the contact is not valid (offline), and a level mark at the
     * bottom right for levels below 10.
     */
    public static void drawHeadBadge(int headId, int level, boolean valid, int x, int y, int anchor, Graphics g) {
        drawCell(ResourceLoader.load(HEADS), valid ? headId : headId + 1, 16, x, y, anchor, g);
        if (level >= 0 && level < 10) {
            drawCell(ResourceLoader.load(LEVELS), level, 12, x + 8, y + 8, anchor, g);
        }
    }

    /**
     * The head of any list entry: a buddy's head picture with its level (type 9 records, which
     * have no number of their own, show the fixed member mark), a group's icon, or a session's
     * own icon.
     */
    public static void drawContactHead(ChatEntry entry, int x, int y, int anchor, Graphics g) {
        MainScreen.drawHead(entry, true, x, y, anchor, g);
    }

    /**
     * A buddy's head with its online state: statuses 10 (online) and 30 (away) draw the head in
     * colour, every other status the grey cell.
     */
    public static void drawStatus(int face, int status, int clientType, int x, int y, int anchor, Graphics g) {
        boolean online = status == 10 || status == 30;
        drawCell(ResourceLoader.load(HEADS), online ? face : face + 1, 16, x, y, anchor, g);
    }

    /**
     * The VIP level of a buddy as a small framed number, 12 px high, from (x, y).
     */
    public static void drawVipLevel(int x, int y, int level, Graphics g) {
        if (level <= 0) {
            return;
        }
        Font oldFont = g.getFont();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String text = "V" + level;
        int w = font.stringWidth(text) + 2;
        int color = g.getColor();
        g.setColor(0xE0A000);
        g.fillRect(x, y, w, 12);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(text, x + 1, y + 6 - font.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(color);
    }

    /**
     * The icon of a group or a tab: cell status of the system icon strip.
     */
    public static void drawNetworkStatus(int status, int x, int y, int anchor, Graphics g) {
        drawCell(ResourceLoader.load(SYSTEM), status, 16, x, y, anchor, g);
    }

    /**
     * The icon of an unselected tab; style picks the row of the strip when the strip holds more
     * than one row of cells (the theme's icon style).
     */
    public static void drawNetworkStatus(int type, int style, int x, int y, int anchor, Graphics g) {
        Image strip = ResourceLoader.load(SYSTEM);
        if (strip == null) {
            return;
        }
        int cols = strip.getWidth() / 16;
        int rows = strip.getHeight() / 16;
        int row = style > 0 && style < rows ? style : 0;
        drawCell(strip, row * cols + type, 16, x, y, anchor, g);
    }

    /**
     * The icon of the selected tab of the carousel; pressed draws it one pixel lower.
     */
    public static void drawTabIcon(int type, boolean pressed, int x, int y, int anchor, Graphics g) {
        drawCell(ResourceLoader.load(SYSTEM), type, 16, x, pressed ? y + 1 : y, anchor, g);
    }

    /**
     * The icon of a file or media card: iconType picks the cell; 0 (no state icon) falls back to
     * the cell of the file kind.
     */
    public static void drawFileIcon(int kind, int iconType, int x, int y, Graphics g) {
        int cell = iconType > 0 ? iconType : kind;
        drawCell(ResourceLoader.load(FILE_TYPES), cell, 16, x, y, Graphics.TOP | Graphics.LEFT, g);
    }
}
