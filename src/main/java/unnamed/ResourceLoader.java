package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Shared image cache. Names that start with '/' are images in the jar, loaded on first use and
 * kept until evicted; other keys (a session's hash code as text) hold images put in by the
 * caller. A name that is neither cached nor a loadable resource gives null.
 */
public final class ResourceLoader {

    private static final Hashtable cache = new Hashtable();

    private static Image mergedFirst;
    private static Image mergedSecond;
    private static boolean mergedSideBySide;
    private static Image merged;

    private ResourceLoader() {
    }

    public static Image load(String name) {
        if (name == null) {
            return null;
        }
        Image img = (Image) cache.get(name);
        if (img == null && name.startsWith("/")) {
            try {
                img = Image.createImage(name);
                cache.put(name, img);
            } catch (IOException e) {
                img = null;
            }
        }
        return img;
    }

    /**
     * Drops the cached image so its memory can be reclaimed; the next load reads it again.
     */
    public static void evict(String name) {
        if (name == null) {
            return;
        }
        Object img = cache.remove(name);
        if (img != null && (img == mergedFirst || img == mergedSecond)) {
            merged = null;
            mergedFirst = null;
            mergedSecond = null;
        }
    }

    /**
     * Caches img under the decimal text of key, where load(key + "") finds it.
     */
    public static void put(int key, Image img) {
        if (img != null) {
            cache.put(String.valueOf(key), img);
        }
    }

    /**
     * One image made of two: second to the right of first when sideBySide, otherwise below it.
     * Transparency is kept. The last result is reused while the same two images are asked for.
     * If either image is null the other is returned.
     */
    public static Image merge(Image first, Image second, boolean sideBySide) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        if (merged != null && mergedFirst == first && mergedSecond == second
                && mergedSideBySide == sideBySide) {
            return merged;
        }
        int w1 = first.getWidth();
        int h1 = first.getHeight();
        int w2 = second.getWidth();
        int h2 = second.getHeight();
        int w = sideBySide ? w1 + w2 : Math.max(w1, w2);
        int h = sideBySide ? Math.max(h1, h2) : h1 + h2;
        int[] out = new int[w * h];
        int[] row = new int[Math.max(w1, w2)];
        for (int y = 0; y < h1; y++) {
            first.getRGB(row, 0, w1, 0, y, w1, 1);
            System.arraycopy(row, 0, out, y * w, w1);
        }
        int ox = sideBySide ? w1 : 0;
        int oy = sideBySide ? 0 : h1;
        for (int y = 0; y < h2; y++) {
            second.getRGB(row, 0, w2, 0, y, w2, 1);
            System.arraycopy(row, 0, out, (oy + y) * w + ox, w2);
        }
        merged = Image.createRGBImage(out, w, h, true);
        mergedFirst = first;
        mergedSecond = second;
        mergedSideBySide = sideBySide;
        return merged;
    }
}
