/*
 * Lays out a tree of page nodes into rectangles in page coordinates and paints the visible part
 * into a static off-screen image, which is then copied to the screen. setPage runs the recursive
 * layout, which fills each node's rect, builds the page's ordered list of focusable nodes and
 * gives contentHeight, and then restores or picks the focus; paint reruns that layout whenever
 * pendingLayout is set. Key and pointer handlers change page.focusNode, page.focusIndex and
 * page.scrollY, and record the scroll distance in scrollOffset and the pendingScroll flag. The
 * next paint reads these to choose between a full redraw, a shifted copy with a repainted strip,
 * or a redraw of only the old and new focus, and then resets them. The buffer, the fonts,
 * lineHeight, scrollWidth, clipRect and focusedNode are static, so all views share them; painting
 * runs inside Screen.lock, while focus changes hold this view's lock array.
 */
package unnamed;

import com.tencent.kqq2006.AppInfo;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Page coordinates put the content top at y 0, and page.scrollY is zero or negative. While content
 * is taller than the view, the handlers keep scrollY between viewHeight - contentHeight (last
 * screen) and 0 (top). A node's screen y is its page y + page.scrollY + bounds.top.
 */
public final class PageView {

    /**
     * A layout box given by its four edges, in page coordinates kept as shorts. Inside this file
     * it takes the place of the package Rect (position and size), which the file names
     * unnamed.Rect.
     */
    public static final class Rect {
        public short left;
        public short top;
        public short right;
        public short bottom;

        public Rect() {
        }

        /**
         * The int arguments are cast to short, so values outside the short range wrap around
         * rather than being rejected.
         */
        public Rect(int left, int top, int right, int bottom) {
            this.left = (short) left;
            this.top = (short) top;
            this.right = (short) right;
            this.bottom = (short) bottom;
        }
    }

    /**
     * This is static, so every view shares one width. layout resets it on each call to 12 or 4
     * depending on AppInfo.useTextBox, and setBounds and setScrollbar subtract it from
     * bounds.right.
     */
    private static short scrollWidth = 12;
    /**
     * These are the inner screen edges of the content area. setBounds puts left one pixel inside x
     * and pulls right in by two pixels and, when the scrollbar is on, by scrollWidth.
     */
    private Rect bounds = new Rect();
    /**
     * This is bounds.bottom - bounds.top. layout uses viewHeight to cap image scaling, and the
     * scroll methods use it to find the visible band of the page.
     */
    private short viewHeight;
    private short viewWidth;
    /**
     * Holds the height of the root node's rect after the last layout. With viewHeight it sets the
     * lowest allowed scrollY, viewHeight - contentHeight.
     */
    private int contentHeight;
    /**
     * setPage copies page.hasFocus into this field before layout and writes it back afterwards, so
     * any change to hasFocus made during layout does not last.
     */
    private boolean hasSavedState;
    private boolean focused;
    private Theme theme;
    private int fontSize;
    /**
     * Holds the node that had the focus before the latest move, so drawSelection can redraw it
     * without its highlight. It is static and shared, and setPage clears it when a different page
     * is set.
     */
    public static Node focusedNode;
    private Page page;
    /**
     * setFontSize sets needsRescale and saves the old contentHeight. The next paint scales scrollY
     * by the ratio of the new height to the old one, so the reader stays at the same relative
     * place.
     */
    private boolean needsRescale;
    private int oldContentHeight;
    /**
     * The fonts and lineHeight are static, so a font size change in one view changes them for
     * every view.
     */
    private static Font defaultFont;
    private static Font smallFont;
    /**
     * Holds the default font height plus 4 pixels. It is the height of one text row and the
     * distance of one line scroll.
     */
    private static short lineHeight;
    private boolean wrap;
    private boolean hasScrollbar;
    private Image placeholderImage;
    private boolean redraw;
    /**
     * These three fields hold a restored state. updateSelection refocuses the focusable at
     * selectedIndex and moves the page to scrollPos, and setPage reads one expanded flag per fold
     * from savedFlags (an Integer that is not zero means expanded).
     */
    public int selectedIndex;
    public Vector savedFlags;
    public Point scrollPos;
    /**
     * A zero-length array used only as a monitor. Every change of page.focusNode and
     * page.focusIndex in this class happens while holding it.
     */
    private int lock[] = new int[0];
    /**
     * When true and no full repaint is requested, paint redraws only the old and new focus nodes
     * on top of the existing buffer. setPendingScroll and selectIndex change it.
     */
    private boolean pendingScroll;
    /**
     * A single static image shared by all views, bufferWidth by bufferHeight pixels, so it covers
     * everything from the screen origin to the view's bottom-right corner. setBounds and
     * clearBuffer drop it, and paint recreates it when it is null.
     */
    private static Image buffer;
    /**
     * The scroll methods add page.scrollY - oldY here, so a positive value means the content moved
     * down. paint shifts the buffer by this amount and repaints only the exposed strip.
     */
    private int scrollOffset; // 0 means no scrolling since the last paint
    private int bufferHeight;
    private int bufferWidth;
    /**
     * drawNode sets this from the font it uses for text rows. handlePointer reuses it for per-line
     * hit boxes, so multi-line hit testing relies on an earlier paint.
     */
    private int rowHeight;
    private boolean pendingLayout;
    private boolean painted;
    /**
     * getNextSibling, getNodeAfter, getPrevSibling and getNodeBefore reset these to 1. Callers add
     * the value to a running offset that counts how many places the candidate lies from
     * page.focusIndex.
     */
    private int nextStep;
    private int prevStep;
    private Node lastNode;
    /**
     * These are the cursor state for wrapLine: the index of the next unwrapped character and how
     * many are left. layoutText resets them for each text node.
     */
    private int charOffset;
    private int charsRemaining;
    /**
     * Holds the screen area being repainted. drawNode skips every node whose screen rect lies
     * wholly above or below it. Because it is static, constructing any view replaces it.
     */
    private static unnamed.Rect clipRect = new unnamed.Rect();
    private boolean found;

    static {
        defaultFont = Font.getDefaultFont();
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The row height is the font height plus 4 pixels; setFontSize recomputes it the same way.
        lineHeight = (short) (defaultFont.getHeight() + 4);
    }

    private int dragStartY; // pointer position when a drag starts
    /**
     * Holds page.scrollY at the moment of the press. onDrag adds the pointer's travel to it.
     */
    private int dragStartOffset;
    /**
     * Holds the scrollbar's screen rectangle for pointer hits. It is set during paint, using a y
     * of 51 in place of bounds.top when bounds.top is 0.
     */
    private unnamed.Rect scrollArea;
    /**
     * Holds the content area's screen rectangle for pointer taps. layout sets it and applies the
     * same 51-pixel substitution as scrollArea.
     */
    private unnamed.Rect hitArea;

    private short rightEdge; // right edge before the scrollbar width is taken off

    /**
     * Every field is set to its starting value before setBounds runs, because setBounds reads
     * hasScrollbar to decide whether to take the scrollbar width off.
     */
    public PageView(short x, short y, short width, short height) {
        fontSize = 0;
        page = null;
        needsRescale = false;
        oldContentHeight = 0;
        wrap = true;
        hasScrollbar = true;
        placeholderImage = null;
        redraw = false;
        selectedIndex = -1;
        savedFlags = null;
        scrollPos = new Point();
        pendingScroll = false;
        scrollOffset = 0;
        bufferHeight = 0;
        bufferWidth = 0;
        rowHeight = 0;
        pendingLayout = false;
        painted = false;
        nextStep = 1;
        prevStep = 1;
        lastNode = null;
        charOffset = 0;
        charsRemaining = 0;
        found = false;
        dragStartY = 0;
        dragStartOffset = 0;
        scrollArea = new unnamed.Rect();
        hitArea = new unnamed.Rect();
        rightEdge = 0;
        // This throws IllegalArgumentException for any negative argument, so the constructor fails
        // in the same way.
        setBounds(x, y, width, height);
        // clipRect is static, so this resets the repaint area shared with any other view.
        clipRect = new unnamed.Rect();
    }

    /**
     * Worked example: x 0, y 20, width 240 and height 280 give a 240 x 300 buffer and edges left
     * 1, top 20, right 239 and bottom 299. With a 12-pixel scrollbar, right becomes 227, so
     * viewWidth is 226 and viewHeight is 279.
     */
    private void setBounds(short x, short y, short width, short height) {
        if (x < 0 || y < 0 || height < 0 || width < 0) {
            throw new IllegalArgumentException();
        }

        // The buffer size is about to change. Because the image is static, this discards it for
        // every view until the next paint or resize creates a new one.
        buffer = null;

        // Sizing the buffer from the origin lets drawing code use screen coordinates in the buffer
        // directly.
        bufferHeight = y + height;
        bufferWidth = x + width;

        bounds.left = (short) (x + 1);
        bounds.top = y;
        bounds.right = (short) (bounds.left + width - 1 - 1);
        bounds.bottom = (short) (bounds.top + height - 1);
        
        // The right edge is saved before the scrollbar is taken off, so layout can recompute
        // bounds.right from it when scrollWidth changes.
        rightEdge = this.bounds.right;
        
        if (hasScrollbar) {
            bounds.right -= scrollWidth;
        }

        // viewWidth is measured after the scrollbar deduction, so text wrapping never runs under
        // the scrollbar.
        viewHeight = (short) (bounds.bottom - bounds.top);
        viewWidth = (short) (bounds.right - bounds.left);
    }

