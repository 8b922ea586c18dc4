/*
 * Shows a scrollable grid of emoticons in 26-pixel cells and moves a selection with the arrow
 * keys. It reports the result to a ScreenHost2 listener, which reads getSelected. The constructor
 * works out the grid layout once from the screen bounds, leaving a 24-pixel header at the top, the
 * MainScreen panel at the bottom and a 6-pixel margin on the right for the scroll bar. paint draws
 * only the rows from firstRow onward that fit, then a tooltip for the selected cell. onKeyEvent
 * keeps the selection inside that window by scrolling one row at a time. show sets the listener,
 * and hide clears it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class SmileyPicker extends Screen
{
    /**
     * Parent screen, which supplies the canvas and the header, scroll bar and info bar drawing.
     */
    private MainScreen ui;
    private final int gridLeft;
    private final int columns;
    private final int rows;
    private final int gridTop;
    private final int visibleRows;
    /**
     * Grid row drawn at the top of the view, from 0 up to rows minus visibleRows.
     */
    private int firstRow = 0;
    /**
     * Cell index, which is also the position in EMOTICON_TAGS and EMOTICON_ICONS.
     */
    private int selected = 0;
    private boolean showing = false;
    /**
     * Receives onConfirm and onCancel. It is null after hide, and then keys do nothing.
     */
    private ScreenHost2 listener;
    // 1 shows the image emoticons, anything else the text smileys
    private final int mode;
    private final int count;
    /** Short code and name of each face, by face number (the cells of /emo.png). */
    static final String[][] smileys = {{"/jy", "\u60ca\u8bb6/:O"}, {"/pz", "\u6487\u5634/:~"}, {"/se", "\u8272/:*"}, {"/fd", "\u53d1\u5446/:|"}, {"/dy", "\u5f97\u610f/8-)"}, {"/ll", "\u6d41\u6cea/:<"}, {"/hx", "\u5bb3\u7f9e/:$"}, {"/bz", "\u95ed\u5634/:X"}, {"/shui", "\u7761/:Z"}, {"/dk", "\u5927\u54ed/:'("}, {"/gg", "\u5c34\u5c2c/:-|"}, {"/fn", "\u53d1\u6012/:@"}, {"/tp", "\u8c03\u76ae/:P"}, {"/cy", "\u5472\u7259/:D"}, {"/:)", "\u5fae\u7b11/:)"}, {"/ng", "\u96be\u8fc7/:("}, {"/kuk", "\u9177/:+"}, {"/fd", "\u975e\u5178/:#"}, {"/zk", "\u6293\u72c2/:Q"}, {"/tu", "\u5410/:T"}, {"/tx", "\u5077\u7b11/;P"}, {"/ka", "\u53ef\u7231/;-D"}, {"/baiy", "\u767d\u773c/;d"}, {"/am", "\u50b2\u6162/;o"}, {"/jie", "\u9965\u997f/:g"}, {"/kun", "\u56f0/|-)"}, {"/jk", "\u60ca\u6050/:!"}, {"/lh", "\u6d41\u6c57/:L"}, {"/hanx", "\u61a8\u7b11/:]"}, {"/db", "\u5927\u5175/:;"}, {"/fendou", "\u594b\u6597/;f"}, {"/zhm", "\u5492\u9a82/:-S"}, {"/yiw", "\u7591\u95ee/?"}, {"/xu", "\u5618/:x"}, {"/yun", "\u6655/;@"}, {"/zhem", "\u6298\u78e8/:8"}, {"/shuai", "\u8870/;!"}, {"/kl", "\u9ab7\u9ac5/!!!"}, {"/qiao", "\u6572\u6253/xx"}, {"/zj", "\u518d\u89c1/bye"}, {"/shan", "\u95ea\u4eba/go"}, {"/fad", "\u53d1\u6296/shake"}, {"/aiq", "\u7231\u60c5/love"}, {"/tiao", "\u8df3/jump"}, {"/zhao", "\u627e/find"}, {"/mm", "\u7f8e\u7709/mm"}, {"/zt", "\u732a\u5934/pig"}, {"/maom", "\u732b\u54aa/cat"}, {"/xg", "\u5c0f\u72d7/dog"}, {"/yb", "\u62e5\u62b1/hug"}, {"/$", "\u94b1/qian"}, {"/(!)", "\u706f\u6ce1/dp"}, {"/cup", "\u9152\u676f/bei"}, {"/dg", "\u86cb\u7cd5/cake"}, {"/li", "\u95ea\u7535/shd"}, {"/zhd", "\u70b8\u5f39/bome"}, {"/dao", "\u5200\u5b50/kn"}, {"/zq", "\u8db3\u7403/footb"}, {"/yy", "[\u97f3\u4e50/music"}, {"/bb", "\u5927\u4fbf/shit"}, {"/kf", "\u5496\u5561/coffee"}, {"/fan", "\u996d/eat"}, {"/yw", "\u836f\u4e38/pill"}, {"/mg", "\u73ab\u7470/rose"}, {"/dx", "\u51cb\u8c22/fade"}, {"/wen", "\u543b/kiss"}, {"/xin", "\u7231\u5fc3/heart"}, {"/xs", "\u5fc3\u788e/break"}, {"/hy", "\u4f1a\u8bae/meeting"}, {"/w", "\u793c\u7269/gift"}, {"/dw", "\u7535\u8bdd/phone"}, {"/sj", "\u65f6\u95f4/time"}, {"/yj", "\u90ae\u4ef6/email"}, {"/ds", "\u7535\u89c6/TV"}, {"/ty", "\u592a\u9633/sun"}, {"/moon", "\u6708\u4eae/yl"}, {"/strong", "\u5f3a/qiang"}, {"/weak", "\u5f31/ruo"}, {"/share", "\u63e1\u624b/ws"}, {"/v", "\u80dc\u5229/shl"}, {"/dd", "\u591a\u591a/[D]"}, {"/mn", "\u7f8e\u5973/[J]"}, {"/hl", "\u6c49\u826f/[H]"}, {"/maomao", "\u6bdb\u6bdb/[M]"}, {"/qz", "Q\u4ed4/[QQ]"}, {"/fw", "\u98de\u543b/[L]"}, {"/[O]", "\u6004\u706b/oh"}, {"/[B]", "\u767d\u9152 /bj"}, {"/[U]", "\u6c7d\u6c34/qsh"}, {"/[W]", "\u897f\u74dc/xig]"}, {"/xy", "\u4e0b\u96e8/[!!]"}, {"/duoy", "\u591a\u4e91/[~]"}, {"/xr", "\u96ea\u4eba/[Z]"}, {"/xixing", "\u661f\u661f/[*]"}, {"/nv", "\u5973/[00]"}, {"/nn", "\u7537/[11]"}};
    /**
     * Tag text for each grid cell. It runs parallel to EMOTICON_ICONS, and both hold 42 entries.
     */
    public static final String[] EMOTICON_TAGS = {"[em]e2[/em]", "[em]e3[/em]", "[em]e4[/em]", "[em]e5[/em]", "[em]e6[/em]", "[em]e7[/em]", "[em]e8[/em]", "[em]e12[/em]", "[em]e13[/em]", "[em]e14[/em]", "[em]e15[/em]", "[em]e16[/em]", "[em]e18[/em]", "[em]e19[/em]", "[em]e20[/em]", "[em]e23[/em]", "[em]e24[/em]", "[em]e26[/em]", "[em]e27[/em]", "[em]e28[/em]", "[em]e29[/em]", "[em]e30[/em]", "[em]e31[/em]", "[em]e32[/em]", "[em]e33[/em]", "[em]e34[/em]", "[em]e36[/em]", "[em]e37[/em]", "[em]e38[/em]", "[em]e39[/em]", "[em]e40[/em]", "[em]e41[/em]", "[em]e42[/em]", "[em]e43[/em]", "[em]e44[/em]", "[em]e45[/em]", "[em]e46[/em]", "[em]e47[/em]", "[em]e48[/em]", "[em]e49[/em]", "[em]e50[/em]", "[em]e51[/em]"};
    /**
     * Image number that Emoticons.draw paints for the tag at the same position.
     */
    public static final int[] EMOTICON_ICONS = {33, 40, 25, 24, 23, 0, 32, 19, 3, 18, 30, 31, 26, 2, 50, 34, 30, 39, 5, 4, 21, 71, 38, 95, 7, 45, 16, 70, 15, 20, 58, 8, 57, 29, 74, 106, 52, 53, 54, 35, 69, 10};
    /** The post editor's names for EMOTICON_TAGS and EMOTICON_ICONS. */
    public static final String[] emojiTags = EMOTICON_TAGS;
    public static final int[] emojiIndexes = EMOTICON_ICONS;

    public SmileyPicker(int index, MainScreen parent)
    {
        super(parent.gameCanvas);
        this.ui = parent;
        this.mode = 1;
        columns = (super.bounds.width - 6) / 26;
        count = EMOTICON_ICONS.length;
        // Ceiling division. With a 240-pixel width, columns is 234 / 26 = 9, and 42 faces give 4
        // full rows plus 1 partial row, so 5 rows.
        rows = count / columns + (count % columns == 0 ? 0 : 1);
        // Full cell rows that fit between the header and the bottom panel. For example, a height
        // of 320 with a 30-pixel panel gives 266 / 26 = 10.
        visibleRows = (super.bounds.height - 24 - MainScreen.panelHeight) / 26;
        // Centres the grid in the width left after the 6-pixel margin. With 9 columns at width 240
        // the slack is 0.
        gridLeft = (super.bounds.width - 6 - columns * 26) / 2;
        // Centres the rows vertically below the header. In the 320 example this gives 24 + (266 -
        // 260) / 2 = 27.
        gridTop = 24 + (super.bounds.height - 24 - MainScreen.panelHeight - visibleRows * 26) / 2;
    }

    public final void paint(Graphics g)
    {
        g.setColor(MainScreen.colors.background);
        g.fillRect(0, 0, super.bounds.width, super.bounds.height);
        ui.drawHeaderText(StringTable.get(495), MainScreen.ALIGN_CENTER, g);
        int firstIndex = firstRow * columns;
        String note = null;
        int tipX = 0;
        int tipY = 0;

        for (int idx = 0; idx < count; idx++)
        {
            // Only cells in the visible window are drawn.
            if (idx >= firstIndex && idx < firstIndex + visibleRows * columns)
            {
                // Position comes from the offset inside the window. With 9 columns and firstRow 1,
                // cell 11 is at offset 2, which puts it in column 2 of the first drawn row.
                int cellX = gridLeft + (idx - firstIndex) % columns * 26;
                int cellY = gridTop + (idx - firstIndex) / columns * 26;

                if (idx == selected)
                {
                    // The highlight box covers the whole 25-pixel cell, and the fill marks the
                    // 22-pixel icon area inside it.
                    ShapeDrawer.drawInsetBox(cellX + 2 - 2, cellY + 2 - 2, 25, 25, MainScreen.colors.highlight, MainScreen.colors.highlight, g);
                    g.fillRect(cellX + 2, cellY + 2, 22, 22);

                    if (this.mode == 1)
                    {
                        // The label is the tag's name without the [em] markers, so index 0 shows "e2".
                        note = EMOTICON_TAGS[idx].substring(4, EMOTICON_TAGS[idx].length() - 5);
                    }
                    else
                    {
                        note = smileys[idx][0];
                    }

                    int tipWidth = Fonts.smallFont.stringWidth(note) + 8;
                    int tipHeight = Fonts.smallFont.getHeight() + 4;
                    // The tooltip starts just right of the cell and sits above it.
                    tipX = cellX + 2 - 2 + 22 + 4;
                    tipY = cellY + 2 - 2 - tipHeight;

                    // The tooltip is pulled left so it stays clear of the scroll bar margin.
                    if (tipX + tipWidth > super.bounds.width - 6)
                    {
                        tipX = super.bounds.width - 6 - tipWidth;
                    }

                    // If the tooltip would cover the header, it moves to cellY + 26, just under
                    // the cell.
                    if (tipY < 24)
                    {
                        tipY = tipY + tipHeight + 22 + 4;
                    }
                }

                // The icon is drawn after the highlight so it stays visible on top of it.
                Emoticons.draw(this.mode == 1 ? EMOTICON_ICONS[idx] : idx, cellX + 2, cellY + 2, g);
            }
        }

        // The tooltip is drawn after every cell so later icons cannot paint over it.
        if (note != null)
        {
            g.setFont(Fonts.smallFont);
            String tip = note;
            int boxY = tipY;
            int boxX = tipX;
            Font font;
            // Same size rule as tipWidth and tipHeight, now using the font just set.
            int boxW = (font = g.getFont()).stringWidth(tip) + 8;
            int boxH = font.getHeight() + 4;
            g.setColor(MainScreen.colors.selection);
            g.fillRect(boxX, boxY, boxW, boxH);
            g.setColor(0);
            g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
            g.setColor(0);
            Fonts.drawString(tip, boxX + 4, boxY + 2, 20, g);
            g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
            // Restores the default font for the drawing that follows.
            g.setFont(Fonts.defaultFont);
        }

        // The scroll bar position follows the selected row, not firstRow.
        ui.drawScrollBar(selected / columns, rows, visibleRows, super.bounds.width - 5, 24, super.bounds.height - 24 - MainScreen.panelHeight, g);
        ui.drawInfoBar(false, StringTable.get(176), StringTable.get(1), g);
    }

    protected final void onKeyEvent(int code)
    {
        // These are MIDP game actions: 1 up, 2 left, 5 right, 6 down, 8 fire.
        int keyAction = ui.gameCanvas.getGameAction(code);
        // Taken before the selection moves, so it tells whether the old cell was on the view's
        // edge.
        int rowInView = selected / columns - firstRow;
        int firstIndex = firstRow * columns;

        if (code == PlatformInfo.getRightSoftKey() || code == PlatformInfo.getClearKey())
        {
            if (listener != null)
            {
                listener.onCancel(this);
            }
        }
        else if (code == PlatformInfo.getLeftSoftKey() || keyAction == 8)
        {
            if (listener != null)
            {
                listener.onConfirm(this);
            }
        }
        else if (keyAction == 1)
        {
            // Up does nothing on the top row.
            if (selected - columns < 0)
            {
                return;
            }

            selected -= columns;

            // Leaving the top visible row scrolls the view up by one row.
            if (rowInView == 0)
            {
                firstRow--;
            }
        }
        else if (keyAction == 6)
        {
            // Down does nothing on the last row, including a partial one.
            if (selected / columns >= rows - 1)
            {
                return;
            }

            // Scrolls first, while rowInView still describes the old position.
            if (rowInView == visibleRows - 1)
            {
                firstRow++;
            }

            // Clamps into a partial last row. With 9 columns and 42 faces, moving down from 35
            // gives 44, which becomes 41.
            selected = selected + columns > count - 1 ? count - 1 : selected + columns;
        }
        else if (keyAction == 2)
        {
            if (selected <= 0)
            {
                return;
            }

            selected--;

            // Moving left from a row's first cell wraps to the end of the row above, which scrolls
            // if that row is hidden.
            if (selected < firstIndex)
            {
                firstRow--;
            }
        }
        else if (keyAction == 5)
        {
            if (selected >= count - 1)
            {
                return;
            }

            selected++;

            // Moving right past the last visible cell wraps into the next row, which scrolls the
            // view down.
            if (selected > firstIndex + columns * visibleRows - 1)
            {
                firstRow++;
            }
        }
    }

    /**
     * Any bounds update puts the selection and view back on the first cell.
     */
    public final void updateBounds(boolean b)
    {
        selected = 0;
        firstRow = 0;
    }

    /**
     * Dropping the listener stops later key presses from reaching it before the canvas returns to
     * the previous screen.
     */
    public final void hide()
    {
        showing = false;
        listener = null;
        ui.gameCanvas.goBack();
    }

    public final void show(boolean b, TextBox tb, ScreenHost2 h)
    {
        // Asking to show with no text box returns without changing the listener or the screen.
        if (b && tb == null)
        {
            return;
        }

        listener = h;
        showing = b;
        ui.gameCanvas.showScreen(this, true);
    }

    /** Shows the grid for a chat, where the chosen face goes to the chat's text, not a box. */
    public final void show(ScreenHost2 h)
    {
        listener = h;
        showing = true;
        ui.gameCanvas.showScreen(this, true);
    }

    public final boolean isShowing()
    {
        return showing;
    }

    /**
     * The index of the chosen cell, for the listener to look up in EMOTICON_TAGS.
     */
    public final int getSelected()
    {
        return selected;
    }
}
