/*
 * A statistics screen that shows two groups of counters: one measured since the session start, one
 * since the stored baseline. loadCounters reads baselines from Prefs, or creates them through
 * resetCounters when the stored flag is missing, and records the session start readings. open
 * subtracts both sets of readings from the current Clock and TickCounter values, formats the
 * differences into the shared static strings, then shows the canvas for paintScreen to draw. If
 * loadCounters has not run, the baselines are still 0, so the totals are the raw readings.
 * Confirming the dialog opened by key -6 calls resetCounters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatsCanvas extends BaseScreen implements DialogListener {

  /**
   * The platform key code is reused as the command id given to the reset dialog; onConfirm and
   * onCancel compare the soft menu's current id against it.
   */
  private static final int cmdBack = Platform.backKey();

  private static final int lineHeight = TextUtil.smallFont.getHeight();
  /**
   * This starting value only lasts until the first constructor call, which replaces it with a
   * height derived from the screen.
   */
  private static int rowHeight = lineHeight + 4;

  private static final int prefKey = Settings.flagKey;
  private static final int kPlayA = Settings.keyBaseA;
  private static final int kPlayB = Settings.keyBaseB;
  private static final int kTickA = Settings.keyBaseC;
  private static final int kTickB = Settings.keyBaseD;

  /**
   * Stored baselines; loadCounters reads them from Prefs and resetCounters sets them to the
   * current readings.
   */
  private static long savedPlayA = 0;
  private static long savedPlayB = 0;
  private static long savedTickA = 0;
  private static long savedTickB = 0;
  /**
   * Readings taken when loadCounters or resetCounters last ran; open measures the session values
   * from these.
   */
  private static long sessionStartPlayA = 0;
  private static long sessionStartPlayB = 0;
  private static long sessionStartTickA = 0;
  private static long sessionStartTickB = 0;
  /**
   * Formatted values written by open and resetCounters and read by paintScreen; they change only
   * when one of those runs.
   */
  private static String sessionPlayA = "";
  private static String sessionPlayB = "";
  private static String sessionTickA = "";
  private static String sessionTickB = "";
  private static String sessionTotal = "";
  private static String totalPlayA = "";
  private static String totalPlayB = "";
  private static String totalTickA = "";
  private static String totalTickB = "";
  private static String totalTotal = "";

  private AppContext app;

  private StatsCanvas(AppContext context) {
    super(context.display);
    this.app = context;
    setActive(true);
    // Splits the space below the 24-pixel title area, minus the bottom bar, into nine equal rows.
    // For example, a height of 320 with a 40-pixel bar gives 256 / 9 = 28.
    rowHeight = (Bounds.height - AppContext.bottomBarHeight - 24) / 9;
  }

  public static void loadCounters() {
    boolean storedPresent = Prefs.getBoolean(prefKey);
    savedPlayA = Prefs.getLong(kPlayA);
    savedPlayB = Prefs.getLong(kPlayB);
    savedTickA = Prefs.getLong(kTickA);
    savedTickB = Prefs.getLong(kTickB);
    // A missing flag means no baselines were ever stored, so the values just read are discarded
    // and fresh baselines are taken.
    if (!storedPresent) {
      resetCounters();
      return;
    }
    // Session values restart at each load, while the stored baselines carry over.
    sessionStartPlayA = Clock.elapsedTime();
    sessionStartPlayB = Clock.uptime();
    sessionStartTickA = TickCounter.count();
    sessionStartTickB = TickCounter.total();
  }

  /**
   * Sets both the baselines and the session start to the current readings, shows every value as
   * zero, and persists the flag and baselines so the next loadCounters takes the stored path.
   */
  private static void resetCounters() {
    savedPlayA = Clock.elapsedTime();
    savedPlayB = Clock.uptime();
    savedTickA = TickCounter.count();
    savedTickB = TickCounter.total();
    sessionStartPlayA = Clock.elapsedTime();
    sessionStartPlayB = Clock.uptime();
    sessionStartTickA = TickCounter.count();
    sessionStartTickB = TickCounter.total();
    sessionPlayA = SpriteDrawer.formatTime(0L);
    sessionPlayB = SpriteDrawer.formatTime(0L);
    sessionTickA = SpriteDrawer.formatTime(0L);
    sessionTickB = SpriteDrawer.formatTime(0L);
    sessionTotal = SpriteDrawer.formatTime(0L);
    totalPlayA = SpriteDrawer.formatTime(0L);
    totalPlayB = SpriteDrawer.formatTime(0L);
    totalTickA = SpriteDrawer.formatTime(0L);
    totalTickB = SpriteDrawer.formatTime(0L);
    totalTotal = SpriteDrawer.formatTime(0L);
    Prefs.putBoolean(prefKey, true);
    // The values written are the session start readings, which at this point equal the new
    // baselines.
    Prefs.putLong(kPlayA, sessionStartPlayA);
    Prefs.putLong(kPlayB, sessionStartPlayB);
    Prefs.putLong(kTickA, sessionStartTickA);
    Prefs.putLong(kTickB, sessionStartTickB);
  }

  public static void open(AppContext context) {
    StatsCanvas canvas = new StatsCanvas(context);
    long playADelta = Clock.elapsedTime() - sessionStartPlayA;
    sessionPlayA = SpriteDrawer.formatTime(playADelta);
    long playBDelta = Clock.uptime() - sessionStartPlayB;
    sessionPlayB = SpriteDrawer.formatTime(playBDelta);
    long tickADelta = TickCounter.count() - sessionStartTickA;
    sessionTickA = SpriteDrawer.formatTime(tickADelta);
    long tickBDelta = TickCounter.total() - sessionStartTickB;
    sessionTickB = SpriteDrawer.formatTime(tickBDelta);
    // The session total is the plain sum of the four differences.
    long sessionTotalMs = playADelta + playBDelta + tickADelta + tickBDelta;
    sessionTotal = SpriteDrawer.formatTime(sessionTotalMs);
    // The totals use the same current-minus-baseline step, but against the stored baselines.
    long totalPlayADelta = Clock.elapsedTime() - savedPlayA;
    totalPlayA = SpriteDrawer.formatTime(totalPlayADelta);
    long totalPlayBDelta = Clock.uptime() - savedPlayB;
    totalPlayB = SpriteDrawer.formatTime(totalPlayBDelta);
    long totalTickADelta = TickCounter.count() - savedTickA;
    totalTickA = SpriteDrawer.formatTime(totalTickADelta);
    long totalTickBDelta = TickCounter.total() - savedTickB;
    totalTickB = SpriteDrawer.formatTime(totalTickBDelta);
    long totalMs = totalPlayADelta + totalPlayBDelta + totalTickADelta + totalTickBDelta;
    totalTotal = SpriteDrawer.formatTime(totalMs);
    // The canvas is shown only after every string is filled, so its first paint shows the new
    // values.
    context.display.show(canvas, true);
  }

  /**
   * Draws eight rows of height rowHeight below the title: a filled band with the session total, a
   * column header row, two session rows, then the same four rows for the totals. A final line and
   * a reset hint row sit just above the bottom bar.
   */
  protected final void paintScreen(Graphics g) {
    g.setColor(AppContext.theme.bgColor);
    g.fillRect(Bounds.x, Bounds.y, Bounds.width, Bounds.height);
    app.drawTitle(UiStrings.getString(574), AppContext.titleY, g);
    g.setFont(TextUtil.smallFont);

    g.setColor(AppContext.theme.lineColor);
    g.fillRect(Bounds.x, Bounds.y + 24, Bounds.width, rowHeight);
    g.setColor(AppContext.theme.textColor);
    // Anchor 0x14 is TOP|LEFT. Each text y adds (rowHeight - lineHeight) / 2, which centres one
    // line of text in its row.
    TextUtil.drawString(new StringBuffer(String.valueOf(UiStrings.getString(580))).append(sessionTotal).toString(), Bounds.x + 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2, 0x14, g);
    // Header texts are anchored TOP|RIGHT (0x18): the middle column ends 5 pixels left of two
    // thirds of the width, the last column 5 pixels from the right edge.
    TextUtil.drawString(UiStrings.getString(575), Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2 + rowHeight, 0x18, g);
    TextUtil.drawString(UiStrings.getString(576), Bounds.x + Bounds.width - 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2 + rowHeight, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    g.drawLine(Bounds.x, Bounds.y + 24 + rowHeight * 2 - 1, Bounds.x + Bounds.width, Bounds.y + 24 + rowHeight * 2 - 1);
    g.setColor(AppContext.theme.textColor);
    TextUtil.drawString(UiStrings.getString(577), Bounds.x + 5, Bounds.y + 24 + rowHeight * 2 + (rowHeight - lineHeight) / 2, 0x14, g);
    // The B value goes in the middle column and the A value on the right; the value rows below
    // follow the same order.
    TextUtil.drawString(sessionTickB, Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + rowHeight * 2 + (rowHeight - lineHeight) / 2, 0x18, g);
    TextUtil.drawString(sessionTickA, Bounds.x + Bounds.width - 5, Bounds.y + 24 + rowHeight * 2 + (rowHeight - lineHeight) / 2, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    g.drawLine(Bounds.x, Bounds.y + 24 + rowHeight * 3 - 1, Bounds.x + Bounds.width, Bounds.y + 24 + rowHeight * 3 - 1);
    g.setColor(AppContext.theme.textColor);
    TextUtil.drawString(UiStrings.getString(578), Bounds.x + 5, Bounds.y + 24 + rowHeight * 3 + (rowHeight - lineHeight) / 2, 0x14, g);
    TextUtil.drawString(sessionPlayB, Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + rowHeight * 3 + (rowHeight - lineHeight) / 2, 0x18, g);
    TextUtil.drawString(sessionPlayA, Bounds.x + Bounds.width - 5, Bounds.y + 24 + rowHeight * 3 + (rowHeight - lineHeight) / 2, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    // A second filled band marks the start of the totals section at row 4.
    g.fillRect(Bounds.x, Bounds.y + 24 + rowHeight * 4, Bounds.width, rowHeight);
    g.setColor(AppContext.theme.textColor);
    TextUtil.drawString(new StringBuffer(String.valueOf(UiStrings.getString(579))).append(totalTotal).toString(), Bounds.x + 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2 + rowHeight * 4, 0x14, g);
    TextUtil.drawString(UiStrings.getString(575), Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2 + rowHeight * 5, 0x18, g);
    TextUtil.drawString(UiStrings.getString(576), Bounds.x + Bounds.width - 5, Bounds.y + 24 + (rowHeight - lineHeight) / 2 + rowHeight * 5, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    g.drawLine(Bounds.x, Bounds.y + 24 + rowHeight * 6 - 1, Bounds.x + Bounds.width, Bounds.y + 24 + rowHeight * 6 - 1);
    g.setColor(AppContext.theme.textColor);
    TextUtil.drawString(UiStrings.getString(577), Bounds.x + 5, Bounds.y + 24 + rowHeight * 6 + (rowHeight - lineHeight) / 2, 0x14, g);
    TextUtil.drawString(totalTickB, Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + rowHeight * 6 + (rowHeight - lineHeight) / 2, 0x18, g);
    TextUtil.drawString(totalTickA, Bounds.x + Bounds.width - 5, Bounds.y + 24 + rowHeight * 6 + (rowHeight - lineHeight) / 2, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    g.drawLine(Bounds.x, Bounds.y + 24 + rowHeight * 7 - 1, Bounds.x + Bounds.width, Bounds.y + 24 + rowHeight * 7 - 1);
    g.setColor(AppContext.theme.textColor);
    TextUtil.drawString(UiStrings.getString(578), Bounds.x + 5, Bounds.y + 24 + rowHeight * 7 + (rowHeight - lineHeight) / 2, 0x14, g);
    TextUtil.drawString(totalPlayB, Bounds.x + ((Bounds.width * 2) / 3) - 5, Bounds.y + 24 + rowHeight * 7 + (rowHeight - lineHeight) / 2, 0x18, g);
    TextUtil.drawString(totalPlayA, Bounds.x + Bounds.width - 5, Bounds.y + 24 + rowHeight * 7 + (rowHeight - lineHeight) / 2, 0x18, g);

    g.setColor(AppContext.theme.lineColor);
    g.drawLine(Bounds.x, Bounds.y + 24 + rowHeight * 8 - 1, Bounds.x + Bounds.width, Bounds.y + 24 + rowHeight * 8 - 1);
    g.setColor(AppContext.theme.textColor);

    // The hint row is placed against the bottom bar rather than after row 8, so any leftover
    // pixels from the integer division fall above it.
    int clearY = (Bounds.y + Bounds.height - AppContext.bottomBarHeight) - rowHeight;
    // An 18-pixel-tall image is centred in the row by (rowHeight - 18) / 2, and the text starts at
    // x + 24 to clear it.
    SpriteDrawer.drawSprite(ImageLoader.loadImage("/tipico.png"), Bounds.x + 4, clearY + (rowHeight - 18) / 2, 18, 0, 18, 18, 0x14, g);
    TextUtil.drawString(UiStrings.getString(582), Bounds.x + 24, clearY + (rowHeight - lineHeight) / 2, 0x14, g);

    app.drawSoftKeys(false, UiStrings.getString(581), UiStrings.getString(1), g);
    // In soft menu mode the menu is drawn above the bottom bar and the soft keys are drawn again
    // with the menu's own labels over the first pair.
    if (Platform.usesSoftMenu()) {
      app.softMenu.draw((Bounds.y + Bounds.height) - AppContext.bottomBarHeight, g);
      app.softMenu.active = false;
      app.drawSoftKeys(false, app.softMenu.leftLabel(), app.softMenu.rightLabel(), g);
    }
  }

  public final void handleKey(int key) {
    // In soft menu mode every key goes to the menu, so the codes below are only handled outside
    // it.
    if (Platform.usesSoftMenu()) {
      app.softMenu.handleKey(key);
      return;
    }
    if (key == -7 || key == -11) {
      AppExit.exit();
      return;
    }
    // Opens the confirmation dialog with this screen as listener; the choice arrives in onConfirm
    // or onCancel.
    if (key == -6) {
      app.showDialog(UiStrings.getString(593), UiStrings.getString(0), UiStrings.getString(2), 2, cmdBack, this);
    }
  }

  /**
   * A tap on the left button acts as key -6 (the reset dialog); a tap on the right button acts as
   * key -7 (exit).
   */
  public final void handlePointerPressed(int x, int y) {
    if (app.leftButton().contains(x, y)) {
      handleKey(-6);
    } else if (app.rightButton().contains(x, y)) {
      handleKey(-7);
    }
  }

  public final void handlePointerReleased(int x, int y) {
  }

  public final void handlePointerDragged(int x, int y) {
  }

  /**
   * Handled the same as a confirm, so it resets only if the menu's current id equals cmdBack.
   */
  public final void onShown(Object token) {
    onConfirm(token);
  }

  /**
   * Resets the counters and closes the menu only when the current menu id is cmdBack; other ids
   * are ignored.
   */
  public final void onConfirm(Object token) {
    int cmdId = app.softMenu.currentId();
    if (cmdId == cmdBack) {
      resetCounters();
      app.softMenu.dismiss();
    }
  }

  /**
   * Closes the menu without resetting.
   */
  public final void onCancel(Object token) {
    int cmdId = app.softMenu.currentId();
    if (cmdId == cmdBack) {
      app.softMenu.dismiss();
    }
  }
}
