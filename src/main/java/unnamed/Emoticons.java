package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Chat emoticons. In a message on the wire a face is the character FACE (0x14) followed by one
 * character holding the face number; a face number is also the cell of the sheet /emo.png
 * (CELL x CELL pixels, COLUMNS cells a row). The user types a face as its short code
 * (SmileyPicker.smileys, e.g. "/jy") or an "[em]eN[/em]" tag; encode turns those into face
 * characters, decode turns face characters back into short codes. An instance is the chat's emoticon picker: show() opens the
 * picker grid and the chosen face is appended to the chat's text.
 */
public final class Emoticons implements ScreenHost2 {
    public static final char FACE = '\u0014';
    public static final int CELL = 20;
    public static final int COLUMNS = 10;
    public static final int COUNT = 110;
    private static final String SHEET = "/emo.png";


    /** Frame colours of a face cell in pickers, set with the theme. */
    public static int backColor = 0xFFFFFF;
    public static int borderColor = 0xA0A0A0;

    private final MessageScreen owner;
    private final MainScreen mainScreen;
    private SmileyPicker picker;

    public Emoticons(MessageScreen owner, MainScreen mainScreen) {
        this.owner = owner;
        this.mainScreen = mainScreen;
    }

    /** Opens the picker; the chosen face goes to the chat's input. */
    public final void show() {
        if (this.picker == null) {
            this.picker = new SmileyPicker(1, this.mainScreen);
        }
        this.picker.updateBounds(true);
        this.picker.show(this);
    }

    public final void onConfirm(Object source) {
        int index = this.picker.getSelected();
        this.picker.hide();
        this.owner.appendText(textOf(SmileyPicker.EMOTICON_ICONS[index]));
    }

    public final void onCancel(Object source) {
        this.picker.hide();
    }

    /** The colours pickers frame a face with. */
    public static void tint(int back, int border) {
        backColor = back;
        borderColor = border;
    }

    /** Draws face number face with its top-left corner at (x, y); unknown numbers draw nothing. */
    public static void draw(int face, int x, int y, Graphics g) {
        if (face < 0 || face >= COUNT) {
            return;
        }
        Image sheet = ResourceLoader.load(SHEET);
        if (sheet == null) {
            return;
        }
        ImageUtil.drawRegion(sheet, x, y, face % COLUMNS * CELL, face / COLUMNS * CELL, CELL, CELL, Graphics.TOP | Graphics.LEFT, g);
    }

    /** The text a user types for face number face: its short code, or its "[em]" tag. */
    public static String textOf(int face) {
        if (face >= 0 && face < SmileyPicker.smileys.length) {
            return SmileyPicker.smileys[face][0];
        }
        for (int i = 0; i < SmileyPicker.EMOTICON_ICONS.length; i++) {
            if (SmileyPicker.EMOTICON_ICONS[i] == face) {
                return SmileyPicker.EMOTICON_TAGS[i];
            }
        }
        return "";
    }

    /** Turns typed short codes and "[em]" tags into face characters, for sending. */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        int len = text.length();
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            int face = -1;
            int used = 0;
            if (c == '/') {
                for (int k = 0; k < SmileyPicker.smileys.length; k++) {
                    String code = SmileyPicker.smileys[k][0];
                    if (code.length() > used && text.startsWith(code, i)) {
                        face = k;
                        used = code.length();
                    }
                }
            } else if (c == '[') {
                for (int k = 0; k < SmileyPicker.EMOTICON_TAGS.length; k++) {
                    if (text.startsWith(SmileyPicker.EMOTICON_TAGS[k], i)) {
                        face = SmileyPicker.EMOTICON_ICONS[k];
                        used = SmileyPicker.EMOTICON_TAGS[k].length();
                        break;
                    }
                }
            }
            if (face >= 0) {
                out.append(FACE).append((char) face);
                i += used;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Turns face characters back into the short codes a user reads and types. */
    public static String decode(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf(FACE) < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            if (c == FACE && i + 1 < len) {
                out.append(textOf(text.charAt(++i)));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
