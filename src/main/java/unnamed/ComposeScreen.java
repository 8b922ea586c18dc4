/*
 * Runs a full-screen composer for a post with a title, a category and a body, all kept in a
 * DraftStore, and routes keys and pointer events among dialogs, the connector overlay, two popup
 * menus and native text editors. Focus lives in section (0 title, 1 category, 2 body), and
 * navigating tells whether arrow keys act inside the focused area or move between areas. On
 * submit, pending pictures are uploaded one at a time by startLoad, and the reply handlers chain
 * to the next pending slot before startSubmit posts the text built by buildPostText. The request
 * id fields link asynchronous replies to the step that sent them, with -1 meaning no request is
 * outstanding.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import com.tencent.kqq2006.CaptureSupport;

/**
 * Screen for composing a post: a title field, a category selector and a body
 * editor. Pictures are referenced in the body as /pic0 to /pic4; before the
 * post is submitted, each local picture is uploaded and its reference is
 * replaced by an [img] tag.
 */
public final class ComposeScreen extends BaseScreen implements DialogListener, InputHandler, CommandListener, MenuListener {
   /**
    * Owning browser; its display, alertHost dialog, connector progress overlay and request
    * listener are used throughout.
    */
   WapBrowser app;
   AppContext ui;

   /**
    * Set when the picture upload page is opened in a tab. attachPicture, the right soft key and
    * the back action clear it, and isUploadPending reports it.
    */
   private boolean imageUploadPending;
   private PopupMenu commandMenu;
   private PopupMenu pictureMenu;
   DraftStore draft;
   /**
    * Index into areas of the focused region: 0 title, 1 category, 2 body. The up and down keys
    * wrap it around.
    */
   private int section;
   /**
    * True when arrow keys work inside the focused area, scrolling the category list or the body
    * text. False when they move focus between areas. The category area is entered with false, so
    * the list opens only on select.
    */
   private boolean navigating;
   /**
    * Title, category and body rectangles from layout. Painting and pointer hit tests both use
    * them.
    */
   private Rect[] areas;
   private String[] categories;
   private int selectedCategory;
   /**
    * Counts paints while the category list is awaited. It is 0 after construction or a category
    * refresh, -1 once categories arrive and -2 after the timeout fallback. resetAndShow sends a
    * request only while it is 0.
    */
   private int loadTimer;
   private KeyScroller scroller;
   private ScrollBar scrollBar;
   /**
    * URL of the page that was current when the upload page was first opened. The back action
    * returns there.
    */
   private String uploadTarget;

   private Command okCommand;
   private Command backCommand;
   private Command pasteCommand;
   private Command insertCommand;
   private Command lineBreakCommand;
   private TextBox textBox;
   private SymbolPicker symbolPicker;

   /**
    * Ids of the outstanding category, submit and picture upload requests, or -1 when none.
    * onResponse and onError compare incoming ids against them.
    */
   private int categoryRequestId;
   private int submitRequestId;
   private int loadRequestId;

   /**
    * Slot of the picture being uploaded. The search for the next pending picture starts at
    * loadSlot + 1, so each slot is tried once per submit.
    */
   private int loadSlot;
   /**
    * loadedCount counts successful uploads in the current submit. loadTotal is the number of
    * pending pictures when the submit began. The progress text shows both.
    */
   private int loadedCount;
   private int loadTotal;
   /**
    * Non-negative result code of a successful submit. It is sent as bId when the new post is
    * opened.
    */
   private int postId;
   /**
    * Paints counted while the success dialog is shown. After 50 the post opens without a key
    * press.
    */
   private int waitTicks;

   /**
    * Dialog ids allocated once when the class loads. Handlers compare alertHost.getId() or
    * connector.getId() against them to tell which dialog answered.
    */
   private static final int alertDismissId = Platform.nextId();
   private static final int submitCancelId = Platform.nextId();
   private static final int loadCancelId = Platform.nextId();
   private static final int errorRetryId = Platform.nextId();
   private static final int successOkId = Platform.nextId();
   private static final int saveDraftId = Platform.nextId();
   private static final int checkMemoryId = Platform.nextId();
   private static final int discardId = Platform.nextId();
   /**
    * Reused on every paint to build the picture count label.
    */
   private StringBuffer tempBuffer;
   /**
    * When false, a successful submit deletes the stored draft record. It is reset to true after
    * each success.
    */
   private boolean keepDraft;
   private Command listBackCommand;
   private Command listSelectCommand;
   /**
    * Section focused when the pointer went down. pointerReleased activates an area only if this
    * equals the tapped area, so the first tap only focuses it.
    */
   private int previousSection;
   /**
    * Scroll offset and y position at pointer press. handlePointer measures a drag in whole lines
    * from these.
    */
   private int dragStartOffset;
   private int dragMoved;
   private int dragStartY;

   /**
    * MIDP command types: 4 is OK, 2 BACK, 8 ITEM and 3 CANCEL. The last argument orders commands
    * of the same type.
    */
   public ComposeScreen(WapBrowser browser) {
      super(browser.display);
      this.okCommand = new Command(UiStrings.getString(0), 4, 1);
      this.backCommand = new Command(UiStrings.getString(1), 2, 2);
      this.pasteCommand = new Command(UiStrings.getString(35), 4, 2);
      this.insertCommand = new Command(UiStrings.getString(40), 8, 3);
      this.lineBreakCommand = new Command(UiStrings.getString(584), 8, 3);
      this.categoryRequestId = -1;
      this.submitRequestId = -1;
      this.loadRequestId = -1;
      this.loadSlot = -1;
      this.loadedCount = 0;
      this.loadTotal = 0;
      this.postId = 0;
      this.waitTicks = 0;
      this.tempBuffer = new StringBuffer();
      this.keepDraft = true;
      this.listBackCommand = new Command(UiStrings.getString(2), 3, 1);
      this.listSelectCommand = new Command(UiStrings.getString(218), 4, 1);
      this.imageUploadPending = false;
      this.section = 0;
      this.navigating = true;
      this.selectedCategory = 0;
      this.loadTimer = 0;
      this.scroller = new KeyScroller(this);
      this.uploadTarget = null;
      this.app = browser;
      this.ui = browser.pageController;
      this.setFullScreen(true);
      this.commandMenu = new PopupMenu(browser.display);
      this.pictureMenu = new PopupMenu(browser.display, 1);
      this.draft = new DraftStore();
      this.symbolPicker = new SymbolPicker(1, this.ui);
      // layout must run here, because it creates scrollBar, which paint, handleKey and
      // refreshPictures use without null checks.
      this.layout();
   }

   /**
    * Title and category fields start 4 px right of the width of label 281, are 20 px high at y 26
    * and 55, and fill the width less 2 px.
    */
   public final void layout() {
      int labelWidth = 4 + TextUtil.smallFont.stringWidth(UiStrings.getString(281));
      // The body starts at y 84 and ends above the bottom bar and the picture count line. Example:
      // height 320, bottom bar 30, font height 14 gives 320-30-14-5-84 = 187 px.
      this.areas = new Rect[]{new Rect(labelWidth, 26, super.bounds.width - labelWidth - 2, 20), new Rect(labelWidth, 55, super.bounds.width - labelWidth - 2, 20), new Rect(2, 84, super.bounds.width - 4, super.bounds.height - WapBrowser.bottomBarHeight - TextUtil.smallFont.getHeight() - 5 - 84)};
      // Shifts the title field down 2 px, so it sits at y 28.
      this.areas[0].y += 2;
      Rect bodyArea = this.areas[2];
      bodyArea.height = bodyArea.height;
      // The text area is 12 px narrower than the body so paint can draw the scroll bar in that
      // strip.
      this.scrollBar = new ScrollBar(this, this.areas[2].width - 12, this.areas[2].height - 4);
   }

