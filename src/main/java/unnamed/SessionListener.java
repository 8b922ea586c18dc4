/*
 * Callbacks a listener implements, eight in all: keyed events and status changes, messages with
 * results, named results, lists, notifications carrying a table, batches and error codes.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface SessionListener {

	public void onEvent(String primaryKey,String secondaryKey,String eventType);

	public void onMessage(int  status,String errorCode,Object result,Vector results);

	public void onResult(int id,String name, String result);

	public void onList(int  status,Vector results);

	public void onError(String errorCode);


	public void onNotify(String text,String primaryKey,String eventType,Hashtable results);


	public void onBatch(Vector results);

	void onStatus(String primaryKey,String type);


}
