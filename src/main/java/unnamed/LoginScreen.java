/*
 * Runs a login screen on a MIDP canvas. It loads up to three saved accounts and lets the user type
 * an account number and password, either inline in InputFields or in a system TextBox. The user
 * can toggle eight login options and start a login through DataManager. Painting and input share
 * focusIndex (0 account, 1 password, 2 to 5 option cells, 6 settings link) and the hitAreas
 * rectangles, which paintLogin rebuilds and the pointer handlers test. viewState 1 shows
 * scrollable help text before the form. viewState 0 shows the form, or a progress panel while busy
 * is set. onEnter and onResume reload accounts and apply the first one; selectAccount unpacks its
 * stored flag bits into optionStates and doLogin packs them back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.tencent.kqq2006.AppInfo;

/**
 * Acts as its own dialog listener, canvas input handler and TextBox command listener, so every
 * callback must first check which dialog id, command or view state it belongs to.
 */
public final class LoginScreen extends Screen implements DialogListener,InputHandler, CommandListener
{
  /**
   * Left soft key label used only in the idle form state, when no menu, dropdown or field editor
   * is open.
   */
  private final String menuCommandLabel;
  /**
   * Label of the last main-menu item, which issues command 8 and returns to the canvas.
   */
  private final String exitLabel;
  private static final String titleLabel;
  /**
   * Status line shown in the busy panel when DataManager.login returns -3; the panel is still
   * shown in that case.
   */
  private static final String errorMessage;
  private static final String okHint;
  private static final String nameLabel;
  private static final Font labelFont;
  /**
   * Height of labelFont, used to centre text in the 40-pixel form rows and to size the tip box and
   * the busy panel.
   */
  private static final int fontHeight;
  /**
   * Pixel width of titleLabel; both input fields start titleWidth + 3 pixels right of contentX.
   */
  private static final int titleWidth;
  private static final int maxFieldWidth;
  /**
   * Width of the input-mode box drawn under the password field: the width of "ABC" plus 2;
   * paintLogin adds 4 more when drawing it.
   */
  private static final int modeBoxWidth;
  /**
   * Busy panel width. initEdgeArrays sizes its arrays as panelWidth - 4, and paint draws them with
   * that same width, so this value must not change after initEdgeArrays runs.
   */
  private static int panelWidth = 206;
  /**
   * Busy panel height. The 67 matches paint's 8-pixel top margin, 54-pixel logo and 5-pixel gap.
   * Then come the status line, gaps, a four-line tip box and a bottom margin. With fontHeight 14
   * it is 67 + 14 + 2 + 5 + 64 + 5 = 157.
   */
  private static final int panelHeight;
  /**
   * Distinct ids from Platform.nextId. The dialog callbacks compare controller.dialog.getId()
   * against them to tell the showMessage prompt, the network prompt and the command-1024
   * confirmation apart.
   */
  private static final int saveDialogId;
  private static final int cancelDialogId;
  private static final int loginDialogId;
  private AppContext controller;
  public SettingsView settingsView;
  /**
   * Eight option labels indexed like optionStates; the form draws labels 0 to 3 next to
   * checkboxes.
   */
  static String[] optionLabels;
  /**
   * Login options, with 0 and 7 on by default. doLogin packs all eight into the login flag word,
   * and selectAccount restores them from a saved account's flags.
   */
  boolean[] optionStates;
  
  /**
   * 0 is the account field, 1 the password field and 6 the settings link. Values 2 to 5 select
   * option f - 2 in both layouts, arranged as a column normally and as a 2x2 grid when compact.
   */
  private int focusIndex;
  /**
   * Holds the form's vertical extent (288, or 208 when compact); layout uses it only to centre the
   * form vertically.
   */
  private int contentWidth;
  /**
   * Holds the form's horizontal extent; layout derives it from the area width and uses it for the
   * field widths.
   */
  private int contentHeight;
  private int contentX;
  private int contentY;
  /**
   * TextBox built by openEditor when AppInfo.useTextBox is set; commandAction reads its text.
   */
  private TextBox editBox;

  private Command okCommand;
  private Command cancelCommand;
  /**
   * While true, paint draws the progress panel and onKeyPressed only accepts the right soft key,
   * which cancels the login.
   */
  boolean busy;
  
  /**
   * Last account number confirmed or selected; the TextBox Cancel command re-parses it to restore
   * the previous account.
   */
  private String accountIdText;
  /**
   * Last password confirmed or selected; the TextBox Cancel command puts it back into the password
   * field.
   */
  private String passwordText;
  private Command verifyCommand;
  private Command exitCommand;
  /**
   * Line shown under the logo in the busy panel; setStatus replaces it.
   */
  private String statusMessage;
  /**
   * Entry index of the tip shown in the busy panel. It stays -1 until doLogin picks a random
   * entry.
   */
  private int captchaIndex;
  /**
   * mainMenu is the soft-key menu built on each -6 press; popupMenu is its submenu, filled by
   * command 6.
   */
  private PopupMenu mainMenu;
  private PopupMenu popupMenu;

  private boolean hadError;
  /**
   * captionVisible and inverted are flipped together in the help view. On leaving, captionVisible
   * is saved with setHelpEnabled, and onResume only considers the help view while captionVisible
   * is true.
   */
  private boolean captionVisible;
  private String helpTextValue;
  private boolean inverted;
  /**
   * 0 draws the login form or busy panel, 1 draws the help text.
   */
  private int viewState;
  /**
   * Wrapped help lines, each stored as a char[]; lineCount caches its size.
   */
  private Vector lines;
  private Font textFont;
  /**
   * scrollOffset is the first visible help line and pageSize how many lines fit on the area.
   * extraRows reserves rows below the text for the checkbox when limiting the scroll.
   */
  private int scrollOffset;
  private int pageSize;
  private int lineCount;
  private int extraRows;
  /**
   * Parallel arrays of length accountCount holding the valid saved slots in slot order;
   * reloadAccounts rebuilds them all together.
   */
  private String[] accountNames;
  private String[] accountLabels;
  private long[] accountNumbers;
  private int[] accountFlags;
  private byte[] accountTypes;
  private byte[][] accountData;
  private String[] accountExtras;
  /**
   * While open, dropdownIndex ranges from 0 to accountCount; index accountCount is the extra entry
   * for typing a new account.
   */
  private boolean dropdownOpen;
  private int dropdownIndex;
  private int accountCount;
  private InputField accountField;
  private InputField passwordField;
  /**
   * Time the star key went down, or 0 when it is not held. Each press sets it only if it is 0, and
   * release resets it.
   */
  private long clickStartTime;
  /**
   * Column of the /login.png sprite strip, cycling 0, 1, 2.
   */
  private int animFrame;
  /**
   * One-pixel gradient rows for the busy panel, filled by initEdgeArrays; paint skips any that are
   * still null.
   */
  private static int[] topEdge;
  private static int[] middleEdge;
  private static int[] bottomEdge;
  /**
   * Seven rectangles whose index is the focusIndex a tap selects; paintLogin rewrites them on each
   * full repaint.
   */
  private Rect[] hitAreas;
  /**
   * Set when the screen is shorter than 280 pixels. It switches the options to a 2x2 grid and
   * changes arrow-key navigation.
   */
  private boolean compactLayout;

