package unnamed;

import javax.microedition.io.HttpConnection;

/**
 * Reads an HTTP connection's response body as a string.
 */
public interface BodyReader {
    String readBody(HttpConnection connection);
}
