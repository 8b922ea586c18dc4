/*
 * Keeps the contact and message lists held by PollTask2.buddyList in step with the server, next to
 * three lists of its own: cached entries from outside the buddy group, a sorted visible copy of
 * the buddy group, and banner entries. Adding, removing and re-marking records goes through
 * ItemList, and every add or remove in the buddy group also updates the per-kind counters in
 * getQuickDialFlags() and serverProtocol.slotValues. Each call of tick advances several countdowns
 * that send protocol requests, each gated by its own flag; startSync opens most of them and
 * resetAll closes them. Replies arrive in onPacket, which updates records and usually rebuilds the
 * visible list, and most changes end with refreshViews.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

//消息同步处理类：处理与服务器的命令通信和事件, 响应服务器事件和状态变化;
//管理消息在消息列表中的同步操作，包括消息的添加、移除、更新、筛选和排序等操作

public final class MessageSyncHandler implements EventListener
{

    /**
     * Records kept outside the buddy group. findMessage looks here when the buddy group has no
     * match, addMessage(long) promotes entries from here into the buddy group, and markRead only
     * acts on this list.
     */
    private Vector cachedMessages = new Vector();
    /**
     * Sorted copy of the buddy group, ordered by messageComparator; applyFilter and
     * rebuildFiltered rebuild it whole, and changeStatus re-inserts single records.
     */
    private Vector visibleMessages = new Vector();
    /**
     * Filled by reloadEntries with the AppConfig chats followed by systemMessage, so after a
     * reload the system entry is always last.
     */
    private Vector bannerItems = new Vector(); 
    private static EntryComparator messageComparator = new EntryComparator();
    /**
     * Appended to bannerItems on every reload; clearAll swaps in a new instance, so references
     * taken before clearAll keep pointing at the old object.
     */
    public static ChatSession systemMessage = new ChatSession(10000L, "\u7cfb\u7edf\u6d88\u606f");
    /**
     * tick does nothing while this is true. resumeSync clears it, and pauseSync and resetAll set
     * it.
     */
    private boolean paused = true;
    /**
     * True keeps the purge countdown in tick switched off; startSync sets it false and resetAll
     * sets it back to true.
     */
    private boolean purgeEnabled = true;
    private int purgeCounter;
    /**
     * Counted in tick calls; tick puts it back to 180 whenever it is at most 60 or at least 1000.
     */
    protected static int purgeIntervalSeconds = 180;
    private long lastPurgeKey;
    /**
     * Holds four arrays per 113 frame, always in the order offsets, shorts2, shorts3, ids, which
     * the apply loop in onPacket reads back in groups of four; it is cleared when a purge request
     * goes out and after the groups are applied.
     */
    private Vector purgeList = new Vector();
    private boolean pollDisabled = true;
    private int pollCounter;
    /**
     * Revision of the last accepted 105 frame; it is sent with each poll request, and frames whose
     * revision lies in 0..pollCursor are dropped as already seen.
     */
    private short pollCursor;
    private boolean batchPaused = true;
    private int batchCounter;
    /**
     * Position in the buddy group where the next batch of up to ten ids starts; resetBatch leaves
     * it alone, only resetAll sets it back to 0.
     */
    private int batchOffset;
    private boolean flushPending;
    /**
     * Starts true; startSync and requestRefresh clear it, and the ack block in tick sets it again
     * after sending once.
     */
    private boolean ackDisabled = true;
    private int flushCounter;
    private int ackCounter;
    private boolean statusPollDisabled = true;
    private int statusCounter;
    /**
     * Sent with each status poll and then incremented, so as a byte it wraps from 127 to -128.
     */
    private byte statusIndex;
    private boolean readPollDisabled = true;
    private int readPollCounter;
    /**
     * Cursor of the last accepted 114 code 1 frame, sent with each read poll; frames with a cursor
     * in 0..readCursor are ignored.
     */
    private short readCursor;
    private boolean syncDisabled = true;
    private int syncCounter;

    //重新加载列表
    protected final void reloadEntries()
    {
        ChatSession entry;
        // The list is rebuilt from scratch, so any banner entry added elsewhere since the last
        // reload is dropped.
        bannerItems.removeAllElements();
        // Without an app config only the system entry ends up in the list; otherwise each
        // configured chat keeps its position j as its index.
        if (PollTask2.appConfig != null) {
            int i = AppConfig.getCount(9);
            for (int j = 0; j < i; j++) {
                entry = new ChatSession(
                        AppConfig.getChatId(j), 
                        AppConfig.getTitle(9, j), 
                        AppConfig.getChatIcon(j), 
                        j);
                bannerItems.addElement(entry);
            }
        }
        bannerItems.addElement(systemMessage);
        refreshViews();
    }

    //应用过滤器
    protected final void applyFilter(byte[] filter)
    {
        Vector messages = PollTask2.buddyList.getBuddyGroup();
        visibleMessages.removeAllElements();
        CacheRecord record;
        // A null or empty filter becomes {0}, so only records of kind 0 keep their kind.
        if (filter == null || filter.length == 0) {
            filter = new byte[1];
            filter[0] = 0;
        }
        for (int i = 0; i < messages.size(); i++)
        {
            record = (CacheRecord)messages.elementAt(i);
            boolean allowed = false;
            for (int j = 0; j < filter.length; j++)
            {
                byte filterByte = filter[j];
                CacheRecord copy = record;
                if (filterByte == record.kind) {
                    allowed = true;
                    break;
                }
            }
            // A record whose kind is not in the filter is moved to kind 0, taking its counts with
            // it. Example: filter {2,5} and a kind 3 record at level 10 gives quickDialFlags[3]--,
            // quickDialFlags[0]++, slotValues[3]--, slotValues[0]++, then kind 0. The level rule
            // matches updateCounters.
            if (!allowed) {
                int[] counts = PollTask2.buddyList.getQuickDialFlags();
                CacheRecord copy = record;
                counts[record.kind]--;
                PollTask2.buddyList.getQuickDialFlags()[0]++;
                if (record.getLevel() == 30 || record.getLevel() == 10) {
                    PollTask2.serverProtocol.slotValues[record.kind]--;
                    PollTask2.serverProtocol.slotValues[0]++;
                }
                int zero = 0;
                CacheRecord copy2 = record;
                record.kind = (byte)zero;
            }
            // Every record, allowed or not, goes into the visible list; the filter only changes
            // kinds and counts, it does not hide records.
            ItemList.addSorted(visibleMessages, record, messageComparator);
        }
        refreshViews();
    }

    //重新构建过滤后的列表
    protected final void rebuildFiltered()
    {
        // Sorting the full buddy group anew means records whose fields changed since the last sort
        // take their new place, which is why onPacket calls this after bulk updates.
        Vector messages = PollTask2.buddyList.getBuddyGroup();
        visibleMessages.removeAllElements();
        for (int i = 0; i < messages.size(); i++)
        {
            CacheRecord record = (CacheRecord)messages.elementAt(i);
            ItemList.addSorted(visibleMessages, record, messageComparator);
        }
        refreshViews();
    }

    //添加消息
    protected final void addMessage(long id)
    {
        // Probe used only to look the id up by ItemList equality; it is replaced below when a
        // cached record exists.
        CacheRecord msg = new CacheRecord(id, (short)10, (short)1);
        int idx;
        if ((idx = ItemList.indexOf(PollTask2.buddyList.getBuddyGroup(), msg)) >= 0) {
            return;   //消息已存在
        }
        //消息在缓存列表中存在
        CacheRecord cached;
        // A cached record in state 10 stays in the cache and a fresh record at level 10 is added
        // in its place; any other cached record is itself promoted (level 10, state 1) and taken
        // out of the cache list.
        if ((cached = (CacheRecord)ItemList.find(cachedMessages, msg)) != null)
        {
            if (((ChatEntry)cached).state == 10)
            {
                CacheRecord record = new CacheRecord(((ChatEntry)cached).id, (short)1);
                record.setLevel((short)10);
                msg = record;
            }
            else
            {
                msg = cached;
                cached.setLevel((short)10);
                msg.setState((short)1);  
                cachedMessages.removeElement(cached);
            }
        }
        //从未发送消息列表中移除该消息
        ItemList.removeIfPresent(PollTask2.buddyList.getBlackList(), msg); 
        // Adds msg to the buddy group and counts it; this comes after the black-list removal so
        // the record sits in only one of the two lists.
        updateCounters(msg);
        //存储该消息
        PollTask2.buddyList.addBuddyMapping(msg.getName(), msg.getId());
        //收件箱中存在同id的项时将其移除
        CacheRecord inboxRecord;
        // An id that fails isValidUin skips the recent-group lookup.
        if (!PollTask2.isValidUin(id)) {
            inboxRecord = null;
        } else {
            inboxRecord = (CacheRecord) ItemList.find(PollTask2.buddyList.getRecentGroup(), new CacheRecord(id));
        }
        if (inboxRecord != null) {
            PollTask2.buddyList.getRecentGroup().removeElement(inboxRecord);
        }
        //草稿消息列表存在该消息时将其移除
        CacheRecord draft = findCached(id);
        if (draft != null) {
            PollTask2.buddyList.getTempGroup().removeElement(draft);
        } 
        markDelivered((ChatEntry) msg);
        // A new buddy's nickname, status and details are asked for, as the list login fetched
        // them for the others.
        subscribeMessage(msg);
    }

    /** Keeps the record of someone outside the buddy list (a stranger) in the cache list. */
    protected final void addMessage(CacheRecord msg)
    {
        ItemList.addIfAbsent(cachedMessages, msg);
    }

    //消息注册
    protected final void subscribeMessage(CacheRecord msg)
    {
        // Five requests go out for the one id, each with this handler as the listener, so their
        // replies come back through onPacket. The id and index pair is sent in the same form as
        // one element of the batch in tick.
        PollTask2.protocol.sendLongShort(msg.getId(), (short)2, this);
        ProtocolSession protocol = PollTask2.protocol;
        long ids[] = new long[1];
        CacheRecord msg2 = msg;
        ids[0] = msg.getId();
        long indexes[] = new long[1];
        CacheRecord msg3 = msg2;
        indexes[0] = msg2.index;
        protocol.sendLongPairs(ids, indexes, this);
        PollTask2.protocol.sendByteShortLong((byte)2, (short)0, msg.getId(), this);
        ids = new long[1];
        ids[0] = msg3.getId();
        PollTask2.protocol.sendLongsTyped(ids, this);
        ids = new long[1];
        ids[0] =  msg3.getId();
        PollTask2.protocol.sendLongs(ids, this);
    }

    //移除消息
    public final void removeMessage(CacheRecord msg)
    {
        boolean removed;
        // Nothing happens unless the record was in the buddy group, so a repeated removal does not
        // decrement the counters twice.
        if (removed = ItemList.takeIfPresent(PollTask2.buddyList.getBuddyGroup(), msg, null)) {  
            CacheRecord copy = msg;
            ItemList.takeIfPresent(visibleMessages, msg, messageComparator);
            refreshViews();
            ServerProtocol serverProto = PollTask2.serverProtocol;
            int kind;
            CacheRecord copy2 = msg;
            if (copy2 != null) {
                CacheRecord copy3 = msg;
                // Kinds outside 0..15 leave both counter arrays alone, as updateCounters does;
                // slotValues only moves for level 30 or 10, mirroring the increment done on add.
                if ((kind = msg.kind) < 0 || kind >= 16) {
                    return;
                }
                if (copy2.getLevel() == 30 || copy2.getLevel() == 10) {
                    serverProto.slotValues[kind]--;
                }
                PollTask2.buddyList.getQuickDialFlags()[kind]--;
            }
        }
    }

    //从所有消息列表中移除
    public final CacheRecord removeFromAll(CacheRecord recordToRemove)
    {
        // Removes the record from the recent, cache, black, sms and temp lists, redrawing after
        // each hit in the first four; the buddy group is left alone, since removeMessage handles
        // it. The method always returns null.
        if (ItemList.removeIfPresent(PollTask2.buddyList.getRecentGroup(), recordToRemove)) {
            refreshViews();
        } 
        if (ItemList.removeIfPresent(cachedMessages, recordToRemove)) {
            refreshViews();
        }
        if (ItemList.removeIfPresent(PollTask2.buddyList.getBlackList(), recordToRemove)) {
            refreshViews();
        }
        if (ItemList.removeIfPresent(PollTask2.buddyList.getSmsGroup(), recordToRemove)) {
            refreshViews();
        }
        ItemList.removeIfPresent(PollTask2.buddyList.getTempGroup(), recordToRemove);
        return null;
    }

    //将消息添加到可见列表
    private boolean addToFiltered(CacheRecord msg)
    {
        // The view is redrawn only when addSorted reports that it inserted the record.
        if (ItemList.addSorted(visibleMessages, msg, messageComparator)) {
            refreshViews();
            return true;
        } else {
            return false;
        }
    }

    //获取消息可见列表
    public final Vector getVisibleMessages()
    {
        // When the sorted list is empty, callers get the live buddy group vector itself, in its
        // own unsorted order.
        if (visibleMessages != null && visibleMessages.size() != 0) {
            return visibleMessages;
        }
        else {
            return PollTask2.buddyList.getBuddyGroup();
        }
    }

    //获取消息比较器
    protected static EntryComparator getComparator()
    {
        return messageComparator;
    }

    //返回数组中最大值的下标，数组为空时返回-1
    public static int indexOfMaxValue(long values[])
    {
        // Ties keep the first index: {3, 7, 7} gives 1. Null or empty input gives -1.
        if (values != null && values.length > 0)
        {
            long max = values[0];
            int maxIndex = 0;
            for (int j = 0; j < values.length; j++)
            {
                if (values[j] > max)
                {
                    max = values[j];
                    maxIndex = j;
                }
            }
            return maxIndex;
        } else
        {
            return -1;
        }
    }

    //收件箱中存在该项时将其状态设为20
    public static void markDelivered(ChatEntry item)
    {
        // Has an effect only when the item is in the recent group; otherwise the view is not
        // redrawn.
        if (ItemList.setStatusIfPresent(PollTask2.buddyList.getRecentGroup(), item, 20)) {
            refreshViews();
        }
    }

    //未发送列表中存在该消息时将其状态设为10
    public static boolean markFailed(CacheRecord msg)
    {
        // Only a record found in the black list is re-marked; the level and state changes are then
        // made on the msg passed in.
        if (ItemList.setStatusIfPresent(PollTask2.buddyList.getBlackList(), msg, 10))
        {
            msg.setLevel((short)20);
            msg.setState((short)4);
            refreshViews();
            return true;
        } else
        {
            return false;
        }
    }

    //消息加入消息列表时更新计数器
    public static boolean updateCounters(CacheRecord msg)
    {
        // Counters grow only when the record is newly added, so adding a duplicate changes nothing
        // and returns false. Example: a new kind 4 record at level 30 gives slotValues[4]++ and
        // quickDialFlags[4]++. A kind outside 0..15 is still added and returns true, but no
        // counter changes.
        if (ItemList.addIfAbsent(PollTask2.buddyList.getBuddyGroup(), msg))
        {
            ServerProtocol serverProto = PollTask2.serverProtocol;
            int kind;
            CacheRecord copy = msg;
            if (copy != null) {
                CacheRecord copy2 = msg;
                if ((kind = msg.kind) < 0 || kind >= 16) {
                    return true;
                }
                if (copy.getLevel() == 30 || copy.getLevel() == 10) {
                    serverProto.slotValues[kind]++;
                }
                PollTask2.buddyList.getQuickDialFlags()[kind]++;
            }
            return true;
        } else
        {
            return false;
        }
    }

    //标记内容读状态
    public final boolean markRead(CacheRecord msg)
    {
        // Acts only on the cache list. The record gets level 10, and its state becomes 2 unless it
        // is 10, which is the state addMessage(long) treats specially.
        if (ItemList.setStatusIfPresent(cachedMessages, msg, 20))
        {
            msg.setLevel((short)10);
            if (((ChatEntry)msg).state != 10) {
                msg.setState((short)2);
            }
            refreshViews();
            return true;
        } else
        {
            return false;
        }
    }

    //已删除列表中存在该项时将其状态设为20
    public static void markDeleted(ChatEntry msg)
    {
        if (ItemList.setStatusIfPresent(PollTask2.buddyList.getSmsGroup(), msg, 20)) {
            refreshViews();
        }
    }

    //草稿列表中存在该项时将其状态设为10
    public static void markDraft(ChatEntry entry)
    {
        ItemList.setStatusIfPresent(PollTask2.buddyList.getTempGroup(), entry, 10);
    }

    //查找草稿列表中的消息
    public static CacheRecord findCached(long id)
    {
        // Probe built with level 10 and looked up in the temp group; invalid ids return null
        // without searching.
        if (!PollTask2.isValidUin(id)) {
            return null;
        } else {
            return (CacheRecord)ItemList.find(PollTask2.buddyList.getTempGroup(), new CacheRecord(id, (short)10));
        }
    }

    //查找未发送列表中是否存在该消息
    public static boolean hasMessage(long id)
    {
        if (!PollTask2.isValidUin(id)) {
            return false;
        }
        // Looks only in the black list; invalid ids give false.
        if (null != ItemList.find(PollTask2.buddyList.getBlackList(), new CacheRecord(id))) {
            return true;
        } else
        {
            return false;
        }
    }

    //查找列表项(聊天列表)
    public final ChatSession findBannerItem(long id)
    {
        ChatSession entry = null;
        // Linear scan that returns the first entry whose id matches, or null when none does.
        for (int i = 0; i < bannerItems.size(); i++) {
            if (((ChatSession)bannerItems.elementAt(i)).getId() == id) {
                entry = (ChatSession)bannerItems.elementAt(i);
                break;
            }
        }
        return entry;
    }

    //查找消息列表中的消息项
    public static CacheRecord findFiltered(long id)
    {
        if (!PollTask2.isValidUin(id)) {
            return null;
        }
        else {
            // Searches the buddy group, not visibleMessages, with findEqual and no comparator.
            return (CacheRecord)ItemList.findEqual(PollTask2.buddyList.getBuddyGroup(), new CacheRecord(id), null);
        }
    }

    //查找该消息
    public final CacheRecord findMessage(long id)
    {
        if (!PollTask2.isValidUin(id)) {
            return null;
        }
        CacheRecord item = new CacheRecord(id);
        CacheRecord msg;
        // Buddy group first, then the cache list, so an id present in both resolves to the buddy
        // record.
        if ((msg = (CacheRecord)ItemList.findEqual(PollTask2.buddyList.getBuddyGroup(), item, null)) != null) {
            return msg;
        } else {
            return (CacheRecord)ItemList.find(cachedMessages, item);
        }
    }

    //重置消息列表和缓存列表中各项的状态
    public final void resetAllStatus()
    {
        // Every buddy and cached record gets level 20 and a cleared pendingFlag; the counter
        // arrays are not touched here.
        for (Enumeration messages = PollTask2.buddyList.getBuddyGroup().elements(); messages.hasMoreElements();)
        {
            CacheRecord msg = (CacheRecord)messages.nextElement();
            msg.setLevel((short)20);
            int zero = 0;
            CacheRecord msg2 = msg;
            msg.pendingFlag = (byte)zero;
        }

        for (Enumeration cached = cachedMessages.elements(); cached.hasMoreElements();)
        {
            CacheRecord msg = (CacheRecord)cached.nextElement();
            msg.setLevel((short)20);
            int zero = 0;
            CacheRecord msg2 = msg;
            msg.pendingFlag = (byte)zero;
        }

        refreshViews();
    }

    //将清理计数器置满，下次tick时发出清理请求
    public final void resetRetryCounter()
    {
        // Makes the next tick with the purge countdown open send a request at once when the
        // interval is already in range. Example: with an interval of 50, the counter becomes 50,
        // tick resets the interval to 180, and no request goes out yet.
        purgeCounter = purgeIntervalSeconds;
    }

    //创建/查找该消息(删除消息列表)
    public static CacheRecord createOrFind(long id, String text)
    {
        CacheRecord msg = null;
        // A positive id gives type 100, zero or negative gives 101, and the probe is built before
        // the lookup so equality can use it.
        if (id > 0L) {
            msg = new CacheRecord(id, "", text, (short)9, 100);
        } else {
            msg = new CacheRecord(id, "", text, (short)9, 101);
        }
        CacheRecord deleted;
        if ((deleted = (CacheRecord)ItemList.find(PollTask2.buddyList.getSmsGroup(), msg)) != null) {
            return deleted;
        } if (text == null || text.length() == 0 || text.trim().length() == 0) {
            return null;
        } else {
            ItemList.addIfAbsent(PollTask2.buddyList.getSmsGroup(), msg);
            return msg;
        }
    }

    //更新消息文本
    protected final boolean updateTexts(long ids[], long values[], String names[])
    {
        // Arrays of different lengths are refused with no change made; null arrays throw when
        // their length is read.
        if (ids.length != values.length) {
            return false;
        }
        if (ids.length != names.length) {
            return false;
        }
        for (int i = 0; i < ids.length; i++)
        {
            CacheRecord msg;
            if ((msg = findMessage(ids[i])) != null)
            {
                msg.setPath(names[i]);
                // The cast keeps only the low 32 bits of the value.
                int in1 = (int)values[i];
                msg.index = in1;
            }
        }
        return true;
    }

    //获取or创建该消息项
    protected final CacheRecord getOrCreate(long id, String label, short stamp)
    {
        // An existing record, from the buddy group or the cache, always gets the new label.
        CacheRecord msg = findMessage(id);
        if (msg != null)
        {
            // A negative stamp leaves the category of an existing record unchanged (the
            // constructor sets it on a new one). A new record is returned without being added to
            // any list.
            if (stamp >= 0) { 
                msg.category = stamp;
            }
            CacheRecord msg2 = msg;
            msg.label = label;
        } else
        {
            msg = new CacheRecord(id, stamp, label);
        }
        return msg;
    }

    //应用字段值
    protected final void applyFields(long ids[], short values[], short state[], long timestamps[])
    {
        // state and timestamps are optional, but when given they must be at least as long as ids.
        // Unlike changeStatus, levels set here do not adjust slotValues or move records within
        // visibleMessages.
        if (ids == null || values == null) {
            return;
        }
        if (ids.length != values.length || ids.length == 0) {
            return;
        }
        for (int i = 0; i < ids.length; i++)
        {
            CacheRecord msg;
            if ((msg = findFiltered(ids[i])) != null)
            {
                if (msg.getLevel() != values[i]) {
                    msg.setLevel(values[i]);
                }
                if (state != null)
                {
                    short state_i = state[i];
                    CacheRecord msg2 = msg;
                    msg.flags = state_i;
                }
                if (timestamps != null)
                {
                    long timestamps_i = timestamps[i];
                    CacheRecord msg2 = msg;
                    msg.size = timestamps_i;
                }
            }
        }
    }

    //更改状态
    public final CacheRecord changeStatus(long id, short status)
    {
        CacheRecord msg;
        msg = findFiltered(id);
        // Returns null when the id is not in the buddy group or the level would not change.
        if (msg == null || msg.getLevel() == status) {
            return null;
        }
        // The record is taken out of the sorted list before its level changes and is re-inserted
        // by addToFiltered below, so it lands at its new sorted position.
        ItemList.takeIfPresent(visibleMessages, msg, messageComparator);
        ServerProtocol serverProto = PollTask2.serverProtocol;
        short prev = msg.getLevel();
        msg.setLevel(status);
        int kind;
        CacheRecord copy = msg;
        if (copy != null && copy.getLevel() != prev)
        {
            CacheRecord msg2 = msg;
            if ((kind = msg.kind) >= 0 && kind < 16)
            {
                // Only crossings of the 30/10 boundary move slotValues. Example: 20 to 30 adds
                // one, 10 to 30 changes nothing, and 30 to 20 takes one away.
                if (prev != 30 && prev != 10 && (copy.getLevel() == 30 || msg.getLevel() == 10)) {
                    serverProto.slotValues[kind]++;
                }
                if ((prev == 30 || prev == 10) && copy.getLevel() != 30 && copy.getLevel() != 10) {
                    serverProto.slotValues[kind]--;
                }
            }
        }
        msg.setLevel(status);
        if (visibleMessages != null) {
            addToFiltered(msg);
        }
        return msg;
    }

    //批量更新消息项的自定义名称
    public final boolean updateNames(long ids[], String names[])
    {
        if (ids == null || names == null) {
            return false;
        }
        if (ids.length != names.length || ids.length == 0) {
            return false;
        }
        CacheRecord msg;
        for (int i = 0; i < ids.length; i++)
        {
            // The name goes to the buddy record and to an existing sms entry; with "" as text,
            // createOrFind never makes a new sms entry here.
            if ((msg = findFiltered(ids[i])) != null) {
                msg.customName = names[i];
            }
            if ((msg = createOrFind(ids[i], "")) != null) {
                msg.customName = names[i];
            }
        }

        return true;
    }

    //清空所有消息列表
    public final void clearAll()
    {
        // Only this handler's three lists and systemMessage are reset; the buddyList groups, the
        // counters and the timers keep their state.
        cachedMessages.removeAllElements();
        visibleMessages.removeAllElements();
        bannerItems.removeAllElements();
        systemMessage = new ChatSession(10000L, "\u7cfb\u7edf\u6d88\u606f");
    }

    //定时调用的轮询处理
    public final void tick()
    {
        // Flags an invalid buddy list; the sync block reads this to decide whether to ask for the
        // profile.
        int i = 0;
        if (!PollTask2.buddyList.isBuddyListValid()) {
            i = 1;
        }

        if (!paused)
        {
            // Each block checks its counter before incrementing it. With a threshold of 10 and a
            // counter starting at 0, the first request goes out on the 11th call, and then every
            // 10 calls.
            if (!pollDisabled)
            {
                if (pollCounter >= 10)
                {
                    pollCounter = 0;
                    MessageSyncHandler self = this;
                    PollTask2.protocol.sendShortDeferred(pollCursor, this);  
                }
                pollCounter++;
            }
            if (!statusPollDisabled)
            {
                if (statusCounter >= 10)
                {
                    statusCounter = 0;
                    MessageSyncHandler self = this;
                    PollTask2.protocol.sendByteCommand(statusIndex, this);
                    statusIndex++;
                }
                statusCounter++;
            }
            if (!readPollDisabled)
            {
                if (readPollCounter >= 10)
                {
                    readPollCounter = 0;
                    MessageSyncHandler self = this;
                    PollTask2.protocol.sendByteShortLong((byte)1, readCursor, 0L, this);
                }
                readPollCounter++;
            }
            if (!batchPaused)
            {
                // Example with 23 buddies: sends at offsets 0, 10 and 20 carry 10, 10 and 3 ids.
                // At offset 23 the size is no longer above the offset, so the batch stops and the
                // buddy list is marked updated.
                if (batchCounter >= 20)         //每次最多发送10条消息的索引
                {
                    batchCounter = 0;
                    MessageSyncHandler self = this;
                    Vector messages;
                    if ((messages = PollTask2.buddyList.getBuddyGroup()) != null && messages.size() > batchOffset)
                    {
                        int count;
                        if ((count = messages.size() - batchOffset) >= 10) {
                            count = 10;
                        }
                        long ids[] = new long[count];
                        long indexes[] = new long[count];
                        int k = 0;
                        do
                        {
                            if (k >= ids.length) {
                                break;
                            }
                            CacheRecord msg = (CacheRecord)messages.elementAt(k + batchOffset);
                            ids[k] = msg.getId();
                            CacheRecord msg2 = msg;
                            indexes[k] = msg.index;
                            k++;
                        } while (true);
                        batchOffset += ids.length;
                        PollTask2.protocol.sendLongPairs(ids, indexes, this);
                    } else
                    {
                        resetBatch();
                        PollTask2.buddyList.markBuddyListUpdated();
                    }
                }
                batchCounter++;
            }
            if (!purgeEnabled)
            {
                // Keeps the interval within 61..999 calls, falling back to 180.
                if (purgeIntervalSeconds <= 60 || purgeIntervalSeconds >= 1000) {
                    purgeIntervalSeconds = 180;
                }
                if (purgeCounter >= purgeIntervalSeconds)
                {
                    // The accumulated purge data is dropped before a new round is requested from
                    // key 0.
                    purgeCounter = 0;
                    purgeList.removeAllElements();
                    MessageSyncHandler self = this;
                    lastPurgeKey = 0L;
                    PollTask2.protocol.sendByteLong((byte)2, 0L, this);
                }
                purgeCounter++;
            }
            if (!flushPending)
            {
                // With the counter at 0, the rebuild happens on the 46th call; after that
                // flushPending stays true and the block is skipped.
                if (flushCounter >= 45)
                {
                    flushCounter = 0;
                    flushPending = true;
                    rebuildFiltered();
                }
                flushCounter++;
            }
            if (!ackDisabled)
            {
                // A threshold above 0 means the request goes out on the first call after
                // requestRefresh sets the counter to 1. After sending, the block disables itself,
                // and the increment below leaves the counter at 1 for next time.
                if (ackCounter > 0)
                {
                    ackCounter = 0;
                    MessageSyncHandler self = this;
                    byte types[] = {
                        2, 3
                    };
                    long ids[] = {
                        0L, 0L
                    };
                    PollTask2.protocol.sendBytesLongs(types, ids, this);
                    MessageSyncHandler self2 = self;
                    ackDisabled = true;
                    ackCounter = 0;
                }
                ackCounter++;
            }
            if (!syncDisabled)
            {
                // Runs once: after acting, resetCleanupTimer sets syncDisabled again. The profile
                // request is sent only when the buddy list was invalid, but the store owner is set
                // either way.
                if (syncCounter >= 30)
                {
                    syncCounter = 0;
                    if (i != 0) {
                        PollTask2.protocol.sendByteLong((byte)1, PollTask2.getProfileUin(), this);
                    }
                    PollTask2.buddyList.setMessageStoreOwner(PollTask2.getProfileUin());
                    refreshViews();
                    resetCleanupTimer();
                }
                syncCounter++;
            }
        }
    }

    public final void pauseSync()
    {
        paused = true;
    }

    public final void resumeSync()
    {
        paused = false;
    }

    //启用各轮询计数器
    public final void startSync()
    {
        // The heartbeat poll is stopped here and turned on only through enableHeartbeat; the ack
        // counter is not reset, so it may fire on the first tick.
        resetHeartbeat();
        statusPollDisabled = false;
        batchPaused = false;
        readPollDisabled = false;
        refreshViews();
        purgeEnabled = false;
        syncDisabled = false;
        ackDisabled = false;
        PollTask2.buddyList.refreshRecentGroup();
    }

    private void resetReceiveTimer()
    {
        readPollDisabled = true;
        readPollCounter = 0;
    }

    private void resetSendTimer()
    {
        statusPollDisabled = true;
        statusCounter = 0;
    }

    public final void enableHeartbeat()
    {
        pollDisabled = false;
    }

    private void resetHeartbeat()
    {
        pollDisabled = true;
        pollCounter = 0;
    }

    private void resetBatch()
    {
        batchPaused = true;
        batchCounter = 0;
    }

    public final void requestRefresh()
    {
        // With the counter at 1, the ack block in tick sends on its next run.
        ackCounter = 1;
        ackDisabled = false;
    }

    private void resetCleanupTimer()
    {
        syncDisabled = true;
        syncCounter = 0;
    }

    public final void resetAll()
    {
        // Cursors and batch position go back to 0, so replies that come after a reset are all
        // accepted again. paused and every countdown are shut except ack and flush, which keep
        // their state.
        batchOffset = 0;
        pollCursor = 0;
        statusIndex = 0;
        lastPurgeKey = 0L;
        readCursor = 0;
        paused = true;
        resetBatch();
        purgeEnabled = true;
        purgeCounter = 0;
        resetSendTimer();
        resetHeartbeat();
        resetReceiveTimer();
        resetCleanupTimer();
    }

    public final Vector getBannerItems()
    {
        return bannerItems;
    }

    public final Vector getCachedMessages()
    {
        return cachedMessages;
    }

    public final void onPacket(PacketFrame frame)
    {
        // Type 1 frames are error reports: they are logged and nothing else is done, whatever
        // their sequence.
        if (frame.type == 1)
        {
            ErrorReport.logCommandError(frame.sequence, frame.label);
            return;
        }
        // The casts below assume that type 0 frames of each sequence carry the matching event
        // class.
        switch (frame.sequence)
        {
        default:
            return;

        case 90: // 'Z'
            if (frame.type == 0)
            {
                ItemUpdateEvent event;
                switch ((event = (ItemUpdateEvent)frame).code)
                {
                case 1:
                default:
                    return;

                case 2:
                    updateTexts(event.entryIds, event.entryValues, event.names);
                    return;
                }
            } else
            {
                return;
            }

        case 113:
            if (frame.type == 0)
            {
                ArrayRecord record1 = (ArrayRecord)frame;
                purgeList.addElement(record1.offsets);
                purgeList.addElement(record1.shorts2);
                purgeList.addElement(record1.shorts3);
                purgeList.addElement(record1.ids);
                // With tag 0, the arrays are only stored and a follow-up request is sent with the
                // largest offset in this frame. A nonzero tag applies everything collected so far.
                if (record1.tag != 0) {
                    int i1;
                    // Every cache, black and buddy record is first put to level 20, so records
                    // that the collected data does not name stay at 20.
                    for (i1 = 0; i1 < cachedMessages.size(); i1++) {
                        ((CacheRecord)cachedMessages.elementAt(i1)).setLevel((short)20);
                    }
                    Vector vector;
                    for (vector = PollTask2.buddyList.getBlackList(), i1 = 0; i1 < vector.size(); i1++) {
                        ((CacheRecord)vector.elementAt(i1)).setLevel((short)20);
                    }
                    for (vector = PollTask2.buddyList.getBuddyGroup(), i1 = 0; i1 < vector.size(); i1++) {
                        ((CacheRecord)vector.elementAt(i1)).setLevel((short)20);
                    }
                    for (i1 = 0; i1 < purgeList.size(); i1++) {
                        // i1 moves three times inside the call and once more in the loop header,
                        // so it steps by four. Java evaluates the arguments left to right, which
                        // keeps the casts lined up with the storage order.
                        applyFields((long[])purgeList.elementAt(i1++), (short[])purgeList.elementAt(i1++), (short[])purgeList.elementAt(i1++), (long[])purgeList.elementAt(i1));
                    }

                    purgeList.removeAllElements();
                    rebuildFiltered();
                } else {
                    PollTask2.protocol.sendByteLong((byte)2, record1.offsets[indexOfMaxValue(record1.offsets)], this);
                }
            }
            return;

        case 114:
            if (frame.type == 0)
            {
                ReadStateEvent event1;
                if ((event1 = (ReadStateEvent)frame).code == 1)
                {
                    // A non-negative cursor at or below readCursor is stale and dropped; a
                    // negative cursor is always accepted.
                    if (event1.cursor >= 0 && event1.cursor <= readCursor) {
                        return;
                    }
                    readCursor = event1.cursor;
                    long ids[] = event1.ids;
                    byte payloads[][] = event1.payloads;
                    int j1 = 0;
                    // The condition is checked on each pass, so null or mismatched id and payload
                    // arrays skip the whole update.
                    for (byte payloads1[][] = payloads; ids != null && payloads1 != null && ids.length == payloads1.length && ids.length != 0;)
                    {
                        if (j1 >= ids.length) {
                            break;
                        }
                        CacheRecord msg = findFiltered(ids[j1]);
                        if (msg != null) {
                            msg.setPayload(payloads1[j1]);
                        }
                        j1++;
                    }

                    // A negative cursor ends reading: the buddy list is marked dirty and the read
                    // poll is shut off.
                    if (event1.cursor < 0)
                    {
                        PollTask2.buddyList.markBuddyDirty();
                        resetReceiveTimer();
                        return;
                    }
                } else
                if (event1.code == 2)
                {
                    event1 = (ReadStateEvent)frame;
                    CacheRecord msg1;
                    // Code 2 carries a single payload and also finds records in the cache list.
                    if ((msg1 = findMessage(event1.id)) != null) {
                        msg1.setPayload(event1.payload);
                    }
                }
            }
            return;

        case 111:
            return;

        case 105:
            if (frame.type == 0)
            {
                MessageUpdateEvent event2;
                // Same stale-frame rule as 114, applied to pollCursor.
                if ((event2 = (MessageUpdateEvent)frame).revision >= 0 && event2.revision <= pollCursor) {
                    return;
                }
                pollCursor = event2.revision;
                short count = event2.count;
                long ids[] = event2.ids;
                long sizes[] = event2.sizes;
                String names[] = event2.names;
                short kinds[] = event2.kinds;
                // All four arrays must be non-null and exactly count long; otherwise no record
                // changes, but the cursor still advances.
                if (count != 0 && ids != null && sizes != null && names != null && kinds != null && count == ids.length && count == sizes.length && count == names.length && count == kinds.length) {
                    for (int k1 = 0; k1 < count; k1++) {
                        // An entry for the profile's own id also updates the stored profile
                        // nickname.
                        if (ids[k1] == PollTask2.buddyList.getProfileUin()) {
                            PollTask2.buddyList.setProfileNick(names[k1]);
                        }
                        CacheRecord msg = findFiltered(ids[k1]);
                        if (msg != null)
                        {
                            msg.category = kinds[k1];
                            msg.label = names[k1];
                            msg.size = sizes[k1];
                        }
                        // Only an existing sms entry is updated, since createOrFind with "" does
                        // not create one.
                        if ((msg = createOrFind(ids[k1], "")) != null)
                        {
                            msg.category = kinds[k1];
                            msg.label = names[k1];
                            msg.size = sizes[k1];
                        }
                    }

                    rebuildFiltered();
                }
                // A negative revision starts the sync countdowns even when the arrays were
                // rejected.
                if (pollCursor < 0) {
                    startSync();   //pollCursor为负时开启轮询
                }
            }
            return;

        case 107: // 'k'
            if (frame.type == 0)
            {
                SessionEvent event3;
                switch ((event3 = (SessionEvent)frame).code)
                {
                default:
                    return;

                case 0:
                    // The counters and the sorted position follow the level change; flag 1 also
                    // updates the buddy time and stops the status poll.
                    changeStatus(event3.id, event3.level);  
                    if (event3.flag == 1)
                    {
                        PollTask2.buddyList.updateBuddyTime();
                        resetSendTimer();
                    }
                    return;
                }
            }
            return;

        case 106: // 'j'
            if (frame.type == 0)
            {
                SelectionEvent event4;
                switch ((event4 = (SelectionEvent)frame).code)
                {
                default:
                    return;

                case 1: // '\001'
                    return;

                case 3: // '\003'
                    // For an id that is unknown here, the record returned is discarded.
                    getOrCreate(event4.id, event4.name, event4.level);
                    return;
                }
            }
            return;

        case 131: // '\203'
            if (frame.type == 0)
            {
                RecordData data;
                data = (RecordData)frame;
                // The loop runs over timestamps, so ids must be at least as long.
                for (int k = 0; k < data.timestamps.length; k++)
                {
                    CacheRecord msg4;
                    if ((msg4 = findMessage(data.ids[k])) != null) {
                        msg4.duration = data.timestamps[k];
                    }
                }
                rebuildFiltered();
            }
            return;

        case 132: // '\204'
            if (frame.type == 0)
            {
                DataEvent data1;
                data1 = (DataEvent)frame;
                // The loop runs over ids, so data must be at least as long; the flags are copied
                // byte for byte.
                for (int l = 0; l < data1.ids.length; l++)
                {
                    CacheRecord msg5;
                    if ((msg5 = findMessage(data1.ids[l])) != null)
                    {
                        msg5.pendingFlag = data1.data[l];
                    }
                }

                rebuildFiltered();
            }
            return;
        }
    }

    /** Redraws the current view after one of the contact lists changed. */
    static void refreshViews()
    {
        // Does nothing while no views are set.
        if (PollTask2.views != null) {
            PollTask2.views.refresh();
        }
    }
}
