/*
 * Splash widget that paints a configured logo, or a built-in one, while a countdown runs down and
 * until the owner reports its screens ready. The constructor loads images, texts and intervals
 * from AppConfig group 8 and starts the shared timer with the first interval. The first paint
 * copies the host bounds, applies the owner's theme and starts the loader. Each paint lowers the
 * countdown by 2 and requests another repaint, so the splash keeps redrawing itself.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 启动画面
 */
public final class SplashScreen2 extends Widget {
    private MainScreen owner;
    private int countdown = 20;
    private Image[] logoImages = null;
    private String[] logoTexts = null;
    private boolean started = false;

    public SplashScreen2(MainCanvas2 canvas, MainScreen owner) {
        super(canvas);
        this.owner = owner;
        if (countdown > 0) {
            int count = AppConfig.getCount(8);
            logoImages = new Image[count];
            long[] intervals = new long[count];
            logoTexts = new String[count];
            for (int i = 0; i < count; i++) {
                logoImages[i] = AppConfig.getImage(8, i);
                intervals[i] = AppConfig.getLong(8, i);
                logoTexts[i] = AppConfig.getString(8, i);
            }
            // Without a first image the configured logo is dropped and paint draws the built-in
            // one; the timer is then not started.
            if (logoImages == null || logoImages.length == 0 || logoImages[0] == null) {
                logoImages = null;
                logoTexts = null;
                return;
            }
            if (intervals.length > 0) {
                GameApp.timer.setDelay(intervals[0]);
                GameApp.timer.start();
            }
        }
    }

    public final void paint(Graphics g) {
        // Painting goes on while the countdown is positive or the owner is not ready; starting at
        // 20 and dropping by 2, this gives at least ten passes.
        if (countdown > 0 || !owner.screensReady) {
            countdown -= 2;
            owner.gameCanvas.requestRepaint();
            if (!started) {
                started = true;
                this.bounds.set(this.host.getBounds().x, this.host.getBounds().y, this.host.getBounds().width, this.host.getBounds().height);
                onBoundsChanged();
                owner.applyTheme(owner.getTheme());
                GameApp.startLoader();
            }
            if (logoImages == null || logoImages.length == 0 || logoImages[0] == null) {
                g.setColor(0x193148);
                g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                // Built-in logo: two images merged and centred (anchor 3 is HCENTER | VCENTER),
                // then evicted from the cache once the splash is done.
                Image logo1 = ResourceLoader.load("/logo.png");
                Image logo2 = ResourceLoader.load("/logo1.png");
                Image merged = ResourceLoader.merge(logo1, logo2, false);
                g.drawImage(merged, this.bounds.width / 2, this.bounds.height / 2, 3);
                if (countdown <= 0 && owner.screensReady) {
                    ResourceLoader.evict("/logo.png");
                    ResourceLoader.evict("/logo1.png");
                }
            } else {
                int[] rgb = new int[1];
                try {
                    // The background colour comes from the logo's top-right pixel and falls back
                    // to white if reading it fails.
                    logoImages[0].getRGB(rgb, 0, 1, logoImages[0].getWidth() - 1, 0, 1, 1);
                } catch (Exception e) {
                    rgb[0] = 0xFFFFFF;
                }
                g.setColor(rgb[0]);
                g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
                Font font = Fonts.defaultFont;
                int drawY;
                if (logoTexts != null && logoTexts.length > 0 && logoTexts[0] != null && logoTexts[0].length() > 0) {
                    g.setFont(font);
                    int imgH = logoImages[0].getHeight();
                    // The image, a 3-pixel gap and one text line are centred vertically as a
                    // block, clamped at the top; e.g. height 320, image 100 and font 20 give drawY
                    // 98 and text at y + 201.
                    drawY = ((this.bounds.height - imgH - 3 - font.getHeight()) / 2);
                    if (drawY < 0) drawY = 0;
                    int textY = this.bounds.y + drawY + imgH + 3;
                    g.setColor(0x000000);
                    g.drawString(logoTexts[0], (this.bounds.width / 2), textY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawY = (this.bounds.height - logoImages[0].getHeight()) / 2;
                }
                int drawX = this.bounds.width / 2;
                g.drawImage(logoImages[0], drawX, drawY, Graphics.TOP | Graphics.HCENTER);
                // Releases the configured images once the countdown has ended and the owner is
                // ready.
                if (countdown <= 0 && owner.screensReady) {
                    logoImages = null;
                }
            }
        }
    }
}
