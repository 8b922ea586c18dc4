package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers tied to the handset screen: fitting text to a width, saving and restoring the
 * clip, reducing pixels to the display's colour depth and loading images from the JAR.
 */
public final class Device {

    private static final String ELLIPSIS = "...";
    private static int requestCounter = 0;

    private Device() {
    }

    /**
     * Cuts text so that it fits in width pixels of font. With a mode above 0 the cut text ends
     * with "..." (the ellipsis counts in the width); with 0 it is cut without one.
     */
    public static String fitText(String text, int width, Font font, byte mode) {
        if (text == null) {
            return "";
        }
        if (font.stringWidth(text) <= width) {
            return text;
        }
        String tail = mode > 0 ? ELLIPSIS : "";
        int room = width - font.stringWidth(tail);
        int end = text.length();
        while (end > 0 && font.substringWidth(text, 0, end) > room) {
            end--;
        }
        return text.substring(0, end) + tail;
    }

    /** Returns the current clip of g as a new Rect. */
    public static Rect saveClip(Graphics g) {
        Rect clip = new Rect();
        clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        return clip;
    }

    /** Sets the clip of g back to a Rect taken by saveClip (or filled the same way). */
    public static void restoreClip(Rect clip, Graphics g) {
        g.setClip(clip.x, clip.y, clip.width, clip.height);
    }

    /** True when the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Reduces ARGB pixels, in place, to what a display of depth bits per pixel shows: 16 gives
     * 5-6-5, 12 gives 4-4-4 and 8 gives 3-3-2; other depths leave them as they are. Alpha is kept.
     */
    public static int[] convertPixels(int[] pixels, int depth) {
        int rBits;
        int gBits;
        int bBits;
        if (depth == 16) {
            rBits = 5;
            gBits = 6;
            bBits = 5;
        } else if (depth == 12) {
            rBits = 4;
            gBits = 4;
            bBits = 4;
        } else if (depth == 8) {
            rBits = 3;
            gBits = 3;
            bBits = 2;
        } else {
            return pixels;
        }
        int rMask = (0xFF << (8 - rBits)) & 0xFF;
        int gMask = (0xFF << (8 - gBits)) & 0xFF;
        int bMask = (0xFF << (8 - bBits)) & 0xFF;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & rMask;
            int gr = (p >> 8) & gMask;
            int b = p & bMask;
            r |= r >> rBits;
            gr |= gr >> gBits;
            b |= b >> bBits;
            pixels[i] = (p & 0xFF000000) | (r << 16) | (gr << 8) | b;
        }
        return pixels;
    }

    /** Loads an image from the JAR, or returns null when it is missing or cannot be decoded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Returns a new Vector with the same elements, or null for null. */
    public static Vector copyVector(Vector source) {
        if (source == null) {
            return null;
        }
        Vector copy = new Vector(source.size());
        for (int i = 0; i < source.size(); i++) {
            copy.addElement(source.elementAt(i));
        }
        return copy;
    }

    /**
     * Readies the handset for a network fetch: collects garbage first, so the connection and its
     * buffers are opened with as much free heap as the device can give.
     */
    public static void prepare() {
        System.gc();
    }

    /** Returns a new request id; ids count up from 1 and stay positive. */
    public static synchronized int nextRequestId() {
        requestCounter++;
        if (requestCounter <= 0) {
            requestCounter = 1;
        }
        return requestCounter;
    }
}
