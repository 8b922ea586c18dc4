package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Reads an HTTP connection's response body as a string, and the cookie its session keeps.
 */
public interface BodyReader {
    String readBody(HttpConnection connection);

    /**
     * The cookie text this session takes from the connection's reply headers, or null.
     */
    String extractCookie(HttpConnection connection);
}
