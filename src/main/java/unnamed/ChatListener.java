package unnamed;

/**
 * Marker for the screen that receives the chat events of the current session; the poll task
 * keeps the registered one (PollTask2.setChatListener).
 */
public interface ChatListener
{
}
