package unnamed;

import java.util.Vector;

/**
 * Listener the engine (PollTask2.start) is given for group data it receives: the group whose
 * state changed, the member list of the open group, and group messages to send.
 */
public interface ConnectionListener {
    /**
     * Called with a single value.
     *
     * @param byteCount  the value
     */
    void setOffset(long byteCount);

    /**
     * Called when items are ready.
     *
     * @param totalLen  a count
     * @param uid       the items
     */
    void onItemsReady(int totalLen, Vector uid);

    /**
     * Called to handle a message.
     *
     * @param data    the item
     * @param record  the request
     * @return        true if the message was handled
     */
    boolean handleMessage(RecentItem data, RequestBase record);
}