  // Precomputes the gradient lines drawn across the busy panel.
  public static void initEdgeArrays()
  {
    // Each array holds one RGB pixel per column across the panel's inner width, 202 with the
    // default width of 206.
    topEdge = new int[panelWidth - 4];
    middleEdge = new int[panelWidth - 4];
    bottomEdge = new int[panelWidth - 4];
    // Fills from both ends toward the middle. Entry j blends the start colour toward the centre
    // colour by j/(i/2), and mirror entry i-1-j does the same from the end colour. With i = 202,
    // indices 0 to 100 and 201 down to 101 are all set; an odd length would leave the middle entry
    // at 0.
    int i = topEdge.length;
    int j = 0;
    do
    {
      if (j >= i / 2)
      {
        j = 0;
        break;
      }
      int k = GraphicsUtil.blendColor(AppContext.theme.topLineStart, AppContext.theme.topLineCenter, j, i / 2);
      topEdge[j] = k;
      k = GraphicsUtil.blendColor(AppContext.theme.topLineEnd, AppContext.theme.topLineCenter, j, i / 2);
      topEdge[(i - 1 - j)] = k;
      j++;
    }while (true);
    // Same symmetric fill for the middle row; the loop after it fills the bottom row.
    for (j = 0; j < i / 2; j++)
    {
      int m = GraphicsUtil.blendColor(AppContext.theme.midLineStart, AppContext.theme.midLineCenter, j, i / 2);
      middleEdge[j] = m;
      m = GraphicsUtil.blendColor(AppContext.theme.midLineEnd, AppContext.theme.midLineCenter, j, i / 2);
      middleEdge[(i - 1 - j)] = m;
    }
    for (j = 0; j < i / 2; j++)
    {
      int n = GraphicsUtil.blendColor(AppContext.theme.bottomLineStart, AppContext.theme.bottomLineCenter, j, i / 2);
      bottomEdge[j] = n;
      n = GraphicsUtil.blendColor(AppContext.theme.bottomLineEnd, AppContext.theme.bottomLineCenter, j, i / 2);
      bottomEdge[(i - 1 - j)] = n;

    }
  }

  /**
   * Only builds commands, menus and fields. Positions come from layout, and the account arrays
   * stay null until reloadAccounts runs from onEnter or onResume.
   */
  public LoginScreen(int id, String title, AppContext context)
  {
    super(2, title);
    UiStrings.getString(1);
    this.menuCommandLabel = UiStrings.getString(30);
    this.exitLabel = UiStrings.getString(263);
    // Defaults match resetOptions: options 0 and 7 on, the rest off.
    boolean[] states = new boolean[8];
    states[0] = true;
    states[7] = true;
    this.optionStates = states;
    this.focusIndex = 0;
    this.contentWidth = 0;
    this.contentHeight = 0;
    this.contentX = 0;
    this.contentY = 0;
    // MIDP command type 4 is OK and 2 is BACK. okCommand and cancelCommand are the ones openEditor
    // attaches to its TextBox editors.
    this.okCommand = new Command(UiStrings.getString(0), 4, 1);
    this.cancelCommand = new Command(UiStrings.getString(1), 2, 2);
    this.busy = false;
    this.verifyCommand = new Command(UiStrings.getString(0), 4, 1);
    this.exitCommand = new Command(UiStrings.getString(1), 2, 2);
    this.statusMessage = UiStrings.getString(157);
    this.captchaIndex = -1;
    this.hadError = false;
    this.captionVisible = true;
    this.helpTextValue = null;
    this.inverted = false;
    this.viewState = 0;
    this.lines = null;
    this.textFont = TextUtil.defaultFont;
    this.scrollOffset = 0;
    this.pageSize = 0;
    this.lineCount = 0;
    // Two rows below the help text hold the checkbox, so scrolling may go two lines past the last
    // text line.
    this.extraRows = 2;
    this.dropdownOpen = false;
    this.dropdownIndex = 0;
    this.accountCount = 0;
    new TextField(UiStrings.getString(163), "", 16, 65536);
    new StringItem("", "");
    this.animFrame = 0;
    Rect[] areas = new Rect[7];
    areas[0] = new Rect();
    areas[1] = new Rect();
    areas[2] = new Rect();
    areas[3] = new Rect();
    areas[4] = new Rect();
    areas[5] = new Rect();
    areas[6] = new Rect();
    this.hitAreas = areas;
    this.compactLayout = false;
    this.controller = context;
    this.mainMenu = new PopupMenu(context.canvas);
    this.popupMenu = new PopupMenu(context.canvas, 1);
    // The account field takes up to 10 characters and the password field 16 in password mode, the
    // same limits openEditor gives its TextBoxes.
    this.accountField = new InputField(context.canvas, "", 10, 0);
    this.passwordField = new InputField(context.canvas, "", 16, InputField.passwordMode);
    // Initial guess from the canvas height; layout recomputes it from the screen bounds.
    this.compactLayout = (context.canvas.getHeight() < 280);
  }

  public final void layout()
  {
    // Must run before paintLogin, which reads contentX, contentY and the field bounds set here.
    this.compactLayout = (super.canvas.getScreenBounds().height < 280);
    // Width is the area width less 10 pixels each side, capped at the widest field plus label, gap
    // and margin. For example, an area 240 wide gives 220 unless the cap is smaller, and then
    // contentX = (240 - 220) / 2 = 10.
    this.contentHeight = (super.canvas.getAreaWidth() - 20);
    this.contentHeight = Math.min(this.contentHeight, maxFieldWidth + titleWidth + 3 + 20);
    if (!this.compactLayout)
      this.contentWidth = 288;
    else
      this.contentWidth = 208;
    this.contentX = ((super.canvas.getAreaWidth() - this.contentHeight) / 2);
    // Centres the form vertically, then lifts it 10 pixels.
    this.contentY = ((super.canvas.getAreaHeight() - this.contentWidth) / 2 - 10);
    // Each field starts 3 pixels right of the label and is centred in a 40-pixel row. The password
    // row is the second row, at contentY + 40.
    int i = this.contentX + titleWidth + 3;
    int j = this.contentY + (40 - this.accountField.getBounds().height) / 2;
    this.accountField.setPosition(i, j, this.contentHeight - titleWidth - 3);

    j = this.contentY + 40 + (40 - this.accountField.getBounds().height) / 2;
    this.passwordField.setPosition(i, j, this.contentHeight - titleWidth - 3);

  }