   /**
    * Also drives timers: the category timeout and the automatic opening after success advance once
    * per paint, so their real delays depend on the repaint rate.
    */
   protected final void paint(Graphics g) {
      String leftLabel = UiStrings.getString(30);
      String rightLabel = UiStrings.getString(280);
      // falls back to the default category when the category list takes too long
      if(this.loadTimer >= 0) {
         ++this.loadTimer;
         // After 200 paints with no category reply, the list becomes the single default name.
         // Setting -2 stops the count and stops resetAndShow from requesting again.
         if(this.loadTimer >= 200) {
            this.loadTimer = -2;
            this.categories = new String[]{UiStrings.getString(322)};
            this.selectedCategory = 0;
            this.draft.setCategory(this.categories[0]);
         }
      }

      // The form is redrawn only when the command menu is hidden or PopupMenu asks for a full
      // repaint. Otherwise just the menu and soft keys are drawn over the last frame.
      if(!this.commandMenu.isVisible() || PopupMenu.isFullRepaint()) {
         g.setColor(AppContext.theme.backgroundColor);
         g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
         this.ui.drawTitle(UiStrings.getString(271), AppContext.titleAnchor, g);
         g.setFont(TextUtil.smallFont);
         g.setColor(AppContext.theme.labelColor);
         // Centers the small font vertically in the 20 px fields. Example: font height 14 gives an
         // offset of 3.
         int labelOffset = (this.areas[0].height - TextUtil.smallFont.getHeight()) / 2;
         TextUtil.drawString(UiStrings.getString(281), 2, this.areas[0].y + labelOffset, 20, g);
         TextUtil.drawString(UiStrings.getString(282), 2, this.areas[1].y + labelOffset, 20, g);
         this.tempBuffer.setLength(0);
         // Label under the body showing how many pictures the draft holds.
         this.tempBuffer.append(UiStrings.getString(283)).append(this.draft.getPictureCount()).append("\u5f20\u56fe\u7247");
         TextUtil.drawString(this.tempBuffer.toString(), 2, this.areas[2].y + this.areas[2].height + 2, 20, g);

         boolean titleFocused = this.section == 0;
         Rect titleArea = this.areas[0];
         // The width is measured on the real title, not the placeholder. Titles wider than the
         // field less 8 px are drawn with a different last flag.
         int titleWidth = g.getFont().stringWidth(this.draft.getTitle());
         String title = this.draft.getTitle();
         // The placeholder appears only when the title is empty and unfocused, so a focused empty
         // field shows as blank.
         if(!titleFocused && title.length() == 0) {
            title = UiStrings.getString(284);
         }

         if(titleWidth > titleArea.width - 8) {
            this.ui.drawTextField(title, TextUtil.smallFont, titleArea.x, titleArea.y, titleArea.width, titleArea.height, titleFocused, true, false, g);
         } else {
            this.ui.drawTextField(title, TextUtil.smallFont, titleArea.x, titleArea.y, titleArea.width, titleArea.height, titleFocused, true, true, g);
         }

         if(titleFocused) {
            AppContext.drawFocusFrame(titleArea.x, titleArea.y, titleArea.width, titleArea.height, g);
         }

         boolean bodyFocused = this.section == 2;
         Rect savedClip = SpriteDrawer.saveClip(g);
         if(bodyFocused) {
            GraphicsUtil.fillGradient(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height, AppContext.theme.focusedFillStart, AppContext.theme.focusedFillEnd, g);
            AppContext.drawFocusFrame(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height, g);
         } else {
            GraphicsUtil.fillGradient(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height, AppContext.theme.fillStart, AppContext.theme.fillEnd, g);
         }

         // Clip stops 1 px short of the body bottom so text cannot cover the lower edge.
         g.setClip(this.areas[2].x, this.areas[2].y, this.areas[2].width, this.areas[2].height - 1);
         if(this.draft.getBody().length() != 0) {
            if(bodyFocused) {
               g.setColor(AppContext.theme.focusedTextColor);
            } else {
               g.setColor(AppContext.theme.textColor);
            }

            this.scrollBar.paint(g);
            // The scroll bar gets the number of scroll positions. Example: 12 lines with 5 visible
            // gives 8 positions, top 0 to 7.
            this.ui.drawScrollBar(this.scrollBar.top, this.scrollBar.lineCount - this.scrollBar.visibleLines + 1, this.areas[2].x + this.areas[2].width - 12, this.areas[2].y, this.areas[2].height, g);
         } else if(!bodyFocused) {
            g.setColor(AppContext.theme.textColor);
            TextUtil.drawString(UiStrings.getString(286), this.areas[2].x + 2, this.areas[2].y + 2, 20, g);
         }

         SpriteDrawer.restoreClip(savedClip, g);

         boolean categoryFocused = this.section == 1;
         Rect categoryArea = this.areas[1];
         String category = this.draft.getCategory();
         // An empty category shows placeholder 285, for example after a refresh clears it.
         this.ui.drawTextField(category.length() == 0 ? UiStrings.getString(285) : category, TextUtil.smallFont, categoryArea.x, categoryArea.y, categoryArea.width, categoryArea.height, categoryFocused, false, true, g);
         if(categoryFocused) {
            AppContext.drawFocusFrame(categoryArea.x, categoryArea.y, categoryArea.width, categoryArea.height, g);
            AppContext.drawDropButton(true, categoryArea.x + categoryArea.width - categoryArea.height, categoryArea.y, categoryArea.height, categoryArea.height, g);
         } else {
            // drop-down button with a downward arrow
            int buttonX = categoryArea.x + categoryArea.width - categoryArea.height;
            int buttonY = categoryArea.y;
            int size = categoryArea.height;
            g.setColor(AppContext.theme.fillEnd);
            g.fillRect(buttonX, buttonY + 2, size - 3 + 2, size - 3);
            g.setColor(AppContext.theme.arrowColor);
            g.drawLine(buttonX + size / 2 - 4, buttonY + size / 2 - 2, buttonX + size / 2 + 4, buttonY + size / 2 - 2);
            g.drawLine(buttonX + size / 2 - 3, buttonY + size / 2 - 1, buttonX + size / 2 + 3, buttonY + size / 2 - 1);
            g.drawLine(buttonX + size / 2 - 2, buttonY + size / 2, buttonX + size / 2 + 2, buttonY + size / 2);
            g.drawLine(buttonX + size / 2 - 1, buttonY + size / 2 + 1, buttonX + size / 2 + 1, buttonY + size / 2 + 1);
            g.drawLine(buttonX + size / 2, buttonY + size / 2 + 2, buttonX + size / 2, buttonY + size / 2 + 2);
         }

         // The scroller list is drawn only while the category is open, meaning focused and
         // navigating.
         if(categoryFocused && this.navigating) {
            this.scroller.paint(g);
         }

         g.setFont(TextUtil.defaultFont);
         // While the category list is open, the soft keys read select and cancel to match what the
         // left and right keys do in handleKey.
         if(this.navigating) {
            switch(this.section) {
            case 1:
               leftLabel = UiStrings.getString(218);
               rightLabel = UiStrings.getString(2);
               break;
            default:
               break;
            }
         }

         PopupMenu.clearFullRepaint();
         if(this.commandMenu.isVisible()) {
            // Dims everything above the soft key bar behind the open menu.
            GraphicsUtil.dimArea(g, 0, 0, super.bounds.width, super.bounds.height - AppContext.softKeyHeight);
         }
      }

      if(this.commandMenu.isVisible()) {
         // The menu is anchored so its bottom rests on the bottom bar.
         this.commandMenu.paint(0, super.bounds.height - WapBrowser.bottomBarHeight - this.commandMenu.getHeight(), g);
         leftLabel = UiStrings.getString(218);
         rightLabel = UiStrings.getString(238);
      }

      this.ui.drawSoftKeys(false, leftLabel, rightLabel, g);
      // The progress overlay outranks a dialog, and its own soft key labels replace the screen's.
      if(this.app.connector.isVisible()) {
         String connectorLeft = this.app.connector.getLeftLabel();
         String connectorRight = this.app.connector.getRightLabel();
         this.app.connector.paint(super.bounds.height - WapBrowser.bottomBarHeight, g);
         this.ui.drawSoftKeys(false, connectorLeft, connectorRight, g);
      } else if(Platform.isDialogShowing()) {
         String alertLeft = this.app.alertHost.getLeftLabel();
         String alertRight = this.app.alertHost.getRightLabel();
         this.app.alertHost.paint(super.bounds.height - WapBrowser.bottomBarHeight, g);
         this.app.alertHost.dirty = false;
         // after a successful post the new post is opened automatically
         if(this.app.alertHost.getId() == successOkId) {
            // Counts paints while the success dialog is shown. Past 50, it acts as if OK was
            // pressed and opens the new post.
            ++this.waitTicks;
            if(this.waitTicks > 50) {
               this.app.alertHost.close();
               super.display.goBack();
               String url = RequestBuilder.buildUrl((byte)21, 7, new StringBuffer("&B_UID=").append(DataManager.getUserId()).append("&bId=").append(this.postId).toString());
               this.app.loadUrlSimple(url, false);
            }
         }

         this.ui.drawSoftKeys(false, alertLeft, alertRight, g);
      }

   }

