/*
 * Shows a six-digit code that changes every refreshSeconds seconds and is computed from secretKey
 * and the current time plus timeOffset. Each drawContent call first runs refreshIfDue, which calls
 * updateDigits only when a new time window has started. updateDigits hashes the key with a GMT+8
 * time string whose seconds are rounded down to the window, folds the result into digits and
 * records the window start. The same paint then draws the digits from a sprite strip, a
 * ten-segment countdown bar, a seconds-left line and the calendar's date. The soft keys open a
 * seven-item menu, and onCommand sends the menu's command ids to other screens held by the
 * controller.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 手机令牌屏幕 - 显示动态密码（用于QQ安全验证）
public final class TokenScreen extends AbstractPanel implements ActionListener, ActivateListener {
    /**
     * While this is null, updateDigits returns at once and digits stays null, so no code is drawn
     * and getTokenCode cannot be used.
     */
    byte[] secretKey;           // 令牌密钥
    private Calendar calendar;  // 日历对象
    int refreshSeconds = 30;    // 刷新间隔（秒）
    /**
     * Holds the start of the current window in milliseconds. Zero forces a recompute on the next
     * refreshIfDue.
     */
    private long lastRefreshTime = 0;  // 上次刷新时间
    long timeOffset = 0;        // 时间偏移量（毫秒）
    private int[] digits;       // 当前令牌码的6位数字
    private Font font = Fonts.defaultFont;  // 当前字体
    private int lineHeight;     // 每行高度
    private int fontHeight;     // 字体高度
    private int screenWidth;    // 屏幕宽度
    private int screenHeight;   // 屏幕高度
    private Image digitImage;   // 数字图片（精灵图）
    private int dateTextWidth = 0;
    private MenuList2 menu = null;  // 菜单对象
    private Rect bounds4 = null;

    public TokenScreen(GameController controller) {
        super(controller);
        controller.menuScreen = this;
        setHeader("手机令牌");
        setSoftKeys("菜单", "返回");
        try {
            // If loading fails, the error is only printed and digitImage stays null.
            digitImage = Image.createImage("/num.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.calendar = Calendar.getInstance();
        this.menu = new MenuList2(controller.display);
        this.font = Fonts.defaultFont;
        this.fontHeight = this.font.getHeight();
        this.lineHeight = this.fontHeight + 4;
        // The screen size is taken once, from the bounds at construction time.
        this.screenWidth = bounds.width;
        this.screenHeight = bounds.height;
        this.dateTextWidth = this.font.stringWidth("0000-00-00") + this.font.stringWidth(" 00:00");
        this.bounds4 = new Rect();

    }

    // 检查是否需要刷新
    public final void refreshIfDue() {
        long now = System.currentTimeMillis() + this.timeOffset;
        // lastRefreshTime is a window start, so the hash is redone at the next boundary. With a 30
        // s window and lastRefreshTime 60000, the first refresh is at now 90000.
        if (now - lastRefreshTime >= refreshSeconds * 1000) {
            updateDigits(now);
        }
    }

    // 强制刷新
    public final void refresh() {
        updateDigits(System.currentTimeMillis() + this.timeOffset);
    }

    // 更新令牌数字
    private void updateDigits(long timestamp) {
        if (secretKey == null) return;
        
        // 设置时间并计算时间窗口
        calendar.setTime(new Date(timestamp));
        // The fields are read in GMT+8, so the same instant gives the same string whatever the
        // device's zone is.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        StringBuffer timeBuf = new StringBuffer();
        timeBuf.append(calendar.get(Calendar.YEAR)).append('-')
                .append(SaveRecord.toTwoDigits(calendar.get(Calendar.MONTH) + 1, 2)).append('-')
                .append(SaveRecord.toTwoDigits(calendar.get(Calendar.DAY_OF_MONTH), 2)).append(' ')
                .append(SaveRecord.toTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':')
                .append(SaveRecord.toTwoDigits(calendar.get(Calendar.MINUTE), 2)).append(':')
                .append(SaveRecord.toTwoDigits(calendar.get(Calendar.SECOND) / this.refreshSeconds * this.refreshSeconds, 2));
        String timeStr = timeBuf.toString();
        byte[] timeBytes = timeStr.getBytes();
        
        // 密钥 + 时间 组合
        byte[] combined = new byte[secretKey.length + timeBytes.length];
        System.arraycopy(secretKey, 0, combined, 0, secretKey.length);
        System.arraycopy(timeBytes, 0, combined, secretKey.length, timeBytes.length);
        
        // 哈希
        Sha256Digest sha = new Sha256Digest();
        byte[] hash = sha.digest(combined);
        
        // 拆分为半字节
        byte[] hexBytes = new byte[hash.length << 1];
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xFF before the shift stops a negative byte from sign-extending. The
            // byte 0xA7 gives the high nibble 10 here and the low nibble 7 on the next line.
            hexBytes[i << 1] = (byte) ((hash[i] & 0xFF) >>> 4);
            hexBytes[(i << 1) + 1] = (byte) (hash[i] & 0x0F);
        }
        
        // 生成6位数字
        this.digits = new int[6];
        // Digit i sums nine nibbles spaced seven apart, starting at index i+1; digit 0 uses
        // indices 1, 8, 15 … 57. The largest index is 62, so the digest must be at least 32 bytes
        // long. Each sum lies between 0 and 135 and is reduced mod 10.
        for (int i = 0; i < 6; i++) {
            int val = 0;
            for (int j = 0; j < 9; j++) {
                val += hexBytes[i + 1 + j * 7];
            }
            this.digits[i] = val % 10;
        }
        
        // Rounds down to the window start: 65000 ms with a 30 s window gives 65 / 30 * 30 * 1000 =
        // 60000.
        lastRefreshTime = timestamp / 1000 / refreshSeconds * refreshSeconds * 1000;
    }

    // 设置时间偏移
    public final void setTimeOffset(long offset) {
        this.timeOffset = offset;
        // The calendar is moved at once so the date line reflects the new offset, and the reset
        // forces the next paint to recompute the code.
        calendar.setTime(new Date(System.currentTimeMillis() + offset));
        this.lastRefreshTime = 0;
    }

    public final void layoutContent(int x, int y, int w, int h) {
    }

    public final void onLeftKey() {
        if (this.menu.isOpen()) {
            this.menu.handleKey(PlatformInfo.getLeftSoftKey());
        } else {
            // The seven items are rebuilt on every opening. Their ids 1300–1306 are the cases
            // handled in onCommand, listed in a different order from the menu.
            this.menu.clearItems();
            this.menu.addItem(new Tag("绑定其他QQ", 1300, this, 0));
            this.menu.addItem(new Tag("解绑QQ", 1301, this, 0));
            this.menu.addItem(new Tag("查看序列号", 1302, this, 0));
            this.menu.addItem(new Tag("自动校准时间", 1303, this, 0));
            this.menu.addItem(new Tag("查看已绑定QQ", 1305, this, 0));
            this.menu.addItem(new Tag("修改QQ密码", 1306, this, 0));
            this.menu.addItem(new Tag("帮助", 1304, this, 0));
            this.menu.setOpen(true);
        }
    }

    public final void onRightKey() {
        if (this.menu.isOpen()) {
            this.menu.setOpen(false);
        } else {
            host.goBack();
        }

    }

    public final void onOtherKey(final int keyCode) {
        if (this.menu.isOpen()) {
            this.menu.handleKey(keyCode);
        } else if (keyCode == 48) {
            final GameController controller = super.parent;
            controller.setCanvasState(controller.getCanvasState() + 1);
        }
    }


    public final void drawContent(final Graphics g, final int x, final int y, final int w, final int h) {
        // Remembers the area drawn last so that paintBorder can fill and repaint the same
        // rectangle.
        this.bounds4.set(x, y, w, h);
        refreshIfDue();
        long now = System.currentTimeMillis() + this.timeOffset;
        int digitHeight = 38;
        int digitWidth = 25;
        g.setColor(MainScreen.colors.textColor);
        int baseY = bounds.height / 3;
        int startX = (this.screenWidth - digitWidth * 6) / 2;
        if (this.digits != null) {
            for (int i = 0; i < this.digits.length; ++i) {
                // The sprite strip holds 25×38 cells side by side, so digit d is cut from source x
                // 25·d. Anchor 20 is TOP|LEFT.
                ImageUtil.drawRegion(this.digitImage, startX + i * digitWidth, baseY, digitWidth * this.digits[i], 0,
                        digitWidth, digitHeight, 20, g);
            }
        }
        baseY += digitHeight + 7;
        // This is the number of seconds already elapsed in the window. At 47 s past the minute
        // with a 30 s window it is 17, and the text below shows 13.
        int remainSeconds = (int) (now / 1000 % this.refreshSeconds);
        int progressWidth = this.screenWidth * 3 / 4;
        int progressX = (this.screenWidth - progressWidth) / 2;
        Graphics g2 = g;
        int n9 = progressX;
        int n10 = baseY;
        int n11 = progressWidth;
        int n12 = 17;
        int n13 = this.refreshSeconds;
        int segments = 10;
        // Ten segments plus a 1 px gap each and 3 px of frame share the bar. With a 180 px bar,
        // 167 / 10 gives 16 px segments with 7 px left over, and half of that shifts the bar to
        // centre it.
        int segmentW = (n11 - segments - 3) / segments;
        int segmentRem = (n11 - segments - 3) % segments;
        int sx = n9 + segmentRem / 2 + 2;
        ShapeDrawer.drawGradientPanel(n9 + segmentRem / 2, n10, segmentW * segments + segments + 3, n12,
                MainScreen.colors.gradientStart, MainScreen.colors.gradientEnd, MainScreen.colors.borderColor, g2);
        // Segments from filled up to 9 are drawn, so the bar shrinks as the window passes; with 17
        // of 30 s elapsed, filled is 5 and five segments remain.
        int filled = (n13 > 0 && remainSeconds >= 0) ? (remainSeconds * segments / n13) : 0;
        for (int i = filled; i < segments; i++) {
            ShapeDrawer.fillGradientFrame(sx + i * (segmentW + 1), n10 + 2, segmentW, 14,
                    MainScreen.colors.segmentStart, MainScreen.colors.segmentEnd, false, g2);
        }
        baseY += 31 + 4;
        String text = "密码在" + (this.refreshSeconds - remainSeconds) + "秒后更新";
        // The whole sentence is measured for centring, then drawn in three pieces that advance cx
        // by each piece's width.
        int textLeft = (this.screenWidth - this.font.stringWidth(text)) / 2;
        g.setFont(this.font);
        g.setColor(MainScreen.colors.textColor);
        int cx = textLeft;
        String part1 = "密码在";
        g.drawString(part1, cx, baseY, 20);
        cx += this.font.stringWidth(part1);
        g.setColor(MainScreen.colors.textColor);
        String part2 = "" + (this.refreshSeconds - remainSeconds);
        g.drawString(part2, cx, baseY, 20);
        cx += this.font.stringWidth(part2);
        g.setColor(MainScreen.colors.textColor);
        String part3 = "秒后更新";
        g.drawString(part3, cx, baseY, 20);
        g.setFont(this.font);
        g.setColor(MainScreen.colors.textColor);

        int dateY = this.screenHeight - this.lineHeight - MainScreen.panelHeight;
        // This shows the calendar's time to the minute, which is the time last set by updateDigits
        // or setTimeOffset. Anchor 17 centres the text on the x coordinate.
        g.drawString(new StringBuffer().append(this.calendar.get(Calendar.YEAR)).append('-')
                .append(SaveRecord.toTwoDigits(this.calendar.get(Calendar.MONTH) + 1, 2)).append('-')
                .append(SaveRecord.toTwoDigits(this.calendar.get(Calendar.DAY_OF_MONTH), 2)).append(' ')
                .append(SaveRecord.toTwoDigits(this.calendar.get(Calendar.HOUR_OF_DAY), 2)).append(':')
                .append(SaveRecord.toTwoDigits(this.calendar.get(Calendar.MINUTE), 2)).toString(),
                this.screenWidth / 2, dateY, 17);
        dateY -= this.fontHeight;
        g.drawString("令牌时间", this.screenWidth / 2, dateY, 17);
        if (this.menu.isOpen()) {
            this.setSoftKeys("选择", "取消");
            // The menu is anchored to the bottom of the content area, and the soft key labels
            // switch while it is open.
            this.menu.setPosition(x, y + h - this.menu.getHeight());
            this.menu.paint(g);
        } else {
            this.setSoftKeys("菜单", "返回");
        }

    }

    public final String getTokenCode() {
        StringBuffer sb = new StringBuffer();
        // This needs digits to be set already. Each digit is appended as text, so leading zeros
        // are kept, for example "042917".
        for (int i = 0; i < digits.length; i++) {
            sb.append(digits[i]);
        }
        return sb.toString();
    }


    public final void onCommand(final int cmdId) {
        switch (cmdId) {
            case 1300: {
                this.parent.messageScreen.setBindMode(true);
                break;
            }
            case 1301: {
                this.parent.messageScreen.setBindMode(false);
                break;
            }
            case 1302: {
                final SerialNumberScreen sn = this.parent.homeScreen;
                final String accountName = this.parent.connection.getAccountName();
                sn.serialNumber = accountName;
                // The account name is copied into both the stored serial number and the visible
                // field before that screen is shown.
                sn.serialField.text = accountName;
                host.showScreen(this.parent.homeScreen, true);
                break;
            }
            case 1303: {
                this.parent.listScreen.requestServerTime();
                break;
            }
            case 1304: {
                this.parent.gameCanvas.getEngine().dispatch(16, 0L, "");
                break;
            }
            case 1305: {
                this.parent.searchScreen.onShow();
                break;
            }
            case 1306: {
                // While offline, a notice is opened with this panel as its listener instead of the
                // password screen. The notice is closed by onLeftSoftKey.
                if (GameCanvas.STATUS_OFFLINE == this.parent.account.getStatus()) {
                    this.parent.resourceFactory.open("请登录后操作！", UiStrings.getString((short) 0), "", 2,
                            GameController.TOP_ANCHOR, this, true);
                } else {
                    this.parent.inputScreen.onShow();
                }
                break;
            }
        }

    }

    public final boolean isAnimating() {
        // The countdown and the code refresh happen only inside drawContent, so they advance only
        // while the panel keeps being painted.
        return true;
    }

    public final void paintBorder(final Graphics g) {
        // While Flags.isActive() is true, nothing is painted here.
        if (Flags.isActive()) {
            return;
        }
        g.setColor(MainScreen.colors.fillColor);
        g.fillRect(this.bounds4.x, this.bounds4.y, this.bounds4.width, this.bounds4.height);
        drawContent(g, this.bounds4.x, this.bounds4.y, this.bounds4.width, this.bounds4.height);

    }

    public final void onLeftSoftKey(final Object o) {
        // Hides the dialog only when its selection is TOP_ANCHOR, the value passed when the
        // offline notice was opened.
        if (this.parent.resourceFactory.getSelected() == GameController.TOP_ANCHOR) {
            this.parent.resourceFactory.hide();
        }
    }

    public final void onRightSoftKey(final Object o) {
    }

    public final void onFire(final Object o) {
        this.onLeftSoftKey(o);
    }
}