  public final void paint(Graphics graphics)
  {
    switch (this.viewState)
    {
    case 0:
      // Outside the busy state the login form is drawn instead of the progress panel.
      if (!this.busy)
      {
        paintLogin(graphics);
        return;
      }
      // Advances the sprite column only when the area width is even.
      if (this.controller.canvas.getAreaWidth() % 2 == 0)
        this.animFrame = (this.animFrame + 1) % 3;
      graphics.setFont(TextUtil.smallFont);
      graphics.setColor(AppContext.theme.backgroundColor);
      graphics.fillRect(0, 0, super.canvas.getAreaWidth(), super.canvas.getAreaHeight());
      Rect savedClip = SpriteDrawer.saveClip(graphics);
      SpriteDrawer.setClip(this.controller.canvas.getContentBounds(), graphics);
      // The shadow and the gradient rows are drawn under a 51-pixel upward translation. The
      // gradient y values add 51 back, so those rows land at tipTop and at the panel's last row.
      graphics.translate(0, -51);
      GraphicsUtil.fillShadow(graphics, 0, 0, this.controller.canvas.getWidth(), this.controller.canvas.getHeight());
      graphics.translate(0, 51);
      SpriteDrawer.setClip(savedClip, graphics);
      // Marks the screen as an overlay and limits its viewport to the canvas content bounds while
      // the panel is shown.
      setOverlay(true);
      setViewport(this.controller.canvas.getContentBounds());
      // Centres the panel; its fill and outlines are inset 2 pixels from these coordinates.
      int panelX = (super.canvas.getAreaWidth() - panelWidth) / 2;
      int panelY = (super.canvas.getAreaHeight() - panelHeight) / 2;
      graphics.setColor(AppContext.theme.panelFillColor);
      graphics.fillRect(panelX + 2, panelY + 2, panelWidth - 3, panelHeight - 3);
      GraphicsUtil.drawOutline(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4, AppContext.theme.panelOutlineColor, graphics);
      GraphicsUtil.drawOutlineWide(panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4, AppContext.theme.panelFrameColor, graphics);
      int logoX = (super.canvas.getAreaWidth() - 54) / 2;
      int top = panelY + 8;
      // Draws the 54-by-54 region starting at x = 54 * animFrame of the strip, anchored top-left
      // (20).
      SpriteDrawer.drawRegion(ImageLoader.getImage("/login.png"), logoX, top, 54 * this.animFrame, 0, 54, 54, 20, graphics);
      top += 54 + 5;
      graphics.setColor(0);
      // Anchor 17 is TOP|HCENTER, so the status text is centred on the area.
      TextUtil.drawString(this.statusMessage, super.canvas.getAreaWidth() / 2, top, 17, graphics);
      top += fontHeight + 5;
      int tipTop = top;
      // Tip text comes from text table 5 or 4, depending on useExtendedTips, at entry
      // captchaIndex. Addition binds tighter than shift, so the box height is (fontHeight + 2) <<
      // 2, which is four lines: 64 pixels for fontHeight 14.
      SpriteDrawer.drawText(graphics, DataStore.getText(DataManager.useExtendedTips() ? 5 : 4, this.captchaIndex), TextUtil.smallFont, AppContext.theme.tipTextColor, panelX + 7, top + 5 + 2, panelWidth - 14, fontHeight + 2 << 2, 2);
      graphics.translate(0, -51);
      // Top and middle gradient rows form a two-pixel divider at the top of the tip box; the
      // bottom row edges the panel.
      if (topEdge != null)
        graphics.drawRGB(topEdge, 0, panelWidth - 4, panelX + 2, tipTop + 51, panelWidth - 4, 1, false);
      if (middleEdge != null)
        graphics.drawRGB(middleEdge, 0, panelWidth - 4, panelX + 2, tipTop + 51 + 1, panelWidth - 4, 1, false);
      if (bottomEdge != null)
        graphics.drawRGB(bottomEdge, 0, panelWidth - 4, panelX + 2, panelY + panelHeight - 1 + 51, panelWidth - 4, 1, false);
      graphics.translate(0, 51);
      // The left soft label is cleared; the right soft key, -7, cancels the login in onKeyPressed.
      super.leftLabel = "";
      super.rightLabel = UiStrings.getString(2);
      break;

    // Help view: wrapped text lines, then a checkbox showing inverted, which FIRE toggles.
    case 1:
      graphics.setColor(AppContext.theme.backgroundColor);
      graphics.fillRect(0, 0, super.canvas.getAreaWidth(), super.canvas.getAreaHeight());
      // Saves the clip and font before drawing and restores both afterwards, so the scroll bar is
      // drawn with the caller's clip.
      if ((this.helpTextValue != null) && (this.helpTextValue.length() > 0))
      {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Font savedFont = graphics.getFont();
        int areaHeight = super.canvas.getAreaHeight();
        int lineHeight = 4 + this.textFont.getHeight();
        int textTop = 8 - this.scrollOffset * lineHeight;
        graphics.setClip(0, 0, super.canvas.getAreaWidth(), areaHeight);
        graphics.setColor(AppContext.theme.textColor);
        graphics.setFont(this.textFont);
        int line;
        for (line = 0; line < this.lineCount; line++)
          TextUtil.drawString(new String((char[])this.lines.elementAt(line)), 7, textTop + line * lineHeight, 20, graphics);
        Font font = TextUtil.smallFont;
        String label = UiStrings.getString(414);
        int labelWidth = font.stringWidth(label);
        int boxX = (this.controller.canvas.getContentBounds().width - 14 - labelWidth) / 2;
        // The checkbox sits one blank line below the last text line, which is why extraRows is 2.
        int boxY = textTop + line * lineHeight + lineHeight;
        int innerHeight = Math.max(14, font.getHeight());
        int boxHeight = innerHeight + 8;
        graphics.setFont(font);
        AppContext.drawCheckBox(this.inverted, boxX, boxY + (boxHeight - 14) / 2, label, font.getHeight(), graphics);
        AppContext.drawFocus(boxX, boxY, labelWidth + 28, boxHeight, graphics);
        super.leftLabel = UiStrings.getString(0);
        super.rightLabel = "";
        graphics.setFont(savedFont);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Scroll range counts the checkbox rows. For example, 20 lines with pageSize 15 gives 20 +
        // 2 - 15 + 1 = 8 positions, matching the limit of 7 in onKeyPressed.
        if (this.lineCount + this.extraRows > this.pageSize)
          this.controller.drawScrollBar(this.scrollOffset, this.lineCount + this.extraRows - this.pageSize + 1, 0, this.controller.canvas.getContentBounds().width - AppContext.scrollBarWidth, 0, areaHeight, graphics);
      }
      break;
    }
  }

  public final void showMessage(String message, int code){
    // Codes that DataManager flags as needing confirmation get a two-button dialog with
    // saveDialogId, whose cancel button launches ScreenLauncher; other codes get a plain message.
    if(DataManager.needsConfirm(code))
      controller.showDialog(message, UiStrings.getString(0), UiStrings.getString(685), 3, saveDialogId, this);
    else
      controller.showMessage(message, 3);
  }

  public final void showInfo(String message)
  {
    this.controller.showMessage(message, 3);
  }

