/*
 * Each send method takes the id from PollTask2.buddyList.getQuickDialLong() and keeps what it sent
 * in texts, entryValues, entryParams or entryIds. It passes itself as the reply listener. A reply
 * is matched only by its kind byte, so these single fields always hold the latest send's data.
 * onPacket acts only on packets with sequence 0x6c and type 0, and a refusal of kind 16 or 170
 * goes to reject. Kind 170 is sent in chunks: each accepted reply sends the next chunk until
 * batchOffset reaches pendingIds.length. ready and keepAliveCounter drive pollKeepAlive.
 */
package unnamed;

/**
 * Sends the buddy-group commands (add, rename, delete, reorder, list, move) through
 * PollTask2.protocol. Each send keeps its request data in fields, and onPacket writes that data to
 * the group table of PollTask2.buddyList when the reply with the matching kind byte arrives with
 * flags2 equal to 0.
 */
public final class ServerProtocol implements EventListener {

    /**
     * Counts pollKeepAlive calls made while not ready; reset puts it back to 0.
     */
    private int keepAliveCounter;
    /**
     * pollKeepAlive sends only while this is false; the constructor and reset set it true.
     */
    boolean ready;
    /**
     * Sixteen values, zeroed by clearSlots.
     */
    int[] slotValues;
    /**
     * Index in pendingIds where the next chunk of a batch starts.
     */
    private int batchOffset;
    private String[] texts;
    private int[] entryValues;
    private int[] entryParams;
    /**
     * The full id and value arrays of the current sendBatch, kept until the last chunk is
     * accepted.
     */
    private long[] pendingIds;
    /**
     * Ids of the chunk in flight, applied to the cache when its kind-170 reply arrives.
     */
    private long[] entryIds;
    private int[] pendingValues;

    public ServerProtocol() {
        ready = true;
        slotValues = new int[16];
        keepAliveCounter = 0;
        clearSlots();
    }

    public void clearSlots() {
        for (int i = 0; i < 16; ++i) {
            slotValues[i] = 0;
        }
    }

    /**
     * Kind 31 with subcode 1; a kind-31 reply with flags2 0 rebuilds the 16-slot table.
     */
    public final void sendStatusQuery() {
        long id = PollTask2.buddyList.getQuickDialLong();
        PollTask2.protocol.sendByteByteLong((byte) 31, (byte) 1, id, this);
    }

    protected final void sendText(String text) {
        long id = PollTask2.buddyList.getQuickDialLong();
        // One past the current maximum count, narrowed to a byte.
        byte seq = (byte) (PollTask2.buddyList.getQuickDialMaxCount() + 1);
        texts = new String[1];
        texts[0] = text;
        PollTask2.protocol.sendTaggedText((byte) 27, id, seq, text, this);
    }

    /**
     * The value is narrowed to a byte before it is sent and stored, so 300 becomes 44, and the
     * reply removes entry 44.
     */
    protected final void sendCode(int code) {
        long id = PollTask2.buddyList.getQuickDialLong();
        byte b = (byte) code;
        entryValues = new int[1];
        entryValues[0] = b;
        PollTask2.protocol.sendByteLongByte((byte) 12, id, b, this);
    }

    /**
     * The payload alternates id and value bytes, two per pair: a count of 3 gives 6 bytes, id0 v0
     * id1 v1 id2 v2. Both arrays need at least count elements.
     */
    protected final void sendPairs(int count, int[] ids, int[] values) {
        long id = PollTask2.buddyList.getQuickDialLong();
        byte b = (byte) count;
        byte[] payload = new byte[b << 1];

        int pos = 0;
        for (int i = 0; i < b; ++i) {
            payload[pos] = (byte) ids[i];
            pos++;
            payload[pos] = (byte) values[i];
            pos++;
        }
        // The whole arrays are kept; the reply applies them only if their lengths match.
        entryValues = ids;
        entryParams = values;
        PollTask2.protocol.sendByteLongByteBytes((byte) 16, id, b, payload, this);
    }

