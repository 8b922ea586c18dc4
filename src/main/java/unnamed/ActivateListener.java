package unnamed;

/**
 * Receives the keys pressed in a prompt or dialog (Flags, ScrollLabel): FIRE, the left soft key
 * and the right soft key. The argument is the dialog the key was pressed in.
 */
public interface ActivateListener {
  void onFire(Object source);

  void onLeftSoftKey(Object source);

  void onRightSoftKey(Object source);
}