  private void paintLogin(Graphics g) {
    // Repaints the whole form unless the main menu is open and PopupMenu reports nothing dirty; in
    // that case only the soft labels are refreshed.
    if (!mainMenu.isOpen() || PopupMenu.isDirty()) {
      g.setColor(AppContext.theme.backgroundColor);
      g.fillRect(0, 0, super.canvas.getAreaWidth(), super.canvas.getAreaHeight());
      AppContext.drawTitleBar(0, 0, super.canvas.getAreaWidth(), g);
      g.setFont(labelFont);
      int x = contentX;
      int y = contentY;
      g.setColor(AppContext.theme.textColor);
      // Labels are centred vertically in their 40-pixel row, anchored top-left (20).
      TextUtil.drawString(titleLabel, x, y + (40 - fontHeight) / 2, 20, g);
      int sx = x + titleWidth + 3;
      int h = accountField.getBounds().height;
      int w = accountField.getBounds().width;
      accountField.paint(focusIndex == 0, g);
      // The drop button is a square as tall as the field, drawn inside the field's right end.
      AppContext.drawDropButton(focusIndex == 0, sx + w - h, y + (40 - h) / 2, h , h , g);
		  if (focusIndex == 0) {
		    AppContext.drawFocus(sx, y + (40 - h) / 2, w, h, g);
		  }

      // Hit area 0 covers the account field, so a tap there focuses it or opens the dropdown.
      hitAreas[0].x = sx-1;
      hitAreas[0].y = y + (40 - h) / 2;
      hitAreas[0].width = w;
      hitAreas[0].height = h;
      y += 40;
		  
      g.setColor(AppContext.theme.textColor);
      TextUtil.drawString(nameLabel, x, y + (40 - fontHeight) / 2, 20, g);
      passwordField.paint(focusIndex == 1, g);
		  // Keeps the password row's top for the input-mode box drawn below it.
		  int kk = y;
      hitAreas[1].x = sx;
      hitAreas[1].y = y + (40 - h) / 2;
      hitAreas[1].width = w;
      hitAreas[1].height = h;
      // Options start 48 pixels below the password row, 8 more than a normal row.
      y += 48;
      // Normal layout: five 40-pixel rows, the checkboxes for options 0 to 3 followed by the
      // settings link, which takes focus and hit area 6.
      if (!compactLayout) {
        for (int i = 0; i < 5; ++i) {
          int oh = (i != 4 ? labelFont.stringWidth(optionLabels[i]) : labelFont.stringWidth(UiStrings.getString(567)));
          hitAreas[i + 2].x = sx-4;
          hitAreas[i + 2].y = y + (40 - h - 2) / 2;
          // Hit width is the label width plus 30: a 14-pixel checkbox and 8 pixels of padding on
          // each side.
          hitAreas[i + 2].width = oh + 8 + 14 + 8;
          hitAreas[i + 2].height = h+4;
          if (focusIndex - 2 == i) {
            AppContext.drawFocus(sx-4, y + (40 - h - 2) / 2, oh + 8 + 14 + 8, h + 4, g);
          }
          if (i < 4)
            AppContext.drawCheckBox(optionStates[i], sx, y + 13, optionLabels[i], labelFont.getHeight(), g);
          else {
            // The settings link is a double chevron followed by text 567, indented like the
            // checkbox labels.
            int nn = y + 13;
            g.setColor(AppContext.theme.arrowColor);
            LoginScreen.drawArrow(sx, nn + 3, g);
            TextUtil.drawString(UiStrings.getString(567), sx + 8 + 14, nn + (14 - labelFont.getHeight()) / 2, 20, g);
          }
          y += 40;
        }
      } else {
        // Compact layout: options 0 and 1 in a left column placed from the wider of label i and
        // label i + 1, options 2 and 3 in a right column, and the settings link below.
        int nn = 0;
        for (int i = 0; i < 2; ++i) {
          nn = Math.max(labelFont.stringWidth(optionLabels[i]), labelFont.stringWidth(optionLabels[i + 1]));
          hitAreas[i + 2].x = controller.canvas.getWidth() / 2 - nn - 25;
          hitAreas[i + 2].y = y + (40 - h - 2) / 2;
          hitAreas[i + 2].width = nn + 8 + 14 + 8;
          hitAreas[i + 2].height = h + 4;
          if (focusIndex - 2 == i) {
            AppContext.drawFocus(hitAreas[i + 2].x - 4, y + (40 - h - 2) / 2, nn + 8 + 14 + 8, h + 4, g);
          }
          AppContext.drawCheckBox(optionStates[i], hitAreas[i + 2].x, y + 13, optionLabels[i], labelFont.getHeight(), g);
          y += 40;
        }
        // Moves back up two rows so the right column starts on the same row as the left.
        y -= 80;
        nn = 0;
        for (int j = 2; j < 4; ++j) {
          nn = labelFont.stringWidth(optionLabels[j]);
          // The right column starts 10 pixels right of the canvas centre.
          hitAreas[j + 2].x = controller.canvas.getWidth() / 2 + 10;
          hitAreas[j + 2].y = y + (40 - h - 2) / 2;
          hitAreas[j + 2].width = nn + 8 + 14 + 8;
          hitAreas[j + 2].height = h + 4;
          if (focusIndex - 2 == j) {
            AppContext.drawFocus(hitAreas[j + 2].x - 4, y + (40 - h - 2) / 2, nn + 8 + 14 + 8, h + 4, g);
          }
          AppContext.drawCheckBox(optionStates[j], hitAreas[j + 2].x, y + 13, optionLabels[j], labelFont.getHeight(), g);
          y += 40;
        }
        {
          // The settings link sits in the row below the grid and uses focus index 6, like the
          // normal layout.
          int nn2 = y + 13;
          nn = labelFont.stringWidth(UiStrings.getString(567));
          g.setColor(AppContext.theme.arrowColor);
          LoginScreen.drawArrow(controller.canvas.getWidth() / 2 - nn - 25, nn2 + 3, g);
          TextUtil.drawString(UiStrings.getString(567), controller.canvas.getWidth() / 2 - nn - 25 + 8 + 14, nn2 + (14 - labelFont.getHeight()) / 2, 20, g);
          if (focusIndex == 6) {
            AppContext.drawFocus(controller.canvas.getWidth() / 2 - nn - 29, y + (40 - h - 2) / 2, nn + 8 + 14 + 8, h + 4, g);
          }
          hitAreas[6].x = controller.canvas.getWidth() / 2 - nn - 29;
          hitAreas[6].y = y + (40 - h - 2) / 2;
          hitAreas[6].width = nn + 8 + 14 + 8;
          hitAreas[6].height = h + 4;
        }
      }
      // When the password field has focus, it is outlined. While it is editing, a small box below
      // its right end shows the current input mode.
      if (focusIndex == 1) {
			  int modeW = modeBoxWidth + 4;
			  int modeH = h;
			  int modeX = kk;
			  AppContext.drawFocus(sx, modeX + (40 - h) / 2, w, h, g);
			  if (passwordField.isEditing()) {
			    modeX = sx + w - modeBoxWidth - 2;
			    g.setColor(AppContext.theme.modeFillColor);
		        g.fillRect(modeX, kk + 40, modeW, modeH);
		        g.setColor(AppContext.theme.modeBorderColor);
		        g.drawRect(modeX, kk + 40, modeW - 1, modeH - 1);
		        int mode = passwordField.getInputMode();
		        String modeLabel = "";
		        // modeLower shows abc, modeUpper ABC, and 0 shows 123; any other mode leaves the
		        // box empty.
		        if (mode == InputField.modeLower)
		          modeLabel = "abc";
		        else if (mode == InputField.modeUpper)
		          modeLabel = "ABC";
		        else if (mode == 0)
		          modeLabel = "123";
              g.setColor(AppContext.theme.modeTextColor);
              TextUtil.drawString(modeLabel, modeX + modeW / 2, kk + 40 + (modeH - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER, g);
		      }
      }
      g.setFont(TextUtil.smallFont);
      // Clears the shared dirty flag so the next paint can skip the full redraw while a menu stays
      // open.
      PopupMenu.clearDirty();
      if (mainMenu.isOpen())
        setOverlay(true);
      else
        setOverlay(false);

      // Dropdown rows are the saved account numbers plus text 541 as a final row at index
      // accountCount, opened just under the account field.
      if (dropdownOpen) {
        String[] dropdownItems = new String[accountLabels.length + 1];
        for (int i = 0; i < accountLabels.length; ++i) {
          dropdownItems[i] = accountLabels[i];
        }
        dropdownItems[accountLabels.length] = UiStrings.getString(541);
        controller.drawDropdown(dropdownItems, TextUtil.smallFont, dropdownIndex, sx, 
            contentY + (40 - h) / 2 + h + 2, w, g);
      }
    }
    // Soft labels follow the same order as input handling: menu, then dropdown, then field
    // editing, then the idle form.
    if (mainMenu.isOpen()) {
      mainMenu.setPosition(0, super.canvas.getAreaHeight() - mainMenu.getHeight());
      controller.handler.setMenu(mainMenu);
      super.leftLabel = UiStrings.getString(218);
      super.rightLabel = UiStrings.getString(238);
    } else if (dropdownOpen) {
      super.leftLabel = UiStrings.getString(218);
      super.rightLabel = UiStrings.getString(238);
    } else if (accountField.isEditing() || passwordField.isEditing()) {
      super.leftLabel = UiStrings.getString(0);
      super.rightLabel = UiStrings.getString(257);
    } else {
      super.leftLabel = this.menuCommandLabel;
      super.rightLabel = LoginScreen.okHint;
    }
    // Moves every hit area 48 pixels down after painting; the pointer handlers compare raw x and y
    // against these rectangles.
    for (int i = 0; i < hitAreas.length; ++i) {
      hitAreas[i].y += 48;
    }
  }

  /**
   * Draws two right-pointing chevrons, each 4 pixels wide and 8 tall, the second 6 pixels to the
   * right of the first.
   */
  private static void drawArrow(int x, int y, Graphics g) {
    g.drawLine(x, y, x + 4, y + 4);
    g.drawLine(x, y + 8, x + 4, y + 4);
    g.drawLine(x + 6, y, x + 10, y + 4);
    g.drawLine(x + 6, y + 8, x + 10, y + 4);
  }

  protected final void onEnter(EnterEvent event)
  {
    // Each entry clears any stale busy state and applies the first saved account, if there is one.
    super.onEnter(event);
    this.busy = false;
    reloadAccounts();
    if (this.accountCount > 0) {
      selectAccount(0);
    }
  }

  private void reloadAccounts() {
    // DataManager fills three fixed slots. A slot counts only if isValidNumber accepts its number.
    String[] names = new String[3];
    long[] numbers = new long[3];
    int[] flags = new int[3];
    byte[] types = new byte[3];
    byte[][] data = new byte[3][];
    String[] extras = new String[3];
    DataManager.loadAccounts(numbers, names, flags, types, data, extras);
    accountCount = 3;
    for(int i=0; i<3; i++)
    {
    	if(!DataManager.isValidNumber(numbers[i]))
    	{
    		accountCount--;
    	}
    }

    // Rebuilds all parallel arrays with the valid count. For example, slots valid, invalid, valid
    // give accountCount 2, and indices 0 and 1 take slots 0 and 2.
    accountNumbers = new long[accountCount];
    accountLabels = new String[accountCount];
    accountNames = new String[accountCount];
	accountFlags = new int[accountCount];
	accountTypes = new byte[accountCount];
	accountData = new byte[accountCount][];
	accountExtras = new String[accountCount];

    int k = 0;
    for(int i=0; i<3; i++)
    {
    	if(!DataManager.isValidNumber(numbers[i]))
    		continue;

    	accountNumbers[k] = numbers[i];
    	// Dropdown label is the plain decimal account number.
    	accountLabels[k] = new StringBuffer(String.valueOf(numbers[i])).toString();
    	accountNames[k] = names[i];
    	accountFlags[k] = flags[i];
    	accountTypes[k] = types[i];
    	accountData[k] = data[i];
    	accountExtras[k] = extras[i];
    	k++;
    }
  }

  public final void onKeyReleased(int key) {
    // Key 42 is the star key; its release clears the press time recorded in onKeyPressed.
    if ((this.busy) || (key != 42))
      return;
    this.clickStartTime = 0L;
  }

  public final void onKeyPressed(int key) {
    int action = this.controller.canvas.getGameAction(key);
    // The help view takes every key and returns, so no form handling runs under it.
    if (this.viewState == 1) {
      if ((action = this.controller.canvas.getGameAction(key)) == 8)
      {
        this.inverted = (!this.inverted);
        this.captionVisible = (!this.captionVisible);
      }
      else if (key == -6)
      {
        // -6, the code onPointerPressed sends for the left soft key, saves the help setting and
        // shows the form.
        DataManager.setHelpEnabled(this.captionVisible);
        this.viewState = 0;
      }
      else if (action == 1) {
        if (this.scrollOffset > 0)
          this.scrollOffset -= 1;
      }
      else if (action == 6) {
        // Limits scrolling to extraRows + lineCount - pageSize, so the checkbox rows can be
        // scrolled into view.
        if (this.scrollOffset < this.extraRows + this.lineCount - this.pageSize)
          this.scrollOffset += 1;
      }
      return;
    }

    if (this.busy)
    {
      // While busy, only -7 is handled; it aborts the login and returns to the form.
      if (key == -7) {
        this.busy = false;
        DataManager.cancelLogin();
      }
      return;
    }

    // An open submenu takes keys before the main menu, and the main menu before the dropdown and
    // form.
    if (this.popupMenu.isOpen())
    {
      this.popupMenu.keyPressed(key);
      return;
    }
    if (this.mainMenu.isOpen())
    {
      this.mainMenu.keyPressed(key);
      return;
    }

    if (this.dropdownOpen) {
      int i = this.controller.canvas.getGameAction(key);
      // Up and down move within 0 and accountCount, the index of the new-account row.
      if (i == 1) {
        this.dropdownIndex -= 1;
        if (this.dropdownIndex < 0)
          this.dropdownIndex = 0;
      }
      else if (i == 6) {
        this.dropdownIndex += 1;
        if (this.dropdownIndex > this.accountCount)
          this.dropdownIndex = this.accountCount;
      }
      else if ((key >= 48) && (key <= 57)) {
        // A digit key closes the dropdown, resets the form to defaults and opens the account
        // editor, so typing starts a new number.
        this.dropdownOpen = false;
        resetFields();
        openEditor();
      }
      else if ((i != 8) && (key != -6))
      {
        // Any key other than FIRE or -6 only closes the dropdown, and only for -7 or -11.
        if ((key == -7) || (key == -11))
          this.dropdownOpen = false;
      }
      else if (dropdownIndex < accountCount)
      {
        // FIRE or -6 on a saved row applies that account; on the last row it clears the form and
        // opens the editor.
        dropdownOpen = false;
        selectAccount(dropdownIndex);
      }
      else if (dropdownIndex == accountCount)
      {
        dropdownOpen = false;
        resetFields();
        accountIdText = "";
        passwordText = "";
        openEditor();
      }
      return;
    }

    if (this.accountField.isEditing())
    {
      // A key the field consumes is not treated as navigation. When that key ends account editing,
      // the typed number is matched against the saved accounts.
      if (this.accountField.keyPressed(key)) {
        if (!this.accountField.isEditing())
          tryLoadAccount();
        return;
      }
    }
    else if ((this.passwordField.isEditing()) && 
      (this.passwordField.keyPressed(key))) {
      return;
    }

    if ((key == 42) && (!DataManager.isStarKeyDisabled()))
    {
      // Records only the first press time, so holding the star key does not restart it.
      if (this.clickStartTime == 0L)
        this.clickStartTime = System.currentTimeMillis();
      return;
    }

    if (key == -7)
    {
      // -7 on the idle form runs the login command.
      if ((!this.accountField.isEditing()) && (!this.passwordField.isEditing()))
        handleCommandId(4);
    }
    else if (key == -6)
    {
      if ((!this.accountField.isEditing()) && (!this.passwordField.isEditing()))
      {
        // The menu is rebuilt on every -6. The 1024 item gets argument 0 when the typed number
        // matches a saved account and 2 otherwise, with a matching number shown as a saved one.
        PopupMenu menu = this.mainMenu;
        String text = this.accountField.getText();

        menu.clear();
        menu.add(new MenuItem(UiStrings.getString(158), 4, this, 0));
        menu.add(new MenuItem(UiStrings.getString(561), 82, this.controller, 0));
        String str2 = text;
        boolean bool = false;

        if ((str2 != null) && (str2.length() > 0)) {
          for (int n = 0; n < this.accountNumbers.length; n++)
            if (this.accountNumbers[n] == Long.parseLong(str2)) {
              bool = true;
              break;
            }
        }
        if (bool) {
          this.mainMenu.add(new MenuItem(UiStrings.getString(195), 1024, this, 0));
        }
        else {
          this.mainMenu.add(new MenuItem(UiStrings.getString(195), 1024, this, 2));
        }
        this.mainMenu.add(new MenuItem(UiStrings.getString(260), -51, this.controller, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(159), 5, this, 0));
        this.mainMenu.add(new MenuItem(UiStrings.getString(148), 6, this, 1));
        this.mainMenu.add(new MenuItem(this.exitLabel, 8, this, 0));
        this.mainMenu.setOpen(true);
      }
    }
    else if (DeviceCanvas.isEditKey(key))
    {
      // An edit key opens the editor only when a field has focus.
      if ((this.focusIndex == 0) || (this.focusIndex == 1)) {
        openEditor();
        return;
      }
    }
    else if (action == 1)
    {
      // In the compact grid, up from the link (6) goes to the left column's bottom cell (3), and
      // up from the right column's top cell (4) goes to the password field. Otherwise focus steps
      // back, wrapping 0 to 6.
      if (this.compactLayout) {
        if (this.focusIndex == 6)
          this.focusIndex = 3;
        else if (this.focusIndex == 4)
          this.focusIndex = 1;
        else
          this.focusIndex = ((this.focusIndex - 1 + 7) % 7);
      }
      else {
        this.focusIndex = ((this.focusIndex - 1 + 7) % 7);
      }
      // Leaving a field ends its editing, and a finished account entry is matched against the
      // saved accounts.
      if (this.accountField.isEditing()) tryLoadAccount();
      this.passwordField.setEditing(false);
    }
    else if (action == 6)
    {
      // In the compact grid, down from 3 skips the right column to the link (6), and down from 6
      // wraps to 0. Elsewhere focus steps forward, wrapping.
      if (this.compactLayout) {
        if (this.focusIndex == 3)
          this.focusIndex = 6;
        else if (this.focusIndex == 6)
          this.focusIndex = 0;
        else
          this.focusIndex = ((this.focusIndex + 1) % 7);
      }
      else {
		this.focusIndex = ((this.focusIndex + 1) % 7);
      }
      if (this.accountField.isEditing()) tryLoadAccount();
      this.passwordField.setEditing(false);
    }
    else if (action == 5)
    {
      // Right moves from a left-column cell (2, 3) to the cell beside it (4, 5); left does the
      // reverse.
      if ((this.compactLayout) && ((this.focusIndex == 2) || (this.focusIndex == 3))) {
        this.focusIndex = ((this.focusIndex + 2) % 7);
      }
    }
    else if (action == 2)
    {
      if ((this.compactLayout) && ((this.focusIndex == 4) || (this.focusIndex == 5))) {
        this.focusIndex = ((this.focusIndex - 2) % 7);
      }
    }
    else if (action == 8)
    {
        // FIRE acts on the focused element. On the account field it either finishes editing or,
        // with saved accounts, opens the dropdown at its first row.
        switch (this.focusIndex)
        {

        case 0:
            if (this.accountField.isEditing()) {
                tryLoadAccount();
                return;
              }

            if (this.accountCount > 0) {
                this.dropdownIndex = 0;
                this.dropdownOpen = true;
              }
            else {
                openEditor();
              }
            break;
        case 1:
            openEditor();
            break;
        // Focus f toggles option f - 2.
        case 2:
		case 3:
        case 5:
            optionStates[(this.focusIndex - 2)] = (!optionStates[(this.focusIndex - 2)]);
            break;
        // Option 2 is also pushed at once to DataManager option 0 as 1 or 0.
        case 4:
            optionStates[(this.focusIndex - 2)] = (!optionStates[(focusIndex - 2)]);
            if (optionStates[(this.focusIndex - 2)])
                DataManager.setOption(0, (short)1);
            else
                DataManager.setOption(0, (short)0);

            break;
        // The settings view is created once and reused, refreshed each time before it is shown.
        case 6:
            if (this.settingsView == null) {
                this.settingsView = new SettingsView(this.controller.canvas, this.controller, this, false);
              }
            this.settingsView.setStandalone(false);
            this.settingsView.refresh();
            this.controller.canvas.show(this.settingsView, true);
            break;
        }
	}
  }

  private void tryLoadAccount()
  {
    // Ends account editing and, if the text parses and equals a saved account, applies that
    // account. A non-numeric text is ignored by the catch.
    this.accountField.setEditing(false);
    try {
      long number = Long.parseLong(this.accountField.getText());
      for (int i = 0; i < this.accountCount; i++)
        if (this.accountNumbers[i] == number) {
          selectAccount(i);
          return;
        }
    }
    catch (Exception e)
    {
    }
  }

  private void selectAccount(int index)
  {
    // Index must be below accountCount; the field shows the account number in decimal.
    this.accountField.setText(Long.toString(this.accountNumbers[index]));
    this.accountIdText = Long.toString(this.accountNumbers[index]);
    int flags = this.accountFlags[index];
    this.optionStates[0] = ((flags & 4) != 0);

    String[] lastLogin;
    // The stored password is withheld only when this account is the last login's account and
    // option 0 is off. In every other case the field gets the value stored in accountNames.
    if ((lastLogin = this.controller.loginStore.getLastLogin()) != null)
    {
      if ((Long.toString(this.accountNumbers[index]).equals(this.controller.loginStore.getLastLogin()[0])) && (!this.optionStates[0]))
      {
        this.passwordField.setText("");
        this.passwordText = "";
      }
      else {
        this.passwordField.setText(this.accountNames[index]);
        this.passwordText = this.accountNames[index];
      }
    }
    else
    {
      this.passwordField.setText(this.accountNames[index]);
      this.passwordText = this.accountNames[index];
    }

    // Unpacks the flag bits as doLogin packs them. Option 3 is true when bit 0x1 is clear. For
    // example, flags 261 (0x105) give options 0, 3 and 7 on and the rest off.
    this.optionStates[1] = ((flags & 0x2) != 0);
    this.optionStates[2] = ((flags & 0x8) != 0);
    this.optionStates[3] = ((flags & 0x1) == 0);
    this.optionStates[4] = ((flags & 0x10) != 0);
    this.optionStates[5] = ((flags & 0x40) != 0);
    this.optionStates[6] = ((flags & 0x80) != 0);
    this.optionStates[7] = ((flags & 0x100) != 0);
    // DataManager option 0 follows option 2, and option 1 takes the inverse of option 4. The same
    // mapping is applied in resetFields, tryLogin and doLogin.
    if (this.optionStates[2])
      DataManager.setOption(0, (short)1);
    else
      DataManager.setOption(0, (short)0);
    if (this.optionStates[4])
      DataManager.setOption(1, (short)0);
    else
      DataManager.setOption(1, (short)1);
    // Passes the account's type, data and extra string on to the controller.
    this.controller.setAccountInfo(this.accountTypes[index], this.accountData[index], this.accountExtras[index]);
  }

  public final void selectAccountById(long number)
  {
    // Returns quietly before the first reloadAccounts, when the arrays are still null.
    if(this.accountNumbers == null)
    	return;
    for (int i = 0; i < this.accountNumbers.length; i++)
      if (number == this.accountNumbers[i])
      {
        selectAccount(i);
        return;
      }
  }

  private void openEditor()
  {
    if (this.focusIndex == 0) {
      // Inline editing is used unless AppInfo.useTextBox selects a full-screen TextBox.
      if (!AppInfo.useTextBox)
          this.accountField.setEditing(true);
      else {
        if (this.accountIdText == null)
          this.accountIdText = "";
        this.accountIdText = this.accountField.getText();
        // Numeric TextBox (constraint 2) limited to 10 digits; an account text of "0" opens empty.
        this.editBox = new TextBox(UiStrings.getString(162), this.accountIdText.equals("0") ? "" : this.accountIdText, 10, 2);
        this.editBox.addCommand(this.okCommand);
      }
      // Editing the account number clears the controller's account info.
      this.controller.setAccountInfo((byte)0, null, "");
    }
    else
    {
      if (this.focusIndex != 1) {
        return;
      }
      if (!AppInfo.useTextBox)
          this.passwordField.setEditing(true);
      else {
        if (this.passwordText == null)
          this.passwordText = "";
        this.passwordText = this.passwordField.getText();
        // Password TextBox with constraint 65536 (TextField.PASSWORD), limited to 16 characters.
        this.editBox = new TextBox(UiStrings.getString(163), this.passwordText, 16, 65536);
        this.editBox.addCommand(this.okCommand);
      }
    }

    // Both TextBoxes get OK and Cancel and report to commandAction, which returns to the canvas.
    if (AppInfo.useTextBox) {
      this.editBox.addCommand(this.cancelCommand);
      this.editBox.setCommandListener(this);
      this.controller.canvas.show(this.editBox, true);
    }
  }

  public final void setStatus(String status)
  {
    this.statusMessage = status;
  }

  private void resetFields()
  {
    // Clears both fields and restores default options, then pushes options 2 and 4 to DataManager.
    this.accountField.setText("");
    this.passwordField.setText("");
    resetOptions();
    if (this.optionStates[2])
      DataManager.setOption(0, (short)1);
    else
      DataManager.setOption(0, (short)0);
    if (this.optionStates[4])
      DataManager.setOption(1, (short)0);
    else
      DataManager.setOption(1, (short)1);
  }

  /**
   * Removes the account typed in the account field from storage and returns true when DataManager
   * deletes it. An unparseable text becomes 0 and returns false if isValidNumber rejects 0.
   */
  private boolean tryLogin()
  {
    long number = 0;
    try
    {
      number = Long.parseLong(this.accountField.getText());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
        
    if(!DataManager.isValidNumber(number))
    	return false;

    String[] lastLogin;
    // If the account being removed was the last login, that record is cleared first.
    if (((lastLogin = this.controller.loginStore.getLastLogin()) != null) && (number == Long.parseLong(lastLogin[0])))
    	  DataManager.clearLastLogin();

    if(DataManager.deleteAccount(number))
    {
		reloadAccounts();
		// After removal, the first remaining account is applied. With none left, the form returns
		// to defaults and the controller's account info is cleared.
		if (this.accountCount > 0)
		  selectAccount(0);
		else
		{
		  this.passwordField.setText("");
		  this.accountField.setText("");
		  resetOptions();
		  if (this.optionStates[2])
			DataManager.setOption(0, (short)1);
		  else
			DataManager.setOption(0, (short)0);
		  if (this.optionStates[4])
			DataManager.setOption(1, (short)0);
		  else
			DataManager.setOption(1, (short)1);

		  this.controller.setAccountInfo((byte)0, null, null);
		}
		return true;
    }
    return false;
  }

  private void doLogin(boolean confirmed)
  {
    // Picks a random tip for the busy panel from table 5 or 4, using the absolute value of a
    // random int modulo the entry count.
    this.captchaIndex = (Math.abs(this.controller.random.nextInt()) % DataStore.getTextCount(DataManager.useExtendedTips() ? 5 : 4));
    // Option states are packed into the login status bits.
    int flags = 0;
    if (this.optionStates[0])
      flags |= 4;
    if (this.optionStates[1])
      flags |= 2;
    if (this.optionStates[2])
      flags |= 8;
    if (!this.optionStates[3])
      flags |= 1;
    if (this.optionStates[4])
      flags |= 16;
    if (this.optionStates[5])
      flags |= 64;
    if (this.optionStates[6])
      flags |= 128;
    if (this.optionStates[7])
      flags |= 256;
    // confirmed adds bit 512. With default options (0 and 7 on, 3 off) the word is 4 | 1 | 256 =
    // 261, or 773 with the bit.
    if (confirmed)
      flags |= 512;
    if (this.optionStates[2])
      DataManager.setOption(0, (short)1);
    else
      DataManager.setOption(0, (short)0);
    if (this.optionStates[4])
      DataManager.setOption(1, (short)0);
    else
      DataManager.setOption(1, (short)1);
    // Starts the controller on first use and connects its handler to the login store and
    // DataManager before the request is sent.
    if (!this.controller.started)
      this.controller.start();
    this.controller.loginStore.setListeners(this.controller.handler, this.controller.handler);
    DataManager.setHandler(this.controller.handler);
    long number = 0L;
    String password = "";
    try {
      number = Long.parseLong(this.accountField.getText());
      password = this.passwordField.getText();
    }
    catch (Exception e)
    {
    }

    int result;
    // -3 still enters the busy panel, with errorMessage as status; -2 and -1 show an error alert
    // and leave the form active. Any other result sets busy.
    if ((result = DataManager.login(number, password, (short)flags)) == -3)
      this.statusMessage = LoginScreen.errorMessage;
    else if ((result == -2) || (result == -1))
    {
      this.controller.canvas.showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(165), null, AlertType.ERROR));
      return;
    }
    this.busy = true;
  }

