/*
 * Keeps an index of serialized history entries held in a record store, one long[3] per entry:
 * owning account, the record id the entry belongs to, and its store record id. write and read
 * persist that index, and addEntries and addEntry append to it. The remove methods delete matching
 * entries from both store and index, and loadEntries rebuilds entries newest first. recordCache
 * holds the bytes of recently added entries so reads can skip the store. The instance-synchronized
 * public methods lock the instance and then records, while write and read lock records only.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class HistoryStore
    implements Persistable
{

    public HistoryStore(BuddyListManager storage)
    {
        this.storage = storage;
        // addEntry caps the index at 300 entries and the cache at 50.
        records = new Vector(301);
        recordCache = new Hashtable(50);
    }

    public final void write(DataOutputStream out)
        throws IOException
    {
        // Each record is written as two longs and an int; the store record id is narrowed to int,
        // and read widens it back.
        synchronized(records)
        {
            int count = records.size();
            out.writeInt(count);
            for(int i = 0; i < count; i++)
            {
                long buf[] = (long[])records.elementAt(i);
                out.writeLong(buf[0]);
                out.writeLong(buf[1]);
                out.writeInt((int)buf[2]);
            }

        }
    }

    public final void read(DataInputStream in)
        throws IOException
    {
        synchronized(records)
        {
            int count = in.readInt();
            // The cache is cleared too: its keys are the old long[] instances, and a Hashtable
            // keyed by arrays matches by identity, so they could never be found again.
            records.removeAllElements();
            recordCache.clear();
            for(int i = 0; i < count; i++)
            {
                long key[] = new long[3];
                key[0] = in.readLong();
                key[1] = in.readLong();
                key[2] = in.readInt();
                records.addElement(key);
            }

        }
    }

    public final synchronized void addEntries(long recordId, Vector entries)
    {
        if(entries == null || entries.size() == 0)
            return;
        // The caller's vector is copied and then emptied, so the caller sees it empty after the
        // call.
        Object itemArr[] = new Object[entries.size()];
        entries.copyInto(itemArr);
        entries.removeAllElements();
        synchronized(records)
        {
            // Entries go in from the vector's last element to its first, so its first element ends
            // up last in records, where loadEntries starts reading.
            for(int i = itemArr.length - 1; i >= 0; i--)
                addEntry(recordId, (RequestBase)itemArr[i]);

            // Saving once after the loop writes the index for the whole batch.
            RmsStorage.save(this, 201);
        }
    }

    synchronized void addEntry(long recordId, RequestBase item)
    {
        ByteArrayOutputStream baos;
        baos = new ByteArrayOutputStream();
        byte data[] = null;
        try
        {
            DataOutputStream dos = new DataOutputStream(baos);
            // This field order must match loadEntries, and removeEntriesFrom relies on appId
            // filling bytes 8 to 15 after the two leading ints.
            dos.writeInt(item.type);
            dos.writeInt(item.status);
            dos.writeLong(item.appId);
            StreamUtil.writeString(item.extra, dos);
            dos.writeLong(item.serverTime);
            StreamUtil.writeString(item.hint, dos);
            dos.writeLong(item.timestamp);
            dos.writeInt(item.category);
            StreamUtil.writeString(item.text, dos);
            StreamUtil.writeString(item.summary, dos);
            baos.flush();
            data = baos.toByteArray();
        }
        catch(Exception exception)
        {
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch(IOException ignored) { }
        }
        // key: owner id, entry record id, RMS record id
        long key[] = new long[3];
        key[0] = currentOwner();
        key[1] = recordId;
        // -1 marks an entry not yet stored; if serialization fails or the store rejects the
        // record, nothing is indexed or cached.
        key[2] = -1L;
        int recId = -1;
        if(data != null)
        {
            recId = RmsStorage.addRecord(data, "qq_rms_history", 300);
            key[2] = recId;
        }
        if(recId < 0)
            return;
        recordCache.put(key, data);
        records.addElement(key);
        // Reaching 300 entries drops the oldest one. It leaves the index only if its store record
        // was deleted, but its cache entry is dropped either way.
        if(records.size() >= 300)
        {
            long delKey[] = (long[])records.firstElement();
            recId = RmsStorage.deleteRecord((int)delKey[2], "qq_rms_history", 300);
            if(recId >= 0)
                records.removeElementAt(0);
            recordCache.remove(delKey);
        }
        // With the 50-entry limit, a cache larger than the index is cleared outright; otherwise
        // the five oldest of the 50 newest index entries are evicted, indices 70 to 74 when there
        // are 120 records.
        int cacheLimit = Math.min(50, 300);
        if(recordCache.size() >= cacheLimit)
            if(cacheLimit < 5 || recordCache.size() > records.size())
                recordCache.clear();
            else
            for(int i = records.size() - cacheLimit; i < (records.size() - cacheLimit) + 5; i++)
                recordCache.remove(records.elementAt(i));

    }

    public final synchronized void removeEntriesFor(long recordId)
    {
        synchronized(records)
        {
            // Only the current account's entries are touched, and recordId 0 matches every record
            // id of that account.
            long currentRecordId = currentOwner();
            int count = records.size();
            // Walking backwards keeps indices valid while removeElementAt shifts later elements;
            // an entry stays indexed if its store delete fails.
            for(int i = count - 1; i >= 0; i--)
            {
                long rid[] = (long[])records.elementAt(i);
                if(rid[0] == currentRecordId && (rid[1] == recordId || recordId == 0L) && RmsStorage.deleteRecord((int)rid[2], "qq_rms_history", 300) >= 0)
                {
                    records.removeElementAt(i);
                    recordCache.remove(rid);
                }
            }

            RmsStorage.save(this, 201);
        }
    }

    /**
     * Removes the current profile's entries stored under recordId whose sender (appId) is the
     * given one; with strangers set, also those whose sender is not on the buddy list.
     */
    public final synchronized void removeEntriesFrom(long recordId, long appId, boolean strangers)
    {
        synchronized(records)
        {
            long currentRecordId = currentOwner();
            for(int i = records.size() - 1; i >= 0; i--)
            {
                long rid[] = (long[])records.elementAt(i);
                if(rid[0] != currentRecordId || rid[1] != recordId)
                    continue;
                // Cached bytes are used when present, otherwise the record is read from the store;
                // entries too short to hold the sender are skipped.
                byte data[] = (byte[])recordCache.get(rid);
                if(data == null)
                    data = RmsStorage.readRecord("qq_rms_history", (int)rid[2], 300);
                if(data == null || data.length < 16)
                    continue;
                // type and status (two ints) come first, then the sender as a long
                long sender = 0L;
                // Rebuilds the big-endian long that DataOutputStream wrote: bytes 0,0,0,0,0,0,1,44
                // give 256 + 44 = 300.
                for(int b = 8; b < 16; b++)
                    sender = sender << 8 | (long)(data[b] & 0xff);
                boolean match = sender == appId || strangers && PollTask2.syncHandler.findMessage(sender) == null;
                if(match && RmsStorage.deleteRecord((int)rid[2], "qq_rms_history", 300) >= 0)
                {
                    records.removeElementAt(i);
                    recordCache.remove(rid);
                }
            }

            RmsStorage.save(this, 201);
        }
    }

    public final synchronized void removeByAccount(long recordId)
    {
        synchronized(records)
        {
            // Unlike removeEntriesFor, this matches the given account directly instead of
            // currentOwner, across all record ids.
            int count = records.size();
            for(int i = count - 1; i >= 0; i--)
            {
                long rid[] = (long[])records.elementAt(i);
                if(rid[0] == recordId && RmsStorage.deleteRecord((int)rid[2], "qq_rms_history", 300) >= 0)
                {
                    records.removeElementAt(i);
                    recordCache.remove(rid);
                }
            }

            RmsStorage.save(this, 201);
        }
    }

    public final synchronized Vector loadEntries(long recordId, int count)
    {
        Vector results;
        synchronized(records)
        {
            results = new Vector(count);
            long currentRecordId = currentOwner();
            int totalRecords = records.size();
            int readCount = 0;
            // Walks from the newest entry backwards and stops after count accepted entries, so
            // results come newest first.
            for(int i = totalRecords - 1; i >= 0 && readCount < count; i--)
            {
                long rid[] = (long[])records.elementAt(i);
                if(rid[0] != currentRecordId || rid[1] != recordId)
                    continue;
                byte data[] = null;
                Object cached = recordCache.get(rid);
                if(cached != null)
                    data = (byte[])cached;
                else
                    data = RmsStorage.readRecord("qq_rms_history", (int)rid[2], 300);
                // Missing or empty records are skipped and do not count toward count.
                if(data == null || data.length <= 0)
                    continue;
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                try
                {
                    RequestBase entry = new RequestBase();
                    entry.type = dis.readInt();
                    entry.status = dis.readInt();
                    entry.appId = dis.readLong();
                    entry.setExtra(StreamUtil.readString(dis));
                    entry.serverTime = dis.readLong();
                    entry.setHint(StreamUtil.readString(dis));
                    entry.timestamp = dis.readLong();
                    entry.category = dis.readInt();
                    entry.setText(StreamUtil.readString(dis));
                    entry.summary = StreamUtil.readString(dis);
                    // Only entries with a positive category are returned and counted; a decoding
                    // failure skips the entry after printing its trace.
                    if(entry.category > 0)
                    {
                        results.addElement(entry);
                        readCount++;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        dis.close();
                    }
                    catch(IOException ignored) { }
                }
            }

        }
        return results;
    }

    /**
     * Sets the account whose entries are read and written: the logged-in uin, or 0 to fall back to
     * the current profile's record id.
     */
    public final synchronized void setOwner(long owner)
    {
        this.owner = owner;
    }

    private long currentOwner()
    {
        // A nonzero owner set through setOwner takes precedence; otherwise the profile's record id
        // is used, or 0 when there is no profile.
        if(owner != 0L)
            return owner;
        SaveRecord sr = BuddyListManager.getProfileStatic(storage);
        return sr == null ? 0L : sr.recordId;
    }

    private long owner;
    /**
     * Index of long[3] keys in insertion order, oldest first.
     */
    private Vector records;
    /**
     * Maps index keys, by identity, to serialized entry bytes.
     */
    private Hashtable recordCache;
    private final BuddyListManager storage;
}
