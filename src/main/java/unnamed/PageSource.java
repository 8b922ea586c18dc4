package unnamed;

import java.util.Vector;

/**
 * The owner of a DocumentPage: it is told about loading progress and finished pages, records
 * history, shows errors and repaints the page.
 */
public interface PageSource {
    /**
     * Loading events: 710 connecting, 510 receiving (data: KB received, KB total), 518 page
     * loaded (data: its URL).
     */
    void onEvent(int event, Vector data);

    void addHistory(String url, String title);

    void showError(String message);

    void repaintPage();
}
