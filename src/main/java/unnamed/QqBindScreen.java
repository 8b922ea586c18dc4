/*
 * Drives a five-state screen for binding an account number to the phone token or unbinding it.
 * State 0 takes input, 1 waits, 2 shows a failure, 3 shows the success text with the number, and 4
 * shows a failure whose left key opens a web page. setBindMode must run first, because it fills
 * the titles and messages that start empty. A valid number moves the screen to state 1 and asks
 * introScreen for a bind; askConfirm then opens an SMS-cost dialog whose confirm sends the SMS,
 * and doBind posts the bind or unbind packet. The result callbacks act only while this screen is
 * current and in state 1, and a paint-counted timer ends the wait after about 30 seconds.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class QqBindScreen extends AbstractPanel implements ActivateListener {
    private String boundHint = "您手机令牌已绑定过QQ，继续绑定其他QQ:";
    private String confirmHint = "请确认本手机为即将绑定QQ的密保手机。如不是，请用电脑登录http://safety.example/sj设置。您也可以在http://safety.example/lp操作。";
    private String unbindPrompt = "请输入您要解绑的QQ：";
    private String unbindHint = "请确认本手机为即将解绑QQ的密保手机。如不是，请电脑登录http://safety.example/sj设置。您也可以在http://safety.example/lp操作";
    private String unbindSuffix = " 的密保手机不是本手机。请电脑登录http://safety.example/sj设置。";
    /**
     * Empty until setBindMode picks the bind or unbind wording. resultPrefix, waitingTitle,
     * resultTitle and timeoutMessage are all switched there.
     */
    private String resultPrefix = "";
    private String bindSuccessText = "您的手机令牌成功绑定QQ:\n";
    private String unbindSuccessText = "您的手机令牌已解除绑定QQ:\n";
    private String waitingTitle = "";
    private String bindingText = "正在绑定，请稍候";
    private String unbindingText = "正在解绑，请稍候";
    private String resultTitle = "";
    private String bindFailText = "绑定失败！";
    private String unbindFailText = "解绑失败！";
    private String timeoutMessage = "";
    private String bindTimeoutText = "绑定超时，请稍后重试！";
    private String unbindTimeoutText = "解绑超时，请稍后重试！";
    /**
     * Message drawn by drawResult in states 2 and 4. Each failure path sets it before changing the
     * state.
     */
    private String statusMessage = "";
    private TextBlock bindHintLine;
    private TextBlock hintLine;
    private TextBlock resultLine;
    private TextBlock numberLine;
    private Font labelFont;
    private int lineHeight;
    private TextInputField phoneInput;
    /**
     * Parsed from the input once GameController.isLargeNumber accepts it. It is used in the
     * request header and in the success text.
     */
    private long qqNumber;
    /**
     * Holds 0 to 4. Outside the constructor it changes only through setState, which also sets the
     * soft keys and resets the wait counters for state 1.
     */
    private int state;
    /**
     * Inner content area recorded by drawContent, so that paintBorder can repaint just the waiting
     * view.
     */
    private Rect progressBounds;
    /**
     * Number of ticks in 30 seconds, computed in layoutContent. waitTicks counts paints of the
     * waiting view against it.
     */
    private int waitLimit;
    private int waitTicks;
    /**
     * Set when the wait times out and cleared on entering state 1. While it is set, askConfirm and
     * doBind do nothing.
     */
    private boolean cancelled;
    /**
     * SMS text handed over by askConfirm and sent only when the cost dialog is confirmed.
     */
    private String pendingSmsText;
    /**
     * True for bind, false for unbind. It picks which request doBind sends.
     */
    private boolean bindMode;

    public QqBindScreen(GameController context) {
        super(context);
        this.bindHintLine = new TextBlock(this.boundHint);
        this.hintLine = new TextBlock(this.confirmHint);
        // resultLine's starting text is replaced by statusMessage every time drawResult runs.
        this.resultLine = new TextBlock(this.unbindSuffix);
        this.numberLine = new TextBlock("");
        this.labelFont = Fonts.defaultFont;
        // Line spacing is the font height plus 2 pixels and positions the waiting and result text.
        this.lineHeight = this.labelFont.getHeight() + 2;
        this.phoneInput = null;
        this.qqNumber = 0L;
        this.state = 0;
        this.waitLimit = 0;
        this.waitTicks = 0;
        this.cancelled = false;
        this.pendingSmsText = "";
        this.bindMode = true;
        this.setHeader("绑定其他QQ");
        this.setSoftKeys("下一步", "返回");
        this.phoneInput = new TextInputField(context.display, "", 10, 0, this);
        this.progressBounds = new Rect();
    }

    public final void layoutContent(int x, int y, int width, int height) {
        // The 28 pixels match the 14-pixel inset that drawContent applies on each side, so the
        // text wraps to the width it is drawn at.
        width -= 28;
        this.bindHintLine.wrap(width);
        this.hintLine.wrap(width);
        // With a 100 ms tick this gives 300 ticks, which is 30 seconds of waiting.
        this.waitLimit = 30000 / this.host.getTickInterval();
    }

    public final void onLeftKey() {
        if (this.state == 0) {
            if (this.phoneInput.isEditing()) {
                // The left soft key ("确认") ends editing.
                this.phoneInput.setActive(false);
                this.setSoftKeys("下一步", "返回");
            } else {
                String input;
                // The input must be non-empty and accepted by GameController.isLargeNumber.
                // Otherwise an error dialog opens and the state stays 0.
                if ((input = this.phoneInput.getText()) != null && input.length() != 0 && GameController.isLargeNumber(input)) {
                    this.qqNumber = Long.parseLong(input);
                    // The state changes before requestBind, so callbacks that requestBind leads
                    // to, all of which require state 1, are not ignored.
                    this.setState(1);
                    this.parent.introScreen.requestBind(this.qqNumber);
                } else {
                    this.parent.resourceFactory.open("输入有误，请重新输入！", "确定", "", 2, GameController.TOP_ANCHOR, this, true);
                }
            }
        } else if (this.state != 1 && this.state != 2 && this.state != 3) {
            if (this.state == 4) {
                this.parent.gameCanvas.openUrl("api.safety.example/cn/wap/mobilephone", 1, false);
            }
        }

    }

    public final void onRightKey() {
        if (this.state == 0) {
            if (this.phoneInput.isEditing()) {
                // The right soft key ("清除") deletes the last character.
                this.phoneInput.handleKey(PlatformInfo.getClearKey());
            } else {
                // Clearing the input before going back means the field starts empty next time.
                this.phoneInput.setText("");
                this.parent.display.goBack();
            }
        } else if (this.state == 1) {
            // Cancelling a wait returns to input without setting cancelled. doBind rechecks the
            // state after its pause, so a wait cancelled this way still sends nothing.
            this.setState(0);
        } else if (this.state == 2) {
            this.setState(0);
        } else if (this.state == 3) {
            // State 3 leaves for the menu screen rather than returning to input.
            this.parent.showBase();
            this.host.showScreen(this.parent.menuScreen, true);
        } else if (this.state == 4) {
            this.setState(0);
        }

    }

    public final void onOtherKey(int keyCode) {
        int gameAction = this.host.getGameAction(keyCode);
        if (this.state == 0) {
            if (this.phoneInput.isEditing()) {
                this.phoneInput.handleKey(keyCode);
                // Game action 8 toggles editing, except for key code 53, the 5 key. Typing a 5
                // therefore stays ordinary input and neither ends nor starts editing.
                if (gameAction == 8 && keyCode != 53) {
                    this.phoneInput.setActive(false);
                    this.setSoftKeys("下一步", "返回");
                }
            } else if (gameAction == 8 && keyCode != 53) {
                this.phoneInput.setActive(true);
                this.setSoftKeys("确认", "清除");
            } else if (keyCode == 48) {
                // Key code 48, the 0 key, raises the parent's canvas state by one in every case
                // except an active edit.
                this.parent.setCanvasState(this.parent.getCanvasState() + 1);
            }
        } else if (keyCode == 48) {
            this.parent.setCanvasState(this.parent.getCanvasState() + 1);
        }

    }

    public final void drawContent(Graphics g, int x, int y, int width, int height) {
        // The content is inset by 14 pixels on each side. A 240-pixel-wide area leaves 212 pixels
        // for text.
        x += 14;
        y += 14;
        width -= 28;
        height -= 28;
        // Recorded on each paint so that paintBorder redraws exactly this area.
        this.progressBounds.set(x, y, width, height);
        if (this.state == 0) {
            this.bindHintLine.textColor = MainScreen.colors.foreground;
            this.bindHintLine.wrap(width);
            this.bindHintLine.draw(g, x, y + 2);
            // The vertical layout is 2 pixels, the wrapped hint, an 11-pixel gap, the input box, a
            // 17-pixel gap, then the confirmation hint.
            int offset = 2 + this.bindHintLine.totalHeight;
            offset += 11;
            // The input box is as wide as thirteen zeros in the current font, enough for the
            // ten-character limit given to TextInputField.
            int inputWidth = g.getFont().stringWidth("0000000000000");
            this.phoneInput.setPosition(x + 1, y + offset, inputWidth);
            this.phoneInput.paint(true, g);
            MainScreen.drawFrameRect(x + 1, y + offset, inputWidth, this.phoneInput.getBounds().height, g);
            offset += this.phoneInput.getBounds().height;
            offset += 17;
            this.hintLine.textColor = MainScreen.colors.foreground;
            this.hintLine.wrap(width);
            this.hintLine.draw(g, x, y + offset);
        } else if (this.state == 1) {
            this.drawWaiting(g, x, y, width, height);
        } else if (this.state == 2) {
            this.drawResult(g, x, y, width, height);
        } else if (this.state == 3) {
            // The success line is rebuilt from the prefix and the number on every paint.
            String text = (new StringBuffer()).append(this.resultPrefix).append(this.qqNumber).toString();
            this.numberLine.text = text;
            this.numberLine.wrap(width);
            this.numberLine.textColor = MainScreen.colors.foreground;
            this.numberLine.draw(g, x, y);
        } else if (this.state == 4) {
            // State 4 draws the same way as state 2; only its soft keys differ.
            this.drawResult(g, x, y, width, height);
        }

    }

    private void drawWaiting(Graphics g, int x, int y, int width, int height) {
        g.setColor(MainScreen.colors.foreground);
        g.setFont(this.labelFont);
        // Anchor 1|16 centres the text horizontally with its top at the given y. The title sits
        // lineHeight plus 11 pixels above the middle.
        g.drawString(this.waitingTitle, x + width / 2, y + height / 2 - (this.lineHeight + 1) - 10, 1 | 16);
        // The bar is two-thirds of the width and centred. A width of 212 gives a 141-pixel bar
        // starting 35 pixels in.
        int barWidth = width * 2 / 3;
        int barX = x + (width - barWidth) / 2;
        this.parent.drawWaitBar(g, barX, y + height / 2, barWidth, 10);
        // each paint counts one tick; past the limit the request is treated as timed out
        if (this.waitTicks < this.waitLimit) {
            ++this.waitTicks;
        } else {
            this.waitTicks = 0;
            // A timeout marks the request cancelled, so a late askConfirm or doBind sends nothing.
            // The timeout message is then shown as a failure.
            this.cancelled = true;
            this.statusMessage = this.timeoutMessage;
            this.setState(2);
            this.parent.display.repaint();
        }
    }

    private void drawResult(Graphics g, int x, int y, int width, int height) {
        g.setColor(MainScreen.colors.foreground);
        g.setFont(this.labelFont);
        // Anchor 4|16 is left-top. The title sits two lines above the middle and the message
        // starts one line above it, so the two stack.
        g.drawString(this.resultTitle, x + 5, y + height / 2 - 2 * this.lineHeight, 4 | 16);
        this.resultLine.text = this.statusMessage;
        this.resultLine.wrap(width);
        this.resultLine.textColor = MainScreen.colors.foreground;
        this.resultLine.draw(g, x + 5, y + height / 2 + 2 - this.lineHeight);
    }

    public final void onFire(Object source) {
        this.onLeftSoftKey(source);
    }

    public final void onLeftSoftKey(Object source) {
        int result;
        // The selection is compared with the values passed to open. TOP_ANCHOR belongs to the
        // input-error dialog and just closes it. SCREEN_MODE belongs to the SMS-cost dialog: it
        // closes the dialog and sends the stored SMS text together with the typed number.
        if ((result = this.parent.resourceFactory.getSelected()) == GameController.TOP_ANCHOR) {
            this.parent.resourceFactory.hide();
        } else if (result == GameController.SCREEN_MODE) {
            this.parent.resourceFactory.hide();
            this.parent.sendRequest(this.pendingSmsText, this.phoneInput.getText());
        }

    }

    public final void onRightSoftKey(Object source) {
        int result = this.parent.resourceFactory.getSelected();
        // Declining the SMS-cost dialog ends the wait as a failure with an SMS-send-failed
        // message.
        if (result == GameController.SCREEN_MODE) {
            this.parent.resourceFactory.hide();
            this.statusMessage = "短信发送失败";
            this.setState(2);
        }

    }

    private void setState(int newState) {
        this.state = newState;
        if (newState == 0) {
            this.setSoftKeys("下一步", "返回");
        } else if (newState == 1) {
            this.setSoftKeys("", "取消");
            // Entering state 1 restarts the wait timer and clears cancelled, so an earlier timeout
            // does not block a new attempt.
            this.waitTicks = 0;
            this.cancelled = false;
        } else if (newState == 2) {
            this.setSoftKeys("", "返回");
        } else if (newState == 3) {
            this.setSoftKeys("", "返回");
        } else if (newState == 4) {
            this.setSoftKeys("绑定密保手机", "返回");
        }

        this.host.requestRepaint();
    }

    public final void askConfirm(String smsText) {
        // Resetting the ticks restarts the 30-second limit whenever this is called, even if the
        // rest is then skipped.
        this.waitTicks = 0;
        if (!this.cancelled) {
            // The call is ignored after a timeout, while another screen is current, or outside
            // state 1.
            if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
                return;
            }

            if (this.state == 1) {
                this.pendingSmsText = smsText;
                this.parent.resourceFactory.open("此过程会发送一条短信确认密保手机，费用由运营商收取，一般为0.1元。", "确定", "取消", 2, GameController.SCREEN_MODE, this, true);
            }
        }

    }

    public final void onSmsReply(int code, String message) {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        this.statusMessage = message;
        // Code 102 leads to state 4, whose left key offers to open the phone-binding page. Every
        // other code is a plain failure.
        if (code == 102) {
            this.setState(4);
        } else {
            this.setState(2);
        }

    }

    public final void doBind() {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        this.waitTicks = 0;
        if (this.cancelled) {
            return;
        }

        try {
            // The sleep blocks whichever thread calls doBind for three seconds; an interrupt only
            // ends the pause early.
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
        }
        // A cancel or timeout during the pause sends nothing.
        if (this.cancelled || this.state != 1) {
            return;
        }

        // The token key and clock offset are set here too, for a bind or unbind reached without
        // the token's code screen (修改密码 → 绑定).
        this.parent.menuScreen.secretKey = this.parent.connection.rawData;
        this.parent.menuScreen.setTimeOffset(this.parent.connection.timeOffset);
        this.parent.menuScreen.refresh();
        if (this.bindMode) {
            BindSession session = this.parent.introScreen;
            long uin = this.qqNumber;
            long updateMillis = this.parent.lastUpdateMillis;
            long sessionId = this.parent.connection.getSessionId();
            String text = this.parent.menuScreen.getTokenCode();
            RequestPacket packet = new RequestPacket();
            // The header carries the number, the session sequence, the current time in whole
            // seconds and the value 5.
            packet.setHeader(uin, session.sequence, (int) (System.currentTimeMillis() / 1000L), (short) 5);
            // body: update time, session id, a flag byte, then up to 16 bytes of text
            packet.body = new byte[33];
            ByteUtil.putLong(packet.body, 0, updateMillis);
            ByteUtil.putLong(packet.body, 8, sessionId);
            packet.body[16] = (byte) 6;
            byte[] textBytes = text.getBytes();
            // The text goes at offset 17 with a 16-byte limit, so 8 + 8 + 1 + 16 fills the 33-byte
            // body exactly.
            ByteUtil.putBytes(packet.body, 17, textBytes, 16);
            byte[] payload = packet.toBytes();
            HttpRequest request = new HttpRequest("http://api.safety.example/cn/manage/token/gprs_bind_uin_to_seq_req", payload, session,
                    true);
            request.method = "POST";
            request.httpVersion = 5;
            session.queue.submit(request);
            // The sequence rises after each submit, so the next request, bind or unbind, carries a
            // new value.
            ++session.sequence;
        } else {
            BindSession session = this.parent.introScreen;
            long uin = this.qqNumber;
            long updateMillis = this.parent.lastUpdateMillis;
            byte flag = 6;
            String text = this.parent.menuScreen.getTokenCode();
            // TokenCrypto.encrypt builds the unbind payload from the same number, sequence, update
            // time, flag 6 and token code.
            byte[] payload = TokenCrypto.encrypt(uin, session.sequence, updateMillis, flag, text, false);
            HttpRequest request = new HttpRequest("http://api.safety.example/cn/manage/token/gprs_unbind_uin_req", payload, session,
                    true);
            request.method = "POST";
            request.httpVersion = 5;
            session.queue.submit(request);
            ++session.sequence;
        }

        this.host.requestRepaint();
    }

    public final void onSmsFailed() {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        // The failure callbacks share one pattern: act only on this screen in state 1, set
        // statusMessage, then move to state 2.
        this.statusMessage = "短信发送失败";
        this.setState(2);
        this.parent.display.repaint();
    }

    public final void onTimeout() {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        // This moves to state 3, which shows the success text with the number.
        this.setState(3);
        this.parent.display.repaint();
    }

    public final void onBindFailed(String message) {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        this.statusMessage = message;
        this.setState(2);
        this.parent.display.repaint();
    }

    public final void onNetworkError() {
        if (!(this.host.getCurrentScreen() instanceof QqBindScreen)) {
            return;
        }

        if (this.state != 1) {
            return;
        }

        this.statusMessage = "联网失败，请稍候重试或电脑登录http://safety.example/lp操作。";
        this.setState(2);
        this.host.requestRepaint();
    }

    public final void setBindMode(boolean bind) {
        this.bindMode = bind;
        if (bind) {
            this.setHeader("绑定其他QQ");
            this.bindHintLine.text = this.boundHint;
            this.hintLine.text = this.confirmHint;
            this.resultPrefix = this.bindSuccessText;
            this.waitingTitle = this.bindingText;
            this.resultTitle = this.bindFailText;
            this.timeoutMessage = this.bindTimeoutText;
        } else {
            this.setHeader("解绑QQ");
            this.bindHintLine.text = this.unbindPrompt;
            this.hintLine.text = this.unbindHint;
            this.resultPrefix = this.unbindSuccessText;
            this.waitingTitle = this.unbindingText;
            this.resultTitle = this.unbindFailText;
            this.timeoutMessage = this.unbindTimeoutText;
        }

        // setState(0) sets the "下一步"/"返回" keys, but the next lines switch straight into editing
        // with the "确认"/"清除" keys.
        this.setState(0);
        this.phoneInput.setActive(true);
        this.setSoftKeys("确认", "清除");
        // The screen shown is parent.messageScreen, not this one.
        this.host.showScreen(this.parent.messageScreen, true);
    }

    public final boolean isAnimating() {
        boolean animating = false;
        if (this.phoneInput.isEditing()) {
            animating = true;
        }

        // In state 1 the wait alone decides. The result is true until the tick limit, then false
        // plus a repaint so that drawWaiting reaches its timeout branch.
        if (this.state == 1) {
            if (this.waitTicks < this.waitLimit) {
                animating = true;
            } else {
                animating = false;
                this.parent.display.repaint();
            }
        }

        return animating;
    }

    public final void paintBorder(Graphics g) {
        Font savedFont = g.getFont();
        g.setFont(Fonts.defaultFont);
        // While no dialog is open, only the waiting area or the input field is redrawn. The
        // caller's font is restored in either case.
        if (!Flags.isActive()) {
            if (this.state == 1) {
                // The stored area is cleared to the background first so the redrawn title and bar
                // do not overlay the last frame. This drawWaiting call also counts a wait tick,
                // just as a full paint does.
                g.setColor(MainScreen.colors.background);
                g.fillRect(this.progressBounds.x, this.progressBounds.y, this.progressBounds.width,
                        this.progressBounds.height);
                this.drawWaiting(g, this.progressBounds.x, this.progressBounds.y, this.progressBounds.width,
                        this.progressBounds.height);
            } else if (this.phoneInput.isEditing()) {
                this.phoneInput.paint(true, g);
            }
        }

        g.setFont(savedFont);
    }
}
