package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Index of buddy names stored in the "qq_rms_buddys" record store. Each entry is a Long whose
 * high 32 bits are the record id holding the name and whose low 32 bits are the uin. The index
 * itself is persisted through RmsStorage; BuddyListManager adds and evicts entries.
 */
public final class BuddyNameCache implements Persistable
{
    /** Index entries, oldest first (Long: record id << 32 | uin). */
    public final Vector entries = new Vector();
    private final BuddyListManager owner;

    public BuddyNameCache(BuddyListManager owner)
    {
        this.owner = owner;
    }

    /** The stored name of the uin, or null when it has none. The newest entry wins. */
    public String findName(long uin)
    {
        long entry = -1L;
        synchronized (entries)
        {
            for (int i = entries.size() - 1; i >= 0; i--)
            {
                long value = ((Long) entries.elementAt(i)).longValue();
                if ((value & 0xffffffffL) == (uin & 0xffffffffL))
                {
                    entry = value;
                    break;
                }
            }
        }
        if (entry < 0L)
        {
            return null;
        }
        byte[] data = RmsStorage.readRecord("qq_rms_buddys", (int) (entry >> 32), 1000);
        if (data == null)
        {
            return null;
        }
        try
        {
            return new String(data, "UTF-8");
        }
        catch (Exception ex)
        {
            return new String(data);
        }
    }

    public void write(DataOutputStream out) throws IOException
    {
        synchronized (entries)
        {
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size(); i++)
            {
                out.writeLong(((Long) entries.elementAt(i)).longValue());
            }
        }
    }

    public void read(DataInputStream in) throws IOException
    {
        synchronized (entries)
        {
            entries.removeAllElements();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                entries.addElement(new Long(in.readLong()));
            }
        }
    }

    /** A new Vector with the elements of the given one in reverse order. */
    public static Vector reverseVector(Vector vector)
    {
        Vector reversed = new Vector(vector.size());
        for (int i = vector.size() - 1; i >= 0; i--)
        {
            reversed.addElement(vector.elementAt(i));
        }
        return reversed;
    }

}