    /**
     * Unlike the constructor, this also requests a full repaint and allocates the buffer at once
     * rather than leaving that to paint.
     */
    public final void resize(short x, short y, short width, short height) {
        if (x < 0 || y < 0 || height < 0 || width < 0) {
            throw new IllegalArgumentException();
        }
        setBounds(x, y, width, height);
        Screen.setFullRepaint(true);
        // Image.createImage throws IllegalArgumentException when a dimension is zero, so a
        // zero-sized view fails here.
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    public static void clearBuffer() {
        buffer = null;
    }

    /**
     * A new Point is returned on each call, so callers may keep or change it. With no page the
     * result is (0, 0).
     */
    public final Point getScrollPos() {
        if (page != null) {
            return new Point(page.scrollX, page.scrollY);
        }
        return new Point((short) 0, (short) 0);
    }

    public final void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public final boolean isWrap() {
        return wrap;
    }

    /**
     * Font.SIZE_MEDIUM is 0, the starting value of fontSize, so a first call with SIZE_MEDIUM does
     * not mark a rescale. Any value that is not one of the three MIDP sizes is treated as
     * SIZE_SMALL.
     */
    public final void setFontSize(int fontSize) {
        if (fontSize != Font.SIZE_LARGE && fontSize != Font.SIZE_MEDIUM && fontSize != Font.SIZE_SMALL) {
            fontSize = Font.SIZE_SMALL;
        }
        // oldContentHeight is saved only when the size really changes; paint compares it with the
        // height of the next layout.
        if (fontSize != this.fontSize) {
            needsRescale = true;
            oldContentHeight = contentHeight;
        }
        this.fontSize = fontSize;

        try {
            // When the device cannot supply the font, the exception is dropped and defaultFont
            // keeps its old size, while fontSize already holds the new value.
            defaultFont = Font.getFont(defaultFont.getFace(),
                    defaultFont.getStyle(), fontSize);
        } catch (Exception ex) {
        }

        // lineHeight is static, so the new row height applies to every view.
        lineHeight = (short) (defaultFont.getHeight() + 4);
    }

    public final int getFontSize() {
        return fontSize;
    }

    public static Font getFont() {
        return defaultFont;
    }

    public final int getViewWidth() {
        return viewWidth;
    }

    public final void setTheme(Theme theme) {
        this.theme = theme;
    }

    /**
     * This moves bounds.right only when the setting flips, so calling it twice with the same value
     * does not shift the edge twice. viewWidth stays as it was.
     */
    public final void setScrollbar(boolean scrollbar) {
        if (scrollbar == true && hasScrollbar == false) {
            bounds.right -= scrollWidth;
        }
        if (scrollbar == false && hasScrollbar == true) {
            bounds.right += scrollWidth;
        }
        hasScrollbar = scrollbar;
    }

    /**
     * Returns the previous focus state so a caller can restore it later.
     */
    public final boolean swapFocused(boolean focused) {
        boolean oldFocused = this.focused;
        this.focused = focused;
        return oldFocused;
    }

    public final boolean isFocused() {
        return focused;
    }

    public final boolean hasScrollbar() {
        return hasScrollbar;
    }

    /**
     * Drawing happens in the static buffer, and the buffer is copied to g at the end. Everything
     * after the page check runs inside Screen.lock. A NullPointerException anywhere in the body is
     * printed and the frame is skipped.
     */
    final void paint(Graphics g, Page page, boolean hasSavedState) {
        try {

            // The buffer is recreated here after setBounds or clearBuffer has dropped it.
            if (buffer == null) {
                buffer = Image.createImage((int) bufferWidth,
                        (int) bufferHeight);
            }

            Graphics ug = buffer.getGraphics();

            this.page = page;
            ug.setFont(defaultFont);

            if (this.page != null) {
                synchronized (Screen.lock) {
                    // The scrollbar's pointer rectangle uses a top of 51 in place of bounds.top
                    // when bounds.top is 0, the same substitution handlePointer makes.
                    int offset = ( bounds.top == 0 )? bounds.top + 51 : bounds.top;
                    scrollArea.set(bounds.right, offset , scrollWidth, (viewHeight + 1));
                    
                    // A pending layout reruns setPage with layout true, which clears and rebuilds
                    // the focusable list and then calls updateSelection itself.
                    if (pendingLayout) {
                        setPage( true , hasSavedState, this.page);
                        pendingLayout = false;
                    } else {
                        // Java monitors are reentrant, so entering Screen.lock again while already
                        // holding it does not block.
                        synchronized (Screen.lock) {
                            updateSelection(hasSavedState);
                        }
                    }
                    if (needsRescale) {
                        // Example: scrollY -100, an old content height of 1000 and a new one of
                        // 1500 give a scrollY of -150. Both heights must be positive, so an empty
                        // page keeps its scrollY.
                        if (contentHeight > 0 && oldContentHeight > 0) {
                            this.page.scrollY = (short) ((page.scrollY * contentHeight)
                                    / oldContentHeight);
                        }
                        needsRescale = false;
                    }
                    Node root = this.page.getRoot();
                    // When only the focus has moved and no full repaint is asked for, the old
                    // buffer content is kept. The clip covers the whole view, and drawSelection
                    // redraws just the old and new focus nodes.
                    if (pendingScroll && Screen.isFullRepaint() == false && this.page.focusNode != null) {
                        ug.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                        //copy image from buffer and show section selected
                        clipRect.x = bounds.left;
                        clipRect.y = bounds.top;
                        clipRect.width = viewWidth;
                        clipRect.height = viewHeight;
                        drawSelection(ug);
                    } else {
                        // Full repaint: the whole buffer is cleared to the theme background. The
                        // content area is then filled again, using the home background when the
                        // page URL matches the home page address.
                        if (Screen.isFullRepaint()) {
                            ug.setColor(theme.background);
                            ug.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
                            
                            if( "app://homepage/".equals( this.page.url ) ){
                                ug.setColor( theme.homeBackground );
                            }else{
                                ug.setColor(theme.background);
                            }
                            ug.fillRect(bounds.left-1, bounds.top, viewWidth + 1+1, viewHeight + 1 );
                            
                            ug.setColor(theme.text);
                            
                            clipRect.x = bounds.left;
                            clipRect.y = bounds.top;
                            clipRect.width = viewWidth;
                            clipRect.height = viewHeight;
                            // clear the whole page
                            Screen.setFullRepaint(false);
                        } else {
                            // A positive offset copies the image down by that many rows and
                            // exposes a strip at the top. A negative one copies the rows starting
                            // at -scrollOffset up to row 0 and exposes a strip at the bottom.
                            // Example: scrollOffset -18 moves rows 18 and below up by 18.
                            if (scrollOffset >= 0) {
                                ug.copyArea(0, 0, buffer.getWidth(),
                                        buffer.getHeight(), 0, scrollOffset,
                                        Graphics.LEFT | Graphics.TOP);
                            } else {
                                ug.copyArea(0, -scrollOffset, buffer.getWidth(),
                                        buffer.getHeight() + scrollOffset, 0, 0,
                                        Graphics.LEFT | Graphics.TOP);
                            }

                            clipRect.x = bounds.left;
                            // Example: top 20, viewHeight 279 and scrollOffset -18 give a strip
                            // starting at y 281 with height 18. A zero offset gives a zero-height
                            // strip at the bottom edge.
                            clipRect.y = (scrollOffset <= 0 ? viewHeight
                                    + scrollOffset + bounds.top : bounds.top);
                            clipRect.width = viewWidth;

                            clipRect.height = Math.abs(scrollOffset);

                            // The strip grows by one row upward, so text that straddles its upper
                            // edge is repainted whole. In the example above it becomes y 263 with
                            // height 36.
                            clipRect.y -= lineHeight;
                            clipRect.height += lineHeight;

                            // The strip is lengthened by the height of the previously focused node
                            // when the strip ends above that node's bottom, as the two values are
                            // compared here.
                            if (focusedNode != null
                                    && clipRect.y + clipRect.height < focusedNode.getRect().bottom) {
                                clipRect.height += focusedNode.getRect().bottom - focusedNode.getRect().top;

                            }
                            // The strip is clamped so it starts at or below 0 and ends at or above
                            // bounds.bottom.
                            if (clipRect.y < 0) {
                                clipRect.height += clipRect.y;
                                clipRect.y = 0;
                            } else if (clipRect.y + clipRect.height > bounds.bottom) {
                                clipRect.height = bounds.bottom - clipRect.y;
                            }
                        }
                        
                        if( "app://homepage/".equals( this.page.url ) ){
                                ug.setColor( theme.homeBackground );
                        }else{
                                ug.setColor(theme.background);
                        }
                        
                        // The fill covers one row more than the strip height.
                        ug.fillRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height + 1);
                        if (root != null) {
                            // An iterative pre-order walk: children are pushed in reverse so they
                            // pop in document order. Choice options and the children of collapsed
                            // folds are not pushed, so drawNode never reaches them through this
                            // walk.
                            Stack stack = new Stack();
                            stack.push(root);
                            while (stack.isEmpty() == false) {
                                Node n = (Node) stack.pop();
                                int type = n.getType();
                                // children of a choice or of a collapsed fold are not drawn
                                if ( !( type == 216 || (type == 301 && ((FoldNode) n).expanded == false) )) {
                                    int count = n.getChildCount();
                                    if (count > 0) {
                                        for (int i = count - 1; i >= 0; i--) {
                                            stack.push(n.getChild(i));
                                        }
                                    }
                                }
                                Rect rect = n.getRect();
                                if (rect != null) {
                                    // In page coordinates the view ends at -scrollY + viewHeight;
                                    // with scrollY -200 and viewHeight 279 that is 479. The first
                                    // node starting below that ends the whole walk, because nodes
                                    // are laid out top to bottom in document order.
                                    if (rect.top > 0 - page.scrollY + viewHeight) {
                                        stack.removeAllElements();
                                        break;
                                    }
                                }
                                drawNode(ug, n);
                            }

                        }
                        // The clip is reset to the whole view so drawSelection can redraw the
                        // focus nodes wherever they are visible.
                        clipRect.x = bounds.left;
                        clipRect.y = bounds.top;
                        clipRect.width = viewWidth;
                        clipRect.height = viewHeight;

                        drawSelection(ug);

                        if (hasScrollbar) {
                            // -scrollY is how far the content has scrolled, and drawScrollbar uses
                            // it as the thumb position against contentHeight.
                            drawScrollbar(ug, bounds.right, bounds.top, scrollWidth,
                                    viewHeight + 1, contentHeight, -page.scrollY);
                            offset = ( bounds.top == 0 )? bounds.top + 51 : bounds.top;
                            scrollArea.set(bounds.right, offset , scrollWidth, (viewHeight + 1));
                        }
                    }

                    // Threads waiting on Screen.lock are woken once the frame is drawn, and the
                    // count of pending frames is cleared.
                    painted = true;
                    Screen.lock.notifyAll();
                    Screen.pendingFrames = 0;

                    // The buffer now matches the current scroll, so the offset starts again from
                    // zero. setPendingScroll(true, true) sets pendingScroll, so the next paint
                    // redraws only the selection unless a scroll clears it first.
                    scrollOffset = 0;
                    setPendingScroll(true, true);

                    // The buffer was drawn in screen coordinates from the origin, so it is copied
                    // unshifted.
                    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }

        } catch (NullPointerException ne) {
            // Only NullPointerException is caught. Leaving the synchronized block releases
            // Screen.lock, but painted, scrollOffset and pendingScroll keep their old values.
            ne.printStackTrace();
        }

    }

    /**
     * Draws the open option list of the focused choice, below it when there is more room below and
     * otherwise above it. Rows are dropped until the list fits, the window over the options is
     * moved so the highlighted option stays visible, and a scrollbar is added when not every
     * option is shown.
     */
    final void paintDropdown(Graphics g, Page page, int offset) {

        ChoiceNode choice;

        // Type 216 is the one cast to ChoiceNode in this class; any other focused node returns
        // before anything is drawn.
        if (page.focusNode.getType() != 216) {
            return;
        }

        choice = (ChoiceNode) page.focusNode;

        Font oldFont = g.getFont();
        // The list text uses this view's font size with the face and style already set on g. The
        // size is put back at the end.
        Font newFont = Font.getFont(g.getFont().getFace(),
                g.getFont().getStyle(), fontSize);

        g.setFont(newFont);

        int count = choice.getChildCount();
        // This local row height is taken from the list font and is separate from the rowHeight
        // field.
        int rowHeight = newFont.getHeight() + 4;

        int height = rowHeight * count + 6;

        Rect rectSelected = choice.getRect();

        // Both spaces are measured in view coordinates. Example: viewHeight 279, choice bottom 150
        // and scrollY -50 leave 179 below; a top of 130 leaves 80 above, so the list opens
        // downward.
        int spaceBelow = viewHeight - (rectSelected.bottom + this.page.scrollY);
        boolean openDown = true;

        if (rectSelected.top + this.page.scrollY > spaceBelow) {
            spaceBelow = rectSelected.top + this.page.scrollY;
            openDown = false;
        }

        // Rows are removed until the list plus its 6 pixels of padding fits. If even an empty list
        // does not fit, the method returns without drawing anything.
        while (height > spaceBelow) {
            if (count > 0) {
                count--;
            } else {
                return;
            }
            height = rowHeight * count + 6;
        }

        if (g != null && choice != null) {

            Rect rect = new Rect();
            // The list's page x positions are turned into screen x by adding scrollX and
            // bounds.left.
            rect.left = (short) (choice.getRect().left + (this.page.scrollX + bounds.left));
            rect.right = (short) (choice.getRect().right + (this.page.scrollX + bounds.left));
            short lineHeight = (short) (g.getFont().getHeight() + 4);

            if (openDown) {
                rect.top = (short) (choice.getRect().bottom + (this.page.scrollY + bounds.top));
                rect.bottom = (short) (rect.top + lineHeight * count + 6);
            } else {
                // An upward list ends at the choice's top edge and grows up by the row heights
                // plus 6 pixels.
                rect.bottom = (short) (choice.getRect().top + (this.page.scrollY + bounds.top));
                rect.top = (short) (rect.bottom - lineHeight * count - 6);
            }

            // drawBorder, called next, pulls rect.top down and rect.bottom up by 3 pixels, so the
            // rows below start 3 pixels under the filled box.
            int s = g.getColor();
            g.setColor(theme.background);
            g.fillRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
            g.setColor(s);

            // draw a border around the options
            drawBorder(g, rect, false);

            // if necessary, adjust the top
            int top = choice.topIndex;
            // A negative topIndex means the window has not been placed yet. It starts at 0 when
            // every option fits; otherwise it centres the selected option and is clamped to the
            // list. Example: 20 options, 5 rows and selected 18 give 16, then clamped to 15.
            if (top < 0) {
                if (count == choice.getChildCount()) {
                    top = 0;
                } else {
                    top = choice.selectedIndex - count / 2;
                    if (top < 0) {
                        top = 0;
                    } else {
                        if (top + count > choice.getChildCount()) {
                            top = choice.getChildCount() - count;
                        }
                    }
                }
            }

            // The window then follows the highlight. Example: top 10, 5 rows and highlight 16 give
            // top 12; a highlight of 8 gives top 8.
            if (choice.highlightIndex < top) {
                top = choice.highlightIndex;
            } else if (choice.highlightIndex > top + count - 1) {
                top = choice.highlightIndex + 1 - count;
            }
            // The window is stored on the choice, so the next paint keeps the same position.
            choice.topIndex = top;

            // iterate over the options
            g.setColor(theme.highlight);
            // While a scrollbar is shown, the highlight fill stops scrollWidth pixels short of the
            // right edge.
            int scrollbarWidth = (count < choice.getChildCount() ? scrollWidth
                    : 0);

            for (int i = top; i < top + count && i <= choice.getChildCount() - 1; i++) {

                String text = "";
                Node item = choice.getChild(i);

                // An option that is itself type 218 is skipped. For any other option the label is
                // the text of its first child when that child is type 218, and empty otherwise.
                if (item.getType() != 218) {
                    if (item != null && item.getChildCount() > 0) {
                        if (item.getChild(0) != null
                                && item.getChild(0).getType() == 218) {
                            text = ((TextNode) item.getChild(0)).text;
                        }
                    }

                    if (text == null) {
                        text = "";
                    }

                    Rect hotspot = new Rect();
                    hotspot.left = rect.left;
                    hotspot.right = rect.right;
                    // Each row is placed by its index inside the window, so row top + 1 sits one
                    // rowHeight below row top.
                    hotspot.top = (short) (rect.top + rowHeight * (i - top));
                    hotspot.bottom = (short) (hotspot.top + rowHeight);

                    char chars[] = text.toCharArray();

                    // draw highlight for the current selection
                    if (choice.highlightIndex == i) {

                        // The highlight is inset by one pixel on every side before the label is
                        // drawn over it in the highlight text colour.
                        g.fillRect(hotspot.left + 1, hotspot.top + 1, hotspot.right
                                - hotspot.left - 2 - scrollbarWidth, hotspot.bottom
                                - hotspot.top - 2);
                        drawText(g, hotspot, chars, true);

                    } else {

                        drawText(g, hotspot, chars, false);

                    }
                }
            }

            if (count < choice.getChildCount()) {
                // The list's scrollbar measures the whole list as rowHeight times the option
                // count, with the thumb at rowHeight times the window's top index.
                drawScrollbar(g, rect.right - scrollWidth, rect.top + 1,
                        scrollWidth, rect.bottom - rect.top - 1, rowHeight
                        * choice.getChildCount(), rowHeight * top);
            }
        }

        // Only the size is restored; the face and style come from the font currently set on g.
        g.setFont(Font.getFont(g.getFont().getFace(), g.getFont().getStyle(),
                oldFont.getSize()));
    }

    /**
     * Returns the focusable just after the focus, or null when there is no page, no focus or no
     * later entry. nextStep is reset to 1 for the caller's running offset.
     */
    private Node getNextSibling() {

        nextStep = 1;

        if (page == null) {
            return null;
        }

        if (page.focusNode == null) {
            return null;
        }
        if (page.focusIndex >= page.focusables.size() - 1) {
            return null;
        }
        return (Node) page.focusables.elementAt(page.focusIndex + 1);
    }

    /**
     * Like getNextSibling but counts from the given index and does not need a focus, so callers
     * can keep walking forward.
     */
    private Node getNodeAfter(int index) {

        nextStep = 1;

        if (page == null) {
            return null;
        }

        if (index >= page.focusables.size() - 1) {
            return null;
        }

        return (Node) page.focusables.elementAt(index + 1);
    }

    /**
     * Returns the focusable just before the focus, or null at the first entry, with no page or
     * with no focus. prevStep is reset to 1.
     */
    private Node getPrevSibling() {

        prevStep = 1;

        if (page == null) {
            return null;
        }

        if (page.focusNode == null) {
            return null;
        }
        if (page.focusIndex <= 0) {
            return null;
        }

        return (Node) page.focusables.elementAt(page.focusIndex - 1);
    }

    /**
     * Like getPrevSibling but counts from the given index; null is returned once the index reaches
     * 0.
     */
    private Node getNodeBefore(int index) {

        prevStep = 1;

        if (page == null) {
            return null;
        }

        if (index <= 0) {
            return null;
        }

        return (Node) page.focusables.elementAt(index - 1);
    }

    /**
     * More than one pending frame turns the next paint into a full repaint. The navigation methods
     * call this after each move and ignore its result.
     */
    private static boolean refreshFrame() {
        if (Screen.pendingFrames > 1) {
            Screen.setFullRepaint(true);
        }
        return Screen.isFullRepaint();
    }

    /**
     * Lowers scrollY, which shows content further down, but not below viewHeight - contentHeight.
     * Example: viewHeight 279 and contentHeight 1000 give a floor of -721. When content is shorter
     * than the view that floor is positive, so callers first check that there is content below.
     */
    private void scrollUpBy(int offset) {
        page.scrollY -= offset;
        if (page.scrollY < viewHeight - contentHeight) {
            page.scrollY = (short) (viewHeight - contentHeight);
        }
    }

    /**
     * Raises scrollY toward the top of the content, but not above 0.
     */
    private void scrollDownBy(int offset) {

        page.scrollY += offset;

        if (page.scrollY > 0) {
            page.scrollY = 0;
        }
    }

    /**
     * Moves the focus to the nearest focusable on the next line down, choosing the one whose left
     * edge is closest to the current focus, and scrolls one line when the target reaches the
     * bottom of the view. When there is no later focusable it only scrolls. Returns false only
     * when neither focus nor scroll can change.
     */
    final boolean scrollLineDown() {

        if (page == null) {
            return false;
        }

        int offset;
        Node n;
        Rect rect1, rect2;
        short oldY = page.scrollY;

        // The current focus is kept so the next paint can redraw it unhighlighted.
        focusedNode = page.focusNode;

        n = getNextSibling();

        offset = nextStep;

        if (n == null) {

            boolean retValue;

            // The view's bottom in page coordinates is viewHeight - scrollY; content reaching past
            // it can still be scrolled into view.
            if (contentHeight > viewHeight - page.scrollY) {
                scrollUpBy(lineHeight);
                scrollOffset += page.scrollY - oldY;
                setPendingScroll(false, true);
                retValue = true;
            } else {
                setPendingScroll(true, false);
                retValue = false;
            }

            refreshFrame();
            return retValue;
        }

        // Folds are compared by their header rect, because an expanded fold's rect also covers its
        // whole body.
        rect1 = page.focusNode.getRect();

        if (page.focusNode.getType() == 301) {
            rect1 = ((FoldNode) page.focusNode).headerRect;
        }

        rect2 = n.getRect();

        if (n.getType() == 301) {
            rect2 = ((FoldNode) n).headerRect;
        }

        // Focusables whose top lies above the current focus's bottom (one pixel of overlap
        // allowed) are on the same line and are skipped. offset tracks how far each candidate lies
        // from page.focusIndex.
        while (rect2.top < rect1.bottom - 1) {
            n = getNodeAfter(page.focusIndex + offset);
            offset += nextStep;

            if (n == null) {
                boolean retValue;

                if (contentHeight > viewHeight - page.scrollY) {
                    scrollUpBy(lineHeight);
                    scrollOffset += page.scrollY - oldY;
                    setPendingScroll(false, true);
                    retValue = true;
                } else {
                    setPendingScroll(true, false);
                    retValue = false;
                }

                refreshFrame();
                return retValue;
            }

            rect2 = n.getRect();

            if (n.getType() == 301) {
                rect2 = ((FoldNode) n).headerRect;
            }
        }

        // The line found so far is taken only when its top lies within the view; otherwise the
        // view just scrolls one line.
        if (rect2.top + page.scrollY <= viewHeight) {
            Node n1;
            short lastBottom = rect2.bottom;
            short oldX = rect1.left;
            int difX = rect2.left - oldX;
            int step;

            if (difX < 0) {
                difX = -difX;
            }

            // The walk continues along the same line while the next node's bottom is less than one
            // line below the first candidate's bottom, and keeps the closest left edge. Example: a
            // focus left of 100 and candidates at 0, 60 and 120 give distances 100, 40 and 20, so
            // 120 is chosen; step holds its offset.
            do {
                n1 = n;
                n = getNodeAfter(page.focusIndex + offset);
                step = offset;
                offset += nextStep;
                if (n == null) {
                    break;
                }
                rect2 = n.getRect();

                if (n.getType() == 301) {
                    rect2 = ((FoldNode) n).headerRect;
                }
                int newdifX = rect2.left - oldX;
                if (newdifX < 0) {
                    newdifX = -newdifX;
                }
                if (difX > newdifX) {
                    difX = newdifX;
                } else {
                    break;
                }
            } while ((rect2.bottom - lastBottom < lineHeight));

            // step is the offset of n1, the chosen node, from the old focus index.
            int index = page.focusIndex + step;
            if (n1 != null && index >= 0 && page != null) {
                if (page.focusNode != null) {
                    page.focusNode.selected = false;
                }
                synchronized (lock) {
                    page.focusNode = n1;
                    page.focusIndex = index;
                    page.focusNode.selected = true;
                }
            }

            // One line is scrolled when the last node examined reaches the bottom edge, or when
            // the old focus sits within one line of the bottom and the page is not yet at its
            // lowest scroll.
            if (rect2 != null && rect2.bottom + page.scrollY >= viewHeight
                    || rect1.bottom + page.scrollY >= viewHeight - lineHeight
                    && page.scrollY > viewHeight - contentHeight) {
                scrollUpBy(lineHeight);
            }
        } else {
            // The next line starts below the view, so the focus stays where it is and the content
            // scrolls one line.
            scrollUpBy(lineHeight);
        }

        // Only a real scroll clears pendingScroll and adds to scrollOffset, so paint copies and
        // shifts the buffer; a focus-only move leaves the flag as it was.
        if (oldY == page.scrollY) {
            setPendingScroll(true,false);
        } else {
            setPendingScroll(false, true);
            scrollOffset += page.scrollY - oldY;
        }

        refreshFrame();
        return true;
    }

    /**
     * Moves the focus to the next focusable in list order, ignoring horizontal position. If that
     * node does not start at least one line above the view's bottom, the view scrolls one line
     * instead. Returns false only when there is no next focusable.
     */
    final boolean moveDown() {

        if (page == null) {
            return false;
        }

        Node n = getNextSibling();
        Rect rect;
        short old = page.scrollY;
        focusedNode = page.focusNode;
        int offset = nextStep;

        if (n == null) {
            if (contentHeight > viewHeight - page.scrollY) {
                scrollUpBy(lineHeight);
                scrollOffset += page.scrollY - old;
                setPendingScroll(false,true);
            } else {
                setPendingScroll(true,false);
            }
            refreshFrame();
            return false;
        }

        rect = n.getRect();
        // The next node must start at least one full line above the bottom edge to take the focus.
        if (rect.top + page.scrollY <= viewHeight - lineHeight) {
            synchronized (lock) {
                // page.focusNode cannot be null here, because getNextSibling returns null when the
                // page has no focus.
                page.focusNode.selected = false;
                n.selected = true;
                page.focusNode = n;
                page.focusIndex += offset;
            }
        } else {
            scrollUpBy(lineHeight);
        }

        if (old == page.scrollY) {
            setPendingScroll(true,false);
        } else {
            setPendingScroll(false,true);
            scrollOffset += page.scrollY - old;
        }

        refreshFrame();
        return true;
    }

    /**
     * Mirror of scrollLineDown: moves to the focusable on the line above that is horizontally
     * closest to the current focus, scrolling one line toward the top as needed. Returns false
     * only when there is no earlier focusable and the page is already at the top.
     */
    final boolean scrollLineUp() {
        if (page == null) {
            return false;
        }

        int offset;
        Node n;
        Rect rect1, rect2;
        short oldY = page.scrollY;
        focusedNode = page.focusNode;
        n = getPrevSibling();

        offset = prevStep;

        // With no earlier focusable, the page scrolls up one line if it is not already at the top.
        if (n == null) {
            if (page.scrollY < 0) {
                scrollDownBy(lineHeight);
                scrollOffset += page.scrollY - oldY;
                setPendingScroll(false,true);
                refreshFrame();
                return true;
            }
            setPendingScroll(true,false);
            refreshFrame();
            return false;
        }

        // Folds are compared by their header rect for the same reason as in scrollLineDown.
        rect1 = page.focusNode.getRect();

        if (page.focusNode.getType() == 301) {
            rect1 = ((FoldNode) page.focusNode).headerRect;
        }

        rect2 = n.getRect();

        if (n.getType() == 301) {
            rect2 = ((FoldNode) n).headerRect;
        }

        // Candidates whose bottom lies below the current focus's top (one pixel allowed) are on
        // the same line and are skipped.
        while (rect2.bottom > rect1.top + 1) {
            n = getNodeBefore(page.focusIndex - offset);
            offset += prevStep;

            if (n == null) {
                if (page.scrollY < 0) {
                    scrollDownBy(lineHeight);
                    scrollOffset += page.scrollY - oldY;
                    setPendingScroll(false,true);
                    refreshFrame();
                    return true;
                }
                
                setPendingScroll(true,false);
                refreshFrame();
                return false;
            }

            rect2 = n.getRect();

            if (n.getType() == 301) {
                rect2 = ((FoldNode) n).headerRect;
            }
        }


        // The line above is taken only when some of it is visible, meaning its screen-relative
        // bottom is below the view's top.
        if (rect2.bottom + page.scrollY > 0) {
            Node n1;
            short lastBottom = rect2.bottom;
            short oldX = rect1.left;
            int difX = rect2.left - oldX;
            int step;

            if (difX < 0) {
                difX = -difX;
            }
            // Same closest-left search as scrollLineDown, walking backward while each node's
            // bottom stays within one line of the first candidate's bottom.
            do {
                n1 = n;
                n = getNodeBefore(page.focusIndex - offset);
                step = offset;
                offset += prevStep;
                if (n == null) {
                    break;
                }

                rect2 = n.getRect();

                if (n.getType() == 301) {
                    rect2 = ((FoldNode) n).headerRect;
                }
                int newdifX = rect2.left - oldX;
                if (newdifX < 0) {
                    newdifX = -newdifX;
                }
                if (difX > newdifX) {
                    difX = newdifX;
                } else {
                    break;
                }
            } while ((lastBottom - rect2.bottom < lineHeight));

           
            // n1 is set to a non-null node on the first pass of the loop above, so the focus
            // always moves here.
            synchronized (lock) {
                page.focusNode.selected = false;
                n1.selected = true;
                page.focusNode = n1;
                page.focusIndex -= step;
            }

            // The view scrolls one line toward the top when the last node examined, or the old
            // focus, lies within one line of the view's top and the page is not at the very top.
            if (rect2 != null && rect2.top + page.scrollY < lineHeight && page.scrollY < 0) {
                scrollDownBy(lineHeight);
            } else if (rect1.top + page.scrollY < lineHeight && page.scrollY < 0) {
                scrollDownBy(lineHeight);
            }
        } else {
            // The line above is wholly hidden, so only the view scrolls.
            if (page.scrollY < 0) {
                scrollDownBy(lineHeight);
            }
        }

        if (oldY == page.scrollY) {
            setPendingScroll(true,false);
        } else {
            setPendingScroll(false,true);
            scrollOffset += page.scrollY - oldY;
        }
        refreshFrame();
        return true;
    }

    /**
     * Moves the focus to the previous focusable in list order when its bottom is inside the view,
     * scrolling a line up if the old focus sat within the first line. Otherwise it only scrolls.
     * Returns false only at the first focusable with the page already at the top.
     */
    final boolean moveUp() {
        if (page == null) {
            return false;
        }

        Node n = getPrevSibling();
        Rect rect1, rect2;
        short old = page.scrollY;
        focusedNode = page.focusNode;
        int offset = prevStep;

        if (n == null) {
            if (page.scrollY < 0) {
                scrollDownBy(lineHeight);
                scrollOffset += page.scrollY - old;

                setPendingScroll(false,true);
                refreshFrame();
                return true;
            }
            setPendingScroll(true,false);
            refreshFrame();
            return false;
        }

        rect1 = page.focusNode.getRect();
        rect2 = n.getRect();

        // The previous node's screen-relative bottom must be below the view's top for it to take
        // the focus.
        if (rect2.bottom + page.scrollY > 0) {
            synchronized (lock) {
                page.focusNode.selected = false;
                n.selected = true;
                page.focusNode = n;
                page.focusIndex -= offset;
            }
            // The test uses the old focus's top, not the new node's.
            if (rect1.top + page.scrollY < lineHeight) {
                if (page.scrollY < 0) {
                    scrollDownBy(lineHeight);
                }
            }
        } else if (page.scrollY < 0) { // a line above the screen is still left, show it
            scrollDownBy(lineHeight);
        }

        if (old == page.scrollY) {
            setPendingScroll(true,false);
        } else {
            setPendingScroll(false,true);
            scrollOffset += page.scrollY - old;
        }

        refreshFrame();
        return true;
    }

    /**
     * Pages one screen toward the end of the content; scrollY decreases. When the page is already
     * at its last screen, or the content fits the view, it focuses the last focusable instead.
     */
    final boolean scrollToTop() {
        if (page == null) {
            return false;
        }

        // Every path of this method asks for a full repaint and clears pendingScroll, so the next
        // paint redraws everything.
        Screen.setFullRepaint(true);

        setPendingScroll(false,true);

        if( page.scrollY == viewHeight - contentHeight ) return selectLast();
        
        if (viewHeight >= contentHeight ) return selectLast();

        // move one screen, keeping one line of overlap
        int newY = page.scrollY - viewHeight + lineHeight;

        // Example: scrollY -100, viewHeight 279 and lineHeight 18 give -361, which keeps one line
        // of overlap. A value below viewHeight - contentHeight is raised to that floor.
        if (newY < viewHeight - contentHeight) {
            newY = viewHeight - contentHeight;
        }

        // The focus moves to the first focusable after the current one whose top lies below the
        // new top edge, -newY. When there is none, the focus stays where it is.
        Node n = getNextSibling();
        int offset = nextStep;

        while (n != null && n.getRect().top <= -newY) {
            n = getNodeAfter(page.focusIndex + offset);
            offset += nextStep;
        }

        if (n != null) {
            synchronized (lock) {
                page.focusNode.selected = false;
                n.selected = true;
                page.focusNode = n;
                page.focusIndex += offset;
            }
        }

        // The scroll is applied only after the focus search, which used newY and not the old
        // scrollY.
        page.scrollY = (short) newY;

        if ( page.scrollY < viewHeight - contentHeight ) {
            page.scrollY = (short) (viewHeight - contentHeight);
        }

        return true;
    }

    /**
     * Pages one screen toward the start of the content; scrollY increases. When the page is
     * already at the top, it focuses the first focusable instead.
     */
    final boolean scrollToBottom() {
       
         if (page == null) {
            return false;
        }
        
        Screen.setFullRepaint(true);
        setPendingScroll(false,true);
        
        // Like scrollToTop, every path requests a full repaint and clears pendingScroll.
        if( page.scrollY == 0 ){return selectFirst();}
        
        int offset;
        // Example: scrollY -400, viewHeight 279 and lineHeight 18 give -139, capped at 0.
        int newY = page.scrollY + viewHeight - lineHeight;
        
        if ( newY > 0 ) { newY = 0; }
        
        // Walks backward while each focusable's top is still below the new top edge (-newY),
        // remembering the last one in n1. This is the earliest focusable before the focus that
        // stays below that edge.
        Node n = getPrevSibling();
        Node n1 = null;
        offset = prevStep;
        
        while (n != null && n.getRect().top > -newY) {
            n1 = n;
            n = getNodeBefore(page.focusIndex - offset);
            offset += prevStep;
        }
        
        if ( n1 != null ) {
            synchronized (lock) {
                page.focusNode.selected = false;
                n1.selected = true;
                page.focusNode = n1;
                // n1 sits offset - 1 places before the old focus, because offset has already moved
                // one past it.
                page.focusIndex -= offset -1;
            }
        } else {
            // When even the previous focusable starts above the new edge, it takes the focus
            // anyway, at offset 1.
            if ( n != null ){
                synchronized (lock) {
                    page.focusNode.selected = false;
                    n.selected = true;
                    page.focusNode = n;
                    page.focusIndex -= offset; 
                }
            } 
        }
       
        // The cap repeats the one applied to newY above.
        page.scrollY = (short) newY;
        if ( page.scrollY > 0 ) { page.scrollY = 0; }
        
        return true;
        
    }

    /**
     * Focuses the first focusable and jumps to the top with a full repaint. Returns false when the
     * focus index was already 0, even if the page had been scrolled.
     */
    final boolean selectFirst() {
        if (page == null) {
            return false;
        }

        int offset = page.focusIndex;

        Screen.setFullRepaint(true);

        setPendingScroll(false,true);

        if (page.focusNode != null) {
            page.focusNode.selected = false;
        }

        // With no focusables the old node is deselected and nothing takes its place, but the page
        // still scrolls to the top.
        if (page.focusables.size() > 0) {
            synchronized (lock) {
                page.focusNode = (Node) page.focusables.elementAt(0);
                page.focusIndex = 0;
                page.focusNode.selected = true;
            }
        }

        if (page.scrollY != 0) {
            page.scrollY = 0;
        }

        if (offset == 0) {
            return false;
        }
        return true;
    }

    /**
     * Focuses the last focusable and, when the content is taller than the view, jumps to the last
     * screen. Returns true only when that jump changed scrollY.
     */
    final boolean selectLast() {
        if (page == null) {
            return false;
        }

        Screen.setFullRepaint(true);

        setPendingScroll(false,true);

        if (page.focusNode != null) {
            page.focusNode.selected = false;
        }

        if (page.focusables.size() > 0) {
            synchronized (lock) {
                page.focusNode = (Node) page.focusables.elementAt(page.focusables.size() - 1);
                page.focusIndex = page.focusables.size() - 1;
                page.focusNode.selected = true;
            }
        }

        // When the content fits the view, scrollY is left unchanged.
        if ( page.scrollY != viewHeight - contentHeight ) {
            if ( viewHeight <= contentHeight ) {
                page.scrollY = (short) (viewHeight - contentHeight);
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the highlight of the focused choice down one option. From the last option, or from a
     * negative highlight, it goes to the last option. Example: 5 options and highlight -1 give 4.
     * The focus must be a ChoiceNode, or the cast throws.
     */
    final boolean nextOption() {
        ChoiceNode p;
        int count;

        if (page != null) {

            p = (ChoiceNode) page.focusNode;
            count = p.getChildCount();
            if (p.highlightIndex >= count - 1 || p.highlightIndex < 0)
            {
                p.highlightIndex = count - 1;
                return true;
            }
            p.highlightIndex++;
            return true;
        }
        return false;
    }

    /**
     * Moves the highlight up one option. A highlight of 0, a negative one or one past the end
     * becomes 0. Example: 5 options and highlight 7 give 0.
     */
    final boolean prevOption() {
        ChoiceNode p;
        int count;

        if (page != null) {

            p = (ChoiceNode) page.focusNode;
            count = p.getChildCount();
            if (p.highlightIndex <= count - 1 && p.highlightIndex > 0) {
                p.highlightIndex--;
                return true;
            }
            p.highlightIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Attaches a page, reapplies saved fold states, lays out the node tree and sets the focus.
     * With layout true every node is laid out again and the focusable list is rebuilt. With false,
     * cached child layouts are reused and existing focusables are kept.
     */
    public final void setPage( boolean layout, boolean hasSavedState, Page page) {

        // The previous page's focused node is not redrawn over a new page.
        if (this.page != page) {
            focusedNode = null;
        }
        this.page = page;

        if ( this.page != null) {

            if (hasSavedState) {
                // Saved fold states apply only when their count matches the page's folds and the
                // page has no focus index yet. An Integer that is not zero marks a fold as
                // expanded.
                if ( savedFlags != null && savedFlags.size() == this.page.folds.size() && this.page.focusIndex < 0 ) {
                    for (int i = 0; i < this.page.folds.size(); i++) {
                        FoldNode foldNode = (FoldNode) this.page.folds.elementAt(i);
                        foldNode.expanded = ((Integer) savedFlags.elementAt(i)).intValue() != 0;
                    }
                }
            }

            // The current default font is the base font for the whole tree; containers of types
            // 221 and 222 derive bold and small fonts from it.
            Font tempfont = defaultFont;
            try {
                this.page = page;
                Node root = this.page.getRoot();
                this.hasSavedState = this.page.hasFocus;
                // A full layout rebuilds the focusable list from nothing, because layout only
                // appends nodes that are not already present.
                if (layout) {
                    this.page.focusables.removeAllElements();
                } else {
                    // An empty focusable list on a partial layout also drops the remembered last
                    // node.
                    if (this.page.focusables.size() == 0) {
                        this.page.prevLastNode = null;
                    }
                }
                lastNode = this.page.prevLastNode;
                // Layout starts with the pen at the origin, with an empty current line.
                layout( layout, tempfont, new Rect(), root);
                // The last node visited by this layout is kept on the page for the next partial
                // layout to start from.
                this.page.prevLastNode = this.page.lastNode;
                Screen.setFullRepaint(true);
                Rect rect = root.getRect();
                // The root's rect is the union of everything laid out, so its height is the
                // scrollable content height.
                contentHeight = rect.bottom - rect.top;
                
                this.page.hasFocus = this.hasSavedState;
            } catch (Throwable t) {
                // Any failure in layout is printed, and the focus is still updated afterwards.
                t.printStackTrace();
            }
            
            synchronized (Screen.lock) {
                updateSelection(hasSavedState);
            }
        }
    }

    /**
     * Restores a saved focus and scroll position, or when none applies, gives the focus to the
     * first suitable node. Callers hold Screen.lock.
     */
    private void updateSelection(boolean hasSavedState) {

        // Restoring happens only when the page has no focus index yet, so a page keeps its own
        // focus after the first restore.
        if (hasSavedState && page.focusIndex < 0 ) {
            // A saved index beyond the list only marks the page as focused, so the default choice
            // below is skipped.
            if (selectedIndex >= 0) {
                if (selectedIndex < page.focusables.size()) {
                    synchronized (lock) {
                        Node n = (Node) page.focusables.elementAt(selectedIndex);
                        page.hasFocus = true;
                        if (page.focusNode != null) {
                            focusedNode = page.focusNode;
                            page.focusNode.selected = false;
                        }
                        page.focusNode = n;
                        page.focusIndex = selectedIndex;
                        page.focusNode.selected = true;
                    }
                } else {
                    page.hasFocus = true;
                }
            }

            // The saved scroll is applied whenever selectedIndex is below the list size, which
            // includes a negative index.
            if (selectedIndex < page.focusables.size()) {
                short x = scrollPos.x;
                short y = scrollPos.y;
                page.scrollX = x;
                page.scrollY = y;
            }
        }

        // Type 206 is the one cast to ImageNode in this class. When every focusable is of that
        // type, nothing receives the focus.
        if (!page.hasFocus && page.focusNode == null ) {
            // focus the first node that is not an image
            for (int i = 0; i < page.focusables.size(); i++) {
                Node n = (Node) page.focusables.elementAt(i);
                if (n.getType() != 206) {
                    synchronized (lock) {
                        n.selected = true;
                        focused = true;
                        page.hasFocus = true;
                        page.focusNode = n;
                        page.focusIndex = i;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Recursively lays out node n with the pen given in rect: right is the current x, and top and
     * bottom bound the current line. Returns the pen for the next sibling, x after this node's
     * content and y as the top of the line it ends on, or null when an exception occurs. Focusable
     * nodes are appended to page.focusables in document order.
     */
    private Point layout(boolean reload, Font font, Rect rect, Node n) {
        
        // scrollWidth is static and set on every call; bounds.right is recomputed from rightEdge
        // to match it, but viewWidth is not changed here.
        scrollWidth = ( AppInfo.useTextBox )? (short) 12 : (short) 4;
        
        if (hasScrollbar) {
            bounds.right = (short) (rightEdge - scrollWidth);
        }

        // This is the same 51-pixel substitution used for scrollArea, written with the condition
        // reversed.
        int offset = bounds.top != 0 ?  bounds.top : bounds.top + 51 ;
        hitArea.set( bounds.left , offset , bounds.right - bounds.left , bounds.bottom - bounds.top );

        Node originNode = n;

        try {

            // After the full recursion this holds the last node in pre-order.
            page.lastNode = n;

            int type = n.getType();

            boolean flag = false;

            // nodes that can take the focus
            if ( type == 202 || type == 203 || type == 207 || type == 216
                    || type == 303 || type == 301 || type == 304
                    || type == 306 || type == 309 || type == 307
                    || type == 308 || type == 305 ) {
                flag = true;
            } else if (type == 206) {
                Node ancestorNode = n.getParent();
                if (ancestorNode.getType() == 202 || ancestorNode.getType() == 130
                        || ancestorNode.getType() == 203) {
                    flag = false;
                } else {
                    flag = true;
                }

            }

            if (flag) {
                Node parent = originNode.getParent();
                // A node is added at most once. It is left out when its direct parent is a
                // collapsed fold; only the direct parent is checked.
                if (!page.focusables.contains( originNode) && (!(parent instanceof FoldNode) || ((FoldNode) parent).expanded)) {
                    page.focusables.addElement(originNode);
                }
            }

            // Children move this copy's pen, so the caller's rect keeps its own line.
            Rect local = new Rect(rect.left, rect.top, rect.right, rect.bottom);
            Point point = new Point();

            // Putting the pen at the right edge gives the first text child a wrap width that is
            // not positive, so that child starts on a fresh line.
            if (type == 304) {
                local.right = viewWidth;

            }

            int count = n.getChildCount();
            // Nodes without children go to layoutLeaf. A fold is the exception, because its header
            // must be placed even when it is empty.
            if (count <= 0 && n.getType() != 301) {
                return layoutLeaf(font, rect, n);
            }

            Font tempFont = font;

            // Type 221 lays out its children in bold and type 222 in the small size. Every other
            // type passes its font on unchanged.
            switch (n.getType()) {
                case 221:
                    tempFont = Font.getFont(font.getFace(), Font.STYLE_BOLD,
                            font.getSize());
                    break;

                case 222:
                    tempFont = Font.getFont(font.getFace(), font.getStyle(),
                            Font.SIZE_SMALL);
                    break;

                default:
                    tempFont = font;
                    break;
            }

            switch (n.getType()) {

                case 301:
                    FoldNode fn = (FoldNode) n;
                    Rect rectTemp = new Rect(local.left, local.top, local.right,
                            local.bottom);
                    // A pen that is not at the left edge moves to the start of the next line
                    // before the header is placed.
                    if ( rectTemp.right != 0) {
                        rectTemp.right = 0;
                        rectTemp.top = rectTemp.bottom;
                        rectTemp.bottom += defaultFont.getHeight();
                    }

                    Rect rect_fold = new Rect();
                    rect_fold.left = (short) 0;
                    rect_fold.right = (short) (rect_fold.left + 16 + 2);
                    rect_fold.top = rectTemp.top;
                    rect_fold.bottom = (short) (rectTemp.top + 16 + 4);

                    // Example: with lineHeight 24 the 20-pixel header grows to 24 pixels.
                    if (rect_fold.bottom < rect_fold.top + lineHeight) {
                        rect_fold.bottom = (short) (rect_fold.top + lineHeight);
                    }

                    Rect header = new Rect(rect_fold.left, rect_fold.top, rect_fold.right,
                            rect_fold.bottom);
                    fn.headerRect = header;
                    fn.headerRect.left = header.left;
                    fn.headerRect.right = header.right;
                    if (fn.expanded == true) {
                        rectTemp.left = 0;
                        rectTemp.right = 0;
                        rectTemp.top = rect_fold.bottom;
                        rectTemp.bottom = (short) (rect_fold.bottom + defaultFont.getHeight());

                        // Each child starts where the previous one ended, and union grows
                        // rect_fold in place from the header outward.
                        for (int j = 0; j < fn.getChildCount(); j++) {
                            Node node = fn.getChild(j);
                            point = layout(reload, font, rectTemp, node);
                            rect_fold = union(rect_fold, node.getRect());

                            rectTemp.right = point.x;
                            rectTemp.top = point.y;
                            rectTemp.bottom = node.getRect().bottom;
                        }

                        // The body gets 4 pixels of extra width, and its rect becomes the fold's
                        // rect so later hit tests and clipping cover the children.
                        rect_fold.right += 4;
                        fn.bodyRect = rect_fold;
                        fn.setRect(fn.bodyRect);

                    } else {
                        // A collapsed fold occupies only its header.
                        fn.setRect(fn.headerRect);
                    }

                    point.x = 0;
                    point.y = (short) (fn.getRect().bottom + 4);

                    break;
                // Choice: non-option children are removed, and every option gets a first child, an
                // empty type 218 text if needed. The box is as wide as the widest option label
                // plus padding, a reference character and scrollWidth. It stays on the current
                // line if it fits and otherwise moves to the next line, capped at the view width.
                case 216:

                    ChoiceNode cn = (ChoiceNode) n;
                    Rect rectSelect = local;
                    int count1;
                    count1 = cn.getChildCount();
                    boolean widthOver = false;
                    point = new Point((short) 0, (short) 0);
                    Rect hotspot;
                    hotspot = new Rect();
                    hotspot.right = rectSelect.right;
                    hotspot.bottom = rectSelect.bottom;
                    hotspot.left = rectSelect.left;
                    hotspot.top = rectSelect.top;
                    // Example: viewWidth 226, a pen at 100, labels of 40 and 60 pixels, and
                    // reference and scrollbar widths of 12 give option widths 70 and 90. Both fit
                    // after x 102, so point.x ends at 192 and the box's right at 216.
                    for (int i = 0; i < count1; i++) {
                        Node node = cn.getChild(i);
                        if (node.getType() == 211) {
                            if (node.getChildCount() < 1) {
                                TextNode text = new TextNode();
                                text.setType(218);
                                text.text = "";
                                node.addChild(text);
                            }
                            Node textNode = node.getChild(0);
                            if (textNode.getType() == 218) {
                                hotspot.right = (short) (rectSelect.right + 2);
                                char chars[] = ((TextNode) textNode).text.toCharArray();
                                // The option width is 6 pixels of padding plus the label, one
                                // reference character and the scrollbar width.
                                short width = (short) (6 + font.charsWidth(chars, 0, chars.length)
                                        + font.charWidth('\u56fd') + scrollWidth);

                                // The option does not fit after the pen, so the box moves to the
                                // start of the next line and takes the widest such option.
                                if (width > viewWidth - hotspot.right) {
                                    point.y = hotspot.bottom;
                                    // An option at least as wide as the view caps the box at
                                    // viewWidth and stops measuring the remaining options.
                                    if (width >= viewWidth) {
                                        point.x = (short) viewWidth;
                                        widthOver = true;
                                        break;
                                    }
                                    if (!widthOver || (widthOver && width > point.x)) {
                                        point.x = width;
                                    }
                                    widthOver = true;
                                } else if (!widthOver) {
                                    // While the box stays on this line, point.x tracks the
                                    // rightmost end reached by any option.
                                    if (width > point.x - hotspot.right) {
                                        point.x = (short) (hotspot.right + width);
                                        point.y = hotspot.top;
                                    }
                                }
                            }

                        } else {
                            // only option children are kept
                            cn.removeChild(node);
                            // The removal shifts later children down one place, so the index and
                            // the count step back to revisit this position.
                            i--;
                            count1--;
                        }
                    }
                    // A box moved to a new line starts at x 0; otherwise it starts 2 pixels after
                    // the pen.
                    if (widthOver) {
                        hotspot.left = 0;
                    } else {
                        hotspot.left = (short) (rectSelect.right + 2);
                    }

                    hotspot.top = point.y;
                    // The reference character and scrollbar width are added once more, and the
                    // result is both the box's right edge and the pen's x.
                    point.x += font.charWidth('\u56fd') + scrollWidth;
                    hotspot.right = point.x;
                    hotspot.bottom = (short) (hotspot.top + font.getHeight() + 6 + 4);

                    // The box is at least as tall as the current line's bottom reaches.
                    if (hotspot.bottom < rectSelect.bottom) {
                        hotspot.bottom = rectSelect.bottom;
                    }

                    cn.setRect(hotspot);

                    // if the option is predefined, then set it
                    int numberChoices;
                    ChoiceNode current = cn;
                    numberChoices = cn.getChildCount();

                    // A default value selects the first option whose value equals it exactly. The
                    // option is cast to AnchorNode.
                    if (current.defaultValue != null && current.defaultValue.length() > 0) {
                        for (int i = 0; i < numberChoices; i++) {
                            Node option = current.getChild(i);
                            if (option.getType() == 211) {
                                if (option.getChildCount() < 1) {
                                    current.addChild(new TextNode());
                                } else {
                                    Node child = option.getChild(0);

                                    if (child.getType() == 218) {
                                        AnchorNode anc = (AnchorNode) option;

                                        if (anc.value != null
                                                && anc.value.compareTo(current.defaultValue) == 0) {
                                            current.selectedIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that is missing or out of range falls back to the first option, and
                    // the highlight starts on the selected option.
                    if (current.selectedIndex < 0 || current.selectedIndex >= numberChoices) {
                        current.selectedIndex = 0;
                    }

                    current.highlightIndex = current.selectedIndex;

                    break;

                default:
                    // The starting values make the first child's left and top win, while right and
                    // bottom cannot drop below 0.
                    Rect uRect = new Rect(30000, 30000, 0, 0); // union of the children
                    // A type 212 container with children begins on a fresh line.
                    if (n.getType() == 212) {
                        local.right = 0;
                        local.top = local.bottom;
                    }

                    for (int i = 0; i < count; i++) {
                        Node childNode = n.getChild(i);
                        if (childNode == null) {
                            break;
                        }

                        // On a partial layout a cached child keeps its old rect, and its stored
                        // end point is used as the pen without laying it out again.
                        if (!reload && childNode.layoutCached) {
                            point = childNode.layoutEnd;
                        } else {
                            point = layout(reload, tempFont, local, childNode);
                        }

                        uRect = union(uRect, childNode.getRect());

                        // The next child starts where this one ended, on the line whose bottom is
                        // this child's bottom.
                        local.right = point.x;
                        local.top = point.y;
                        local.bottom = childNode.getRect().bottom;

                        childNode.layoutEnd = point;
                        // The last child of each container is never cached, so a partial layout
                        // always lays it out again.
                        if (i != count - 1) {
                            childNode.layoutCached = true;
                        } else {
                            childNode.layoutCached = false;
                        }
                    }

                    // The union is also widened to the full view width and extended by one text
                    // row.
                    if (n.getType() == 212 && n.breakAfter) {
                        // the next content starts on a new line
                        point.x = 0;
                        point.y = uRect.bottom;
                        uRect.right = viewWidth;
                        uRect.bottom = (short) (uRect.bottom + font.getHeight() + 4);

                    }

                    // A type 304 node with children and breakAfter also lays out its own text on a
                    // new line below its children. Its rect is then replaced by the widened union.
                    if (n.getType() == 304 && n.breakAfter) {
                        point = layoutLeaf(font, new Rect(0, uRect.bottom, 0, uRect.bottom), n);
                        uRect.right = viewWidth;
                        uRect.bottom = (short) (uRect.bottom + font.getHeight() + 4);
                    }
                    n.setRect(uRect);
                    break;

            }
            return point;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when an exception was printed; callers receive null as the pen.
        return null;

    }

    /**
     * Places a node with no children at the pen in rect and returns the pen that follows it. The
     * node's rect is never shorter than the current line. Images, inputs and text first add a
     * 2-pixel gap to rect.right, which changes the caller's rect.
     */
    private Point layoutLeaf(Font font, Rect rect, Node node) {

        Rect bigrect = new Rect();
        Point point = new Point();
        short fontHeight = (short) font.getHeight();
        short lineWidth = 0;

        switch (node.getType()) {
            // Image: with wrapping on, a loaded image is scaled down to fit the view. A failed
            // image reserves a placeholder slot and an image still loading reserves room for the
            // loading label. With wrapping off, the alt text is measured instead.
            case 206:
                rect.right += 2;
                ImageNode image = (ImageNode) node;
                if (wrap) {
                    if (image.image != null) {
                        int imgWidth = image.image.getWidth();
                        int imgHeight = image.image.getHeight();
                        // Scale is fixed-point, with 256 meaning 1.0. For example, a 400 x 200
                        // image in a 200 x 300 view gives scaleX 128 and scaleY 256, so 128 is
                        // used: 200 x 100. Both sides use the same scale.
                        int scale = 256;
                        int imgScaleX, imgScaleY;

                        // The scale only ever shrinks an image: a side that fits keeps 256, and
                        // the smaller of the two scales is used.
                        if (imgHeight > viewHeight) {
                            imgScaleY = (viewHeight << 8) / imgHeight;
                        } else {
                            imgScaleY = 256;
                        }

                        if (imgWidth > viewWidth) {
                            imgScaleX = (viewWidth << 8) / imgWidth;
                        } else {
                            imgScaleX = 256;
                        }
                        if (imgScaleY > imgScaleX) {
                            scale = imgScaleX;
                        } else {
                            scale = imgScaleY;
                        }
                        // If scaling returns null the original size is used, so the rect matches
                        // the image that drawNode will draw.
                        if (scale < 256) {
                            short scaledHeight = (short) ((imgHeight * scale) >> 8);
                            short scaledWidth = (short) ((imgWidth * scale) >> 8);

                            image.scaledImage = ImageUtil.scaleImage(image.image, scaledWidth, scaledHeight);
                            if (image.scaledImage != null) {
                                image.height = scaledHeight;
                                image.width = scaledWidth;
                            } else {//resize failed
                                image.height = imgHeight;
                                image.width = imgWidth;
                            }
                        } else {
                            image.height = imgHeight;
                            image.width = imgWidth;
                        }

                        // An image that would cross the right edge goes to the start of the next
                        // line. Either way the pen continues beside the image on the image's top
                        // line, and the rect includes 4 extra pixels of height.
                        if (rect.right + image.width > viewWidth) {
                            bigrect.left = (short) 0;
                            bigrect.top = rect.bottom;
                        } else {
                            bigrect.left = rect.right;
                            bigrect.top = rect.top;
                        }

                        bigrect.right = (short) (bigrect.left + image.width);
                        bigrect.bottom = (short) (bigrect.top + image.height + 4);
                        point.x = bigrect.right;
                        point.y = bigrect.top;
                    } else {
                        // The 18-pixel slot fits the 16-pixel placeholder. Unlike a loaded image,
                        // a slot moved to a new line takes the whole line, and the pen drops below
                        // it.
                        if (image.loadFailed) {
                            if (rect.right + 18 >= viewWidth) {
                                bigrect.left = (short) 0;
                                bigrect.top = rect.bottom;
                                bigrect.right = (short) viewWidth;
                                bigrect.bottom = (short) (bigrect.top + 16 + 6);
                                point.x = bigrect.left;
                                point.y = bigrect.bottom;
                            } else {
                                bigrect.left = rect.right;
                                bigrect.top = rect.top;
                                point.y = bigrect.top;

                                bigrect.right = (short) (bigrect.left + 16 + 2);
                                point.x = bigrect.right;
                                bigrect.bottom = (short) (bigrect.top + 16 + 4 + 6);

                            }
                        } else {
                            // The loading label measured here is the same string drawNode draws
                            // while the image is not ready.
                            lineWidth = (short) font.stringWidth("\u56fe\u7247\u52a0\u8f7d\u4e2d\u2026");

                            if (rect.right + lineWidth >= viewWidth) {
                                bigrect.left = (short) 0;
                                bigrect.top = rect.bottom;
                                bigrect.right = (short) (lineWidth + 6);
                                bigrect.bottom = (short) (bigrect.top + fontHeight + 6 + 4);
                                point.x = bigrect.left;
                                point.y = bigrect.bottom;
                            } else {
                                bigrect.left = rect.right;
                                bigrect.top = rect.top;
                                point.y = bigrect.top;

                                bigrect.right = (short) (bigrect.left + lineWidth + 6);
                                point.x = bigrect.right;
                                bigrect.bottom = (short) (bigrect.top + fontHeight + 6 + 4);

                            }
                        }
                    }
                } else { // use the alt text instead of the image

                    // With no alt text the image takes no width, and the pen does not move.
                    if (image.alt == null || image.alt.length() == 0) {
                        bigrect.left = bigrect.right = rect.right;
                        bigrect.top = rect.top;
                        bigrect.bottom = rect.bottom;
                        point.x = rect.right;
                        point.y = rect.top;

                    } else {
                        // The alt text box is 6 pixels wider and 10 pixels taller than the text.
                        // When it does not fit it starts a new line, and the pen moves below it.
                        lineWidth = (short) font.stringWidth(image.alt);

                        if (rect.right + lineWidth >= viewWidth) {
                            bigrect.left = (short) 0;
                            bigrect.top = rect.bottom;
                            bigrect.right = (short) (lineWidth + 6);
                            bigrect.bottom = (short) (bigrect.top + fontHeight + 6 + 4);
                            point.x = (short) 0;
                            point.y = bigrect.bottom;
                        } else {
                            bigrect.left = rect.right;
                            bigrect.top = rect.top;
                            point.y = bigrect.top;

                            bigrect.right = (short) (bigrect.left + lineWidth + 6);
                            point.x = bigrect.right;

                            bigrect.bottom = (short) (bigrect.top + fontHeight + 4 + 6);

                        }
                    }
                }

                // Keeps the image box at least as tall as the current line, so the line's bottom
                // carries over to the next sibling.
                if (bigrect.bottom < rect.bottom) {
                    bigrect.bottom = rect.bottom;
                }
                node.setRect(bigrect);
                point.x += 2;
                break;
            // Input: the width is the given size in reference characters (8 when not set), widened
            // to fit the current value and capped at the view width minus 6. Example: size 10 and
            // a 12-pixel reference give 126; a 150-pixel value makes it 156.
            case 207:
                rect.right += 2;
                InputNode input = (InputNode) node;
                int size = 8;
                if (input.size > 0) {
                    size = (int) input.size;
                }

                int textWidth = 0;

                if (input.value != null && input.value.length() > 0) {
                    char[] vChars = input.value.toCharArray();
                    textWidth = font.charsWidth(vChars, 0, vChars.length);
                }

                int sizePixels = 6 + size * font.charWidth('\u56fd');
                if (textWidth + 6 > sizePixels) {
                    sizePixels = textWidth + 6;
                }
                if (sizePixels > viewWidth - 6) {
                    sizePixels = viewWidth - 6;
                }

                // These two input types always take the full view width minus 6, so they start a
                // new line unless the pen is within 6 pixels of the left edge.
                if ("mttsearch".equalsIgnoreCase(input.inputType) || "mtturl".equalsIgnoreCase(input.inputType)) {
                    sizePixels = viewWidth - 6;
                }

                // An input that would cross the right edge starts the next line; the pen then
                // continues 2 pixels after it.
                if (rect.right + sizePixels > viewWidth) {
                    bigrect.left = (short) 0;
                    bigrect.top = rect.bottom;
                } else {
                    bigrect.left = rect.right;
                    bigrect.top = rect.top;
                }

                bigrect.right = (short) (bigrect.left + sizePixels);
                bigrect.bottom = (short) (bigrect.top + fontHeight + 6 + 4);
                point.x = bigrect.right;
                point.y = bigrect.top;
                if (bigrect.bottom < rect.bottom) {
                    bigrect.bottom = rect.bottom;
                }
                node.setRect(bigrect);
                point.x += 2;
                break;
                
            // Line break: the rect runs from the pen to the right edge of the current line, and
            // the next pen is at x 0 with y at this line's bottom.
            case 212:
            case 220:
                point.x = 0;
                point.y = rect.bottom;
                bigrect.left = rect.right;
                bigrect.right = (short) viewWidth;
                bigrect.top = rect.top;
                bigrect.bottom = rect.bottom;
                node.setRect(bigrect);
                break;
                
            // A zero-size marker at the pen that sits on the line's bottom edge; the pen does not
            // move.
            case 213:
                point.x = rect.right;
                point.y = rect.top;
                bigrect.left = bigrect.right = rect.right;
                bigrect.top = bigrect.bottom =  rect.bottom ;
                node.setRect(bigrect);
                break;
                
            // Text types are wrapped by layoutText after the 2-pixel gap, and the pen it returns
            // gets another 2 pixels.
            case 218:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            
                rect.right += 2;
                Point pts = layoutText((TextNode) node, font, rect);
                point = pts;
                point.x += 2;
                break;
                
            // Any other leaf takes no width but spans the current line, and the pen does not move.
            default:
                
                point.x = rect.right;
                point.y = rect.top;
                bigrect.left = bigrect.right = rect.right;
                bigrect.top = rect.top;
                bigrect.bottom = rect.bottom;
                node.setRect(bigrect);
                break;
        }

        return point;
    }

    /**
     * Grows uRect in place to cover rect and returns it; callers depend on that change rather than
     * on a copy.
     */
    private static Rect union(Rect uRect, Rect rect) {
        uRect.left = uRect.left > rect.left ? rect.left : uRect.left;
        uRect.top = uRect.top > rect.top ? rect.top : uRect.top;

        uRect.right = uRect.right < rect.right ? rect.right : uRect.right;
        uRect.bottom = uRect.bottom < rect.bottom ? rect.bottom : uRect.bottom;

        return uRect;
    }

    // cut the next line from the current offset, returns its width
    private short wrapLine(char[] chars, Font font, int approxChars,
            int lineWidth, Vector vector) {
        // approxChars is an estimate that shrinks by one until that many characters from
        // charOffset fit the width. Example: 10-pixel characters, width 100, "hello world foo" and
        // an estimate of 8: 8 fit, growing stops at index 10, and backing off to the space gives
        // "hello " with width 60.
        while (true) {
            int length = chars.length;

            // An estimate of 0 (width narrower than one reference character), or a single
            // character that does not fit, returns width 0 without consuming anything.
            if (approxChars == 0) {
                return 0;
            }
            if (charOffset >= chars.length) {
                return 0;
            }
            // The estimate never goes past the remaining characters; when they are equal, the rest
            // of the text is taken in one line.
            if (approxChars > charsRemaining) {
                approxChars = charsRemaining;
            }

            // remove single characters at a time until the text fits within the width
            short actualWidth = (short) font.charsWidth(chars, charOffset, approxChars);
            // Only a fitting chunk ends the loop; otherwise approxChars drops by one and the width
            // is measured again.
            if (actualWidth <= lineWidth) {
                int charsConsumed;
                int nextStart;
                if (approxChars != charsRemaining) {
                    // take further characters while they still fit
                    int index = approxChars + charOffset;
                    int size = actualWidth;
                    while ((index < length)
                            && (size += font.charWidth(chars[index])) <= lineWidth) {
                        ++index;
                    }
                    nextStart = index;
                    // do not split a word of printable ASCII characters
                    if ((index < length)
                            && chars[nextStart] > 32 && chars[nextStart] < 127) {
                        // The search backs up to just after the last space, control character or
                        // non-ASCII character after charOffset. With none in the run, the line
                        // breaks where the width ran out.
                        for (int j = nextStart - 1; j > charOffset; j--) {
                            if (chars[j] <= 32 || chars[j] >= 127 || j < charOffset) {
                                nextStart = j + 1;
                                break;
                            }
                        }
                    }
                    // The line ends at nextStart, so any trailing space stays on this line and
                    // counts in its width.
                    charsConsumed = nextStart - charOffset;
                } else {
                    // The final chunk runs to the end, so charOffset becomes the text length.
                    charsConsumed = approxChars;
                    nextStart = length;
                }

                short width;
                if ((charsConsumed > 0)) {
                    char line[] = new char[charsConsumed];
                    System.arraycopy(chars, charOffset, line, 0, charsConsumed);
                    width = (short) font.charsWidth(chars, charOffset, charsConsumed);
                    // The line is copied into its own array before charOffset and charsRemaining
                    // advance.
                    charOffset = nextStart;
                    vector.addElement(line);
                    charsRemaining -= charsConsumed;
                } else {
                    width = 0;
                }
                return width;
            }

            // The chunk was too wide; one character fewer is tried.
            approxChars--;
        }
    }

    /**
     * Wraps a text node: the first line uses the room left after the pen, and later lines use the
     * full view width from x 0. Sets node.lines, node.lineWidths, node.origin (start of the first
     * line) and the node's rect. Returns the pen after the last line, or null on any failure, such
     * as null text.
     */
    private Point layoutText(TextNode node, Font font, Rect rect) {
        int wrapWidth = viewWidth - rect.right;
        int height = font.getHeight();
        // No room left on the line, so the pen moves to the start of the next row before wrapping.
        if (wrapWidth <= 0) {
            rect.left = rect.right = (short) 0;
            rect.top = rect.bottom;
            rect.bottom += (height + 4);
            wrapWidth = viewWidth - rect.right;
        }

        Point bottomRightPt = new Point();
        Rect rect_temp = new Rect();
        Rect rect_short = new Rect(rect.left, rect.top, rect.right, rect.bottom);

        try {
            char[] textArray = node.text.toCharArray();

            Vector vcSplitText = new Vector();
            Vector vcSplitW = new Vector();

            charOffset = 0;
            charsRemaining = textArray.length;

            // take care of the line height
            if (rect_short.bottom > rect_short.top + height + 4) {
                // A line taller than one text row, for example next to an image, gets its text
                // aligned to the bottom. Example: a line from 0 to 60 with a 14-pixel font gives a
                // top of 42.
                rect_short.top = (short) (rect_short.bottom - (height + 4));
            }

            // Empty text gets a zero-width rect at the pen, and the pen is unchanged.
            if (textArray.length == 0) {
                short x = rect_short.right;
                bottomRightPt.x = x;
                rect_temp.right = x;
                rect_temp.left = x;
                rect_temp.top = bottomRightPt.y = rect_short.top;
                rect_temp.bottom = rect_short.bottom;
                node.setRect(rect_temp);
                return bottomRightPt;
            }

            // The width of one reference character turns pixel widths into rough character counts
            // for wrapLine.
            int avgWidth = font.charWidth('\u56fd');
            int chunkSize = wrapWidth / avgWidth;

            short lineWidth = 0; // the actual width of the line
            if (rect_short.bottom > rect_short.top + height + 4) {
                rect_short.top = (short) (rect_short.bottom - (height + 4));
            }
            lineWidth = wrapLine(textArray, font, chunkSize, wrapWidth,
                    vcSplitText);

            // Nothing fitted on the current line, so the node starts at x 0 on the next row. If
            // that row is at y 0, the pen is one text row down.
            if (lineWidth == 0) {
                rect_temp.left = rect_temp.right = bottomRightPt.x = node.origin.x = 0;
                rect_temp.top = rect_temp.bottom = bottomRightPt.y = node.origin.y = rect_short.bottom;
                if (bottomRightPt.y == 0) {
                    bottomRightPt.y = (short) (height + 4);
                }
            } else if (lineWidth > 0) {

                // When more text remains, the pen's x will come from a later line; otherwise it
                // ends right after this line.
                if (charOffset < textArray.length) {
                    rect_temp.left = 0;
                    bottomRightPt.x = 0;
                } else {
                    rect_temp.left = rect_short.right;
                    bottomRightPt.x = (short) (rect_temp.left + lineWidth);
                }

                // The pen's y now points at the row after the first line. The loop below adds one
                // row per extra line, and one row is taken off afterward. Example: top 20 and a
                // 14-pixel font give 38, then 74 after two more lines, and 56 after the
                // subtraction, the third line's top.
                if (rect_short.bottom == 0) {
                    bottomRightPt.y = (short) (height + 4);
                } else {
                    bottomRightPt.y = (short) (rect_short.top + height + 4);
                }

                rect_temp.top = rect_short.top;
                // The rect's right edge is later replaced by the last line's width added to the
                // first line's start.
                rect_temp.right = (short) (rect_short.right + lineWidth);

                node.origin.x = rect_short.right;
                node.origin.y = rect_short.top;
            } else {
                throw new Exception("the lineWidth invalide!");
            }

            // Lines after the first get the full view width, so the estimate is recomputed for it.
            chunkSize = viewWidth / avgWidth;

            while (charOffset < textArray.length) {
                lineWidth = wrapLine(textArray, font, chunkSize, viewWidth,
                        vcSplitText);
                rect_temp.right = (short) (rect_short.right + lineWidth);
                // Later lines start at x 0, so the pen's x is just the line's width.
                bottomRightPt.x = lineWidth;
                bottomRightPt.y += height + 4;
            }
            
            bottomRightPt.y -= height + 4;
            
            // The rect ends one text row below the last line's top, and never above the original
            // line's bottom.
            rect_temp.bottom = (short) (bottomRightPt.y + height + 4);

            if (rect_temp.bottom < rect_short.bottom) {
                rect_temp.bottom = rect_short.bottom;
            }
            vcSplitText.trimToSize();
            node.lines = vcSplitText;

            // The width of each line is stored so drawNode and handlePointer can size highlight
            // and hit boxes without measuring again.
            for (int i = 0; i < vcSplitText.size(); i++) {
                char[] line = (char[]) vcSplitText.elementAt(i);
                vcSplitW.addElement(new Integer(font.charsWidth(line, 0,
                        line.length)));
            }
            vcSplitW.trimToSize();
            node.lineWidths = vcSplitW;

            node.setRect(rect_temp);

            // When the text ends above the bottom of the line it started on, the pen keeps the
            // caller's line top. Example: text bottom-aligned at 42 on a line from 0 to 60 returns
            // y 0, so the next sibling stays on that line.
            if (bottomRightPt.y < rect.bottom) {
                bottomRightPt.y = rect.top;
            }
            return bottomRightPt;
            
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Redraws the previous focus and then the current focus, each with its direct children except
     * for folds, using whatever clip paint has set. Drawing the old node first removes its
     * highlight before the new one is drawn.
     */
    private void drawSelection(Graphics g) {
        Node currentNode = null;

        currentNode = focusedNode;

        if (currentNode != null) {
            drawNode(g, currentNode);
            if (!(currentNode instanceof FoldNode)) {
                for (int i = 0; i < currentNode.getChildCount(); i++) {
                    drawNode(g, currentNode.getChild(i));
                }
            }
        }

        // page must be set, because page.focusNode is read without a check.
        currentNode = page.focusNode;

        if (currentNode != null) {
            drawNode(g, currentNode);
            if (!(currentNode instanceof FoldNode)) {
                for (int i = 0; i < currentNode.getChildCount(); i++) {
                    drawNode(g, currentNode.getChild(i));
                }
            }
        }

    }

    /**
     * Draws one node at its screen position by type, skipping nodes wholly outside clipRect.
     * Options of a choice and children of a collapsed fold are not drawn here unless a caller
     * passes them directly.
     */
    private void drawNode( Graphics g, Node n ) {

        if (n == null || n.getRect() == null) {
            return;
        }

        Rect rect = n.getRect();
        
        // Example: scrollY -200, bounds.top 20 and a clip from 263 to 299: a node whose top is 460
        // is at screen 280, so it is drawn.
        if ( rect.top >= -page.scrollY + clipRect.y + clipRect.height - bounds.top ||
                rect.bottom <= -page.scrollY + clipRect.y - bounds.top) {
            return;
        }

        switch (n.getType()) {

            // Image: the focus ring area is first cleared. Then the scaled or original image is
            // drawn; with wrapping off, the alt text; after a failed load, the placeholder;
            // otherwise the loading label.
            case 206: {
                ImageNode image = (ImageNode) n;
                if (image == null) {
                    break;
                }
                try {
                    Rect imageRect = image.getRect();
                    if (imageRect == null) {
                        break;
                    }
                    Image img;
                    if (image.scaledImage != null) {
                        img = image.scaledImage;
                    } else {
                        img = image.image;
                    }
                    Node parent = image.getParent();
                    int x = imageRect.left + (page.scrollX + bounds.left);
                    // Images are drawn 2 pixels below their rect's top.
                    int y = imageRect.top + 2 + (page.scrollY + bounds.top);

                    int oldColor = g.getColor();
                    g.setColor(theme.background);
                    g.drawRect(x - 2, y - 2, imageRect.right - imageRect.left + 3,
                            imageRect.bottom - imageRect.top - 4 + 3);
                    g.setColor(oldColor);

                    // The ring is drawn when the image itself is selected, when a selected type
                    // 202 parent has this image as its only child, or when a selected type 203
                    // parent holds it; every case also needs the view focused.
                    if (image.selected && focused
                            || parent != null && parent.getType() == 202 && parent.selected && focused
                            && parent.getChildCount() == 1
                            || parent != null && parent.getType() == 203 && parent.selected && focused) {
                        g.setColor(theme.highlight);
                        g.drawRect(x - 2, y - 2, imageRect.right - imageRect.left + 3,
                                imageRect.bottom - imageRect.top - 4 + 3);
                        g.setColor(theme.highlightText);
                        g.drawRect(x - 1, y - 1, imageRect.right - imageRect.left + 1,
                                imageRect.bottom - imageRect.top - 4 + 1);
                    }

                    // A break inside the try leaves the switch once the image is drawn.
                    if (img != null && wrap && image.height != 0 && image.width != 0) {
                        try {
                            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
                            break;
                        } catch (OutOfMemoryError e) {
                            // Running out of memory drops the image and marks it failed, so later
                            // layouts reserve a placeholder slot for it.
                            image.image = null;
                            image.loadFailed = true;
                            g.drawImage(getPlaceholder(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                            e.printStackTrace();
                            break;
                        }
                    }

                    // With wrapping off, layout sized this node for its alt text, so the alt text
                    // is drawn even when an image is loaded.
                    if (!wrap) {
                        g.setColor(theme.text);
                        g.drawLine(x, y, imageRect.right + (page.scrollX + bounds.left), y);
                        g.drawLine(x, y, x, imageRect.bottom - 2 + (page.scrollY + bounds.top));
                        if (image.alt == null) {
                            image.alt = "";
                        }
                        g.drawString(image.alt, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    if (image.loadFailed) {
                        g.drawImage(getPlaceholder(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    // image still loading
                    g.setColor(theme.text);
                    g.drawLine(x, y, imageRect.right + (page.scrollX + bounds.left), y);
                    g.drawLine(x, y, x, imageRect.bottom - 2 + (page.scrollY + bounds.top));
                    g.drawString("\u56fe\u7247\u52a0\u8f7d\u4e2d\u2026", x + 1, y + 1,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                } catch (Throwable t) {
                    t.printStackTrace();
                    return;
                }
            }

            // Input: the node's rect is converted to screen coordinates. An icon, loaded once from
            // its path, adds a full-width band behind the row. The box is then drawn inside the
            // view, 2 pixels shorter at the top and bottom.
            case 207: {
                InputNode input = (InputNode) n;
                Rect inputRect = new Rect();

                if (g == null || input == null) {
                    return;
                }

                inputRect.left = (short) (input.getRect().left
                        + (page.scrollX + bounds.left));
                inputRect.right = (short) (input.getRect().right
                        + (page.scrollX + bounds.left));

                inputRect.top = (short) (input.getRect().top
                        + (page.scrollY + bounds.top));
                inputRect.bottom = (short) (input.getRect().bottom
                        + (page.scrollY + bounds.top));

                // A failed icon load clears the path, so the load is not tried on every paint.
                if (input.iconPath != null && input.iconPath.length() > 0 && input.icon == null) {
                    try {
                        input.icon = Image.createImage(input.iconPath);
                    } catch (Throwable t) {
                        input.iconPath = null;
                    }
                }

                if (input.icon != null) {
                    g.setColor(theme.iconRowBackground);
                    g.fillRect(bounds.left - 1, inputRect.top,
                            (bounds.right - bounds.left + 1), inputRect.bottom - inputRect.top);

                    g.setColor(theme.iconRowLine);
                    g.drawLine(bounds.left - 1, inputRect.bottom, (bounds.right + 1 - 2),
                            inputRect.bottom);
                }

                // The input box stops 2 pixels before the view's right edge.
                if (inputRect.right > bounds.right - 2) {
                    inputRect.right = (short) (bounds.right - 2);
                }
                inputRect.top += 2;
                inputRect.bottom -= 2;
                drawInput(input, inputRect, g);

                break;
            }

            // Choice: draws the closed box with the selected option's label and a drop-down button
            // holding a downward triangle.
            case 216: {
                ChoiceNode cn = (ChoiceNode) n;

                if (g == null || cn == null) {
                    throw new NullPointerException();
                }

                Rect choiceRect = new Rect();

                choiceRect.left = (short) (cn.getRect().left + (page.scrollX + bounds.left));
                choiceRect.right = (short) (cn.getRect().right + (page.scrollX + bounds.left));
                choiceRect.top = (short) (cn.getRect().top
                        + (page.scrollY + bounds.top));
                choiceRect.bottom = (short) (cn.getRect().bottom
                        + (page.scrollY + bounds.top));
                // The area is cleared 2 pixels beyond the box on each side before drawing.
                g.setColor(theme.background);
                g.fillRect(choiceRect.left - 2, choiceRect.top - 2,
                        choiceRect.right - choiceRect.left + 4, choiceRect.bottom
                        - choiceRect.top + 4);

                // A box reaching the right edge is pulled in to stay clear of the scrollbar.
                if (choiceRect.right >= bounds.right) {
                    choiceRect.right = (short) (bounds.right - scrollWidth - 1);
                }
                // An unset selection shows the first option.
                if (cn.selectedIndex == -1) {
                    cn.selectedIndex = 0;
                }

                // drawBorder and drawText each shrink choiceRect, so the button is sized from the
                // reduced rect.
                drawBorder(g, choiceRect, cn.selected);

                String selectedText = "";
                if (cn.selectedIndex >= 0 && cn.getChildCount() > cn.selectedIndex) {
                    Node option = cn.getChild(cn.selectedIndex);
                    if (option != null && option.getChildCount() > 0) {
                        selectedText = ((TextNode) option.getChild(0)).text;
                    }
                }

                // The label is the first child's text of the selected option, cast to TextNode.
                if (selectedText != null && selectedText.length() > 0) {
                    drawText(g, choiceRect, selectedText.toCharArray(), cn.selected);
                }

                // draw combo box
                int oldColourG = g.getColor();
                int dropDownHeight = 0, dropDownWidth = 0;
                Rect combo = null;
                // The button is twice scrollWidth wide at the box's right end.
                combo = new Rect((short) (choiceRect.right - (scrollWidth << 1)),
                                choiceRect.top, choiceRect.right, choiceRect.bottom);

                dropDownHeight = combo.bottom - combo.top;
                dropDownWidth = combo.right - combo.left;

                // The button uses fixed grey and black colours rather than theme colours.
                g.setColor(0xc0c0c0);
                g.fillRect(combo.left, combo.top, dropDownWidth, dropDownHeight);

                g.setColor(0x404040);
                g.drawLine(combo.left, combo.top, combo.left, combo.bottom);
                g.drawLine(combo.left, combo.top, combo.right, combo.top);
                g.drawLine(combo.right, combo.top, combo.right, combo.bottom);
                g.drawLine(combo.left, combo.bottom, combo.right, combo.bottom);

                g.setColor(0x000000);

                // draw down arrow
                int x0, y0, x1, y1;
                // The triangle's base sits 10/23 of the height below the button top and its tip
                // 10/23 above the bottom. Example: a 23-pixel button puts both at 10 pixels from
                // their edges.
                x0 = combo.left + (dropDownWidth / 4);
                y0 = combo.top + (dropDownHeight * 10) / 23;
                x1 = combo.right - (dropDownWidth / 4);
                y1 = combo.top + (dropDownHeight * 10) / 23;
                int x2 = combo.left + dropDownWidth / 2;
                int y2 = combo.bottom - (dropDownHeight * 10) / 23;
                g.fillTriangle(x0, y0, x1, y1, x2, y2);

                // restore colour
                g.setColor(oldColourG);
                break;
            }

            // Text: each wrapped line is drawn with the colour and underline of its context. The
            // first line starts at the node's origin and later lines at the view's left edge.
            // Lines after the first are skipped when outside the clip.
            case 218:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309: {
                TextNode child = (TextNode) n;
                boolean underln = false;

                if (g == null || child == null) {
                    throw new NullPointerException("Draw NULL TXT NODE");
                }

                // A node with no wrapped lines draws nothing; empty or unlaid text ends here.
                if (child.lines == null || child.lines.size() == 0) {
                    return;
                }

                int parentType = child.getParent().getType();
                boolean selected = false;

                // Text under type 202 or 203 is drawn in link colour and underlined. Under 202 it
                // uses the pressed colour while it is the page's pressed text.
                switch (parentType) {
                    case 202:
                        g.setColor(theme.link);
                        underln = true;

                        if (page.pressedText != null && page.pressedText == child
                                && page.pressedText.pressed) {
                            selected = true;
                            g.setColor(theme.pressedLink);
                        }
                        break;

                    case 203:
                        g.setColor(theme.link);
                        underln = true;
                        break;

                    default:
                        g.setColor(theme.text);
                        break;
                }

                // these text nodes take the focus themselves
                boolean ownFocus = false;
                // These text types take the focus themselves and are always drawn as links.
                int type = child.getType();
                if (type == 303 || type == 304 || type == 306 || type == 309
                        || type == 307 || type == 308 || type == 305) {
                    ownFocus = true;
                    g.setColor(theme.link);
                    underln = true;
                }

                // Text under type 222 uses the small font, matching the small size layout gave it.
                if ( parentType != 222 ) {
                    g.setFont(defaultFont);
                } else {
                    g.setFont(smallFont);
                }
                // The row pitch comes from the font actually used, so handlePointer later uses the
                // same pitch.
                rowHeight = g.getFont().getHeight() + 4;

                // Text is drawn 2 pixels below the origin's screen y, and handlePointer mirrors
                // that offset.
                int y = child.origin.y + (page.scrollY + bounds.top) + 2;
                char chars[] = (char[]) child.lines.elementAt(0);
                int cur_w = (Integer) child.lineWidths.elementAt(0);
                int x = child.origin.x + (page.scrollX + bounds.left);
                int lineOffset = rowHeight - 4;

                int oldColor = g.getColor();

                // Each line's background is cleared before text is drawn over it, so old pixels do
                // not show through.
                g.setColor(theme.background);
                int sub_y = y;

                g.fillRect( x - 1, sub_y - 2, cur_w + 1, rowHeight);

                for (int i = 1; i < child.lines.size(); i++) {
                    int lineW = (Integer) child.lineWidths.elementAt(i);
                    sub_y += rowHeight;

                    if (  sub_y + rowHeight >= clipRect.y
                            && sub_y <= clipRect.y + clipRect.height)
                    {
                        g.fillRect(bounds.left + 1, sub_y - 2, lineW + 1, rowHeight);
                    }
                }

                g.setColor(oldColor);

                // The highlight needs an underlined context, the view focused, and either the node
                // itself selected (own-focus types) or its parent selected (other types).
                if (underln && (ownFocus && child.selected || !ownFocus && child.getParent().selected) && focused) {
                    if (selected == false) {
                        g.setColor(theme.highlight);
                    } else {
                        g.setColor(theme.pressedHighlight);
                    }
                    // The pressed state swaps in the pressed highlight colours.
                    g.fillRect(x - 1, y - 2, cur_w + 1, rowHeight);
                    if (selected == false) {
                        g.setColor(theme.highlightText);
                    } else {
                        g.setColor(theme.pressedHighlightText);
                    }
                    g.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
                    if (underln) {
                        g.drawLine(x, lineOffset + y, x + cur_w - 1, lineOffset + y);
                    }

                    for (int i = 1; i < child.lines.size(); i++) {
                        chars = (char[]) child.lines.elementAt(i);
                        cur_w = (Integer) child.lineWidths.elementAt(i);
                        y += rowHeight;
                        if ( y + rowHeight >= clipRect.y
                                && y <= clipRect.y + clipRect.height)
                        {
                            if (selected == false) {
                                g.setColor(theme.highlight);
                            } else {
                                g.setColor(theme.pressedHighlight);
                            }
                            g.fillRect(bounds.left + 1, y - 2, cur_w + 1, rowHeight);
                            if (selected == false) {
                                g.setColor(theme.highlightText);
                            } else {
                                g.setColor(theme.pressedHighlightText);
                            }
                            g.drawChars(chars, 0, chars.length, bounds.left + 2, y, Graphics.TOP | Graphics.LEFT);
                            if (underln) {
                                g.drawLine(bounds.left + 2, y + lineOffset, bounds.left + cur_w, y + lineOffset);
                            }
                        }
                    }
                    // The highlighted path has drawn every line, so the plain drawing below is
                    // skipped.
                    break;
                }

                // Plain drawing: first the line at the origin, then later lines at the left edge
                // wherever they meet the clip.
                g.drawChars(chars, 0, chars.length, x, y, Graphics.TOP | Graphics.LEFT);
                if (underln) {
                    g.drawLine(x, lineOffset + y, x + cur_w, lineOffset + y);
                }

                for (int i = 1; i < child.lines.size(); i++) {
                    chars = (char[]) child.lines.elementAt(i);
                    cur_w = (Integer) child.lineWidths.elementAt(i);

                    y += rowHeight;

                    if ( y + rowHeight >= clipRect.y
                            && y <= clipRect.y + clipRect.height)
                    {
                        g.drawChars(chars, 0, chars.length, bounds.left, y, Graphics.TOP | Graphics.LEFT);
                        if (underln) {
                            g.drawLine(bounds.left + 2, y + lineOffset, bounds.left + 1 + cur_w, y + lineOffset);
                        }
                    }
                }
                break;
            }

            // Fold header: a collapsed fold gets a two-tone line under the header. A gradient
            // frame shows when it is selected and the view focused. The arrow points down when
            // expanded and right when collapsed, and the title follows the header box.
            case 301: {
                FoldNode fnode = (FoldNode) n;

                g.setColor(theme.text);
                Rect fnodeRect = fnode.headerRect;
                Rect fsRect = new Rect();
                fsRect.left = (short) (fnodeRect.left + page.scrollX + bounds.left);
                fsRect.top = (short) (fnodeRect.top + page.scrollY + bounds.top);
                fsRect.right = (short) (fnodeRect.right + page.scrollX + bounds.left);
                fsRect.bottom = (short) (fnodeRect.bottom + page.scrollY + bounds.top);

                int h = fsRect.bottom - fsRect.top;
                // The frame spans the view width less a 6-pixel margin and the scrollbar width.
                int w = bounds.right - bounds.left - 6 - scrollWidth;
                int x_f = bounds.left + 6;

                try {
                    // Only a collapsed fold gets the line under its header; an expanded one shows
                    // its body instead.
                    if (!fnode.expanded) {
                        g.setColor(theme.foldLineDark);
                        g.drawLine(x_f, fsRect.bottom - 1, x_f + w - 1, fsRect.bottom - 1);
                        g.setColor(theme.foldLineLight);
                        g.drawLine(x_f, fsRect.bottom - 2, x_f + w - 1, fsRect.bottom - 2);
                    }

                    drawFrame( x_f - 2, fsRect.top + 2, w + 3, h - 3, g, fnode.selected && focused );
                    
                    // The 16-pixel arrow area is centred vertically in the header.
                    int x = fsRect.left + 1;
                    int y = fsRect.top + (h - 16) / 2 + 1;

                    // Expanded: the tip lies 5 pixels below a horizontal base, so the arrow points
                    // down. Collapsed: the tip lies 5 pixels right of a vertical base, so it
                    // points right.
                    if (fnode.expanded) {
                        x += 8;
                        y += 8;
                        y += 2;
                        
                        g.setColor(theme.arrowFill);
                        g.fillTriangle(x, y, x - 5, y - 5, x + 5, y - 5);
                        g.setColor(theme.arrowLight);
                        g.drawLine(x, y, x + 5, y - 5);
                        g.setColor(theme.arrowShadow);
                        g.drawLine(x, y, x - 5, y - 5);
                    } else {
                        x += 10;
                        y += 8;

                        g.setColor(theme.arrowFill);
                        g.fillTriangle(x, y, x - 5, y - 5, x - 5, y + 5);
                        g.setColor(theme.arrowLight);
                        g.drawLine(x, y, x - 5, y - 5);
                        g.setColor(theme.arrowShadow);
                        g.drawLine(x, y, x - 5, y + 5);
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // draw text
                try {
                    String foldHeader = fnode.title;

                    Rect foldHeaderRect = new Rect();
                    
                    // The title starts 2 pixels right of the header box and is centred in the
                    // header's height in link colour.
                    foldHeaderRect.left = (short) (fnodeRect.right + 2);
                    foldHeaderRect.right = (short) (foldHeaderRect.left
                            + defaultFont.stringWidth(foldHeader));
                    foldHeaderRect.top = fnodeRect.top;
                    foldHeaderRect.bottom = (short) (foldHeaderRect.top + defaultFont.getHeight());
                    g.setColor(theme.link);
                    g.drawString(foldHeader, foldHeaderRect.left + 1, fsRect.top
                            + (h - defaultFont.getHeight()) / 2 + 1, Graphics.TOP | Graphics.LEFT);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Draws an input box: background and outline in focused or normal colours, two shadow lines
     * under the top edge, the value or hint clipped to the inner area with an optional icon, a
     * caret, and a focus outline with glow.
     */
    private void drawInput(InputNode input, Rect rect, Graphics g) {
        g.setColor(theme.background);
        g.fillRect(rect.left - 2, rect.top - 2, rect.right - rect.left + 4, rect.bottom
                - rect.top + 4);
        
        if (input.selected && focused) {
            g.setColor(theme.inputFocusedBackground);
            g.fillRect(rect.left + 1, rect.top, rect.right - rect.left - 2, rect.bottom
                    - rect.top - 1);
            // input outline
            drawOutline(rect.left + 1, rect.top + 1, rect.right - rect.left - 3, rect.bottom
                    - rect.top - 3, theme.inputFocusedOutline, g);
        } else {
            g.setColor(theme.inputBackground);
            g.fillRect(rect.left + 1, rect.top, rect.right - rect.left - 2, rect.bottom
                    - rect.top - 1);
            // input outline
            drawOutline(rect.left + 1, rect.top + 1, rect.right - rect.left - 3, rect.bottom
                    - rect.top - 3, theme.inputOutline, g);
        }
        
        // The two shadow lines sit one and two pixels below the top edge, one pixel shorter at
        // each end for the first.
        g.setColor(theme.inputShadowDark);
        g.drawLine(rect.left + 2, rect.top + 1, rect.right - 3, rect.top + 1);
        g.setColor(theme.inputShadowLight);
        g.drawLine(rect.left + 1, rect.top + 2, rect.right - 2, rect.top + 2);

        if (input.selected && focused) {
            g.setColor(theme.inputFocusedText);
        } else {
            g.setColor(theme.inputText);
        }
        
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        
        int oldw = g.getClipWidth();
        int oldh = g.getClipHeight();
 
        String text = input.value;
        
        if (text == null || text.length() == 0) {
            text = "";
        }
        
        // A password value is shown as one asterisk per character.
        if (input.inputType != null && input.inputType.equals("password")) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                buffer.append('*');
            }
            text = buffer.toString();
        }
        
        // The hint is used only after masking, so an empty value, password or not, shows the hint.
        if (text.length() == 0 && input.hint != null) {
            text = input.hint;
        }
        
        // The width is measured with defaultFont, whatever font is currently set on g.
        int width = defaultFont.stringWidth( text );
        // Text is clipped to start 3 pixels inside the left edge; the old clip is restored right
        // after drawing.
        g.setClip(rect.left + 3, rect.top, rect.right - rect.left - 6, rect.bottom);
        
        int textW = rect.right - rect.left - 6;
        int textStartX = rect.left + 3;
        
        // if image exist
        if(input.icon != null){
            // An icon is drawn at the left, vertically centred, and the text start and room move
            // right by its width plus 2.
            textStartX += input.icon.getWidth() + 2;
            textW -= input.icon.getWidth() + 2;
            g.drawImage( input.icon , rect.left + 3 , rect.top + ( rect.bottom-rect.top-input.icon.getHeight() )/2 , Graphics.LEFT | Graphics.TOP );
        }
        
        // Text that fits is left-aligned. Longer text is right-aligned so its end stays visible
        // and its start is clipped.
        if (width < textW) {
            g.drawString(text, textStartX, rect.top + (rect.bottom - rect.top - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(text, rect.right - 3, rect.top + (rect.bottom - rect.top - defaultFont.getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
        }
        
        g.setClip(oldX, oldY, oldw, oldh);

        // The caret sits right after fitting text, or at the right edge when the text overflows,
        // and shows only while cursorVisible, selected and the view is focused.
        if ( input.cursorVisible == true && input.selected == true && focused ) {
            g.setColor(theme.inputFocusedText);
            if (width < textW) {
                g.drawLine(textStartX + width, rect.top + 2, textStartX + width,
                        rect.bottom - 2);
            } else {
                g.drawLine(rect.right - 3, rect.top + 2, rect.right - 3, rect.bottom - 2);
            }
        }

        if (input.selected && focused) {
            drawOutline(rect.left, rect.top, rect.right - rect.left - 1, rect.bottom - rect.top
                    - 1, theme.focusOutline, g);
            g.setColor(theme.focusGlow);
            g.drawLine(rect.left, rect.top - 2, rect.left + rect.right - rect.left - 1, rect.top - 2);
            g.drawLine(rect.left, rect.top + rect.bottom - rect.top + 1, rect.left
                    + rect.right - rect.left - 1, rect.top + rect.bottom - rect.top + 1);
            g.drawLine(rect.left - 2, rect.top, rect.left - 2, rect.top + rect.bottom
                    - rect.top - 1);
            g.drawLine(rect.left + rect.right - rect.left + 1, rect.top, rect.left
                    + rect.right - rect.left + 1, rect.top + rect.bottom - rect.top - 1);
            g.drawLine(rect.left - 1, rect.top - 1, rect.left - 1, rect.top - 1);
            g.drawLine(rect.left + rect.right - rect.left, rect.top - 1, rect.left
                    + rect.right - rect.left, rect.top - 1);
            g.drawLine(rect.left - 1, rect.top + rect.bottom - rect.top, rect.left - 1,
                    rect.top + rect.bottom - rect.top);
            g.drawLine(rect.left + rect.right - rect.left, rect.top + rect.bottom
                    - rect.top, rect.left + rect.right - rect.left,
                    rect.top + rect.bottom - rect.top);

        }
    }

    /**
     * Draws a one-pixel frame, with a highlight fill behind it when paintFrame is set and the view
     * is focused. The rect passed in is changed: its top and bottom each move 3 pixels inward, and
     * callers keep the smaller rect.
     */
    private void drawBorder(Graphics g, Rect rect, boolean paintFrame) {
        rect.top += 3;
        rect.bottom -= 3;
        int oldColour = g.getColor();

        // The fill reaches one pixel outside the frame on the left and top and two pixels on the
        // right and bottom.
        if (paintFrame && focused) {
            g.setColor(theme.highlight);
            g.fillRect(rect.left - 1, rect.top - 1, rect.right - rect.left + 3,
                    rect.bottom - rect.top + 3);
            g.setColor(theme.highlightText);
        } else {
            g.setColor(theme.text);
        }

        g.drawLine(rect.left, rect.top, rect.left, rect.bottom);
        g.drawLine(rect.left, rect.top, rect.right, rect.top);
        g.drawLine(rect.right, rect.top, rect.right, rect.bottom);
        g.drawLine(rect.left, rect.bottom, rect.right, rect.bottom);
        g.setColor(oldColour);
    }

    /**
     * Draws as many leading characters as fit on one row inside rect, with no wrapping. The
     * caller's rect shrinks by 2 pixels on each side. Any failure is printed and drawing stops.
     */
    private void drawText(Graphics g, Rect rect, char text[], boolean highlight) {
        rect.left += 2;
        rect.right -= 2;
        rect.top += 2;
        rect.bottom -= 2;
        try {
            if (text != null && text.length > 0) {
                int oldColour = g.getColor();

                if (highlight && focused) {
                    g.setColor(theme.highlightText);
                } else {
                    g.setColor(theme.text);
                }

                // find how many characters fit
                Font f = g.getFont();
                Font oldf = g.getFont();

                int width = rect.right - rect.left;
                // The first estimate is twice the width divided by one reference character.
                // Example: width 100 and a 12-pixel reference give 16 characters, then one is
                // dropped at a time until they fit.
                int chunkSize = width << 1;
                int avgWidth = f.charWidth('\u56fd');
                chunkSize = chunkSize / avgWidth;

                if (text.length < chunkSize) {
                    chunkSize = text.length;
                }

                while (oldf.charsWidth(text, 0, chunkSize) > width) {
                    chunkSize--;
                }

                // Nothing is drawn when no character fits or the width is not positive. The colour
                // is restored either way.
                if ((chunkSize > 0) && (width > 0)) {
                    g.setFont(oldf);
                    g.drawChars(text, 0, chunkSize, rect.left, rect.top + 2, Graphics.TOP | Graphics.LEFT);

                    g.setFont(f);
                    g.setColor(oldColour);
                } else {
                    g.setFont(f);
                    g.setColor(oldColour);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Draws a vertical scrollbar of height h for content fullHeight tall, with the thumb at offset
     * zoom. Nothing is drawn when the content fits. The colours come from MainScreen.colors.
     */
    private static void drawScrollbar(Graphics g, int x, int y, int w, int h, int fullHeight, int zoom) {
        if (fullHeight <= h) {
            return;
        }

        // Both values use 8-bit fixed point: the bar is h*h/fullHeight. Example: h 280, fullHeight
        // 1000 and zoom 200 give a bar of 77 pixels starting at y + 56.
        int barheight = (fullHeight > h) ? (h << 8) / fullHeight * h >> 8 : h;
        int barstart = (fullHeight > h) ? ((zoom * h << 8) / fullHeight >> 8) + y : y;

        // The bar never drops below 8 pixels, so it stays visible and leaves room for the grip
        // lines.
        if (barheight < 8) {
            barheight = 8;
        }

        int oldColour = g.getColor();
        g.setColor(MainScreen.colors.scrollTrackColor);
        g.fillRect(x, y, w, h);
        g.setColor(MainScreen.colors.trackEdge);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + w, y, x + w, y + h);

        // draw thumb
        g.setColor(MainScreen.colors.scrollThumbColor);
        g.fillRect(x + 1, barstart, w - 1, barheight);

        g.setColor(MainScreen.colors.sliderGrip);

        int a = barstart + (barheight - 8) / 2;
        
        if (AppInfo.useTextBox) {
            int startX = x + 2 * 1;
            int endX = (x + scrollWidth) - 1 * 2 - 1;

            g.drawLine(startX, a, endX, a);
            g.drawLine(startX, a + 2, endX, a + 2);
            g.drawLine(startX, a + 4, endX, a + 4);
            g.drawLine(startX, a + 6, endX, a + 6);
        }
        

        g.setColor(oldColour);
    }

    /**
     * Loads the placeholder resource once per view and caches it. On failure it returns null and
     * tries again on the next call.
     */
    private Image getPlaceholder() {

        if (placeholderImage == null) {

            try {
                placeholderImage = Image.createImage("/nofile.png");
            } catch (Throwable t) {
                t.printStackTrace();
                return null;

            }
            return placeholderImage;
        }
        return placeholderImage;
    }

    public final void setRedraw(boolean redraw) {
        this.redraw = redraw;
    }

    public final boolean isRedraw() {
        return redraw;
    }

    /**
     * Fills h - 1 one-pixel rows and draws an edge with clipped corners and an outline. When
     * highlighted, the rows blend from the theme's top to bottom gradient colour; otherwise the
     * fill and border use the background colour.
     */
    private void drawFrame( int x, int y, int w, int h,
            Graphics g, boolean highlight) {
        
        int c1 = 0x00000000 , c2 = 0x00000000;
        
        for (int i = 0; i < h - 1; i++) {
            if (highlight) {
                // vertical gradient between the two theme colours
                c1 = theme.gradientTop;
                c2 = theme.gradientBottom;
                // Each channel, alpha included, is weighted by row: c2 * i + c1 * (h - i), over h.
                // Example: h 20 and row 10 give the midpoint of the two colours. c1 is read from
                // the theme again each row, so the blend always starts from the theme colours.
                c1 = ((((c2 >>> 24) * i + (c1 >>> 24) * (h - i)) / h) << 24 & 0xff000000)
                        | ((((c2 >> 16 & 0xff) * i
                        + (c1 >>> 16 & 0xff) * (h - i)) / h) << 16 & 0x00ff0000)
                        | ((((c2 >> 8 & 0xff) * i + (c1 >>> 8 & 0xff)
                        * (h - i)) / h) << 8 & 0x0000ff00)
                        | ((((c2 & 0xff) * i + (c1 & 0xff) * (h - i)) / h) & 0x000000ff);
            } else {
                c1 = theme.background;
            }
            
            g.setColor( c1 );
            g.fillRect( x + 1 , y + 1 + i, w , 1 );
        }
        // The border lines leave the corner pixels out, and drawOutline then draws a second ring
        // one pixel outside.
        if (highlight) {
            
            g.setColor( theme.frameBorder );
            
            g.drawLine(x + 1 , y, x + w-1, y);
            g.drawLine(x+1, y+h, x + w-1, y+h);
            g.drawLine( x  , y+1 , x , y + h-1 );
            g.drawLine( x + w, y+1 , x + w , y + h-1 );
            
            drawOutline( x ,  y  ,  w ,  h , theme.frameBorder , g);
        } else {
            g.setColor( theme.background );
            
            g.drawLine(x + 1 , y, x + w-1, y);
            
            g.drawLine(x+1, y+h, x + w-1, y+h);
            
            g.drawLine( x  , y+1 , x , y + h-1 );
            g.drawLine( x + w, y+1 , x + w , y + h-1 );
            
            drawOutline( x ,  y  ,  w ,  h , theme.background , g);
        }
    }

    /**
     * Draws lines one pixel outside each edge, leaving the outer corners empty, and sets the four
     * inner corner pixels, which gives rounded corners.
     */
    private static void drawOutline(int x, int y, int w, int h, int colour,
            Graphics g)
    {
        g.setColor(colour);
        
        g.drawLine(x, y - 1, x + w, y - 1);
        g.drawLine(x, y + h + 1, x + w, y + h + 1);
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        
        g.drawLine(x, y, x, y);
        g.drawLine(x + w, y, x + w, y);
        g.drawLine(x, y + h, x, y + h);
        g.drawLine(x + w, y + h, x + w, y + h);
        
    }
    
    /**
     * While pendingScroll is true it takes flag. While it is false, it changes only when onNeeded
     * is true. So (false, true) always clears it, (true, true) always sets it, and (true, false)
     * leaves it unchanged.
     */
    public final void setPendingScroll( boolean flag , boolean onNeeded ){
       if ( pendingScroll ) {
            pendingScroll = flag;
            return;
       } 
       
       if ( onNeeded ) {
           pendingScroll = flag;
       }
       
   }
    
    /**
     * When set, the next paint runs a full layout through setPage before drawing.
     */
    public final void setPendingLayout( boolean layout ){
        pendingLayout = layout;
    }
    
    public final boolean isPendingLayout(){
        return pendingLayout;
    }
    
    /**
     * paint sets this to true after every frame it draws, just before waking threads waiting on
     * Screen.lock.
     */
    public final void setPainted( boolean painted ){
        this.painted = painted;
    }
    
    public final boolean isPainted(){
        return painted;
    }

    /**
     * Handles a press: records the drag start, jumps the scroll when the scrollbar area is hit,
     * and otherwise hit-tests focusables in list order and moves the focus to the first hit.
     * Returns whether a focusable was hit. page must be set, because page.scrollY is read without
     * a check.
     */
    public final boolean handlePointer( int offX , int offY ) {
        
        dragStartY = offY ;
        dragStartOffset = page.scrollY;
        
        found = false;
        
        if ( scrollArea.contains( offX, offY ) ) {
           
            int delta = offY - scrollArea.y;
            // The press position maps linearly onto the scroll range. Example: contentHeight 1000,
            // viewHeight 279, a 280-pixel track and a press 140 pixels down give -360. Values
            // outside the range are ignored.
            short new_z = (short) (0 - (contentHeight - viewHeight ) * delta / ( scrollArea.height ));
            
            if ( new_z >= viewHeight - contentHeight 
                    && new_z  <= 0 
                )
            {
                page.scrollY = new_z;
                Screen.setFullRepaint( true );
            }
          
        } else {
            // Boxes are tested against the pointer using screen y. The x of each box stays in page
            // coordinates, apart from the text lines below.
            if ( hitArea.contains( offX, offY ) ) {
                int size = page.focusables.size();
                if ( size != 0 ) {    
                    unnamed.Rect rect = new unnamed.Rect();
                    
                    for( int i = 0 ; i != size; i++ ){
                        
                        Node n = (Node) page.focusables.elementAt( i );
                        
                        // A fold is hit on its header line across the full view width.
                        if ( n instanceof FoldNode ) {
                            FoldNode fNode = (FoldNode) n;
                            rect.x = fNode.headerRect.left;
                            rect.y = fNode.headerRect.top;
                            rect.width = bounds.right - bounds.left;
                            rect.height = fNode.headerRect.bottom - rect.y;
                        } else {
                            // A link whose first text child wraps onto several lines is tested
                            // line by line with the widths stored by layoutText and the rowHeight
                            // from the last paint.
                            if ( n instanceof AnchorNode ) {
                                if ( ((AnchorNode) n).getChild(0) instanceof TextNode ){
                                    if( ((TextNode) ((AnchorNode) n).getChild(0)).lines.size() > 1 ){
                                        // multi-line text is hit-tested line by line
                                        TextNode t = (TextNode) ((AnchorNode) n).getChild(0);
                                        
                                        if ( t == null || t.lineWidths == null || t.lineWidths.size() == 0 ) {
                                            continue;
                                        }
                                        
                                        int sub_count = t.lineWidths.size();
                                        short _oy = bounds.top;
                                        if ( bounds.top == 0 ) {
                                            _oy = 51;
                                        }

                                        // The first line's box repeats drawNode's placement:
                                        // origin y plus scroll, top (51 when top is 0) and 2
                                        // pixels.
                                        int top_y = ( t.origin.y + (page.scrollY + _oy ) + 2 );

                                        rect.set(  t.origin.x + (page.scrollX +  bounds.left ) ,
                                                top_y - 2 , 
                                                ((Integer) t.lineWidths.elementAt( 0 ) ).intValue() + 1, rowHeight);

                                        if( rect.contains( offX , offY ) ){
                                            found = true;
                                            if( page.focusIndex != i ){
                                                selectIndex(i);
                                            }
                                            break;
                                        }
                                        // Later lines start at the view's left edge, one row
                                        // apart, as drawNode draws them.
                                        for( int k = 1 ; k < sub_count ; k++ ){
                                            top_y += rowHeight;
                                            int lineW = (Integer) t.lineWidths.elementAt(k);
                                            rect.set(bounds.left + 1, top_y - 2, lineW + 1, rowHeight);
                                            if( rect.contains( offX , offY ) ){
                                                found = true;
                                                if( page.focusIndex != i ){
                                                    selectIndex(i);
                                                }
                                                break;
                                            }
                                        }
                                        
                                        continue;
                                    }
                                }
                            }
                            
                            // Other nodes are tested with their laid-out rect.
                            rect.x = n.getRect().left;
                            rect.y = n.getRect().top;
                            rect.width = n.getRect().right - rect.x;
                            rect.height = n.getRect().bottom - rect.y;
                        }
                        // a node at the start of a line also covers the gap up to the next node on that line
                        if (rect.x == 0 && (i + 1 < size)) {
                            Node t = (Node) page.focusables.elementAt(i + 1);
                            if (rect.y == t.getRect().top) {
                                rect.width = t.getRect().left - rect.x;
                            }
                        }

                        // The box's y becomes a screen y, using the same 51-pixel top when
                        // bounds.top is 0.
                        if (bounds.top != 0) {
                            rect.y = bounds.top + rect.y + page.scrollY;
                        } else {
                            rect.y = 51 + rect.y + page.scrollY;
                        }
                        
                        // The first matching box wins; selecting an already focused node changes
                        // nothing.
                        if( rect.contains( offX , offY ) ){
                            found = true;
                            if( page.focusIndex != i ){
                                selectIndex(i);
                            }
                            break;
                        }
                        
                   }
                    
              }
                
            }
        }
        
        return found;
        
    }
    
    /**
     * Handles a pointer drag: on the scrollbar it jumps the same way as handlePointer, and on the
     * content it scrolls by the distance moved since the press. A full repaint is requested only
     * when scrollY actually changes.
     */
    public final void onDrag( int offX , int offY ){
        
        if ( scrollArea.contains( offX, offY ) ) {
            int delta = offY - scrollArea.y;
            short new_z = (short) (0 - (contentHeight - viewHeight ) * delta / ( scrollArea.height ));
            
            if ( new_z >= viewHeight - contentHeight && new_z  <= 0 ){
                page.scrollY = new_z;
                Screen.setFullRepaint( true );
            }
        }else {
            if ( hitArea.contains( offX, offY ) && ( contentHeight > viewHeight ) ) {
                // decide how much to scroll
                int _zoomy = (short) (offY - dragStartY - Math.abs(dragStartOffset));
                // dragStartOffset is zero or negative, so subtracting its absolute value adds it.
                // Example: a start scrollY of -300, a press at 200 and a pointer at 150 give -350,
                // clamped to the scroll range.
                if (_zoomy < viewHeight - contentHeight) {
                    _zoomy = viewHeight - contentHeight;
                } else if (_zoomy > 0) {
                    _zoomy = 0;
                }

                if ( page.scrollY != _zoomy ) {
                    page.scrollY = (short) _zoomy;
                    Screen.setFullRepaint( true );
                }
            }
        }
        
    }
    
    /**
     * Moves the focus to the focusable at index and remembers the old focus for repainting.
     * Setting pendingScroll lets the next paint redraw only the old and new selection.
     * page.focusNode must not be null, and index must be within the focusable list.
     */
    private void selectIndex( int index ){
         synchronized (lock) {
            if ( page != null ){
                focusedNode = page.focusNode;
                page.focusNode.selected = false;
                page.focusIndex = index;
                page.focusNode = (Node) page.focusables.elementAt(index);
                page.focusNode.selected = true;
                pendingScroll = true;
            }
        }
    }
}