    /**
     * Starts a new batch at offset 0 and keeps the full arrays for the follow-up chunks.
     */
    protected final void sendBatch(long[] ids, int[] values) {
        batchOffset = 0;
        pendingIds = ids;
        pendingValues = values;
        sendLongEntries(batchOffset, ids, values);
    }

    private void sendLongEntries(int offset, long[] ids, int[] values) {
        int batchSize = 0;
        if (ids.length > 0) {
            batchSize = ids.length;
        }
        entryValues = new int[batchSize];
        entryIds = new long[batchSize];
        System.arraycopy(ids, offset, entryIds, 0, batchSize);
        System.arraycopy(values, offset, entryValues, 0, batchSize);

        long id = PollTask2.buddyList.getQuickDialLong();
        // each entry: 4 bytes of id followed by 1 byte of value
        byte[] payload = new byte[batchSize * 5];
        int pos = 0;
        for (int i = 0; i < batchSize; ++i) {
            ByteUtil.writeLong(payload, pos, entryIds[i]);
            pos += 4;
            payload[pos] = (byte) entryValues[i];
            pos++;
        }
        // The next chunk, if any, starts where this one ended.
        batchOffset += batchSize;
        PollTask2.protocol.sendByteLongShortBytes((byte) 170, id, (short) batchSize, payload, this);
    }

    /**
     * The index and text are kept so the kind-29 reply can rename that slot.
     */
    protected final void sendIndexedText(int index, String text) {
        long id = PollTask2.buddyList.getQuickDialLong();
        byte slot = (byte) index;
        texts = new String[1];
        texts[0] = text;
        this.entryValues = new int[1];
        entryValues[0] = index;
        PollTask2.protocol.sendByteLongByteString((byte) 29, id, slot, text, this);
    }

    protected final void pollKeepAlive() {
        if (!ready) {
            // The counter is tested before it is incremented, so the first call sends, and then
            // every tenth call (0, 10, 20 ...) sends kind 31 with subcode 2.
            if (keepAliveCounter % 10 == 0) {
                PollTask2.protocol.sendByteByteLong((byte) 31, (byte) 2, 0L, this);
            }
            keepAliveCounter++;
        }
    }

    /**
     * Runs at the start of every type-0 reply with sequence 0x6c, so any such reply sets ready and
     * stops the keep-alive.
     */
    public void reset() {
        ready = true;
        keepAliveCounter = 0;
    }

