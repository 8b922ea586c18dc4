/*
 * Holds the fields of one request or message record. Every constructor and setter turns a null
 * string into an empty one, and the constructors that take arguments set timestamp to the current
 * clock time in milliseconds.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class RequestBase {
	public int status;
	public int category;
	public String text;
	public long expireTime;
	public long serverTime;
	public int type;
	public long timestamp;
	public String extra;
	String hint;
	public long appId;
	String subtitle;
	public String summary;
	public String title;
	public Vector items;

	/**
	 * Numeric fields and timestamp stay zero, and title stays null because no constructor sets it.
	 */
	protected RequestBase() {
		this.extra = "";
		this.hint = "";
		this.text = "";
		this.subtitle = "";
		this.summary = "";
		this.items = new Vector();
	}

	/**
	 * The mode argument is unused. The call matches the four-argument form, which also uses
	 * category 1.
	 */
	protected RequestBase(int type, long appId, long serverTime, String text, byte mode) {
		this(type, appId, serverTime, 1, text);
	}

	protected RequestBase(int type, long appId, long serverTime, int category, String text) {
		this.extra = "";
		this.hint = "";
		this.text = "";
		this.subtitle = "";
		this.summary = "";
		this.items = new Vector();
		this.type = type;
		this.appId = appId;
		this.serverTime = serverTime;
		this.category = category;
		this.text = text == null?"":text;
		this.timestamp = (new Date()).getTime();
	}

	protected RequestBase(int type, long appId, long serverTime, String text) {
		this(type, appId, serverTime, 1, text);
	}

	/**
	 * Same as the five-argument constructor plus subtitle, which is also kept non-null.
	 */
	protected RequestBase(int type, long appId, long serverTime, int category, String text, String subtitle) {
		this.extra = "";
		this.hint = "";
		this.text = "";
		this.subtitle = "";
		this.summary = "";
		this.items = new Vector();
		this.type = type;
		this.appId = appId;
		this.serverTime = serverTime;
		this.category = category;
		this.text = text == null?"":text;
		this.timestamp = (new Date()).getTime();
		this.subtitle = subtitle == null?"":subtitle;
	}

	public final String getText() {
		return this.text;
	}

	protected final void setText(String text) {
		this.text = text == null?"":text;
	}

	protected final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	protected final void setHint(String hint) {
		this.hint = hint == null?"":hint;
	}

	protected final void setExtra(String extra) {
		this.extra = extra == null?"":extra;
	}

	public final int getStatus() {
		return this.status;
	}

	protected final void setStatus(int status) {
		this.status = status;
	}
}
