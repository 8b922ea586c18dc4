package unnamed;

/**
 * Host side of a WapBrowser: it repaints after the browser handled input (onFinished) and takes
 * the replies the browser does not show itself (files to save or download).
 */
public interface NetworkCallback {
    void onFinished();

    /** A new state for the browser session (56: the reply is handed over as a download). */
    void setState(int sessionId, int state);

    /** A file link to hand to the platform (ext is the kind, e.g. "jar"). */
    void saveFile(int sessionId, String url, String ext);

    /** A reply the browser cannot display, to be stored as a file. */
    void download(int sessionId, HttpRequest request, HttpRequest response);
}
