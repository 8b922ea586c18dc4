package unnamed;

/**
 * A cached label and flag word for one numeric id (a block or session id). Two keys are equal
 * when their ids are equal, so a key holding only the id finds the stored one in a Vector.
 */
public class LongKey
{
    public final long id;
    public String label = "";
    public short flags = 0;

    public LongKey(long id)
    {
        this.id = id;
    }

    public boolean equals(Object other)
    {
        return other instanceof LongKey && ((LongKey) other).id == this.id;
    }

    public int hashCode()
    {
        return (int) (id ^ (id >>> 32));
    }
}
