/*
 * Receives server pushes through onPacket and turns them into chat history, notices and
 * recent-list updates, and wraps outgoing sends that also record the sent text locally. onPacket
 * switches on getSequence, then on the event type, and hands each push to a private handler. Many
 * handlers end in one of three methods: dispatchRecord for one-to-one chat, deliverCached for
 * group chat, or storeRecord for notice sessions. Each appends a RequestBase and may move the chat
 * to the front of recent. When an id needs a mapping that is not stored yet, the handler keeps its
 * half-built state in pendingRecord, pendingEvent or pendingRequest and sends a lookup, and the
 * command 164 reply finishes that work. Group messages whose key is not cached yet wait in pending
 * until a later arrival or collectRecentIds can deliver them.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 * The send methods pass this object as the listener argument of their protocol calls. The lookup
 * replies that finish the pending fields' work are handled in its onPacket under command 164.
 */
public final class ChatEventHandler implements EventListener {
    /**
     * Chats shown most recent first, at most 20. addRecent moves an entry to index 0, and
     * removeRecent and clearRecent take entries out. Elements are ChatEntry objects compared with
     * equals.
     */
    public Vector recent = new Vector();

    /**
     * Starts at -1, so the first 86 or 88 event is handled unless its flags field is -1. Login sets
     * it back to -1, because a new connection numbers its pushes from 1 again.
     */
    int lastSequence = -1;

    /**
     * Auto-reply text. When it is set and non-empty, dispatchRecord answers each incoming
     * one-to-one message with it, except type 4 entries, and only while the profile short value is
     * 30.
     */
    public String extraText = null;

    /**
     * Group messages waiting for their key, newest at index 0 and oldest last. cacheRecord keeps
     * the size at 50 or fewer by delivering the oldest one early. All access here is synchronized
     * on the vector itself.
     */
    public Vector pending = new Vector(51);

    /**
     * Notice waiting for an id lookup; the command 164 reply stores it and sets this back to null.
     * Handlers that need the reply to rebuild the notice from scratch set it to null before
     * sending the lookup.
     */
    private RequestBase pendingRecord;

    /**
     * Contact event from command 149 whose notice waits on a lookup. While it is non-null, the 164
     * reply serves it before pendingRequest.
     */
    private ContactEvent pendingEvent;

    /**
     * Push event from command 86 waiting on a lookup. When the 164 reply finds pendingRecord null,
     * it runs the event's handler again by type, now that the mapping is stored: handleRequest for
     * 9 and 10, handleGroupInfo for 140, handleNotice for the rest.
     */
    private UserProfile pendingRequest;

    ChatEventHandler() {
    }

