package unnamed;

/**
 * A pair of HTTP requests.
 */
public final class JobPair {

    /** First request in the pair */
    private HttpRequest first;

    /** Second request in the pair */
    private HttpRequest second;

    /**
     * Creates a pair of HTTP requests.
     *
     * @param first the first request
     * @param second the second request
     */
    public JobPair(HttpRequest first, HttpRequest second) {
        // Both are stored as given, null included; this class exposes no accessor for them.
        this.first = first;
        this.second = second;
    }
}
