/*
 * A data holder extending Event whose fields, mostly arrays, callers set directly; only title and
 * flags4 get initial values, while FORMAT_NAMES is a shared static table.
 */
package unnamed;

public final class ImageInfo extends Event {
    public long[] offsets;
    public long length;
    public byte status;
    public byte mode;
    public String title = "";
    public byte[] tags;
    public long[] ids;
    public String[] labels;
    public byte type5;
    public long[] positions;
    public byte[] keys;
    public short[] sizes;
    public short flags4 = 0;
    public static final String[] FORMAT_NAMES = {"PNG", "BMP", "GIF", "JPG"};

    public ImageInfo() {
    }
}
