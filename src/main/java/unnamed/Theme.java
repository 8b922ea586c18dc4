package unnamed;

/**
 * Colours of a browsed page: page and home-page background, text and links, the focus and
 * pressed highlights, form inputs, the scroll arrows and the fold lines. A new Theme has the
 * default light scheme; the copy constructor duplicates another one, so a browser can keep its
 * own copy as saved state.
 */
public final class Theme {

    public int background = 0xFFFFFF;
    public int homeBackground = 0xEEF4FB;
    public int text = 0x000000;
    public int link = 0x0040C0;
    public int pressedLink = 0x800080;
    public int highlight = 0xB9D6F7;
    public int highlightText = 0x000000;
    public int pressedHighlight = 0x3A7BD5;
    public int pressedHighlightText = 0xFFFFFF;
    public int focusOutline = 0x3A7BD5;
    public int focusGlow = 0xDCEBFB;
    public int frameBorder = 0xA0B4CC;
    public int gradientTop = 0xFFFFFF;
    public int gradientBottom = 0xDDE6F0;
    public int iconRowBackground = 0xF2F6FA;
    public int iconRowLine = 0xC5D3E2;
    public int foldLineDark = 0xA0A0A0;
    public int foldLineLight = 0xFFFFFF;
    public int arrowFill = 0x3A7BD5;
    public int arrowLight = 0x8DB8F0;
    public int arrowShadow = 0x1E4F9A;
    public int inputBackground = 0xFFFFFF;
    public int inputOutline = 0x7F9DB9;
    public int inputText = 0x000000;
    public int inputShadowDark = 0xA0A0A0;
    public int inputShadowLight = 0xE0E0E0;
    public int inputFocusedBackground = 0xFFFFE6;
    public int inputFocusedOutline = 0x3A7BD5;
    public int inputFocusedText = 0x000000;

    public Theme() {
    }

    /** Copies source; a null source gives the default scheme. */
    public Theme(Theme source) {
        if (source == null) {
            return;
        }
        background = source.background;
        homeBackground = source.homeBackground;
        text = source.text;
        link = source.link;
        pressedLink = source.pressedLink;
        highlight = source.highlight;
        highlightText = source.highlightText;
        pressedHighlight = source.pressedHighlight;
        pressedHighlightText = source.pressedHighlightText;
        focusOutline = source.focusOutline;
        focusGlow = source.focusGlow;
        frameBorder = source.frameBorder;
        gradientTop = source.gradientTop;
        gradientBottom = source.gradientBottom;
        iconRowBackground = source.iconRowBackground;
        iconRowLine = source.iconRowLine;
        foldLineDark = source.foldLineDark;
        foldLineLight = source.foldLineLight;
        arrowFill = source.arrowFill;
        arrowLight = source.arrowLight;
        arrowShadow = source.arrowShadow;
        inputBackground = source.inputBackground;
        inputOutline = source.inputOutline;
        inputText = source.inputText;
        inputShadowDark = source.inputShadowDark;
        inputShadowLight = source.inputShadowLight;
        inputFocusedBackground = source.inputFocusedBackground;
        inputFocusedOutline = source.inputFocusedOutline;
        inputFocusedText = source.inputFocusedText;
    }
}
