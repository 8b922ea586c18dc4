/*
 * Pairs a menu item with its index and an enabled flag.
 */
package unnamed;

final class PendingEntry {
   MenuItem entry;
   int index;
   boolean enabled;

   public PendingEntry(AppContext2 owner, MenuItem entry, int index, boolean enabled) {
      this.entry = entry;
      this.index = index;
      this.enabled = enabled;
   }
}
