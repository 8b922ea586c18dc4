/*
 * Draws an eleven-item launcher grid, three columns wide, and moves a selection through it with
 * the keys. The chosen item either opens a fixed address through the owner or shows the network
 * home. The constructor measures the layout through onBoundsChanged, and paint reads that layout
 * together with selectedIndex and the static pageOffset. onKeyEvent changes those two values, so
 * the next paint scrolls the grid. pageOffset is 0 while one of the first nine items is selected
 * and 3 while item 9 or 10 is, which shifts every row up by one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AppMenuScreen extends Widget
{
    public AppMenuScreen(MainScreen owner)
    {
        super(owner.gameCanvas);
        leftLabel = Strings.get(1);
        rightLabel = Strings.get(498);
        cellWidth = 0;
        cellHeight = 0;
        marginX = 0;
        marginY = 0;
        contentOffsetY = 0;
        fontHeight = Fonts.regular.getHeight();
        selectedIndex = 0;
        // The names are indexed like selectedIndex; paint draws itemNames[i] under the selected
        // icon only.
        itemNames = (new String[] {
            "\u95e8\u6237\u7f51", "\u8F6F\u4EF6", "\u793E\u533A", "\u8D22\u4ED8\u901A", "\u624B\u673A\u4EE4\u724C", "\u97f3\u4e50", "\u9b54\u94bb", "QQ\u5bb6\u65cf", "\u80A1\u7968", "\u4e66\u57ce", 
            "\u7cbe\u6b66\u5802"
        });
        gridRect = new Rect();
        this.owner = owner;
        // onBoundsChanged reads owner.panelHeight and fontHeight, so it can run only after both
        // have been set above.
        onBoundsChanged();
    }

    public final void paint(Graphics g)
    {
        g.setColor(MainScreen.theme.backgroundColor);
        g.fillRect(0, 0, bounds.width, bounds.height);
        owner.drawHeaderText("\u66f4\u591a", MainScreen.labelColor, g);
        // Drawing starts at pageOffset, so with pageOffset 3 items 0 to 2 are skipped and the rest
        // move up one row: item 9 lands in column 0 of row 2.
        for(int i = pageOffset; i < 11; i++)
        {
            int x;
            int y;
            if(pageOffset > 0)
            {
                x = i % 3;
                y = i / 3 - 1;
            } else
            {
                x = i % 3;
                y = i / 3;
            }
            // Every icon is shifted left by a third of the slider bar width so the rightmost
            // column clears the slider drawn at the right edge.
            int imgX = (gridRect.x + cellWidth * x + marginX) - MainScreen.barWidth / 3;
            // Unselected icons are centred vertically by marginY; the selected one sits higher, at
            // contentOffsetY, leaving room for its label beneath.
            int imgY = gridRect.y + cellHeight * y + (selectedIndex != i ? marginY : contentOffsetY);
            if(selectedIndex == i)
            {
                // The 67-pixel selection square is centred in the cell; a 73x82 cell gives offsets
                // 3 and 7.
                int selX = (gridRect.x + cellWidth * x + (cellWidth - 67) / 2) - MainScreen.barWidth / 3;
                int selY = gridRect.y + cellHeight * y + (cellHeight - 67) / 2;
                MainScreen.drawSelection(selX, selY, 67, 67, g);
                g.setColor(MainScreen.theme.highlightText);
                g.setFont(Fonts.regular);
                // The label starts 3 pixels below the 32-pixel icon and is centred on the icon's
                // midpoint, imgX + 16; anchor 17 is HCENTER | TOP.
                int textY = imgY + 32 + 3;
                int centerX = imgX + 16;
                g.drawString(itemNames[i], centerX, textY, 17);
            }
            // Icons 0 to 5 are 32-pixel columns of one strip at source x = i * 32; items 8 to 10
            // reuse columns 6 to 8 of that strip, so item 9 reads from x = 224.
            if(i < 6)
            {
                ImageUtil.drawRegion(ResourceLoader.load("/moerapp.png"), imgX, imgY, i << 5, 0, 32, 32, 20, g);
            } else
            if(i == 6)
            {
                ImageUtil.drawRegion(ResourceLoader.load("/magicdiamand.png"), imgX, imgY, 0, 0, 32, 32, 20, g);
            } else
            if(i == 7)
            {
                ImageUtil.drawRegion(ResourceLoader.load("/qqfamilylogo.png"), imgX, imgY, 0, 0, 32, 32, 20, g);
            } else
            {
                ImageUtil.drawRegion(ResourceLoader.load("/moerapp.png"), imgX, imgY, i - 2 << 5, 0, 32, 32, 20, g);
            }
        }

        // The slider shows the selected row out of four, selectedIndex / 3 ranging from 0 to 3.
        owner.drawSliderBar(selectedIndex / 3, 4, 3, bounds.width - MainScreen.barWidth, 24, host.getHeight() - 24 - MainScreen.panelHeight, g);
        owner.drawInfoBar(false, rightLabel, leftLabel, g);
    }

    public final void onKeyEvent(int key)
    {
        int gameKey;
        // The loop runs at most once and acts as an if: every path inside returns, so only the
        // left soft key opens the selected item, and an index outside 0 to 10 just returns.
        for(gameKey = host.getGameAction(key); key == PlatformInfo.getLeftSoftKey();)
        {
            switch(selectedIndex)
            {
            case 0:
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=0", 1, true);
                return;
            case 1:
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=209", 1, true);
                return;
            case 2:
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=61", 1, true);
                return;
            case 3:
                owner.openUrl("http://portal.example:8080/forward.jsp?bid=176&g_q=3", 1, true);
                return;
            case 4:
                GameApp.network.showHome();
                return;
            case 5:
                owner.openUrl("http://portal.example:8080/forward.jsp?bid=56&g_f=393", 1, true);
                return;
            case 8:
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=49", 1, true);
                return;
            case 6:
                owner.openUrl("http://portal.example:8080/i?bid=650", 1, true);
                return;
            case 7:
                owner.openUrl("http://portal.example:8080/forward.jsp?bid=656", 1, true);
                return;
            case 9:
                // Items 9 and 10 reset the shared pageOffset so the grid starts from its first row
                // the next time it is shown.
                pageOffset = 0;
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=13", 1, true);
                return;
            case 10:
                pageOffset = 0;
                owner.openUrl("http://portal.example:8080/forward.jsp?g_q=1&bid=175", 1, true);
                return;
            }
            return;
        }

        // The right soft key leaves the screen and resets pageOffset for the same reason.
        if(key == PlatformInfo.getRightSoftKey())
        {
            host.goBack();
            pageOffset = 0;
        } else
        if(key == 48)
            owner.setTheme(owner.getTheme() + 1);
        else
        if(gameKey == 2 && key != 52)
        {
            // Game action 2 is LEFT; the key-code check ignores numeric key 4, which maps to it
            // too. Left and right step through 0 to 10 and wrap, so left from 0 goes to 10 and
            // sets pageOffset 3.
            if(selectedIndex > 0)
                selectedIndex--;
            else
                selectedIndex = 10;
            if(selectedIndex > 8)
                pageOffset = 3;
            else
                pageOffset = 0;
        } else
        if(gameKey == 5 && key != 54)
        {
            if(selectedIndex < 10)
                selectedIndex++;
            else
                selectedIndex = 0;
            if(selectedIndex > 8)
                pageOffset = 3;
            else
                pageOffset = 0;
        } else
        if(gameKey == 1 && key != 50)
        {
            // Up (game action 1) moves back one row; the first row jumps to the last items, 0 to
            // 8, 1 to 9 and 2 to 10, and every other index goes back 3.
            if(selectedIndex == 0)
                selectedIndex = 8;
            else
            if(selectedIndex == 1)
            {
                selectedIndex = 9;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            } else
            if(selectedIndex == 2)
            {
                selectedIndex = 10;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            } else
            if(selectedIndex > 0)
            {
                selectedIndex -= 3;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            }
        } else
        if(gameKey == 6 && key != 56)
        {
            // Down (game action 6) reverses those jumps: 9 to 1, 10 to 2 and 8 to 0. Indices below
            // 8 go forward 3, so 6 and 7 reach 9 and 10 and scroll the grid.
            if(selectedIndex == 9)
            {
                selectedIndex = 1;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            } else
            if(selectedIndex == 10)
            {
                selectedIndex = 2;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            } else
            if(selectedIndex == 8)
                selectedIndex = 0;
            else
            if(selectedIndex < 8)
            {
                selectedIndex += 3;
                if(selectedIndex > 8)
                    pageOffset = 3;
                else
                    pageOffset = 0;
            }
        } else
        if(gameKey == 8 && key != 53)
            // Fire opens the selected item like the left soft key
            onKeyEvent(PlatformInfo.getLeftSoftKey());
    }

    public final void onBoundsChanged()
    {
        // The grid sits 10 pixels inside the bounds, below a 24-pixel header and above the owner's
        // panel; bounds of 240x320 with panelHeight 30 give a 220x246 grid.
        gridRect.set(bounds.x + 10, bounds.y + 24 + 10, bounds.width - 20, bounds.height - owner.panelHeight - 24 - 20);
        // Continuing that example, cells are 73x82, marginX is 20 and marginY is 25; with a
        // 16-pixel font, contentOffsetY = (82 - 16 - 2 - 32) / 2 = 16.
        cellWidth = gridRect.width / 3;
        cellHeight = gridRect.height / 3;
        marginX = (cellWidth - 32) / 2;
        marginY = (cellHeight - 32) / 2;
        contentOffsetY = (cellHeight - fontHeight - 2 - 32) / 2;
    }

    public final void show()
    {
        // Each time the screen is shown, the selection starts on item 4 while pageOffset keeps its
        // last value.
        selectedIndex = 4;
        owner.gameCanvas.showScreen(this, true);
    }

    private final String leftLabel;
    private final String rightLabel;
    private MainScreen owner;
    private int cellWidth;
    private int cellHeight;
    private int marginX;
    private int marginY;
    private int contentOffsetY;
    private int fontHeight;
    private int selectedIndex;
    private String itemNames[];
    private Rect gridRect;
    /**
     * Static, so the scroll offset is shared by all instances and outlives each screen.
     */
    private static int pageOffset = 0;

}
