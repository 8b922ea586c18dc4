package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A horizontal progress strip drawn over the current screen while a long operation runs. The
 * canvas tick repaints on odd ticks only while it is visible.
 */
public final class ProgressBar {
    public boolean visible;
    private int value;
    private int max = 100;
    private String label;

    public final void show(String label, int max) {
        this.label = label;
        this.max = max > 0 ? max : 100;
        this.value = 0;
        this.visible = true;
    }

    public final void setValue(int value) {
        this.value = value < 0 ? 0 : (value > this.max ? this.max : value);
    }

    public final void hide() {
        this.visible = false;
    }

    /**
     * Frame with a filled part in proportion to value/max, label centred above it.
     */
    public final void paint(int x, int y, int width, int height, Graphics g) {
        if (!this.visible) {
            return;
        }
        g.setColor(MainScreen.colors.boxFill);
        g.fillRect(x, y, width, height);
        g.setColor(MainScreen.colors.boxBorder);
        g.drawRect(x, y, width - 1, height - 1);
        int fill = ((width - 4) * this.value) / this.max;
        g.setColor(MainScreen.colors.thumbFill);
        g.fillRect(x + 2, y + 2, fill, height - 4);
        if (this.label != null) {
            g.setColor(MainScreen.colors.textColor);
            g.drawString(this.label, x + width / 2, y - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
