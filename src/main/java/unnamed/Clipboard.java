package unnamed;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The application's copy/paste buffer under the names the screens use. The buffer itself is
 * PasteHelper: copying arms it with the text, pasting inserts the armed text at the caret.
 */
public final class Clipboard {

    private Clipboard() {
    }

    /** True once something has been copied, so a paste command makes sense. */
    public static boolean isSupported() {
        return PasteHelper.isEnabled();
    }

    public static boolean isAvailable() {
        return PasteHelper.isEnabled();
    }

    /** True when copied text is waiting to be pasted. */
    public static boolean hasText() {
        String text = PasteHelper.getPendingText();
        return PasteHelper.getMode() == 1 && text != null && text.length() > 0;
    }

    public static int getMode() {
        return PasteHelper.getMode();
    }

    public static void setText(String text) {
        PasteHelper.arm(text);
    }

    public static void copy(String text) {
        PasteHelper.arm(text);
    }

    /** The copied text, or null when nothing has been copied. */
    public static String getText() {
        return hasText() ? PasteHelper.getPendingText() : null;
    }

    /** Inserts the copied text at the caret; -2 when the box refuses it, 0 otherwise. */
    public static int paste(TextBox box) {
        return PasteHelper.pasteIntoBox(box);
    }

    public static int pasteInto(TextBox box) {
        return PasteHelper.pasteIntoBox(box);
    }

    public static int pasteInto(TextField field) {
        return PasteHelper.pasteIntoField(field);
    }
}
