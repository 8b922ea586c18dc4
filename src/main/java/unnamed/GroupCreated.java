package unnamed;

/**
 * The group number of a group the user created (notice type 38).
 */
public final class GroupCreated {
    public long groupId;
}
