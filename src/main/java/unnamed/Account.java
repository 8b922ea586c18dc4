package unnamed;

/**
 * The persisted per-account state: the uin key slots refer to it, and the connection state reads
 * its score.
 */
public abstract class Account implements Persistable
{
    /** Accumulated score of the account. */
    public int score;
}
