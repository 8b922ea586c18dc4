package unnamed;

/**
 * Callback interface for handling responses.
 */
public interface ResponseHandler {

    /**
     * Check if this handler accepts the given response.
     *
     * @param resultCode the result code
     * @param pkt        the connection state
     * @return true if this handler accepts this response
     */
    public boolean hasResponse(long resultCode, ConnectionState pkt);

    /**
     * Called with a response.
     *
     * @param resultCode the result code
     * @param pkt        the connection state
     */
    public void onResponse(long resultCode, ConnectionState pkt);

    /**
     * Called when a request times out.
     *
     * @param timeoutTokenCode the code identifying the request
     */
    public void onTimeout(long timeoutTokenCode);
}