    public final void onPacket(PacketFrame packet) {
        if (packet.type == 1) {
            // Type 1 marks an error reply; its sequence and label go to the error log instead of
            // the dispatch below.
            ErrorReport.logCommandError(((PacketFrame) packet).sequence, ((PacketFrame) packet).label);
        } else {
            switch (packet.sequence) {
                case 0x6c:
                    switch (packet.type) {
                    case 0:
                        reset();
                        int command;
                        // Masking with 0xff makes the kind unsigned, so the byte for 170, which is
                        // -86 as a signed byte, matches case 170.
                        switch (command = ((MessageRecord) packet).kind & 0xff) {
                        case 12:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                // The reply's timestamp7 is stored before the change is applied.
                                PollTask2.buddyList.setLastOpenUin(((MessageRecord) packet).timestamp7);
                                // Without a stored value from sendCode, nothing is removed and
                                // nothing is acknowledged.
                                if (entryValues != null && entryValues.length > 0) {
                                    PollTask2.buddyList.removeQuickDial((byte) entryValues[0]);
                                    acknowledge(command);
                                }
                                break;
                            }
                            break;
                        case 16:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                PollTask2.buddyList.setLastOpenUin(((MessageRecord) packet).timestamp7);
                                // The order changes only when both stored arrays have the same
                                // length, but the reply is acknowledged either way.
                                if (entryValues != null && entryParams != null && entryValues.length == entryParams.length) {
                                    PollTask2.buddyList.updateQuickDialOrder(entryValues, entryParams);
                                }
                                acknowledge(command);
                                break;
                            default:
                                reject(command);
                            }
                            break;
                        case 27:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                PollTask2.buddyList.setLastOpenUin(((MessageRecord) packet).timestamp7);
                                if (texts != null && texts.length > 0) {
                                    String text = ByteUtil.normalize(texts[0]);
                                    PollTask2.buddyList.addQuickDial(((MessageRecord) packet).priority, text, ((MessageRecord) packet).status);
                                    acknowledge(command);
                                }
                                break;
                            }
                            break;
                        case 29:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                PollTask2.buddyList.setLastOpenUin(((MessageRecord) packet).timestamp7);
                                String text = ByteUtil.normalize(texts[0]);
                                PollTask2.buddyList.renameQuickDial(entryValues[0], text);
                                acknowledge(command);
                                break;
                            }
                            break;
                        case 31:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                // All 16 slots are first set to an empty name and -1, so slots the
                                // reply leaves out end up empty.
                                for (int i = 0; i < 16; ++i) {
                                    PollTask2.buddyList.getQuickDialNames()[i] = "";
                                    PollTask2.buddyList.getQuickDialIcons()[i] = -1;
                                    PollTask2.buddyList.getQuickDialTypes()[i] = -1;
                                }
                                byte[] payload = ((MessageRecord) packet).payload5;
                                String[] texts = ((MessageRecord) packet).tags;
                                byte[] states = ((MessageRecord) packet).digest;
                                long responseId = ((MessageRecord) packet).timestamp7;
                                                                PollTask2.buddyList.setLastOpenUin(responseId);
                                // When the tag and slot counts differ, the table stays cleared and
                                // nothing is acknowledged, but the break only leaves the inner
                                // switch, so the dirty mark below still runs.
                                if (texts.length != payload.length) {
                                    break;
                                }
                                if (texts != null && texts.length > 0) {
                                    for (int i = 0; i < texts.length; ++i) {
                                        String text = ByteUtil.normalize(texts[i]);
                                        byte state = states[i];
                                        byte slot = payload[i];

                                        // Slots outside 0 to 15 are skipped, and an empty name is
                                        // stored as a single space.
                                        if (slot >= 0 && slot < 16) {
                                            PollTask2.buddyList.getQuickDialNames()[slot] = (text.length() == 0 ? " " : text);
                                            PollTask2.buddyList.getQuickDialIcons()[slot] = state;
                                            PollTask2.buddyList.getQuickDialTypes()[slot] = slot;
                                        }
                                    }
                                    PollTask2.buddyList.saveQuickDial();
                                }
                                acknowledge(command);
                                break;
                            // flags2 1 is acknowledged without touching the table.
                            case 1:
                                acknowledge(command);
                                break;
                            default:
                                // Any other flags2 returns before the dirty mark.
                                return;
                            }
                            // Reached after flags2 0 or 1.
                            PollTask2.buddyList.markQuickDialDirty();
                            break;
                        case 170:
                            switch (((MessageRecord) packet).flags2) {
                            case 0:
                                if (entryIds != null) {
                                    for (int i = 0; i < entryIds.length; ++i) {
                                        CacheRecord entry;
                                        // Ids not found by findFiltered are skipped; found entries
                                        // take the value sent for them.
                                        if ((entry = MessageSyncHandler.findFiltered(entryIds[i])) != null) {
                                            entry.kind = (byte) entryValues[i];
                                        }
                                    }
                                }
                                // Sends the next chunk, or when the batch is done, clears the
                                // batch state and acknowledges once for the whole batch.
                                if (batchOffset < pendingIds.length) {
                                    sendLongEntries(batchOffset, pendingIds, pendingValues);
                                } else {
                                    batchOffset = 0;
                                    pendingIds = null;
                                    pendingValues = null;
                                    acknowledge(command);
                                }
                                break;
                            default:
                                reject(command);
                            }
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * A group command was accepted: the views redraw the changed list and the group management
     * screen ends its wait (31: the groups are in).
     */
    private static void acknowledge(int command) {
        if (PollTask2.views != null) {
            PollTask2.views.refresh();
        }
        if (RecordListScreen.instance != null) {
            if (command == 31) {
                RecordListScreen.instance.onHideHandler();
            } else {
                RecordListScreen.instance.handleKeyCode(command);
            }
        }
    }

    /** A group command was refused by the server. */
    private static void reject(int command) {
        PollTask2.addError("\u5206\u7ec4\u64cd\u4f5c\u5931\u8d25");
    }
}
