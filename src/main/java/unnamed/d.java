package unnamed;

/**
 * The page engine class MainScreen loads by name; it is the BrowserPage engine.
 */
public final class d extends BrowserPage {
    public d() {
        super();
    }
}
