package unnamed;

/**
 * The colour scheme of the whole interface. There are COUNT schemes; select(index) fills every
 * colour field from the chosen scheme's base colours, so one instance serves all screens and a
 * theme change takes effect on the next paint.
 *
 * Schemes: 0 blue, 1 green, 2 pink, 3 orange and 4 night (THEME_LIST: dark, with contact heads
 * drawn in the lists).
 */
public final class ColorPalette {

    /** Number of colour schemes. */
    public static final int COUNT = 5;

    /** Index of the night scheme, whose lists draw contact heads for unselected rows. */
    public static final int THEME_LIST = 4;

    /*
     * Base colours of each scheme, one row per scheme: primary, primary dark, primary light,
     * primary pale, page background, panel background, text, secondary text, text on primary,
     * selection fill, selection border, selected text, line, light line, accent, link/emphasis.
     */
    private static final int[][] BASE = {
        {0x3A7BD5, 0x1E4F9A, 0x8DB8F0, 0xDCEBFB, 0xFFFFFF, 0xEEF4FB, 0x000000, 0x6B7B8C,
            0xFFFFFF, 0xB9D6F7, 0x3A7BD5, 0x000000, 0xC5D3E2, 0xFFFFFF, 0xFF6600, 0x0050C8},
        {0x4CA83A, 0x2C6E20, 0xA5D99A, 0xE4F5E0, 0xFFFFFF, 0xF0F8EE, 0x000000, 0x6A7D66,
            0xFFFFFF, 0xC4E8BB, 0x4CA83A, 0x000000, 0xC9DDC4, 0xFFFFFF, 0xE05A00, 0x1E7A10},
        {0xE0608E, 0xA8325C, 0xF3AFC7, 0xFCE6EE, 0xFFFFFF, 0xFDF1F5, 0x000000, 0x8A6A76,
            0xFFFFFF, 0xF8C9D9, 0xE0608E, 0x000000, 0xE8C8D4, 0xFFFFFF, 0xD02020, 0xC0306A},
        {0xF08A24, 0xB35A00, 0xF8C48E, 0xFDEEDC, 0xFFFFFF, 0xFFF6EC, 0x000000, 0x85705A,
            0xFFFFFF, 0xFBD9B2, 0xF08A24, 0x000000, 0xE6D2BC, 0xFFFFFF, 0xD03000, 0xB35A00},
        {0x2B3440, 0x151A21, 0x4A5868, 0x323C48, 0x1B2027, 0x242B33, 0xD8DEE6, 0x8892A0,
            0xE8EEF4, 0x3D5A80, 0x6A8CB8, 0xFFFFFF, 0x3A4450, 0x4A5560, 0xFF9933, 0x7FB2F0}
    };

    private int index = -1;