  public final void handleCommandId(int cmdId) {
    switch (cmdId) {
    case 4:
      String accountText = this.accountField.getText();
      String passwordValue = this.passwordField.getText();
      long number;
      try { number = Long.parseLong(accountText); }
      catch (Exception e) {
        number = -1L;
      }

      // Refuses to log in, with an error alert, when either text is empty or the number is
      // unparseable (-1) or rejected by isValidNumber.
      if ((accountText == null) || (accountText.length() == 0) || (passwordValue == null) || (passwordValue.length() == 0) || (!DataManager.isValidNumber(number)))
      {
        this.controller.canvas.showAlert(new Alert(UiStrings.getString(16), UiStrings.getString(165), null, AlertType.ERROR));

        return;
      }if ((DataManager.isNetworkPrompted()) || (DataManager.hasNetworkSetting()))
      {
        // Logs in directly once the network prompt has been answered or a network setting exists.
        // Otherwise it asks first with cancelDialogId, and both buttons of that prompt mark it
        // answered and log in.
        doLogin(false);
      }
      else
        this.controller.showDialog(UiStrings.getString(583), UiStrings.getString(288), UiStrings.getString(289), 1, cancelDialogId, this);

      break;
    case 5:
      // Command 5 opens link 4 from the data store.
      this.controller.openPage(DataStore.getLink((byte)4));
      break;
    case 6:
      // Command 6 fills the submenu with menu set 1036 and opens it beside its main-menu item.
      this.controller.fillMenu(this.popupMenu, 1036, false);
      this.popupMenu.setOpen(true);
      this.mainMenu.openSubMenu(this.popupMenu, cmdId);
      break;
    case 8:
      this.controller.canvas.returnToCanvas();
      break;
    case 1006:
      DataStore.showEntry(10, 0);
      break;
    case 1024:
      // Command 1024 asks for confirmation with loginDialogId; confirming removes the typed
      // account through tryLogin.
      this.controller.dialog.show(UiStrings.getString(729), UiStrings.getString(0), UiStrings.getString(2), 2, loginDialogId, this, true);
    }
  }

