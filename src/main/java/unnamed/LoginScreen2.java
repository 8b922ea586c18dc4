/*
 * A login form with two fields, qqField and passwordField, and a two-item popup menu. Instances
 * are created only through show(), which pushes a new screen and preloads the fields. A first
 * value of five or more characters starts the screen in modeEdit with no field selected; otherwise
 * it starts in mode 0 with the first field selected. Keys, pointer taps and TextBox commands all
 * feed handleKey or commandAction. These move editField, open either a native TextBox or the
 * inline editor depending on AppInfo.useTextBox, and finally hand a parsed number and the password
 * to host.submitLogin.
 */
package unnamed;

import com.tencent.kqq2006.AppInfo;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 登陆界面
 */
public final class LoginScreen2 extends BaseScreen implements DialogListener,
        InputHandler, CommandListener {

    /** layout */
    private static final int abcWidth = TextUtil.smallFont.stringWidth("ABC");
    /**
     * The constructor adds 10, so layout and paint use a row height of 50.
     */
    private int rowHeight = 40;

    /**
     * In mode 0 the user selects and edits fields. modeEdit (1) clears the selection with
     * editField 2 and routes the soft key and FIRE to the menu.
     */
    private static int modeNone = 0;
    private static int modeEdit = 1;

    /** region labels */
    private static final String labelQq = UiStrings.getString(28)
            + ":";
    private static final String labelPassword = UiStrings
            .getString(161) + ":";
    /**
     * Measured from labelQq only. Both fields start at x = 10 + labelWidth + 10.
     */
    private static int labelWidth = TextUtil.smallFont.stringWidth(labelQq);

    private AppContext host;
    private int mode = modeNone;
    /**
     * 0 selects qqField, 1 selects passwordField, and 2 selects neither, which is used in
     * modeEdit.
     */
    private int editField = 0;
    private Font font = TextUtil.smallFont;
    private int fontHeight = font.getHeight();

    private EditField qqField;
    private EditField passwordField;
    private PopupMenu menu;
    private TextBox textBox;
    /**
     * Replaced with the fields' bounds on each full paint. Until the first paint, they are empty
     * rectangles that no tap can hit.
     */
    private Rect[] touchAreas = { new Rect(), new Rect() };

    private Command okCommand = new Command(UiStrings.getString(0),
            Command.OK, 1);
    private Command cancelCommand = new Command(
            UiStrings.getString(1), Command.CANCEL, 2);

    /** Login credentials */
    private static String savedQq;
    /**
     * Static, so the last values survive after this screen is closed and are shared by every
     * instance.
     */
    private static String savedPassword;

    static {
        TextUtil.smallFont.stringWidth(UiStrings.getString(560));
    }

    private LoginScreen2(AppContext appContext) {
        super(appContext.app);

        rowHeight += 10;
        this.host = appContext;

        qqField = new EditField(display, "", 10, 0);
        passwordField = new EditField(display, "", 16, EditField.FLAG_MASKED);

        setActive(true);
        layout();
        menu = new PopupMenu(appContext.app);
        menu.add(new MenuItem(UiStrings.getString(730),
                1108, this, 0));
        menu
                .add(new MenuItem(UiStrings.getString(731),
                        1109, this, 0));
    }

    public final void layout() {
        int rowHeight = this.rowHeight;

        SpriteDrawer.drawTitle(UiStrings.getString(564),
                TextUtil.smallFont, getBounds().width - 28);

        // adjust fields to screen size
        int fieldX = 10 + labelWidth + 10;
        int fieldHeight = fontHeight + 4;
        int fieldWidth = bounds.width - fieldX - 20;

        if (qqField != null) {
            // Centres each field vertically in a 50-pixel row, with the first row starting at
            // y=59. With fontHeight 16, fieldHeight is 20, so qqField sits at y=74 and
            // passwordField at y=124.
            qqField.setPosition(fieldX, 59
                    + (rowHeight - fieldHeight) / 2, fieldWidth);
        }

        if (passwordField != null) {
            passwordField.setPosition(fieldX, 59 + rowHeight
                    + (rowHeight - fieldHeight) / 2, fieldWidth);
        }

    }

    public static void show(AppContext host, String qq, String password) {
        LoginScreen2 instance = new LoginScreen2(host);
        host.app.setCurrent(instance, true);
        // A first value shorter than five characters clears both fields and both saved values,
        // even when a password was passed.
        if ((qq == null) || (qq.length() < 5)) {
            instance.qqField.setText("");
            instance.passwordField.setText("");
            savedQq = "";
            savedPassword = "";

        } else {
            instance.qqField.setText(qq);
            instance.passwordField.setText(password);
            savedQq = qq;
            savedPassword = password;

        }

        // Uses the same threshold as above, so preloaded credentials open in modeEdit and cleared
        // ones open in mode 0.
        if ((qq == null) || (qq.length() <= 4)) {
            instance.setMode(0);
        } else {
            instance.setMode(modeEdit);
        }
    }

    private void close() {
        host.app.goBack();
    }

    private void setMode(int mode) {

        this.mode = mode;

        // editField 2 matches neither field, so no focus rectangle is drawn and digits cannot open
        // an editor.
        if (mode == modeEdit) {
            editField = 2;

        } else if (mode == 0) {
            editField = 0;
        }

    }

    public final void handleKey(int key) {

        // On this platform the dialog takes every key, and the form ignores them.
        if (Platform.isSpecialPlatform()) {
            host.dialog.handleKey(key);
            return;
        }

        if (menu.isOpen()) {
            menu.handleKey(key);
            return;
        }

        if (mode == 0) {

            int ga = 0;

            // An actively edited field gets the key first. Only keys it does not consume reach the
            // soft key and navigation handling below.
            if (qqField.isActive()) {
                if (qqField.handleKey(key)) {
                    return;
                }
            } else if (passwordField.isActive() && passwordField.handleKey(key)) {
                return;
            }

            switch (key) {
            // -6 is treated as the left soft key, and -7 or -11 as the right one or back, matching
            // the codes pointerPressed sends.
            case -6:
                submit();
                return;
            case -7:
            case -11:
                close();
                return;
            default:
                break;
            }

            // Digits and FIRE both open the editor for the selected field. If the inline editor is
            // in use, the digit itself is not typed.
            if ((key >= '0') && (key <= '9')) {
                if (editField < 2) {
                    showEditor();
                }
            } else if ((ga = display.getGameAction(key)) == Canvas.FIRE) {
                if (editField < 2) {
                    showEditor();
                }
            } else if (ga == Canvas.UP) {
                // UP and DOWN keep editField within 0..1 and end any inline editing.
                if (editField > 0) {
                    editField--;

                }
                qqField.setActive(false);
                passwordField.setActive(false);

            } else if (ga == Canvas.DOWN) {
                if (editField < 1) {
                    editField++;
                }
                qqField.setActive(false);
                passwordField.setActive(false);
            }

        } else if (mode == modeEdit) {
            // In modeEdit, digits and other keys are ignored; only the soft keys and FIRE act.
            switch (key) {
            case -6:
                menu.setOpen(true);
                return;
            case -7:
            case -11:
                close();
                return;
            default:
                break;
            }
            int ga;
            if ((ga = display.getGameAction(key)) == Canvas.FIRE) {
                menu.setOpen(true);
            }
        }
    }

    private void showEditor() {
        if (editField == 0) {
            if (AppInfo.useTextBox) {
                if (savedQq == null) {
                    savedQq = "";
                }

                savedQq = qqField.getText();
                // A stored "0" is shown as empty. The TextBox limits are 10 numeric and 16
                // password characters.
                textBox = new TextBox(UiStrings.getString(162),
                        savedQq.equals("0") ? "" : savedQq, 10, TextField.NUMERIC);

                textBox.addCommand(okCommand);
            } else {
                qqField.setActive(true); // 文本编辑状态
            }
        } else if (editField == 1) {

            if (AppInfo.useTextBox) {
                if (savedPassword == null) {
                    savedPassword = "";
                }
                savedPassword = passwordField.getText();
                textBox = new TextBox(UiStrings.getString(163),
                        savedPassword, 16, TextField.PASSWORD);

                textBox.addCommand(okCommand);
            } else {
                passwordField.setActive(true);
            }

        }

        // textBox was assigned by whichever branch ran above, because this runs only when
        // useTextBox is set. setCurrent shows it, and commandAction later returns here with
        // goBack.
        if (AppInfo.useTextBox) {
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);

            host.app.setCurrent(textBox, true);
        }
    }

    private void submit() {

        long qq = -1;

        try {
            // A blank or non-numeric value turns into -1, which is then passed to the validity
            // check.
            qq = Long.parseLong(qqField.getText());
        } catch (Exception e) {
            qq = -1;

        }

        String password = passwordField.getText();
        // The number must pass DataManager.isValidQq and the password must not be empty. Otherwise
        // an alert is shown and nothing is submitted.
        if (DataManager.isValidQq(qq) && (password.length() > 0)) {
            host.submitLogin(qq, password);
        } else {
            host.showAlert(UiStrings.getString(165), 1);
        }

    }

    protected final void paint(Graphics g) {

        // The form is repainted when the menu is closed or PopupMenu.isAnyOpen() is true.
        // Otherwise only the menu and its soft keys below are drawn over what is already on
        // screen.
        if (!menu.isOpen() || PopupMenu.isAnyOpen()) {

            // draw background
            g.setColor(AppContext.settings.bgColor);
            g.fillRect(0, 0, bounds.width, bounds.height);

            int fontHeight = this.fontHeight;
            host.drawTitleBar(UiStrings.getString(561),
                    AppContext.titleY, g);

            g.setFont(font);
            g.setColor(AppContext.settings.textColor);

            // 提示信息
            TextUtil.drawString(UiStrings.getString(563), bounds.x
                    + bounds.width / 2, 34, Graphics.TOP
                    | Graphics.HCENTER, g);

            // update touch areas
            touchAreas[0] = qqField.getBounds();
            touchAreas[1] = passwordField.getBounds();

            // draw editfields
            qqField.paint(editField == 0, g);
            passwordField.paint(editField == 1, g);

            // draw focus rectangle
            if (editField == 0) {
                AppContext.drawFocusRect(qqField.getBounds().x, qqField
                        .getBounds().y, qqField.getBounds().width, qqField
                        .getBounds().height, g);

            } else if (editField == 1) {
                AppContext.drawFocusRect(passwordField.getBounds().x,
                        passwordField.getBounds().y, passwordField.getBounds().width,
                        passwordField.getBounds().height, g);

                // draw the input mode string
                if (passwordField.isActive()) {
                    // fill a small box
                    GraphicsUtil.drawInnerFrame(passwordField.getBounds().x
                            + passwordField.getBounds().width - abcWidth - 4,
                            passwordField.getBounds().y
                                    + passwordField.getBounds().height + 2,
                            abcWidth + 4, fontHeight + 4,
                            AppContext.settings.textColorAlt,
                            AppContext.settings.bgColorAlt, g);

                    String s = "";
                    int mode = passwordField.getInputMode();
                    // Unlisted input modes leave the box empty.
                    if (mode == EditField.MODE_LOWER) {
                        s = "abc";
                    } else if (mode == EditField.MODE_UPPER) {
                        s = "ABC";
                    } else if (mode == 0) {
                        s = "123";
                    }

                    g.setColor(AppContext.settings.cursorColor);
                    TextUtil.drawString(s, passwordField.getBounds().x
                            + passwordField.getBounds().width - (abcWidth + 4)
                            / 2, passwordField.getBounds().y
                            + passwordField.getBounds().height + 2 + 2, Graphics.TOP
                            | Graphics.HCENTER, g);

                }
            }

            // draw labels
            g.setColor(AppContext.settings.textColor);

            TextUtil.drawString(labelQq, 10, 59
                    + (rowHeight - fontHeight) / 2, Graphics.TOP
                    | Graphics.LEFT, g);
            TextUtil.drawString(labelPassword, 10,
                    59 + rowHeight + (rowHeight - fontHeight) / 2,
                    Graphics.TOP | Graphics.LEFT, g);

            // Labels reflect the state: one pair while a field is being edited inline, another
            // pair for field selection, and a third for modeEdit.
            if (mode == 0) {
                if (qqField.isActive() || passwordField.isActive()) {
                    host.drawSoftKeys(false, UiStrings.getString(0),
                            UiStrings.getString(257), g);
                } else {
                    host.drawSoftKeys(false,
                            UiStrings.getString(107),
                            UiStrings.getString(1), g);
                }
            } else if (mode == modeEdit) {
                host.drawSoftKeys(false,
                        UiStrings.getString(30),
                        UiStrings.getString(1), g);
            }

            // draw menu
            if (menu.isOpen()) {
                // draw a transparent overlay
                GraphicsUtil.fillShadow(g, 0, 0, bounds.width, bounds.height
                        - AppContext.softKeyHeight);
            }

            PopupMenu.resetAll();
        }

        if (menu.isOpen()) {
            // The menu is anchored to sit directly above the soft key strip.
            menu.paint(0, bounds.height - AppContext.softKeyHeight
                    - menu.getHeight(), g);

            host.drawSoftKeys(false, UiStrings.getString(218),
                    UiStrings.getString(238), g);
        }

        if (Platform.isSpecialPlatform()) {
            host.dialog.paint(bounds.y + bounds.height - AppContext.softKeyHeight, g);
            // After painting, visible is cleared; the dialog labels still replace the form's soft
            // keys.
            host.dialog.visible = false;
            host.drawSoftKeys(false, host.dialog.getLeftLabel(), host.dialog
                    .getRightLabel(), g);
        }

    }

    public final void onMenuAction(int id) {
        // 1108 returns to mode 0 with the first field selected. 1109 asks for confirmation, and
        // the dialog reports back through onClear or onDismiss.
        if (id == 1108) {
            setMode(0);
        } else if (id == 1109) {
            host.dialog
                    .show(UiStrings.getString(732),
                            UiStrings.getString(0),
                            UiStrings.getString(2), 2, 0, this,
                            true);
        }
    }

    public final void onClear(Object src) {
        clearFields(src);
    }

    public final void clearFields(Object src) {
        // Clears the cache and both fields, returns to mode 0, and closes the confirmation dialog.
        DataManager.clearCache();
        qqField.setText("");
        passwordField.setText("");

        setMode(0);

        host.dialog.hide();
    }

    public final void onDismiss(Object src) {

        host.dialog.hide();
    }

    public final void pointerPressed(int x, int y) {
        // Taps on the soft key areas reuse the key path with the same codes as the hardware keys.
        if (host.getLeftSoftKey().contains(x, y)) {
            handleKey(-6);
        } else if (host.getRightSoftKey().contains(x, y)) {
            handleKey(-7);
        } else {
            if (menu.isOpen()) {
                menu.pointerPressed(x, y);

            }
        }
    }

    public final void pointerReleased(int x, int y) {

        if (Platform.isSpecialPlatform()) {
            return;
        }

        if (menu.isOpen()) {
            menu.pointerReleased(x, y);

        } else {
            // A tap selects the field, unless editField is 2, and then simulates FIRE. host.app
            // must be a Canvas, or the cast throws ClassCastException.
            if (touchAreas[0].contains(x, y)) {
                if (editField != 2) {
                    editField = 0;
                }
                handleKey(((Canvas) host.app).getKeyCode(Canvas.FIRE));

            } else if (touchAreas[1].contains(x, y)) {
                if (editField != 2) {
                    editField = 1;
                }
                handleKey(((Canvas) host.app).getKeyCode(Canvas.FIRE));

            }

        }
    }

    public final void pointerDragged(int x, int y) {
        if (menu.isOpen()) {
            menu.pointerDragged(x, y);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.equals(okCommand)) {

            TextBox textBox = (TextBox) displayable;
            String textBoxValue = textBox.getString();

            if (textBoxValue == null) {
                textBoxValue = "";
            }
            if (editField == 0) {

                // An invalid first value shows an alert and returns before goBack, so the TextBox
                // stays open for another try.
                if (textBoxValue.length() < 5) {
                    host.app
                            .setAlert(new Alert(UiStrings.getString(164),
                                    UiStrings.getString(17),
                                    null, AlertType.INFO));
                    return;

                } else {
                    try {
                        Long.parseLong(textBoxValue);
                    } catch (NumberFormatException e) {
                        host.app.setAlert(new Alert(UiStrings
                                .getString(164), UiStrings
                                .getString(17), null,
                                AlertType.INFO));
                        return;
                    }
                }
                savedQq = textBoxValue;
                qqField.setText(savedQq);

            } else if (editField == 1) {

                // The password is stored as typed, including an empty string. submit() rejects an
                // empty one later.
                savedPassword = textBoxValue;
                passwordField.setText(savedPassword);
            }

            // Returns from the TextBox to this screen. Cancel below does the same without storing
            // anything.
            host.app.goBack();

        } else if (command.equals(cancelCommand)) {

            host.app.goBack();
        }
    }

}
