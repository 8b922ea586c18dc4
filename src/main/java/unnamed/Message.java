package unnamed;

/**
 * A relayed group text (command 101, subtype 11): type (the frame's type field) is the message
 * kind byte, 2 for text, and text the message.
 */
public class Message extends PacketHeader2 {
    public String text = "";
    public long counter;
}
