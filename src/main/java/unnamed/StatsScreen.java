/*
 * Shows network traffic counters in two blocks: one measured from baselines taken when stats were
 * loaded, and one from baselines stored at the last reset. loadStats reads the stored reset
 * baselines and takes the current counters as the load baselines; resetStats sets both to the
 * current counters and stores them. showStats formats all the differences into shared static
 * strings and opens the screen, which paint only reads. The left soft key asks for a reset through
 * the owner's dialog, and the confirm callbacks run resetStats only when that dialog is this
 * screen's own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends Screen
  implements ScreenHost2, ActivateListener
{
  /**
   * Taken from Flags.nextId when the class initializes and compared with dialog.currentId() so
   * callbacks act only on this screen's reset dialog.
   */
  private static final int dialogId = Flags.nextId();
  private static final int textHeight = Fonts.normal.getHeight();

  /**
   * Record keys. keyStartMillis only marks that a reset has been stored; the other four hold the
   * reset baselines, in the order resetStats writes them.
   */
  private static final int keyStartMillis = RecordIds.startMillis;
  private static final int keyEndMillis = RecordIds.endMillis;
  private static final int keyStartTicks = RecordIds.startTicks;
  private static final int keyEndTicks = RecordIds.endTicks;
  private static final int keyTotal = RecordIds.total;

  /**
   * The start fields are the reset baselines and the end fields the load baselines. All are
   * static, so every instance and both static entry points share them; before loadStats or
   * resetStats runs they are 0.
   */
  private static long startMillis = 0L;
  private static long startTicks = 0L;
  private static long startBudget = 0L;
  private static long startSpent = 0L;
  private static long endMillis = 0L;
  private static long endTicks = 0L;
  private static long endBudget = 0L;
  private static long endSpent = 0L;

  /**
   * Formatted values filled by resetStats and showStats and drawn as they are by paint.
   */
  private static String millisText = "";
  private static String ticksText = "";
  private static String budgetText = "";
  private static String spentText = "";
  private static String totalMillisText = "";
  private static String deltaMillisText = "";
  private static String deltaTicksText = "";
  private static String deltaBudgetText = "";
  private static String deltaSpentText = "";
  private static String totalTicksText = "";

  /**
   * Overwritten by each constructor, so the initial text-based value is replaced before any paint.
   */
  private static int rowHeight = textHeight + 4;

  private MainScreen owner;

  private StatsScreen(MainScreen owner)
  {
    super(owner.gameCanvas);
    this.owner = owner;

    // Nine equal rows fill the space under the 24px header and above the bottom panel. Example:
    // height 320 and panelHeight 40 give (320 - 40 - 24) / 9 = 28.
    rowHeight = (super.bounds.height - MainScreen.panelHeight - 24) / 9;
  }

  /**
   * All four stored baselines are read before the marker is checked. On a first run they are then
   * replaced by resetStats, which also writes the marker and baselines.
   */
  public static void loadStats() {
    boolean exists = RecordStore2.isPresent(keyStartMillis);
    startMillis = RecordStore2.readLong(keyEndMillis);
    startTicks = RecordStore2.readLong(keyStartTicks);
    startBudget = RecordStore2.readLong(keyEndTicks);
    startSpent = RecordStore2.readLong(keyTotal);

    if (!exists)
    {
      StatsScreen.resetStats();
      return;
    }

    // With a stored reset, the current counters become the load baselines, so the first block
    // counts from this load.
    endMillis = NetworkChecker.getSentBytes();
    endTicks = NetworkChecker.getReceivedBytes();
    endBudget = SocketClient.getOutBytes();
    endSpent = SocketClient.getInBytes();
  }

  /**
   * Both baselines become the current counters and every text shows a formatted zero. The start
   * values are then stored, so a later loadStats measures from this moment.
   */
  private static void resetStats() {
    startMillis = NetworkChecker.getSentBytes();
    startTicks = NetworkChecker.getReceivedBytes();
    startBudget = SocketClient.getOutBytes();
    startSpent = SocketClient.getInBytes();

    endMillis = NetworkChecker.getSentBytes();
    endTicks = NetworkChecker.getReceivedBytes();
    endBudget = SocketClient.getOutBytes();
    endSpent = SocketClient.getInBytes();

    millisText = ImageUtil.formatSize(0L);
    ticksText = ImageUtil.formatSize(0L);
    budgetText = ImageUtil.formatSize(0L);
    spentText = ImageUtil.formatSize(0L);
    totalMillisText = ImageUtil.formatSize(0L);
    deltaMillisText = ImageUtil.formatSize(0L);
    deltaTicksText = ImageUtil.formatSize(0L);
    deltaBudgetText = ImageUtil.formatSize(0L);
    deltaSpentText = ImageUtil.formatSize(0L);
    totalTicksText = ImageUtil.formatSize(0L);

    RecordStore2.writeBoolean(keyStartMillis, true);
    // The end values equal the start values at this point, so storing them stores the reset
    // baselines under the keys loadStats reads back.
    RecordStore2.writeLong(keyEndMillis, endMillis);
    RecordStore2.writeLong(keyStartTicks, endTicks);
    RecordStore2.writeLong(keyEndTicks, endBudget);
    RecordStore2.writeLong(keyTotal, endSpent);
  }

  /**
   * The screen is built first so the constructor sets rowHeight before paint. Each text is the
   * current counter minus its baseline; for example, 8000 bytes sent now against a 5000 baseline
   * shows 3000.
   */
  public static void showStats(MainScreen owner) {
    StatsScreen screen = new StatsScreen(owner);

    // Traffic since this session started
    long sessionSent = NetworkChecker.getSentBytes() - endMillis;
    millisText = ImageUtil.formatSize(sessionSent);

    long sessionReceived = NetworkChecker.getReceivedBytes() - endTicks;
    ticksText = ImageUtil.formatSize(sessionReceived);

    long sessionOut = SocketClient.getOutBytes() - endBudget;
    budgetText = ImageUtil.formatSize(sessionOut);

    long sessionIn = SocketClient.getInBytes() - endSpent;
    spentText = ImageUtil.formatSize(sessionIn);

    // The block total sums all four differences, received and sent from both counter sources.
    totalMillisText = ImageUtil.formatSize(sessionReceived + sessionSent + sessionIn + sessionOut);

    // Traffic since the last reset
    long totalSent = NetworkChecker.getSentBytes() - startMillis;
    deltaMillisText = ImageUtil.formatSize(totalSent);

    long totalReceived = NetworkChecker.getReceivedBytes() - startTicks;
    deltaTicksText = ImageUtil.formatSize(totalReceived);

    long totalOut = SocketClient.getOutBytes() - startBudget;
    deltaBudgetText = ImageUtil.formatSize(totalOut);

    long totalIn = SocketClient.getInBytes() - startSpent;
    deltaSpentText = ImageUtil.formatSize(totalIn);

    totalTicksText = ImageUtil.formatSize(totalReceived + totalSent + totalIn + totalOut);

    // The texts are static and already filled before the screen is passed to showScreen.
    owner.gameCanvas.showScreen(screen, true);
  }

  /**
   * Layout from the 24px header down: row 0 is a filled band with the first total, row 1 holds the
   * column headings, and rows 2 and 3 hold two labelled pairs of values. Rows 4 to 7 repeat this
   * for the second block. A tip row sits directly above the bottom panel.
   */
  public final void paint(Graphics graphics)
  {
    graphics.setColor(MainScreen.colors.background);
    graphics.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);

    this.owner.drawHeaderText(Strings.get(469), MainScreen.ALIGN_CENTER, graphics);

    graphics.setFont(Fonts.normal);

    graphics.setColor(MainScreen.colors.divider);
    graphics.fillRect(super.bounds.x, super.bounds.y + 24, super.bounds.width, rowHeight);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(new StringBuffer().append(Strings.get(473)).append(totalMillisText).toString(), super.bounds.x + 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2, 20, graphics);

    // Anchor 24 is TOP|RIGHT in Graphics, so these x values are the right edges of two columns,
    // 5px in from two thirds of the width and from the full width.
    Fonts.drawString(Strings.get(284), super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2 + rowHeight, 24, graphics);

    Fonts.drawString(Strings.get(37), super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2 + rowHeight, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    // Each divider is drawn on the last pixel of its row, just above the next row.
    graphics.drawLine(super.bounds.x, super.bounds.y + 24 + (rowHeight << 1) - 1, super.bounds.x + super.bounds.width, super.bounds.y + 24 + (rowHeight << 1) - 1);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(Strings.get(470), super.bounds.x + 5, super.bounds.y + 24 + (rowHeight << 1) + (rowHeight - textHeight) / 2, 20, graphics);

    Fonts.drawString(spentText, super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + (rowHeight << 1) + (rowHeight - textHeight) / 2, 24, graphics);

    Fonts.drawString(budgetText, super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + (rowHeight << 1) + (rowHeight - textHeight) / 2, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    graphics.drawLine(super.bounds.x, super.bounds.y + 24 + rowHeight * 3 - 1, super.bounds.x + super.bounds.width, super.bounds.y + 24 + rowHeight * 3 - 1);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(Strings.get(471), super.bounds.x + 5, super.bounds.y + 24 + rowHeight * 3 + (rowHeight - textHeight) / 2, 20, graphics);

    Fonts.drawString(ticksText, super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + rowHeight * 3 + (rowHeight - textHeight) / 2, 24, graphics);

    Fonts.drawString(millisText, super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + rowHeight * 3 + (rowHeight - textHeight) / 2, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    // The second filled band starts at row 4, rowHeight << 2 below the header.
    graphics.fillRect(super.bounds.x, super.bounds.y + 24 + (rowHeight << 2), super.bounds.width, rowHeight);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(new StringBuffer().append(Strings.get(472)).append(totalTicksText).toString(), super.bounds.x + 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2 + (rowHeight << 2), 20, graphics);

    Fonts.drawString(Strings.get(284), super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2 + rowHeight * 5, 24, graphics);

    Fonts.drawString(Strings.get(37), super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + (rowHeight - textHeight) / 2 + rowHeight * 5, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    graphics.drawLine(super.bounds.x, super.bounds.y + 24 + rowHeight * 6 - 1, super.bounds.x + super.bounds.width, super.bounds.y + 24 + rowHeight * 6 - 1);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(Strings.get(470), super.bounds.x + 5, super.bounds.y + 24 + rowHeight * 6 + (rowHeight - textHeight) / 2, 20, graphics);

    Fonts.drawString(deltaSpentText, super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + rowHeight * 6 + (rowHeight - textHeight) / 2, 24, graphics);

    Fonts.drawString(deltaBudgetText, super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + rowHeight * 6 + (rowHeight - textHeight) / 2, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    graphics.drawLine(super.bounds.x, super.bounds.y + 24 + rowHeight * 7 - 1, super.bounds.x + super.bounds.width, super.bounds.y + 24 + rowHeight * 7 - 1);

    graphics.setColor(MainScreen.colors.label);
    Fonts.drawString(Strings.get(471), super.bounds.x + 5, super.bounds.y + 24 + rowHeight * 7 + (rowHeight - textHeight) / 2, 20, graphics);

    Fonts.drawString(deltaTicksText, super.bounds.x + (super.bounds.width << 1) / 3 - 5, super.bounds.y + 24 + rowHeight * 7 + (rowHeight - textHeight) / 2, 24, graphics);

    Fonts.drawString(deltaMillisText, super.bounds.x + super.bounds.width - 5, super.bounds.y + 24 + rowHeight * 7 + (rowHeight - textHeight) / 2, 24, graphics);

    graphics.setColor(MainScreen.colors.divider);
    graphics.drawLine(super.bounds.x, super.bounds.y + 24 + (rowHeight << 3) - 1, super.bounds.x + super.bounds.width, super.bounds.y + 24 + (rowHeight << 3) - 1);

    graphics.setColor(MainScreen.colors.label);

    // The tip row's top is one rowHeight above the bottom panel, independent of the rows above it.
    int i = super.bounds.y + super.bounds.height - MainScreen.panelHeight - rowHeight;

    // An 18 by 18 icon, cut from x 18 of the image, is centred vertically in the tip row.
    ImageUtil.drawRegion(ResourceLoader.load("/tipico.png"), super.bounds.x + 4, i + (rowHeight - 18) / 2, 18, 0, 18, 18, 20, graphics);

    Fonts.drawString(Strings.get(475), super.bounds.x + 24, i + (rowHeight - textHeight) / 2, 20, graphics);

    this.owner.drawInfoBar(false, Strings.get(474), Strings.get(1), graphics);

    // While a dialog is active, it and its info bar are painted over the normal info bar drawn
    // just above.
    if (Flags.isActive()) {
      this.owner.dialog.paint(super.bounds.y + super.bounds.height - MainScreen.panelHeight, graphics);
      this.owner.drawInfoBar(false, this.owner.dialog.getTitle(), this.owner.dialog.getHint(), graphics);
    }
  }

  /**
   * While a dialog is active, every key goes to it. Otherwise the right soft key or the clear key
   * closes the screen, and the left soft key opens the reset dialog with this screen as its
   * listener.
   */
  public final void onKeyEvent(int key) {
    if (Flags.isActive()) {
      this.owner.dialog.handleKey(key);
      return;
    }

    if ((key == PlatformInfo.getRightSoftKey()) || (key == PlatformInfo.getClearKey())) {
      super.host.close();
      return;
    }if (key == PlatformInfo.getLeftSoftKey())
      this.owner.showDialog(Strings.get(485), Strings.get(0), Strings.get(2), 2, dialogId, this);
  }

  /**
   * Runs the same check as a confirm, so a reset happens only if this screen's dialog is the
   * current one.
   */
  public final void onShow(Object data)
  {
    onConfirm(data);
  }

  /**
   * Other dialogs' results are ignored here; this screen's own dialog resets all stats and then
   * hides.
   */
  public final void onConfirm(Object data) {
    if (this.owner.dialog.currentId() == dialogId) {
      StatsScreen.resetStats();
      this.owner.dialog.hide();
    }
  }

  /** Results of the reset dialog: left soft key or FIRE confirms, right soft key cancels. */
  public final void onFire(Object source) {
    onConfirm(source);
  }

  public final void onLeftSoftKey(Object source) {
    onConfirm(source);
  }

  public final void onRightSoftKey(Object source) {
    onCancel(source);
  }

  /**
   * Hides only this screen's dialog, leaving the counters unchanged.
   */
  public final void onCancel(Object data) {
    if (this.owner.dialog.currentId() == dialogId) {
      this.owner.dialog.hide();
    }

  }

  /**
   * Taps on the soft key areas are turned into the matching key events. Other taps do nothing.
   */
  public final void onPointer(int x, int y)
  {
    if (this.owner.softKeyLeftArea().contains(x, y))
      onKeyEvent(PlatformInfo.getLeftSoftKey());
    else if (this.owner.softKeyRightArea().contains(x, y))
      onKeyEvent(PlatformInfo.getRightSoftKey());
  }
}
