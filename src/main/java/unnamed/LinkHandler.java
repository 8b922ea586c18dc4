package unnamed;

/**
 * Opens what a link in a message or system notice points to. A plain link opens as a page in the
 * engine (mode 1) or, for a phone number, through the platform dialler, and a mail notice opens its
 * mail page; a coded link (code, uin,
 * argument) is handed to the engine, which knows the page each code stands for.
 */
public final class LinkHandler {
    private final MainScreen screen;

    public LinkHandler(MainScreen screen) {
        this.screen = screen;
    }

    public final void open(String link) {
        if (link == null) {
            return;
        }
        link = link.trim();
        if (link.length() == 0) {
            return;
        }
        if (link.startsWith("tel:")) {
            this.screen.dialNumber(link.substring(4));
        } else if (link.startsWith("=")) {
            // A mail notice ("=length=text" fields) opens its mail page, as the service list does.
            MailDetailPage mail = new MailDetailPage(this.screen);
            if (mail.parseMailContent(link)) {
                this.screen.gameCanvas.showScreen(mail, true);
            }
        } else {
            this.screen.openUrl(link, 1, false);
        }
    }

    public final void open(int code, long uin, String argument) {
        this.screen.getEngine().dispatch(code, uin, argument != null ? argument : "");
        this.screen.gameCanvas.requestRepaint();
    }
}
