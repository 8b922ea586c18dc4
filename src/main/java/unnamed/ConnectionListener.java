package unnamed;

import java.util.Vector;

/**
 * Listener for connection callbacks of the data transfer system.
 */
public interface ConnectionListener {
    /**
     * Called with a range and a flag byte.
     *
     * @param offset  first value
     * @param type    second value
     * @param uid     flag byte
     */
    void setRangeWithFlag(long offset, long type, byte uid);

    /**
     * Called with a range.
     *
     * @param offset  first value
     * @param type    second value
     */
    void setRange(long offset, long type);

    /**
     * It takes no arguments and returns nothing, so any effect lives in the implementation.
     */
    void flush2();

    void reset2();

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
