package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Indexed colours and the small font of the drawn form widgets (text fields, select boxes,
 * buttons, scroll thumbs) that ScreenPainter paints.
 *
 * Indexes in use: 1 widget text, 10 placeholder text, 11 field fill, 12 field border, 13 field
 * text, 14 scroll thumb, 15 focus border, 27/28 field top shading (top, bottom), 55/56 button
 * gradient (top, bottom), 57 button outer line, 58 button inner line.
 */
public final class PaletteHolder {

    public static final int[] colorTable = new int[64];

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        colorTable[0] = 0xFFFFFF;
        colorTable[1] = 0x000000;
        colorTable[10] = 0x999999;
        colorTable[11] = 0xFFFFFF;
        colorTable[12] = 0x7F9DB9;
        colorTable[13] = 0x000000;
        colorTable[14] = 0x6F8FB8;
        colorTable[15] = 0x3A7BD5;
        colorTable[27] = 0xD8D8D8;
        colorTable[28] = 0xFFFFFF;
        colorTable[55] = 0xFDFDFD;
        colorTable[56] = 0xD6DEE8;
        colorTable[57] = 0x7F9DB9;
        colorTable[58] = 0xFFFFFF;
    }

    private PaletteHolder() {
    }

    /** Draws text at (x, y) with the anchor, in the current colour and font of g. */
    public static void drawText(String text, int x, int y, int anchor, Graphics g) {
        if (text != null) {
            g.drawString(text, x, y, anchor);
        }
    }
}
