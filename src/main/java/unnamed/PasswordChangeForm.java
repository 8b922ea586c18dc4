/*
 * Screen where the current account sets a new password. It shows the account's avatar, signature
 * and number, takes a masked entry, asks for confirmation, sends the change through the parent's
 * connection and waits for the result. The mode field drives everything: drawContent paints by
 * mode, the key handlers act by mode, and setMode swaps the soft-key labels and repaints. In the
 * waiting view every paint advances itemCount; on reaching maxItems the wait becomes a timeout
 * message. Results come in from outside through showText and showTextWithCode, where code 111
 * offers a bind action.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PasswordChangeForm extends AbstractPanel implements ActivateListener
{
    private TextInputField passwordField = null;

    private String promptText = "请输入您QQ的新密码：";

    private String passwordRules = "密码由6-16个字符组成，区分大小写(不能是9位以下纯数字，不能包含空格及中文)\n" +
            "修改成功后需要使用新密码重新登录";

    private String successText = "修改密码成功";

    private String savingText = "正在修改QQ密码，请稍候";

    /**
     * Text drawn above the wait bar: savingText while a change is pending, queryingText while
     * onShow's login query runs.
     */
    private String statusText = savingText;

    private String timeoutText = "修改密码超时，请稍后重试";

    private String queryingText = "正在查询，请稍后";

    /**
     * Set when onShow started a login query instead of showing input. onBack and onRightKey read
     * it to choose between returning to the input view and leaving the screen.
     */
    private boolean finished = false;

    /**
     * Shortest entry onLeftKey accepts before it opens the confirmation dialog.
     */
    private int minLength = 6;

    /**
     * Code passed with the last showTextWithCode; 111 makes the message view offer the bind key.
     * Reset to 0 on show and on each new submission, but showText leaves it unchanged.
     */
    private int pendingCode = 0;

    /** Screen state: 0 input, 1 waiting, 2 message, 3 success. */
    private int mode = 0;
    /** Paints spent waiting, and the count at which the wait times out. */
    private int itemCount = 0;
    private int maxItems = 0;
    /** Set once a wait has timed out. */
    private boolean selected = false;
    /**
     * Reused for every text row: each use sets text, color and wrap width before drawing, so those
     * steps must precede every draw.
     */
    private TextBlock bodyText = new TextBlock("");
    private TextBlock subtitle2 = new TextBlock("");
    /** The content area of the last paint, used to repaint the waiting view alone. */
    private Rect contentArea = new Rect();
    private Font font = Fonts.defaultFont;
    /**
     * Row spacing used by the layout: font height plus 2 pixels of gap.
     */
    private int lineHeight = Fonts.defaultFont.getHeight() + 2;

    public PasswordChangeForm(GameController context)
    {
        super(context);
        setHeader("修改密码");
        // Masked field holding at most 16 characters, with this form passed as its listener.
        passwordField = new TextInputField(host, "", 16, TextInputField.FLAG_MASKED, this);
        // Wait length counted in paints: 30000 divided by the tick interval, e.g. 300 for an
        // interval of 100. layoutContent recomputes it the same way.
        maxItems = 30000 / host.getTickInterval();
    }

    /**
     * Clears the wait and result state, builds the account entry from the runtime's number,
     * signature and avatar (falling back to a bundled image) and hands it to the connection. If
     * the connection's valid account has the same number, input starts at once; otherwise it
     * starts a login, shows queryingText and waits with finished set.
     */
    public final void onShow()
    {
        finished = false;
        selected = false;
        statusText = savingText;
        pendingCode = 0;
        ImageEntry account;
        (account = new ImageEntry()).uid = AppRuntime2.getUin();
        account.description = AppRuntime2.getSignature();
        byte[] avatar = AppRuntime2.getAvatarBytes();
        if (avatar == null)
            account.image = ResourceLoader.load("/unknowface.png");
        else
            account.image = Image.createImage(avatar, 0, avatar.length);
        // paintInput and the success view draw from parent.connection.account, so it must be set
        // before the first paint.
        this.parent.connection.account = account;
        ImageEntry account_ = this.parent.connection.getValidAccount();
        if (null != account_ && account_.uid == AppRuntime2.getUin())
        {
            this.setMode(0);
            this.passwordField.setActive(true);
            this.passwordField.setText("");
            setSoftKeys(UiStrings.getString((short) 0), UiStrings.getString((short) 7));
        }
        else
        {
            this.parent.connection.login();
            this.statusText = this.queryingText;
            this.finished = true;
            this.setMode(1);
        }
        host.showScreen(this, true);
    }

    /**
     * Reads which dialog is open from resourceFactory. Only the BOTTOM_ANCHOR one, the
     * confirmation built in onLeftKey, submits the entry and enters the waiting view. The
     * TOP_ANCHOR error dialogs are simply hidden.
     */
    public final void onLeftSoftKey(Object eventSource)
    {

        int nKey = this.parent.resourceFactory.getSelected();
        if (GameController.BOTTOM_ANCHOR == nKey)
        {
            this.statusText = this.savingText;
            this.pendingCode = 0;
            this.parent.connection.changePassword(this.passwordField.getText());
            this.setMode(1);
        }
        this.parent.resourceFactory.hide();
    }

    /**
     * Dismisses only the confirmation dialog; other dialogs stay open on this key.
     */
    public final void onRightSoftKey(Object eventSource)
    {
        int nKey = this.parent.resourceFactory.getSelected();
        if (GameController.BOTTOM_ANCHOR == nKey)
        {
            this.parent.resourceFactory.hide();
        }
    }

    /**
     * Fire acts as the left soft key, so pressing it on the confirmation submits the entry.
     */
    public final void onFire(Object eventSource)
    {
        onLeftSoftKey(eventSource);
    }

    public final void layoutContent(int x, int y, int width, int height)
    {
        maxItems = 30000 / host.getTickInterval();
    }

    /**
     * Insets the area by 14 pixels on each side (28 off width and height) and saves it for
     * paintBorder, then paints by mode. While selected is set, each paint first puts timeoutText
     * back into subtitle2.
     */
    public final void drawContent(Graphics graphics, int x, int y, int width, int height)
    {
        x += 14;
        y += 14;
        width -= 28;
        height -= 28;
        contentArea.set(x, y, width, height);
        if (selected)
        {
            subtitle2.text = timeoutText;
        }
        switch (mode)
        {
            case 0:
                paintInput(graphics, x, y, width, height);
                break;
            case 1:
                paintSaving(graphics, x, y, width, height);
                break;
            // Message view: the result or timeout text, wrapped to the content width and drawn one
            // row down.
            case 2:
                subtitle2.textColor = MainScreen.colors.textColor;
                subtitle2.wrap(width);
                subtitle2.draw(graphics, x, y + lineHeight);
                break;
            // Success view: the same avatar and account rows as the input view, with successText
            // where the prompt would be.
            case 3:
                int diff = 0;
                graphics.drawImage(parent.connection.account.image, x, y + 2, Graphics.LEFT | Graphics.TOP);
                bodyText.text = parent.connection.account.description;
                bodyText.textColor = MainScreen.colors.textColor;
                bodyText.wrap(width);
                bodyText.draw(graphics, x + (34 + 14), y + 2);
                bodyText.text = "" + parent.connection.account.uid;
                bodyText.textColor = MainScreen.colors.textColor;
                bodyText.wrap(width);
                bodyText.draw(graphics, x + (34 + 14), y + 26);

                // Two rows below the number line: with a 12-pixel font lineHeight is 14, so 26 +
                // 2*14 = 54.
                diff = 26 + 2 * lineHeight;
                bodyText.text = successText;
                bodyText.textColor = MainScreen.colors.textColor;
                bodyText.wrap(width);
                bodyText.draw(graphics, x, y + diff);
                break;
            default:
                paintInput(graphics, x, y, width, height);
        }

    }

    public final void onCancel()
    {
        parent.connection.login();
    }

    /**
     * Shows a result without a code. Any earlier pendingCode is kept, so the bind key depends on
     * the last code passed.
     */
    public final void showText(String text)
    {
        subtitle2.text = text;
        setMode(2);
    }

    /**
     * After a login query it returns to input and clears finished. Otherwise it resubmits the
     * field's current text as a new change and waits again.
     */
    public final void onBack()
    {
        if (finished)
        {
            setMode(0);
            finished = false;
            return;
        }
        statusText = savingText;
        setMode(1);
        parent.connection.changePassword(passwordField.getText());
    }

    public final void showTextWithCode(String text, int code)
    {
        subtitle2.text = text;
        pendingCode = code;
        setMode(2);
    }

    /**
     * In input, a key press while editing ends editing. Otherwise it validates and opens a dialog.
     * Account number 0 or an entry shorter than minLength gets an error dialog (TOP_ANCHOR). A
     * valid entry gets a confirmation showing the number and new password (BOTTOM_ANCHOR), which
     * onLeftSoftKey acts on.
     */
    public final void onLeftKey()
    {
        switch (mode)
        {
            case 0:
                if (passwordField.isEditing())
                {
                    passwordField.setActive(false);

                    setSoftKeys(UiStrings.getString((short) 0), UiStrings.getString((short) 1));
                }
                else
                {
                    if (0 == parent.connection.account.uid)
                    {
                        parent.resourceFactory.open("QQ号码为空！", UiStrings.getString((short) 0), "", 2, GameController.TOP_ANCHOR, this, true);
                        return;
                    }
                    String newPassword = passwordField.getText();
                    if (newPassword == null || newPassword.length() == 0 || newPassword.length() < minLength)
                    {
                        parent.resourceFactory.open("输入有误，请重新输入！", UiStrings.getString((short) 0), "", 2, GameController.TOP_ANCHOR, this, true);
                        return;
                    }
                    String message = "QQ：" + parent.connection.account.uid + "的密码即将修改为" + newPassword;
                    parent.resourceFactory.open(message, UiStrings.getString((short) 0), UiStrings.getString((short) 2), 2, GameController.BOTTOM_ANCHOR, this, true);
                }
                break;
            case 1:
                break;
            // In the message view the left key is the bind action, live only when pendingCode is
            // 111.
            case 2:
                if (isBound())
                {
                    parent.messageScreen.setBindMode(true);
                }
                break;
            case 3:
                break;
            default:
                setSoftKeys("", UiStrings.getString((short) 1));
        }

    }

    /**
     * In input, the key sends the platform clear key to the field while editing; otherwise it
     * empties the field and leaves. In the waiting and message views it leaves after a login query
     * and otherwise returns to input. The success view leaves.
     */
    public final void onRightKey()
    {
        switch (mode)
        {
            case 0:

                if (passwordField.isEditing())
                {
                    passwordField.handleKey(PlatformInfo.getClearKey());
                }
                else
                {
                    passwordField.setText("");
                    host.goBack();
                }
                break;
            case 1:
            case 2:
                if (finished)
                    host.goBack();
                else
                    setMode(0);
                break;
            case 3:
                host.goBack();
                break;
            default:
                setMode(0);
                break;
        }
    }

    /**
     * While editing, keys go to the field, and fire (other than the 5 key) ends editing. Key 0
     * outside editing, and in every other mode, steps the parent's canvas state up by one.
     */
    public final void onOtherKey(int key)
    {
        int code = host.getGameAction(key);
        if (mode == 0)
        {
            if (passwordField.isEditing())
            {
                passwordField.handleKey(key);
                if (code == Canvas.FIRE && key != Canvas.KEY_NUM5)
                {
                    setSoftKeys(UiStrings.getString((short) 0), UiStrings.getString((short) 1));
                    passwordField.setActive(false);
                }
            }
            else
            {
                // The double negation reduces to: fire and not key 5, or a key from 1 to 9 other
                // than 5. Key 0 fails the strict lower bound and falls through to the check below.
                if (!(!(code == Canvas.FIRE && key != Canvas.KEY_NUM5) && !(key > Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 && key != Canvas.KEY_NUM5)))
                {
                    passwordField.setActive(true);
                    setSoftKeys(UiStrings.getString((short) 0), UiStrings.getString((short) 7));
                    return;
                }
                if (key == Canvas.KEY_NUM0)
                    parent.setCanvasState(parent.getCanvasState() + 1);
            }
        }
        else
        {
            if (key == Canvas.KEY_NUM0)
            {
                parent.setCanvasState(parent.getCanvasState() + 1);
            }
        }
    }

    /**
     * Draws statusText above the centre and a centred wait bar two thirds as wide as the area.
     * Each call is one step of the timeout: at maxItems it resets the count, marks the timeout,
     * loads timeoutText and switches to the message view.
     */
    private void paintSaving(Graphics g, int x, int y, int w, int h)
    {

        g.setColor(MainScreen.colors.textColor);
        g.setFont(font);
        g.drawString(statusText,
                x + w / 2,
                y + h / 2 - lineHeight - 11,
                Graphics.HCENTER | Graphics.TOP);

        // For w = 180: (180 << 1) / 3 = 120 wide, starting (180 - 120) / 2 = 30 pixels in.
        int progressW = (w << 1) / 3;
        int progressX = x + (w - progressW) / 2;
        parent.drawWaitBar(g, progressX, y + h / 2, progressW, 10);

        if (itemCount < maxItems)
        {
            itemCount++;
        }
        else
        {
            itemCount = 0;
            selected = true;
            subtitle2.text = timeoutText;
            setMode(2);
        }
    }

    /**
     * Lays out from the top: the avatar with signature and number 48 pixels to its right, then the
     * prompt at 26 + 2*lineHeight. The field sits 10 pixels below the wrapped prompt, an
     * input-mode badge goes under it while editing, and the rules follow two field heights further
     * down.
     */
    private void paintInput(Graphics g, int x, int y, int w, int h)
    {
        g.drawImage(parent.connection.account.image, x, y + 2, Graphics.LEFT | Graphics.TOP);
        bodyText.text = parent.connection.account.description;
        bodyText.textColor = MainScreen.colors.textColor;
        bodyText.wrap(w);
        bodyText.draw(g, x + (34 + 14), y + 2);

        bodyText.text = "" + parent.connection.account.uid;
        bodyText.textColor = MainScreen.colors.textColor;
        bodyText.wrap(w);
        bodyText.draw(g, x + (34 + 14), y + 26);

        int diff = 26 + 2 * lineHeight;
        bodyText.text = promptText;
        bodyText.textColor = MainScreen.colors.textColor;
        bodyText.wrap(w);
        bodyText.draw(g, x, y + diff);
        diff = diff + bodyText.totalHeight;
        diff += 10;

        // The field is as wide as sixteen zero digits, matching its 16-character limit.
        int inputW = g.getFont().stringWidth("0000000000000000");

        passwordField.setPosition(x + 1, y + diff, inputW);
        passwordField.setActive(true, g);
        int fieldH = passwordField.getBounds().height;
        int fieldW = passwordField.getBounds().width;

        MainScreen.drawFrameRect(x + 1, y + diff, inputW, fieldH, g);
        diff += 4;
        // The badge names the field's input mode: ABC for MODE_UPPER, 123 for mode 0, abc
        // otherwise. It is aligned to the field's right edge and drawn one field height below its
        // top plus 4.
        if (passwordField.isEditing())
        {
            int labelW = g.getFont().stringWidth("ABC") + 4;
            g.setColor(MainScreen.colors.cursorFill);
            int labelX = x + fieldW - labelW + 2;
            int labelY = y + diff + fieldH;
            g.fillRect(labelX, labelY, labelW, fieldH);

            g.setColor(MainScreen.colors.cursorBorder);
            g.drawRect(labelX, labelY, labelW - 1, fieldH - 1);
            int mode = passwordField.getInputMode();
            String label = "abc";
            if (mode == TextInputField.MODE_UPPER)
                label = "ABC";
            else if (mode == 0)
                label = "123";
            g.setColor(MainScreen.colors.cursorText);
            Fonts.drawString(label, labelX + labelW / 2, labelY + (fieldH - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, g);
        }
        diff += 2 * fieldH;
        bodyText.text = passwordRules;
        bodyText.textColor = MainScreen.colors.textColor;
        bodyText.wrap(w);
        bodyText.draw(g, x, y + diff);
    }

    /**
     * Repaints only the waiting view into the area saved by drawContent, which also advances the
     * timeout count. Does nothing while Flags.isActive(). The caller's font is restored on both
     * paths.
     */
    public final void paintBorder(Graphics g)
    {

        Font oldFont = g.getFont();
        g.setFont(Fonts.baseFont);

        if (Flags.isActive())
        {
            g.setFont(oldFont);
            return;
        }
        if (mode == 1)
        {
            g.setColor(MainScreen.colors.backgroundColor);

            g.fillRect(contentArea.x, contentArea.y, contentArea.width, contentArea.height);
            paintSaving(g, contentArea.x, contentArea.y, contentArea.width, contentArea.height);
        }
        else
        {
            if (passwordField.isEditing())
                passwordField.setActive(true, g);
        }
        g.setFont(oldFont);
    }

    /**
     * Keeps frames coming while editing or while a wait is below maxItems. Once the count is
     * reached it asks for one more repaint, so paintSaving runs and switches to the timeout
     * message.
     */
    public final boolean isAnimating()
    {
        if (passwordField.isEditing())
            return true;
        else if (mode == 1)
        {
            if (itemCount < maxItems) return true;
            else
            {
                host.requestRepaint();
                return false;
            }
        }
        else return false;
    }

    // 0: 输入新密码, 1: 等待结果, 2: 提示信息, 3: 修改成功
    public void setMode(int newMode)
    {
        this.mode = newMode;
        switch (this.mode)
        {
            case 0:
                setSoftKeys(UiStrings.getString((short) 0), UiStrings.getString((short) 1));
                break;
            case 1:
                // Each wait gets its full time, and a new wait ends an earlier timeout.
                itemCount = 0;
                selected = false;
                setSoftKeys("", UiStrings.getString((short) 1));
                break;
            case 3:
                setSoftKeys("", UiStrings.getString((short) 1));
                break;
            case 2:
                if (isBound())
                {
                    setSoftKeys("绑定", UiStrings.getString((short) 1));
                }
                else
                {
                    setSoftKeys("", UiStrings.getString((short) 1));
                }
                break;
            default:
                setSoftKeys("", UiStrings.getString((short) 1));
        }
        // Every mode change repaints, so callers of setMode need not request one.
        host.requestRepaint();
    }

    private boolean isBound()
    {
        // 111 is the only code this form reacts to; every other code shows the message alone.
        if (111 == pendingCode)
        {
            return true;
        }
        return false;
    }
}
