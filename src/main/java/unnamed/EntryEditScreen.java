/*
 * Shows a two-row form, with a numeric field and a masked text field, for adding or editing one
 * entry, and maps soft keys to saving, going back or opening a popup menu. The static show builds
 * a fresh screen, pushes it on the game canvas, fills the fields and picks a mode: a non-empty
 * number starts in button mode, and anything else starts in edit mode. onKeyEvent routes keys by
 * priority: an open dialog first, then the open popup, then the field being edited, then
 * navigation. paint draws in the same layers, with the form first, then the popup, then the dialog
 * on top. Popup items come back through onCommand, and the dialog's answer comes back through
 * onFire, onLeftSoftKey or onRightSoftKey.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class EntryEditScreen extends Widget implements ActionListener, CommandListener, ActivateListener {
    /**
     * Width of "ABC" in the default font; it sizes the input-mode indicator box drawn under the
     * text field.
     */
    private static final int abcWidth = Fonts.defaultFont.stringWidth("ABC");
    /**
     * Height in pixels of each form row. The first row starts at y = 59 and the second one row
     * lower, and both labels and fields are centred vertically in their row.
     */
    private static int rowSpacing = 30;

    // Modes
    private static int modeEdit = 0;    // User is editing fields
    /**
     * In button mode focus is 2, so neither field is framed and neither digits nor FIRE can start
     * editing.
     */
    private static int modeButtons = 1; // Left soft key opens the popup menu

    private static final String firstLabel = Strings.get(28) + ":";
    private static final String secondLabel = Strings.get(126) + ":";
    /**
     * Only the first label's width is measured, and it fixes the x where both fields begin.
     */
    private static int labelWidth = Fonts.defaultFont.stringWidth(firstLabel);

    private MainScreen app;
    private int mode = 0;
    /**
     * 0 frames the number field, 1 the text field, and 2 neither, which is set in button mode.
     */
    private int focus = 0;
    private Font font = Fonts.defaultFont;
    private int fontHeight = font.getHeight();
    private TextInputField numberField;
    private TextInputField textField;
    private MenuList2 popupMenu;
    /**
     * Overwritten on each paint with the two fields' current bounds.
     */
    private Rect[] fieldBounds = new Rect[] { new Rect(), new Rect() };
    /**
     * Command types 4 and 2 are MIDP's OK and BACK. commandAction compares against these two
     * instances to handle a TextBox result.
     */
    private Command okCommand = new Command(Strings.get(0), 4, 1);
    private Command cancelCommand = new Command(Strings.get(1), 2, 2);

    // Last entered values
    private static String lastNumber;
    /**
     * Values last loaded by show or accepted by commandAction; saveEntry also sets lastName on a
     * successful save. They are static, so they outlive the screen instance, which show recreates
     * on every call.
     */
    public static String lastName;

    static {
        Fonts.defaultFont.stringWidth(Strings.get(456));
    }

    /**
     * Screens are made only through show. onBoundsChanged runs once both fields exist so it can
     * place them, and the popup is built last; its two items report action ids 1108 and 1109 to
     * onCommand.
     */
    private EntryEditScreen(MainScreen mainScreen) {
        super(mainScreen.gameCanvas);
        app = mainScreen;
        numberField = new TextInputField(super.host, "", 11, 0, this);
        // The number field allows 11 characters, while the text field allows 16 and starts in text
        // mode with masked display.
        textField = new TextInputField(super.host, "", 16, TextInputField.MODE_TEXT | TextInputField.FLAG_MASKED, this);
        onBoundsChanged();
        popupMenu = new MenuList2(mainScreen.gameCanvas);
        popupMenu.addItem(new Tag(Strings.get(603), 1108, this, 0));
        popupMenu.addItem(new Tag(Strings.get(209), 1109, this, 0));
    }

    /**
     * Places both fields to the right of the labels. Labels start at x = 10, fields start 10 px
     * after the first label and end 20 px before the right edge, and each field box is fontHeight
     * + 4 tall, centred in its row. Example: labelWidth 40, width 240 and fontHeight 16 give x =
     * 60, w = 160, first y = 59 + (30 - 20) / 2 = 64 and second y = 94. The null checks skip any
     * field not yet created.
     */
    public final void onBoundsChanged() {
        ImageUtil.wrapText(Strings.get(460), Fonts.defaultFont, ((Widget) this).getBounds().width - 28);
        int x = 10 + labelWidth + 10;
        int fh = fontHeight + 4;
        int w = ((Widget) this).bounds.width - x - 20;
        if (numberField != null) {
            numberField.setPosition(x, 59 + (rowSpacing - fh) / 2, w);
        }
        if (textField != null) {
            textField.setPosition(x, 59 + rowSpacing + (rowSpacing - fh) / 2, w);
        }
    }

    /**
     * A null number clears both fields and both static values; otherwise number and name are
     * copied in as given. Only a non-empty number opens in button mode, while a null or empty
     * number opens in edit mode with focus on the number field.
     */
    public static void show(MainScreen mainScreen, String number, String name) {
        EntryEditScreen editScreen = new EntryEditScreen(mainScreen);
        mainScreen.gameCanvas.showScreen(editScreen, true);
        if (number == null) {
            editScreen.numberField.setText("");
            editScreen.textField.setText("");
            lastNumber = "";
            lastName = "";
        } else {
            editScreen.numberField.setText(number);
            editScreen.textField.setText(name);
            lastNumber = number;
            lastName = name;
        }
        if (number != null && number.length() > 0) {
            editScreen.setMode(modeButtons);
        } else {
            editScreen.setMode(modeEdit);
        }
    }

    private void goBack() {
        app.gameCanvas.goBack();
    }

    /**
     * Entering a mode resets focus: button mode sets it to 2 (nothing focused) and edit mode to 0
     * (number field). Any other value only changes mode.
     */
    private void setMode(int newMode) {
        mode = newMode;
        if (newMode == modeButtons) {
            focus = 2;
        } else if (newMode == modeEdit) {
            focus = 0;
        }
    }

    /**
     * An open dialog gets every key, and an open popup menu gets the key next; only when neither
     * is open does the mode decide what happens.
     */
    public final void onKeyEvent(int key) {
        if (Flags.isDialogOpen()) {
            app.dialog.handleKey(key);
            return;
        }
        if (popupMenu.isOpen()) {
            popupMenu.handleKey(key);
            return;
        }

        if (mode == modeEdit) {
            // While a field is being edited the right soft key is 清除 (see paint): it deletes as
            // the clear key does.
            int k = key == PlatformInfo.getRightSoftKey() && isAnimating() ? PlatformInfo.getClearKey() : key;
            EntryEditScreen self = this;
            if (self.numberField.isEditing()) {
                // While the number field is editing, key codes -6 and -5 are refused with an alert
                // if its text fails PollTask2.isValidUinString, and the key is not passed on.
                if ((k == -6 || k == -5) && !PollTask2.isValidUinString(self.numberField.getText())) {
                    self.app.gameCanvas.showAlert(new Alert(Strings.get(128), Strings.get(17), null, AlertType.INFO));
                    return;
                }
                // The editing field sees keys first. Only keys it does not consume fall through to
                // the soft-key and navigation checks below.
                if (self.numberField.handleKey(k)) {
                    return;
                }
            } else if (self.textField.isEditing() && self.textField.handleKey(k)) {
                return;
            }

            if (k == PlatformInfo.getLeftSoftKey()) {
                self.saveEntry();
                return;
            }
            if (k == PlatformInfo.getRightSoftKey() || k == PlatformInfo.getClearKey()) {
                self.goBack();
                return;
            }
            // Codes 48 to 57 are the digits '0' to '9'. A digit starts editing the focused field,
            // and the digit itself is not passed to that field.
            if (k >= 48 && k <= 57) {
                if (self.focus < 2) {
                    self.activateField();
                }
                return;
            }

            int ga;
            // Game action 8 is Canvas.FIRE, which also starts editing the focused field.
            if ((ga = ((Widget) self).host.getGameAction(k)) == 8) {
                if (self.focus < 2) {
                    self.activateField();
                }
                return;
            }
            // UP (1) moves focus to the number field and DOWN (6) to the text field; from the text
            // field DOWN keeps focus there. Both actions end any editing, so focus never moves
            // while a field is open.
            if (ga == 1) {
                if (self.focus > 0) {
                    self.focus--;
                }
                self.numberField.setEditing(false);
                self.textField.setEditing(false);
            } else {
                if (ga == 6) {
                    if (self.focus <= 0) {
                        self.focus++;
                    }
                    self.numberField.setEditing(false);
                    self.textField.setEditing(false);
                }
            }
        } else {
            // In button mode only two groups of keys act: left soft key or FIRE opens the popup,
            // and right soft key or clear goes back.
            if (mode == modeButtons) {
                int k = key;
                EntryEditScreen self = this;
                if (k == PlatformInfo.getLeftSoftKey()) {
                    self.popupMenu.setOpen(true);
                    return;
                }
                if (k == PlatformInfo.getRightSoftKey() || k == PlatformInfo.getClearKey()) {
                    self.goBack();
                    return;
                }

                int ga;
                if ((ga = ((Widget) self).host.getGameAction(k)) == 8) {
                    self.popupMenu.setOpen(true);
                }
            }
        }
    }

    /**
     * Starts editing the focused field; focus 2 starts nothing.
     */
    private void activateField() {
        if (focus == 0) {
            numberField.setEditing(true);
        } else {
            if (focus == 1) {
                textField.setEditing(true);
            }
        }
    }

    /**
     * Text that is not a long, including an empty field, becomes -1 and is passed to
     * PollTask2.isValidUin like any other number. A save needs that check to pass and a non-empty
     * name; otherwise an alert is shown and the screen stays. lastNumber is not updated here.
     */
    private void saveEntry() {
        long number;
        try {
            number = Long.parseLong(numberField.getText());
        } catch (Exception ex) {
            number = -1;
        }
        String name = textField.getText();
        if (PollTask2.isValidUin(number) && name.length() > 0) {
            lastName = name;
            app.addEntry(number, name);
        } else {
            app.gameCanvas.showAlert(new Alert(Strings.get(128), Strings.get(129), null, AlertType.INFO));
        }
    }

    /**
     * True while either field is editing. onKeyEvent uses it to treat the right soft key as the
     * clear key.
     */
    public final boolean isAnimating() {
        return textField.isEditing() || numberField.isEditing();
    }

    /**
     * Draws only the field being edited, in its active look. It returns with nothing drawn when
     * neither field is editing, and it restores the font on both paths. It uses the same popup
     * test as paint.
     */
    public final void paintBorder(Graphics g) {
        if (!popupMenu.isOpen() || MenuList2.isAnyShown()) {
            Font oldFont = g.getFont();
            g.setFont(Fonts.defaultFont);
            TextInputField field;
            if (this.numberField.isEditing()) {
                field = this.numberField;
            } else {
                if (!textField.isEditing()) {
                    g.setFont(oldFont);
                    return;
                }
                field = textField;
            }
            field.paint(true, g);
            g.setFont(oldFont);
        }
    }

    /**
     * Draws the form layer when the popup is closed, or when MenuList2.isAnyShown is set. That
     * layer holds the background, header, caption, fields with a frame on the focused one, labels
     * and the soft-key bar. The popup and then the dialog are drawn over it, each replacing the
     * soft-key bar with its own.
     */
    public final void paint(Graphics g) {
        if (!popupMenu.isOpen() || MenuList2.isAnyShown()) {
            g.setColor(MainScreen.theme.backgroundColor);
            g.fillRect(0, 0, ((Widget) this).bounds.width, ((Widget) this).bounds.height);
            
            // Draw title bar
            app.drawHeaderText(Strings.get(457), MainScreen.headerIcon, g);
            
            g.setFont(font);
            g.setColor(MainScreen.theme.textColor);
            // Anchor 17 is HCENTER | TOP, so the caption is centred on the screen with its top at
            // y = 34.
            Fonts.drawString(Strings.get(459), ((Widget) this).bounds.x + ((Widget) this).bounds.width / 2, 34, 17, g);
            
            fieldBounds[0] = numberField.getBounds();
            fieldBounds[1] = textField.getBounds();
            numberField.paint(focus == 0, g);
            textField.paint(focus == 1, g);
            
            if (focus == 0) {
                MainScreen.drawFrameRect(
                    numberField.getBounds().x,
                    numberField.getBounds().y,
                    numberField.getBounds().width,
                    numberField.getBounds().height,
                    g
                );
            } else if (focus == 1) {
                MainScreen.drawFrameRect(
                    textField.getBounds().x,
                    textField.getBounds().y,
                    textField.getBounds().width,
                    textField.getBounds().height,
                    g
                );
                // While the text field edits, a box abcWidth + 4 wide and fontHeight + 4 tall sits
                // 2 px below the field's right end. It shows the current input mode, centred in
                // the box.
                if (textField.isEditing()) {
                    // Draw mode indicator box
                    ShapeDrawer.drawInsetBox(
                        textField.getBounds().x + textField.getBounds().width - abcWidth - 4,
                        textField.getBounds().y + textField.getBounds().height + 2,
                        abcWidth + 4,
                        fontHeight + 4,
                        MainScreen.theme.indicatorBorderColor,
                        MainScreen.theme.indicatorFillColor,
                        g
                    );
                    
                    // Draw mode text
                    int mode = textField.getInputMode();
                    // Mode 0 shows digits; any mode other than the three tested leaves the box
                    // empty.
                    String modeText = "";
                    if (mode == TextInputField.MODE_LOWER) {
                        modeText = "abc";
                    } else if (mode == TextInputField.MODE_UPPER) {
                        modeText = "ABC";
                    } else if (mode == 0) {
                        modeText = "123";
                    }
                    g.setColor(MainScreen.theme.indicatorTextColor);
                    Fonts.drawString(
                        modeText,
                        textField.getBounds().x + textField.getBounds().width - (abcWidth + 4) / 2,
                        textField.getBounds().y + textField.getBounds().height + 2 + 2,
                        17,
                        g
                    );
                }
            }
            
            g.setColor(MainScreen.theme.textColor);
            // Anchor 20 is TOP | LEFT. Each label is centred in its 30 px row by fontHeight, while
            // the fields use fontHeight + 4.
            Fonts.drawString(firstLabel, 10, 59 + (rowSpacing - fontHeight) / 2, 20, g);
            Fonts.drawString(secondLabel, 10, 59 + rowSpacing + (rowSpacing - fontHeight) / 2, 20, g);
            
            // Soft-key labels depend on the mode and on whether a field is editing, matching the
            // three key paths in onKeyEvent.
            if (mode == modeEdit) {
                if (numberField.isEditing() || textField.isEditing()) {
                    app.drawInfoBar(false, Strings.get(0), Strings.get(209), g);
                } else {
                    app.drawInfoBar(false, Strings.get(102), Strings.get(1), g);
                }
            } else if (mode == modeButtons) {
                app.drawInfoBar(false, Strings.get(30), Strings.get(1), g);
            }
            
            if (popupMenu.isOpen()) {
                // Dims everything above the bottom panel before the popup is drawn over it.
                ShapeDrawer.dimArea(g, 0, 0, ((Widget) this).bounds.width, ((Widget) this).bounds.height - MainScreen.panelHeight);
            }
            // Cleared after every form repaint. With the popup open, the form is drawn again only
            // after something sets the flag anew.
            MenuList2.clearAnyShown();
        }

        if (popupMenu.isOpen()) {
            // The popup's bottom edge rests on the top of the bottom panel.
            popupMenu.paintAt(0, ((Widget) this).bounds.height - MainScreen.panelHeight - popupMenu.getHeight(), g);
            app.drawInfoBar(false, Strings.get(176), Strings.get(191), g);
        }

        if (Flags.isDialogOpen()) {
            // The dialog is drawn from the panel's top edge, after the popup, so it appears above
            // it.
            app.dialog.paint(
                ((Widget) this).bounds.y + ((Widget) this).bounds.height - MainScreen.panelHeight,
                g
            );
            app.drawInfoBar(false,
                app.dialog.getTitle(),
                app.dialog.getHint(),
                g
            );
        }
    }

    /**
     * Popup item 1108 returns to edit mode with focus on the number field. Item 1109 opens a
     * confirmation in app.dialog with this screen as listener.
     */
    public final void onCommand(int action) {
        if (action == 1108) {
            setMode(modeEdit);
        } else if (action == 1109) {
            app.dialog.open(
                Strings.get(604),
                Strings.get(0),
                Strings.get(2),
                2,
                0,
                this,
                true
            );
        }
    }

    public final void onFire(Object obj) { onLeftSoftKey(obj); }

    /**
     * Confirming resets PollTask2, empties both fields and returns to edit mode before hiding the
     * dialog. The static last values are left as they were.
     */
    public final void onLeftSoftKey(Object obj) {
        PollTask2.reset();
        numberField.setText("");
        textField.setText("");
        setMode(modeEdit);
        app.dialog.hide();
    }

    public final void onRightSoftKey(Object obj) {
        app.dialog.hide();
    }

    /**
     * Handles OK and BACK from a TextBox editor. With focus 0 the text must parse as a long;
     * otherwise an alert shows and the method returns without popping the screen. Null text counts
     * as empty, so it also fails that parse. Focus 1 takes any text, and both accepted paths pop
     * the TextBox screen.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd.equals(okCommand)) {
            TextBox box = (TextBox) disp;
            String text = box.getString();
            if (text == null) { text = ""; }

            if (focus == 0) {
                try {
                    Long.parseLong(text);
                } catch (NumberFormatException nfe) {
                    app.gameCanvas.showAlert(new Alert(Strings.get(128), Strings.get(17), null, AlertType.INFO));
                    return;
                }
                lastNumber = text;
                numberField.setText(lastNumber);
            } else if (focus == 1) {
                lastName = text;
                textField.setText(lastName);
            }

            app.gameCanvas.popScreen();
        } else if (cmd.equals(cancelCommand)) {
            app.gameCanvas.popScreen();
        }
    }
}
