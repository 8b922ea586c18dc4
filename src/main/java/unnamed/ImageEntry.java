package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Entry with text, an optional image, and a time range.
 */
public final class ImageEntry {

    /** Account number, when the entry stands for an account. */
    public long uid;

    /** Start time */
    public long startTime;

    /** End time */
    public long endTime;

    /** Title */
    public String title;

    /** Description */
    public String description;

    /** Image (null if none) */
    public Image image = null;
}
