package unnamed;

/**
 * Finds the web link in a piece of message text and opens it through the main screen: links on
 * the portal go to the page engine, others to the platform browser.
 */
public final class Navigator {
    private static final String[] PREFIXES = {"http://", "https://", "www.", "wap."};

    private Navigator() {
    }

    /**
     * Returns the first link in text, up to the first blank or line end, with "http://" added to
     * bare host names; null when text holds no link.
     */
    public static String resolve(MainScreen screen, String text) {
        if (text == null) {
            return null;
        }
        String lower = text.toLowerCase();
        int start = -1;
        for (int i = 0; i < PREFIXES.length; i++) {
            int p = lower.indexOf(PREFIXES[i]);
            if (p != -1 && (start == -1 || p < start)) {
                start = p;
            }
        }
        if (start == -1) {
            return null;
        }
        int end = start;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (c <= ' ' || c == '"' || c == '<' || c == '>' || c > 0x7e) {
                break;
            }
            end++;
        }
        String url = text.substring(start, end);
        if (!url.toLowerCase().startsWith("http")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * Opens the link found in text. Text without a link is ignored.
     */
    public static void open(MainScreen screen, String text) {
        String url = resolve(screen, text);
        if (url != null) {
            screen.openUrl(url, 1, false);
        }
    }
}
