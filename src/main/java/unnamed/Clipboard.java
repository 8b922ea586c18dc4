package unnamed;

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

    /** True when copied text is waiting to be pasted. */
    public static boolean hasText() {
        String text = PasteHelper.getPendingText();
        return PasteHelper.getMode() == 1 && text != null && text.length() > 0;
    }

    public static int pasteInto(TextField field) {
        return PasteHelper.pasteIntoField(field);
    }
}
