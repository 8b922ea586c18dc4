package unnamed;

/**
 * A server-pushed task carried by a chat request (types 9 and 10): a title and content to show,
 * and a run mode. MANUAL tasks ask the user first unless already prompted, AUTO tasks open their
 * content at once and SEMIAUTO tasks show it as a notice.
 */
public final class ActionTask {
    public String mode = "MANUAL";
    public String id;
    public String title;
    public String content;
    private boolean prompted;

    public ActionTask() {
    }

    /**
     * Content is "id|mode|text"; a content without separators is the text alone.
     */
    ActionTask(String content) {
        int p = content.indexOf('|');
        if (p == -1) {
            this.id = content;
            this.content = content;
            return;
        }
        this.id = content.substring(0, p);
        String rest = content.substring(p + 1);
        int q = rest.indexOf('|');
        if (q == -1) {
            this.mode = rest;
            this.content = "";
        } else {
            this.mode = rest.substring(0, q);
            this.content = rest.substring(q + 1);
        }
    }

    /**
     * Shows the task now: a prompted task opens its content, otherwise the text is shown as a
     * notice first.
     */
    public final void start(String title, String content, boolean prompted) {
        this.title = title;
        this.content = content;
        this.prompted = prompted;
        ActionTasks.add(this);
        run(prompted);
    }

    public final void run(boolean prompted) {
        this.prompted = prompted;
        MainScreen screen = GameApp.gameContext;
        if (screen == null || this.content == null) {
            return;
        }
        if (prompted || Navigator.resolve(screen, this.content) == null) {
            screen.showLabel(this.title != null ? this.title : "", "", this.content, 1, screen);
        } else {
            Navigator.open(screen, this.content);
        }
    }

    public final void run() {
        MainScreen screen = GameApp.gameContext;
        if (screen == null || this.content == null) {
            return;
        }
        if ("AUTO".equals(this.mode)) {
            Navigator.open(screen, this.content);
        } else {
            screen.showMessage(this.content, 3000L);
        }
    }
}
