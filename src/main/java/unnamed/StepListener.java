/*
 * Forwards scroll events to the AppContext supplied at construction, and keeps title and subtitle
 * strings.
 */
package unnamed;

public final class StepListener implements ScrollListener {
    private AppContext context = null;

    public int lastStep;

    public String subtitle;

    public String title;

    public StepListener(AppContext context) {
        this.context = null;
        this.lastStep = 0;
        this.title = "";
        this.subtitle = "";
        this.context = context;
    }

    // Only the last step forwards the scroll to the context.
    public final void onScroll(int direction, int step) {
        // Since lastStep starts at 0, only step -1 matches until it is set. With lastStep 5, only
        // step 4 acts: direction 2 scrolls up and any other direction scrolls down.
        if (step == this.lastStep - 1) {
            if (direction == 2) {
                this.context.scrollUp();
                return;
            }

            this.context.scrollDown();
        }

    }
}