    public boolean showIcons;
    public int statusIconStyle;
    public int background, backgroundColor, bgColor, bodyBackground, bodyBackgroundFocused,
            fillColor;
    public int foreground, text, textColor, normalText, label, labelColor, labelText,
            labelTextColor, emptyTextColor, inactiveText, hintColor, noteColor, filePathText,
            toolbarLabel, tabTextColor;
    public int highlight, highlightColor, highlightText, highlightFill, emphasisColor, accentColor,
            toolHighlight, widgetAccent, flagColor, flagHighlight, highlightTag, normalTag, flag,
            flagDim, accentText;
    public int selection, selectionFill, selectionBorder, selectedText, selectedTextHi,
            selectedTextColor;
    public int cursorFill, cursorBorder, cursorText, caretColor;
    public int divider, lineDarkColor, lineLightColor, separatorColor, dividerDark, dividerLight,
            separatorTop, separatorBottom, shadowColor, shadowDark, shadowMid, shadowLight,
            borderColor, avatarBorder;
    public int topLineStart, midLineStart, bottomLineStart;
    public int focusLineDark, focusLineMid, focusLineLight;
    public int arrow, arrowColor, arrowActiveColor, arrowIdleColor, arrowDimmed, arrowFill,
            arrowEdgeA, arrowEdgeB;
    public int titleBackground, titleText, titleTextFocused, titleFocusFrame, onlineTitleText,
            onlineTitleTextFocused, specialTitleText, specialTitleTextFocused;
    public int headerBackground, headerLowerBackground, headerTop, headerBottom, headerFill,
            headerLine, headerGradTop, headerGradBottom, headerGradientStart, headerGradientEnd,
            headerText, headerTextColor;
    public int tabBarTop, tabBarBottom, tabBarTopFocused, tabBarBottomFocused, tabGradientStart,
            tabGradientEnd, tabLine, tabLineFocused, selectedTab, selectedTabFocused;
    public int panelFill, panelTopColor, panelBottomColor, panelOutline, panelInnerBorderColor,
            panelOuterBorderColor, panelLine, panelText, panelTextColor, panelSelection,
            panelSelectedText, panelGradTop, panelGradBottom, panelGradEdge, panelGradientStart,
            panelGradientEnd;
    public int barColor, barTextColor, barTopLine, barGradStart, barGradMiddle, barGradEnd,
            barGradTop, barGradBottom, barFill;
    public int inputBarTop, inputBarBottom, inputBack, inputBorder, inputText, inputHighlight,
            inputShadow;
    public int inputBoxIdleTopLine, inputBoxIdleTop, inputBoxIdleBottom, inputBoxIdleBottomLine,
            inputBoxIdleBorder, inputBoxIdleFill, inputBoxIdleText;
    public int inputBoxFocusedTopLine, inputBoxFocusedTop, inputBoxFocusedBottom,
            inputBoxFocusedBottomLine, inputBoxFocusedBorder, inputBoxFocusedFill,
            inputBoxFocusedText;
    public int inputBoxListModeTopLine, inputBoxListModeTop, inputBoxListModeBottom,
            inputBoxListModeBottomLine, inputBoxListModeBorder, inputBoxListModeFill,
            inputBoxListModeText;
    public int boxFill, boxBorder, boxLight, boxFillDisabled, boxBorderDisabled, boxLightDisabled,
            boxTextDisabled;
    public int activeFill, activeEdge, activeText, inactiveFill, inactiveEdge;
    public int indicatorFillColor, indicatorBorderColor, indicatorTextColor;
    public int gradientStart, gradientEnd, segmentStart, segmentEnd;
    public int scrollTrackColor, scrollThumbColor, scrollThumbBorderColor, trackFill, trackEdge,
            trackLight, thumbFill, sliderThumb, sliderGrip;
    public int frameLight, frameDark;
    public int checkOn, checkOff, checkBorder, checkLight, checkMark, checkTextOn, checkTextOff;
    public int buttonGradTop, buttonGradBottom, buttonEdgeA, buttonEdgeB;
    public int menuBack, menuBorder, menuItemText, menuSelectedBack, menuSelectedText;
    public int listBackground, listText, listSelectedBack, listSelectedBorder, listSelectedText,
            listBorder, listDivider;
    public int groupGradTop, groupGradMiddle, groupGradBottom;
    public int emoticonBack, emoticonBorder;
    public int tintA, tintB;

    /** Starts with scheme 0; MainScreen.applyTheme then selects the stored one. */
    public ColorPalette() {
        select(0);
    }

    /** Returns the selected scheme index. */
    public int getIndex() {
        return index;
    }

