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
	/** The recent contacts changed. */
	void showMenu();
	/** The login has finished. */
	void start();
	/** A message from the engine; flag set means it is only informative. */
	void appendText(StringBuffer       buf, boolean flag, int what);
	void setItems(Vector body);
	boolean isSupported(int what);
	void showMessage(String text, boolean flag);
	boolean trySend(CacheRecord r, RequestBase request);
	void setMode(int field);
	void flush();
	void setStatusWithText(short status, long item_id, String text);
	/**
	 * A newer client version is offered. last_msg_update_time and item_id are passed as long
	 * values.
	 */
	void addEntry(String title, long last_msg_update_time, long item_id, String phone, String what);
	/** The account was signed in elsewhere. */
	void expand();
	void open(ChatEntry chat_entry);
	/** The engine stopped before it was ready. */
	void close();
	/** The user left the group (the quit is answered): its chat closes. */
	void onMemberLeft(long group, long user);
	/** A buddy came online. */
	void addRecent(CacheRecord record);
	void showText(String text);
	/**
	 * Returns a ChatEntry for the given item_id and number.
	 */
	ChatEntry create(long item_id, int number);
}
