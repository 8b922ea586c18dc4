package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen check list of the alert settings held in OptionsList.flags. FIRE toggles the
 * selected entry, stores the packed flags and switches the setting; the right soft key goes back.
 */
public final class SettingsPanel extends Widget {
    private MainScreen owner;
    private OptionsList options;
    private boolean fromMenu;
    private boolean active;
    private int selected;
    private String[] labels;

    public SettingsPanel(MainCanvas2 canvas, MainScreen owner, OptionsList options, boolean fromMenu) {
        super(canvas);
        this.owner = owner;
        this.options = options;
        this.fromMenu = fromMenu;
        reload();
    }

    /**
     * Packs the check states into an int, entry i in bit i.
     */
    public static int pack(boolean[] flags) {
        int v = 0;
        for (int i = 0; i < flags.length && i < 32; i++) {
            if (flags[i]) {
                v |= 1 << i;
            }
        }
        return v;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Reloads the labels and the check states stored packed with the account; the options list
     * holds them and is read on every paint.
     */
    public final void reload() {
        this.labels = new String[]{"消息提示", "自动刷新", "声音", "系统通知", "震动", "小提示", "好友上线提示"};
        int v = PollTask2.getProfileInt();
        for (int i = 0; i < this.labels.length; i++) {
            this.options.flags[i] = (v & 1 << i) != 0;
        }
        // Sound, vibration and the timer are phone-wide flags 0, 1 and 5 (0 = on), which the menu
        // switches too; profile flags F, G and H are set while their feature is off.
        this.options.flags[OptionsList.SOUND] = PollTask2.getParam(0) == 0;
        this.options.flags[OptionsList.VIBRATE] = PollTask2.getParam(1) == 0;
        this.options.flags[OptionsList.TIMER] = PollTask2.getParam(5) == 0;
        this.options.flags[OptionsList.STATUS] = !PollTask2.buddyList.isProfileFlagF();
        this.options.flags[OptionsList.ICON] = !PollTask2.buddyList.isProfileFlagG();
        this.options.flags[OptionsList.TIP] = !PollTask2.buddyList.isProfileFlagH();
        if (this.selected >= this.labels.length) {
            this.selected = 0;
        }
    }

    protected final void onKeyEvent(int keyCode) {
        if (!this.active) {
            return;
        }
        int action = this.host.getGameAction(keyCode);
        if (keyCode == PlatformInfo.getRightSoftKey() || keyCode == PlatformInfo.getBackKey()) {
            this.active = false;
            this.host.goBack();
        } else if (action == 1) {
            this.selected = (this.selected + this.labels.length - 1) % this.labels.length;
        } else if (action == 6) {
            this.selected = (this.selected + 1) % this.labels.length;
        } else if (action == 8 || keyCode == 53 || keyCode == PlatformInfo.getLeftSoftKey()) {
            boolean[] f = this.options.flags;
            if (this.selected == OptionsList.SOUND || this.selected == OptionsList.VIBRATE) {
                // The menu's sound and vibration items switch the setting and its box.
                this.owner.onCommand(this.selected == OptionsList.SOUND ? 30 : 32);
            } else {
                f[this.selected] = !f[this.selected];
                PollTask2.setProfileInt(pack(f));
            }
            if (this.selected == OptionsList.TIMER) {
                this.owner.pollTask.applyFlag(f[OptionsList.TIMER]);
            } else if (this.selected == OptionsList.STATUS) {
                PollTask2.setProfileFlagF(!f[OptionsList.STATUS]);
            } else if (this.selected == OptionsList.ICON) {
                PollTask2.setProfileFlagG(!f[OptionsList.ICON]);
            } else if (this.selected == OptionsList.TIP) {
                PollTask2.setProfileFlagH(!f[OptionsList.TIP]);
            }
        }
        this.host.requestRepaint();
    }

    public final void paint(Graphics g) {
        Font font = UiResources.font;
        g.setColor(MainScreen.colors.listBackground);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        this.owner.drawHeaderText(Strings.get(521), MainScreen.ALIGN_CENTER, g);
        int rowH = Math.max(18, font.getHeight() + 6);
        int y = 24 + 4;
        for (int i = 0; i < this.labels.length; i++) {
            if (i == this.selected) {
                g.setColor(MainScreen.colors.listSelectedBack);
                g.fillRect(2, y - 2, this.bounds.width - 4, rowH);
            }
            g.setFont(font);
            MainScreen.drawCheckBox(this.options.flags[i], 6, y + (rowH - 18) / 2, this.labels[i], font.getHeight(), g);
            y += rowH;
        }
        MainScreen.drawInfoBarAt(this.bounds, Strings.get(102), this.fromMenu ? Strings.get(1) : "", g);
    }
}
