package unnamed;

public final class Tag
{
  String text;
  int size;
  ActionListener owner;
  private int flags = 0;

  public Tag(String text, int size, ActionListener owner, int flags) {
    // Long labels are cut to eight characters plus an ellipsis.
    if (text.length() > 10)
      this.text = (text.substring(0, 8) + "...");
    else {
      this.text = text;
    }
    this.size = size;
    this.owner = owner;
    this.flags = flags;
  }

  /**
   * Bit 0: the item opens a submenu, so choosing it leaves the menu open and a marker is drawn.
   * Bits 0 and 1 of flags are tested independently.
   */
  public final boolean isReadOnly() {
    return (this.flags & 0x1) != 0;
  }

  /**
   * Bit 1: the item is disabled; it is drawn struck through and is never activated.
   */
  public final boolean isHidden() {
    return (this.flags & 0x2) != 0;
  }
}
