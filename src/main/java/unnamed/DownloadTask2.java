/*
 * Keeps the buddy list's pending list of RecentItem entries in step with the server through
 * PollTask2.protocol, and handles the replies in onPacket. refreshPending asks for details of the
 * first unmarked entry. Each command-4 reply that matches no open session applies those details
 * and asks for the next entry; when none is left, saveState sends the collected states and keys.
 * start opens a block session on one entry: its reply sets the entry's sub-id list, checkPieces
 * then requests missing ids until command-12 replies fill blockRecords, and a command-11 reply
 * hands the sorted records to connectionListener and ends the session. tick is the timer behind
 * the three polling loops, and the active, idle and paused flags switch each loop off while true.
 */
package unnamed;

import java.util.Vector;

/**
 * Holds at most one block session (currentTorrent with blockRecords) and one pending open
 * (pendingTorrent) at a time. onPacket tells replies apart by comparing their ids with these.
 */
public final class DownloadTask2 implements EventListener {
    /**
     * Number of 14-id chunks sent for the last command-4 reply of a block session; e.g. 30 large
     * records give 3.
     */
    private int pendingCount = 0;
    /**
     * While false, tick re-runs refreshPending every 10 ticks; refreshPending sets it back to true
     * once no unmarked entry remains.
     */
    public boolean active = true;
    /**
     * Counts ticks toward the next refreshPending retry; a command-4 reply resets it to 0, so a
     * retry comes at the earliest 10 ticks after the last reply.
     */
    int retryTicks = 0;
    /**
     * A fresh copy holding only the id until its command-4 reply fills the key, name and sub-ids;
     * null when no block session is open.
     */
    RecentItem currentTorrent = null;
    /**
     * LongKey entries, one per block id of currentTorrent that has info so far; created empty by
     * start and set to null with currentTorrent by finishBlocks.
     */
    Vector blockRecords = null;
    /**
     * Countdown to the next checkPieces while idle is false; 0 makes the next tick run it at once.
     */
    private int pieceTicks = 0;
    /**
     * While false, tick calls checkPieces every 10 ticks; command-4 handling clears it and
     * checkPieces sets it again once every block id has a record.
     */
    public boolean idle = true;
    /**
     * Countdown to the next fetchFirstBlock while paused is false, reloaded with 5.
     */
    int fetchTicks = 0;
    /**
     * While false, tick calls fetchFirstBlock every 5 ticks; nothing in this class sets it to
     * false.
     */
    public boolean paused = true;
    /**
     * Entry requested by open; the next command-4 reply that does not belong to the block session
     * fills it and clears it.
     */
    private RecentItem pendingTorrent = null;
    /** The group whose quit (109 sub 8) awaits its reply. */
    private long quitId;

    DownloadTask2() {
    }

    /**
     * Walks the pending list one request at a time: each call sends a request for one entry, and
     * the command-4 reply for it calls this again after applyUpdate has marked that entry.
     */
    protected final void refreshPending() {
        Vector vector = PollTask2.buddyList.getPendingList();

        // Find first unmarked torrent
        ChatEntry candidate = null;
        // Takes the first entry in list order that BuddyListManager.isMarked rejects; later
        // unmarked entries wait for later calls.
        for (int i = 0; i < vector.size(); i++) {
            if (!(BuddyListManager.isMarked((RecentItem) vector.elementAt(i)))) {
                candidate = (RecentItem) vector.elementAt(i);
                break;
            }
        }

        // All done — persist state
        if (candidate == null) {
            // With nothing left to request, the states and keys of the whole list are saved and
            // sent.
            saveState();
            DownloadTask2 self = this;
            // Ends the retry loop in tick until something sets active to false again.
            active = true;
            return;
        }

        // Still have work: request the next torrent
        PollTask2.protocol.sendLongCode(candidate.getId(), this);
    }

