package unnamed;

/**
 * Writes each value under an int key.
 */
public abstract interface RecordWriter
{
  public abstract void writeString(int key, String value);

  public abstract void writeBytes(int key, byte[] data);
}
