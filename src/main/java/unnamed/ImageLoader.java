package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The image cache as some screens name it; it is the same cache as ResourceLoader.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Image load(String name) {
        return ResourceLoader.load(name);
    }

    public static Image getImage(String name) {
        return ResourceLoader.load(name);
    }

    public static Image loadImage(String name) {
        return ResourceLoader.load(name);
    }

    public static void putImage(int key, Image img) {
        ResourceLoader.put(key, img);
    }
}
