/*
 * Pop-up menu of Tag items drawn as numbered rows (1 to 9, then 0) in a framed box that scrolls
 * when it holds more than visibleRows items. Keys (soft keys, dial digits, game actions) and
 * pointer events move the selection. Choosing an item calls its owner's onCommand with the item's
 * size as the command, and closes the menu unless the item is read-only. A menu of type 1 acts as
 * a submenu: attachSubMenu links it and its parent both ways, and paintAt draws the parent and
 * then each open submenu. Colors, row count and the anyShown flag are static and shared by every
 * menu; setOpen sets anyShown on each change, and the static clearers reset it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuList2 {
  /**
   * Colors are shared by every menu and stay 0 until setColors is called.
   */
  private static int backColor = 0;
  private static int borderColor = 0;
  private static int focusColor = 0;
  private static int markerColor = 0;
  private static int textColor = 0;
  private static int selectedTextColor = 0;
  private static int labelColor = 0;
  /**
   * Type 1 marks a submenu: LEFT closes it, activating its items also closes its parent, and only
   * such a menu can be attached by attachSubMenu.
   */
  private int menuType = 0;

  private Rect bounds = null;
  private Vector items = null;
  /**
   * Index into items of the highlighted row; every open or close through setOpen resets it to 0.
   */
  private int selectedIndex;
  private boolean open = false;
  private MainCanvas2 host;
  private Font font = Fonts.menuFont;
  private int itemHeight;
  private int padding;
  /**
   * Pixels above and below each row's text and inside the frame; a row advances itemHeight plus
   * twice this.
   */
  private int margin = 3;
  /**
   * In a parent this is the attached submenu; in a type-1 submenu it is the parent it was attached
   * to. setOpen(false) sets it to null.
   */
  private MenuList2 childMenu = null;
  /**
   * While true the parent paints the submenu and forwards pointer events inside it.
   */
  private boolean childOpen = false;
  /**
   * Submenu offset from this menu's origin; paintAt may clamp childX so the submenu fits the
   * screen.
   */
  private int childX = 0;
  private int childY = 0;
  /**
   * Reused by paintAt for every row label instead of a new buffer per row.
   */
  private StringBuffer lineBuffer;
  private String lastLabel;
  private String separator;
  /**
   * Shared by all menus: set whenever any menu opens or closes, cleared by the static reset
   * methods.
   */
  private static boolean anyShown = false;
  /**
   * Rows shown at once, shared by all menus; more items than this make a menu scroll.
   */
  private static int visibleRows = 9;
  /**
   * Index of the first painted row; key navigation keeps selectedIndex between scrollOffset and
   * scrollOffset + visibleRows - 1.
   */
  private int scrollOffset;
  /**
   * Row under the last pointer press, or -1.
   */
  private int pressedRow = -1;

  public MenuList2(MainCanvas2 hostCanvas) {
    itemHeight = font.getHeight();
    padding = 10;
    lineBuffer = new StringBuffer();
    separator = ". ";
    bounds = new Rect();
    new Rect();
    new Rect();
    items = new Vector();
    host = hostCanvas;
  }

  public MenuList2(MainCanvas2 hostCanvas, int type) {
    this(hostCanvas);
    menuType = type;
  }

  /**
   * Applies to every menu at once, since the colors are static.
   */
  public static void setColors(int back, int marker, int border, int focus, int text, int selected, int label) {
    backColor = back;
    markerColor = marker;
    borderColor = border;
    focusColor = focus;
    textColor = text;
    selectedTextColor = selected;
    labelColor = label;
  }

  /**
   * Appends at the end and recomputes the size; always returns true.
   */
  public final boolean addItem(Tag tagged) {
    items.addElement(tagged);
    updateSize();
    return true;
  }

  /**
   * Inserts the item at index, like insertItem.
   */
  public final boolean addItem(Tag tagged, int index) {
    return insertItem(tagged, index);
  }

  /**
   * Returns false instead of throwing when index is outside 0 to size, leaving the list unchanged.
   */
  public final boolean insertItem(Tag tagged, int index) {
    try {
      items.insertElementAt(tagged, index);
      updateSize();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public final boolean removeItem(int command) {
    Tag tagged;
    // findItem falls back to the last item, so the command is checked again; an unmatched command
    // changes nothing and returns false.
    if ((tagged = findItem(command)) != null && tagged.size == command) {
      items.removeElement(tagged);
      updateSize();
      return true;
    } else
      return false;
  }

  // Returns the item with the given command, or the last item when none matches.
  private Tag findItem(int command) {
    Tag found = null;
    // On an empty list the loop never runs and the result is null.
    for (int i = 0; i < items.size(); i++) {
      Tag candidate = (Tag) items.elementAt(i);
      found = candidate;
      if (candidate.size == command)
        break;
    }
    return found;
  }

  public final void clearItems() {
    items.removeAllElements();
    updateSize();
  }

  /**
   * Returns true when the key was used. While closed every key is left to the caller; the right
   * soft key or clear closes the menu and counts as used.
   */
  public final boolean handleKey(int key) {
    if (!open)
      return false;
    if (key == PlatformInfo.getRightSoftKey() || key == PlatformInfo.getClearKey())
      setOpen(false);
    else {
      // With no items only the closing keys above do anything.
      if (items.size() == 0)
        return false;
      if (key == PlatformInfo.getLeftSoftKey()) {
        activateItem((Tag) items.elementAt(selectedIndex));
        return true;
      } else if (MainCanvas2.isDialKey(key)) {
        switch (key) {
          case 48: // '0'
          case 49: // '1'
          case 50: // '2'
          case 51: // '3'
          case 52: // '4'
          case 53: // '5'
          case 54: // '6'
          case 55: // '7'
          case 56: // '8'
          case 57: // '9'
            // Maps '1' to index 0 through '9' to index 8, and '0' to index 9 ((48 - 48 - 1 + 10) %
            // 10 = 9), matching the digit painted before each row.
            int target = (key - 48 - 1 + 10) % 10;
            if (items.size() > target && target >= 0) {
              selectedIndex = target;
              // Scrolls just far enough to show the target as the last visible row: with 12 items,
              // scrollOffset 0 and target 9, scrollOffset grows by 10 - 0 - 9 = 1.
              if (target + 1 > scrollOffset + Math.min(items.size(), visibleRows))
                scrollOffset += (target + 1 - scrollOffset) - Math.min(items.size(), visibleRows);
              else if (target < scrollOffset)
                scrollOffset = target;
              activateItem((Tag) items.elementAt(target));
              return true;
            }
            else break;
        }
      } else {
        // In MIDP Canvas numbering the cases below are UP 1, DOWN 6, LEFT 2, RIGHT 5 and FIRE 8.
        int action = host.getGameAction(key);
        if (open) {
          switch (action) {
            // UP from the first row wraps to the last and scrolls to the final page: 12 items give
            // scrollOffset 3.
            case 1: // '\001'
              if (selectedIndex > 0) {
                selectedIndex--;
                if (selectedIndex < scrollOffset)
                  scrollOffset--;
              } else {
                selectedIndex = items.size() - 1;
                scrollOffset = Math.max(0, items.size() - visibleRows);
              }
              return true;

            // DOWN from the last row wraps back to the top of the list.
            case 6: // '\006'
              if (selectedIndex < items.size() - 1) {
                selectedIndex++;
                if (selectedIndex > scrollOffset + visibleRows - 1)
                  scrollOffset++;
              } else {
                selectedIndex = 0;
                scrollOffset = 0;
              }
              return true;

            // LEFT only closes a submenu; in a top menu it falls through as not used.
            case 2: // '\002'
              if (menuType == 1) {
                setOpen(false);
                return true;
              }
              break;

            // RIGHT activates a read-only selected item; otherwise it activates the next read-only
            // item after the selection, searching forward to the end (from the top when the last
            // row is selected), and restores the selection when none is found.
            case 5: // '\005'
              Tag item;
              if ((item = (Tag) items.elementAt(selectedIndex)).isReadOnly()) {
                activateItem(item);
                return true;
              } else {
                int cap = items.size() - 1;
                int original = selectedIndex;
                for (selectedIndex = (selectedIndex + 1) % items.size(); selectedIndex <= cap && !item.isReadOnly(); selectedIndex++)
                  if ((item = (Tag) items.elementAt(selectedIndex)).isReadOnly()) {
                    activateItem(item);
                    return true;
                  }

                selectedIndex = original;
              }
              break;

            case 8: // '\b'
              activateItem((Tag) items.elementAt(selectedIndex));
              return true;
          }
        }
      }
      // Dial digits past the item count and unused game actions end here as not used.
      return false;
    }
    return true;
  }

  /**
   * A non-read-only item closes the menu, and in a submenu its parent too, before its command
   * runs; a read-only item leaves the menu open. Hidden items do nothing.
   */
  private void activateItem(Tag item) {
    if (item.isHidden())
      return;
    if (!item.isReadOnly()) {
      if (menuType == 1)
        childMenu.setOpen(false);
      setOpen(false);
    }
    ActionListener cmd;
    // The item's size field is passed as the command; without an owner nothing more happens.
    if ((cmd = item.owner) != null)
      cmd.onCommand(item.size);
  }

  public final void paint(Graphics g) {
    paintAt(bounds.x, bounds.y, g);
  }

  /**
   * Draws a filled triangle centred on the frame, about 8 px wide, pointing at a spot margin px
   * inside the top or bottom edge: 5 px tall pointing up, 4 px pointing down.
   */
  private void drawArrow(boolean up, Graphics g) {
    g.setColor(selectedTextColor);
    int centerX;
    int leftX = (centerX = bounds.x + bounds.width / 2) - 4;
    int rightX = centerX + 4;
    if (up) {
      int baseY;
      int tipY = (baseY = bounds.y + margin) + 5;
      g.fillTriangle(centerX, baseY, leftX - 1, tipY, rightX, tipY);
    } else {
      int baseY;
      int tipY = (baseY = (bounds.y + bounds.height) - 1 - margin) - 4;
      g.fillTriangle(centerX, baseY, leftX, tipY, rightX, tipY);
    }
  }

  // Paints this menu and then, while a submenu is open, the submenu beside it.
  public final void paintAt(int originX, int originY, Graphics g) {
    int x = originX;
    int y = originY;
    MenuList2 current = this;
    do {
      g.setFont(current.font);
      // Each pass places the menu at the given origin and resizes it, so the position painted
      // replaces any from setPosition.
      current.bounds.x = x;
      current.bounds.y = y;
      current.updateSize();
      int transX = g.getTranslateX();
      int transY = g.getTranslateY();
      // A menu wider than the host is cut at the host's right edge; the cut is redone on each
      // paint because updateSize restores the full width.
      if (current.bounds.width + x > current.host.getBounds().width)
        current.bounds.width = current.host.getBounds().width - x;
      // Row pitch: a 14 px font with margin 3 gives 20 px.
      int rowAdvance = current.itemHeight + (current.margin << 1);
      g.setColor(backColor);
      g.fillRect(current.bounds.x, current.bounds.y, current.bounds.width, current.bounds.height);
      g.setColor(borderColor);
      g.drawRect(current.bounds.x, current.bounds.y, current.bounds.width - 1, current.bounds.height - 1);
      g.setColor(focusColor);
      g.drawRect(current.bounds.x + 1, current.bounds.y + 1, current.bounds.width - 3, current.bounds.height - 3);
      // Only a scrolling menu gets the arrows, and its rows shift 6 px down to clear the top one.
      if (current.items.size() > visibleRows) {
        current.drawArrow(true, g);
        current.drawArrow(false, g);
      }
      // Paints at most visibleRows rows starting at scrollOffset.
      int limit = Math.min(current.scrollOffset + visibleRows, current.items.size());
      for (int i = current.scrollOffset; i < limit; i++) {
        int scrollPad = current.items.size() <= visibleRows ? 0 : 6;
        int rowY = y + current.margin + ((i - current.scrollOffset) * rowAdvance) + scrollPad;
        if (i == current.selectedIndex)
          ShapeDrawer.drawInsetBox(x + 3, rowY, current.bounds.width - 6, rowAdvance, markerColor, markerColor, g);
        Tag item;
        // Hidden items are drawn in the label color and struck through at mid-row.
        if ((item = (Tag) current.items.elementAt(i)).isHidden()) {
          g.setColor(labelColor);
          current.lineBuffer.setLength(0);
          // The prefix is (i + 1) % 10, so the tenth row shows 0.
          StringBuffer line = current.lineBuffer.append((i + 1) % 10).append(current.separator);
          Tag tagged = item;
          current.lastLabel = line.append(item.text).toString();
          Fonts.drawString(current.lastLabel, current.padding + x, rowY + current.margin, 20, g);
          g.drawLine(current.padding + x, rowY + rowAdvance / 2, (current.padding + x) + current.font.stringWidth(current.lastLabel), rowY + rowAdvance / 2);
        } else {
          if (i == current.selectedIndex)
            g.setColor(selectedTextColor);
          else
            g.setColor(textColor);
          current.lineBuffer.setLength(0);
          StringBuffer line = current.lineBuffer.append((i + 1) % 10).append(current.separator);
          Tag tagged = item;
          Fonts.drawString(line.append(item.text).toString(), current.padding + x, rowY + current.margin, 20, g);
        }
        // Read-only items get a small right-pointing mark 5 to 7 px from the right edge: three
        // vertical strokes 1, 3 and 5 px tall.
        if (item.isReadOnly()) {
          g.drawLine((x + current.bounds.width) - 5, rowY + rowAdvance / 2, (x + current.bounds.width) - 5, rowY + rowAdvance / 2);
          g.drawLine((x + current.bounds.width) - 6, (rowY + rowAdvance / 2) - 1, (x + current.bounds.width) - 6, rowY + rowAdvance / 2 + 1);
          g.drawLine((x + current.bounds.width) - 7, (rowY + rowAdvance / 2) - 2, (x + current.bounds.width) - 7, rowY + rowAdvance / 2 + 2);
        }
      }
      // Stops after this menu unless a submenu is attached and open.
      if (!current.childOpen)
        break;
      // Moves the submenu left so it ends 2 px before the host's right edge, but never nearer than
      // 4 px to this menu's left edge; the clamped value is stored in childX.
      if (x + current.childX + current.childMenu.bounds.width > current.host.getBounds().width - 2)
        current.childX = (current.host.getBounds().width - 2 - x - current.childMenu.bounds.width);
      if (current.childX < 4)
        current.childX = 4;
      // The submenu's origin is relative to this menu's, so offsets add up along the chain.
      x += current.childX;
      y += current.childY;
      current = current.childMenu;
    } while (true);
  }

  /**
   * Used by paint(Graphics); paintAt overwrites it with its own origin.
   */
  public final void setPosition(int x, int y) {
    bounds.x = x;
    bounds.y = y;
  }

  /**
   * Returns the field itself, so changes to it move or resize the menu.
   */
  public final Rect getBounds() {
    return bounds;
  }

  public final boolean isOpen() {
    return open;
  }

  /**
   * Opening an empty menu is ignored, and setting the current state again changes nothing. Each
   * real change resets selection and scroll, drops the painted submenu and raises anyShown.
   */
  public final void setOpen(boolean state) {
    if (!state || items.size() != 0)
      if (state != open) {
        selectedIndex = 0;
        scrollOffset = 0;
        anyShown = true;
        childOpen = false;
        if (!state) {
          // A closing submenu tells its parent to stop painting it; the parent's own childMenu
          // stays set but is no longer painted or given pointer events.
          if (menuType == 1)
            childMenu.childOpen = false;
          childMenu = null;
        }
        open = state;
      }
  }

  public final int getItemCount() {
    return items.size();
  }

  public final int getWidth() {
    return bounds.width;
  }

  public final int getHeight() {
    return bounds.height;
  }

  /**
   * Height is the visible rows times the row pitch, plus margin top and bottom, plus 12 px for the
   * arrow strips when scrolling: 12 items at a 20 px pitch give 9 * 20 + 6 + 12 = 198. Width is
   * the widest numbered label plus padding on both sides, at least 20 px.
   */
  private void updateSize() {
    bounds.height = Math.min(items.size(), visibleRows) * (itemHeight + (margin << 1)) + (margin << 1) + (items.size() <= visibleRows ? 0 : 12);
    bounds.width = padding << 1;
    for (int i = 0; i < items.size(); i++) {
      Tag item = (Tag) items.elementAt(i);
      Font f = font;
      // Measures the same ". " prefix that paintAt draws, so measured and painted widths agree.
      StringBuffer label = (new StringBuffer()).append((i + 1) % 10).append(". ");
      Tag tagged = item;
      int width;
      if ((width = f.stringWidth(label.append(item.text).toString()) + (padding << 1)) > bounds.width)
        bounds.width = width;
    }
    if (items.size() > visibleRows) {
      Rect r1 = new Rect(bounds.x, bounds.y, bounds.width, 8);
      Rect r2 = new Rect(bounds.x, (bounds.y + bounds.height) - 8, bounds.width, 8);
    } else {
      Rect rect1 = new Rect();
      Rect rect2 = new Rect();
    }
  }

  /**
   * setOpen and markAnyShown set this shared flag; isDirty and the other static readers below
   * return the same flag.
   */
  public static boolean isAnyShown() {
    return anyShown;
  }

  /**
   * clearDirty and the other static clearers below reset the same flag.
   */
  public static void clearAnyShown() {
    anyShown = false;
  }

  public static void markAnyShown() {
    anyShown = true;
  }

  /**
   * Opens submenu beside the row whose command matches. Only a menu not of type 1 can take a
   * type-1 submenu. The submenu's items must already be added, because its size is used to place
   * it.
   */
  public final void attachSubMenu(MenuList2 submenu, int command) {
    Tag item = findItem(command);
    if (menuType != 1 && submenu.menuType == 1 && item != null) {
      childMenu = submenu;
      submenu.childMenu = this;
      // The submenu overlaps this menu's right edge by 4 px.
      childX = bounds.width - 4;
      // Level with the item's row, but pulled up to end at this menu's bottom: index 5 at a 20 px
      // pitch gives 100, and a 66 px submenu beside a 126 px menu moves to 60.
      childY = items.indexOf(item) * (itemHeight + (margin << 1));
      if (childY + submenu.bounds.height > bounds.height)
        childY = bounds.height - submenu.bounds.height;
      submenu.setOpen(true);
      childOpen = true;
    }
  }

  /**
   * Same as isOpen.
   */
  public final boolean isVisible() {
    return open;
  }

  public final void paint(int x, int y, Graphics g) {
    paintAt(x, y, g);
  }

  /**
   * Same rectangle as getBounds.
   */
  public final Rect getPosition() {
    return bounds;
  }

  /**
   * True while a menu has opened or closed since the screen last painted its body: screens
   * repaint the body under a menu only then.
   */
  public static boolean isDirty() {
    return anyShown;
  }

  public static boolean isFullRepaint() {
    return anyShown;
  }

  public static boolean isAnyOpen() {
    return anyShown;
  }

  public static boolean isOverlay() {
    return anyShown;
  }

  public static boolean isAnimating() {
    return anyShown;
  }

  /**
   * Called by screens after painting the body under the menus.
   */
  public static void clearDirty() {
    anyShown = false;
  }

  public static void clearFullRepaint() {
    anyShown = false;
  }

  public static void resetAll() {
    anyShown = false;
  }

  public static void endPaint() {
    anyShown = false;
  }

  public static void tick() {
    anyShown = false;
  }

  public static void hideAll() {
    anyShown = false;
  }

  private boolean inside(int x, int y) {
    return x >= bounds.x && y >= bounds.y && x < bounds.x + bounds.width && y < bounds.y + bounds.height;
  }

  /**
   * Index of the item row under the point, or -1. Rows start margin px below the top, 6 px lower
   * when the menu scrolls (as painted by paintAt).
   */
  private int rowAt(int x, int y) {
    if (!inside(x, y))
      return -1;
    int rowAdvance = itemHeight + (margin << 1);
    int top = bounds.y + margin + (items.size() <= visibleRows ? 0 : 6);
    if (y < top)
      return -1;
    // Integer division picks the row: with top 103 and pitch 20, y 145 gives row 2.
    int row = (y - top) / rowAdvance;
    int index = scrollOffset + row;
    if (row >= visibleRows || index >= items.size())
      return -1;
    return index;
  }

  /**
   * A press goes to the open submenu when it is inside it. In a scrolling menu a press on the
   * 8 px arrow strip at the top or bottom scrolls by one row; a press on a row selects it.
   */
  public final void pointerPressed(int x, int y) {
    if (!open)
      return;
    if (childOpen && childMenu != null && childMenu.inside(x, y)) {
      childMenu.pointerPressed(x, y);
      return;
    }
    // Cleared before any check, so a press off the rows or on an arrow strip cannot be completed
    // by a release.
    pressedRow = -1;
    if (!inside(x, y))
      return;
    if (items.size() > visibleRows) {
      // The top arrow strip scrolls up one row and pulls the selection back into view if it fell
      // off the bottom.
      if (y < bounds.y + 8) {
        if (scrollOffset > 0) {
          scrollOffset--;
          if (selectedIndex > scrollOffset + visibleRows - 1)
            selectedIndex = scrollOffset + visibleRows - 1;
        }
        return;
      }
      // The bottom strip scrolls down one row, moving the selection down if it fell off the top.
      if (y >= bounds.y + bounds.height - 8) {
        if (scrollOffset + visibleRows < items.size()) {
          scrollOffset++;
          if (selectedIndex < scrollOffset)
            selectedIndex = scrollOffset;
        }
        return;
      }
    }
    int index = rowAt(x, y);
    if (index >= 0) {
      selectedIndex = index;
      pressedRow = index;
    }
  }

  /**
   * Dragging moves the selection to the row under the pointer.
   */
  public final void pointerDragged(int x, int y) {
    if (!open)
      return;
    if (childOpen && childMenu != null && childMenu.inside(x, y)) {
      childMenu.pointerDragged(x, y);
      return;
    }
    int index = rowAt(x, y);
    // Tracking the row dragged to lets a release there choose it.
    if (index >= 0) {
      selectedIndex = index;
      pressedRow = index;
    }
  }

  /**
   * Releasing on the row that was pressed (or dragged to) chooses it, as FIRE does. Releasing
   * outside the menu closes it.
   */
  public final void pointerReleased(int x, int y) {
    if (!open)
      return;
    // A release outside an open submenu closes the submenu before this menu handles it.
    if (childOpen && childMenu != null) {
      if (childMenu.inside(x, y)) {
        childMenu.pointerReleased(x, y);
        return;
      }
      childMenu.setOpen(false);
    }
    if (!inside(x, y)) {
      pressedRow = -1;
      setOpen(false);
      return;
    }
    int index = rowAt(x, y);
    // A release on a row other than the pressed or last dragged-to row chooses nothing.
    if (index >= 0 && index == pressedRow) {
      selectedIndex = index;
      activateItem((Tag) items.elementAt(index));
    }
    pressedRow = -1;
  }
}
