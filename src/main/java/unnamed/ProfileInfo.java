/*
 * Plain data holder for a profile's name, URL, type and path.
 */
package unnamed;

public final class ProfileInfo {

    public String name;
    public String url;
    public byte type;
    public String path;
}