   /**
    * Input goes to the first visible layer in this order: dialog, connector, picture menu, command
    * menu, then the form. Each layer consumes the key. Game actions 1, 6 and 8 are Canvas UP, DOWN
    * and FIRE. Codes -6 and -7 are the soft keys that pointerPressed maps taps to.
    */
   protected final void handleKey(int keyCode) {
      int gameAction = super.display.getGameAction(keyCode);
      if(Platform.isDialogShowing()) {
         this.app.alertHost.keyPressed(keyCode);
      } else if(this.app.connector.isVisible()) {
         this.app.connector.keyPressed(keyCode);
      } else if(this.pictureMenu.isVisible()) {
         this.pictureMenu.keyPressed(keyCode);
      } else if(this.commandMenu.isVisible()) {
         this.commandMenu.keyPressed(keyCode);
      } else if(keyCode == -6) {
         // With the category list open, the left soft key selects the highlighted entry. Otherwise
         // the command menu is rebuilt each time from the focused section.
         if(this.section == 1 && this.navigating) {
            this.scroller.handleAction(8);
         } else {
            this.commandMenu.clear();
            if(this.section == 0 && this.navigating) {
               this.commandMenu.add(new MenuItem(UiStrings.getString(293), 11052, this, 0));
            }

            if(this.section == 2 && this.navigating) {
               this.commandMenu.add(new MenuItem(UiStrings.getString(40), 11020, this, 0));
               this.commandMenu.add(new MenuItem(UiStrings.getString(294), 11021, this, 1));
               // Paste is offered only while the clipboard holds text.
               if(Clipboard.hasText()) {
                  this.commandMenu.add(new MenuItem(UiStrings.getString(35), 11027, this, 0));
               }

               this.commandMenu.add(new MenuItem(UiStrings.getString(295), 11026, this, 0));
               this.commandMenu.add(new MenuItem(UiStrings.getString(296), 11024, this, 0));
            }

            if(this.section == 1) {
               this.commandMenu.add(new MenuItem(UiStrings.getString(297), 11040, this, 0));
            }

            this.commandMenu.add(new MenuItem(UiStrings.getString(148), 11038, this, 1));
            this.commandMenu.add(new MenuItem(UiStrings.getString(1), 11039, this, 0));
            this.commandMenu.setVisible(true);
         }
      } else if(keyCode == -7) {
         // The right soft key closes an open category list. Otherwise it submits, and any expected
         // upload from the upload page is abandoned.
         if(this.section == 1 && this.navigating) {
            this.navigating = false;
         } else {
            this.submit();
            this.imageUploadPending = false;
         }
      } else if(keyCode == -11) {
         // Cancels an open category list, or else takes the same path as the back menu item.
         if(this.section == 1 && this.navigating) {
            this.navigating = false;
         } else {
            this.onMenuAction(11039);
         }
      } else if(keyCode == -8) {
         // Delete works only while navigating. In the category area it does nothing.
         if(this.navigating) {
            if(this.section == 0) {
               String title;
               if((title = this.draft.getTitle()).length() > 0) {
                  this.draft.setTitle(title.substring(0, title.length() - 1));
               }
            } else if(this.section == 2) {
               String body;
               if((body = this.draft.getBody()).length() > 0) {
                  // a trailing symbol or picture reference is deleted as a whole
                  String tail = null;

                  // Symbols are checked first so a multi-character symbol is removed whole.
                  // Picture references /pic0 to /pic4 are checked next.
                  for(int i = 0; i < SymbolPicker.symbols.length; ++i) {
                     if(body.endsWith(SymbolPicker.symbols[i])) {
                        tail = SymbolPicker.symbols[i];
                        break;
                     }
                  }

                  if(tail == null) {
                     for(int i = 0; i < 5; ++i) {
                        // toHexString of 0 to 4 gives the digits 0 to 4, matching the references
                        // written by attachPicture and onCallback.
                        String tag = new StringBuffer(String.valueOf("/pic")).append(Integer.toHexString(i)).toString();
                        if(body.endsWith(tag)) {
                           tail = tag;
                           break;
                        }
                     }
                  }

                  // Example: body "hi/pic3" loses "/pic3" and becomes "hi". refreshPictures then
                  // drops stored picture 3, which is no longer referenced.
                  if(tail != null) {
                     this.draft.setBody(body.substring(0, body.length() - tail.length()));
                  } else {
                     this.draft.setBody(body.substring(0, body.length() - 1));
                  }

                  this.refreshPictures();
                  return;
               }
            }
         }
      } else if(DeviceCanvas.isSelectKey(keyCode)) {
         if(this.section == 0) {
            this.showTextEditor();
         } else if(this.section == 2 && this.navigating) {
            this.showBodyEditor();
         }
      } else if(gameAction == 1) {
         if(this.navigating) {
            switch(this.section) {
            case 0:
               this.section = this.areas.length - 1;
               return;
            case 1:
               this.scroller.handleAction(gameAction);
               return;
            case 2:
               if(this.scrollBar.top > 0) {
                  --this.scrollBar.top;
                  return;
               }

               this.navigating = false;
               this.handleKey(keyCode);
               return;
            default:
               return;
            }
         } else {
            // Focus moves with wrap-around. navigating returns to true except on the category,
            // which stays closed until FIRE opens it.
            if(this.section > 0) {
               --this.section;
            } else {
               this.section = this.areas.length - 1;
            }

            if(this.section != 1) {
               this.navigating = true;
            }
         }
      } else if(gameAction == 6) {
         if(this.navigating) {
            switch(this.section) {
            // DOWN from the title lands on the category with the list closed.
            case 0:
               this.navigating = false;
               this.section = 1;
               return;
            case 1:
               this.scroller.handleAction(gameAction);
               return;
            case 2:
               // The body scrolls until the last line is visible. Example: 12 lines with 5 visible
               // stops at top 7.
               if(this.scrollBar.top + this.scrollBar.visibleLines < this.scrollBar.lineCount) {
                  ++this.scrollBar.top;
                  return;
               }

               this.navigating = false;
               this.handleKey(keyCode);
               return;
            default:
               return;
            }
         } else {
            if(this.section < this.areas.length - 1) {
               ++this.section;
            } else {
               this.section = 0;
            }

            if(this.section != 1) {
               this.navigating = true;
            }
         }
      } else if(gameAction == 8) {
         // FIRE opens the title or body editor, or selects in the open list. On the closed
         // category it opens the list and refreshes the scroller.
         if(this.navigating) {
            if(this.section == 0) {
               this.showTextEditor();
            } else if(this.section == 1) {
               this.scroller.handleAction(gameAction);
            } else if(this.section == 2) {
               this.showBodyEditor();
            }
         } else {
            this.navigating = true;
            if(this.section == 1) {
               this.scroller.refresh();
            }
         }
      }

   }

