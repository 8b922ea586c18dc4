package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The quick menu popup of the main screen: with no request it lists the common commands of the
 * "More" menu (type 1036); with a chat request it shows the request text and its actions.
 */
public final class QuickMenu extends Widget {
    private MainScreen owner;
    private MenuList2 menu;
    private RequestBase request;
    private boolean active;
    /** The screen the menu opened over, drawn under it. */
    private Widget below;

    public QuickMenu(MainScreen owner) {
        super(owner.gameCanvas);
        this.owner = owner;
        this.menu = new MenuList2(owner.gameCanvas);
    }

    public final void open() {
        this.request = null;
        this.owner.buildMenu(this.menu, 1036, true);
        show();
    }

    /**
     * Shows the text of a request that has no handler of its own; links in it can be opened.
     */
    public final void open(RequestBase request) {
        this.request = request;
        this.owner.showLabel(Strings.get(14), "", request.text, 1, this.owner);
    }

    private void show() {
        this.active = true;
        this.menu.setPosition(0, this.bounds.height - MainScreen.panelHeight - this.menu.getHeight());
        this.menu.setOpen(true);
        if (this.host.getCurrentScreen() != this) {
            this.below = this.host.getCurrentScreen();
        }
        this.host.showScreen(this, true);
        this.host.requestRepaint();
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.menu.setOpen(false);
        }
    }

    /**
     * A screen is shown over the menu: when the menu closed to open it (an item chosen), the menu
     * leaves the stack, so going back from that screen does not return to it.
     */
    protected final void onCreate() {
        if (!this.menu.isOpen() && this.host.peekScreen() == this) {
            this.host.popScreen();
        }
    }

    protected final void onKeyEvent(int keyCode) {
        if (!this.active) {
            return;
        }
        if (keyCode == PlatformInfo.getRightSoftKey() || keyCode == PlatformInfo.getBackKey()) {
            setActive(false);
            this.host.goBack();
        } else {
            this.menu.handleKey(keyCode);
            if (!this.menu.isOpen()) {
                setActive(false);
                if (this.host.peekScreen() == this) {
                    this.host.goBack();
                }
            }
        }
        this.host.requestRepaint();
    }

    public final void paint(Graphics g) {
        if (this.below != null) {
            this.below.paint(g);
        }
        if (this.active) {
            this.menu.paint(g);
        }
    }
}
