/*
 * Mutable session record: account, token, three timestamps, flags, a retry counter starting at
 * zero, and items.
 */
package unnamed;

import java.util.Vector;

public final class SessionInfo {
    public String account;
    public String token;
    public long createTime;
    public long updateTime;
    public long expireTime;
    public short flags;
    public int retryCount = 0;
    public Vector items = new Vector();
}
