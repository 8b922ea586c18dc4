/*
 * Drives the SMS activation of a phone token: the user types a QQ number, the screen waits, and
 * network callbacks move it to success, timeout or failure. The int state selects what drawContent
 * paints and what each key does: 0 input, 2 waiting, 3 activated, 4 timed out, 5 failed, 6 failed
 * with code 102. Each callback acts only while this screen is current and state is still 2, so a
 * reply that arrives after a cancel or a timeout changes nothing. While waiting, each paint
 * advances waitTicks toward maxWaitTicks, and reaching it sets waitFinished and switches to state
 * 4.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SmsActivateScreen extends AbstractPanel implements ActivateListener {

    private TextBlock promptLabel = null;
    private TextInputField inputField = null;
    private TextBlock bindNoticeLabel = null;
    private TextBlock resultLabel = null;
    private TextBlock tokenSerialTitleLabel = null;
    private TextBlock tokenSerialLabel = null;
    private TextBlock timeoutLabel = null;
    private TextBlock errorLabel = null;
    private String errorMessage = "";
    /**
     * Current step of the flow, assigned only inside setState so the soft-key labels always match
     * it. State 1 is never set in this class and paints nothing.
     */
    private int state = 0;
    /**
     * Content area from y 24 down, recorded by layoutContent and refilled by paintBorder while
     * waiting.
     */
    private Rect bounds3;
    /**
     * QQ number parsed from the input and reused by every later send and encryption call.
     */
    private long qqNumber = 0;
    /**
     * Number of paints that make up roughly 30 seconds of waiting, computed in layoutContent.
     */
    private int maxWaitTicks = 0;
    private int waitTicks = 0;
    /**
     * Set when the wait runs out. It stops the confirm, send and bind steps, and only entering
     * state 2 clears it again.
     */
    private boolean waitFinished = false;
    /**
     * Phone number given to requestSmsConfirm, kept until the user accepts the cost dialog.
     */
    private String smsTargetNumber = "";

    public SmsActivateScreen(GameController parent) {
        super(parent);
        setHeader("短信激活");
        setState(0);
        promptLabel = new TextBlock("请输入您要绑定的QQ：");
        inputField = new TextInputField(parent.display, "", 11, 0, this);
        bindNoticeLabel = new TextBlock("请确认本手机为即将绑定QQ的密保手机。如不是，请在电脑登录http://portal.example/sj设置。");
        resultLabel = new TextBlock("");
        tokenSerialTitleLabel = new TextBlock("令牌序列号为");
        tokenSerialLabel = new TextBlock("1111-1111-1111-1111");
        timeoutLabel = new TextBlock("激活失败！\n激活超时，请稍后重试\n或电脑登录http://portal.example/lp操作。");
        errorLabel = new TextBlock("");
    }

    /**
     * Returns to input with editing already on, so the soft keys read confirm and clear instead of
     * the state-0 defaults.
     */
    public final void showInputPrompt() {
        setState(0);
        inputField.setEditing(true);
        setSoftKeys("确认", "清除");
        host.showScreen(this, true);
    }

    /**
     * Entering state 2 also restarts the wait counter and clears waitFinished, the only place that
     * flag is reset.
     */
    private void setState(int state) {
        this.state = state;
        switch (this.state) {
            default:
                break;
            case 0:
                setSoftKeys("下一步", "返回");
                return;
            case 6:
                setSoftKeys("绑定密保手机", "返回");
                return;
            case 4:
                setSoftKeys("", "返回");
                return;
            case 5:
                setSoftKeys("", "返回");
                return;
            case 2:
                setSoftKeys("", "取消");
                waitTicks = 0;
                waitFinished = false;
                return;
            case 3:
                setSoftKeys("", "完成");
                return;
        }
    }

    /**
     * Wraps the labels to the width minus a 14-pixel margin on each side, matching the inset
     * drawContent uses. With a 100 ms tick interval, maxWaitTicks becomes 30000 / 100 = 300
     * paints.
     */
    public final void layoutContent(int i, int j, int k, int l) {
        bounds3 = new Rect(0, 24, k, l);
        k -= 28;
        promptLabel.wrap(k);
        bindNoticeLabel.wrap(k);
        resultLabel.wrap(k);
        tokenSerialTitleLabel.wrap(k);
        timeoutLabel.wrap(k);
        // number of frames in a 30 second wait
        maxWaitTicks = 30000 / host.getTickInterval();
    }

    /**
     * In state 0 a first press while editing only ends editing, and a second press validates the
     * text. Empty or non-numeric input opens an error dialog tagged TOP_ANCHOR, which
     * onLeftSoftKey closes. Valid input moves to state 2 and asks introScreen to check the number.
     */
    public final void onLeftKey() {
        switch (state) {
            default:
                break;

            case 6:
                parent.gameCanvas.openUrl("w.portal.example/cn/wap/mobilephone", 1, false);
                return;

            // These states have an empty left label and no left action.
            case 4:
                // fall through

            case 5:
                // fall through

            case 2:
                return;

            case 0:
                if (inputField.isEditing()) {
                    // The left soft key ("确认") ends editing.
                    inputField.setEditing(false);
                    setState(0);
                    return;
                }
                String s = inputField.getText();
                boolean flag;
                if (s == null || s.length() == 0) {
                    flag = false;
                } else {
                    flag = GameController.isLargeNumber(s);
                }
                if (flag) {
                    // If parseLong throws, setState(2) is skipped and the screen stays in state 0
                    // without a message.
                    try {
                        qqNumber = Long.parseLong(s);
                        setState(2);
                        parent.introScreen.sendCheck(qqNumber);
                    } catch (Exception exception) {
                    }
                    break;
                }
                parent.resourceFactory.open("输入有误，请重新输入！", "确定", "", 2, GameController.TOP_ANCHOR, this, true);
                break;

        }
    }

    /**
     * Most states return to input. In state 3 it copies the connection's raw data and time offset
     * to the menu screen before showing it.
     */
    public final void onRightKey() {
        switch (state) {
            default:
                break;

            case 6:
                setState(0);
                break;

            // Cancelling the wait puts state back to 0, so later callbacks find state is not 2 and
            // do nothing.
            case 2:
                setState(0);
                break;

            case 4:
                setState(0);
                break;

            case 5:
                setState(0);
                break;

            case 3:
                parent.showBase();
                parent.menuScreen.secretKey = parent.connection.rawData;
                parent.menuScreen.setTimeOffset(parent.connection.timeOffset);
                host.showScreen(parent.menuScreen, true);
                break;

            case 0:
                if (inputField.isEditing()) {
                    // The right soft key ("清除") deletes the last character.
                    inputField.handleKey(PlatformInfo.getClearKey());
                } else {
                    // Leaving the screen also clears the typed number.
                    inputField.setText("");
                    host.goBack();
                }
                break;
        }
    }

    /**
     * Game action 8 is the MIDP FIRE value, and key code 53 (the 5 key) is excluded so a typed 5
     * is not taken as FIRE. Key code 48 (the 0 key) bumps the canvas state whenever the field is
     * not being edited.
     */
    public final void onOtherKey(int keyCode) {
        int action = host.getGameAction(keyCode);
        switch (state) {
            case 0:
                if (inputField.isEditing()) {
                    inputField.handleKey(keyCode);
                    if (action == 8 && keyCode != 53) {
                        inputField.setEditing(false);
                        setState(0);
                    }
                } else if (action == 8 && keyCode != 53) {
                    inputField.setEditing(true);
                    setSoftKeys("确认", "清除");
                } else if (keyCode == 48) {
                    parent.setCanvasState(parent.getCanvasState() + 1);
                }
                break;

            default:
                if (keyCode == 48) {
                    parent.setCanvasState(parent.getCanvasState() + 1);
                }
                break;
        }
    }

    /**
     * Insets the area by 14 pixels on each side, then paints the view for the current state.
     */
    public final void drawContent(Graphics g, int i, int j, int k, int l) {
        i += 14;
        j += 14;
        k -= 28;
        l -= 28;
        switch (state) {
            case 0:
                promptLabel.textColor = MainScreen.colors.textColor;
                promptLabel.draw(g, i, j);
                int i1 = 0 + (promptLabel.totalHeight + 11);
                Font font = g.getFont();
                // The field is as wide as thirteen zero digits, enough for the 11-character limit
                // set in the constructor.
                int k1 = font.stringWidth("0000000000000");
                inputField.setPosition(i, j + i1, k1);
                inputField.paint(true, g);
                MainScreen.drawFrameRect(i, j + i1, k1, inputField.getBounds().height, g);
                i1 += inputField.getBounds().height + 17;
                bindNoticeLabel.textColor = MainScreen.colors.textColor;
                bindNoticeLabel.draw(g, i, j + i1);
                break;
            case 6:
                errorLabel.text = (new StringBuffer(String.valueOf("激活失败!\n"))).append(errorMessage).toString();
                errorLabel.wrap(k);
                errorLabel.textColor = MainScreen.colors.textColor;
                errorLabel.draw(g, i, j);
                break;
            case 1:
            default:
                break;
            case 3:
                resultLabel.text = (new StringBuffer("您的手机令牌已激活，绑定了QQ：")).append(inputField.getText()).toString();
                resultLabel.wrap(k);
                resultLabel.textColor = MainScreen.colors.textColor;
                resultLabel.draw(g, i, j);
                int j1 = 0 + (resultLabel.totalHeight + 2);
                tokenSerialTitleLabel.textColor = MainScreen.colors.textColor;
                tokenSerialTitleLabel.draw(g, i, j + j1);
                j1 += tokenSerialTitleLabel.totalHeight;
                // The serial number comes from the connection, where sendBindRequest stored it.
                tokenSerialLabel.text = parent.connection.getNumber();
                tokenSerialLabel.wrap(k);
                tokenSerialLabel.textColor = MainScreen.colors.textColor;
                tokenSerialLabel.draw(g, i, j + j1);
                break;
            case 4:
                timeoutLabel.textColor = MainScreen.colors.textColor;
                timeoutLabel.draw(g, i, j);
                break;
            case 5:
                errorLabel.text = (new StringBuffer("激活失败!\n")).append(errorMessage).toString();
                errorLabel.wrap(k);
                errorLabel.textColor = MainScreen.colors.textColor;
                errorLabel.draw(g, i, j);
                break;
            case 2:
                g.setColor(MainScreen.colors.textColor);
                // Anchor 1|0x10 is HCENTER|TOP, which centres the caption horizontally above the
                // bar.
                g.drawString("激活中，请稍等", i + k / 2, (j + l / 2) - g.getFont().getHeight() - 11, 1 | 0x10);
                // The bar is two thirds of the width and centred: with k = 180 it is 120 wide and
                // starts 30 pixels in.
                int l1 = k * 2 / 3;
                int i2 = i + (k - l1) / 2;
                parent.drawWaitBar(g, i2, j + l / 2, l1, 10);
                // Each paint in state 2 counts one tick. When the count reaches maxWaitTicks, the
                // flow times out to state 4 and waitFinished blocks late callbacks.
                if (waitTicks < maxWaitTicks) {
                    waitTicks++;
                } else {
                    waitTicks = 0;
                    waitFinished = true;
                    setState(4);
                    parent.display.requestRepaint();
                }
                break;
        }
    }

    public final void onFire(Object flag) {
        onLeftSoftKey(flag);
    }

    /**
     * Dispatches on which dialog is up. The input-error dialog just closes, while the SMS cost
     * dialog closes and sends the typed number to smsTargetNumber.
     */
    public final void onLeftSoftKey(Object flag) {
        int result = parent.resourceFactory.getSelected();
        if (result == GameController.TOP_ANCHOR) {
            parent.resourceFactory.hide();
        } else if (result == GameController.SCREEN_MODE) {
            parent.resourceFactory.hide();
            parent.sendRequest(smsTargetNumber, inputField.getText());
        }
    }

    /**
     * Declining the cost dialog fails the activation with the send-failed message.
     */
    public final void onRightSoftKey(Object obj) {
        int i = parent.resourceFactory.getSelected();
        if (i == GameController.SCREEN_MODE) {
            parent.resourceFactory.hide();
            errorMessage = "短信发送失败";
            setState(5);
        }
    }

    /**
     * Resets the wait counter so this step gets a full window, then asks the user to accept the
     * SMS cost. onLeftSoftKey or onRightSoftKey handles the answer.
     */
    public final void requestSmsConfirm(String phone) {
        waitTicks = 0;
        if (waitFinished) {
            return;
        }
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            smsTargetNumber = phone;
            parent.resourceFactory.open("此过程会发送一条短信确认密保手机，费用由运营商收取，一般为0.1元。", "确定", "取消", 2, GameController.SCREEN_MODE, this, true);
            return;
        }
        return;
    }

    /**
     * Error code 102 leads to state 6, which offers the bind-phone link, and any other code leads
     * to state 5.
     */
    public final void onSmsReply(int errorCode, String msg) {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            errorMessage = msg;
            if (errorCode == 102) {
                setState(6);
            } else {
                setState(5);
            }
            parent.display.requestRepaint();
            return;
        }
        return;
    }

    /**
     * Pauses 3 seconds on the calling thread, then reloads the connection and sends a type-2
     * request with its token. The state is checked again after the pause because the user may have
     * cancelled in the meantime.
     */
    public final void sendActivationSms() {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            waitTicks = 0;
            if (waitFinished) {
                return;
            }
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException _ex) {
            }
            if (!(host.getCurrentScreen() instanceof SmsActivateScreen) || state != 2) {
                return;
            }
            parent.connection.load();
            parent.introScreen.send(qqNumber, (short) 2, parent.connection.getToken().getBytes(), parent.lastUpdateMillis);
            parent.display.requestRepaint();
            return;
        }
        return;
    }

    public final void onSmsTimeout() {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            errorMessage = "短信发送失败";
            setState(5);
            parent.display.requestRepaint();
            return;
        }
        return;
    }

    public final void onSmsCallback(int status, String msg) {
        // Status 1 resends the token request after a 3 second pause. Any other status moves to the
        // failure state with msg, but only while this screen is current and state is 2.
        if (status == 1) {
            waitTicks = 0;
            if (state != 2) {
                return;
            }
            if (!(host.getCurrentScreen() instanceof SmsActivateScreen) || state != 2) {
                return;
            }
            try {
                // Wait 3 seconds
                Thread.sleep(3000L);
            } catch (InterruptedException _ex) {
            }
            // Checked again after sleeping because the user may have cancelled during the pause.
            if (!(host.getCurrentScreen() instanceof SmsActivateScreen) || state != 2) {
                return;
            }
            parent.introScreen.send(qqNumber, (short) 2,
                    parent.connection.getToken().getBytes(), parent.lastUpdateMillis);
        } else {
            if (!(host.getCurrentScreen() instanceof SmsActivateScreen) || state != 2) {
                return;
            }
            errorMessage = msg;
            setState(5);
        }
        parent.display.requestRepaint();
    }

    /**
     * Stores the serial number, resets and releases the connection, hands its raw data to the menu
     * screen and refreshes it. It then encrypts the QQ number, current sequence, timestamp, type 6
     * and the menu screen's token code and POSTs the result. The sequence is incremented after
     * submitting, so the next request uses a new value.
     */
    public final void sendBindRequest(String serialNumber) {
        waitTicks = 0;
        if (waitFinished) {
            return;
        }
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            parent.connection.setNumber(serialNumber);
            parent.connection.reset();
            parent.connection.release();
            parent.menuScreen.secretKey = parent.connection.rawData;
            parent.menuScreen.refresh();

            byte encryptedData[] = TokenCrypto.encrypt(qqNumber, parent.introScreen.sequence,
                    parent.lastUpdateMillis, (byte) 6, parent.menuScreen.getTokenCode(), true);
            HttpRequest request = new HttpRequest("http://w.portal.example/cn/manage/token/gprs_do_bind_req",
                    encryptedData, parent.introScreen, true);
            request.method = "POST";
            request.httpVersion = 5;
            parent.introScreen.queue.submit(request);
            parent.introScreen.sequence++;
            parent.display.requestRepaint();
        }
    }

    /**
     * Clears the connection and shows the success view, whose right key finishes the flow.
     */
    public final void onActivationSuccess() {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            parent.connection.clear();
            setState(3);
            parent.display.requestRepaint();
            return;
        }
    }

    /**
     * Resets and clears the connection, then shows msg in the failure view.
     */
    public final void onActivationFailed(String msg) {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            parent.connection.reset();
            parent.connection.clear();
            errorMessage = msg;
            setState(5);
            parent.display.requestRepaint();
            return;
        }
        return;
    }

    public final void onNetworkFailure() {
        if (host.getCurrentScreen() instanceof SmsActivateScreen && state == 2) {
            errorMessage = "联网失败，请稍候重试或电脑登录http://portal.example/lp操作。";
            setState(5);
            parent.display.requestRepaint();
            return;
        }
        return;
    }

    /**
     * True while editing, or while the wait still has ticks left. When the ticks run out it
     * returns false but requests one more repaint, so drawContent reaches its timeout branch and
     * switches to state 4.
     */
    public final boolean isAnimating() {
        boolean flag = false;
        if (inputField.isEditing()) {
            flag = true;
        }
        if (state == 2) {
            flag = waitTicks < maxWaitTicks;
            if (!flag) {
                parent.display.requestRepaint();
            }
        }
        return flag;
    }

    /**
     * While waiting and Flags.isActive() is false, this refills the content area and redraws it,
     * which also advances the wait counter. While editing in state 0, only the field is repainted.
     * The caller's font is restored afterwards.
     */
    public final void paintBorder(Graphics g) {
        Font font = g.getFont();
        g.setFont(Fonts.smallFont);
        if (state == 2 && !Flags.isActive()) {
            g.setColor(MainScreen.colors.backgroundColor);
            g.fillRect(bounds3.x, bounds3.y, bounds3.width, bounds3.height);
            drawContent(g, bounds3.x, bounds3.y, bounds3.width, bounds3.height);
        } else if (inputField.isEditing() && state == 0) {
            inputField.paint(true, g);
        }
        g.setFont(font);
    }
}