    /**
     * Turns the ids from collectRecentIds into a block request: the first id is matched as a key
     * and the rest are the block ids.
     */
    private void fetchFirstBlock() {
        long[] ids;
        // One id names the entry and at least one more must follow, so fewer than two ids, or
        // null, sends nothing.
        if ((ids = PollTask2.chatEventHandler.collectRecentIds()) == null || ids.length < 2) {
            return;
        }

        // Match first element to a known torrent by hash
        ChatEntry torrent;
        // E.g. ids {K, 7, 9}: if an entry's getKey is K, its getId is sent with {7, 9}; an unknown
        // K sends nothing.
        if ((torrent = findTorrentByHash(ids[0])) != null) {
            long[] rest = new long[ids.length - 1];
            System.arraycopy(ids, 1, rest, 0, rest.length);
            requestBlocks(torrent.getId(), rest);
        }
    }

    /**
     * Called from tick and from command-12 handling; needs an open block session and does nothing
     * otherwise.
     */
    private void checkPieces() {
        if (blockRecords == null || currentTorrent == null) {
            return;
        }

        long[] ids = currentTorrent.getSubIds();

        // Compares the count of stored block records with the entry's sub-id count; equal counts
        // mean the session is complete.
        if (blockRecords.size() != ids.length) {
            // Incomplete

            int missing;
            // More records than sub-ids leaves the session as it is, with no request and no
            // completion.
            if ((missing = ids.length - blockRecords.size()) < 0) {
                return;
            }

            // Collect up to min(missing, 20) unfetched block IDs
            long[] batch = new long[Math.min(missing, 20)];
            // Number of batch slots filled so far.
            int count = 0;

            // Takes absent ids in sub-id order, e.g. 50 sub-ids with 10 records gives missing 40
            // and a batch of the first 20 absent ids.
            for (int j = 0; j < ids.length; j++) {
                long id = ids[j];

                if (!(blockRecords.contains(new LongKey(id)))) {
                    batch[count++] = id;

                    if (count == batch.length) {
                        break;
                    }
                }
            }

            // The request goes out only when the batch was filled; if fewer absent ids were found
            // than slots, this pass sends nothing.
            if (count == batch.length) {
                requestBlocks(currentTorrent.getId(), batch);
            }

            return;
        }

        // All blocks received — mark idle and send flag update
        DownloadTask2 self = this;
        // Stops the tick-driven checks for this session.
        idle = true;

        DownloadTask2 self2 = this;
        // Reports completion by the entry's id; the session stays open until the command-11 reply
        // runs finishBlocks.
        if (currentTorrent != null && self2.blockRecords != null) {
            ChatEntry torrent = self2.currentTorrent;
            PollTask2.protocol.sendLongFlag(torrent.getId(), self2);
        }
    }

    /**
     * Requests details for an id not tied to a block session; invalid ids leave pendingTorrent
     * unchanged and send nothing.
     */
    protected final void open(long id) {
        if (PollTask2.isValidUin(id)) {
            pendingTorrent = new RecentItem(id);
            PollTask2.protocol.sendLongCode(id, this);
        }
    }

    /**
     * Sends the entry id with up to 20 block ids; the answers come back as command 12.
     */
    private void requestBlocks(long id, long[] ids) {
        PollTask2.protocol.sendLongAndArray(id, ids, this);
    }

    /**
     * Appends a new entry for a valid id that is not yet in the pending list, so ids there stay
     * unique.
     */
    public final void addTorrent(long id) {
        if (!PollTask2.isValidUin(id)) {
            return;
        }

        if (findTorrentById(id) != null) { // Check torrent id exists to avoid duplicate
            return;
        }

        PollTask2.buddyList.getPendingList().addElement(new RecentItem(id));
    }

