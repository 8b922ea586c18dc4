package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An img element. The image is fetched after the page is laid out; until then (or when it fails)
 * the alt text is shown.
 */
public class ImageNode extends Node {
    public String src;
    public String alt;
    public Image image;
    /** The image scaled to fit the view, made by PageView. */
    public Image scaledImage;
    /** Declared size, -1 when not given. */
    public int width = -1;
    public int height = -1;
    public boolean loadFailed;

    public ImageNode() {
        super(TYPE_IMAGE);
    }
}
