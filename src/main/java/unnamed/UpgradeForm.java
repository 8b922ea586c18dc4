package unnamed;

/**
 * Adds the session key to the URLs of the transfer and activation servers.
 */
public final class UpgradeForm {
    private UpgradeForm() {
    }

    /**
     * Appends "g_key=" with the session id of the logged-in session, after '?' or '&' as the URL
     * needs. Without a session the URL is returned unchanged.
     */
    public static String appendGKey(String url) {
        byte[] sid = PollTask2.getSid();
        if (url == null || sid == null || sid.length == 0) {
            return url;
        }
        StringBuffer sb = new StringBuffer(url);
        sb.append(url.indexOf('?') == -1 ? '?' : '&');
        sb.append("g_key=");
        sb.append(new String(sid));
        return sb.toString();
    }
}
