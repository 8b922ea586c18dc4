/*
 * Plain holder of two byte fields and a long; no methods.
 */
package unnamed;

public final class TimeStamp
{
  public byte hour;
  public byte minute;
  public long millis;
}
