package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-line text field drawn on a canvas. Keys are entered on the phone keypad: in number mode a
 * digit key types its digit; in letter mode repeated presses of the same key within a second cycle
 * through the key's letters (multi-tap). '#' switches 123 / abc / ABC when the field allows
 * letters, the clear key deletes the last character, and a masked field shows '*' for each
 * character.
 */
public final class TextInputField {
  public static final int MODE_NUMBER = 0;
  public static final int MODE_LOWER = 1;
  public static final int MODE_UPPER = 2;
  /**
   * Initial mode of a free-text field.
   */
  public static final int MODE_TEXT = MODE_LOWER;
  /**
   * Flag for the constructor's mode argument: letters are allowed and the text is shown as '*'.
   */
  public static final int FLAG_MASKED = 0x10000;

  /**
   * Pressing the same key again within this many milliseconds replaces the letter just typed.
   */
  private static final long MULTI_TAP_DELAY = 1000L;
  private static final String[] KEY_LETTERS = {
    " 0", ".,?!1@'-_:;/", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
  };

  /**
   * The screen that owns the field and the listener set through setListener. The field only
   * keeps them for its owner.
   */
  private static Object listener;
  private final Object owner;
  private final Object host;

  private final StringBuffer text = new StringBuffer();
  private final int maxLength;
  private final boolean masked;
  private final boolean lettersAllowed;
  private int inputMode;
  private boolean editing = false;
  private final Rect bounds = new Rect();
  private final Font font = Font.getDefaultFont();

  private int lastKey = -1;
  private int tapCount = 0;
  private long lastTapTime = 0L;

  public TextInputField(Object host, String initial, int maxLength, int mode) {
    this(host, initial, maxLength, mode, null);
  }

  public TextInputField(Object host, String initial, int maxLength, int mode, Object owner) {
    this.host = host;
    this.owner = owner;
    this.maxLength = maxLength;
    this.masked = (mode & FLAG_MASKED) != 0;
    int start = mode & ~FLAG_MASKED;
    // A field created in number mode without the mask flag takes digits only.
    this.lettersAllowed = masked || start != MODE_NUMBER;
    this.inputMode = start == MODE_UPPER ? MODE_UPPER : (start == MODE_LOWER ? MODE_LOWER : MODE_NUMBER);
    setText(initial);
    bounds.height = font.getHeight() + 6;
  }

  public static void setListener(Object l) {
    listener = l;
  }

  public final String getText() {
    return text.toString();
  }

  public final void setText(String value) {
    text.setLength(0);
    if (value != null)
      text.append(value.length() > maxLength ? value.substring(0, maxLength) : value);
    lastKey = -1;
  }

  public final int getInputMode() {
    return inputMode;
  }

  public final int getMode() {
    return inputMode;
  }

  public final boolean isEditing() {
    return editing;
  }

  public final boolean isActive() {
    return editing;
  }

  /**
   * Leaving the editing state ends any letter still being cycled.
   */
  public final void setEditing(boolean state) {
    if (editing != state)
      lastKey = -1;
    editing = state;
  }

  public final void setActive(boolean state) {
    setEditing(state);
  }

  /**
   * The field is one text line high; its width is given.
   */
  public final void setPosition(int x, int y, int width) {
    bounds.x = x;
    bounds.y = y;
    bounds.width = width;
    bounds.height = font.getHeight() + 6;
  }

  public final Rect getBounds() {
    return bounds;
  }

  /**
   * Returns true when the field used the key. A field that is not editing uses none.
   */
  public final boolean handleKey(int key) {
    if (!editing)
      return false;
    long now = System.currentTimeMillis();
    if (key == PlatformInfo.getClearKey()) {
      if (text.length() > 0)
        text.setLength(text.length() - 1);
      lastKey = -1;
      return true;
    }
    if (key == Canvas.KEY_POUND) {
      if (lettersAllowed) {
        inputMode = inputMode == MODE_NUMBER ? MODE_LOWER : (inputMode == MODE_LOWER ? MODE_UPPER : MODE_NUMBER);
        lastKey = -1;
      }
      return true;
    }
    if (key == Canvas.KEY_STAR) {
      // Star ends the letter being cycled, so the next press of the same key starts a new one.
      lastKey = -1;
      return true;
    }
    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
      int digit = key - Canvas.KEY_NUM0;
      if (inputMode == MODE_NUMBER) {
        if (text.length() < maxLength)
          text.append((char) key);
        lastKey = -1;
        return true;
      }
      String letters = KEY_LETTERS[digit];
      if (key == lastKey && now - lastTapTime < MULTI_TAP_DELAY && text.length() > 0) {
        tapCount = (tapCount + 1) % letters.length();
        text.setCharAt(text.length() - 1, letterFor(letters, tapCount));
      } else {
        if (text.length() >= maxLength) {
          lastKey = -1;
          return true;
        }
        tapCount = 0;
        text.append(letterFor(letters, 0));
      }
      lastKey = key;
      lastTapTime = now;
      return true;
    }
    if (host instanceof Canvas && ((Canvas) host).getGameAction(key) == Canvas.FIRE) {
      lastKey = -1;
      return true;
    }
    return false;
  }

  private char letterFor(String letters, int index) {
    char c = letters.charAt(index);
    return inputMode == MODE_UPPER ? Character.toUpperCase(c) : c;
  }

  /**
   * Draws the box and the text. A focused field has a darker frame; while editing the last
   * characters are shown and a caret follows the text.
   */
  public final void paint(boolean focused, Graphics g) {
    Font old = g.getFont();
    g.setFont(font);
    g.setColor(0xFFFFFF);
    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    g.setColor(focused ? 0x3366CC : 0x999999);
    g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
    String shown;
    if (masked) {
      StringBuffer stars = new StringBuffer();
      for (int i = 0; i < text.length(); i++)
        stars.append('*');
      shown = stars.toString();
    } else {
      shown = text.toString();
    }
    int room = bounds.width - 8;
    // Text wider than the box is cut from the front so the end stays visible.
    while (shown.length() > 0 && font.stringWidth(shown) > room)
      shown = shown.substring(1);
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    g.clipRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
    g.setColor(0x000000);
    g.drawString(shown, bounds.x + 4, bounds.y + 3, Graphics.LEFT | Graphics.TOP);
    if (editing && focused) {
      int caretX = bounds.x + 4 + font.stringWidth(shown);
      g.drawLine(caretX, bounds.y + 3, caretX, bounds.y + 3 + font.getHeight() - 1);
    }
    g.setClip(cx, cy, cw, ch);
    g.setFont(old);
  }

  public final void setActive(boolean focused, Graphics g) {
    paint(focused, g);
  }
}