   /**
    * Handles ids of items added in handleKey and in the picture submenu.
    */
   public final void onMenuAction(int id) {
      switch(id) {
      case 11020:
         // Opened with false, so the chosen symbol is appended to the draft body in onCallback
         // rather than to the editor.
         this.symbolPicker.show(false, null, this);
         return;
      case 11021:
         this.pictureMenu.clear();
         switch(id) {
         case 11021:
            // The upload page item is always offered. The camera item is offered only when capture
            // is supported.
            this.pictureMenu.add(new MenuItem(UiStrings.getString(298), 11031, this, 0));
            if(CaptureSupport.isSupported()) {
               this.pictureMenu.add(new MenuItem(UiStrings.getString(299), 11030, this, 0));
            }
            break;
         default:
            break;
         }

         this.commandMenu.openSubmenu(this.pictureMenu, id);
         return;
      case 11024:
         ++this.app.statsRecorder.draftSaveCount;
         this.app.statsRecorder.save();
         this.app.alertHost.show(1, saveDraftId, this);
         // The prompt wording depends on whether a draft record already exists. Confirming reaches
         // saveDraftId in onCallback, which saves the draft.
         if(Prefs.read(Settings.draftRecord) == null) {
            this.app.alertHost.setMessage("\u662f\u5426\u4fdd\u5b58\u8349\u7a3f?");
         } else {
            this.app.alertHost.setMessage(UiStrings.getString(290));
         }

         this.app.alertHost.setLeftLabel(UiStrings.getString(0));
         this.app.alertHost.setRightLabel(UiStrings.getString(2));
         return;
      case 11026:
         ++this.app.statsRecorder.clearCount;
         this.app.statsRecorder.save();
         // Confirming reaches discardId in onCallback, which saves the draft and then empties the
         // body. Dismissing the dialog is handled in onDismiss.
         this.app.alertHost.show(2, discardId, this);
         this.app.alertHost.setMessage(UiStrings.getString(287));
         this.app.alertHost.setLeftLabel(UiStrings.getString(288));
         this.app.alertHost.setRightLabel(UiStrings.getString(289));
         return;
      case 11027:
         String clip;
         if((clip = Clipboard.getText()) != null) {
            // A paste that would push the body past 1000 characters is refused whole. It is not
            // truncated.
            if(this.draft.getBody().length() + clip.length() > 1000) {
               this.app.alertHost.show(3, alertDismissId, this);
               this.app.alertHost.setRightLabel(UiStrings.getString(1));
               this.app.alertHost.setMessage(UiStrings.getString(307, new String[]{String.valueOf(1000)}));
               break;
            }

            this.draft.setBody(new StringBuffer(String.valueOf(this.draft.getBody())).append(clip).toString());
            this.refreshPictures();
            return;
         }
         break;
      case 11030:
         ++this.app.statsRecorder.cameraCount;
         this.app.statsRecorder.save();
         // The camera is refused when total heap, in thousands of bytes, is below 200. Example:
         // 180000 bytes gives 180, so the warning dialog is shown.
         if(Runtime.getRuntime().totalMemory() / 1000L < 200L) {
            this.app.alertHost.show(3, WapBrowser.dlgWaitId, this);
            this.app.alertHost.setMessage(UiStrings.getString(291));
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            return;
         }

         if(CaptureSupport.isSupported()) {
            ImageSource.capture(this.ui, null, UiStrings.getString(292), UiStrings.getString(265), this);
            return;
         }

         this.app.alertHost.show(3, checkMemoryId, this);
         this.app.alertHost.setMessage(UiStrings.getString(321));
         this.app.alertHost.setRightLabel(UiStrings.getString(0));
         break;
      case 11031:
         ++this.app.statsRecorder.uploadPageCount;
         this.app.statsRecorder.save();
         // Only the first upload visit records where to return, so later visits keep the original
         // page.
         if(this.uploadTarget == null) {
            this.uploadTarget = this.app.currentPage().currentEntry().url;
         }

         String url = RequestBuilder.buildUrl((byte)12, 4, new StringBuffer("&B_UID=").append(DataManager.getUserId()).append("&img=").toString());
         this.app.openUrlInTab(url);
         // Marks that a picture is expected back from the upload page through attachPicture.
         this.imageUploadPending = true;
         return;
      case 11038:
         // Reuses pictureMenu to hold the page options built by the page controller.
         this.app.pageController.buildOptionsMenu(this.pictureMenu, 1036, true);
         this.pictureMenu.setVisible(true);
         this.commandMenu.openSubmenu(this.pictureMenu, id);
         return;
      case 11039:
         if(this.uploadTarget == null) {
            super.display.goBack();
         } else {
            super.display.goBack();
            // After going back, the screen navigates to the remembered page only if it is not
            // already current, then forgets it.
            if(!this.uploadTarget.equals(this.app.currentPage().currentEntry().url)) {
               this.app.navigateTo(this.uploadTarget);
            }

            this.uploadTarget = null;
         }

         if(this.imageUploadPending) {
            this.imageUploadPending = false;
            return;
         }
         break;
      case 11040:
         // Only one category request at a time. The category is cleared and the timeout count
         // restarts for the new request.
         if(this.categoryRequestId == -1) {
            HttpReply request;
            if((request = Requests.get(RequestBuilder.buildUrl((byte)10, 4, null), this)) != null) {
               this.categoryRequestId = this.app.listener.enqueue(request);
            }

            this.draft.setCategory(null);
            this.loadTimer = 0;
            return;
         }
         break;
      case 11052:
         this.draft.setTitle("");
         return;
      default:
         break;
      }

   }

   /**
    * Asks for categories only while loadTimer is 0, so none have arrived and no fallback has
    * happened. Focus is reset to the title each time the screen is shown.
    */
   public final void resetAndShow() {
      HttpReply request;
      if(this.loadTimer == 0 && (request = Requests.get(RequestBuilder.buildUrl((byte)10, -1, null), this)) != null) {
         this.categoryRequestId = this.app.listener.enqueue(request);
      }

      this.section = 0;
      this.navigating = true;
      super.display.showScreen(this, true);
   }

