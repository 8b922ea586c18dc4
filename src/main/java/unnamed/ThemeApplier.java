package unnamed;

/**
 * Colours of the inline input fields (background, border, text, highlight of the focused field
 * and of selected text, shadow). MainScreen.applyTheme sets them from the selected ColorPalette.
 */
public final class ThemeApplier {

    public static int inputBack = 0xFFFFFF;
    public static int inputBorder = 0x3A7BD5;
    public static int inputText = 0x000000;
    public static int focusHighlight = 0xB9D6F7;
    public static int selectionHighlight = 0xB9D6F7;
    public static int inputShadow = 0xC0C0C0;

    private ThemeApplier() {
    }

    public static void apply(int back, int border, int text, int focus, int selection, int shadow) {
        inputBack = back;
        inputBorder = border;
        inputText = text;
        focusHighlight = focus;
        selectionHighlight = selection;
        inputShadow = shadow;
    }
}
