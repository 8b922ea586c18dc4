package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollLabel {
	private final int lineHeight;
    private final Font font;
    private String displayText;
    private int scrollOffset;
    private String message;
    private  MainScreen mainScreen;
    public boolean visible ;
    private unnamed.ActivateListener listener;
    public String primaryText;
    public String secondaryText;
    public int code ;
    public ScrollLabel(final MainScreen mainScreen) {
        this.displayText = null;
        this.scrollOffset = 0;
        this.message = null;
        this.visible = false;
        this.code = -1;
        this.font = Fonts.baseFont;
        this.lineHeight = this.font.getHeight();
        this.mainScreen = mainScreen;
    }
    
    public final void reset() {
        this.code = -1;
        this.listener = null;
        this.visible = false;
        this.message = null;
        this.displayText = null;
        this.mainScreen.gameCanvas.requestRepaint();
    }
    
    public final void paint(final int n, final Graphics graphics) {
        if (this.displayText == null || this.displayText.equals("")) {
            return;
        }
        graphics.setFont(this.font);
        final int width = this.mainScreen.gameCanvas.getWidth();
        final int n2 = this.lineHeight + 6;
        final int n3 = n - n2;
        final int n4 = n2 - 4;
        final int n5 = n3 + 2;
        final int n6 = width - 4 - 70;
        // the highlight bar moves right and then back left
        int n7;
        if (this.scrollOffset < n6) {
            n7 = 2 + this.scrollOffset;
        }
        else {
            n7 = 2 + n6 * 2 - this.scrollOffset;
        }
        graphics.setColor(MainScreen.colors.panelFill);
        graphics.fillRect(1, n3 + 1, width - 2, n2 - 2);
        graphics.setColor(MainScreen.colors.borderColor);
        graphics.drawRect(0, n3, width - 1, n2 - 1);
        graphics.setColor(MainScreen.colors.labelTextColor);
        Fonts.drawString(this.displayText, 0 + width / 2, n3 + (n2 - this.lineHeight) / 2, 17, graphics);
        graphics.setColor(MainScreen.colors.barColor);
        graphics.fillRect(n7, n5, 70, n4);
        final Rect saveClip = ImageUtil.saveClip(graphics);
        graphics.setClip(n7, n5, 70, n4);
        graphics.setColor(MainScreen.colors.barTextColor);
        Fonts.drawString(this.displayText, 0 + width / 2, n3 + (n2 - this.lineHeight) / 2, 17, graphics);
        ImageUtil.setClip(saveClip, graphics);
        this.scrollOffset += 5;
        if (this.scrollOffset >= n6 * 2) {
            this.scrollOffset = 0;
        }
        graphics.setFont(Fonts.resetFont);
    }
    
    public final String getPrimaryText() {
        if (this.primaryText == null) {
            return "";
        }
        return this.primaryText;
    }
    
    public final String getSecondaryText() {
        if (this.secondaryText == null) {
            return "";
        }
        return this.secondaryText;
    }
    
    public final int getCode() {
        return this.code;
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final void keyPressed(final int n) {
        final int gameAction = this.mainScreen.gameCanvas.getGameAction(n);
        if (this.listener != null) {
            if (n == PlatformInfo.getRightSoftKey()) {
                this.listener.onRightSoftKey(this);
            }
            else if (n == PlatformInfo.getLeftSoftKey()) {
                this.listener.onLeftSoftKey(this);
            }
            else if (gameAction == 8) {
                this.listener.onFire(this);
            }
        }
    }

    /** The code given to show (-1 when closed). */
    public final int getMode() {
        return this.code;
    }

    /** Sets the text of the label shown. */
    public final void setText(final String text) {
        this.setMessage(text);
        this.mainScreen.gameCanvas.requestRepaint();
    }

    public final void setMessage(final String message) {
        this.message = message;
        if (this.message != null) {
            this.displayText = new String((char[]) ImageUtil.wrapText(this.message, this.font, this.mainScreen.gameCanvas.getWidth() - 10).elementAt(0));
        }
    }
    
    public final void show(final int n, final unnamed.ActivateListener listener) {
        this.show(null, null, null, n, listener);
    }
    
    public final void show(final String message, final String primaryText, final String secondaryText, final int code, final ActivateListener listener) {
        this.listener = listener;
        this.setMessage(message);
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.code = code;
        this.visible = true;
        this.mainScreen.gameCanvas.requestRepaint();
    }
    
}