   public final void reload() {
      // Reconciles the loaded body with the stored pictures so both agree before painting.
      this.draft.load();
      this.refreshPictures();
   }

   private void showTextEditor() {
      // TextBox capacity 20 caps title length, and constraint 0 is ANY. OK is handled in
      // commandAction under section 0.
      TextBox editor = new TextBox(UiStrings.getString(300), this.draft.getTitle(), 20, 0);
      editor.addCommand(this.okCommand);
      editor.addCommand(this.backCommand);
      editor.setCommandListener(this);
      super.display.show(editor, true);
   }

   /**
    * Shared by the title editor, the body editor and the category List. The OK branch uses section
    * to tell which editor was shown, so section must not change while an editor is open.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command.equals(this.backCommand)) {
         super.display.goBack();
      } else if(command.equals(this.okCommand)) {
         if(this.section == 0) {
            this.draft.setTitle(((TextBox)displayable).getString());
            super.display.goBack();
         } else if(this.section == 2) {
            this.draft.setBody(this.textBox.getString());
            this.refreshPictures();
            super.display.goBack();
         }
      } else if(command.equals(this.insertCommand)) {
         this.symbolPicker.show(true, this.textBox, this);
      } else if(command.equals(this.lineBreakCommand)) {
         String text;
         // Adds the [br/] token at the end of the text, not at the cursor, and refuses it if the
         // text would pass 1000 characters.
         if((text = new StringBuffer(String.valueOf(this.textBox.getString())).append("[br/]").toString()).length() > 1000) {
            super.display.showAlert(new Alert(UiStrings.getString(310), UiStrings.getString(734, new String[]{String.valueOf(1000)}), null, AlertType.ERROR));
         } else {
            this.textBox.setString(text);
         }
      } else if(command.equals(this.pasteCommand)) {
         // A paste result of -1 is reported as an error.
         if(Clipboard.paste(this.textBox) == -1) {
            this.app.display.showAlert(new Alert(UiStrings.getString(301), UiStrings.getString(302), null, AlertType.ERROR));
         }
      } else if(command == this.listSelectCommand) {
         // Stores the chosen index and its text as the draft category.
         this.selectedCategory = ((List)displayable).getSelectedIndex();
         this.draft.setCategory(((List)displayable).getString(this.selectedCategory));
         super.display.goBack();
      } else if(command == this.listBackCommand) {
         super.display.goBack();
      }

   }

   /**
    * Adds the returned URL as a picture of type 1, the same leading byte onResponse writes for an
    * uploaded picture. Negative results -1, -2 and -3 each show their own message, with -3 citing
    * the limit of 5.
    */
   public final void attachPicture(String url) {
      this.imageUploadPending = false;
      int slot;
      if((slot = this.draft.addPicture(url.getBytes(), (byte)1)) >= 0) {
         // The reference for the new slot is appended, for example "/pic2". If that passes 1000
         // characters it is not added, and refreshPictures then removes the unreferenced picture.
         String body = new StringBuffer(String.valueOf(this.draft.getBody())).append("/pic").append(Integer.toHexString(slot)).toString();
         if(body.length() > 1000) {
            this.app.alertHost.show(3, alertDismissId, this);
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            this.app.alertHost.setMessage(UiStrings.getString(305, new String[]{String.valueOf(1000)}));
         } else {
            this.draft.setBody(body);
         }

         this.refreshPictures();
      } else if(slot == -1) {
         this.app.alertHost.show(3, alertDismissId, this);
         this.app.alertHost.setRightLabel(UiStrings.getString(1));
         this.app.alertHost.setMessage(UiStrings.getString(303));
      } else if(slot == -2) {
         this.app.alertHost.show(3, alertDismissId, this);
         this.app.alertHost.setRightLabel(UiStrings.getString(1));
         this.app.alertHost.setMessage(UiStrings.getString(304));
      } else if(slot == -3) {
         this.app.alertHost.show(3, alertDismissId, this);
         this.app.alertHost.setRightLabel(UiStrings.getString(1));
         this.app.alertHost.setMessage(UiStrings.getString(308, new String[]{String.valueOf(5)}));
      }

   }

   // drops stored pictures no longer referenced in the body and references to missing pictures
   private void refreshPictures() {
      // Rebuilds the line items from the current body and scrolls so the last lines are visible.
      // Example: 12 lines with 5 visible gives top 7, and fewer lines than visible gives 0.
      ScrollBar.relayout(this.scrollBar);
      this.scrollBar.top = Math.max(this.scrollBar.lineCount - this.scrollBar.visibleLines, 0);
      boolean[] used = new boolean[5];

      Enumeration items = this.scrollBar.items.elements();
      while(items.hasMoreElements()) {
         ListItem item;
         int slot;
         // Items of type 2 carry a picture slot as an Integer. Only slots 0 to 4 are marked used.
         if((item = (ListItem)items.nextElement()).type == 2 && (slot = ((Integer)item.data).intValue()) >= 0 && slot < 5) {
            used[slot] = true;
         }
      }

      StringBuffer body = new StringBuffer(this.draft.getBody());

      for(int i = 0; i < used.length; ++i) {
         // An unreferenced slot is removed. A referenced but empty slot has every occurrence of
         // its reference deleted from the body.
         if(!used[i]) {
            this.draft.removePicture(i);
         } else if(this.draft.getPicture(i) == null) {
            String tag = new StringBuffer(String.valueOf("/pic")).append(Integer.toHexString(i)).toString();
            int index;
            while((index = body.toString().indexOf(tag)) != -1) {
               body.delete(index, index + tag.length());
            }
         }
      }

      this.draft.setBody(body.toString());
      // Laid out again because the body may have changed.
      ScrollBar.relayout(this.scrollBar);
   }

   private void showBodyEditor() {
      // A single body TextBox, capacity 1000, is created once and then refilled from the draft on
      // each later visit.
      if(this.textBox == null) {
         this.textBox = new TextBox(UiStrings.getString(309), this.draft.getBody(), 1000, 0);
         this.textBox.addCommand(this.insertCommand);
         this.textBox.addCommand(this.lineBreakCommand);
         this.textBox.addCommand(this.okCommand);
         this.textBox.addCommand(this.backCommand);
         this.textBox.setCommandListener(this);
      } else {
         this.textBox.setString(this.draft.getBody());
      }

      // Paste is removed and then added back only when the clipboard has text, so it never appears
      // twice and disappears when the clipboard is empty.
      this.textBox.removeCommand(this.pasteCommand);
      if(Clipboard.hasText()) {
         this.textBox.addCommand(this.pasteCommand);
      }

      this.app.display.show(this.textBox, true);
   }

