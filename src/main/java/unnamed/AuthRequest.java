package unnamed;

/**
 * Body of the add-contact request (command 149): who asks (name), the kind of request, the
 * contact ids, an optional verification note and extra texts with one flag byte each.
 */
public final class AuthRequest {
    public byte[] header;
    public String name;
    public byte kind;
    public int maxLength;
    public byte status;
    public long targetId;
    public byte version;
    public int extraCount;
    public String[] extras;
    public byte[] extraFlags;
    public byte idKind;
    public long[] ids;
    public byte mode;
    public String note;
}
