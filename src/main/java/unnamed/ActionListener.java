package unnamed;

/**
 * Receives menu commands: a menu item (Tag) keeps its owner and, when the item is chosen, passes
 * its command code to the owner's onCommand.
 */
public interface ActionListener {
  void onCommand(int command);
}
