/*
 * Holds the shared fonts and draws text shifted down by a common vertical offset, yOffset.
 * truncateToWidth fits a string into a pixel width by cutting it and adding "..", then passes it
 * through StringUtil.normalize.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {

  // fonts that are requested but not kept
  static {
    Font.getFont(0, 0, 0);
    Font.getFont(0, 1, 0);
  }

  /**
   * Arguments are face, style and size: style 1 is bold, size 8 is small, 0 is medium and 16 is
   * large.
   */
  public static final Font smallFont = Font.getFont(0, 0, 8);
  public static final Font smallBoldFont = Font.getFont(0, 1, 8);
  public static final Font defaultFont = Font.getFont(0, 0, 0);

  static {
    Font.getFont(0, 0, 16);
  }

  public static final Font largeBoldFont = Font.getFont(0, 1, 16);

  private static int spareValue = 0;
  private static int yOffset = 0;

  private TextUtil() { }

  public static void resetYOffset(int value) {
    yOffset = 0;
  }

  public static int getYOffset() {
    return yOffset;
  }

  /**
   * Afterwards the font is set to defaultFont, not back to the one the caller had set.
   */
  public static void drawStringWithFont(String text, int x, int y, int anchor, Font font, Graphics g) {
    g.setFont(font);
    drawString(text, x, y, anchor, g);
    g.setFont(defaultFont);
  }

  public static void drawString(String text, int x, int y, int anchor, Graphics g) {
    g.drawString(text, x, y + yOffset, anchor);
  }

  public static void drawChar(char c, int x, int y, int anchor, Graphics g) {
    g.drawChar(c, x, y + yOffset, anchor);
  }

  public static void drawChars(char[] chars, int offset, int length, int x, int y, int anchor, Graphics g) {
    g.drawChars(chars, offset, length, x, y + yOffset, anchor);
  }

  /**
   * A null text returns "" and skips normalize.
   */
  public static String truncateToWidth(String text, int maxWidth, Font font) {
    if (text == null) {
      return "";
    }
    if (font.stringWidth(text) > maxWidth) {
      char[] chars = text.toCharArray();
      int width = 0;
      int count = chars.length;
      for (int i = 0; i < count; i++) {
        width += font.charWidth(chars[i]);
        // Character i is the one that reaches the limit and is dropped. For example, with maxWidth
        // 30 and 6-pixel characters, "abcdefghij" stops at i=4 and keeps "abcd".
        if (width >= maxWidth) {
          String truncated = text.substring(0, i);
          // If the ".." suffix still overflows, one more character is removed, once: "abcd.." is
          // 36 pixels, so the result is "abc..".
          if (font.stringWidth(new StringBuffer(String.valueOf(truncated)).append("..").toString()) > maxWidth && truncated.length() > 2) {
            truncated = truncated.substring(0, truncated.length() - 1);
          }
          text = new StringBuffer(String.valueOf(truncated)).append("..").toString();
          break;
        }
      }
    }
    return StringUtil.normalize(text);
  }
}
