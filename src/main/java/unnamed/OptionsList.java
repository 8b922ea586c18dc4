package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The logged-out page of the main carousel. It shows the stored account and a login entry that
 * opens the login form, and it keeps the check states of the alert settings (flags) that the
 * settings panel edits.
 */
public final class OptionsList extends Item {
    public static final int PROMPT = 0;
    public static final int TIMER = 1;
    public static final int SOUND = 2;
    public static final int STATUS = 3;
    public static final int VIBRATE = 4;
    public static final int ICON = 5;
    public static final int TIP = 6;

    /** Row height, measured again after a theme change. */
    private static int rowHeight = 0;

    public boolean[] flags = new boolean[7];
    public SettingsPanel settingsPanel;
    private MainScreen owner;
    private String[] rows = new String[0];
    /** Passwords of the stored accounts listed first in rows, in the same order. */
    private String[] passwords = new String[0];
    private int selected = 0;
    /**
     * Set while the page stands in for the tabs during a reconnect; the carousel switches back to
     * the tabs when the login completes.
     */
    public boolean switchPending = false;
    /** Progress or result line shown under the rows (login state, last failure). */
    private String statusText = null;
    /** The account being logged in, shown in place of the stored one while set. */
    private String account = null;

    public OptionsList(int type, String title, MainScreen owner) {
        super(type, title);
        this.owner = owner;
        this.leftLabel = Strings.get(457);
        this.rightLabel = Strings.get(1);
        refresh();
    }

    /**
     * Drops the cached row height so the next paint measures it with the current font.
     */
    public static void reset() {
        rowHeight = 0;
    }

    /**
     * Rebuilds the rows from the stored accounts (up to three, the selected one first) and the
     * login entry.
     */
    public final void refresh() {
        long[] uins = new long[3];
        this.passwords = new String[3];
        if (this.owner.pollTask != null) {
            PollTask2.fillUsers(uins, this.passwords, new int[3], new byte[3], new byte[3][], new String[3]);
        }
        int count = 0;
        while (count < uins.length && uins[count] > 0L) {
            count++;
        }
        if (this.account != null && this.account.length() > 0) {
            this.rows = new String[]{this.account, Strings.get(457)};
            this.passwords = new String[0];
        } else {
            this.rows = new String[count + 1];
            for (int i = 0; i < count; i++) {
                this.rows[i] = String.valueOf(uins[i]);
            }
            this.rows[count] = Strings.get(457);
        }
        // The rows may have moved: the selected stored account, listed first, is selected.
        this.selected = 0;
    }

    /** Shows the account a reconnect is logging in with. */
    public final void setAccount(String account) {
        this.account = account;
        refresh();
        this.owner.gameCanvas.requestRepaint();
    }

    /** The login progress line, e.g. connecting or verifying. */
    public final void setStatusText(String text) {
        this.statusText = text;
        this.owner.gameCanvas.requestRepaint();
    }

    /**
     * After a failed login: the page is back, the account being tried is dropped and the reason
     * text (the server's hints) is shown. reason is the failure code the carousel reports.
     */
    public final void showResult(String hints, int reason) {
        this.account = null;
        refresh();
        this.statusText = hints;
        this.owner.gameCanvas.requestRepaint();
    }

    public final void setPromptChecked(boolean b) {
        this.flags[PROMPT] = b;
    }

    public final void setTimerChecked(boolean b) {
        this.flags[TIMER] = b;
    }

    public final void setSoundChecked(boolean b) {
        this.flags[SOUND] = b;
    }

    public final void setStatusChecked(boolean b) {
        this.flags[STATUS] = b;
    }

    public final void setVibrateChecked(boolean b) {
        this.flags[VIBRATE] = b;
    }

    public final void setIconChecked(boolean b) {
        this.flags[ICON] = b;
    }

    public final void setTipChecked(boolean b) {
        this.flags[TIP] = b;
    }

    /**
     * UP/DOWN move the selection; FIRE opens the login form, filled with the stored account
     * selected (the login entry: with the selected stored account). The left soft key (切换帐号)
     * opens the form too, the right one (返回) asks whether to exit.
     */
    public final void handleKey(int key) {
        int action = this.owner.gameCanvas.getGameAction(key);
        if (key == PlatformInfo.getRightSoftKey()) {
            this.owner.onCommand(38);
        } else if (key == PlatformInfo.getLeftSoftKey()) {
            this.owner.onCommand(82);
        } else if (action == 1) {
            this.selected = (this.selected + this.rows.length - 1) % this.rows.length;
        } else if (action == 6) {
            this.selected = (this.selected + 1) % this.rows.length;
        } else if ((action == 8 || key == 53) && this.selected < this.passwords.length && this.passwords[this.selected] != null) {
            EntryEditScreen.show(this.owner, this.rows[this.selected], this.passwords[this.selected]);
        } else if (action == 8 || key == 53) {
            this.owner.onCommand(82);
        }
        this.owner.gameCanvas.requestRepaint();
    }

    public final void paint(Graphics g) {
        Font font = UiResources.font;
        if (rowHeight == 0) {
            rowHeight = font.getHeight() + 8;
        }
        Rect area = this.screen != null ? this.screen.getBounds() : this.owner.gameCanvas.getBounds();
        g.setFont(font);
        g.setColor(MainScreen.colors.listBackground);
        g.fillRect(area.x, area.y, area.width, area.height);
        int y = area.y + 4;
        for (int i = 0; i < this.rows.length; i++) {
            if (i == this.selected) {
                g.setColor(MainScreen.colors.listSelectedBack);
                g.fillRect(area.x + 2, y, area.width - 4, rowHeight);
                g.setColor(MainScreen.colors.listSelectedText);
            } else {
                g.setColor(MainScreen.colors.listText);
            }
            g.drawString(this.rows[i], area.x + 8, y + 4, Graphics.TOP | Graphics.LEFT);
            y += rowHeight;
        }
        if (this.statusText != null && this.statusText.length() > 0) {
            g.setColor(MainScreen.colors.listText);
            g.drawString(this.statusText, area.x + (area.width / 2), y + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