   /**
    * Handles three sources: camera capture, the symbol picker and the alert dialog.
    */
   public final void onCallback(Object source) {
      if(source instanceof ImageSource) {
         byte[] imageData = ImageSource.getImageData();
         // A captured picture is stored as type 0, raw image data that submit must upload first.
         // The capture source is closed whatever slot comes back.
         int slot = this.draft.addPicture(imageData, (byte)0);
         ImageSource.close();
         if(slot >= 0) {
            String body = new StringBuffer(String.valueOf(this.draft.getBody())).append("/pic").append(Integer.toHexString(slot)).toString();
            if(body.length() > 1000) {
               this.app.alertHost.show(3, alertDismissId, this);
               this.app.alertHost.setRightLabel(UiStrings.getString(1));
               this.app.alertHost.setMessage(UiStrings.getString(305, new String[]{String.valueOf(1000)}));
            } else {
               this.draft.setBody(body);
            }

            this.refreshPictures();
         } else if(slot == -1) {
            this.app.alertHost.show(3, alertDismissId, this);
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            this.app.alertHost.setMessage(UiStrings.getString(303));
         } else if(slot == -2) {
            this.app.alertHost.show(3, alertDismissId, this);
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            this.app.alertHost.setMessage(UiStrings.getString(304));
         } else if(slot == -3) {
            this.app.alertHost.show(3, alertDismissId, this);
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            this.app.alertHost.setMessage(UiStrings.getString(308, new String[]{String.valueOf(5)}));
         }
      } else if(source.equals(this.symbolPicker)) {
         ++this.app.statsRecorder.symbolCount;
         this.app.statsRecorder.save();
         // When the picker was opened from the body editor, the symbol goes into the editor text.
         // Otherwise it is appended to the draft body.
         if(this.symbolPicker.isForTextBox()) {
            String text = new StringBuffer(String.valueOf(this.textBox.getString())).append(SymbolPicker.symbols[this.symbolPicker.getSelectedIndex()]).toString();
            this.symbolPicker.close();
            if(text.length() > 1000) {
               super.display.showAlert(new Alert(UiStrings.getString(310), UiStrings.getString(306, new String[]{String.valueOf(1000)}), null, AlertType.ERROR));
            } else {
               this.textBox.setString(text);
            }
         } else {
            String symbol = SymbolPicker.symbols[this.symbolPicker.getSelectedIndex()];
            if(this.draft.getBody().length() + symbol.length() > 1000) {
               this.app.alertHost.show(3, alertDismissId, this);
               this.app.alertHost.setRightLabel(UiStrings.getString(1));
               this.app.alertHost.setMessage(UiStrings.getString(306, new String[]{String.valueOf(1000)}));
            } else {
               this.draft.setBody(new StringBuffer(String.valueOf(this.draft.getBody())).append(symbol).toString());
            }

            this.refreshPictures();
            this.symbolPicker.close();
         }
      } else if(source.equals(this.app.alertHost)) {
         int id;
         // Retry runs submit again, which uploads any still-pending pictures before posting.
         if((id = this.app.alertHost.getId()) == errorRetryId) {
            this.app.alertHost.close();
            this.submit();
         } else if(id == successOkId) {
            this.app.alertHost.close();
            super.display.goBack();
            String url = RequestBuilder.buildUrl((byte)21, 4, new StringBuffer("&B_UID=").append(DataManager.getUserId()).append("&bId=").append(this.postId).toString());
            this.app.loadUrlSimple(url, false);
         } else if(id == saveDraftId) {
            this.app.alertHost.close();
            this.draft.save();
         } else if(id == discardId) {
            // Discard saves the current draft before emptying the body.
            this.draft.save();
            this.draft.setBody("");
            this.refreshPictures();
            this.app.alertHost.close();
         }
      }

   }

   /**
    * Controls whether the next successful submit deletes the stored draft record.
    */
   public final void setKeepDraft(boolean keep) {
      this.keepDraft = keep;
   }

   /**
    * The title and then the body must be non-empty, each with its own message. The pending total
    * is taken before the first upload so progress can show it.
    */
   private void submit() {
      if(this.draft.getTitle().equals("")) {
         this.app.alertHost.show(1, alertDismissId, this);
         this.app.alertHost.setRightLabel(UiStrings.getString(1));
         this.app.alertHost.setMessage(UiStrings.getString(311));
      } else if(this.draft.getBody().equals("")) {
         this.app.alertHost.show(1, alertDismissId, this);
         this.app.alertHost.setRightLabel(UiStrings.getString(1));
         this.app.alertHost.setMessage(UiStrings.getString(312));
      } else {
         // local pictures are uploaded first, then the post itself
         int slot = this.draft.nextPendingPicture(0);
         this.loadedCount = 0;
         this.loadTotal = this.draft.countPendingPictures(0);
         if(slot != -1) {
            this.startLoad(slot);
         } else {
            this.startSubmit();
         }

      }
   }

   /**
    * Each slot whose data starts with byte 1 holds a URL. Its reference is replaced by an [img]
    * tag, and newlines become [br/]. Example: "a/pic0\nb" with slot 0 holding u.jpg gives
    * "a[img]u.jpg[/img][br/]b". A picture still of type 0 keeps its reference.
    */
   private String buildPostText() {
      String text = this.draft.getBody();

      for(int i = 0; i < 5; ++i) {
         byte[] picture;
         if((picture = this.draft.getPicture(i)) != null && picture[0] == 1) {
            String url = new String(picture, 1, picture.length - 1);
            text = HttpReply.replaceAll(text, new StringBuffer("/pic").append(Integer.toHexString(i)).toString(), new StringBuffer("[img]").append(url).append("[/img]").toString());
         }
      }

      return HttpReply.replaceAll(text, "\n", "[br/]");
   }

   public final void onDismiss(Object source) {
      // Dismissing capture returns to the camera view when a preview exists, and otherwise closes
      // it.
      if(source instanceof ImageSource) {
         if(ImageSource.hasPreview()) {
            ImageSource.showCamera();
         } else {
            ImageSource.close();
         }
      } else if(source.equals(this.symbolPicker)) {
         ++this.app.statsRecorder.symbolCount;
         this.app.statsRecorder.save();
         this.symbolPicker.close();
      } else if(source.equals(this.app.alertHost)) {
         int id;
         // Of the known dialog ids, only discardId reaches the clearing branch. It empties the
         // body without the save that confirming does.
         if((id = this.app.alertHost.getId()) != alertDismissId && id != errorRetryId && id != successOkId && id != saveDraftId && id != checkMemoryId && id == discardId) {
            this.draft.setBody("");
            this.refreshPictures();
         }

         this.app.alertHost.close();
      } else if(source.equals(this.app.connector)) {
         int id;
         // Cancelling forgets the request id, so a late reply no longer matches. A cancelled
         // upload stops the chain because only the reply handlers start the next step.
         if((id = this.app.connector.getId()) == submitCancelId) {
            this.app.listener.cancel(this.submitRequestId);
            this.submitRequestId = -1;
         } else if(id == loadCancelId) {
            this.app.listener.cancel(this.loadRequestId);
            this.loadRequestId = -1;
         }

         this.app.connector.close();
      }
   }

   /**
    * Events are handled exactly like callbacks.
    */
   public final void onEvent(Object source) {
      this.onCallback(source);
   }

