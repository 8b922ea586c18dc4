/*
 * Data holder for a file's size, modified time, format, path and attributes.
 */
package unnamed;

public final class FileInfo {
    public long size;
    public long modified;
    public short format;
    public String path;
    public short attributes;
}
