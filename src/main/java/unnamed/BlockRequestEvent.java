package unnamed;

/**
 * Server reply (command 109, type 0, sub-command 12) listing the blocks of one torrent entry:
 * for each block its id, its label and its flags, the three arrays of equal length.
 */
public final class BlockRequestEvent extends BaseItem4 {
    public long torrentId;
    public long[] ids;
    public String[] names;
    public short[] flags;
}
