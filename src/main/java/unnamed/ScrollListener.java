/*
 * Receives the old and new index each time a scroll happens.
 */
package unnamed;

public interface ScrollListener {

    void onScroll(int oldIndex, int newIndex);
}
