package unnamed;

import java.util.Vector;

/**
 * Actions a view offers to the rest of the app: status updates, menu and lifecycle control, and
 * the list of chat entries.
 */
public interface ViewActions {
	void setStatus(short status);
	void setStatusAt(short status, long item_id);
	boolean canSend(CacheRecord record, RequestBase request);
	void refresh();
	void setVisible(boolean flag);
	void selectRecipient(CacheRecord r);
	void showMenu();
	void hideMenu();
	void start();
	void stop();
	void pause();
	void appendText(StringBuffer       buf, boolean flag, int what);
	void setItems(Vector body);
	void reset();
	boolean isSupported(int what);
	void resume();
	void clearAll();
	void finish();
	void showMessage(String text, boolean flag);
	void dismiss();
	boolean trySend(CacheRecord r, RequestBase request);
	void setMode(int field);
	void flush();
	void goBack();
	void load();
	void setTimeout(int timeout);
	void setLimit(int n);
	void setStatusWithText(short status, long item_id, String text);
	void save();
	void select();
	/**
	 * Adds one chat entry. last_msg_update_time and item_id are passed as long values.
	 */
	void addEntry(String title, long last_msg_update_time, long item_id, String phone, String what);
	void expand();
	void open(ChatEntry chat_entry);
	void close();
	void collapse();
	void showText(String text);
	/**
	 * Returns a ChatEntry for the given item_id and number.
	 */
	ChatEntry create(long item_id, int number);
}
