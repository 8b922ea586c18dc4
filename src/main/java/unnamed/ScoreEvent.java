package unnamed;

/**
 * Reply to the raw request (command 142): values, of which the first is the account's score.
 */
public final class ScoreEvent extends Event {
    public long[] values;
}
