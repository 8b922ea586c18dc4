/*
 * Holds a width, height and format name in public fields that callers set directly.
 */
package unnamed;

public class ImageSpec {
    public int height;
    public String formatName;
    public int width;

    public ImageSpec() {
    }
}
