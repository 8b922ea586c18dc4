/*
 * Static drawing helpers for MIDP Graphics: framed and outlined rectangles, an alpha-blended
 * shadow overlay and stepped colour gradients. The fillGradient variant that takes a step and a
 * direction does all gradient work; the other gradient methods and drawRaisedFrame delegate to it.
 * It gets each band's colour from blendColor, which interpolates every ARGB channel linearly. Two
 * static fields hold state across calls: clipRect stores the caller's clip while a gradient is
 * drawn, and shadowPixels is a lazily built buffer reused by every fillShadow call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 提供常用绘图方法
 */
public final class GraphicsUtil {

    /**
     * Scratch rectangle that holds the caller's clip during fillGradient. It is overwritten on
     * every call.
     */
    private static final Rect clipRect = new Rect();
    /**
     * Created on the first fillShadow call and kept for the life of the class.
     */
    private static int[] shadowPixels = null;

    public static void drawFramedRect(int x, int y, int width, int height,
            int frameColorOther, int fillColor, Graphics g) {

        g.setColor(fillColor);
        // The fill is inset two pixels, which leaves a one-pixel unpainted ring inside the border.
        // The border lines stop one pixel short of each end, so the four corner pixels are not
        // drawn.
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(frameColorOther);
        g.drawLine(x + 1, y, x + width - 2, y); // top
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2); // left
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    /**
     * Draws a single-pixel, inner framed rectangle.
     */
    public static void drawInnerFrame(int x, int y, int width, int height,
            int frameColorOther, int fillColor, Graphics g) {
        g.setColor(fillColor);
        // Unlike drawFramedRect, the fill is inset only one pixel, so it meets the border. The
        // corner pixels are still skipped.
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(frameColorOther);
        g.drawLine(x + 1, y, x + width - 2, y); // top
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2); // left
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    public static void fillShadow(Graphics g, int x, int y, int w, int h) {
        if (shadowPixels == null) {
            // An 80x80 buffer of 0xaf000000, which is black with alpha 0xaf. Every pixel is the
            // same, so any slice of the buffer gives the same shade.
            shadowPixels = new int[80 * 80];
            for (int i = 0; i < shadowPixels.length; i++) {
                shadowPixels[i] = 0xaf000000;
            }
        }

        if ((w <= 0) || (h <= 0)) {
            return;
        }

        // Small areas take one drawRGB call. Scan length w reads w*h consecutive entries, which
        // fit inside the 6400-entry buffer.
        if (w * h < shadowPixels.length) {
            g.drawRGB(shadowPixels, 0, w, x, y, w, h, true);

        } else {
            // draw in strips that fit into the pixel buffer
            int linesPerStrip = shadowPixels.length / w;

            int numStrips = h / linesPerStrip;

            int remainingLines = h - numStrips * linesPerStrip;

            for (int strip = 0; strip < numStrips; strip++) {
                g.drawRGB(shadowPixels, 0, w, x, y + strip * linesPerStrip, w,
                        linesPerStrip, true);
            }

            if (remainingLines > 0) {
                g.drawRGB(shadowPixels, 0, w, x, y + numStrips * linesPerStrip,
                        w, remainingLines, true);
            }
        }

    }

    /**
     * <p>
     * Fills a line-stepped gradient.
     * </p>
     */
    public static void fillGradient(int x, int y, int width, int height,
            int fromColor, int toColor, int step, boolean vertical, Graphics g) {

        // Saves the current clip before narrowing it, so it can be handed back after drawing.
        clipRect.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g
                .getClipHeight());
        // Clipping to the target trims the last band when step does not divide the size. For
        // example, width 10 with step 4 draws bands at 0, 4 and 8, and the 4-pixel band at 8 is
        // cut to 2 pixels.
        g.clipRect(x, y, width, height);

        if (vertical) {
            // vertical=true steps along x and gives vertical bands; false steps along y.
            for (int xx = 0; xx < width; xx += step) {
                // Each band takes the colour at its starting offset. With width 10 and step 4, the
                // ratios are 0/10, 4/10 and 8/10, so toColor itself is never drawn.
                g.setColor(blendColor(fromColor, toColor, xx, width));
                g.fillRect(x + xx, y, step, height);
            }
        } else {
            for (int yy = 0; yy < height; yy += step) {
                g.setColor(blendColor(fromColor, toColor, yy, height));
                g.fillRect(x, y + yy, width, step);
            }
        }

