/*
 * A scrollable pick list of server names, drawn just below the parent's second area, with at most
 * three rows visible at a time. layout takes the list and the current index from ChatPostScreen
 * and places the box. handleKey moves the selection and can commit it back. paint draws the
 * visible rows and scrolls the selected label when it is too wide. firstVisible and selected form
 * the visible window, and all three methods keep it consistent: selected must stay inside
 * firstVisible to firstVisible + visibleCount - 1.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ListView
{
  Font font;
  int padding;
  private int fontHeight;
  /**
   * Font height plus padding on both sides; with the default padding of 2 a 16px font gives 20px
   * rows.
   */
  int rowHeight;
  Rect area;
  int itemCount;
  int visibleCount;
  /**
   * Index of the top visible row; layout only moves it when the selection falls outside the
   * window, so the scroll position survives a relayout.
   */
  int firstVisible;
  int selected;
  /**
   * The label last drawn for the selected row, cached so its width is measured once and the
   * marquee offset restarts only when the selected label changes.
   */
  String scrollText;
  int scrollTextWidth;
  /**
   * Marquee position in pixels; it only decreases, by 3 per paint of a too-wide selected row.
   */
  int scrollOffset;

  final ChatPostScreen parentObj;

  ListView(ChatPostScreen parent)
  {
    this.parentObj = parent;

    this.font = Fonts.normal;
    this.padding = 2;
    this.fontHeight = this.font.getHeight();
    this.rowHeight = (this.fontHeight + (this.padding << 1));

    this.area = new Rect();
    this.itemCount = 0;
    this.visibleCount = 0;
    this.firstVisible = 0;
    this.selected = 0;

    this.scrollText = "";
    this.scrollTextWidth = 0;
    this.scrollOffset = 0;
  }

  /**
   * Rebuilds counts and geometry from the parent's current server list. With no list, every count
   * and index is zero and the box is only 2 * padding high.
   */
  public final void layout() {
    if (ChatPostScreen.getServerList(this.parentObj) == null) {
      this.itemCount = 0;
      this.visibleCount = 0;
      this.firstVisible = 0;
      this.selected = 0;
    }
    else {
      this.itemCount = ChatPostScreen.getServerList(this.parentObj).length;
      this.visibleCount = Math.min(this.itemCount, 3);
      this.selected = ChatPostScreen.getServerIndex(this.parentObj);

      // Example: 5 items, 3 visible, selected 4, firstVisible 0. Since 4 > 2, firstVisible becomes
      // min(4, 5 - 3) = 2 and rows 2 to 4 show, keeping the last page full.
      if ((this.selected < this.firstVisible) || (this.selected > this.firstVisible + this.visibleCount - 1))
        this.firstVisible = Math.min(this.selected, this.itemCount - this.visibleCount);
    }
    this.area.x = ChatPostScreen.getAreas(this.parentObj)[1].x;
    this.area.y = (ChatPostScreen.getAreas(this.parentObj)[1].y + ChatPostScreen.getAreas(this.parentObj)[1].height + 1);
    this.area.width = ChatPostScreen.getAreas(this.parentObj)[1].width;

    // Padding above and below plus one rowHeight per visible row; the box opens 1px below area 1
    // and matches its x and width.
    this.area.height = (2 * this.padding + this.visibleCount * this.rowHeight);
  }

  /**
   * Key 1 moves the selection up and key 6 moves it down, each clamped to the list and scrolling
   * the window by one row. Key 8 commits, and other keys are ignored.
   */
  public final void handleKey(int key) {
    switch (key) {
    case 1:
      if (this.selected > 0) {
        this.selected -= 1;
        if (this.selected < this.firstVisible)
          this.firstVisible -= 1;
      }
      break;
    // The selection is written back as the server index and passed to the draft. Editing is
    // cleared even when there is no list to commit.
    case 8:
      if ((ChatPostScreen.getServerList(this.parentObj) != null) && (this.selected < ChatPostScreen.getServerList(this.parentObj).length)) {
        ChatPostScreen.setServerIndex(this.parentObj, this.selected);
        this.parentObj.draft.select(ChatPostScreen.getServerList(this.parentObj)[ChatPostScreen.getServerIndex(this.parentObj)]);
      }
      ChatPostScreen.clearEditing(this.parentObj, false);
      break;
    case 6:
      if (this.selected < this.itemCount - 1) {
        this.selected += 1;
        if (this.selected > this.firstVisible + this.visibleCount - 1)
          this.firstVisible += 1;
      }
      break;
    }
  }

  public final void paint(Graphics graphics) {
    graphics.setColor(MainScreen.colors.selectionFill);
    graphics.fillRect(this.area.x, this.area.y, this.area.width, this.area.height);

    graphics.setColor(MainScreen.colors.selectionBorder);
    graphics.drawRect(this.area.x, this.area.y, this.area.width - 1, this.area.height - 1);

    graphics.setColor(MainScreen.colors.text);
    graphics.setFont(this.font);

    Rect savedClip = ImageUtil.saveClip(graphics);
    // Walks every index but draws only the window. Each drawn row sets its own clip, and the saved
    // clip is put back after it.
    for (int i = 0; i < this.itemCount; i++)
      if ((i >= this.firstVisible) && (i - this.firstVisible < this.visibleCount))
      {
        if ((ChatPostScreen.getServerList(this.parentObj) != null) && (i < ChatPostScreen.getServerList(this.parentObj).length))
        {
          int clipX = i - this.firstVisible;
          // The label prefix is the zero-based index, so the first server shows as "0. ".
          String str = new StringBuffer().append(i).append(". ").append(ChatPostScreen.getServerList(this.parentObj)[i]).toString();
          int x = this.area.x + (this.padding << 1);
          // Text width leaves 2 * padding on each side and 6px more; the highlight spans this
          // width plus 2 * padding.
          int width = this.area.width - (this.padding << 2) - 6;
          int height = this.rowHeight;
          // Row top: box top, plus the row's place in the window times rowHeight, plus padding.
          // The text sits a further padding lower.
          int clipY = this.area.y + clipX * this.rowHeight + this.padding;
          int y = clipY + this.padding;
          if (i == this.selected)
          {
            graphics.setColor(MainScreen.colors.highlightFill);
            graphics.fillRect(this.area.x + this.padding, clipY, width + 2 * this.padding, height);
            graphics.setClip(x, clipY, width, height);
            graphics.setColor(MainScreen.colors.highlightText);

            if (!str.equals(this.scrollText)) {
              this.scrollText = str;
              this.scrollTextWidth = this.font.stringWidth(this.scrollText);
              this.scrollOffset = 0;
            }

            if (this.scrollTextWidth <= width)
            {
              Fonts.drawString(str, x, y, 20, graphics);
            }
            else {
              // Too wide for the row: scroll it as a marquee, drawn twice with a 50px gap
              int scrollX = -(-this.scrollOffset % (this.scrollTextWidth + 50));

              // scrollOffset only decreases, so scrollX cycles from 0 down to -(period - 1), where
              // period is text width + 50. With width 200 and offset -260, scrollX is -(260 % 250)
              // = -10 and the second copy starts at x + 240, filling the gap as the first scrolls out.
              Fonts.drawString(this.scrollText, x + scrollX, y, 20, graphics);

              Fonts.drawString(this.scrollText, x + scrollX + this.scrollTextWidth + 50, y, 20, graphics);

              // The offset goes back to 0 while it is still 100 above Integer.MIN_VALUE, so
              // subtracting 3 can never wrap it to a large positive value.
              if (this.scrollOffset < -2147483548) {
                this.scrollOffset = 0;
              }
              this.scrollOffset -= 3;
            }
          }
          else {
            graphics.setClip(x, clipY, width, height);
            graphics.setColor(MainScreen.colors.text);
            Fonts.drawString(str, x, y, 20, graphics);
          }
        }
        ImageUtil.setClip(savedClip, graphics);
      }
    // The scroll bar is sized from the selection, total and visible counts, and sits barWidth in
    // from the box's right edge.
    this.parentObj.theme.drawScrollBar(this.selected, this.itemCount, this.visibleCount, this.area.x + this.area.width - MainScreen.barWidth, this.area.y, this.area.height, graphics);

    // paint ends with Fonts.small set on the graphics.
    graphics.setFont(Fonts.small);
  }
}
