/*
 * Holds one piece of text to paste and inserts it at the caret of an LCDUI TextBox or TextField.
 * Nothing can be pasted until arm stores the text and moves mode from -1 to 1, and the text then
 * stays until the next arm. Both paste methods first trim the text to the target's free space.
 * They then check it against the target's input constraints, returning -2 when it is refused and 0
 * otherwise, including when nothing is armed.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PasteHelper {
  /**
   * -1 means nothing is armed; arm sets 1, and no code here sets it back.
   */
  private static int mode = -1;
  private static String pendingText = "";

  public static boolean isEnabled() {
    switch (mode) {
      case -1:
        return false;
      default:
        return true;
    }
  }

  public static int getMode() {
    return mode;
  }

  public static boolean arm(String text) {
    pendingText = text;
    mode = 1;
    return true;
  }

  public static String getPendingText() {
    return pendingText;
  }

  /**
   * Checks the stored, untrimmed text. Long.parseLong also accepts a leading minus sign and fails
   * beyond the long range, so a twenty-digit string counts as not numeric.
   */
  public static boolean isPendingNumeric() {
    if (mode != 1 || pendingText == null || pendingText.length() <= 0)
      return false;
    try {
      Long.parseLong(pendingText);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  public static int pasteIntoBox(TextBox box) {
    if (mode == 1) {

      String content = box.getString();
      String text = pendingText;
      int constraints = box.getConstraints();

      boolean hasText = false;

      if (text != null) {
        // Trims to the space left. With a max size of 10 and "1234567" already present, the
        // pending "98765" becomes "987".
        if (text.length() > box.getMaxSize() - content.length()) {
          text = text.substring(0, box.getMaxSize() - content.length());
        }
        // Constraints are compared as a whole value. A constraint word carrying extra modifier
        // flags matches no case, so nothing is inserted and 0 is returned.
        switch (constraints) {
          case TextField.NUMERIC:
            if (isPendingNumeric()) {
              box.insert(text, box.getCaretPosition());
              break;
            } else {
              return -2;
            }
          case TextField.URL:
            // URL boxes accept the text whenever something non-empty is armed, with no format
            // check.
            if (mode == 1 && pendingText != null && pendingText.length() > 0)
              hasText = true;
            if (hasText) {
              box.insert(text, box.getCaretPosition());
              break;
            } else {
              return -2;
            }
          case TextField.ANY:
            box.insert(text, box.getCaretPosition());
            break;
        }
      }
    }
    return 0;
  }

  /**
   * Works like pasteIntoBox, but only NUMERIC and ANY fields receive text. Any other constraint
   * value, URL included, inserts nothing and returns 0.
   */
  public static int pasteIntoField(TextField field) {
    if (mode == 1) {

      String content = field.getString();
      String text = pendingText;
      int constraints = field.getConstraints();

      if (text != null) {
        if (text.length() > field.getMaxSize() - content.length()) {
          text = text.substring(0, field.getMaxSize() - content.length());
        }
        switch (constraints) {
          case TextField.NUMERIC:
            if (isPendingNumeric()) {
              field.insert(text, field.getCaretPosition());
              break;
            } else {
              return -2;
            }
          case TextField.ANY:
            field.insert(text, field.getCaretPosition());
            break;
        }
      }
    }
    return 0;
  }
}