  public final boolean needsRepaint()
  {
    // Returns true in every state that changes while on screen: busy animation, menus, editing and
    // the dropdown. It also returns true when the compact grid has an option or the link focused.
    return (this.busy) || (this.mainMenu.isOpen()) || (this.accountField.isEditing()) || (this.passwordField.isEditing()) || (this.dropdownOpen) || ((this.compactLayout) && (this.focusIndex > 1));
  }

  public final void onPause()
  {
    super.onPause();
  }
  
  public final void onResume()
  {
    super.onResume();

    // DataManager option 0 is reset on every resume; selectAccount below sets it again when there
    // is an account.
    DataManager.setOption(0, (short)0);
    if (this.captionVisible)
    {
      // Reconnecting puts focus back on the account field and skips the help view.
      if (this.controller.handler.reconnecting)
      {
        this.focusIndex = 0;
      }

      this.helpTextValue = DataStore.getText(2, 0);
      boolean helpEnabled;

      // The help view is shown only when help is enabled, the text is non-empty and no reconnect
      // is in progress.
      if ((!(helpEnabled = DataManager.isHelpEnabled())) || 
        (this.helpTextValue == null) || 
        (this.helpTextValue.length() <= 0) || 
        (this.controller.handler.reconnecting)) {
        this.viewState = 0;
      }
      else {
        this.viewState = 1;
        this.lines = SpriteDrawer.wrapText(this.helpTextValue, this.textFont, this.controller.canvas.getContentBounds().width - 16);
        this.scrollOffset = 0;
        int i = 4 + this.textFont.getHeight();
        // Lines per page. For example, an area 300 high with a 16-pixel font gives lineHeight 20
        // and pageSize 15.
        this.pageSize = (super.canvas.getAreaHeight() / i);
        this.lineCount = this.lines.size();
      }
    }

    reloadAccounts();
    if (accountCount > 0) {
      selectAccount(0);
    }
  }

