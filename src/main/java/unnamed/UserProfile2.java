package unnamed;

/**
 * Page display settings kept by AppContext. The browser switches them off when it opens a tab
 * full screen, and a page reads isEnabled to know whether they apply.
 */
public final class UserProfile2 {
    private boolean enabled = true;

    public UserProfile2() {
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }
}