   public final void onResponse(HttpReply request, HttpReply response) {
      byte[] body = response.getBody();
      int id;
      // Only positive ids are handled, and parse failures are swallowed by the catch below.
      if((id = request.getId()) > 0) {
         try {
            if(id == this.categoryRequestId) {
               this.categoryRequestId = -1;
               String[] list;
               // The category reply has status "0" first, then a count, then names. Example:
               // ["0","2","A","B"] gives categories {"A","B"} with A selected. loadTimer -1 stops
               // the timeout.
               if((list = Requests.parseList(body)) != null && list.length > 0 && list[0].equals("0")) {
                  this.categories = new String[Integer.parseInt(list[1].trim())];
                  System.arraycopy(list, 2, this.categories, 0, this.categories.length);
                  this.selectedCategory = 0;
                  this.draft.setCategory(this.categories[0]);
                  this.scroller.refresh();
                  this.loadTimer = -1;
               }
            }

            if(id == this.submitRequestId) {
               this.submitRequestId = -1;
               this.app.connector.close();
               String[] fields = null;
               String result;
               // The result tag value is parsed as an integer. A value of 0 or more is the new
               // post id, and negative values are error codes.
               if(!(result = HttpReply.getTagValue("result", HttpReply.decode(body, 0, body.length).trim())).equals("")) {
                  fields = new String[]{result};
               }

               if(fields != null && fields.length > 0) {
                  int code;
                  if((code = Integer.parseInt(fields[0].trim())) >= 0) {
                     // On success the title and body are cleared. The draft record is deleted only
                     // if keepDraft was false.
                     this.draft.setTitle("");
                     this.draft.setBody("");
                     this.refreshPictures();
                     this.app.alertHost.show(0, successOkId, this);
                     this.app.alertHost.setLeftLabel(UiStrings.getString(323));
                     this.app.alertHost.setRightLabel(UiStrings.getString(1));
                     StringBuffer message = new StringBuffer();
                     message.append(UiStrings.getString(313));
                     this.app.alertHost.setMessage(message.toString());
                     this.postId = code;
                     this.waitTicks = 0;
                     if(!this.keepDraft) {
                        Prefs.delete(Settings.draftRecord);
                     }

                     this.keepDraft = true;
                     return;
                  }

                  this.app.alertHost.show(3, errorRetryId, this);
                  this.app.alertHost.setLeftLabel(UiStrings.getString(0));
                  this.app.alertHost.setRightLabel(UiStrings.getString(2));
                  String reason;
                  // Known codes map to specific messages, some with the code appended as
                  // "(ID=code)". Unknown codes get generic text 752.
                  switch(code) {
                  case -1105:
                     reason = new StringBuffer(String.valueOf(UiStrings.getString(752))).append("(ID=").append(code).append(")").toString();
                     break;
                  case -1104:
                     reason = new StringBuffer(String.valueOf(UiStrings.getString(752))).append("(ID=").append(code).append(")").toString();
                     break;
                  case -1103:
                     reason = UiStrings.getString(751);
                     break;
                  case -1102:
                     reason = UiStrings.getString(686);
                     break;
                  case -1101:
                     reason = UiStrings.getString(314);
                     break;
                  case -101:
                     reason = UiStrings.getString(314);
                     break;
                  case -11:
                     reason = UiStrings.getString(315);
                     break;
                  case -10:
                     reason = UiStrings.getString(316);
                     break;
                  case -6:
                     reason = UiStrings.getString(750);
                     break;
                  case -2:
                     reason = new StringBuffer(String.valueOf(UiStrings.getString(752))).append("(ID=").append(code).append(")").toString();
                     break;
                  case -1:
                     reason = new StringBuffer(String.valueOf(UiStrings.getString(752))).append("(ID=").append(code).append(")").toString();
                     break;
                  default:
                     reason = UiStrings.getString(752);
                     break;
                  }

                  StringBuffer message = new StringBuffer();
                  message.append(UiStrings.getString(317));
                  if(reason != null) {
                     message.append('(').append(reason).append("),");
                  }

                  message.append(UiStrings.getString(318));
                  this.app.alertHost.setMessage(message.toString());
                  return;
               }
            } else if(id == this.loadRequestId) {
               this.loadRequestId = -1;
               this.app.alertHost.close();
               String[] fields;
               // The upload reply holds a status first. Status 1 puts the URL from the second
               // field into the slot, marked by a leading 1. Any other status leaves the raw data,
               // and that picture keeps its reference.
               if((fields = Requests.parseFields(body)) != null && fields.length > 0) {
                  if(Integer.parseInt(fields[0].trim()) == 1) {
                     // the stored picture is replaced by its uploaded URL, marked by a leading 1
                     byte[] urlBytes = fields[1].getBytes();
                     byte[] picture = new byte[urlBytes.length + 1];
                     System.arraycopy(urlBytes, 0, picture, 1, urlBytes.length);
                     picture[0] = 1;
                     this.draft.setPicture(picture, this.loadSlot);
                     ++this.loadedCount;
                  }

                  int next;
                  // Whatever the status, the chain moves to the next pending slot after this one
                  // and submits once none are left.
                  if((next = this.draft.nextPendingPicture(this.loadSlot + 1)) != -1) {
                     this.startLoad(next);
                     return;
                  }

                  this.startSubmit();
                  return;
               }
            }
         } catch (Throwable e) {
            // malformed replies are ignored
         }

      }
   }

   public final void onError(HttpReply request, HttpReply response) {
      int id;
      if((id = request.getId()) > 0) {
         // A failed submit shows a message. A failed upload skips that picture and continues the
         // chain. A failed category request only clears its id so a refresh can run again.
         if(id == this.submitRequestId) {
            this.submitRequestId = -1;
            this.app.connector.close();
            this.app.alertHost.show(3, alertDismissId, this);
            this.app.alertHost.setRightLabel(UiStrings.getString(1));
            this.app.alertHost.setMessage(UiStrings.getString(319));
         } else if(id == this.loadRequestId) {
            this.app.alertHost.close();
            this.loadRequestId = -1;
            int next;
            if((next = this.draft.nextPendingPicture(this.loadSlot + 1)) != -1) {
               this.startLoad(next);
            } else {
               this.startSubmit();
            }
         } else if(id == this.categoryRequestId) {
            this.categoryRequestId = -1;
         }
      }

   }

   /**
    * Every failed request may be retried, whatever the attempt count.
    */
   public final boolean shouldRetry(HttpReply request, HttpReply response, int attempt) {
      return true;
   }

   private void startSubmit() {
      String category;
      // An empty category falls back to default name 285's counterpart, string 322, the same one
      // used on timeout.
      if((category = this.draft.getCategory()).length() == 0) {
         category = UiStrings.getString(322);
      }

      String url = RequestBuilder.buildUrl((byte)11, -1, new StringBuffer("&B_UID=").append(DataManager.getUserId()).toString());
      // Posts the converted body, the title, "0" and the category. The connector then offers
      // cancel under submitCancelId.
      HttpReply request = Requests.post(url, this.buildPostText(), this.draft.getTitle(), "0", category, this);
      this.submitRequestId = this.app.listener.enqueue(request);
      this.app.connector.show(submitCancelId, this);
      this.app.connector.setButtonLabel(UiStrings.getString(2));
      this.app.connector.setMessage(UiStrings.getString(320));
   }

   /**
    * The slot's first byte is a type marker, so it is stripped and only the image bytes are
    * uploaded.
    */
   private void startLoad(int slot) {
      this.loadSlot = slot;
      byte[] picture = this.draft.getPicture(slot);
      byte[] imageData = new byte[picture.length - 1];
      System.arraycopy(picture, 1, imageData, 0, imageData.length);
      String url = RequestBuilder.buildUrl((byte)9, -1, new StringBuffer("&B_UID=").append(DataManager.getUserId()).toString());
      HttpReply request = Requests.upload(url, imageData, this);
      this.loadRequestId = this.app.listener.enqueue(request);
      this.app.connector.show(loadCancelId, this);
      this.app.connector.setButtonLabel(UiStrings.getString(2));
      StringBuffer message = new StringBuffer();
      // Progress shows successes so far over the starting total. Example: after one success out of
      // three it ends in "1/3)".
      message.append(UiStrings.getString(465)).append(this.loadedCount).append('/').append(this.loadTotal).append(')');
      this.app.connector.setMessage(message.toString());
   }

