package unnamed;

public final class Tag
{
  String text;
  int size;
  bd owner;
  private int flags = 0;

  public Tag(String text, int size, bd owner, int flags) {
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

  public final boolean hasFirstFlag() {
    // Bits 0 and 1 of flags are tested independently.
    return (this.flags & 0x1) != 0;
  }

  public final boolean hasSecondFlag() {
    return (this.flags & 0x2) != 0;
  }
}
