package unnamed;

/**
 * The screen that receives the chat events of the current session; the poll task
 * keeps the registered one (PollTask2.setChatListener).
 */
public interface ChatListener
{
    /**
     * A server notice frame (119): its type, status, text and data, for the screen to show.
     */
    void onRawMessage(byte type, byte status, String text, byte[] data);
}