   public final boolean isUploadPending() {
      return this.imageUploadPending;
   }

   /**
    * Clearing the target lets the next upload visit record the page current at that time.
    */
   public final void clearUploadTarget(String url) {
      this.uploadTarget = null;
   }

   /**
    * Moves focus to the body, since 2 % 3 is 2 with the three areas.
    */
   public final void onSectionChanged(int newSection) {
      if(this.areas != null) {
         this.section = 2 % this.areas.length;
      }

   }

   public final void pointerPressed(int x, int y) {
      // The scroll offset and y are saved at every press so a later drag is measured from here.
      this.dragStartOffset = this.scrollBar.top;
      this.dragMoved = 0;
      this.dragStartY = y;
      // Soft key areas become key codes -6 and -7, so taps reuse handleKey's logic.
      if(this.ui.getLeftSoftKeyArea().contains(x, y)) {
         this.handleKey(-6);
      } else if(this.ui.getRightSoftKeyArea().contains(x, y)) {
         this.handleKey(-7);
      } else if(!Platform.isDialogShowing() && !this.app.connector.isVisible()) {
         if(this.pictureMenu.isVisible()) {
            this.pictureMenu.pointerPressed(x, y);
         } else if(this.commandMenu.isVisible()) {
            this.commandMenu.pointerPressed(x, y);
         } else {
            for(int i = 0; i < this.areas.length; ++i) {
               if(this.areas[i].contains(x, y)) {
                  // The section before this tap is saved so pointerReleased can tell a first tap,
                  // which only focuses, from a second tap, which activates. A tapped category
                  // stays closed.
                  this.previousSection = this.section;
                  if(this.section != i) {
                     this.section = i;
                     if(i == 1) {
                        this.navigating = false;
                     } else {
                        this.navigating = true;
                     }
                  }
                  break;
               }
            }
         }

      }
   }

   public final void pointerReleased(int x, int y) {
      // The drag state is reset on every release.
      this.dragStartOffset = 0;
      this.dragMoved = 0;
      this.dragStartY = 0;
      if(!this.ui.getLeftSoftKeyArea().contains(x, y) && !this.ui.getRightSoftKeyArea().contains(x, y)) {
         if(Platform.isDialogShowing() || this.app.connector.isVisible()) {
            return;
         }

         if(this.pictureMenu.isVisible()) {
            this.pictureMenu.pointerReleased(x, y);
         } else if(this.commandMenu.isVisible()) {
            this.commandMenu.pointerReleased(x, y);
         } else if(!super.dragged) {
            for(int i = 0; i < this.areas.length; ++i) {
               if(this.areas[i].contains(x, y)) {
                  // a second tap on the focused area activates it
                  if(this.previousSection == i) {
                     if(i == 1) {
                        if(this.categories != null && this.categories.length > 0) {
                           // A second tap on the category opens a native List of choice type 3,
                           // IMPLICIT, handled in commandAction.
                           List list = new List("\u7c7b\u522b", 3, this.categories, null);
                           list.addCommand(this.listSelectCommand);
                           list.addCommand(this.listBackCommand);
                           list.setCommandListener(this);
                           super.display.show(list, true);
                        }
                     } else if(i == 2) {
                        // A second tap on the body's scroll track scrolls. Anywhere else in the
                        // body it sends FIRE, which opens the editor.
                        if(this.scrollBar.lineCount > this.scrollBar.visibleLines - 1 && this.ui.scrollBarParts[3].contains(x, y)) {
                           this.handlePointer(x, y);
                        } else {
                           this.handleKey(((Canvas)this.app.display).getKeyCode(8));
                        }
                     } else {
                        this.handleKey(((Canvas)this.app.display).getKeyCode(8));
                     }
                  }
                  break;
               }
            }
         }
      }

      // Cleared after the release is handled so the next tap is not treated as a drag.
      super.dragged = false;
   }

   public final void pointerDragged(int x, int y) {
      if(!Platform.isDialogShowing() && !this.app.connector.isVisible()) {
         super.dragged = true;
         if(this.pictureMenu.isVisible()) {
            this.pictureMenu.pointerDragged(x, y);
         } else if(this.commandMenu.isVisible()) {
            this.commandMenu.pointerDragged(x, y);
         } else {
            // Drag scrolling applies only when there are at least as many lines as visible rows.
            if(this.scrollBar.lineCount > this.scrollBar.visibleLines - 1) {
               this.handlePointer(x, y);
            }

         }
      }
   }

   /**
    * Works only inside the body. The first two scroll bar parts step one line, the third is
    * ignored, the fourth is the track, and anywhere else drags the text.
    */
   private void handlePointer(int x, int y) {
      if(this.areas[2].contains(x, y)) {
         if(this.ui.scrollBarParts[0].contains(x, y)) {
            this.handleKey(-1);
         } else if(this.ui.scrollBarParts[1].contains(x, y)) {
            this.handleKey(-2);
         } else if(!this.ui.scrollBarParts[2].contains(x, y)) {
            if(this.ui.scrollBarParts[3].contains(x, y)) {
               // tapping the track scrolls until the tapped line is centered
               int targetLine = (y - this.ui.scrollBarParts[3].y) * this.scrollBar.lineCount / (this.ui.scrollBarParts[3].height - this.ui.scrollBarParts[2].height);
               // The track tap maps y to a line and scrolls it to the middle. Example: track at y
               // 100, height 150, thumb 30, 24 lines, tap at y 160 gives 60*24/120 = 12. With 6
               // visible and top 2, delta is 12-2-3 = 7 steps down, each checked against the
               // bounds.
               int delta;
               if((delta = targetLine - this.scrollBar.top - this.scrollBar.visibleLines / 2) < 0) {
                  for(int i = 0; i < -delta; ++i) {
                     if(this.scrollBar.top > 0) {
                        this.handleKey(-1);
                     }
                  }
               } else {
                  for(int i = 0; i < delta; ++i) {
                     if(this.scrollBar.top < this.scrollBar.lineCount - this.scrollBar.visibleLines) {
                        this.handleKey(-2);
                     }
                  }
               }
            } else {
               // dragging the text scrolls it by whole lines
               int movedLines;
               // The drag offset is counted in whole lines. Example: 45 px down with 15 px lines
               // gives 3, so top becomes the start offset minus 3, clamped to 0 and to lineCount -
               // visibleLines.
               if((movedLines = (y - this.dragStartY) / ScrollBar.lineHeight(this.scrollBar)) != 0) {
                  this.scrollBar.top = this.dragStartOffset - movedLines;
                  if(this.scrollBar.top < 0) {
                     this.scrollBar.top = 0;
                  } else if(this.scrollBar.top > this.scrollBar.lineCount - this.scrollBar.visibleLines) {
                     this.scrollBar.top = this.scrollBar.lineCount - this.scrollBar.visibleLines;
                  }
               }
            }
         }

      }
   }

   /**
    * Static accessors give code outside the class access to the private category, selection and
    * layout state.
    */
   static String[] getCategories(ComposeScreen screen) {
      return screen.categories;
   }

   static int getSelectedCategory(ComposeScreen screen) {
      return screen.selectedCategory;
   }

   static Rect[] getAreas(ComposeScreen screen) {
      return screen.areas;
   }

   static void setSelectedCategory(ComposeScreen screen, int index) {
      screen.selectedCategory = index;
   }

   /**
    * Always closes the category list by clearing navigating.
    */
   static void stopNavigating(ComposeScreen screen, boolean flag) {
      screen.navigating = false;
   }
}
