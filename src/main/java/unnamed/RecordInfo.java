package unnamed;

public final class RecordInfo
{
  int index;
  byte priority;
  int offset;
  int length;
  int total = 1;
  EventListener2 parent;
  public String title;
  public String subtitle;
  public String url;
  public boolean enabled;
  public String path;
  public byte level = 1;
  public byte[] data;

  /**
   * offset starts equal to length, and priority starts at 1 for every record.
   */
  public RecordInfo(int index, byte type, int length, int total, EventListener2 parent) {
    this.priority = 1;
    this.index = index;
    this.length = length;
    this.offset = length;
    this.total = total;
    this.parent = parent;
  }
}
