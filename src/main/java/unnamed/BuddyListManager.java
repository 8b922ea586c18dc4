/*
 * Keeps the stored data of the account now in use: a current slot chosen through
 * PollTask2.saveState, that slot's SaveRecord profile, and the contact lists, quick-dial table,
 * pending list, message history, buddy-name cache and id map. Per-account stores live in record
 * numbers made from a base plus currentSlot (260, 264, 267, 270, 273, 276, 279, 282 and 285), and
 * shared stores use fixed records (200, 201, 202 and 263). currentSlot must be set first, by the
 * constructor, refreshUserIndex or updateUser, because every per-slot read and write adds it to
 * its base. saveAll reads all stores back from storage and flushAll writes most of them. The many
 * profile setters write the whole profile record at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

public final class BuddyListManager
{
    /**
     * Static, so one request covers every instance; markForceRefresh sets it and the next
     * isBuddyListFresh call clears it after reporting the list as stale.
     */
    private static boolean forceRefresh=false;
    /**
     * Each list gets this manager and a label. The recent, buddy, black and temp lists are kept at
     * 276, 273, 279 and 282 plus the slot.
     */
    private ContactList recentList=new ContactList(this,"recent");
    private ContactList buddyList=new ContactList(this,"buddy");
    private ContactList blackList=new ContactList(this,"black");
    private ContactList smsList=new ContactList(this,"smsmobile");
    private ContactList tempList=new ContactList(this,"tempTalk");
    private BuddyNameCache buddyNameCache=new BuddyNameCache(this);
    private HistoryStore historyStore=new HistoryStore(this);
    private SlotTable slotTable=new SlotTable(this);
    private SaveRecord profile=new SaveRecord(this);
    private EntryListStore entryListStore=new EntryListStore(this);
    /**
     * In-memory log of the last requests. addRecentMessage caps it at 20 and no shown method saves
     * it.
     */
    private Vector recentMessages=new Vector();
    private EntryStore entryStore=new EntryStore(this);
    /**
     * -1 until refreshUserIndex runs. Record numbers such as 273+currentSlot depend on it, so it
     * must hold the right account before any save.
     */
    private byte currentSlot=-1;
    private IdMapStore idMapStore=new IdMapStore(this);
    /**
     * Parallel to aliasValues: the key at index i pairs with the value at index i. Both hold
     * decimal strings of uins and are shared by all instances.
     */
    private static Vector aliasKeys=new Vector();
    private static Vector aliasValues=new Vector();
    /**
     * Stored at record 285 plus the slot by setSettings, flushAll and saveAll.
     */
    private LongPair settings=new LongPair();
    // Key used to encrypt and decrypt stored strings
    private static final byte[] CIPHER_KEY={0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    
    public final LongPair getSettings()
    {
        return settings;
    }
    
    /**
     * Loads the profile at once, so PollTask2.saveState must already exist when a manager is
     * built.
     */
    public BuddyListManager()
    {
        refreshUserIndex();
    }

    /**
     * Uses the active slot. If there is none, it falls back to the kind of the first known slot,
     * or -1 when no slots exist. Example: active slot -1 and slots of kinds [2, 0] give slot 2.
     * The profile is then reloaded from that slot.
     */
    public final void refreshUserIndex()
    {
        byte slot=PollTask2.saveState.getActiveSlot();
        if(slot<0)
        {
            SaveState saveState=PollTask2.saveState;
            slot=(saveState.slots.size()>0)?((UinKey)saveState.slots.firstElement()).kind:-1;
        }
        this.currentSlot=slot;
        RmsStorage.loadRecord(profile,currentSlot);
    }

    /**
     * Passes count through to the history store; getRecentMessages is the same call with 50.
     */
    public final Vector getMessages(long uin,int count)
    {
        return historyStore.loadEntries(uin,count);
    }

    /**
     * History lives in the fixed record 201, so it is written after every single add rather than
     * waiting for flushAll.
     */
    public final void addMessage(long uin,RequestBase request)
    {
        historyStore.addEntry(uin,request);
        RmsStorage.save(historyStore,201);
    }

    /**
     * Asks each buddy record to flush what it holds pending; flushAll and resetAllStores call this
     * before saving or changing owner.
     */
    public final void refreshBuddies()
    {
        for(int i=0;i<buddyList.items.size();i++)
            ((CacheRecord)buddyList.items.elementAt(i)).flushPending();
    }

    /** Deletes the stored messages kept under uin; 0 deletes every message of the account. */
    public final void clearMessages(long uin)
    {
        historyStore.removeEntriesFor(uin);
    }

    /**
     * Deletes the messages kept under uin that were sent by sender; with strangers set, also those
     * from senders who are not buddies.
     */
    public final void clearMessagesFrom(long uin,long sender,boolean strangers)
    {
        historyStore.removeEntriesFrom(uin,sender,strangers);
    }

    public final Vector getRecentMessages(long uin)
    {
        return historyStore.loadEntries(uin,50);
    }

    /**
     * Unlike addMessage, this does not write record 201 here.
     */
    public final void setMessages(long uin,Vector messages)
    {
        historyStore.addEntries(uin,messages);
    }

    /**
     * When 20 are held, the oldest at index 0 is dropped before appending, so the 21st request
     * pushes out the first.
     */
    public final void addRecentMessage(RequestBase request)
    {
        if(recentMessages.size()>=20)
            recentMessages.removeElementAt(0);
        recentMessages.addElement(request);
    }

    /**
     * Returns the live vector, so callers see later adds and clears.
     */
    public final Vector getRecentList()
    {
        return recentMessages;
    }

    public final void clearRecentMessages()
    {
        recentMessages.removeAllElements();
    }

    /**
     * Only changes memory; the table reaches storage through markQuickDialDirty or flushAll.
     */
    public final void setLastOpenUin(long uin)
    {
        slotTable.stamp=uin;
    }

    /**
     * The quick-dial table is four parallel arrays of 16 entries: keys hold names, counts,
     * priorities, and valid holds ids. A valid id of -1 marks a free entry. Lookups, adds and the
     * max scan start at index 1; remove, rename and reorder scan from 0.
     */
    public final int[] getQuickDialIcons()
    {
        return slotTable.priorities;
    }

    public final int[] getQuickDialTypes()
    {
        return slotTable.valid;
    }

    public final String[] getQuickDialNames()
    {
        return slotTable.keys;
    }

    /**
     * Returns the name of the first entry from index 1 whose id matches, or null when none does.
     */
    public final String findQuickDialName(int id)
    {
        for(int i=1;i<16;i++)
            if(slotTable.valid[i]==id)
                return slotTable.keys[i];
        return null;
    }

    public final int[] getQuickDialFlags()
    {
        return slotTable.counts;
    }

    /**
     * Empties only the first entry with this id, then re-sorts. An unknown id changes nothing.
     * Nothing is saved here.
     */
    public final void removeQuickDial(byte id)
    {
        for(int i=0;i<16;i++)
            if(slotTable.valid[i]==id)
            {
                slotTable.keys[i]="";
                slotTable.counts[i]=0;
                slotTable.priorities[i]=-1;
                slotTable.valid[i]=-1;
                slotTable.sortByPriority();
                return;
            }
    }

    /**
     * Takes the first free entry between 1 and 15. When all 15 are used the call does nothing.
     * counts starts at 0, and the table is re-sorted so the new priority takes its place.
     */
    public final void addQuickDial(int id,String name,int priority)
    {
        for(int i=1;i<16;i++)
            if(slotTable.valid[i]==-1)
            {
                slotTable.keys[i]=name;
                slotTable.counts[i]=0;
                slotTable.priorities[i]=priority;
                slotTable.valid[i]=id;
                slotTable.sortByPriority();
                return;
            }
    }

    /**
     * Only the name changes, so the order by priority still holds and no re-sort is needed.
     */
    public final void renameQuickDial(int id,String name)
    {
        for(int i=0;i<16;i++)
            if(slotTable.valid[i]==id)
            {
                slotTable.keys[i]=name;
                return;
            }
    }

    /**
     * ids and priorities are parallel, and priorities must be at least as long as ids. Each table
     * entry takes the priority paired with the first matching id, then one sort runs. Example: ids
     * {7, 9} with priorities {3, 1} gives the entry with id 9 priority 1.
     */
    public final void updateQuickDialOrder(int[] ids,int[] priorities)
    {
        for(int i=0;i<16;i++)
            for(int j=0;j<ids.length;j++)
                if(slotTable.valid[i]==ids[j])
                {
                    slotTable.priorities[i]=priorities[j];
                    break;
                }

        slotTable.sortByPriority();
    }

    public final Vector getRecentGroup()
    {
        return recentList.items;
    }

    public final Vector getTempGroup()
    {
        return tempList.items;
    }

    public final Vector getBuddyGroup()
    {
        return buddyList.items;
    }

    public final Vector getPendingList()
    {
        return entryListStore.entries;
    }

    /**
     * Walks from the end so removing an element does not shift entries not yet checked. A contact
     * that is also a buddy is dropped from the black list before it is returned.
     */
    public final Vector getBlackList()
    {
        for(int i=blackList.items.size()-1;i>=0;i--)
            if(buddyList.items.contains(blackList.items.elementAt(i)))
                blackList.items.removeElementAt(i);

        return blackList.items;
    }

    public final Vector getSmsGroup()
    {
        return smsList.items;
    }

    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000. When the list is stale, the pending flags and the
     * dirty marks of the quick-dial table and buddy list are cleared, so the caller starts a fresh
     * fetch from a clean state. A set profile flag J turns off the age test, leaving only the
     * force and valid checks.
     */
    public final boolean isBuddyListFresh()
    {
        // The buddy list stays fresh for seven days unless forced or flagged otherwise
        if((forceRefresh||!buddyList.valid)||(isProfileFlagJ()==false&&new Date().getTime()>=buddyList.lastUpdate+604800000L))
        {
            if(forceRefresh)
                forceRefresh=false;
            clearPendingFlags();
            slotTable.dirty=false;
            buddyList.dirty=false;
            return false;
        } else
        {
            return true;
        }
    }

    public static void markForceRefresh()
    {
        forceRefresh=true;
    }

    /** True once the buddy list has been fully received from the server. */
    public final boolean isBuddyListValid()
    {
        return buddyList.valid;
    }

    /**
     * Records the fetch time used by isBuddyListFresh and marks the pending list dirty. Both the
     * pending store and the buddy list are written.
     */
    public final void markBuddyListUpdated()
    {
        buddyList.valid=true;
        buddyList.lastUpdate=(new Date()).getTime();
        entryListStore.dirty=true;
        RmsStorage.save(entryListStore,260+currentSlot);
        RmsStorage.save(buddyList,273+currentSlot);
    }

    public final boolean hasPending()
    {
        return entryListStore.dirty;
    }

    /**
     * Only memory is changed; the next save of record 260 plus the slot stores the cleared flags.
     */
    private void clearPendingFlags()
    {
        entryListStore.dirty=false;
        for(int i=0;i<entryListStore.entries.size();i++)
            ((RecentItem)entryListStore.entries.elementAt(i)).flagged=false;

    }

    public static boolean isMarked(RecentItem recentItem)
    {
        return recentItem.flagged;
    }

    /**
     * Saves the whole pending store so the mark survives a restart.
     */
    public final void markEntry(RecentItem recentItem)
    {
        recentItem.flagged=true;
        RmsStorage.save(entryListStore,260+currentSlot);
    }

    public final boolean isQuickDialDirty()
    {
        return slotTable.dirty;
    }

    /**
     * The dirty mark is written with the table at once; isBuddyListFresh clears it when the list
     * goes stale.
     */
    public final void markQuickDialDirty()
    {
        slotTable.dirty=true;
        RmsStorage.save(slotTable,270+currentSlot);
    }

    public final boolean isBuddyDirty()
    {
        return buddyList.dirty;
    }

    public final void markBuddyDirty()
    {
        buddyList.dirty=true;
        RmsStorage.save(buddyList,273+currentSlot);
    }

    public final void markBuddyTempFlag()
    {
        buddyList.edited=true;
        RmsStorage.save(buddyList,273+currentSlot);
    }

    /**
     * The buddy list carries the mark, and the black list is written with it so the two records
     * agree.
     */
    public final void markBuddyBlackDirty()
    {
        buddyList.pinned=true;
        RmsStorage.save(buddyList,273+currentSlot);
        RmsStorage.save(blackList,279+currentSlot);
    }

    /**
     * Stores the current time as lastSeen, sets hidden, and writes the buddy list.
     */
    public final void updateBuddyTime()
    {
        buddyList.lastSeen=(new Date()).getTime();
        buddyList.hidden=true;
        RmsStorage.save(buddyList,273+currentSlot);
    }

    /**
     * Fills the parallel arrays with account summaries. Index 0 gets the active account when there
     * is one. The rest come from the first three known slots in order, skipping the active one.
     * Accounts without the muted flag get an empty name. The uin is createdTime when it is
     * positive, else recordId. titles is not checked, so it must be as long as uins. Example:
     * active slot 1, slots of kinds [0, 1, 2] and a uins length of 3 fill index 0 from slot 1,
     * index 1 from slot 0 and index 2 from slot 2.
     */
    public final boolean fillUserRecords(long[] uins,String[] names,int[] flags,byte[] difficulties,byte[][] thumbnails,String[] titles)
    {
        if(uins==null||names==null||flags==null||difficulties==null||thumbnails==null)
            return false;
        if(uins.length<=0||names.length<=0||flags.length<=0||difficulties.length<=0||thumbnails.length<=0)
            return false;
        byte activeSlot=PollTask2.saveState.getActiveSlot();
        int i=0;
        // One record is reused and reset before each load, so no field is carried from one account
        // to the next.
        SaveRecord saveRecord=new SaveRecord(this);
        if(activeSlot>=0)
        {
            saveRecord.reset();
            RmsStorage.loadRecord(saveRecord,activeSlot);
            names[0]=saveRecord.playerName;
            long uin=saveRecord.createdTime<=0L?saveRecord.recordId:saveRecord.createdTime;
            uins[0]=uin;
            flags[0]= PollTask2.buildFlags(
                    saveRecord.level,
                    saveRecord.muted,
                    saveRecord.vibrateOn,
                    saveRecord.soundOn,
                    saveRecord.completed,
                    saveRecord.locked,
                    saveRecord.bonusUnlocked,
                    saveRecord.tutorialSeen,
                    saveRecord.hintShown,
                    saveRecord.paused);
            difficulties[0]=saveRecord.difficulty;
            thumbnails[0]=saveRecord.thumbnail;
            titles[0]=saveRecord.title;
            i=1;
        }
        for(byte slotIndex=0;slotIndex<3&&i<uins.length;slotIndex++)
        {
            SaveState saveState=PollTask2.saveState;
            // Slot indexes past the number of known slots give -1, which ends the loop.
            byte slot=(slotIndex>=0&&slotIndex<saveState.slots.size())?((UinKey)saveState.slots.elementAt(slotIndex)).kind:-1;
            if(slot<0)
                break;
            if(slot!=activeSlot)
            {
                saveRecord.reset();
                RmsStorage.loadRecord(saveRecord,slot);
                if(saveRecord.muted)
                {
                    names[i]=saveRecord.playerName;
                    uins[i]=saveRecord.createdTime<=0L?saveRecord.recordId:saveRecord.createdTime;
                    flags[i]= PollTask2.buildFlags(
                            saveRecord.level,
                            saveRecord.muted,
                            saveRecord.vibrateOn,
                            saveRecord.soundOn,
                            saveRecord.completed,
                            saveRecord.locked,
                            saveRecord.bonusUnlocked,
                            saveRecord.tutorialSeen,
                            saveRecord.hintShown,
                            saveRecord.paused);
                    difficulties[i]=saveRecord.difficulty;
                    thumbnails[i]=saveRecord.thumbnail;
                    titles[i]=saveRecord.title;
                } else
                {
                    names[i]="";
                    uins[i]=saveRecord.createdTime<=0L?saveRecord.recordId:saveRecord.createdTime;
                    flags[i]= PollTask2.buildFlags(
                            saveRecord.level,
                            saveRecord.muted,
                            saveRecord.vibrateOn,
                            saveRecord.soundOn,
                            saveRecord.completed,
                            saveRecord.locked,
                            saveRecord.bonusUnlocked,
                            saveRecord.tutorialSeen,
                            saveRecord.hintShown,
                            saveRecord.paused);
                    difficulties[i]=saveRecord.difficulty;
                    thumbnails[i]=saveRecord.thumbnail;
                    titles[i]=saveRecord.title;
                }
                i++;
            }
        }

        return true;
    }

    /**
     * False when a different account has been selected since currentSlot was last set.
     */
    public final boolean isCurrentUser()
    {
        return currentSlot==PollTask2.saveState.getActiveSlot();
    }

    /**
     * Finds the slot owned by uin and returns false when there is none. It then drops that uin's
     * history, deletes the slot's per-account records and overwrites the slot with an empty
     * profile. Last, it takes the uin out of the slot list through indexOf on a new UinKey. The
     * slot list itself is not written here.
     */
    public final boolean removeUser(long uin)
    {
        SaveState saveState=PollTask2.saveState;
        byte slot=-1;
        for(int i=0;i<saveState.slots.size();i++)
        {
            UinKey uinKey=(UinKey)saveState.slots.elementAt(i);
            if(uinKey.uin==uin)
            {
                slot=uinKey.kind;
                break;
            }
        }

        if(slot<0)
            return false;
        SaveRecord saveRecord=new SaveRecord(this);
        historyStore.removeEntriesFor(uin);
        clearUserData(slot);
        RmsStorage.saveRecord(saveRecord,slot);
        saveState=PollTask2.saveState;
        saveState.slots.removeElementAt(saveState.slots.indexOf(new UinKey(saveState,uin)));
        return true;
    }

    /**
     * Deletes six per-slot records: buddy list 273, black list 279, quick dial 270, pending list
     * 260, recent list 276 and the uin list 264.
     */
    private static void clearUserData(int slot)
    {
        StreamUtil.delete(273+slot);
        StreamUtil.delete(279+slot);
        StreamUtil.delete(270+slot);
        StreamUtil.delete(260+slot);
        StreamUtil.delete(276+slot);
        StreamUtil.delete(264+slot);
    }

    /**
     * Only memory is cleared and nothing is saved. syncApplied goes back to false so the next
     * session sync is applied again.
     */
    public final void clearAll(boolean includeOtherLists)
    {
        syncApplied=false;
        buddyList.reset();
        slotTable.reset();
        entryListStore.entries.removeAllElements();
        entryListStore.dirty=false;
        recentMessages.removeAllElements();
        if(includeOtherLists)
        {
            recentList.reset();
            blackList.reset();
            smsList.reset();
            tempList.reset();
        }
    }

    /**
     * Only re-sorts the table in memory; storage is written by markQuickDialDirty or flushAll.
     */
    public final void saveQuickDial()
    {
        slotTable.sortByPriority();
    }

    /** Puts entry first in the recent list, as opening its conversation does; the list is saved. */
    public final void moveToRecentFront(ChatEntry entry)
    {
        Vector recent=getRecentGroup();
        synchronized(recent)
        {
            recent.removeElement(entry);
            recent.insertElementAt(entry,0);
        }
        RmsStorage.save(recentList,276+currentSlot);
    }

    /**
     * Rebuilds the recent list from live objects for each uin, in this order: the filtered record,
     * then a download item with that id, then the cached record. Uins found in none of them are
     * dropped. The result replaces the list in memory without a save.
     */
    public final void refreshRecentGroup()
    {
        Vector items=new Vector(recentList.items.size());
        for(int i=0;i<recentList.items.size();i++)
        {
            long uin=((ChatEntry)recentList.items.elementAt(i)).getUin();
            CacheRecord record;
            RecentItem recentItem;
            if((record=MessageSyncHandler.findFiltered(uin))!=null)
                items.addElement(record);
            else
            if((recentItem=DownloadTask2.findTorrentById(uin))!=null)
                items.addElement(recentItem);
            else
            if((record=MessageSyncHandler.findCached(uin))!=null)
                items.addElement(record);
        }

        recentList.items=items;
    }

    /**
     * Reads every store back from its record, per-slot ones at base plus currentSlot. The message
     * history is read from record 201 like the name cache and id map.
     */
    public final void saveAll()
    {
        RmsStorage.load(buddyList,273+currentSlot);
        RmsStorage.load(tempList,282+currentSlot);
        RmsStorage.load(buddyNameCache,200);
        RmsStorage.load(blackList,279+currentSlot);
        RmsStorage.load(slotTable,270+currentSlot);
        RmsStorage.load(entryListStore,260+currentSlot);
        RmsStorage.load(entryStore,263);
        RmsStorage.load(historyStore,201);
        RmsStorage.load(settings,285+currentSlot);
        RmsStorage.load(recentList,276+currentSlot);
        RmsStorage.load(idMapStore,202);
    }

    public final void flushAll()
    {
        // The name cache, history and id map are not written here because they are saved as they
        // change (records 200, 201 and 202); the messages the buddies still hold in memory are
        // added to the history first.
        refreshBuddies();
        RmsStorage.save(buddyList,273+currentSlot);
        RmsStorage.save(tempList,282+currentSlot);
        RmsStorage.save(blackList,279+currentSlot);
        RmsStorage.save(entryListStore,260+currentSlot);
        RmsStorage.save(slotTable,270+currentSlot);
        RmsStorage.save(entryStore,263);
        RmsStorage.save(settings,285+currentSlot);
        RmsStorage.save(recentList,276+currentSlot);
    }

    /**
     * The cleared list is written at once, so the recent contacts stay gone after a restart.
     */
    public final void clearRecentGroup()
    {
        recentList.reset();
        RmsStorage.save(recentList,276+currentSlot);
    }

    /**
     * Removes only the first entry whose uin, or whose alias read as a number, equals uin. It
     * saves only when something was removed.
     */
    public final boolean removeBuddyFromRecent(long uin)
    {
        boolean removed=false;
        int size=recentList.items.size();
        for(int i=0;i<size;i++)
        {
            ChatEntry entry=(ChatEntry)recentList.items.elementAt(i);
            if(entry.getUin()==uin||Long.parseLong(entry.getAlias())==uin)
            {
                recentList.items.removeElementAt(i);
                removed=true;
                break;
            }
        }

        if(removed)
            RmsStorage.save(recentList,276+currentSlot);
        return removed;
    }

    /**
     * Pending buddy messages are flushed while the old owner is still set; then owner 0 detaches
     * both the history and the event store.
     */
    public final void resetAllStores()
    {
        refreshBuddies();
        historyStore.setOwner(0L);
        PollTask2.eventStore.setOwner(0L);
    }

    /**
     * Both stores take the uin of MessageSyncHandler.systemMessage as owner again.
     */
    public final void restoreOwner()
    {
        historyStore.setOwner(MessageSyncHandler.systemMessage.getUin());
        PollTask2.eventStore.setOwner(MessageSyncHandler.systemMessage.getUin());
    }

    /**
     * A null name does nothing. The name goes into a record store capped at 1000 records. The new
     * entry packs the new record id with the uin, so only the low 32 bits of uin are compared.
     * Among the entries present before the add, an older one for the same uin is chosen to delete;
     * failing that, when the cache already held 1000 entries, the oldest at index 0 is chosen.
     * Example: uin 12345 stored before as record 7 and now written as record 8 loses the packed
     * entry 7<<32|12345.
     */
    public final void addBuddyMapping(String name,long uin)
    {
        if(name!=null)
        {
            synchronized(buddyNameCache.entries)
            {
                int size=buddyNameCache.entries.size();
                long oldEntry=-1L;
                long recordId=RmsStorage.addRecord(StreamUtil.toBytes(name),"qq_rms_buddys",1000);
                if(recordId>=0L)
                {
                    // High 32 bits hold the record id, low 32 bits the uin
                    buddyNameCache.entries.addElement(new Long(recordId<<32|uin));
                    for(int i=0;i<size;i++)
                        if(uin==(((Long)buddyNameCache.entries.elementAt(i)).longValue()&0xffffffffL))
                        {
                            oldEntry=((Long)buddyNameCache.entries.elementAt(i)).longValue();
                            break;
                        }

                    if(oldEntry<0L&&size>=1000)
                        oldEntry=((Long)buddyNameCache.entries.elementAt(0)).longValue();
                    if(oldEntry>=0L)
                    {
                        int oldRecordId=(int)(oldEntry>>32);
                        // The cache entry is dropped only when the record delete succeeded, so the
                        // list never points to fewer records than the store holds.
                        if(RmsStorage.deleteRecord(oldRecordId,"qq_rms_buddys",1000)>=0)
                        {
                            Long boxed=new Long(oldEntry);
                            buddyNameCache.entries.removeElement(boxed);
                        }
                    }
                }
            }
            // Record 200 is written even when adding the name record failed.
            RmsStorage.save(buddyNameCache,200);
        }
    }

    public final String getBuddyName(long uin)
    {
        return buddyNameCache.findName(uin);
    }

    public final long getCtValue(long key)
    {
        return idMapStore.findValue(key);
    }

    /**
     * The number shown for a uin: for a mobile-bound uin the number mapped to it, else the real
     * uin an alias stands for, else the uin itself.
     */
    public final long getDisplayId(long uin)
    {
        long mapped=getCtValue(uin);
        return mapped>0L?mapped:lookupAlias(uin);
    }

    /**
     * Same scheme as addBuddyMapping, with value stored as decimal text and key packed into the
     * low 32 bits. Entries before the add are searched for the same key to replace; failing that,
     * the oldest is removed once 1000 are held. The map is saved to record 202 every time.
     */
    public final void putCtMapping(long key,long value)
    {
        synchronized(idMapStore.entries)
        {
            int size=idMapStore.entries.size();
            long oldEntry=-1L;
            long recordId=RmsStorage.addRecord(StreamUtil.toBytes(String.valueOf(value)),"qq_rms_ctmap",1000);
            if(recordId>=0L)
            {
                // High 32 bits hold the record id, low 32 bits the key
                idMapStore.entries.addElement(new Long(recordId<<32|key));
                // a lookup cached before this mapping must not answer for it
                idMapStore.lastValue=0L;
                for(int i=0;i<size;i++)
                    if(key==(((Long)idMapStore.entries.elementAt(i)).longValue()&0xffffffffL))
                    {
                        oldEntry=((Long)idMapStore.entries.elementAt(i)).longValue();
                        break;
                    }

                if(oldEntry<0L&&size>=1000)
                    oldEntry=((Long)idMapStore.entries.elementAt(0)).longValue();
                if(oldEntry>=0L)
                {
                    int oldRecordId=(int)(oldEntry>>32);
                    if(RmsStorage.deleteRecord(oldRecordId,"qq_rms_ctmap",1000)>=0)
                    {
                        Long boxed=new Long(oldEntry);
                        idMapStore.entries.removeElement(boxed);
                    }
                }
            }
        }
        RmsStorage.save(idMapStore,202);
    }

    /**
     * Linear scan; the first matching key wins, so with duplicate keys the earliest alias is used.
     * An unknown uin comes back unchanged. Example: after addAlias(100, 200), lookupAlias(100) is
     * 200 and lookupAlias(5) is 5.
     */
    public static long lookupAlias(long uin)
    {
        for(int i=0;i<aliasKeys.size();i++)
            if(uin==Long.parseLong(String.valueOf(aliasKeys.elementAt(i))))
                return Long.parseLong(String.valueOf(aliasValues.elementAt(i)));

        return uin;
    }

    /**
     * Always appends and never replaces, so a repeated uin adds a second pair that lookupAlias
     * does not reach.
     */
    public static void addAlias(long uin,long alias)
    {
        String key=String.valueOf(uin);
        String value=String.valueOf(alias);
        aliasKeys.addElement(key);
        aliasValues.addElement(value);
    }

    public static void clearAliases()
    {
        aliasKeys.removeAllElements();
        aliasValues.removeAllElements();
    }

    /**
     * The slot is keyed by realUin, or by uin when realUin is 0. Absence is tested before acquire
     * so that a slot newly given to this account has its old per-slot records deleted and its
     * profile reset. The profile then stores uin as recordId, realUin as createdTime, name and the
     * muted flag.
     */
    public final void updateUser(long uin,long realUin,String name,boolean muted,boolean select)
    {
        long slotUin=realUin==0L?uin:realUin;
        boolean absent=PollTask2.saveState.isAbsent(slotUin);
        byte slot=PollTask2.saveState.acquire(slotUin);
        // currentSlot switches to this account even when select is false; on a switch the last
        // account's recent contacts are dropped (the new account's record is loaded at login).
        if(slot!=currentSlot)
            recentList.reset();
        currentSlot=slot;
        RmsStorage.loadRecord(profile,currentSlot);
        if(absent)
        {
            clearUserData(slot);
            profile.reset();
        }
        profile.recordId=uin;
        profile.createdTime=realUin;
        profile.playerName=name;
        profile.muted=muted;
        RmsStorage.saveRecord(profile,slot);
        if(select)
            PollTask2.saveState.selectSlot(slot);
    }

    /**
     * Unlike updateUser, this fills a separate record and leaves currentSlot and profile
     * unchanged. The new account is always selected, with muted and hintShown set and endTime at
     * now.
     */
    public final void addNewUser(long uin,String name,String summary)
    {
        boolean absent=PollTask2.saveState.isAbsent(uin);
        byte slot=PollTask2.saveState.acquire(uin);
        SaveRecord saveRecord=new SaveRecord(this);
        RmsStorage.loadRecord(saveRecord,slot);
        if(absent)
        {
            clearUserData(slot);
            saveRecord.reset();
        }
        saveRecord.recordId=uin;
        saveRecord.playerName=name;
        saveRecord.muted=true;
        saveRecord.summary=summary;
        saveRecord.endTime=System.currentTimeMillis();
        saveRecord.hintShown=true;
        RmsStorage.saveRecord(saveRecord,slot);
        PollTask2.saveState.selectSlot(slot);
    }

    /**
     * Clears the dirty mark on every known slot key, then writes the global save state once.
     */
    public static void clearAllFlags()
    {
        SaveState saveState=PollTask2.saveState;
        for(int i=0;i<saveState.slots.size();i++)
        {
            UinKey uinKey=(UinKey)saveState.slots.elementAt(i);
            if(uinKey.dirty)
                uinKey.dirty=false;
        }

        RmsStorage.saveGlobal(saveState);
    }

    /**
     * Sets seven flags and writes the profile once instead of once per flag.
     */
    public final void setProfileFlags(boolean completed,boolean locked,boolean bonusUnlocked,boolean tutorialSeen
            ,boolean hintShown,boolean paused,boolean soundOn)
    {
        profile.completed=completed;
        profile.locked=locked;
        profile.bonusUnlocked=bonusUnlocked;
        profile.tutorialSeen=tutorialSeen;
        profile.hintShown=hintShown;
        profile.paused=paused;
        profile.soundOn=soundOn;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * This setter and the ones through setProfileFlagH each change one profile field and write the
     * whole profile record at once.
     */
    public final void setProfileFlagE(boolean value)
    {
        profile.locked=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagI(boolean value)
    {
        profile.paused=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagD(boolean value)
    {
        profile.completed=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagF(boolean value)
    {
        profile.bonusUnlocked=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagG(boolean value)
    {
        profile.tutorialSeen=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagH(boolean value)
    {
        profile.hintShown=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final boolean isProfileFlagF()
    {
        return profile.bonusUnlocked;
    }

    public final boolean isProfileFlagG()
    {
        return profile.tutorialSeen;
    }

    public final boolean isProfileFlagH()
    {
        return profile.hintShown;
    }

    public final short getProfileShort()
    {
        return profile.level;
    }

    public final long getProfileUin()
    {
        return profile.recordId;
    }

    /**
     * createdTime holds the real uin set by updateUser; when it is 0 or less, the plain uin stands
     * in.
     */
    public final long getProfileRealUin()
    {
        return profile.createdTime<=0L?getProfileUin():profile.createdTime;
    }

    public final String getProfileNick()
    {
        return profile.title;
    }

    public final void setProfileNick(String nick)
    {
        profile.title=nick;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final String getProfileName()
    {
        return profile.playerName;
    }

    public final boolean isProfileFlagA()
    {
        return profile.muted;
    }

    public final byte getProfileByte()
    {
        return profile.difficulty;
    }

    public final long getProfileTime()
    {
        return profile.thumbnailTime;
    }

    public final byte[] getProfileBytes()
    {
        return profile.thumbnail;
    }

    public final long getProfileTimeE()
    {
        return profile.endTime;
    }

    public final String getProfileRemark()
    {
        return profile.summary;
    }

    public final long getProfileLongF()
    {
        return profile.playTime;
    }

    public final boolean isProfileFlagJ()
    {
        return profile.replayed;
    }

    /**
     * Unlike the other setters, this does not save; the value is stored with the next profile
     * write.
     */
    public final void setProfileLongF(long value)
    {
        profile.playTime=value;
    }

    public final void setProfileFlagJ(boolean value)
    {
        profile.replayed=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileFlagK(boolean value)
    {
        profile.favorite=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Reads the active slot's record fresh, not the loaded profile, so it can differ from
     * currentSlot. With no active slot it returns the fixed pair "0" and "00"; otherwise the
     * recordId as decimal text and the summary.
     */
    public final String[] getProfileDisplayNames()
    {
        if(PollTask2.saveState.getActiveSlot()<0)
            return new String[]
            {"0","00"};
        byte slot=PollTask2.saveState.getActiveSlot();
        SaveRecord saveRecord=new SaveRecord(this);
        RmsStorage.loadRecord(saveRecord,slot);
        return new String[]
        {""+saveRecord.recordId,saveRecord.summary};
    }

    /**
     * endTime records when the summary was last set.
     */
    public final void setProfileRemark(String summary)
    {
        profile.summary=summary;
        profile.endTime=System.currentTimeMillis();
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * The image and its time are set together so the time always belongs to the stored bytes.
     */
    public final void setProfileBytes(byte[] thumbnail,long time)
    {
        profile.thumbnail=thumbnail;
        profile.thumbnailTime=time;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final boolean isProfileFlagB()
    {
        return profile.vibrateOn;
    }

    public final boolean isProfileFlagC()
    {
        return profile.soundOn;
    }

    public final int getProfileIntB4()
    {
        return profile.lastSlot;
    }

    public final long getProfileLongG()
    {
        return profile.lastPlayed;
    }

    public final int getProfileIntB5()
    {
        return profile.attempts;
    }

    public final void setProfileShortB4(int value)
    {
        profile.lastSlot=(short)value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Wraps the node from buildLoginNode and copies the profile difficulty into the cursor, cast
     * to short.
     */
    public final RecordCursor getProfileOnline()
    {
        RecordCursor cursor;
        (cursor=new RecordCursor(buildLoginNode(),null)).difficulty=(short)profile.difficulty;
        return cursor;
    }

    /**
     * Builds a record for the own account from profile id, level and a fixed 8, labelled with the
     * title, carrying lastSlot and the note as its path.
     */
    public final CacheRecord buildLoginNode()
    {
        CacheRecord record;
        (record=new CacheRecord(profile.recordId,profile.level,(short)8)).label=profile.title;
        record.setLastSlot(profile.lastSlot);
        record.setPath(profile.note);
        return record;
    }

    public final void setProfileShortA4(short value)
    {
        profile.level=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Copies five fields from another record; difficulty is narrowed to a byte.
     */
    public final void setProfileFromRecord(SaveRecord event)
    {
        profile.title=event.title;
        profile.lastSlot=event.lastSlot;
        profile.rank=event.rank;
        profile.difficulty=(byte)event.difficulty;
        profile.comment=event.comment;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Writes only when the value changes, which saves a record write on repeated calls;
     * setProfileFlagC2 does the same for soundOn.
     */
    public final void setProfileFlagB2(boolean value)
    {
        if(profile.vibrateOn!=value)
        {
            profile.vibrateOn=value;
            RmsStorage.saveRecord(profile,currentSlot);
        }
    }

    public final void setProfileFlagC2(boolean value)
    {
        if(profile.soundOn!=value)
        {
            profile.soundOn=value;
            RmsStorage.saveRecord(profile,currentSlot);
        }
    }

    public final void setProfileLongG(long value)
    {
        profile.lastPlayed=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final void setProfileIntB5(int value)
    {
        profile.attempts=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final String getProfileDescription()
    {
        return profile.note;
    }

    public final long getProfileLongC4()
    {
        return profile.startTime;
    }

    public final void setProfileDescription(String note,long time)
    {
        profile.note=note;
        profile.startTime=time;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * ISO8859_1 gives one byte per char, so only chars up to 255 map to themselves. If that
     * charset is missing, the platform default is used. The bytes are then encrypted with
     * CIPHER_KEY through Cipher.
     */
    private static byte[] encodeString(String text)
    {
        byte bytes[];
        try
        {
            bytes=text.getBytes("ISO8859_1");
        }
        catch(UnsupportedEncodingException e)
        {
            bytes=text.getBytes();
        }
        return (new Cipher()).encrypt(bytes,CIPHER_KEY);
    }

    /**
     * Null or empty input gives an empty string without running the cipher.
     */
    private static String decodeString(byte data[])
    {
        if(data==null||data.length<=0)
            return "";
        byte plain[]=(new Cipher()).decrypt(data,CIPHER_KEY);
        try
        {
            return new String(plain,"ISO8859_1");
        }
        catch(UnsupportedEncodingException e)
        {
            return new String(plain);
        }
    }

    /**
     * Null arrays or unequal lengths write nothing, so the old record stays. Zero uins are
     * skipped. The record at 264 plus the slot holds an int count and then one long per uin, with
     * the type in the high 32 bits and the low 32 bits of the uin below. Example: uin 10001 with
     * type 2 is written as 0x0000000200002711.
     */
    public final void saveUinAndFlags(long[] uins,byte[] types)
    {
        if(uins==null||types==null||uins.length!=types.length)
            return;
        int count=0;
        long packedUins[]=new long[uins.length];
        byte packedTypes[]=new byte[types.length];
        for(int i=0;i<uins.length;i++)
            if(uins[i]!=0L)
            {
                packedUins[count]=uins[i];
                packedTypes[count]=types[i];
                count++;
            }

        ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
        byte data[]=null;
        try
        {
            DataOutputStream dataStream=new DataOutputStream(byteStream);
            dataStream.writeInt(count);
            for(int i=0;i<count;i++)
                dataStream.writeLong((long)packedTypes[i]<<32|packedUins[i]&0xffffffffL);
            byteStream.flush();
            data=byteStream.toByteArray();
        }
        catch(IOException e)
        {
        }
        finally
        {
            try
            {
                byteStream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        if(data!=null)
            StreamUtil.writeBytes(264+currentSlot,data);
    }

    /**
     * Same layout as saveUinAndFlags, with one type for every uin. Null or empty input keeps the
     * old record.
     */
    public final void saveUinsWithType(long[] uins,byte type)
    {
        if(uins==null||uins.length==0)
            return;
        int count=0;
        long packedUins[]=new long[uins.length];
        for(int i=0;i<uins.length;i++)
            if(uins[i]!=0L)
            {
                packedUins[count]=uins[i];
                count++;
            }

        ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
        byte data[]=null;
        try
        {
            DataOutputStream dataStream=new DataOutputStream(byteStream);
            dataStream.writeInt(count);
            for(int i=0;i<count;i++)
                dataStream.writeLong((long)type<<32|packedUins[i]&0xffffffffL);
            byteStream.flush();
            data=byteStream.toByteArray();
        }
        catch(IOException e)
        {
        }
        finally
        {
            try
            {
                byteStream.close();
            }
            catch(IOException e)
            {
            }
        }
        if(data!=null)
            StreamUtil.writeBytes(264+currentSlot,data);
    }

    /**
     * Returns the packed longs as written, type bits included. It returns null when the record is
     * missing, empty or its count cannot be read. If a long fails to read partway, the array comes
     * back with zeros after the last one read.
     */
    public final long[] loadUinList()
    {
        long uins[]=null;
        byte data[];
        if((data=StreamUtil.readBytes(264+currentSlot))!=null&&data.length>0)
        {
            DataInputStream dataStream=new DataInputStream(new ByteArrayInputStream(data));
            try
            {
                int count=dataStream.readInt();
                uins=new long[count];
                for(int i=0;i<count;i++)
                    uins[i]=dataStream.readLong();
            }
            catch(IOException e)
            {
            }
            finally
            {
                try
                {
                    dataStream.close();
                }
                catch(IOException e)
                {
                }
            }
        }
        return uins;
    }

    /**
     * Record 267 plus the slot holds one long per account.
     */
    public final long getStoredLong()
    {
        return StreamUtil.readLong(267+currentSlot);
    }

    public final void setStoredLong(long value)
    {
        StreamUtil.writeLong(267+currentSlot,value);
    }

    public final void setMessageStoreOwner(long uin)
    {
        historyStore.setOwner(uin);
    }

    /**
     * Five id and value pairs: ids 1 to 5 sit at even indexes with their value after each. The
     * values are 0, whether saveState param 5 is non-zero, and the bonusUnlocked, tutorialSeen and
     * hintShown flags. Example: all set gives {1,0,2,1,3,1,4,1,5,1}.
     */
    public final byte[] buildProfileFlagBytes()
    {
        byte flags[]=new byte[10];
        for(byte i=0;i<5;i++)
            flags[i<<1]=(byte)(i+1);

        flags[1]=(byte)0;
        flags[3]=(byte)(PollTask2.saveState.getParam(5)==0?0:1);
        flags[5]=(byte)(profile.bonusUnlocked?1:0);
        flags[7]=(byte)(profile.tutorialSeen?1:0);
        flags[9]=(byte)(profile.hintShown?1:0);
        return flags;
    }

    public final long getQuickDialLong()
    {
        return slotTable.stamp;
    }

    /**
     * Highest priority among entries 1 to 15, or 0 when none is positive.
     */
    public final long getQuickDialMaxCount()
    {
        int max=0;
        for(int i=1;i<16;i++)
            if(slotTable.priorities[i]>max)
                max=slotTable.priorities[i];

        return max;
    }

    /**
     * Packs the same ten profile fields, in the same order, that fillUserRecords packs for each
     * account.
     */
    public final int getProfileHash()
    {
        return PollTask2.buildFlags(
                profile.level,
                profile.muted,
                profile.vibrateOn,
                profile.soundOn,
                profile.completed,
                profile.locked,
                profile.bonusUnlocked,
                profile.tutorialSeen,
                profile.hintShown,
                profile.paused);
    }

    /** Set once the server's session sync for the own uin (frame 90) has been applied. */
    private boolean syncApplied=false;

    public final boolean isSyncApplied()
    {
        return syncApplied;
    }

    /**
     * Applies the own session sync: later polls ask for changes only, and a face slot the sync
     * carries (not -1) becomes the profile's face.
     */
    public final void applySync(SyncResultEvent sync)
    {
        syncApplied=true;
        // A null sync or a slot of -1 only marks the sync as applied.
        if(sync!=null&&sync.slot>=0)
            setProfileShortB4(sync.slot);
    }

    public final int getGroupFileCount()
    {
        return profile.groupFileCount;
    }

    /**
     * This setter and setGroupFileTime each change one field and write the profile at once.
     */
    public final void setGroupFileCount(int count)
    {
        profile.groupFileCount=count;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final long getGroupFileTime()
    {
        return profile.groupFileTime;
    }

    public final void setGroupFileTime(long time)
    {
        profile.groupFileTime=time;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /** Keeps the engine's mode value with the power-saving snapshot. */
    public final void setSavedMode(int value)
    {
        profile.savedMode=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final int getSavedMode()
    {
        return profile.savedMode;
    }

    /**
     * Forgets the password stored with an account slot (the record's name field and its
     * remember flag). The loaded profile is cleared too when it is that slot.
     */
    public final void forgetPassword(byte slot)
    {
        if(slot<0)
            return;
        // For the current slot the loaded profile itself is cleared and written. Otherwise a later
        // write of profile would put the old name and flag back into the record.
        if(slot==currentSlot)
        {
            profile.playerName="";
            profile.muted=false;
            RmsStorage.saveRecord(profile,currentSlot);
            return;
        }
        SaveRecord saveRecord=new SaveRecord(this);
        RmsStorage.loadRecord(saveRecord,slot);
        saveRecord.playerName="";
        saveRecord.muted=false;
        RmsStorage.saveRecord(saveRecord,slot);
    }

    public final void setProfileFlagM(boolean value)
    {
        profile.rated=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Copies six flags into their snapshot fields, in the order getSnapshotFlags returns them. It
     * also attaches the stored uin list, with packed type bits, or a count of 0 and null when the
     * list is missing or empty. One profile write keeps all of this.
     */
    public final void snapshotProfileFlags()
    {
        profile.cleared=profile.paused;
        profile.archived=profile.completed;
        profile.synced=profile.locked;
        profile.deleted=profile.bonusUnlocked;
        profile.hidden=profile.tutorialSeen;
        profile.pinned=profile.hintShown;
        long uins[]=loadUinList();
        if(uins==null||uins.length==0)
        {
            profile.entryCount=0;
            profile.entryIds=null;
        } else
        {
            profile.entryCount=uins.length;
            profile.entryIds=uins;
        }
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final boolean[] getSnapshotFlags()
    {
        return (new boolean[]
                {
                    profile.cleared,
                    profile.archived,
                    profile.synced,
                    profile.deleted,
                    profile.hidden,
                    profile.pinned
                });
    }

    public final long[] getProfileLongArray()
    {
        return profile.entryIds;
    }

    public final boolean isProfileFlagR()
    {
        return profile.rated;
    }

    /**
     * Package-level access to another manager's loaded profile, and to the private encode and
     * decode below.
     */
    static SaveRecord getProfileStatic(BuddyListManager manager)
    {
        return manager.profile;
    }

    static byte[] encodeStatic(String text)
    {
        return encodeString(text);
    }

    static String decodeStatic(byte data[])
    {
        return decodeString(data);
    }


    /**
     * Same effect as setProfileShortA4: sets level and writes the profile.
     */
    public final void setProfileShort(short value)
    {
        profile.level=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /** Records whether the items were left in a state other than 1 (profile flag B). */
    public final void setItemStateFlag(boolean value)
    {
        profile.vibrateOn=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * This setter and setProfileInt each change one profile field and write it at once.
     */
    public final void setProfileOption(boolean value)
    {
        profile.shared=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    public final boolean isProfileOption()
    {
        return profile.shared;
    }

    public final int getProfileInt()
    {
        return profile.attempts;
    }

    public final void setProfileInt(int value)
    {
        profile.attempts=value;
        RmsStorage.saveRecord(profile,currentSlot);
    }

    /**
     * Both values are replaced and written together to record 285 plus the slot.
     */
    public final void setSettings(long first,long second)
    {
        settings.first=first;
        settings.second=second;
        RmsStorage.save(settings,285+currentSlot);
    }
}
