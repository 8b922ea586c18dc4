package unnamed;

/**
 * Body of the status-poll request (command 107): mode 0 carries a one-byte poll index in value,
 * mode 3 a request id.
 */
public final class ModeRequest {
    public byte mode;
    public byte value;
    public long requestId;
}
