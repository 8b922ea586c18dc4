package unnamed;

/**
 * Group reply (command 109 sub-command 9): createdAt is the id the server bound the item to.
 */
public final class TimedItem extends BaseItem4 {
    public long createdAt;
}
