package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scrolling list of a chat's messages (FileItems, oldest first). It keeps at most
 * maxItems entries, dropping the oldest, stacks them gap pixels apart, and scrolls by rowHeight
 * through items taller than the view. While focused, UP/DOWN move the selection, which is
 * framed.
 */
public final class MessageListView {
    private final MainScreen mainScreen;
    private final int maxItems;
    private final int gap;
    private final int rowHeight;
    private final Vector items = new Vector();
    private int x;
    private int y;
    private int width;
    private int height;
    private int selected = -1;
    private int scrollY;
    private boolean scrolledUp;
    private boolean focused;

    public MessageListView(MainScreen mainScreen, int maxItems, int gap, int width, int height, int rowHeight) {
        this.mainScreen = mainScreen;
        this.maxItems = maxItems;
        this.gap = gap;
        this.width = width;
        this.height = height;
        this.rowHeight = rowHeight;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
        clampScroll();
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
        if (focused && this.selected < 0 && this.items.size() > 0) {
            this.selected = this.items.size() - 1;
        }
    }

    public final int size() {
        return this.items.size();
    }

    public final FileItem get(int index) {
        return (FileItem) this.items.elementAt(index);
    }

    public final FileItem getSelected() {
        if (this.selected < 0 || this.selected >= this.items.size()) {
            return null;
        }
        return (FileItem) this.items.elementAt(this.selected);
    }

    public final void clear() {
        this.items.removeAllElements();
        this.selected = -1;
        this.scrollY = 0;
    }

    /** Appends an item; select moves the selection to it. */
    public final void add(FileItem item, boolean select) {
        insert(item, this.items.size(), select);
    }

    /** Inserts an item at index; the oldest item goes when the list is full. */
    public final void insert(FileItem item, int index, boolean select) {
        if (index < 0) {
            index = 0;
        }
        if (index > this.items.size()) {
            index = this.items.size();
        }
        this.scrolledUp = this.scrollY < maxScroll();
        this.items.insertElementAt(item, index);
        if (this.selected >= index) {
            this.selected++;
        }
        if (select) {
            this.selected = index;
        }
        while (this.maxItems > 0 && this.items.size() > this.maxItems) {
            // The end away from the insert point is trimmed, so items just loaded stay.
            if (index == 0 && this.items.size() - 1 != 0) {
                this.items.removeElementAt(this.items.size() - 1);
                if (this.selected >= this.items.size()) {
                    this.selected = this.items.size() - 1;
                }
            } else {
                this.items.removeElementAt(0);
                this.selected--;
            }
        }
        if (this.selected < 0 && this.items.size() > 0) {
            this.selected = 0;
        }
        clampScroll();
    }

    private int itemTop(int index) {
        int top = 0;
        for (int i = 0; i < index; i++) {
            top += ((FileItem) this.items.elementAt(i)).getHeight() + this.gap;
        }
        return top;
    }

    private int totalHeight() {
        int n = this.items.size();
        return n == 0 ? 0 : itemTop(n) - this.gap;
    }

    private int maxScroll() {
        int max = totalHeight() - this.height;
        return max > 0 ? max : 0;
    }

    private void clampScroll() {
        int max = maxScroll();
        if (this.scrollY > max) {
            this.scrollY = max;
        }
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }

    /** Shows the newest item and selects it. */
    public final void scrollToBottom() {
        this.selected = this.items.size() - 1;
        this.scrollY = maxScroll();
    }

    /** True when the view did not reach the newest item before the last insert (the user scrolled up). */
    public final boolean isScrolledUp() {
        return this.scrolledUp;
    }

    /** Screen y of the selected item's top, kept inside the list. */
    public final int getSelectedY() {
        if (this.selected < 0) {
            return this.y;
        }
        int top = this.y + itemTop(this.selected) - this.scrollY;
        return top < this.y ? this.y : top;
    }

    /** UP/DOWN scroll through a tall item, then move the selection; false for DOWN at the end. */
    public final boolean handleKey(int key) {
        int action = this.mainScreen.gameCanvas.getGameAction(key);
        int n = this.items.size();
        if (n == 0) {
            return false;
        }
        if (this.selected < 0 || this.selected >= n) {
            this.selected = n - 1;
        }
        int top = itemTop(this.selected);
        int bottom = top + ((FileItem) this.items.elementAt(this.selected)).getHeight();
        if (action == 1) {
            if (top < this.scrollY) {
                this.scrollY -= this.rowHeight;
                if (this.scrollY < top) {
                    this.scrollY = top;
                }
            } else if (this.selected > 0) {
                this.selected--;
                top = itemTop(this.selected);
                bottom = top + ((FileItem) this.items.elementAt(this.selected)).getHeight();
                if (top < this.scrollY) {
                    int s = bottom - this.height;
                    this.scrollY = s > top ? s : top;
                }
            }
            clampScroll();
            return true;
        }
        if (action == 6) {
            if (bottom > this.scrollY + this.height) {
                this.scrollY += this.rowHeight;
                if (this.scrollY > bottom - this.height) {
                    this.scrollY = bottom - this.height;
                }
            } else if (this.selected < n - 1) {
                this.selected++;
                top = itemTop(this.selected);
                bottom = top + ((FileItem) this.items.elementAt(this.selected)).getHeight();
                if (bottom > this.scrollY + this.height) {
                    int s = bottom - this.height;
                    this.scrollY = s < top ? s : top;
                }
            } else {
                return false;
            }
            clampScroll();
            return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(this.x, this.y, this.width, this.height);
        int itemY = this.y - this.scrollY;
        int n = this.items.size();
        for (int i = 0; i < n; i++) {
            FileItem item = (FileItem) this.items.elementAt(i);
            int h = item.getHeight();
            if (itemY + h >= this.y && itemY < this.y + this.height) {
                boolean isSelected = this.focused && i == this.selected;
                if (isSelected) {
                    g.setColor(MainScreen.colors.selectionFill);
                    g.fillRect(this.x + 2, itemY - 1, this.width - 4 - MainScreen.scrollbarWidth, h + 2);
                    g.setColor(MainScreen.colors.selectionBorder);
                    g.drawRect(this.x + 2, itemY - 1, this.width - 5 - MainScreen.scrollbarWidth, h + 1);
                }
                item.paintLines(this.x + 6, itemY, 0, item.lineCount - 1, isSelected, g);
            }
            itemY += h + this.gap;
        }
        g.setClip(cx, cy, cw, ch);
        int total = totalHeight();
        if (total > this.height) {
            int steps = (total - this.height) / this.rowHeight + 1;
            this.mainScreen.drawScrollBar(this.scrollY / this.rowHeight, steps + 1, this.x + this.width - MainScreen.scrollbarWidth, this.y, this.height, g);
        }
    }
}
