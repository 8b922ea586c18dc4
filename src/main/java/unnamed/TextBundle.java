/*
 * Plain holder for title, body and footer text, all initially null.
 */
package unnamed;

/**
 * 文案 bundle
 */
public final class TextBundle {
    public String title = null;
    public String body = null;
    public String footer = null;
}
