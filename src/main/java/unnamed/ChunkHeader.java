package unnamed;

/**
 * Plain data holder whose public fields are set by callers.
 */
public final class ChunkHeader
{
  public byte type;
  public short id;
  public String name;
  public short count;
  public byte kind;
  public String label;
  public short version;
  public long[] offsets;
  public long[] sizes;
}