    /** Mixes a and b: weight 0 gives a, 255 gives b. */
    private static int mix(int a, int b, int weight) {
        int r = (((a >> 16) & 0xFF) * (255 - weight) + ((b >> 16) & 0xFF) * weight) / 255;
        int g = (((a >> 8) & 0xFF) * (255 - weight) + ((b >> 8) & 0xFF) * weight) / 255;
        int bl = ((a & 0xFF) * (255 - weight) + (b & 0xFF) * weight) / 255;
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Fills every colour from scheme index (taken modulo COUNT, negative values count as 0).
     */
    public void select(int scheme) {
        if (scheme < 0) {
            scheme = 0;
        }
        scheme %= COUNT;
        index = scheme;
        int[] b = BASE[scheme];
        int primary = b[0];
        int dark = b[1];
        int light = b[2];
        int pale = b[3];
        int page = b[4];
        int panel = b[5];
        int ink = b[6];
        int grey = b[7];
        int onPrimary = b[8];
        int selFill = b[9];
        int selEdge = b[10];
        int selInk = b[11];
        int line = b[12];
        int lightLine = b[13];
        int accent = b[14];
        int link = b[15];
        boolean night = scheme == THEME_LIST;
        int shade = night ? 0x000000 : 0x808080;
        int disabledFill = night ? 0x2A2F36 : 0xE6E6E6;
        int disabledEdge = night ? 0x50565E : 0xB4B4B4;
        int disabledInk = night ? 0x6C7480 : 0x9A9A9A;
        showIcons = true;
        statusIconStyle = night ? 1 : 0;

        background = page;
        backgroundColor = page;
        bgColor = page;
        bodyBackground = page;
        bodyBackgroundFocused = pale;
        fillColor = panel;

        foreground = ink;
        text = ink;
        textColor = ink;
        normalText = ink;
        label = grey;
        labelColor = grey;
        labelText = ink;
        labelTextColor = grey;
        emptyTextColor = grey;
        inactiveText = grey;
        hintColor = grey;
        noteColor = grey;
        filePathText = link;
        toolbarLabel = ink;
        tabTextColor = onPrimary;

        highlight = selFill;
        highlightColor = selFill;
        highlightText = selInk;
        highlightFill = selFill;
        emphasisColor = link;
        accentColor = accent;
        toolHighlight = light;
        widgetAccent = accent;
        flagColor = accent;
        flagHighlight = night ? 0xFFCC66 : mix(accent, 0x000000, 64);
        highlightTag = selInk;
        normalTag = grey;
        flag = accent;
        flagDim = mix(accent, page, 96);
        accentText = selInk;

        selection = selFill;
        selectionFill = selFill;
        selectionBorder = selEdge;
        selectedText = selInk;
        selectedTextHi = night ? 0xFFFFFF : dark;
        selectedTextColor = selInk;

        cursorFill = selFill;
        cursorBorder = selEdge;
        cursorText = selInk;
        caretColor = ink;

        divider = line;
        lineDarkColor = mix(line, shade, 96);
        lineLightColor = lightLine;
        separatorColor = line;
        dividerDark = mix(line, shade, 96);
        dividerLight = lightLine;
        separatorTop = line;
        separatorBottom = lightLine;
        shadowColor = mix(page, shade, 128);
        shadowDark = mix(page, shade, 160);
        shadowMid = mix(page, shade, 96);
        shadowLight = mix(page, shade, 40);
        borderColor = selEdge;
        avatarBorder = line;

        topLineStart = mix(primary, page, 160);
        midLineStart = mix(primary, page, 192);
        bottomLineStart = mix(line, page, 128);

        focusLineDark = dark;
        focusLineMid = primary;
        focusLineLight = light;

        arrow = ink;
        arrowColor = night ? lightLine : dark;
        arrowActiveColor = accent;
        arrowIdleColor = grey;
        arrowDimmed = disabledInk;
        arrowFill = primary;
        arrowEdgeA = light;
        arrowEdgeB = dark;

        titleBackground = primary;
        titleText = onPrimary;
        titleTextFocused = night ? 0xFFFFFF : 0xFFFF99;
        titleFocusFrame = light;
        onlineTitleText = night ? 0x9FD68F : mix(ink, 0x008000, 200);
        onlineTitleTextFocused = night ? 0xC4F0B4 : 0x006000;
        specialTitleText = accent;
        specialTitleTextFocused = night ? 0xFFCC66 : mix(accent, 0x000000, 64);

        headerBackground = primary;
        headerLowerBackground = dark;
        headerTop = light;
        headerBottom = dark;
        headerFill = primary;
        headerLine = dark;
        headerGradTop = light;
        headerGradBottom = primary;
        headerGradientStart = light;
        headerGradientEnd = primary;
        headerText = onPrimary;
        headerTextColor = onPrimary;

        tabBarTop = light;
        tabBarBottom = primary;
        tabBarTopFocused = mix(light, 0xFFFFFF, 96);
        tabBarBottomFocused = light;
        tabGradientStart = light;
        tabGradientEnd = primary;
        tabLine = dark;
        tabLineFocused = accent;
        selectedTab = page;
        selectedTabFocused = pale;

        panelFill = panel;
        panelTopColor = mix(panel, 0xFFFFFF, night ? 24 : 160);
        panelBottomColor = mix(panel, pale, 160);
        panelOutline = mix(line, shade, 64);
        panelInnerBorderColor = lightLine;
        panelOuterBorderColor = panelOutline;
        panelLine = line;
        panelText = ink;
        panelTextColor = ink;
        panelSelection = selFill;
        panelSelectedText = selInk;
        panelGradTop = panelTopColor;
        panelGradBottom = panelBottomColor;
        panelGradEdge = line;
        panelGradientStart = panelTopColor;
        panelGradientEnd = panelBottomColor;

        barColor = primary;
        barTextColor = onPrimary;
        barTopLine = dark;
        barGradStart = dark;
        barGradMiddle = light;
        barGradEnd = dark;
        barGradTop = light;
        barGradBottom = primary;
        barFill = primary;

        inputBarTop = mix(panel, 0xFFFFFF, night ? 24 : 128);
        inputBarBottom = panel;
        inputBack = night ? 0x2E353E : 0xFFFFFF;
        inputBorder = selEdge;
        inputText = ink;
        inputHighlight = selFill;
        inputShadow = mix(page, shade, 96);

        inputBoxIdleTopLine = mix(line, shade, 64);
        inputBoxIdleTop = mix(page, shade, 16);
        inputBoxIdleBottom = page;
        inputBoxIdleBottomLine = lightLine;
        inputBoxIdleBorder = line;
        inputBoxIdleFill = inputBack;
        inputBoxIdleText = grey;

        inputBoxFocusedTopLine = dark;
        inputBoxFocusedTop = pale;
        inputBoxFocusedBottom = inputBack;
        inputBoxFocusedBottomLine = light;
        inputBoxFocusedBorder = selEdge;
        inputBoxFocusedFill = inputBack;
        inputBoxFocusedText = ink;

        inputBoxListModeTopLine = line;
        inputBoxListModeTop = panel;
        inputBoxListModeBottom = pale;
        inputBoxListModeBottomLine = lightLine;
        inputBoxListModeBorder = primary;
        inputBoxListModeFill = pale;
        inputBoxListModeText = ink;

        boxFill = inputBack;
        boxBorder = selEdge;
        boxLight = pale;
        boxFillDisabled = disabledFill;
        boxBorderDisabled = disabledEdge;
        boxLightDisabled = mix(disabledFill, 0xFFFFFF, night ? 16 : 128);
        boxTextDisabled = disabledInk;

        activeFill = selFill;
        activeEdge = selEdge;
        activeText = selInk;
        inactiveFill = panel;
        inactiveEdge = line;
        indicatorFillColor = accent;
        indicatorBorderColor = mix(accent, 0x000000, 64);
        indicatorTextColor = 0xFFFFFF;
        gradientStart = light;
        gradientEnd = primary;
        segmentStart = accent;
        segmentEnd = mix(accent, 0xFFFFFF, 128);

        scrollTrackColor = panel;
        scrollThumbColor = primary;
        scrollThumbBorderColor = dark;
        trackFill = panel;
        trackEdge = line;
        trackLight = lightLine;
        thumbFill = primary;
        sliderThumb = primary;
        sliderGrip = light;

        frameLight = lightLine;
        frameDark = mix(line, shade, 96);

        checkOn = primary;
        checkOff = inputBack;
        checkBorder = dark;
        checkLight = light;
        checkMark = onPrimary;
        checkTextOn = ink;
        checkTextOff = grey;

        buttonGradTop = light;
        buttonGradBottom = primary;
        buttonEdgeA = light;
        buttonEdgeB = dark;

        menuBack = panel;
        menuBorder = dark;
        menuItemText = ink;
        menuSelectedBack = primary;
        menuSelectedText = onPrimary;

        listBackground = page;
        listText = ink;
        listSelectedBack = selFill;
        listSelectedBorder = selEdge;
        listSelectedText = selInk;
        listBorder = line;
        listDivider = line;

        groupGradTop = pale;
        groupGradMiddle = panel;
        groupGradBottom = mix(panel, line, 96);

        emoticonBack = panel;
        emoticonBorder = line;

        tintA = mix(page, shade, night ? 200 : 64);
        tintB = page;
    }
}
