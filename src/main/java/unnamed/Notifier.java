package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Handles the service notices the server pushes as parameter text
 * ("SUBJECT=..&DESC=..&RESPCONDITION=..&RESPCONTENTTYPES=..&RESPDEST=..&RESPCONTENTS=.."):
 * reads their fields, opens their destination and shows plain notices to the user.
 */
public final class Notifier
{
    Notifier()
    {
    }

    /**
     * The parameter part of a notice: the text after a leading "?" (a notice given as a URL with
     * a query), otherwise the text itself. Null gives "".
     */
    public static String extractParams(String text)
    {
        if (text == null)
        {
            return "";
        }
        int query = text.indexOf('?');
        int firstEquals = text.indexOf('=');
        if (query >= 0 && (firstEquals < 0 || query < firstEquals))
        {
            return text.substring(query + 1);
        }
        return text;
    }

    /** The value of one parameter of a notice, or "" when it is absent. */
    static String param(String name, String text)
    {
        String params = extractParams(text);
        String key = name + "=";
        int from = 0;
        while (from <= params.length())
        {
            int at = params.indexOf(key, from);
            if (at < 0)
            {
                return "";
            }
            if (at == 0 || params.charAt(at - 1) == '&')
            {
                int start = at + key.length();
                int end = params.indexOf('&', start);
                return end < 0 ? params.substring(start) : params.substring(start, end);
            }
            from = at + 1;
        }
        return "";
    }

    /** The description of a notice, shown in the message history. */
    public static String decodeText(String text)
    {
        String desc = param("DESC", text);
        if (desc.length() == 0)
        {
            desc = param("SUBJECT", text);
        }
        return desc;
    }

    /**
     * The address a PRELOAD notice asks to fetch ahead (its RESPDEST), or null when it names
     * none.
     */
    public static String findServer(String text)
    {
        String dest = param("RESPDEST", text);
        if (dest.length() == 0 || !dest.startsWith("http://"))
        {
            return null;
        }
        return dest;
    }

    /**
     * Opens the destination of a notice: web destinations go to the built-in browser, anything
     * else to the platform.
     */
    public static void openUrl(String text)
    {
        String dest = param("RESPDEST", text);
        if (dest.length() == 0 || GameApp.gameContext == null)
        {
            return;
        }
        GameApp.gameContext.openUrl(dest, dest.startsWith("http://") ? 1 : 0, false);
    }

    /** Shows a server message to the user. */
    public static void showMessage(String message)
    {
        if (message == null || message.length() == 0 || GameApp.gameContext == null
                || GameApp.gameContext.gameCanvas == null)
        {
            return;
        }
        GameApp.gameContext.gameCanvas.showAlert(new Alert("\u63d0\u793a", message, null, AlertType.INFO));
    }

    /**
     * Shows the detail reply (type 99) the server sends about a transfer: its text, followed by
     * the resend hint when the server gave one.
     */
    public void showDetail(int kind, long time, int status, String text, byte resend1, byte resend2,
            String hint, long hintFlag, byte flag1, byte flag2)
    {
        String shown = text == null ? "" : text;
        if (hint != null && hint.length() > 0)
        {
            shown = shown.length() == 0 ? hint : shown + "\n" + hint;
        }
        showMessage(shown);
    }
}
