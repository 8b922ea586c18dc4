/*
 * Static drawing helpers for MIDP Graphics: boxes with cut corners, a translucent dimming overlay,
 * colour gradients and outlines. Both gradient fillers share one static savedClip rectangle. Each
 * saves the current clip, narrows it to its own rectangle, draws, then restores the clip through
 * ImageUtil.setClip, so bands that run past the edge are cut off. dimArea builds one shared ARGB
 * buffer on first use and reuses it on every later call, and blendColor does the per-channel
 * interpolation the gradients draw with.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeDrawer {
    /**
     * Holds the caller's clip between save and restore in the gradient fillers; one instance
     * serves both.
     */
    private static final Rect savedClip = new Rect();
    /**
     * Created on the first dimArea call and kept for all later calls.
     */
    private static int[] dimBuffer = null;

    /**
     * Fills the interior 2 px in from each edge and draws a 1 px border whose lines stop one pixel
     * short of each corner. This leaves the four corner pixels, and a 1 px ring between border and
     * fill, unpainted. The box covers exactly w by h pixels from (x, y).
     */
    public static void drawBorderedBox(int x, int y, int w, int h, int borderColor, int fillColor, Graphics g) {
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    /**
     * Same cut-corner border as drawBorderedBox, but the fill starts 1 px in, so it meets the
     * border with no gap.
     */
    public static void drawInsetBox(int x, int y, int w, int h, int borderColor, int fillColor, Graphics g) {
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    public static void dimArea(Graphics g, int x, int y, int w, int h) {
        // Create shared dim buffer (0xAF000000 = semi-transparent black)
        if (dimBuffer == null) {
            // 6400 pixels is the most one drawRGB call covers below; larger areas are drawn in
            // strips of whole rows.
            dimBuffer = new int[6400];
            for (int i = 0; i < dimBuffer.length; i++) {
                dimBuffer[i] = 0xAF000000;
            }
        }

        // Zero or negative sizes draw nothing, though the buffer is still built first.
        if (w <= 0 || h <= 0) { return; }
        // Areas under 6400 pixels take one call. Passing w as the scanlength makes the buffer read
        // as rows of w pixels.
        if (w * h < dimBuffer.length) {
            g.drawRGB(dimBuffer, 0, w, x, y, w, h, true);
            return;
        }

        // Larger areas are drawn in strips of as many full rows as fit in the buffer. Example: w =
        // 240 and h = 280 give 67200 pixels, so rowsPerPass = 26, fullPasses = 10 covering 260
        // rows, and a last strip of 20 rows.
        int rowsPerPass = dimBuffer.length / w;
        int fullPasses = h / rowsPerPass;
        int remainder = h - fullPasses * rowsPerPass;

        for (int i = 0; i < fullPasses; i++) {
            g.drawRGB(dimBuffer, 0, w, x, y + i * rowsPerPass, w, rowsPerPass, true);
        }
        if (remainder > 0) {
            g.drawRGB(dimBuffer, 0, w, x, y + fullPasses * rowsPerPass, w, remainder, true);
        }
    }

    /**
     * Paints bands step pixels thick, each coloured by blendColor at that band's offset: left to
     * right when horizontal, top to bottom otherwise. Since the offset never reaches the full
     * size, the last band stays slightly short of endColor. step must be at least 1 or the loop
     * never advances.
     */
    public static void fillGradientBand(int x, int y, int w, int h, int startColor, int endColor, int step, boolean horizontal, Graphics g) {
        savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.clipRect(x, y, w, h);
        
        if (horizontal) {
            // Horizontal gradient
            for (int i = 0; i < w; i += step) {
                int color = blendColor(startColor, endColor, i, w);
                g.setColor(color);
                g.fillRect(x + i, y, step, h);
            }
        } else {
            // Vertical gradient
            for (int i = 0; i < h; i += step) {
                int color = blendColor(startColor, endColor, i, h);
                g.setColor(color);
                g.fillRect(x, y + i, w, step);
            }
        }
        
        ImageUtil.setClip(savedClip, g);
    }

    public static void fillGradientFrame(int x, int y, int w, int h, int startColor, int endColor, boolean discrete, Graphics g) {
        savedClip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        g.clipRect(x, y, w, h);
        
        // Fill gradient frame
        for (int i = 0; i < h; i++) {
            // The top and bottom rows are inset 1 px at each end, which cuts the frame's corners.
            int color = blendColor(startColor, endColor, i, h);
            g.setColor(color);
            if (i == 0) {
                // Top edge - inset corners
                g.fillRect(x + 1, y + i, w - 2, 1);
            } else if (i == h - 1) {
                // Bottom edge - inset corners
                g.fillRect(x + 1, y + i, w - 2, 1);
            } else {
                // Middle rows - full width
                g.fillRect(x, y + i, w, 1);
            }
        }
        
        ImageUtil.setClip(savedClip, g);
    }

    public static void drawGradientRect(Rect rect, int startColor, int endColor, int unused, boolean discrete, Graphics g) {
        // Draws a vertical gradient with one-pixel bands over the whole rect.
        fillGradientBand(rect.x, rect.y, rect.width, rect.height, startColor, endColor, 1, false, g);
    }

    /**
     * The border lies at x, y, x + w and y + h, so the panel spans w + 1 by h + 1 pixels with the
     * four corner pixels left out. The gradient fills the w - 1 by h - 1 interior inside that
     * border.
     */
    public static void drawGradientPanel(int x, int y, int w, int h, int startColor, int endColor, int borderColor, Graphics g) {
        fillGradientBand(x + 1, y + 1, w - 1, h - 1, startColor, endColor, 1, false, g);
        
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
    }

    /**
     * Each channel is a weighted average, (c2 * pos + c1 * (total - pos)) / total, so pos 0 gives
     * c1, pos equal to total gives c2, and total must be nonzero. Alpha is shifted with >>> so it
     * stays unsigned. Example: c1 = 0xFF000000, c2 = 0xFFFFFFFF, pos 1 and total 2 give alpha 255
     * and each colour channel 255 / 2 = 127, so 0xFF7F7F7F.
     */
    public static int blendColor(int c1, int c2, int pos, int total) {
        int a = ((c2 >>> 24) * pos + (c1 >>> 24) * (total - pos)) / total << 24;
        int r = ((c2 >> 16 & 0xFF) * pos + (c1 >>> 16 & 0xFF) * (total - pos)) / total << 16 & 0xFF0000;
        int g = ((c2 >> 8 & 0xFF) * pos + (c1 >>> 8 & 0xFF) * (total - pos)) / total << 8 & 0xFF00;
        int b = ((c2 & 0xFF) * pos + (c1 & 0xFF) * (total - pos)) / total & 0xFF;
        // The masks keep each channel in its own byte before the four are combined.
        return a & 0xFF000000 | r | g | b;
    }

    /**
     * Draws lines outside the area: horizontal ones 1 px above y and below y + h, vertical ones 1
     * px left of x and right of x + w. Single pixels are set at (x, y), (x + w, y), (x, y + h) and
     * (x + w, y + h), inside that line frame.
     */
    public static void drawOutline(int x, int y, int w, int h, int borderColor, Graphics g) {
        g.setColor(borderColor);
        
        // Draw top and bottom lines
        g.drawLine(x, y - 1, x + w, y - 1);
        g.drawLine(x, y + h + 1, x + w, y + h + 1);
        
        // Draw left and right lines
        g.drawLine(x - 1, y, x - 1, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h);
        
        // Draw corner pixels
        g.drawLine(x, y, x, y);
        g.drawLine(x + w, y, x + w, y);
        g.drawLine(x, y + h, x, y + h);
        g.drawLine(x + w, y + h, x + w, y + h);
    }

    /**
     * Top and bottom lines run from x + 1 to x + 201, 2 px above and below the area, and the sides
     * sit at x - 2 and x + 204. Only h changes the vertical extent, and pairs of single pixels
     * step diagonally to round each corner.
     */
    public static void drawShadowOutline(int x, int y, int w, int h, int shadowColor, Graphics g) {
        g.setColor(shadowColor);
        
        // Outline with a fixed width of 202
        g.drawLine(x + 1, y - 2, x + 201, y - 2);
        g.drawLine(x + 1, y + h + 2, x + 201, y + h + 2);
        g.drawLine(x - 2, y + 1, x - 2, y + h - 1);
        g.drawLine(x + 204, y + 1, x + 204, y + h - 1);
        
        // Draw corner pixels
        g.drawLine(x - 1, y, x - 1, y);
        g.drawLine(x, y - 1, x, y - 1);
        g.drawLine(x + 203, y, x + 203, y);
        g.drawLine(x + 202, y - 1, x + 202, y - 1);
        g.drawLine(x - 1, y + h, x - 1, y + h);
        g.drawLine(x, y + h + 1, x, y + h + 1);
        g.drawLine(x + 203, y + h, x + 203, y + h);
        g.drawLine(x + 202, y + h + 1, x + 202, y + h + 1);
    }
}
