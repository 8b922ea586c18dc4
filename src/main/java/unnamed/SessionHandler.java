package unnamed;

import java.util.Vector;

/**
 * Sends the record and group requests of the signed-in session through the protocol session.
 * Records handed in with submitRecord are sent one per poll tick, oldest first, so a burst of
 * submissions does not flood the connection.
 */
public final class SessionHandler
{
    /** Records waiting for onIdleTick, oldest first. */
    private final Vector queue = new Vector();

    public SessionHandler()
    {
    }

    private static ProtocolSession protocol()
    {
        return PollTask2.protocol;
    }

    private static EventListener listener()
    {
        return PollTask2.eventListener;
    }

    /** Sends the next queued record, if any and if logged in. */
    public void onIdleTick()
    {
        CacheRecord record;
        synchronized (queue)
        {
            if (queue.isEmpty() || protocol() == null || !PollTask2.isLoggedIn())
            {
                return;
            }
            record = (CacheRecord) queue.elementAt(0);
            queue.removeElementAt(0);
        }
        protocol().sendLong(record.getUin(), listener());
    }

    public void submitRecord(CacheRecord record)
    {
        if (record == null)
        {
            return;
        }
        synchronized (queue)
        {
            if (!queue.contains(record))
            {
                queue.addElement(record);
            }
        }
    }

    /** Requests the record's data at once. */
    public void loadRecord(CacheRecord record)
    {
        protocol().sendLongOpen(record.getUin(), listener());
    }

    /** Returns 0 when sent, -1 when the record is null or still waiting in the queue. */
    public short processRecord(CacheRecord record)
    {
        if (record == null)
        {
            return -1;
        }
        synchronized (queue)
        {
            if (queue.contains(record))
            {
                return -1;
            }
        }
        protocol().sendLong(record.getUin(), listener());
        return 0;
    }

    /** Returns -1 for an empty name, else 0 after sending the new name. */
    public short saveRecordName(CacheRecord record, String name)
    {
        if (name == null || name.length() == 0)
        {
            return -1;
        }
        protocol().sendLongNamed(record.getUin(), name, listener());
        return 0;
    }

    /** Returns -1 for an invalid uin, else 0 after requesting the uin's records. */
    public short beginLoad(long uin)
    {
        if (!PollTask2.isValidUin(uin))
        {
            return -1;
        }
        protocol().sendLongOpen(uin, listener());
        return 0;
    }

    /** The known records of the uin: its message record, when there is one. */
    public Vector loadRecords(long uin)
    {
        Vector records = new Vector();
        CacheRecord record = PollTask2.messageSync.findMessage(uin);
        if (record != null)
        {
            records.addElement(record);
        }
        return records;
    }

    /** User search by conditions (command 116, mode 0). */
    public void searchByCriteria(short age, short sex, short province)
    {
        protocol().sendShortTriple(age, sex, province, listener());
    }

    /** User search by number (command 116, mode 1). */
    public void searchByText(String number)
    {
        protocol().sendNamedCommand(number, listener());
    }

    public void sendBulk(int limit, byte[] buffer, long suffix, String dialogId)
    {
        int length = buffer == null ? 0 : Math.min(limit, buffer.length);
        byte[] data = new byte[length];
        if (length > 0)
        {
            System.arraycopy(buffer, 0, data, 0, length);
        }
        protocol().sendIntBytesStrings(length, data, suffix, new String[] {dialogId}, listener());
    }

    public void sendUpdate(long group, String value)
    {
        protocol().sendLongAndString(group, value, listener());
    }

    public void sendName(long group, String name)
    {
        protocol().sendLongNamed(group, name, listener());
    }

    public void sendNote(long group, String value)
    {
        protocol().sendNamedRecord(group, value, listener());
    }

    public void sendRemove(long group)
    {
        protocol().sendLongOnly(group, listener());
    }

    public void sendAck(long group)
    {
        protocol().sendLongCode(group, listener());
    }
}
