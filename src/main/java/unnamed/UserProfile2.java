package unnamed;

/**
 * Page display settings kept by AppContext; a page reads isEnabled to know whether they apply.
 */
public final class UserProfile2 {
    private boolean enabled = true;

    public UserProfile2() {
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
