package unnamed;

/**
 * Maps any object to an int hash.
 */
public abstract interface Hasher
{
  public abstract int hash(Object value);
}
