/*
 * Runs a local search over friends and groups. restartSearch clears the field, shows the scroll
 * label and starts an IndexBuilder, while loadEntries puts friends and then groups into entries
 * and builds three lowercase search keys for each one. Typing digits or the clear key runs
 * filterEntries, which fills matches with indices into entries, putting start-of-key hits first.
 * paint draws the header, the search footer and the visible slice of matches, and onKeyEvent moves
 * the cursor, edits the field or opens a chat with the entry under the cursor. The matches vector
 * is also the monitor guarding searchRunning, so paint skips the list while a filter rebuilds it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FriendSearchScreen extends Screen implements ActivateListener {
   private MainScreen parent;
   private TextInputField searchField;
   /**
    * Kept in step with searchKeys, so each Integer in matches indexes both arrays.
    */
   private ChatEntry[] entries = null;
   private String[][] searchKeys = null;
   /**
    * Integer indices of matching entries in display order; also the lock for searchRunning.
    */
   private Vector matches = null;
   private Rect listBounds = null;
   private int maxKeyLength = 0;
   /**
    * Index of the first match drawn; the arrow keys keep cursor between scrollOffset and
    * scrollOffset + visibleRows - 1.
    */
   private int scrollOffset = 0;
   /**
    * -1 after restartSearch means no row is selected; filterEntries sets it to 0.
    */
   private int cursor = 0;
   private int visibleRows = 0;
   /**
    * Font height plus 4, so the text drawn at rowY + 2 has 2 pixels above it.
    */
   private final int lineHeight;
   private String groupColumnTitle;
   private String nameColumnTitle;
   private int indent;
   /**
    * Room reserved right of the search field for the input mode label, set once from the width of
    * "ABC" plus 2.
    */
   private static int modeIndicatorWidth;
   private Rect panelBounds;
   private int footerHeight;
   /**
    * Counts the hints clearSearch has shown; it stops after three.
    */
   private int hintCount;
   /**
    * True while filterEntries rebuilds matches; read and written under the matches lock.
    */
   private boolean searchRunning;

   /**
    * Registers this screen as the text field listener and lays out the areas once through
    * onBoundsChanged, which needs searchField and listBounds to exist first.
    */
   public FriendSearchScreen(MainScreen app) {
      super(app.gameCanvas);
      this.indent = 6;
      this.searchRunning = false;
      this.hintCount = 0;
      this.footerHeight = 35;
      this.lineHeight = Fonts.font.getHeight() + 4;
      this.groupColumnTitle = "\u597d\u53cb/\u7fa4\u53f7\u7801";
      this.nameColumnTitle = "\u6635\u79f0/\u5907\u6ce8";
      this.parent = app;
      this.searchField = new TextInputField(app.gameCanvas, "", 16, TextInputField.MODE_TEXT, this);
      TextInputField.setListener(this);
      this.matches = new Vector();
      this.listBounds = new Rect();
      this.onBoundsChanged();
   }

   public final void onBoundsChanged() {
      // Places the field 6 pixels above the footer strip, which sits on top of
      // MainScreen.panelHeight; paint later moves it right of the search icon.
      this.searchField.setPosition(19, super.bounds.height - MainScreen.panelHeight - this.searchField.getBounds().height - 6, 183);
      this.searchField.setActive(true);
      // The list starts below the 24-pixel title and the 24-pixel column header, and at the bottom
      // loses another 24 plus the 35-pixel footer. A 320-pixel height leaves 213 pixels, and with
      // a 16-pixel font (lineHeight 20) integer division gives visibleRows 10.
      this.listBounds.set(0, 48, super.bounds.width, super.bounds.height - 48 - 24 - this.footerHeight);
      this.visibleRows = this.listBounds.height / this.lineHeight;
      // Footer strip holding the search field, directly above the bottom panel.
      this.panelBounds = new Rect(super.bounds.x, super.bounds.height - MainScreen.panelHeight - this.footerHeight, super.bounds.width, this.footerHeight);
   }

   /**
    * Resets the query and selection, shows this screen, then shows the scroll label and starts an
    * IndexBuilder with this screen.
    */
   public final void restartSearch() {
      this.matches.removeAllElements();
      this.searchField.setText("");
      this.searchField.setActive(true);
      this.cursor = -1;
      this.scrollOffset = 0;
      super.host.showScreen(this, true);
      Vector lock = this.matches;
      // The label and the builder start run under the matches lock, the same monitor paint takes
      // before it draws the list.
      synchronized (lock) {
         this.parent.scrollLabel.show("\u521b\u5efa\u7d22\u5f15", "", "", 0, this);
         new IndexBuilder(this).start();
      }
   }

   /**
    * Repaints only the scroll label, when it is shown, above the bottom panel.
    */
   public final void paintContent(Graphics g) {
      ScrollLabel scrollLabel = this.parent.scrollLabel;
      if (scrollLabel.visible) {
         this.parent.scrollLabel.paint(super.bounds.height - MainScreen.panelHeight, g);
      }
   }

   public final void paint(Graphics g) {
      g.setColor(MainScreen.colors.background);
      g.fillRect(0, 0, super.bounds.width, super.bounds.height);
      this.parent.drawTitleBar(TextResources.get(648), MainScreen.titleHeight, g);
      g.setColor(MainScreen.colors.headerFill);
      // Column header band from y 24 to 48, split at mid-width by a dark and a light line and
      // underlined by lines at y 46 and 47.
      g.fillRect(0, 24, super.bounds.width, 24);
      g.setColor(MainScreen.colors.dividerDark);
      g.drawLine(super.bounds.width / 2 - 1, 27, super.bounds.width / 2 - 1, 44);
      g.drawLine(0, 46, super.bounds.width, 46);
      g.setColor(MainScreen.colors.dividerLight);
      g.drawLine(super.bounds.width / 2, 27, super.bounds.width / 2, 44);
      g.drawLine(0, 47, super.bounds.width, 47);
      g.setColor(MainScreen.colors.text);
      // Centres the column titles vertically in the 24-pixel band (a 16-pixel font gives 4).
      // Anchor 17 is TOP|HCENTER, so each title is centred in its half at a quarter and three
      // quarters of the width.
      int textOffset = (24 - g.getFont().getHeight()) / 2;
      Fonts.drawString(this.groupColumnTitle, super.bounds.width / 4, textOffset + 24, 17, g);
      Fonts.drawString(this.nameColumnTitle, super.bounds.width * 3 / 4, textOffset + 24, 17, g);
      ScrollLabel scrollLabel = this.parent.scrollLabel;
      // While the scroll label is up, only it and its info bar are drawn, and the footer, field
      // and list are skipped.
      if (scrollLabel.visible) {
         this.parent.scrollLabel.paint(super.bounds.height - MainScreen.panelHeight, g);
         this.parent.drawInfoBar(false, this.parent.scrollLabel.getPrimaryText(), this.parent.scrollLabel.getSecondaryText(), g);
         return;
      }

      ShapeDrawer.drawGradientRect(this.panelBounds, MainScreen.colors.panelGradientStart, MainScreen.colors.panelGradientEnd, 1, false, g);
      // The icon is centred (anchor 3 is HCENTER|VCENTER) with its left edge 5 pixels in and
      // vertically on the field.
      int width = ResourceLoader.load("/browser_search.png").getWidth();
      g.drawImage(ResourceLoader.load("/browser_search.png"), 5 + width / 2, this.searchField.getBounds().y + this.searchField.getBounds().height / 2, 3);
      g.setFont(Fonts.font);
      // The field starts 5 pixels right of the icon, and its width leaves modeIndicatorWidth plus
      // 10 pixels for the mode label. With a 240-pixel width, a 16-pixel icon and
      // modeIndicatorWidth 22, x is 26 and the width is 240 - 16 - 10 - 22 - 2 - 8 = 182.
      this.searchField.setPosition(width + 10, super.bounds.height - MainScreen.panelHeight - this.searchField.getBounds().height - 6, super.bounds.width - width - 10 - modeIndicatorWidth - 2 - 8);
      this.searchField.paint(true, g);
      g.setColor(MainScreen.colors.hintColor);
      String modeLabel = "";
      int mode;
      // Mode 0 is shown as numeric; any other mode besides the two letter modes leaves the label
      // empty.
      if ((mode = this.searchField.getMode()) == 0) {
         modeLabel = "123";
      } else if (mode == TextInputField.MODE_LOWER) {
         modeLabel = "abc";
      } else if (mode == TextInputField.MODE_UPPER) {
         modeLabel = "ABC";
      }

      // Centres the label in the reserved space just right of the field.
      Fonts.drawString(modeLabel, this.searchField.getBounds().x + this.searchField.getBounds().width + modeIndicatorWidth / 2 + 5, this.searchField.getBounds().y + 2, 17, g);
      // Holding the matches lock means the list is not drawn while filterEntries has searchRunning
      // set.
      synchronized (this.matches) {
         if (!this.searchRunning) {
            Rect area = this.listBounds;
            int matchCount;
            if ((matchCount = this.matches.size()) != 0) {
               int rowX = area.x;
               int rowY = area.y;
               boolean showScroll = matchCount > this.visibleRows;
               // endIndex is the smaller of matchCount and scrollOffset + visibleRows; 25 matches,
               // offset 20 and 10 rows give 25, so five rows are drawn.
               int endIndex = matchCount <= this.scrollOffset + this.visibleRows ? matchCount : this.scrollOffset + this.visibleRows;

               for (int index = this.scrollOffset; index < endIndex; ++index) {
                  ChatEntry entry = this.entries[((Integer) this.matches.elementAt(index)).intValue()];
                  boolean selected = index == this.cursor;
                  if (selected) {
                     // The selection bar stops short of the scroll bar column on the right.
                     MainScreen.drawSelection(rowX, rowY, super.bounds.width - MainScreen.barWidth, this.lineHeight, g);
                  }

                  int iconX = rowX + this.indent;
                  // In the list theme, unselected rows get the contact head. The selected row, and
                  // every row in other themes, gets the badge or group head instead.
                  if (!selected && this.parent.getTheme() == ColorPalette.THEME_LIST) {
                     IconDrawer.drawContactHead(entry, iconX, rowY + 2, 20, g);
                  } else if (entry instanceof CacheRecord) {
                     CacheRecord friend;
                     // Records of type 9 draw a fixed region of uinlevel.png instead of a badge.
                     if ((friend = (CacheRecord) entry).getType() == 9) {
                        Image image;
                        ImageUtil.drawRegion(image = ResourceLoader.load("/uinlevel.png"), iconX, rowY + 2, 24, 0, 12, 12, 3, g);
                     } else {
                        IconDrawer.drawHeadBadge(friend.getBadgeId(), friend.getLevel(), friend.isValid(), iconX, rowY + 2, 20, g);
                     }
                  } else if (entry instanceof RecentItem) {
                     RecentItem group;
                     MainScreen.drawHead(group = (RecentItem) entry, true, iconX, rowY + 2, 20, g);
                  }

                  if (entry instanceof CacheRecord) {
                     CacheRecord friend;
                     short level;
                     // For levels other than 10 and 30, level 0 uses the selectedText pair and the
                     // rest use the normal pair. Levels 10 and 30 check hasDuration first, then
                     // flag bit 4, then fall back to the normal pair. Each pair's first colour is
                     // used when the row is selected.
                     if ((level = (friend = (CacheRecord) entry).getLevel()) != 10 && level != 30) {
                        if (level == 0) {
                           if (selected) {
                              g.setColor(MainScreen.colors.selectedTextHi);
                           } else {
                              g.setColor(MainScreen.colors.selectedText);
                           }
                        } else if (selected) {
                           g.setColor(MainScreen.colors.accentText);
                        } else {
                           g.setColor(MainScreen.colors.text);
                        }
                     } else if (friend.hasDuration()) {
                        if (selected) {
                           g.setColor(MainScreen.colors.selectedTextHi);
                        } else {
                           g.setColor(MainScreen.colors.selectedText);
                        }
                     } else if ((friend.flags & 4L) != 0L) {
                        if (selected) {
                           g.setColor(MainScreen.colors.flag);
                        } else {
                           g.setColor(MainScreen.colors.flagDim);
                        }
                     } else if (selected) {
                        g.setColor(MainScreen.colors.accentText);
                     } else {
                        g.setColor(MainScreen.colors.text);
                     }
                  } else if (entry instanceof RecentItem) {
                     RecentItem group;
                     // Groups of type 0 use the flag colours.
                     if ((group = (RecentItem) entry).getGroupType() == 0) {
                        if (selected) {
                           g.setColor(MainScreen.colors.flag);
                        } else {
                           g.setColor(MainScreen.colors.flagDim);
                        }
                     } else if (selected) {
                        g.setColor(MainScreen.colors.accentText);
                     } else {
                        g.setColor(MainScreen.colors.text);
                     }
                  }

                  // Number column: a group's key or a contact's uin, left-aligned (anchor 20 is
                  // TOP|LEFT) at indent * 2 + 16 = 28 pixels.
                  g.drawString(new StringBuffer().append("").append(entry instanceof RecentItem ? ((RecentItem) entry).getKey() : entry.getUin()).toString(), (this.indent << 1) + 16, rowY + 2, 20);
                  String name;
                  // Names longer than 8 characters are cut to their first 8 for the right column,
                  // which is centred at three quarters of the width.
                  if ((name = entry.getName()).length() > 8) {
                     name = name.substring(0, 8);
                  }

                  Fonts.drawString(name, 3 * super.bounds.width / 4, rowY + 2, 17, g);
                  rowY += this.lineHeight;
               }

               // The scroll bar appears only when matches outnumber the visible rows; a cursor of
               // -1 is passed as 0.
               if (showScroll) {
                  this.parent.drawScrollBar(this.cursor == -1 ? 0 : this.cursor, matchCount, super.bounds.width - MainScreen.barWidth, area.y, area.height, g);
               }
            }
         }
      }

      // The right soft key label follows the field: one string while it holds text, another when
      // empty, matching onKeyEvent, where non-empty text is cleared and an empty field leaves
      // through clearSearch.
      this.parent.drawInfoBar(false, this.matches.size() > 0 ? "\u53d1\u8d77\u4f1a\u8bdd" : "", this.searchField.getText().length() > 0 ? "\u6e05\u9664" : "\u8fd4\u56de", g);
   }

   public final void onKeyReleased(int keyCode) {
   }

   /**
    * The "building index" label has no soft keys, so its key callbacks have nothing to do.
    */
   public final void onFire(Object source) {
   }

   public final void onLeftSoftKey(Object source) {
   }

   public final void onRightSoftKey(Object source) {
   }

   public final void onKeyEvent(int key) {
      ScrollLabel scrollLabel = this.parent.scrollLabel;
      // All keys are ignored while the scroll label is shown.
      if (scrollLabel.visible) {
         return;
      }

      // Checked in order: left soft key, right soft key, up, down, fire, then text input to the
      // field.
      int gameAction = host.getGameAction(key);
      if (key == PlatformInfo.getLeftSoftKey()) {
         if (this.matches.size() > 0) {
            // cursor must index matches here; the entry is read out before clearSearch nulls
            // entries.
            ChatEntry userInfo = this.entries[((Integer)this.matches.elementAt(this.cursor)).intValue()];
            // The row of the entry is selected in its list: groups in the group tab, the rest in
            // the contact tab.
            AppContext2 list = userInfo instanceof RecentItem ? this.parent.rightTab : this.parent.leftTab;
            // If the entry is not found in its tab, no row is selected and the chat still opens.
            MenuItem menuItem = list == null ? null : list.findNode(userInfo, true);
            if (menuItem != null) {
               list.selectEntry(menuItem);
            }

            this.clearSearch();
            this.parent.openChat(userInfo);
            return;
         }
      } else {
         if (key == PlatformInfo.getRightSoftKey()) {
            // With text in the field, the right soft key only edits: while editing it passes the
            // clear key on, then empties matches if no text is left or filters again otherwise.
            // With an empty field it leaves through clearSearch.
            if (this.searchField.getText() != null && this.searchField.getText().length() > 0) {
               if (this.searchField.isEditing()) {
                  this.searchField.handleKey(PlatformInfo.getClearKey());
                  String text;
                  if ((text = this.searchField.getText()) == null || text.length() == 0) {
                     this.matches.removeAllElements();
                     return;
                  }

                  this.filterEntries();
               }

               return;
            }

            this.clearSearch();
            return;
         }

         // Up, except key code 50 (KEY_NUM2), so pressing 2 types a digit instead of moving the
         // cursor.
         if (gameAction == 1 && key != 50) {
            // Moves up one row, scrolling by one when the cursor passes the top of the view; stops
            // at row 0.
            if (this.matches.size() > 0 && this.cursor > 0) {
               --this.cursor;
               if (this.cursor < this.scrollOffset) {
                  --this.scrollOffset;
               }
            }

            return;
         }

         // Down, except key code 56 (KEY_NUM8), for the same reason.
         if (gameAction == 6 && key != 56) {
            int matchCount;
            if ((matchCount = this.matches.size()) > 0) {
               // The cursor stops at the last match, and the view scrolls when the cursor passes
               // the last visible row: with offset 0 and 10 rows, moving to row 10 makes the
               // offset 1.
               if (this.cursor < matchCount - 1) {
                  ++this.cursor;
               }

               if (this.cursor > this.scrollOffset + this.visibleRows - 1) {
                  ++this.scrollOffset;
               }
            }

            return;
         }

         // Fire acts as the left soft key.
         if (gameAction == 8) {
            this.onKeyEvent(PlatformInfo.getLeftSoftKey());
            return;
         }

         if (this.searchField.isEditing()) {
            this.searchField.handleKey(key);
            // Filtering runs only for digits (codes 48 to 57) and the clear key, in numeric mode
            // and in both letter modes; other keys only edit the field.
            if (this.searchField.getMode() == 0) {
               if (key >= 48 && key <= 57 || key == PlatformInfo.getClearKey()) {
                  this.filterEntries();
               }
            } else if ((this.searchField.getMode() == TextInputField.MODE_LOWER || this.searchField.getMode() == TextInputField.MODE_UPPER) && (key >= 48 && key <= 57 || key == PlatformInfo.getClearKey())) {
               this.filterEntries();
            }

            this.searchField.setActive(true);
            return;
         }
      }

   }

   /**
    * Drops entries and searchKeys, after which filterEntries returns at once until they are
    * rebuilt, then resets the field, shows a hint and asks the canvas to reset its search state.
    */
   private void clearSearch() {
      this.entries = null;
      this.searchKeys = null;
      this.matches.removeAllElements();
      System.gc();
      this.searchField.setText("");
      this.searchField.handleKey(8);
      this.searchField.setActive(false);
      // hintCount is 0, 1 or 2 before the message, so it shows at most three times.
      if (this.hintCount < 3) {
         ++this.hintCount;
         this.parent.showMessage("\u63092\u952e\u641c\u7d22\u672c\u5730\u597d\u53cb", 3000L);
      }

      this.parent.gameCanvas.resetSearchState();
   }

   /**
    * Rebuilds matches from the lowercased field text against searchKeys, and does nothing while no
    * index exists.
    */
   private void filterEntries() {
      if (this.searchKeys == null) {
         return;
      }

      // Set under the matches lock so paint skips the list while matches is emptied and refilled
      // outside the lock.
      synchronized (this.matches) {
         this.searchRunning = true;
      }

      this.matches.removeAllElements();
      // The first match is selected and the view returns to the top.
      this.cursor = 0;
      this.scrollOffset = 0;
      String query;
      if ((query = this.searchField.getText().toLowerCase()) != null && query.length() != 0) {
         int entryCount = this.searchKeys.length;
         int queryLength = query.length();

         // Entries are scanned from last to first, with front hits inserted at 0 and others
         // appended, so front hits end in ascending index order and the rest in descending order.
         // With front hits 1 and 3 and other hits 0 and 2, the list becomes 1, 3, 2, 0.
         for(int index = entryCount - 1; index >= 0; --index) {
            int initialsPos = -1;
            int pinyinPos = -1;
            int keyPos = -1;
            int numberPos = -1;
            // Entries matching at the very start of a key are placed first.
            if (queryLength == 1) {
               if (this.searchKeys[index][0] != null && this.searchKeys[index][0].length() != 0) {
                  // Matches when the initials contain the character anywhere, or the spelling, key
                  // or number starts with it. The || stops at the first hit, so later positions
                  // stay -1, and the entry goes to the front only if a recorded position is 0.
                  if ((initialsPos = this.searchKeys[index][1].indexOf(query)) >= 0 || (pinyinPos = this.searchKeys[index][2].indexOf(query)) == 0 || (keyPos = this.searchKeys[index][0].indexOf(query)) == 0 || (numberPos = String.valueOf(this.entries[index] instanceof RecentItem ? ((RecentItem)this.entries[index]).getKey() : this.entries[index].getUin()).indexOf(query)) == 0) {
                     if (initialsPos != 0 && pinyinPos != 0 && keyPos != 0 && numberPos != 0) {
                        this.matches.addElement(new Integer(index));
                     } else {
                        this.matches.insertElementAt(new Integer(index), 0);
                     }
                  }
               }
            } else if (this.searchKeys[index][0] != null && this.searchKeys[index][0].length() != 0 && (queryLength <= this.maxKeyLength && ((initialsPos = this.searchKeys[index][1].indexOf(query)) >= 0 || (pinyinPos = this.searchKeys[index][2].indexOf(query)) >= 0 || (keyPos = this.searchKeys[index][0].indexOf(query)) >= 0) || (numberPos = String.valueOf(this.entries[index] instanceof RecentItem ? ((RecentItem)this.entries[index]).getKey() : this.entries[index].getUin()).indexOf(query)) >= 0)) {
               // A spelling hit without an initials hit is kept only if the initials contain the
               // query's first letter. For query zh, initials zs and spelling zhangsan, zh is not
               // in zs but z is, so the hit at 0 goes to the front.
               if (pinyinPos >= 0 && initialsPos == -1) {
                  if (this.searchKeys[index][1].indexOf(query.charAt(0)) >= 0) {
                     if (pinyinPos == 0) {
                        this.matches.insertElementAt(new Integer(index), 0);
                     } else {
                        this.matches.addElement(new Integer(index));
                     }
                  }
               } else if (keyPos >= 0 && pinyinPos == -1 && initialsPos == -1) {
                  if (keyPos == 0) {
                     this.matches.insertElementAt(new Integer(index), 0);
                  } else {
                     this.matches.addElement(new Integer(index));
                  }
               } else if (initialsPos != 0 && pinyinPos != 0 && keyPos != 0 && numberPos != 0) {
                  this.matches.addElement(new Integer(index));
               } else {
                  this.matches.insertElementAt(new Integer(index), 0);
               }
            }
         }

         synchronized (this.matches) {
            // Lets paint draw the list again.
            this.searchRunning = false;
         }
         return;
      }
   }

   public final boolean isAnimating() {
      // Reports motion while the field is being edited.
      return this.searchField != null ? this.searchField.isEditing() : false;
   }

   public final void paintBorder(Graphics g) {
      ScrollLabel scrollLabel;
      // Draws the field on top while editing, unless the scroll label is shown, and restores the
      // caller's font afterwards.
      if (this.searchField != null && this.searchField.isEditing() && !(scrollLabel = this.parent.scrollLabel).visible) {
         Font origFont = g.getFont();
         g.setFont(Fonts.font);
         this.searchField.paint(true, g);
         g.setFont(origFont);
      }

   }

   public final void close() {
      // Runs the filter again on the current field text.
      this.filterEntries();
   }

   static {
      modeIndicatorWidth = Fonts.font.stringWidth("ABC") + 2;
   }

   /**
    * Friends fill entries from 0 to friendCount - 1 and groups follow, then searchKeys gets three
    * lowercase keys at the same indices. With no friends and no groups it only resets the scroll
    * label, leaving entries and searchKeys unchanged.
    */
   static void loadEntries(FriendSearchScreen screen) {
      screen.maxKeyLength = 0;
      System.gc();
      Vector friends;
      int friendCount = (friends = PollTask2.getFriends()).size();
      Vector groups;
      int groupCount = (groups = PollTask2.getGroups()).size();
      int total;
      if ((total = friendCount + groupCount) == 0) {
         screen.parent.scrollLabel.reset();
         return;
      }

      screen.entries = new ChatEntry[total];
      if (friendCount > 0) {
         for(int index = 0; index < friendCount; ++index) {
            ChatEntry entry;
            // Numbers above 2700000000 are replaced through the name cache.
            if ((entry = (ChatEntry)friends.elementAt(index)).getUin() > 2700000000L) {
               long uin = entry.getUin();
               entry.setUin(PollTask2.nameCache.findName(uin));
            } else {
               entry = (ChatEntry)friends.elementAt(index);
            }

            screen.entries[index] = entry;
         }
      }

      if (groupCount > 0) {
         // Group i lands at index friendCount + i.
         for(int index = friendCount; index < total; ++index) {
            screen.entries[index] = (ChatEntry)groups.elementAt(index - friendCount);
         }
      }

      // Per entry: [0] name with spelled-out characters, [1] initials, [2] spelling only.
      screen.searchKeys = new String[total][3];
      // The three buffers are reused for every entry and emptied at the end of each pass.
      StringBuffer keyBuffer = new StringBuffer();
      StringBuffer pinyinBuffer = new StringBuffer();
      StringBuffer initialsBuffer = new StringBuffer();

      for(int index = 0; index < total; ++index) {
         char[] chars = screen.entries[index].getName().toCharArray();

         for(int charIndex = 0; charIndex < chars.length; ++charIndex) {
            // Characters from 127 up are looked up in PinyinDictionary.texts. The first row
            // holding the character adds its glyphRows entry to key and spelling and its first
            // character to the initials, while characters not found add nothing. Characters below
            // 127 go only into key [0]: x followed by a character found in a row whose glyphs are
            // li gives keys xli, l and li.
            if (chars[charIndex] >= 127) {
               boolean found = false;
               for(int row = 0; row < PinyinDictionary.entryCount; ++row) {
                  int rowLength = PinyinDictionary.texts[row].length;

                  for(int column = 0; column < rowLength; ++column) {
                     if (PinyinDictionary.texts[row][column] == chars[charIndex]) {
                        keyBuffer.append(PinyinDictionary.glyphRows[row]);
                        pinyinBuffer.append(PinyinDictionary.glyphRows[row]);
                        initialsBuffer.append(PinyinDictionary.glyphRows[row][0]);
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     break;
                  }
               }
            } else {
               keyBuffer.append(chars[charIndex]);
            }
         }

         screen.searchKeys[index][0] = keyBuffer.toString().toLowerCase();
         screen.searchKeys[index][1] = initialsBuffer.toString().toLowerCase();
         screen.searchKeys[index][2] = pinyinBuffer.toString().toLowerCase();
         // maxKeyLength tracks the longest key [0], which filterEntries uses to skip the name
         // keys for longer queries.
         int keyLength = screen.searchKeys[index][0].length();
         if (screen.maxKeyLength < keyLength) {
            screen.maxKeyLength = keyLength;
         }

         // Without this reset each key would also carry the text of every earlier entry.
         keyBuffer.setLength(0);
         pinyinBuffer.setLength(0);
         initialsBuffer.setLength(0);
      }

      // Resets the scroll label once every key is built, as on the empty path.
      screen.parent.scrollLabel.reset();
      System.gc();
   }
}
