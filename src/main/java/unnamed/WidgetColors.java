package unnamed;

/**
 * Colours shared by the drawn widgets: the text box (normal and disabled), the bottom bar and the
 * selection lists. MainScreen.applyTheme sets them from the selected ColorPalette; the widgets read
 * them when they paint.
 */
public final class WidgetColors {

    public static int boxBorder = 0x3A7BD5;
    public static int boxFill = 0xFFFFFF;
    public static int caretColor = 0x000000;
    public static int boxLight = 0xDCEBFB;
    public static int boxBorderDisabled = 0xB4B4B4;
    public static int boxFillDisabled = 0xE6E6E6;
    public static int boxTextDisabled = 0x9A9A9A;
    public static int boxLightDisabled = 0xF2F2F2;

    public static int barTopLine = 0x1E4F9A;
    public static int barGradStart = 0x1E4F9A;
    public static int barGradTop = 0x8DB8F0;
    public static int barGradBottom = 0x3A7BD5;
    public static int barFill = 0x3A7BD5;
    public static int accent = 0xFF6600;
    public static int listBackground = 0xFFFFFF;
    public static int listText = 0x000000;
    public static int listSelectedText = 0x000000;
    public static int listSelectedBack = 0xB9D6F7;
    public static int listSelectedBorder = 0x3A7BD5;

    private WidgetColors() {
    }

    /** Sets the text box colours. */
    public static void apply(int border, int fill, int caret, int light, int borderDisabled,
            int fillDisabled, int textDisabled, int lightDisabled) {
        boxBorder = border;
        boxFill = fill;
        caretColor = caret;
        boxLight = light;
        boxBorderDisabled = borderDisabled;
        boxFillDisabled = fillDisabled;
        boxTextDisabled = textDisabled;
        boxLightDisabled = lightDisabled;
    }

    /** Sets the bottom bar and list colours. */
    public static void apply(int topLine, int gradStart, int gradTop, int gradBottom, int fill,
            int accentColor, int background, int text, int selectedText, int selectedBack,
            int selectedBorder) {
        barTopLine = topLine;
        barGradStart = gradStart;
        barGradTop = gradTop;
        barGradBottom = gradBottom;
        barFill = fill;
        accent = accentColor;
        listBackground = background;
        listText = text;
        listSelectedText = selectedText;
        listSelectedBack = selectedBack;
        listSelectedBorder = selectedBorder;
    }
}