  public final void onDialogOk(Object source)
  {
    // Both positive callbacks run the same handling.
    onDialogConfirm(source);
  }

  public final void onDialogConfirm(Object source)
  {
    if (this.controller.dialog.getId() == LoginScreen.cancelDialogId)
    {
      // Answering the network prompt with its first button records that it was shown and logs in
      // with the confirmation bit set.
      DataManager.markNetworkPrompted();
      doLogin(true);

      this.controller.dialog.close();
    }
    else {
      // The showMessage dialog only closes on confirm.
      if (this.controller.dialog.getId() == LoginScreen.saveDialogId)
      {
        this.controller.dialog.close();
         
      }
      else if (this.controller.dialog.getId() == LoginScreen.loginDialogId)
      {
        // Confirming the command-1024 prompt removes the typed account; the boolean result is not
        // used here.
        tryLogin();

        this.controller.dialog.close();
      }
    }
  }

  private void resetOptions() {
    // Defaults: options 0 and 7 on, all others off.
    optionStates[0] = true;
    optionStates[1] = false;
    optionStates[2] = false;
    optionStates[3] = false;
    optionStates[4] = false;
    optionStates[5] = false;
    optionStates[6] = false;
    optionStates[7] = true;
  }

  public final void onDialogCancel(Object source)
  {
    // The second button of the network prompt also records it and logs in, but without the
    // confirmation bit.
    if (this.controller.dialog.getId() == LoginScreen.cancelDialogId)
    {
      DataManager.markNetworkPrompted();
      doLogin(false);

      this.controller.dialog.close();
    }
    else if (this.controller.dialog.getId() == LoginScreen.saveDialogId)
    {
      // Cancelling the showMessage dialog closes it and opens ScreenLauncher.
      this.controller.dialog.close();
 
      ScreenLauncher.launch(this.controller.canvas, this.controller);
    }
    else if (this.controller.dialog.getId() == LoginScreen.loginDialogId)
    {
      this.controller.dialog.close();
    }
  }

  /**
   * setSavePassword, setNoAnimation, setOption6 and setOption7 store the negation of their
   * argument; setOption4 stores it unchanged.
   */
  public final void setSavePassword(boolean value) { this.optionStates[2] = (!value); }

  public final void setOption3(boolean value) {
    this.optionStates[3] = false;
  }

  public final void setOption4(boolean value)
  {
    this.optionStates[4] = value;
  }

  public final void setNoAnimation(boolean value)
  {
    this.optionStates[5] = (!value);
  }

  public final void setOption6(boolean value)
  {
    this.optionStates[6] = (!value);
  }

  public final void setOption7(boolean value)
  {
    this.optionStates[7] = (!value);
  }