    /**
     * Linear scan of the pending list by getId; returns the first match, or null for an invalid id
     * or no match.
     */
    public static RecentItem findTorrentById(long id) {
        if (!(PollTask2.isValidUin(id))) {
            return null;
        }

        Vector vector = PollTask2.buddyList.getPendingList();

        RecentItem item;
        for (int i = 0; i < vector.size(); i++) {
            if ((item = (RecentItem) vector.elementAt(i)).getId() == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Same scan as findTorrentById but compares getKey, the value that fetchFirstBlock and
     * collectHashes use.
     */
    public static RecentItem findTorrentByHash(long id) {
        if (!(PollTask2.isValidUin(id))) {
            return null;
        }

        Vector vector = PollTask2.buddyList.getPendingList();

        RecentItem item;
        for (int i = 0; i < vector.size(); i++) {
            if ((item = (RecentItem) vector.elementAt(i)).getKey() == id) {
                return item;
            }
        }

        return null;
    }

    /**
     * Copies a reply into the pending entry whose id equals startTime: endTime becomes the key,
     * kind the type, title the name, height the sub-ids and duration the timestamp; then markEntry
     * runs. Unknown ids change nothing.
     */
    private void applyUpdate(RecentRecord update) {
        RecentItem item;
        if ((item = findTorrentById(update.startTime)) != null) {
            item.setKey(update.endTime);
            item.setType(update.kind);
            item.setName(update.title);
            item.setSubIds(update.height);
            item.setTimestamp(update.duration);

            PollTask2.buddyList.markEntry(item);
        }
    }

    /**
     * Sets state 0 on every pending entry; collectStates later reads these states.
     */
    protected static void resetPriorityLow() {
        Vector items;

        if ((items = PollTask2.buddyList.getPendingList()) != null) {
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ((RecentItem) items.elementAt(i)).changeState((byte) 0);
                }
            }
        }
    }

    /**
     * Sets state 1 on every pending entry, the opposite of resetPriorityLow.
     */
    protected static void resetPriorityHigh() {
        Vector items;

        if ((items = PollTask2.buddyList.getPendingList()) != null) {
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    ((RecentItem) items.elementAt(i)).changeState((byte) 1);
                }
            }
        }
    }

    /**
     * Saves the ids with their states to the buddy list and sends the count, states and keys; an
     * empty list yields null arrays and nothing happens.
     */
    public final void saveState() {
        byte[] states = collectStates();
        long[] ids = collectHashes();

        if (states != null && ids != null) {
            // Both arrays come from the same list in the same order, so entry i's state pairs with
            // entry i's key.
            if (states.length == ids.length) {
                PollTask2.buddyList.saveUinAndFlags(collectIds(), states);
                PollTask2.protocol.sendShortBytesLongs((short) states.length, states, ids, this);
            }
        }
    }

    /**
     * Keys (getKey) of all pending entries in list order, or null for an empty or missing list.
     */
    public static long[] collectHashes() {
        Vector vector = PollTask2.buddyList.getPendingList();

        if (vector != null && vector.size() > 0) {
            long[] vec = new long[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                vec[i] = ((RecentItem) vector.elementAt(i)).getKey();
            }

            return vec;
        } else {
            return null;
        }
    }

    /**
     * Ids (getId) of all pending entries in list order, or null for an empty or missing list.
     */
    public static long[] collectIds() {
        Vector vector = PollTask2.buddyList.getPendingList();
        if (vector != null && vector.size() > 0) {
            long[] vec = new long[vector.size()];

            for (int i = 0; i < vector.size(); i++) {
                vec[i] = ((RecentItem) vector.elementAt(i)).getId();
            }

            return vec;
        } else {
            return null;
        }

    }

    /**
     * Collects each entry's state as a byte and also sets a profile flag on the buddy list from
     * what it finds.
     */
    public static byte[] collectStates() {
        Vector vector = PollTask2.buddyList.getPendingList();
        // Both stay 1 until a state of 1 or 0, respectively, turns up.
        int noOnes = 1;
        int noZeros = 1;

        if (vector != null && vector.size() > 0) {
            byte[] vec = new byte[vector.size()];

            for (int k = 0; k < vector.size(); k++) {
                vec[k] = (byte) ((RecentItem) vector.elementAt(k)).getState();

                if (noOnes != 0 && (vec[k] == 1)) {
                    noOnes = 0;
                }

                if (noZeros != 0 && (vec[k] == 0)) {
                    noZeros = 0;
                }
            }

            // E.g. states {0, 0} set the flag true, {1, 1} set it false, and {0, 1} leave it;
            // states with neither 0 nor 1 run both calls and end false.
            if (noOnes != 0) {
                PollTask2.buddyList.setProfileFlagB2(true);
            }

            if (noZeros != 0) {
                PollTask2.buddyList.setProfileFlagB2(false);
            }

            return vec;
        }

        return null;
    }

    /**
     * Records block info for the open session from a command-12 reply; null arrays, empty arrays
     * or arrays of unequal length are ignored whole.
     */
    private void storeBlockInfo(long[] ids, String[] labels, short[] flags) {
        if (currentTorrent == null || ids == null || labels == null || flags == null) {
            return;
        }
        if (ids.length == 0 || ids.length != labels.length || ids.length != flags.length) {
            return;
        }

        for (int i = 0; i < ids.length; i++) {
            LongKey key = new LongKey(ids[i]);
            int index;
            // An existing record for the same id is removed before the new one is added, so each
            // id appears once with its latest flags and label.
            if ((index = blockRecords.indexOf(key)) >= 0) {
                blockRecords.removeElementAt(index);
            }

            key.flags = flags[i];
            // A null label is stored as an empty string.
            key.label = (labels[i] == null) ? "" : labels[i];

            blockRecords.addElement(key);
        }
    }

    /**
     * Used when a command-12 reply is not for the open session: each block goes into the
     * RecentItem cache instead of blockRecords, with the same input checks and null-label rule.
     */
    private static void persistBlockInfo(long[] ids, String[] labels, short[] flags) {
        if (ids == null || labels == null || flags == null) {
            return;
        }
        if (ids.length == 0 || ids.length != labels.length || ids.length != flags.length) {
            return;
        }

        for (int i = 0; i < ids.length; i++) {
            RecentItem.addToCache(ids[i], flags[i], (labels[i] == null) ? "" : labels[i]);
        }
    }

    /**
     * Ends the block session: builds one CacheRecord per sub-id, passes them to connectionListener
     * and clears the session state.
     */
    private void finishBlocks(long[] ids) {
        if (blockRecords == null || currentTorrent == null || ids == null) {
            return;
        }

        Vector list = new Vector();
        long[] blocks = currentTorrent.getSubIds();

        for (int i = 0; i < blocks.length; i++) {
            LongKey key;
            // A sub-id with no stored record still gets a CacheRecord, just without flags or
            // label.
            int index = blockRecords.indexOf(new LongKey(blocks[i]));

            if (index < 0) {
                key = null;
            } else {
                key = (LongKey) blockRecords.elementAt(index);
            }

            CacheRecord record = new CacheRecord(blocks[i]);
            if (key != null) {
                record.setFlags(key.flags);
                String label = key.label;
                CacheRecord alias = record;
                alias.label = label;
            }

            // Sub-ids listed in the reply get level 10; the others keep the record's default
            // level.
            for (int j = 0; j < ids.length; j++) {
                if (blocks[i] == ids[j]) {
                    record.setLevel((short) 10);
                    break;
                }
            }

            // Each record is inserted in comparator order, so the list is sorted as it is built.
            ItemList.addSorted(list, record, MessageSyncHandler.getComparator());
        }

        PollTask2.connectionListener.onItemsReady(0, list);

        // Clearing both makes later replies for this id fall to the non-session branches.
        currentTorrent = null;
        blockRecords = null;
    }

    /**
     * Advances the three polling loops once per call; each loop runs only while its flag is false.
     */
    public final void tick() {
        if (active == false) {
            // Starting from 0 the first retry comes on the 11th call; after that retryTicks
            // restarts at 1 and retries come every 10 calls.
            if (retryTicks >= 10) {
                retryTicks = 0;
                refreshPending();
            }
            retryTicks++;
        }

        if (idle == false) {
            // A count of 0 runs checkPieces on this call; after reloading to 10 it runs again 10
            // calls later.
            if (pieceTicks <= 0) {
                pieceTicks = 10;
                checkPieces();
            }
            pieceTicks--;
        }

        if (paused == false) {
            // Same pattern with 5: fetchFirstBlock runs on every fifth call.
            if (fetchTicks <= 0) {
                fetchTicks = 5;
                fetchFirstBlock();
            }
            fetchTicks--;
        }
    }

    /**
     * Opens a block session on the item's id, replacing any open one; the copy starts with only
     * the id.
     */
    public final void start(RecentItem item) {
        long id = item.getId();
        currentTorrent = new RecentItem(id);
        blockRecords = new Vector();

        // With an invalid id the session is still set up but no request goes out, so no command-4
        // reply will fill it.
        if (PollTask2.isValidUin(id)) {
            PollTask2.protocol.sendLongCode(id, this);
        }
    }

    /**
     * Handles every reply to the requests this class sends; type 1 means a failed command, and
     * otherwise the sequence picks the handler.
     */
    public final void onPacket(PacketFrame event) {
        PacketFrame frame2 = event;

        // Failures of any sequence are logged and go no further.
        if (event.type == 1) {
            PacketFrame frame3 = event;
            ErrorReport.logCommandError(event.sequence, event.label);
            return;
        }

        PacketFrame frame3 = event;
        // Labelled so that inner cases can leave the whole dispatch at once.
        dispatch:
        switch (event.sequence) {
            case 109 : {
                    PacketFrame frame4 = event;

                    inner:
                    switch (event.type) {
                        case 0 : {
                                BaseItem4 header = (BaseItem4) event;
                                BaseItem4 header2 = header;
                                BaseItem4 header3 = header;

                                // subType 0 is a normal reply, while subTypes 1 to 5 are logged as
                                // sub-command errors.
                                switch (header.subType) {
                                    case 0 : {
                                            BaseItem4 header4 = header2;

                                            switch (header2.command) {
                                                // These commands need no handling here.
                                                case 2 :
                                                case 16 :
                                                case 26 :
                                                    break;

                                                // The quit (cancel) is answered: the group's chat
                                                // closes and the group leaves the lists and the
                                                // recent contacts, which are saved so.
                                                case 8 : {
                                                        // quitId is the id given to the latest cancel call.
                                                        PollTask2.views.onMemberLeft(quitId, PollTask2.getUin());
                                                        // remove refreshes the views and releases the item,
                                                        // but leaves it in the lists; the two removeElement
                                                        // calls below take it out.
                                                        RecentItem quit = remove(quitId);
                                                        PollTask2.buddyList.getRecentGroup().removeElement(quit);
                                                        PollTask2.buddyList.getPendingList().removeElement(quit);
                                                        PollTask2.buddyList.flushAll();
                                                        PollTask2.views.refresh();
                                                        PollTask2.views.showText(Strings.get(273));
                                                        break;
                                                    }

                                                // A detail reply for one entry; it is matched first
                                                // to the block session, then to a pending open, and
                                                // otherwise to the refreshPending walk.
                                                case 4 : {
                                                        RecentRecord update = (RecentRecord) header2;
                                                        RecentItem item;

                                                        // The block session branch needs both session fields
                                                        // set and the reply's startTime equal to the session
                                                        // id.
                                                        if (currentTorrent != null && blockRecords != null
                                                                && (currentTorrent.getId() == update.startTime)) {
                                                            // If the id is no longer in the pending list, the
                                                            // reply is dropped and the session stays with empty
                                                            // sub-ids and idle unchanged.
                                                            if ((item = findTorrentById(update.startTime)) != null) {
                                                                applyUpdate(update);

                                                                currentTorrent.setKey(update.endTime);
                                                                currentTorrent.setType(update.kind);
                                                                currentTorrent.setName(update.title);
                                                                currentTorrent.setSubIds(update.height);
                                                                currentTorrent.setTimestamp(update.duration);

                                                                // Receives a copy of the reply's timestamps, which
                                                                // become the session's sub-ids.
                                                                long[] ids = new long[update.timestamps.length];
                                                                Vector list = new Vector();

                                                                for (int i = 0; i < update.timestamps.length; i++) {
                                                                    CacheRecord record;
                                                                    record = new CacheRecord(update.timestamps[i]);

                                                                    // Only records that pass isLarge are requested up
                                                                    // front in 14-id chunks.
                                                                    if (record.isLarge()) {
                                                                        list.addElement(record);
                                                                    }
                                                                }

                                                                // E.g. 30 large records: 30 / 14 = 2 with remainder
                                                                // 2, so 3 chunks, the last holding 2 ids and 12 zero
                                                                // slots.
                                                                if (list.size() > 0) {
                                                                    // Number of 14-id chunks, rounded up
                                                                    pendingCount = list.size() / 14
                                                                            + (((list.size() % 14) > 0) ? 1 : 0);

                                                                    long[][] vec = new long[pendingCount][14];

                                                                    for (int chunk = 0; chunk < vec.length; chunk++) {
                                                                        for (int k = 0; k < 14; k++) {
                                                                            if (((chunk * 14) + k) >= list.size()) {
                                                                                break;
                                                                            }
                                                                            // Cell k of a chunk holds list element chunk*14+k,
                                                                            // e.g. chunk 2, slot 1 takes element 29.
                                                                            vec[chunk][k] = ((ChatEntry) ((CacheRecord) list
                                                                                    .elementAt((chunk * 14) + k))).id;
                                                                        }
                                                                    }

                                                                    for (int chunk = 0; chunk < pendingCount; chunk++) {
                                                                        // A chunk whose last slot is still 0 is cut at its
                                                                        // first 0 slot, so the partial last chunk of the
                                                                        // example sends 2 ids rather than 14.
                                                                        if (vec[chunk][vec[chunk].length - 1] == 0) {
                                                                            int slot = 0;
                                                                            for (int k = 0; k < vec[chunk].length; k++) {
                                                                                if (vec[chunk][k] == 0) {
                                                                                    slot = k;
                                                                                    break;
                                                                                }
                                                                            }

                                                                            long[] trimmed =
                                                                                    new long[slot];
                                                                            for (int k = 0; k < slot; k++) {
                                                                                trimmed[k] =
                                                                                        vec[chunk][k];
                                                                            }
                                                                            PollTask2.protocol
                                                                                    .sendLongArray(trimmed, this);
                                                                        } else {
                                                                            PollTask2.protocol.sendLongArray(vec[chunk],
                                                                                this);
                                                                        }
                                                                    }
                                                                }

                                                                // Overwrites the sub-ids taken from height above, so
                                                                // checkPieces counts against the timestamps list.
                                                                System.arraycopy(update.timestamps, 0, ids, 0,
                                                                    ids.length);
                                                                currentTorrent.setSubIds(ids);

                                                                // Starts the tick-driven checks, with pieceTicks 0
                                                                // so the next tick runs checkPieces at once.
                                                                this.idle = false;
                                                                pieceTicks = 0;
                                                            }
                                                            // A reply for the session ends here, whether or not
                                                            // the entry was found.
                                                            break;
                                                        }

                                                        // A reply after open fills pendingTorrent when the
                                                        // id is in the pending list; pendingTorrent is
                                                        // cleared either way, so a single reply settles one
                                                        // open.
                                                        if (pendingTorrent != null) {
                                                            if ((item = findTorrentById(update.startTime)) != null) {
                                                                applyUpdate(update);

                                                                pendingTorrent.setKey(update.endTime);
                                                                pendingTorrent.setType(update.kind);
                                                                pendingTorrent.setName(update.title);
                                                                pendingTorrent.setSubIds(update.height);
                                                                pendingTorrent.setTimestamp(update.duration);

                                                                long[] ids = new long[update.timestamps.length];
                                                                System.arraycopy(update.timestamps, 0, ids, 0,
                                                                    ids.length);
                                                                pendingTorrent.setSubIds(ids);
                                                            }

                                                            pendingTorrent = null;
                                                            break;
                                                        }

                                                        // A reply for neither the block session nor a
                                                        // pending open belongs to the refreshPending walk:
                                                        // apply it, reset the retry count and request the
                                                        // next entry.
                                                        applyUpdate(update);
                                                        retryTicks = 0;
                                                        refreshPending();
                                                        break;
                                                    }

                                                // Passes createdAt to connectionListener.setOffset
                                                // when it names a pending entry; otherwise the reply
                                                // is ignored, and both paths end the dispatch.
                                                case 9 : {
                                                        TimedItem event9;
                                                        RecentItem item;

                                                        if ((item = findTorrentById((event9 = (TimedItem) header2).createdAt)) != null) {
                                                            PollTask2.connectionListener.setOffset(event9.createdAt);
                                                            break;
                                                        }

                                                        break dispatch;
                                                    }

                                                // Completion reply: only when baseTime names the
                                                // entry equal to the open session does finishBlocks
                                                // run, with the listed samples as the ids that get
                                                // level 10.
                                                case 11 : {
                                                        LongListRecord record;
                                                        ChatEntry chat;

                                                        if ((chat = findTorrentById((record = (LongListRecord) header2).baseTime)) != null
                                                                && chat.equals(currentTorrent)) {
                                                            finishBlocks(record.samples);
                                                            break;
                                                        }

                                                        break dispatch;
                                                    }

                                                // Block-info reply, routed by whether torrentId
                                                // names the open session.
                                                case 12 : {
                                                        BlockRequestEvent request;
                                                        ChatEntry chat;

                                                        if ((chat = findTorrentById((request = (BlockRequestEvent) header2).torrentId)) != null
                                                                && chat.equals(currentTorrent)) {
                                                            storeBlockInfo(request.ids, request.names, request.flags);
                                                            // checkPieces runs right away, so the tick countdown
                                                            // is reloaded to keep it from running again for 10
                                                            // ticks.
                                                            pieceTicks = 10;

                                                            checkPieces();
                                                            break;
                                                        }

                                                        // Info for an entry outside the session goes to the
                                                        // cache, and the fetch countdown is reloaded for the
                                                        // same reason.
                                                        persistBlockInfo(request.ids, request.names, request.flags);
                                                        fetchTicks = 5;
                                                        fetchFirstBlock();
                                                        break;
                                                    }

                                                // Messages carrying a signature; subType 0 opens a
                                                // chat and subTypes 2 to 4 show the message's note.
                                                case 115 : {
                                                        SigC2CMessage message;

                                                        switch (((BaseItem4) (message = (SigC2CMessage) header2)).subType) {
                                                            case 0 : {
                                                                    byte cmd = message.subHeader.fields.cmd;
                                                                    byte flag = message.subHeader.fields.flag;
                                                                    long uin = message.subHeader.fields.uin;
                                                                    ProtocolSession protocolSession = PollTask2.protocol;
                                                                    SigC2CMessage message2 = message;

                                                                    byte[] payload;
                                                                    // E.g. subCmd 5 gives a 7-byte payload: bytes 0 and
                                                                    // 1 hold the length 5 and ByteUtil.copy fills bytes
                                                                    // 2 to 6 from sigC2CMsg; a subCmd of 0 or less gives
                                                                    // no payload.
                                                                    if (message.subCmd > 0) {
                                                                        byte[] buf;
                                                                        ByteUtil.putShort(buf = new byte[2 + message2.subCmd],
                                                                            0, message2.subCmd);
                                                                        ByteUtil.copy(buf, 2, message2.sigC2CMsg,
                                                                            message2.subCmd);
                                                                        payload = buf;
                                                                    } else {
                                                                        payload = null;
                                                                    }

                                                                    byte[] reply;
                                                                    // The frame is built from the message's cmd and
                                                                    // flag, and is stored on the record below as
                                                                    // rawData.
                                                                    byte[] frame = reply =
                                                                            protocolSession.buildFrame(cmd, flag,
                                                                                payload);
                                                                    byte[] encoded = message.encode();

                                                                    long l = uin;
                                                                    byte[] frameBytes = frame;
                                                                    if (MessageSyncHandler.hasMessage(l)) {
                                                                        // A blocked uin gets no chat; the view is only
                                                                        // refreshed below.
                                                                    } else {
                                                                        CacheRecord record;
                                                                        if ((record = MessageSyncHandler
                                                                                .findCached(l)) == null) {
                                                                            record = new CacheRecord(l,
                                                                                    (short) 10);
                                                                        }

                                                                        // The status is set to 10 on new and reused records
                                                                        // alike.
                                                                        record.setStatus((short) 10);

                                                                        byte[] sig = encoded;
                                                                        CacheRecord alias = record;
                                                                        alias.extra = sig;

                                                                        byte[] raw = frameBytes;
                                                                        CacheRecord alias2 = record;
                                                                        alias2.rawData = raw;

                                                                        MessageSyncHandler.markDelivered((ChatEntry) record);
                                                                        MessageSyncHandler.markDraft((ChatEntry) record);

                                                                        // The record is marked delivered and draft before
                                                                        // its view is opened.
                                                                        PollTask2.views.open(record);
                                                                    }

                                                                    // The view is refreshed on both paths, blocked or
                                                                    // not.
                                                                    PollTask2.views.refresh();
                                                                    break inner;
                                                                }

                                                            case 2 :
                                                            case 3 :
                                                            case 4 : {
                                                                    PollTask2.views.showText(message.note);
                                                                    break;
                                                                }

                                                            default :
                                                                break;
                                                        }
                                                        break dispatch;
                                                    }

                                                default :
                                                    break dispatch;
                                            }
                                            break;
                                        }

                                    // Error replies are logged with their sequence, command,
                                    // subType and detail.
                                    case 1 :
                                    case 2 :
                                    case 3 :
                                    case 4 :
                                    case 5 : {
                                            BaseItem4 header4 = header2;
                                            short sequence = header2.sequence;

                                            BaseItem4 header5 = header2;
                                            byte type = header2.command;

                                            BaseItem4 header6 = header2;
                                            byte subType = header2.subType;

                                            BaseItem4 header7 = header2;
                                            String detail = header2.detail;

                                            ErrorReport.logSubCommandError(sequence, type, subType, detail);
                                            break;
                                        }
                                }
                            }

                        default :
                            break inner;
                    }
                }

                // Every sequence-109 reply ends here.
                return;

            // Type 0 refreshes the views and falls through to the return; other types just return.
            case 112 : {
                    PacketFrame frame4 = event;

                    switch (event.type) {
                        case 0 : {
                                PollTask2.views.refresh();
                            }

                        default :
                            return;
                    }
                }

            // Stores one mapping per id: a null name maps the id to itself, while any other name
            // is parsed as a long.
            case 164 : {
                    PacketFrame frame4 = event;

                    switch (event.type) {
                        case 0 : {
                                ListRecord list;

                                if ((list = (ListRecord) event) != null) {
                                    // Arrays of unequal length are ignored whole.
                                    if (list.ids.length == list.names.length) {
                                        for (int i = 0; i < list.ids.length; i++) {
                                            // A name that does not parse skips only its own entry,
                                            // e.g. ids {1, 2, 3} with names {"42", null, "x"} map
                                            // 1 to 42 and 2 to 2, and skip 3.
                                            try {
                                                if (list.names[i] == null) {
                                                    PollTask2.buddyList.putCtMapping(list.ids[i], list.ids[i]);
                                                } else {
                                                    PollTask2.buddyList.putCtMapping(list.ids[i],
                                                        Long.parseLong(list.names[i]));
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }

        }
    }

    /**
     * Sends the id and ids with sendLongAndArrayB, a different call from requestBlocks; this class
     * handles no reply for it by name.
     */
    public final void requestPieces(long id, long[] ids) {
        PollTask2.protocol.sendLongAndArrayB(id, ids, this);
    }

    /**
     * Returns the entry found by id, or null; when found, it refreshes the views for each list
     * that holds it, releases it and removes it from the chat event handler's recent entries.
     */
    public final RecentItem remove(long id) {
        RecentItem item;

        if ((item = findTorrentById(id)) != null) {
            if (ItemList.containsItem(PollTask2.buddyList.getRecentGroup(), item)) {
                PollTask2.views.refresh();
            }

            if (ItemList.containsItem(PollTask2.buddyList.getPendingList(), item)) {
                PollTask2.views.refresh();
            }

            item.release();
            PollTask2.chatEventHandler.removeRecent(item);
        }

        return item;
    }

    /**
     * The command-8 reply later removes the group using quitId.
     */
    public final void cancel(long id) {
        this.quitId = id;
        PollTask2.protocol.sendLongReset(id, this);
    }

    /**
     * Passes both ids and the text on, with this task as the EventListener for the reply.
     */
    public final void sendMessage(long id, long id2, String text) {
        PollTask2.protocol.sendLongLongString(id, id2, text, this);
    }

    /**
     * Same arguments as sendMessage, sent with the B variant of the protocol call.
     */
    public final void sendRequest(long id, long id2, String text) {
        PollTask2.protocol.sendLongLongStringB(id, id2, text, this);
    }

    /**
     * Sends the two ids with sendTempSession, with this task as the listener.
     */
    public final void sendBlock(long id, long id2) {
        PollTask2.protocol.sendTempSession(id, id2, this);
    }
}
