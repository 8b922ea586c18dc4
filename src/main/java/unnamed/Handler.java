/*
 * Callbacks for readiness, a message arriving for a chat id, and status text.
 */
package unnamed;

public interface Handler {

    void onReady();

    void onMessage(String chatId, RecentItem message);

    void onStatus(String statusText);
}