  public final void onPointerPressed(int x, int y)
  {
    // Taps on the soft-key areas are turned into -6 and -7 presses, so touch and keys share one
    // code path.
    if (controller.getLeftSoftKey().contains(x, y)) {
      onKeyPressed(-6);
      return;
    }
    if (controller.getRightSoftKey().contains(x, y)) {
      onKeyPressed(-7);
      return;
    }
    // The menus, dropdown and form are handled only when no controller dialog is active.
    if ((controller.dialog == null) || (!Platform.isDialogActive()))
    {

      if (this.popupMenu.isOpen()) {
        this.popupMenu.pointerPressed(x, y);
        return;
      }
      if (this.mainMenu.isOpen()) {
        this.mainMenu.pointerPressed(x, y);
      }
      else if (this.dropdownOpen) {
        // A tap on the account field while the dropdown is open closes it via -7; a tap on a row
        // only highlights that row.
        if (this.hitAreas[0].contains(x, y))
        {
          onKeyPressed(-7);
        }
        Vector areas = this.controller.getDropdownAreas();
        for (int j = 0; j < areas.size(); j++)
        {
          Rect area = (Rect)areas.elementAt(j);
          if (area.contains(x, y)) {
            this.dropdownIndex = j;
            return;
          }
        }
      } else {
        // Fields need two taps and options one. The first tap on an unfocused field only moves
        // focus there and stops editing of the other field. A tap on the focused field or on any
        // option acts as FIRE.
        for (int k = 0; k < this.hitAreas.length; k++) {
          if (this.hitAreas[k].contains(x, y)) {
            if ((k != 0) || (this.focusIndex == 0)) {
              if ((k == 1) && (this.focusIndex != 1)) {
                this.focusIndex = k;
                this.accountField.setEditing(false);
              } else {
                this.focusIndex = k;
                if ((k != 0) && (this.accountField.isEditing()))
                  this.accountField.setEditing(false);
                else if ((k != 1) && (this.passwordField.isEditing())) {
                  this.passwordField.setEditing(false);
                }
                // Simulates FIRE with the device key code for game action 8, so onKeyPressed does
                // the actual work.
                onKeyPressed(((Canvas) this.controller.canvas).getKeyCode(8));
                return;
              }
            } else {
              // An account field tap while focus is elsewhere moves focus without returning, so
              // later areas are still tested.
              this.focusIndex = k;
              this.passwordField.setEditing(false);
            }
          }
        }
      }
    }
  }

  public final void onPointerDragged(int x, int y) {
    if (this.popupMenu.isOpen()) {
      this.popupMenu.pointerDragged(x, y);
    } else {
      if ((this.mainMenu.isOpen()) && (!this.controller.getLeftSoftKey().contains(x, y)))
        this.mainMenu.pointerDragged(x, y);
      else if (this.dropdownOpen) {
        // Dragging out of the account field while the dropdown is open acts as -6 and applies the
        // highlighted row.
        if (!this.hitAreas[0].contains(x, y))
          onKeyPressed(-6);
      }
    }
  }

  public final void onPointerReleased(int x, int y) {
    // Releases go to an open menu. With the dropdown open, a release outside the account field is
    // handled again as a press, updating the highlighted row.
    if (this.popupMenu.isOpen())
      this.popupMenu.pointerReleased(x, y);
    else if (this.mainMenu.isOpen())
      this.mainMenu.pointerReleased(x, y);
    else if ((this.dropdownOpen) && 
      (!this.hitAreas[0].contains(x, y)))
      onPointerPressed(x, y);
  }

  public final boolean hasMenu()
  {
    return this.mainMenu.isOpen();
  }

  public final void commandAction(Command command, Displayable displayable)
  {
    // OK from the TextBox: the account editor accepts only numeric text of at least 5 characters
    // and alerts otherwise.
    if (command.equals(this.okCommand)) {
      String text = ((TextBox)displayable).getString();
      if (text == null)
        text = "";
      if (this.focusIndex == 0)
      {
        if (text.length() < 5)
        {
          this.controller.canvas.showAlert(new Alert(UiStrings.getString(164), UiStrings.getString(17), null, AlertType.INFO));
          return;
        }
        long number;
        try {
          number = Long.parseLong(text);
        }
        catch (NumberFormatException e)
        {
          this.controller.canvas.showAlert(new Alert(UiStrings.getString(164), UiStrings.getString(17), null, AlertType.INFO));
          return;
        }

        // A number matching a saved account applies that account and leaves the editor.
        this.accountIdText = text;
        this.accountField.setText(this.accountIdText);
        for (int i = 0; i < this.accountCount; i++)
          if (this.accountNumbers[i] == number)
          {
            selectAccount(i);
            this.controller.canvas.returnToCanvas();

            return; }
        // A new number clears the controller's account info and the password, and restores default
        // options. Options 5 and 6 keep their values.
        this.controller.setAccountInfo((byte)0, null, "");this.passwordText = "";
        this.passwordField.setText("");
        this.optionStates[0] = true;
        this.optionStates[1] = false;
        this.optionStates[2] = false;
        this.optionStates[3] = false;
        this.optionStates[4] = false;
        this.optionStates[7] = true;
        DataManager.setOption(0, (short)0);
      }
      else if (this.focusIndex == 1)
      {
        // The password editor keeps what was typed, including an empty string.
        this.passwordText = text;
        this.passwordField.setText(this.passwordText);
        
      }
      
      this.controller.canvas.returnToCanvas();
    }
    else if (command.equals(this.cancelCommand))
    {
      // Cancel on the account editor re-applies the account in accountIdText if it is saved;
      // otherwise the field keeps its current text.
      if (this.focusIndex == 0)
      {
        long number = 0;
        try {
          number = Long.parseLong(this.accountIdText);
        }
        catch (NumberFormatException e) {
        }
        for (int j = 0; j < this.accountCount; j++)
          if (this.accountNumbers[j] == number)
          {
            selectAccount(j);
            this.controller.canvas.returnToCanvas();

            return; 
          }
      }
      else if (this.focusIndex == 1)
      {
        // Cancel on the password editor puts back the last confirmed password.
        this.passwordField.setText(this.passwordText.equals("") ? "" : this.passwordText);
      }
      this.controller.canvas.returnToCanvas();
    }
    else if (command.equals(this.verifyCommand))
    {
      // verifyCommand removes the typed account through tryLogin. If nothing is removed, it shows
      // an info alert with a fixed message and stays on the current displayable.
      if (!tryLogin())
      {
        this.controller.canvas.showAlert(new Alert("", "密码错误", null, AlertType.INFO));

        return;
      }
      this.controller.canvas.returnToCanvas();
    }
    else
    {
      if (command.equals(this.exitCommand))
      {
        this.controller.canvas.returnToCanvas();
      }
    }
  }
  
  static
  {
    // Dialog ids are allocated once per class load, so each dialog owner gets distinct values.
    saveDialogId = Platform.nextId();
    cancelDialogId = Platform.nextId();
    loginDialogId = Platform.nextId();
    modeBoxWidth = TextUtil.smallFont.stringWidth("ABC") + 2;
    labelFont = TextUtil.smallFont;
    fontHeight = labelFont.getHeight();
    // Widest field needed: 17 masked characters plus 14, or ten nines plus one font height and 14.
    maxFieldWidth = Math.max(TextUtil.smallFont.stringWidth("*****************") + 14, TextUtil.smallFont.stringWidth("9999999999") + TextUtil.smallFont.getHeight() + 14);
    panelHeight = 67 + fontHeight + 2 + 5 + (fontHeight + 2 << 2) + 5;

    okHint = UiStrings.getString(158);
    // Row labels are the UI strings with a full-width colon appended.
    titleLabel = new StringBuffer(String.valueOf(UiStrings.getString(28))).append("：").toString();
    nameLabel = new StringBuffer(String.valueOf(UiStrings.getString(161))).append("：").toString();

    errorMessage = UiStrings.getString(412);

    UiStrings.getString(413);
    titleWidth = TextUtil.smallFont.stringWidth(titleLabel);

    // Labels are in optionStates order, so label i describes option i.
    optionLabels = new String[] { UiStrings.getString(154), UiStrings.getString(155), UiStrings.getString(156), UiStrings.getString(152), UiStrings.getString(568), UiStrings.getString(570), UiStrings.getString(571), UiStrings.getString(572) };

    UiStrings.getString(544);
    UiStrings.getString(545);
  }
}
