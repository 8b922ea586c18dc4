package unnamed;

/**
 * A frame relayed from another user (command 101): timestamp2 is the uin of the user (or the
 * group) it comes from.
 */
public class TimedMessage extends Event {
    public long timestamp2;
}
