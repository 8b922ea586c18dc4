package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The UI font and the text drawing helpers the screens share. Every draw goes through one place
 * so that a per-platform vertical shift (set once at startup with setScale) moves all text by the
 * same number of pixels.
 * <p>
 * The screens draw all their text in one small system font; the many field names are the names
 * the screens use for it.
 */
public final class Fonts {

    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final Font smallFont = defaultFont;
    public static final Font small = defaultFont;
    public static final Font normal = defaultFont;
    public static final Font regular = defaultFont;
    public static final Font base = defaultFont;
    public static final Font baseFont = defaultFont;
    public static final Font font = defaultFont;
    public static final Font mainFont = defaultFont;
    public static final Font body = defaultFont;
    public static final Font footer = defaultFont;
    public static final Font listFont = defaultFont;
    public static final Font titleFont = defaultFont;
    public static final Font measure = defaultFont;
    public static final Font altFont = defaultFont;
    public static final Font menuFont = defaultFont;
    public static final Font panelFont = defaultFont;
    public static final Font popupFont = defaultFont;
    /** The font put back on a Graphics after drawing with another one. */
    public static final Font resetFont = defaultFont;

    /** Pixels added to the y of every text draw; set per platform (-1, 0 or 1). */
    private static int topOffset = 0;

    private Fonts() {
    }

    public static void setScale(int offset) {
        topOffset = offset;
    }

    public static int getTopOffset() {
        return topOffset;
    }

    public static void drawString(String text, int x, int y, int anchor, Graphics g) {
        if (text == null) {
            return;
        }
        g.drawString(text, x, y + topOffset, anchor);
    }

    public static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor, Graphics g) {
        if (chars == null || length <= 0) {
            return;
        }
        g.drawChars(chars, offset, length, x, y + topOffset, anchor);
    }

    /**
     * Draws with the given font, then leaves resetFont set on the Graphics.
     */
    public static void drawStringWithFont(String text, int x, int y, int anchor, Font f, Graphics g) {
        g.setFont(f);
        drawString(text, x, y, anchor, g);
        g.setFont(resetFont);
    }

    /**
     * Text wider than maxWidth is cut and ends in "..".
     */
    public static String truncateToWidth(String text, int maxWidth, Font f) {
        return TextUtil.truncateToWidth(text, maxWidth, f);
    }
}
