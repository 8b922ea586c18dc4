package unnamed;

/**
 * Background thread that builds the friend search index (names, their spelling and initials)
 * for a FriendSearchScreen, so the screen stays responsive while the "building index" label
 * shows. When it is done the screen is repainted.
 */
final class IndexBuilder extends Thread {
   private final FriendSearchScreen screen;

   IndexBuilder(FriendSearchScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      FriendSearchScreen.loadEntries(this.screen);
      this.screen.host.requestRepaint();
   }
}
