/*
 * Item entry built on BaseItem2 that adds display text, resource names, icon bytes, a level and
 * state flags. isUsable combines kind with the flags, and calcScore passes the inherited payload
 * window and request flags to ByteUtil.computeScore.
 */
package unnamed;

public final class ItemRecord extends BaseItem2 {
    public byte kind;
    public ResourceGroup owner;
    public String title;
    public String description;
    public String soundName;
    public String iconName;
    public boolean visible;
    public boolean hidden;
    public boolean disabled;
    public boolean locked;
    public byte[] iconData;
    public int level = 0;

    public ItemRecord(PacketRequest request) {
        super(request);
    }

    public final boolean isUsable() {
        // Kind 9 is never usable, whatever the flags say.
        return this.kind != 9 && !this.locked && !this.disabled && !this.removed;
    }

    public final int calcScore(short value) {
        return ByteUtil.computeScore(super.payload, value, this.offset, this.length, super.request.flags);
    }
}
