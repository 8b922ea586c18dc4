/*
 * Event subclass carrying command and sub-command bytes, a text payload and session details.
 */
package unnamed;

public final class BindRequest extends Event {
    public byte command;
    public byte subCommand;
    public String payloadText;
    public SessionInfo sessionInfo = new SessionInfo();
}