    /**
     * Sends message to senderId with certain characters replaced by ByteUtil.escapeChar. The id is
     * parsed first. If it is not a number, the stack trace is printed, escaping is skipped, and
     * the send still goes out with id 0 and empty text. A null or empty message is sent as an
     * empty string. Unlike sendRecord, no local history entry is made.
     */
    protected static void sendEscapedText(String senderId, String message) {
        long baseUin = 0;
        String escaped = "";
        try {
            baseUin = Long.parseLong(senderId);

            String source = message;
            StringBuffer sb = new StringBuffer();
            char chars[] = null;

            if (source == null) {
                escaped = "";
            } else if ((chars =
                source.toCharArray()).length == 0) {
                escaped = "";
            } else {
                int len = chars.length;

                // Escapes these characters: space, ampersand, comma, carriage return, tab, line
                // feed, percent and equals. It also escapes the control character 20 and the one
                // character after each 20. For example, "a,b" becomes "a", then the escaped comma,
                // then "b". A 20 followed by "x" has both characters escaped.
                for (int i = 0; i < len; i++) {
                    if (chars[i] == 32 || chars[i] == 38 ||
                        chars[i] == 44 || chars[i] == 13 ||
                        chars[i] == 9 || chars[i] == 10 || chars[i] == 37 ||
                        chars[i] == 61) {
                        sb.append(ByteUtil.escapeChar(chars[i]));
                    } else if (chars[i] == 20) {
                        sb.append(ByteUtil.escapeChar(chars[i]));
                    } else if (i > 0 && chars[i - 1] == 20) {
                        sb.append(ByteUtil.escapeChar(chars[i]));
                    } else {
                        sb.append(chars[i]);
                    }
                }

                escaped = sb.toString();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        PollTask2.protocol.sendNamedRecord(baseUin, escaped, null);
    }

    /**
     * Sends message to the record's cache id. It then adds the same text to the local history as a
     * type 0 entry, from the own profile to that id, labelled with the record's display name.
     * Last, it marks the chat delivered.
     */
    protected final void sendRecord(CacheRecord baseRecord, String message) {
        PollTask2.protocol.sendNamedRecord(baseRecord
                          .getCacheId(), message, this);

        RequestBase sentCard = new RequestBase(0, PollTask2.buddyList
                                          .getProfileUin(), baseRecord
                                          .getCacheId(), message, (byte) 0);

        sentCard.setHint(baseRecord.getDisplayName());
        baseRecord.addEntry(sentCard);
        MessageSyncHandler.markDelivered(((ChatEntry)baseRecord));
    }

    /**
     * Sends text to a record that may be null; a null base is replaced by a new record with id 0,
     * built with the short value 9, so the send goes to id 0. The local history entry is type 5
     * and carries appId as its text. Afterwards the chat is marked delivered when getState is 1
     * and getMode is 100. It is marked delivered and deleted when its type is 9.
     */
    protected final void sendGroupMessage(String a, byte flag, String b,
                                          CacheRecord base,
                                          String appId, int c) {
        if (base == null) {
            base = new CacheRecord(0L, "", b, (short) 9, c);
        }

        PollTask2.protocol.sendTextRecord(base.getCacheId(), a, flag,
                                                b, appId, this);
        RequestBase entry = new RequestBase(5,
                                             PollTask2.buddyList
                                             .getProfileUin(), base
                                             .getCacheId(), appId, (byte) 0);

        entry.setHint(base.getDisplayName());
        base.addEntry(entry);

        if (base.getState() == 1 &&
            base.getMode() == 100) {
            MessageSyncHandler.markDelivered(((ChatEntry)base));
        } else if (((ChatEntry)base).type == 9) {
            MessageSyncHandler.markDelivered(((ChatEntry)base));
            MessageSyncHandler.markDeleted(((ChatEntry)base));
        }
    }

    /**
     * Sends text to a group by its account id and adds a type 2 entry to the group's history. The
     * text must be non-empty, because the entry's first character is read. An entry whose text
     * starts with character 21 gets category 97 and the current time as expireTime.
     */
    public final void sendToGroup(RecentItem item, String text) {
        PollTask2.protocol
              .sendLongAndString(item.getAccountId(), text, this);
        RequestBase record = new RequestBase(2,
                                       PollTask2.buddyList.getProfileUin(),
                                       item.getAccountId(), text, (byte) 0);

        if (record.text.charAt(0) ==
            21) {
            record.category = 97;
            record.expireTime = System.currentTimeMillis();
        }
        item.addToHistory(record);
        MessageSyncHandler.markDelivered(((ChatEntry)item));
    }

    public final void requestFile(CacheRecord localFile,
                                  String appId) {
        // Only a record whose getState is 10 is requested; in any other state nothing is sent or
        // recorded. The request carries the record's rawData and the profile's int value cast to
        // short.
        if (localFile.getState() == 10) {
            RequestBase request = new RequestBase(6,
                    PollTask2.buddyList.getProfileUin(), localFile
                                       .getCacheId(), appId, (byte) 0);
            PollTask2.protocol.sendLongsBytesString(
                PollTask2.getProfileUin(),
                localFile.getCacheId(), localFile.rawData, (short) PollTask2.buddyList
                .getProfileIntB4(), appId, this);
            MessageSyncHandler.markDelivered(((ChatEntry)localFile));
            localFile.addEntry(request);
        }
    }

    /**
     * Adds an incoming one-to-one message to its chat. Senders that are groups or on the blacklist
     * are dropped. The chat is looked up in the filtered list, then the cache, then messageSync's
     * cached messages. A new record with short value 2 is created and added only when all three
     * miss. markRead runs for any record not found in the filtered list. Null data only moves the
     * chat to the front of recent.
     */
    public final void dispatchRecord(long senderId,
                                     RequestBase data) {
        if (DownloadTask2.findTorrentById(senderId) !=
            null) {
            return;
        }

        if (ItemList.indexOf(PollTask2.buddyList
                                           .getBlackList(),
                                           new CacheRecord(senderId)) >= 0) {
            return;
        }

        CacheRecord tempRecord = MessageSyncHandler.
                               findFiltered(senderId);
        if (tempRecord == null) {
            tempRecord = MessageSyncHandler.findCached(senderId);

            if (tempRecord == null) {
                tempRecord = (CacheRecord)
                             ItemList.find(PollTask2.
                                 messageSync.getCachedMessages(),
                                 new CacheRecord(senderId));
                if (tempRecord == null) {
                    tempRecord = new CacheRecord(senderId,
                                                         (short) 2);
                    PollTask2.messageSync.addMessage(
                        tempRecord);
                }
                PollTask2.messageSync.markRead(tempRecord);
            }
        }
        // Any chat that gets a message is raised to level 10, both in messageSync and on the
        // record itself.
        if (tempRecord.getLevel() != 10) {
            PollTask2.messageSync.changeStatus(senderId,
                (short) 10);
            tempRecord.setLevel((short) 10);
        }
        MessageSyncHandler.markDelivered(((ChatEntry)tempRecord));
        if (data != null) {
            tempRecord.addEntry(data);
            // When canSend returns false, the chat moves to the front of recent and is notified;
            // when it returns true, neither happens.
            boolean notHidden = PollTask2.views.canSend(tempRecord, data);
            if (!notHidden) {
                addRecent(tempRecord);
                tempRecord.notifyChanged();
            }

            // Type 4 entries, such as those built for command 101 subtype 11, stop here and get no
            // auto-reply.
            if (data.type == 4) {
                return;
            }

            if (this.extraText != null &&
                this.extraText.length() > 0 &&
                PollTask2.buddyList.getProfileShort() == 30) {
                PollTask2.protocol.sendAutoReply(((ChatEntry)tempRecord)
                    .getCacheId(), (byte) 2,
                    this.extraText, null,
                    this);
            }
        } else {
            addRecent(tempRecord);
            tempRecord.notifyChanged();
        }
    }

    /**
     * Turns a push of type 9 or 10 into an incoming message. An id that fails isValidUin is
     * handled as a notice instead. A type 10 push from a sender not in the filtered list is
     * dropped. contentType must be 0 or 1, because inbox is used without a check after the branch.
     */
    private void handleRequest(UserProfile profile) {
        if (!PollTask2.isValidUin(profile.uin)) {
            handleNotice(profile);
            return;
        } else if (profile.type == 10 &&
                   MessageSyncHandler.findFiltered(profile.uin) ==
                   null) {
            return;
        }

        RequestBase inbox = null;

        if (profile.contentType == 1) {
            inbox = new RequestBase(0, profile.uin,
                                       PollTask2.buddyList.getProfileUin(),
                                       3, profile.text);
        } else if (profile.contentType == 0) {
            String textContent = profile.text;
            String wapParam = null;

            // A plain text message may carry a trailing parameter: everything after
            // "wapOLPicParam=" becomes the summary and is cut from the text. For "hi
            // wapOLPicParam=7", the text is "hi " and the summary is "7". Without the marker, the
            // summary is empty.
            int index = textContent.indexOf("wapOLPicParam=");
            if (index != -1) {
                wapParam = textContent.substring(
                    index + "wapOLPicParam=".length());
                textContent = textContent.substring(0, index);
            }

            inbox = new RequestBase(0, profile.uin,
                                       PollTask2.buddyList.getProfileUin(),
                                       textContent, (byte) 0);

            if (wapParam != null) {
                inbox.summary = wapParam;
            } else {
                inbox.summary = "";
            }
        }
        // The push gives seconds, while entries hold milliseconds.
        inbox.timestamp = profile.seconds * 1000L;
        // Before login, messages are parked in the buddy list's recent messages, and flushPending
        // dispatches them later.
        if (!PollTask2.isLoggedIn()) {
            PollTask2.buddyList.addRecentMessage(inbox);
        } else {
            dispatchRecord(profile.uin, inbox);
        }
    }

    /**
     * Dispatches the messages parked before login. The list is copied to an array and cleared
     * before the loop, so the loop runs over a fixed snapshot and the list is already empty when
     * dispatching starts. Each entry's appId is passed as the sender id.
     */
    public final void flushPending() {
        Vector recentList = PollTask2.buddyList.getRecentList();
        Object[] items = new Object[recentList.size()];
        recentList.copyInto(items);
        PollTask2.buddyList.clearRecentMessages();
        for (int i = 0; i < items.length; i++) {
            RequestBase inbox = (RequestBase) items[i];
            dispatchRecord(inbox.appId, inbox);
        }
    }

    /**
     * Delivers a group message at once when RecentItem has a cached key for its updateTime,
     * labelled with that key's label. Otherwise the message is queued in pending. A null session
     * is ignored.
     */
    private void cacheRecord(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return;
        }
        LongKey recentPair = RecentItem.getFromCache(sessionInfo.
            updateTime);
        if (recentPair != null) {
            deliverCached(sessionInfo, recentPair.label);
        } else {
            synchronized (pending) {
                // At the cap of 50, the oldest queued message is delivered without a key to make
                // room, labelled with its own updateTime as decimal text. With 50 queued, one
                // leaves and the new one goes in at index 0, so the size stays 50.
                if (this.pending.size() == 50) {
                    SessionInfo sessionReply = (SessionInfo)
                        this.pending.lastElement();
                    this.pending
                        .removeElement(sessionReply);
                    deliverCached(sessionReply,
                        String.valueOf(sessionReply.
                        updateTime));
                }
                this.pending.insertElementAt(sessionInfo, 0);
            }
        }
    }

    /**
     * Appends a group message to the group whose id matches createTime, labelled with
     * associateUrl. The message is dropped when no such group exists. retryCount picks the entry
     * form: 0 builds a text entry from token, and 1 builds the form that takes the value 3.
     */
    private void deliverCached(SessionInfo baseItem,
                               String associateUrl) {
        RecentItem recentItem = DownloadTask2.findTorrentByHash(
            baseItem.createTime);

        if (recentItem == null) {
            return;
        }
        // localPage stays null for any retryCount other than 0 and 1, and it is used without a
        // check below, so only those two values can be handled.
        RequestBase localPage = null;
        if (baseItem.retryCount == 0) {
            localPage = new RequestBase(2, baseItem.updateTime,
                                       recentItem.getAccountId(),
                                       baseItem.token, (byte) 0);
        }

        if (baseItem.retryCount ==
            1) {
            localPage = new RequestBase(2, baseItem.updateTime,
                                       recentItem.getAccountId(),
                                       3, baseItem.token);
        }

        // expireTime is in seconds. It is kept as is, and times 1000 it becomes the millisecond
        // timestamp, so 1000 gives 1000000.
        localPage.timestamp = baseItem.expireTime * 1000L;
        localPage.expireTime = baseItem.expireTime;

        localPage.items = baseItem.items;

        localPage.title = baseItem.account;

        localPage.setExtra(associateUrl);

        recentItem.addToHistory(localPage);
        MessageSyncHandler.markDelivered(((ChatEntry)recentItem));

        // When handleMessage returns false, the group moves to the front of recent unless its
        // online state is 0.
        boolean notRefused = PollTask2.connectionListener.handleMessage(recentItem, localPage);

        // A group set to 接收不提示 (state 0) keeps the message in its history without a prompt.
        if (!notRefused && recentItem.getOnlineState() != 0) {
            addRecent(recentItem);
            recentItem.notifyChanged();
        }
    }

    /**
     * Returns the ids to ask the server for, or null when nothing waits. A first pass, from the
     * oldest end, delivers each queued message whose key has become cached since it was queued.
     * The rest is grouped by the oldest message's group. The array holds that group's createTime,
     * then the oldest message's updateTime, then the updateTime of each other queued message of
     * the same group, from older to newer. Nothing else is removed from the queue here.
     */
    final long[] collectRecentIds() {
        synchronized (this.pending) {
            int socketCount = this.pending.size();
            for (int i = socketCount - 1; i >= 0; i--) {
                SessionInfo baseItem = (SessionInfo)
                                         this.pending.
                                         elementAt(i);
                LongKey rcp = RecentItem.getFromCache(baseItem.
                    updateTime);
                if (rcp != null) {
                    this.pending.removeElementAt(i);
                    deliverCached(baseItem, rcp.label);
                }
            }
            if ((socketCount = this.pending.size()) ==
                0) {
                return null;
            }
            SessionInfo firstBase = (SessionInfo)
                                      this.pending.lastElement();
            // 51 slots cover the group id plus up to 50 queued messages. Example: a queue of
            // C(g1,u3), B(g2,u2), A(g1,u1), newest first, gives [g1, u1, u3].
            long[] recentIds = new long[51];
            int recentCount = 1;
            long pendingID = firstBase.createTime;
            recentIds[0] = pendingID;
            recentIds[recentCount++] = firstBase.updateTime;
            for (int i = this.pending.size() - 2; i >= 0; i--) {
                SessionInfo pendingBase = (SessionInfo)
                                            this.pending.elementAt(i);
                if (pendingBase.createTime == pendingID) {
                    recentIds[recentCount++] = pendingBase.
                                               updateTime;
                }
            }
            long[] collected = new long[recentCount];
            System.arraycopy(recentIds, 0, collected, 0,
                             recentCount);
            return collected;
        }
    }

    /**
     * Adds a notice to the session that findBannerItem finds for senderId. Without one, statuses
     * below 9 and statuses 19, 20 and 21 go to the shared system message session, and any other
     * status is dropped. The entry's extra is set to the session's name and the view gets the
     * status. The session then moves to the front of recent.
     */
    public final void storeRecord(long senderId,
                                  RequestBase entry) {
        ChatSession targetSession = PollTask2.messageSync.
                               findBannerItem(senderId);
        if (targetSession == null) {
            if (entry.status < 9 ||
                entry.status == 19 ||
                entry.status == 20 ||
                entry.status == 21) {
                targetSession = MessageSyncHandler.systemMessage;
            } else {
                return;
            }
        }
        entry.setExtra(targetSession.getName());
        targetSession.addMessage(entry);
        PollTask2.views.setStatus((short) entry.
                                    status);
        targetSession.notifyChanged();
        addRecent(targetSession);
    }

    /**
     * Stores a type 2 system event as a notice with status 12 under the fixed sender id 9903,
     * using the event's toString as text.
     */
    private void sendSystemNotice(SystemEvent sysItem) {
        RequestBase message = new RequestBase(1, 9903L,
            PollTask2.buddyList.getProfileUin(),
            sysItem.toString(), (byte) 0);
        message.status = 12;
        message.timestamp = new Date().getTime();
        storeRecord(9903L, message);
    }

    /**
     * Turns a push event into a notice by type. Types 1, 3, 4 and 5 store it with status 7, 0, 1
     * and 8; types 3 and 4 also tell the view that the friend request was accepted or refused. For
     * these four types, ids above 2700000000 are stored under PollTask2.toLocalTime of the id.
     * Type 2 waits for a lookup, and type 513 depends on the parameters in its text.
     */
    private void handleNotice(UserProfile stateEntry) {
        RequestBase noticeEntry = new RequestBase(1,
            stateEntry
            .uin,
            PollTask2.buddyList.getProfileUin(),
            stateEntry
            .text, (byte) 0);

        noticeEntry.timestamp = new Date().getTime();

        switch (stateEntry.type) {
        case 1:
            noticeEntry.status = 7;
            if (stateEntry.uin > 2700000000L) {
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            } else {
                storeRecord(stateEntry.uin, noticeEntry);
            }
            break;

        // The notice is kept with status 6 and is stored under the push's uin when the command 164
        // reply arrives.
        case 2:
            noticeEntry.status = 6;
            this.pendingRecord = noticeEntry;
            this.pendingRequest = stateEntry;
            PollTask2.protocol.sendLongArray(new long[] {
                stateEntry
                .uin
            },
                this);
            break;

        case 3:
            PollTask2.messageSync.addMessage(
                stateEntry.uin);
            // the friend adder, still waiting for this answer, shows it at once (event 2 accepted,
            // 3 refused)
            PollTask2.views.setStatusAt((short) 2, stateEntry.uin);
            noticeEntry.status = 0;
            if (stateEntry.uin > 2700000000L) {
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            } else {
                storeRecord(stateEntry.uin, noticeEntry);
            }
            break;

        case 4:
            PollTask2.views.setStatusAt((short) 3, stateEntry.uin);
            noticeEntry.status = 1;
            if (stateEntry.uin > 2700000000L) {
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            } else {
                storeRecord(stateEntry.uin, noticeEntry);
            }
            break;

        case 5:
            noticeEntry.status = 8;
            if (stateEntry.uin > 2700000000L) {
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            } else {
                storeRecord(stateEntry.uin, noticeEntry);
            }
            break;

        // Types 6, 9 and 10 are stored with status 9 under PollTask2.toLocalTime of the uin,
        // whatever its size.
        case 6:
        case 9:
        case 10:
            if (stateEntry.uin > 2700000000L) {
                noticeEntry.status = 9;
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            } else {
                noticeEntry.status = 9;
                storeRecord(PollTask2.toLocalTime(
                    stateEntry.uin),
                    noticeEntry);
            }
            break;

        case 513:
            int option = -1;
            // RESPCONTENTTYPES equal to PRELOAD wins over RESPCONDITION. Otherwise MANUAL, AUTO
            // and SEMIAUTO give options 0, 1 and 2. A null or empty text, or values matching none
            // of these, leave option -1, and then nothing happens.
            if (stateEntry.text != null && stateEntry.text.length() > 0) {
                String params = Notifier.extractParams(stateEntry.
                    text);
                String respCond = ByteUtil.getParam(
                    "RESPCONDITION", params);
                String respType = ByteUtil.getParam(
                    "RESPCONTENTTYPES", params);

                if (respType.equals("PRELOAD")) {
                    option = 3;
                } else if (respCond.equals("MANUAL")) {
                    option = 0;
                } else if (respCond.equals("AUTO")) {
                    option = 1;
                } else if (respCond.equals(
                    "SEMIAUTO")) {
                    option = 2;
                }
            }

            // AUTO opens the URL in the text and stores nothing. MANUAL and SEMIAUTO store the
            // notice with status 10 or 11. PRELOAD submits an HTTP request to the server found in
            // the text, but only when the sender has a session and a server is found.
            switch (option) {
            case 1:
                Notifier.openUrl(stateEntry.text);
                break;

            case 0:
                noticeEntry.status = 10;
                storeRecord(stateEntry.uin,
                                 noticeEntry);
                break;

            case 2:
                noticeEntry.status = 11;
                storeRecord(stateEntry.uin,
                                 noticeEntry);
                break;

            case 3:
                ChatSession convItem = PollTask2.messageSync.
                    findBannerItem(stateEntry.
                    uin);
                if (convItem == null) {
                    break;
                }
                String server = Notifier.findServer(
                    stateEntry.text);
                if (server != null) {
                    HttpRequest message = new HttpRequest(server,
                        null, convItem, true);
                    GameApp.httpClient.submit(message);
                }
                break;
            }
            break;
        }
    }

    /**
     * Removes the first recent entry equal to record; an entry that is absent is ignored.
     */
    public final void removeRecent(ChatEntry record) {
        int idx = indexOfRecent(record);
        if (idx >= 0) {
            this.recent.removeElementAt(idx);
        }
    }

    /**
     * Moves record to the front of recent, keeping at most 20 entries. An entry already first is
     * left alone, and one elsewhere is removed first. On a full list of 20, a new chat drops the
     * entry at index 19 before the insert, so the least recent chat goes and the size stays 20.
     */
    private void addRecent(ChatEntry record) {
        int idx = indexOfRecent(record);
        if (idx == 0) {
            return;
        }
        if (idx > 0) {
            this.recent.removeElementAt(idx);
        }
        if (this.recent.size() >= 20) {
            this.recent.removeElementAt(19);
        }
        this.recent.insertElementAt(record, 0);
    }

    /**
     * Linear search with equals; a null entry gives -1.
     */
    private int indexOfRecent(ChatEntry group) {
        if (group == null) {
            return -1;
        }

        for (int i = 0; i < this.recent.size(); i++) {
            if (group.equals((ChatEntry) this.recent.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Applies a status change from a command 88 push; invalid ids are ignored. An entry goes into
     * the view's recent list only when the change is to 10 and messageSync knows the entry. Even
     * then it is skipped while the profile's H flag is set.
     */
    private static void applyStatus(long profile,
                                    short payload) {
        if (!PollTask2.isValidUin(profile)) {
            return;
        }

        CacheRecord entry = PollTask2.messageSync.
                            changeStatus(profile, payload);

        if (entry != null &&
            payload ==
            10) {
            if (PollTask2.buddyList.isProfileFlagH()) {
                return;
            }
            PollTask2.views.addRecent(entry);
        }
    }

    /**
     * Handles push type 140, skipped when a message for the uin already exists. The chat is taken
     * from the cache, else created by the view, else built directly. It is then set to state 10
     * with the signature packet attached.
     */
    private void handleGroupInfo(UserProfile record) {
        if (MessageSyncHandler.hasMessage(record.uin)) {
            return;
        }

        CacheRecord target = MessageSyncHandler.findCached(
            record.uin);
        if (target == null) {
            target = (CacheRecord)
                              PollTask2.views
                              .create(record.uin, 10);
            if (target == null) {
                target = new CacheRecord(record.uin,
                                                     (short) 10);
            }
        }

        target.setState((short) 10);
        byte[] encoded = null;

        Packet may = record.signature;
        // When the packet id is positive, rawData becomes a 15-byte header plus the packet's
        // header bytes. Bytes 0 to 2 hold type, flags and version, offset 13 holds the header
        // length as a short, and the header starts at offset 15; bytes 3 to 12 stay zero. A
        // 20-byte header gives a 35-byte array. Otherwise rawData is null.
        if (may.id > 0) {
            byte[] payload = new byte[15 +
                               may.header
                               .length];
            payload[0] = may.type;
            payload[1] = may.flags;
            payload[2] = may.version;

            ByteUtil.putShort(payload, 13,
                                          (short) may.header
                                          .length);
            ByteUtil.copyBytes(payload, 15,
                                    may.header,
                                    may.header.length);

            encoded = payload;
        }
        target.rawData = encoded;
        target.extra = record.signature.
                                   buildPacket();

        RequestBase entry = new RequestBase(6,
            record
            .uin,
            PollTask2.buddyList
            .getProfileUin(),
            record
            .text, (byte) 0);

        if (target != null) {
            MessageSyncHandler.markDelivered(((ChatEntry)target));
            MessageSyncHandler.markDraft(((ChatEntry)target));

            // The signature buffer holds the time in seconds at offset 30; times 1000 gives the
            // entry's millisecond timestamp.
            entry.timestamp = 1000L *
                                         ByteUtil.readField(record
                .signature.buffer, 30);

            target.addEntry(entry);
            target.setLevel((short) 10);
            boolean viable = PollTask2.views.canSend(target,
                entry);
            if (!viable) {
                addRecent(target);
                target.notifyChanged();
            }
        }
    }

    /**
     * Entry point for packets. Type 1 packets are command errors and are only logged. The rest are
     * switched on getSequence, and values not listed are ignored.
     */
    public final void onPacket(PacketFrame item) {
        if (item.getType() == 1) {
            ErrorReport.logCommandError(item.
                                                    getSequence(),
                                                    item.label);
            return;
        }
        switch (item.getSequence()) {
        case 138:
        case 139:
        case 140:
            // Keep-alive replies that came without a pending request of their own.
            PollTask2.heartbeat.onPacket(item);
            break;

        // Commands 88 and 86 share lastSequence. A packet whose flags equal the last handled flags
        // is dropped, so two consecutive packets with the same flags are handled once.
        case 88:
            if (item.flags == this.lastSequence) {
                return;
            }
            this.lastSequence = item.flags;
            TimestampedRecord remark = (TimestampedRecord) item;
            applyStatus(remark.timestamp5, remark.code5);
            break;

        case 86:
            if (item.flags == this.lastSequence) {
                return;
            }
            this.lastSequence = item.flags;
            UserProfile peer = (UserProfile) item;
            switch (peer.type) {
            // Types 96 and 24 go to handleTip unless the profile's G flag is set.
            case 96:
                 // fall through
            case 24:
                if (PollTask2.buddyList.isProfileFlagG()) {
                    return;
                }
                handleTip(peer);
                return;

            case 1:
                 // fall through
            case 2:
                 // fall through
            case 3:
                 // fall through
            case 4:
                 // fall through
            case 5:
                 // fall through
            case 6:
                // Some ids need a lookup first: those above 2700000000 with no stored mapping. For
                // them a lookup is sent and handling waits for command 164. pendingRecord is
                // cleared so that the reply reruns handleNotice on this event. Ids with a mapping,
                // and smaller ids, are handled at once.
                this.pendingRequest = peer;
                if (this.pendingRequest.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingRequest.uin) == 0L) {
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingRequest.uin
                        },
                            this);
                        this.pendingRecord = null;

                        return;
                    }
                    handleNotice(this.pendingRequest);
                    return;
                }
                handleNotice(this.pendingRequest);
                return;

            // Type 18 answers with byte flag 2, passing the global event listener as callback.
            case 18:
                PollTask2.protocol
                            .sendByteFlag((byte) 2, PollTask2.eventListener);
                return;

            // Type 140 runs only while the C flag is set, with the same lookup wait as above, and
            // ends in handleGroupInfo.
            case 140:
                if (!PollTask2.buddyList.isProfileFlagC()) {
                    return;
                }
                this.pendingRequest = peer;
                if (this.pendingRequest.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingRequest.uin) == 0L) {
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingRequest.uin
                        },
                            this);
                        this.pendingRecord = null;
                        return;
                    }
                    handleGroupInfo(this.pendingRequest);
                    return;
                }
                handleGroupInfo(this.pendingRequest);
                return;

