package unnamed;

/**
 * Holds an error's code, message, level and detail; it has no behavior.
 */
public final class ErrorInfo {
    public short code;
    public String message;
    public short level;
    public String detail;
}