        // The saved clip is passed to ImageUtil.setClip once all bands are drawn.
        ImageUtil.setClip(clipRect, g);
    }

    /**
     * Top-to-bottom gradient in one-pixel bands.
     */
    public static void fillGradient(int x, int y, int width, int height,
            int fromColor, int toColor, Graphics g) {
        GraphicsUtil.fillGradient(x, y, width, height, fromColor, toColor, 1, false, g);
    }

    public static void fillGradientRect(Rect r, int topColor, int bottomColor,
            int step, boolean vertical, Graphics g) {
        GraphicsUtil.fillGradient(r.x, r.y, r.width, r.height, topColor,
                bottomColor, step, vertical, g);
    }

    public static void drawRaisedFrame(int x, int y, int width, int height,
            int fromColor, int toColor, int frameColor, Graphics g) {
        // The fill covers x+1 to x+width-1, and the frame sits at x and x+width. The whole shape
        // therefore spans width+1 pixels, with the frame's corner pixels left out.
        GraphicsUtil.fillGradient(x + 1, y + 1, width - 1, height - 1,
                fromColor, toColor, 1, false, g);

        g.setColor(frameColor);
        g.drawLine(x + 1, y, x + width - 1, y); // top
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x, y + 1, x, y + height - 1); // left
        g.drawLine(x + width, y + 1, x + width, y + height - 1);
    }

    public static int blendColor(int c1, int c2, int dist, int interval) {
        // Each channel is (c1*(interval-dist) + c2*dist)/interval. >>> keeps alpha unsigned.
        // Example: c1=0xFF000000, c2=0xFF0000FF, dist=1, interval=4 gives alpha 255, blue
        // (255*1)/4 = 63, so 0xFF00003F. An interval of 0 throws ArithmeticException.
        int a = (((((c1 >>> 24) * (interval - dist)) + ((c2 >>> 24) * dist)) / interval) << 24) & 0xff000000;
        int r = (((((c1 >> 16) & 0xff) * (interval - dist)) + (((c2 >> 16) & 0xff) * dist)) / interval) << 16 & 0xff0000;
        int g = (((((c1 >> 8) & 0xff) * (interval - dist)) + (((c2 >> 8) & 0xff) * dist)) / interval) << 8 & 0xff00;
        int b = ((((c1 & 0xff) * (interval - dist)) + ((c2 & 0xff) * dist)) / interval) & 0xff;
        return a | r | g | b;
    }

    public static void drawOutline(int x, int y, int width, int height,
            int color, Graphics g) {
        g.setColor(color);
        // Each edge lies one pixel outside the box and runs width+1 or height+1 pixels long.
        g.drawLine(x, y - 1, x + width, y - 1);
        g.drawLine(x, y + height + 1, x + width, y + height + 1);
        g.drawLine(x - 1, y, x - 1, y + height);
        g.drawLine(x + width + 1, y, x + width + 1, y + height);

        // Single pixels at the box's own four corners complete the ring.
        g.drawLine(x, y, x, y);
        g.drawLine(x + width, y, x + width, y);
        g.drawLine(x, y + height, x, y + height);
        g.drawLine(x + width, y + height, x + width, y + height);
    }

    public static void drawOutlineWide(int x, int y, int width, int height,
            int color, Graphics g) {
        g.setColor(color);

        // draw edges
        g.drawLine(x + 1, y - 2, x + width - 1, y - 2);
        g.drawLine(x + 1, y + height + 2, x + width - 1, y + height + 2);
        g.drawLine(x - 2, y + 1, x - 2, y + height - 1);
        g.drawLine(x + width + 2, y + 1, x + width + 2, y + height - 1);

        // draw corners
        g.drawLine(x - 1, y, x - 1, y);
        g.drawLine(x, y - 1, x, y - 1);

        g.drawLine(x + width + 1, y, x + width + 1, y);
        g.drawLine(x + width, y - 1, x + width, y - 1);

        g.drawLine(x - 1, y + height, x - 1, y + height);
        g.drawLine(x, y + height + 1, x, y + height + 1);

        g.drawLine(x + width + 1, y + height, x + width + 1, y + height);
        g.drawLine(x + width, y + height + 1, x + width, y + height + 1);

    }
}