            case 10:
                 // fall through
            case 9:
                // Types 9 and 10 use the same lookup wait and end in handleRequest.
                this.pendingRequest = peer;
                if (this.pendingRequest.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingRequest.uin) == 0L) {
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingRequest.uin
                        },
                            this);
                        this.pendingRecord = null;
                        return;
                    }
                    handleRequest(this.pendingRequest);
                    return;
                }
                handleRequest(this.pendingRequest);
                return;

            case 43:
                // Type 43 carries a group message in related, which cacheRecord delivers or
                // queues.
                cacheRecord(peer.related);
                return;

            case 7:
                return;

            case 8:
                return;

            case 11:
                // Types 11 and 12 become join entries through handleEvent. Type 12 carries no join
                // request, so it passes 0 and an empty string for those two arguments.
                handleEvent(peer.type, peer.joinRequest.
                            groupId, peer.joinRequest.comment,
                                   peer.inviteInfo.sender,
                                   peer.joinRequest.extra);
                return;

            case 12:
                handleEvent(peer.type, 0L, "",
                                   peer.inviteInfo.sender,
                                   peer.inviteInfo.note);
                return;

            case 34:
                 // fall through
            case 35:
                 // fall through
            case 36:
                 // fall through
            case 37:
                 // fall through
            case 38:
                handleGroupEvent(peer);
                return;

            case 39:
                return;

            case 40:
                return;

            case 41:
                return;

            case 42:
                return;

            case 32:
                return;

            case 33:
                return;

            case 13:
                return;

            case 14:
                return;

            case 513:
                handleNotice(peer);
                return;
            case 0:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            default:
                return;
            }

        case 148:
            // Commands 1 and 2 deliver the group message labelled with payloadText. Commands 3, 4
            // and 5 label it with the display name of the filtered record for updateTime, or with
            // updateTime as decimal text when there is none.
            BindRequest bindItem = (BindRequest) item;
            switch (bindItem.command) {
            case 1:
                 // fall through
            case 2:
                deliverCached(bindItem.sessionInfo, bindItem
                    .payloadText);
                break;

            case 3:
                 // fall through
            case 5:
                 // fall through
            case 4:
                CacheRecord stored = MessageSyncHandler.
                    findFiltered(bindItem.sessionInfo.
                    updateTime);
                String associate = null;
                if (stored != null) {
                    associate = stored.getDisplayName();
                } else {
                    associate = Long.toString(bindItem.
                        sessionInfo.updateTime);
                }
                deliverCached(bindItem.sessionInfo, associate);
                break;
            }

            break;

        case 149:
            // Command 149 is a contact notice, built from the event's text with the current time.
            // Each type sets a status and stores the notice under the uin. For ids above
            // 2700000000 it goes under the mapped id from getCtValue. When no mapping is stored,
            // it waits for the 164 reply with pendingEvent and pendingRecord set.
            ContactEvent contact = (ContactEvent) item;
            RequestBase simpleEntry = new RequestBase(1,
                contact.uin, PollTask2.buddyList.getProfileUin(),
                contact.text, (byte) 0);
            simpleEntry.setTimestamp(new Date().getTime());
            switch (contact.type) {
            case 40:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                String uins = String.valueOf(this.pendingEvent.uin);
                // An id of more than 10 digits, such as 10000000000, is stored under itself with
                // no lookup.
                if (uins.length() > 10) {
                    this.pendingRecord.setStatus(7);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                } else if (this.pendingEvent.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingEvent.uin) == 0L) {
                        this.pendingRecord.setStatus(7);
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingEvent.uin
                        },
                            this);
                    } else {
                        this.pendingRecord.setStatus(7);
                        storeRecord(PollTask2.buddyList
                            .getCtValue(this.pendingEvent.uin),
                            this.pendingRecord);
                    }
                } else {
                    this.pendingRecord.setStatus(7);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                }
                break;

            case 42:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                if (this.pendingEvent.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingEvent.uin) == 0L) {
                        this.pendingRecord.setStatus(7);
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingEvent.uin
                        },
                            this);
                    } else {
                        this.pendingRecord.setStatus(7);
                        storeRecord(PollTask2.buddyList.
                            getCtValue(this.pendingEvent.uin),
                            this.pendingRecord);
                    }
                } else {
                    this.pendingRecord.setStatus(7);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                }
                break;

            case 43:
                // Type 43 adds the contact and marks the request accepted in the view. When stored
                // at once, it gives two notices with the same text, status 0 and then status 7.
                PollTask2.messageSync.addMessage(contact.uin);
                PollTask2.views.setStatusAt((short) 2, contact.uin);
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                if (this.pendingEvent.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingEvent.uin) == 0L) {
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingEvent.uin
                        },
                            this);
                    } else {
                        simpleEntry.setStatus(0);
                        storeRecord(PollTask2.buddyList.
                            getCtValue(this.pendingEvent.uin),
                            this.pendingRecord);

                        RequestBase shadowEntry = new RequestBase(1,
                            this.pendingEvent.uin,
                            PollTask2.buddyList.getProfileUin(),
                            this.pendingEvent.text,
                            (byte) 0);
                        shadowEntry.setStatus(7);
                        storeRecord(PollTask2.buddyList.
                            getCtValue(this.pendingEvent.uin),
                            shadowEntry);
                    }
                } else {
                    simpleEntry.setStatus(0);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                    RequestBase duplicate = new RequestBase(1,
                        this.pendingEvent.uin,
                        PollTask2.buddyList.getProfileUin(),
                        this.pendingEvent.text,
                        (byte) 0);
                    duplicate.setStatus(7);
                    storeRecord(this.pendingEvent.uin,
                        duplicate);
                }
                break;

            case 44:
                // Type 44 adds the contact and stores one notice with status 0.
                PollTask2.messageSync.addMessage(contact.uin);
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                if (this.pendingEvent.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingEvent.uin) == 0L) {
                        this.pendingRecord.setStatus(0);
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingEvent.uin
                        },
                            this);
                    } else {
                        this.pendingRecord.setStatus(0);
                        storeRecord(PollTask2.buddyList.
                            getCtValue(this.pendingEvent.uin),
                            this.pendingRecord);
                    }
                } else {
                    this.pendingRecord.setStatus(0);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                }
                break;

            case 41:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                if (this.pendingEvent.uin > 2700000000L) {
                    if (PollTask2.buddyList.
                        getCtValue(this.pendingEvent.uin) == 0L) {
                        this.pendingRecord.setStatus(6);
                        PollTask2.protocol.sendLongArray(new long[] {
                            this.pendingEvent.uin
                        },
                            this);
                    } else {
                        this.pendingRecord.setStatus(6);
                        storeRecord(PollTask2.buddyList.
                            getCtValue(this.pendingEvent.uin),
                            this.pendingRecord);
                    }
                } else {
                    this.pendingRecord.setStatus(6);
                    storeRecord(this.pendingEvent.uin,
                        this.pendingRecord);
                }
                break;

            case 186:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                this.pendingRecord.setStatus(7);
                // value must parse as a long. Otherwise parseLong throws before the alias is added
                // or anything is stored.
                BuddyListManager.addAlias(this.pendingEvent.
                    uin,
                    Long.parseLong(this.pendingEvent.
                    value));
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);
                break;

            case 187:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                this.pendingRecord.setStatus(6);
                this.pendingRecord.setStatus(6);
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);
                break;

            case 188:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                // Type 188 adds the contact and stores two notices, status 0 then status 7, and
                // pendingRecord ends as the second one.
                PollTask2.messageSync.addMessage(this.pendingEvent.
                    uin);
                this.pendingRecord.setStatus(0);
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);

                this.pendingRecord = new RequestBase(1,
                    this.pendingEvent.uin,
                    PollTask2.buddyList.getProfileUin(),
                    this.pendingEvent.text, (byte) 0);
                this.pendingRecord.setStatus(7);
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);
                break;

            case 189:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                PollTask2.messageSync.addMessage(this.pendingEvent.
                    uin);
                this.pendingRecord.setStatus(0);
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);
                break;

            case 190:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                this.pendingRecord.setStatus(1);
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);

                break;

            case 191:
                this.pendingEvent = contact;
                this.pendingRecord = simpleEntry;
                this.pendingRecord.setStatus(7);
                BuddyListManager.addAlias(this.pendingEvent.
                    uin,
                    Long.parseLong(this.pendingEvent.
                    value));
                storeRecord(this.pendingEvent.uin,
                                 this.pendingRecord);
                break;
            }
            // A notice stored directly above no longer waits for a lookup reply.
            if (this.pendingEvent == contact
                && !(contact.type >= 40 && contact.type <= 44
                    && contact.uin > 2700000000L
                    && (contact.type != 40
                        || String.valueOf(contact.uin).length() <= 10)
                    && PollTask2.buddyList.getCtValue(contact.uin) == 0L)) {
                // The condition above matches exactly the cases that sent a lookup, and those keep
                // their pending state. A type outside the switch leaves pendingEvent pointing at
                // an earlier event, so it is not cleared here either.
                this.pendingEvent = null;
                this.pendingRecord = null;
            }

            break;

        case PacketCodec.CMD_SEARCH:
            // User search result: one stranger entry per user found, for the result list.
            ListRecord found = (ListRecord) item;
            Vector users = new Vector();
            for (int i = 0; i < found.ids.length; i++) {
                // Byte values are masked with 0xFF so they read as 0 to 255; a stored -1 becomes
                // 255.
                CacheRecord user = new CacheRecord(found.ids[i], (short) (found.payload4[i] & 0xFF), (short) 9);
                user.setLabel(found.names[i]);
                user.setKind((short) (found.data[i] & 0xFF));
                user.setFlags((short) 0);
                users.addElement(user);
            }
            PollTask2.views.setItems(users);
            break;

        case 152:
            RecordData3 record = (RecordData3) item;
            PollTask2.views.addEntry(record.name,
                                                      record.timestamp4, record.size2, record.path, record.title);

            break;

        case 121:
            SystemEvent sysWrapper = (SystemEvent) item;
            // Signed in elsewhere: the session stops and does not reconnect by itself. Type 2 is a
            // notice for the user (a mail, a link) and leaves the session on.
            if (sysWrapper.type != 2) {
                PollTask2.stopAll();
                PollTask2.views.expand();
            }
            // With flag F set, a type 2 notice is not stored.
            if (sysWrapper.type == 2) {
                if (PollTask2.buddyList.isProfileFlagF()) {
                    return;
                }
                sendSystemNotice(sysWrapper);
            }
            break;

        case 164:
            // Command 164 is the lookup reply. A type 0 reply first stores the mapping from ids[0]
            // to names[0] parsed as a long, ignoring any parse failure, so getCtValue finds it
            // when the pending work runs below. Replies of other types skip the mapping but still
            // finish the pending work.
            switch (item.getType()) {
            case 0:
                ListRecord listItem = (ListRecord) item;
                // The mapping is kept only when ids and names have equal length and names[0] is
                // non-null.
                if (listItem != null && listItem.names[0] != null &&
                    listItem.ids.length == listItem.names.length) {
                    try {
                        PollTask2.buddyList.putCtMapping(
                            listItem.ids[0],
                            Long.parseLong(
                            listItem.names[0]));
                    } catch (Exception ex) {
                    }
                }
                break;
            }

            // Replies to a sendLongArray lookup. pendingEvent takes priority over pendingRequest.
            // Each is cleared when its reply is handled, so a second reply stores nothing.
            RequestBase pending = this.pendingRecord;
            this.pendingRecord = null;
            if (this.pendingEvent != null) {
                if (pending != null) {
                    // The notice is stored under pendingEvent.uin as it stands.
                    storeRecord(this.pendingEvent.uin, pending);
                }
                this.pendingEvent = null;
                return;
            }
            if (this.pendingRequest != null) {
                UserProfile request = this.pendingRequest;
                this.pendingRequest = null;
                if (pending != null) {
                    storeRecord(request.uin, pending);
                } else if (request.type == 9 || request.type == 10) {
                    handleRequest(request);
                } else if (request.type == 140) {
                    handleGroupInfo(request);
                } else {
                    handleNotice(request);
                }
            }
            break;

        case 119:
            DataPacket raw = (DataPacket) item;
            // Command 119 goes to chatListener when one is set.
            sendRaw(raw.type4, raw.status, raw.text,
                            raw.data);
            break;

        case 131:
            PollTask2.messageSync.onPacket(item);
            break;

        case 134:
            FlagMessage flagRecord = (FlagMessage) item;
            PollTask2.views.setMode(flagRecord.flag);
            break;

        case 99:
            DetailReply code = (DetailReply) item;
            // Only the first element of each array is used. Each value defaults to -1, or to an
            // empty string for tags, when its array is null or empty. The first tag is trimmed, so
            // " x " becomes "x".
            byte transferResend1 = -1;
            byte transferResend2 = -1;
            String transferResendHint = "";
            long hintFlag = -1L;
            byte payloadFlag1 = -1;
            byte payloadFlag2 = -1;

            if (code.payload3 != null && code.payload3.length > 0) {
                transferResend1 = code.payload3[0];
            }
            if (code.signature != null && code.signature.length > 0) {
                transferResend2 = code.signature[0];
            }
            if (code.tags != null && code.tags.length > 0) {
                transferResendHint = code.tags[0].trim();
            }
            if (code.ids != null && code.ids.length > 0) {
                hintFlag = code.ids[0];
            }
            if (code.cover != null && code.cover.length > 0) {
                payloadFlag1 = code.cover[0];
            }
            if (code.thumbnail != null && code.thumbnail.length > 0) {
                payloadFlag2 = code.thumbnail[0];
            }
            PollTask2.notifier.showDetail(code.kind,
                code.timestamp3,
                code.status, code.text,
                transferResend1, transferResend2, transferResendHint,
                hintFlag, payloadFlag1, payloadFlag2);
            break;

        case 132:
            PollTask2.messageSync.onPacket(item);
            break;

        case 101:
            PacketHeader2 resend = (PacketHeader2) item;
            // Subtype 11 becomes a type 4 entry for the sender in timestamp2, and subtypes 169 and
            // 181 go to the file transfer.
            switch (resend.subType) {
            case 11:
                Message sync = (Message) item;
                RequestBase shadowEntry = new RequestBase(4,
                    ((TimedMessage)sync).timestamp2,
                    PollTask2.buddyList.
                    getProfileUin(),
                    sync.text, (byte) 0);
                CacheRecord filtered = MessageSyncHandler.
                                       findFiltered(((TimedMessage)sync).timestamp2);
                // A missing filtered record counts as not dirty, so its message is dispatched.
                if (filtered == null || !filtered.dirty) {
                    dispatchRecord(((TimedMessage)sync).timestamp2,
                                    shadowEntry);
                }
                break;

            case 169:
                 // fall through
            case 181:
                PollTask2.fileTransfer.onPacket(item);
                break;
            }

            break;
        }
    }

    private static void sendRaw(byte type, byte flag,
                                String entry, byte[] info) {
        // Does nothing while no chat listener is set.
        if (PollTask2.chatListener != null) {
            PollTask2.chatListener.onRawMessage(type, flag, entry, info);
        }
    }

    /**
     * Sends a string command with this object as listener; nothing is recorded locally.
     */
    public final void sendByName(byte type,
                                 String textContent) {
        PollTask2.protocol.sendStringCommand(type, textContent,
            this);
    }

    public final void sendByCode(byte type, byte flag) {
        PollTask2.protocol.sendByteCommandPair(type, flag,
            this);
    }

    /**
     * An id of 0 clears and removes every recent chat. The system message session's id clears and
     * removes only that chat, at its first match. Any other id changes nothing.
     */
    public final void clearRecent(long requestSeq) {
        if (requestSeq == 0L) {
            for (int i = 0; i < this.recent.size(); i++) {
                ChatEntry task = (ChatEntry)
                                               this.recent
                                 .elementAt(i);
                task.clear();
            }
            this.recent.removeAllElements();
        } else if (requestSeq ==
                   MessageSyncHandler.systemMessage.
                   getId()) {
            for (int i = 0; i < this.recent.size(); i++) {
                ChatEntry task = (ChatEntry)
                                               this.recent
                                 .elementAt(i);
                long accountId = task.getCacheId();
                if (accountId == requestSeq) {
                    task.clear();
                    this.recent.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Adds a type 5 join entry carrying the comment, or an empty string, to the target chat. The
     * target is the filtered record for a positive id, else createOrFind with the token, else a
     * new record built with the short value 9 and profileCode. The chat is marked delivered, and
     * also deleted in states 9 and 3. Unlike dispatchRecord, the chat moves to the front of recent
     * whatever canSend returns.
     */
    private void handleJoin(long sequenceNumber, String groupId,
                             String token, String comment,
                             int profileCode) {
        if (comment == null || comment.length() == 0) {
            comment = "";
        }
        RequestBase joinCard = new RequestBase(5, sequenceNumber,
            PollTask2.buddyList.getProfileUin(), comment);

        joinCard.timestamp = new Date().getTime();
        CacheRecord joinTarget = null;

        if (sequenceNumber > 0L) {
            joinTarget = MessageSyncHandler.findFiltered(
                sequenceNumber);
        }
        if (joinTarget == null) {
            joinTarget = MessageSyncHandler.createOrFind(sequenceNumber,
                token);
        }
        if (joinTarget == null) {
            joinTarget = new CacheRecord(sequenceNumber,
                                                       groupId, token,
                                                       (short) 9, profileCode);
        }
        joinTarget.addEntry(joinCard);
        MessageSyncHandler.markDelivered(((ChatEntry)joinTarget));

        if (joinTarget.getState() == 9 ||
            joinTarget.getState() == 3) {
            MessageSyncHandler.markDeleted(((ChatEntry)joinTarget));
        }

        PollTask2.views.canSend(joinTarget, joinCard);
        addRecent(joinTarget);
        joinTarget.notifyChanged();
    }

    private void handleEvent(short requestCode, long requestSeq,
                              String groupId, String token,
                              String comment) {
        // Types 7 and 12 join with profile code 101, and types 8 and 11 with 100; any other type
        // is ignored.
        switch (requestCode) {
        case 7:
            handleJoin(requestSeq, groupId, token, comment,
                        101);
            break;

        case 8:
            handleJoin(requestSeq, groupId, token, comment,
                        100);
            break;

        case 12:
            handleJoin(requestSeq, groupId, token, comment,
                        101);
            break;

        case 11:
            handleJoin(requestSeq, groupId, token, comment,
                        100);
        }
    }

    /**
     * Stores a tip as a notice with status 14 under the fixed id 9902, carrying the push type,
     * title and text. A push without a tip is ignored.
     */
    private void handleTip(UserProfile profile) {
        if (profile == null || profile.tip == null) {
            return;
        }
        RequestBase result = new RequestBase(1, 9902L,
            PollTask2.buddyList.getProfileUin(),
            profile.type, profile.tip.tipTitle,
            profile.tip.tipText);
        result.status = 14;
        result.timestamp = new Date().getTime();
        storeRecord(9902L, result);
    }

    /**
     * The group joins the group list under key (under the list's lock, so the key change and the
     * registration happen together) and its details are requested.
     */
    private static void joinGroup(long uin, long key) {
        synchronized (PollTask2.buddyList.getPendingList()) {
            PollTask2.downloadTask.addTorrent(uin);
            // Only a group found after addTorrent gets the key and is opened.
            RecentItem group = DownloadTask2.findTorrentById(uin);
            if (group != null) {
                group.setKey(key);
                PollTask2.downloadTask.open(uin);
            }
        }
    }

    /**
     * Handles group pushes 34 to 38; each stores a notice whose text comes from describeEvent.
     * Statuses are 19 for 34 and 37, 21 for 35, 20 for 36 and 22 for 38. Types 36 and 38 also add
     * the group, keyed by the time range start or the created group id. describeEvent may return
     * an empty string while an id lookup runs; the notice is stored anyway.
     */
    private void handleGroupEvent(UserProfile profileEntry) {
        RequestBase outbox = new RequestBase(1,
                                       profileEntry.
                                       uin,
                                       PollTask2.buddyList
                                       .getProfileUin(),
                                       profileEntry.
                                       text, (byte) 0);
        outbox.timestamp = new Date().getTime();

        switch (profileEntry.type) {
        case 34:
            outbox.setText(
                describeEvent(profileEntry));
            outbox.status = 19;

            PacketHeader3 header =
                profileEntry.groupChange;

            // A member joined or left: the member list of that group is fetched again when it
            // is the one open.
            RecentItem changedGroup = DownloadTask2.findTorrentById(profileEntry.uin);
            if (changedGroup != null && header != null
                    && PollTask2.downloadTask.currentTorrent != null
                    && PollTask2.downloadTask.currentTorrent.getId() == profileEntry.uin) {
                PollTask2.downloadTask.start(changedGroup);
            }
            storeRecord(profileEntry.uin, outbox);
            break;

        case 35:
            outbox.setText(
                describeEvent(profileEntry));
            outbox.status = 21;
            storeRecord(profileEntry.uin, outbox);
            break;

        case 36:
            outbox.setText(
                describeEvent(profileEntry));
            outbox.status = 20;
            joinGroup(profileEntry.uin, profileEntry.timeRange.startTime);
            storeRecord(profileEntry.uin, outbox);
            break;

        case 37:
            outbox.setText(
                describeEvent(profileEntry));
            outbox.status = 19;
            storeRecord(profileEntry.uin, outbox);
            break;

        case 38:
            outbox.setText(
                describeEvent(profileEntry));
            outbox.status = 22;
            joinGroup(profileEntry.uin, profileEntry.groupCreated.groupId);
            storeRecord(profileEntry.uin, outbox);
            break;
        }

    }

    /**
     * Builds the Chinese notice text for group pushes 34 to 38, or returns an empty string for
     * other types. Member ids above 2700000000 are shown through the stored mapping. When no
     * mapping is stored yet, a lookup is sent and the empty text is returned at once.
     */
    private String describeEvent(UserProfile stateEntry) {
        String msg = "";
        switch (stateEntry.type) {
        case 34:
            PacketHeader3 groupChange = stateEntry.
                                                            groupChange;
            String name = lookupName(groupChange.senderId);
            // Change type 1 says the group was dissolved, and type 3 says a member was removed.
            // Type 2 says a member left. For type 3, when the removed id in timestamp equals the
            // own uin, the text says you were removed by the remover; otherwise it says the
            // remover removed that member. Each text ends with the group name and id in brackets.
            if (1 == groupChange.type) {
                msg = (new StringBuffer()).append("群:")
                    .append(name)
                    .append(
                    "(")
                    .append(groupChange.senderId)
                    .append(")")
                    .append("已解散")
                    .toString();
            } else if (3 == groupChange.type) {
                // Example: own uin equal to timestamp, message "A", target 123 and group "G" with
                // id 456 give 您已被A(123)移出群: followed by a new line and G(456).
                if (PollTask2.getProfileUin() ==
                    groupChange.timestamp) {
                    if (groupChange.targetId > 2700000000L) {
                        if (PollTask2.buddyList.
                            getCtValue(groupChange.
                            targetId) ==
                            0L) {
                            PollTask2.protocol.sendLongArray(new long[] {
                                groupChange.
                                targetId
                            },
                                this);

                            return msg;
                        }
                        msg = (new StringBuffer()).append("您已被")
                              .append(groupChange.message)
                              .append("(")
                              .append(PollTask2.buddyList.
                              getCtValue(groupChange.
                                targetId)).
                              append(")").append("移出群:\n")
                              .append(name).append(
                                  "(").append(groupChange.senderId).
                              append(")").toString();
                    } else {
                        msg = (new StringBuffer()).append("您已被")
                              .append(groupChange.message)
                              .append("(")
                              .append(groupChange.targetId).
                              append(")").append("移出群:\n")
                              .append(name).append(
                                  "(").append(groupChange.senderId).
                              append(")").toString();
                    }
                } else {
                    if (groupChange.targetId >
                        2700000000L) {
                        if (PollTask2.buddyList.
                            getCtValue(groupChange.
                            targetId) ==
                            0L) {
                            PollTask2.protocol.sendLongArray(new long[] {
                                groupChange.
                                targetId
                            },
                                this);

                            return msg;
                        }
                        if (groupChange.timestamp >
                            2700000000L) {
                            if (PollTask2.buddyList.
                                getCtValue(
                                groupChange.
                                timestamp) ==
                                0L) {
                                PollTask2.protocol.sendLongArray(new long[] {
                                    groupChange.
                                    timestamp
                                },
                                    this);

                                return msg;
                            }
                            msg = (new StringBuffer()).append(groupChange.
                                message)
                                  .append("(").append(PollTask2.buddyList.
                                getCtValue(groupChange.
                                targetId)).append(
                                    ")").append("已将").append(PollTask2.buddyList.
                                getCtValue(groupChange.timestamp)).append(
                                    "移出群:\n").append(name).append(
                                "(")
                                  .append(groupChange.senderId).append(")")
                                  .toString();
                        } else {
                            msg = (new StringBuffer()).append(groupChange.
                                message)
                                  .append("(")
                                  .append(PollTask2.buddyList.
                                getCtValue(groupChange.
                                targetId))
                                  .append(")").append("已将").append(groupChange.
                                timestamp)
                                  .append("移出群:\n").append(name).append("(")
                                  .append(groupChange.senderId).append(")")
                                  .toString();
                        }
                    } else if (groupChange.timestamp > 2700000000L) {
                        if (PollTask2.buddyList.
                            getCtValue(groupChange.
                            timestamp) == 0L) {
                            PollTask2.protocol.sendLongArray(new long[] {
                                groupChange.
                                timestamp
                            },
                                this);

                            return msg;
                        }
                        msg = (new StringBuffer()).append(groupChange.
                            message)
                              .append("(").append(groupChange.
                            targetId)
                              .append(")").append("已将").append(PollTask2.buddyList.
                            getCtValue(groupChange.timestamp)).append(
                                "移出群:\n")
                              .append(name).append("(").append(groupChange.
                            senderId)
                              .append(")").toString();
                    } else {
                        msg = (new StringBuffer()).append(groupChange.
                            message)
                              .append("(").append(groupChange.
                            targetId)
                              .append(")").append("已将").append(groupChange.
                            timestamp)
                              .append("移出群:\n").append(name).append("(")
                              .append(groupChange.senderId).append(")")
                              .toString();
                    }
                }
            } else if (2 == groupChange.type) {
                if (groupChange.timestamp > 2700000000L) {
                    if (PollTask2.buddyList.getCtValue(
                        groupChange.
                        timestamp) == 0L) {
                        PollTask2.protocol.sendLongArray(new long[] {
                            groupChange.
                            timestamp
                        },
                            this);

                        return msg;
                    }
                    // For a large id, the text shows PollTask2.toLocalTime of the id once a
                    // mapping is known to exist.
                    msg = (new StringBuffer()).append(PollTask2.toLocalTime(
                        groupChange
                        .timestamp))
                          .append("已退出群：\n")
                          .append(name).append(
                        "(")
                          .append(groupChange.senderId).append(")").toString();
                } else {
                    msg = (new StringBuffer()).append(groupChange.timestamp)
                          .append("已退出群：\n").append(name).append("(")
                          .append(groupChange.senderId).append(")").toString();
                }
            }
            break;

        case 35:
            // Sets pendingRequest for the lookup below. The caller stores the notice itself, with
            // an empty body while the lookup runs.
            this.pendingRequest = stateEntry;
            FileInfo fileRequest = this.pendingRequest.fileInfo;

            // The group id is in size, the applicant in modified and the request note in path.
            String name2 = lookupName(fileRequest.size);
            if (fileRequest.modified > 2700000000L) {
                if (PollTask2.buddyList.getCtValue(fileRequest.modified) ==
                    0L) {
                    PollTask2.protocol.sendLongArray(new long[] {
                        fileRequest.
                        modified
                    },
                        this);

                    return msg;
                }
                msg = (new StringBuffer()).append(PollTask2.buddyList.
                    getCtValue(fileRequest.
                    modified)).
                      append("申请加入群：\n").append(name2).append("(")

                      .append(fileRequest.
                    size).append(")").append("\n附加信息：\n").append(fileRequest.path)
                      .toString();
            } else {
                msg = (new StringBuffer()).append(fileRequest.modified)
                      .append("申请加入群：\n")
                      .append(name2).append(
                    "(").append(fileRequest.size).append(")").append("\n附加信息：\n").append(fileRequest.
                    path)
                      .toString();
            }
            break;

        case 36:
            TimeRange timeRangeTask = stateEntry.
                                     timeRange;
            // The id of the member who approved the request is in endTime.
            if (timeRangeTask.endTime > 2700000000L) {
                if (PollTask2.buddyList.getCtValue(
                    timeRangeTask.endTime) == 0L) {
                    PollTask2.protocol.sendLongArray(new long[] {
                        timeRangeTask.
                        endTime
                    },
                        this);

                    return msg;
                }
                msg = (new StringBuffer()).append(PollTask2.buddyList.
                    getCtValue(timeRangeTask.
                    endTime))
                      .append("已通过您的加群请求").toString();
            } else {
                msg = (new StringBuffer()).append(timeRangeTask.
                    endTime)
                      .append("已通过您的加群请求")
                      .toString();
            }
            break;

        case 37:
            PacketInfo packetInfo = stateEntry.
                                         packetInfo;
            // The id of the member who refused is in timestamp, and the note is in name.
            if (packetInfo.timestamp > 2700000000L) {
                if (PollTask2.buddyList
                    .getCtValue(packetInfo.timestamp) == 0L) {
                    PollTask2.protocol.sendLongArray(new long[] {
                        packetInfo.
                        timestamp
                    },
                        this);

                    return msg;
                }
                msg = (new StringBuffer()).append(PollTask2.buddyList.
                    getCtValue(packetInfo.
                    timestamp))
                      .append("拒绝了您的加群请求。")
                      .append("\n附加信息：\n").append(packetInfo.name)
                      .toString();
            } else {
                msg = (new StringBuffer()).append(packetInfo.timestamp)
                      .append("拒绝了您的加群请求。")
                      .append("\n附加信息：\n").append(packetInfo.name)
                      .toString();
            }
            break;

        case 38:
            GroupCreated createTask = stateEntry.
                                     groupCreated;
            msg = (new StringBuffer()).append("创建群成功，群号码为：")
                  .append(createTask.groupId).append(" ！").toString();
            break;
        }

        return msg;
    }

    /**
     * Name of the group with this id, or an empty string when none is found.
     */
    private static String lookupName(long senderId) {
        RecentItem fromRecent = DownloadTask2.findTorrentByHash(senderId);
        return (fromRecent != null) ? fromRecent.getName() : "";
    }
}
