/*
 * Runs one file transfer at a time, using session packets for control and HTTP for the file data.
 * An outgoing transfer (type 0) is hashed and announced by start. checkTimeouts waits until a
 * server reply has set its endpoint (locked), then POSTs chunks, and each acknowledged Range
 * offset in onReply leads requestChunk to send the next one. An incoming transfer (type 1) is
 * accepted through setStream, gets its endpoint from a server reply, and fetches ranges whose
 * bodies onReply appends to the task's resource. Packets enter through onPacket and HTTP results
 * through onReply and onError, and all of them move currentTask.count; dispatchByState turns
 * terminal counts into a status report and a release. checkTimeouts must be called periodically:
 * it starts the first chunk, advances size, and pauses a transfer after 120000 ms without
 * activity.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class FileTransferManager implements EventListener, DataListener {

    /**
     * Owner screen; its messageScreen receives unread-state changes and its pollTask receives
     * status reports.
     */
    public MainScreen host;

    /**
     * The single running transfer, or null when idle. It is volatile because start reads it
     * between its two locked sections while other callbacks may clear it.
     */
    public volatile ConnectionState currentTask;

    /**
     * Zero-length array used only as a monitor; the callbacks that change currentTask synchronize
     * on it.
     */
    int[] lock = new int[0];
    /**
     * Set once checkTimeouts has sent the list request; until then, plugin notices of subtype 169
     * are ignored while no task is current.
     */
    boolean listRequested = false;

    /**
     * Recent tasks, capped at five by enqueue; the oldest sits at index 0 and is dropped first.
     */
    Vector tasks;

    /**
     * Receives task outcomes from dispatchByState, dispatchPlain and reportStatus.
     */
    ResponseHandler responseHandler = null;

    /**
     * Together with lastActivityTime, this drives the 120000 ms inactivity pause in checkTimeouts;
     * markActive sets both and markIdle clears both.
     */
    public boolean active = false;

    /**
     * checkTimeouts sends the list request only when this is positive and more than 10000 ms in
     * the past, so the initial -1 keeps the request off.
     */
    long lastListTime = -1;

    private long lastActivityTime = 0;

    /**
     * Set when a kind-5 server reply ends the unread listing.
     */
    public boolean finished = false;

    /**
     * Source of the random size steps in checkTimeouts.
     */
    private Random random;

    static FileTransferManager instance;

    /**
     * Ends the current transfer. The task's own release runs only when its status is 1; then
     * currentTask is cleared and the activity clock stopped, so checkTimeouts stops acting. With
     * no current task it only marks idle.
     */
    public final void release() {
        synchronized (lock) {
            // 释放所有数据
            if (currentTask != null) {
                if (currentTask.status == 1) {
                    currentTask.release();
                }
                currentTask = null;
            }

            markIdle();
        }
    }

    /**
     * Package-private; starts with an empty task list and no current task.
     */
    FileTransferManager(MainScreen host) {

        this.host = host;

        random = new Random();

        tasks = new Vector();
    }

    /**
     * Reads the next chunk of an outgoing file into task.hash and POSTs it. The position only
     * chooses the chunk size, because readBytes always reads from task.offset. Position 0 marks
     * the first chunk: it also sets count 3 and level 2 and reads 1024 bytes, or the whole file
     * when it is 1024 bytes or less. Later chunks are PROTOCOL_VERSION bytes, or whatever remains.
     * Example: a 5000-byte file at position 4500, with PROTOCOL_VERSION at least 500, reads the
     * last 500 bytes.
     */
    private void requestChunk(ConnectionState task, long position) {
        if (position == 0L) {
            task.count = 3;
            task.level = 2;
            if (task.pending.getLength() > 1024L) {
                readBytes(task, 1024);
            } else {
                // Small files are sent whole; task.position is not updated on this path because
                // readBytes is bypassed.
                task.hash = task.pending.readAll();
            }
        } else if (position + ConnectionState.PROTOCOL_VERSION < task.pending.getLength()) {
            readBytes(task, ConnectionState.PROTOCOL_VERSION);
        } else {
            readBytes(task, (int) (task.pending.getLength() - position));
        }

        sendRangeRequest(task);
    }

    /**
     * Reads length bytes starting at task.offset, the last offset the server confirmed, and
     * records the end of that read in task.position. It does nothing when the task or its source
     * is null.
     */
    private static void readBytes(ConnectionState task, int length) {
        if (task != null && task.pending != null) {
            // skip ahead in the source when the confirmed offset is past what has been read
            if (task.offset > task.pending.getLength() - task.pending.getRemaining()) {
                try {
                    FileSource source = task.pending;
                    // The read position is length minus remaining. Example: length 5000, remaining
                    // 4000 and offset 1500 mean 1000 bytes have been read and 500 are skipped.
                    long skipped = task.offset - (task.pending.getLength() - task.pending.getRemaining());
                    // skip may move fewer bytes than asked, so it loops and keeps remaining in
                    // step; a result of 0 or less ends the loop, and the read starts wherever the
                    // stream stopped.
                    while (skipped > 0) {
                        long actual = source.stream.skip(skipped);
                        if (actual <= 0) {
                            break;
                        }
                        source.remaining -= actual;
                        skipped -= actual;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            task.hash = task.pending.read(length);
            // position marks where this chunk ends; checkTimeouts moves size toward it.
            task.position = task.offset + (long) length;
        }
    }

    /**
     * The POST body is the chunk in task.hash, with its MD5 sent as bmd5. The Range header starts
     * at the confirmed offset. The request is stored in downloadRequest so onReply ignores
     * replies to earlier chunks.
     */
    private void sendRangeRequest(ConnectionState task) {
        // url and endUrl come from the type-1 server reply and title from start's digest; filesize
        // is the whole file length, not the chunk length.
        String baseUrl = task.endUrl;
        String ukey = task.url;
        String fileKey = task.title;
        String fileSize = "" + task.pending.getLength();
        String range = "bytes=" + task.offset + "-";
        String blockMd5 = ByteUtil.toText(Md5Digest.digestBytes(task.hash));
        // The ver value is the same fixed 1223 used in endUrl for incoming transfers.
        String fullUrl = baseUrl + "/?ver=" + "1223" + "&ukey=" + ukey + "&filekey=" + fileKey + "&filesize=" + fileSize + "&bmd5=" + blockMd5;
        HttpRequest request = new HttpRequest(fullUrl, task.hash, this);
        request.addHeader("Range", range);
        request.method = "POST";
        request.httpVersion = 5;
        // This is stored on currentTask rather than on the argument; every caller passes
        // currentTask, so both are the same object.
        this.currentTask.downloadRequest = request;
        GameApp.httpClient.submit(request);
    }

    /**
     * Handles HTTP success for both directions under the lock. A 206 carries a range body for an
     * incoming transfer, and a 200 acknowledges a POSTed chunk. Replies to anything but the latest
     * request stored on the task are dropped or cancelled. Any exception, including a missing or
     * non-numeric header, ends in cancelling the request by its serial.
     */
    public final void onReply(HttpRequest request, HttpRequest response) {
        synchronized (this.lock) {
            try {
                if (this.currentTask == null) {
                    // Thrown so the catch below cancels the request when the transfer has already
                    // ended.
                    throw new Exception("send or recv canceled");
                }

                // Statuses other than 200 and 206 are ignored without a retry.
                if (response.status != 200) {
                    if (response.status == 206) {
                        // Only the latest range request counts; a reply to an older one is
                        // cancelled.
                        if (this.currentTask.uploadRequest != request) {
                            throw new Exception("send or recv canceled");
                        }

                        // Restarts the activity clock and restores a count saved by a timeout
                        // pause.
                        this.markActiveAndResume();
                        if (this.currentTask.resource != null) {
                            try {
                                this.currentTask.resource.stream.write(response.getBody());
                                ConnectionState task = this.currentTask;
                                // offset counts the bytes written so far.
                                task.offset += (long) response.getBody().length;
                                // Reaching endTime, the end of the window that requestRangeFrom
                                // asked for, requests the next window; this uses the same
                                // online-or-Nokia test that chose windowed ranges there.
                                if ((GameApp.httpClient.isOnline() || PlatformInfo.isNokiaPlatform()) && this.currentTask.offset == this.currentTask.endTime) {
                                    this.requestRangeFrom(this.currentTask, (int) this.currentTask.offset);
                                }

                                // time is the total size from the offer, so equality means the
                                // whole file has arrived; that is reported with status 3.
                                if (this.currentTask.offset == this.currentTask.time) {
                                    this.sendStatus((byte) 3);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return;
                }

                // A 200 for anything but the latest stored chunk request is ignored.
                if (this.currentTask.downloadRequest != request) {
                    return;
                }

                // A 200 for a GET request restarts range fetching from the current offset.
                if ("GET".equals(request.method)) {
                    this.markActiveAndResume();
                    this.requestRangeFrom(this.currentTask, (int) this.currentTask.offset);
                    return;
                }

                this.markActiveAndResume();
                // User-ReturnCode 0 means the chunk was accepted; the Range header then holds the
                // confirmed byte count as a plain number.
                if (response.getHeader("User-ReturnCode").equals("0")) {
                    int confirmed;
                    // A confirmed offset that is not past the current one is a repeated or stale
                    // acknowledgement and is ignored.
                    if ((confirmed = Integer.parseInt(response.getHeader("Range"))) <= this.currentTask.offset) {
                        return;
                    }

                    this.currentTask.offset = (long) confirmed;
                    // size follows the confirmed bytes; between acknowledgements, checkTimeouts
                    // may move it ahead toward position.
                    this.currentTask.size = (long) confirmed;
                    // The file is complete when the confirmed offset equals its length. Status 0
                    // is sent, and level 3 marks the end so that resume can resend that status.
                    if (this.currentTask.offset + ConnectionState.PROTOCOL_VERSION >= this.currentTask.pending.getLength() && this.currentTask.offset == this.currentTask.pending.getLength()) {
                        this.sendStatus((byte) 0);
                        this.currentTask.level = 3;
                        return;
                    }

                    // Otherwise the next chunk is read from the new offset; because the offset is
                    // nonzero, it is a full PROTOCOL_VERSION chunk or the tail.
                    this.requestChunk(this.currentTask, this.currentTask.offset);
                }
            } catch (Exception e) {
                NetworkChecker checker = GameApp.httpClient;
                checker.cancelById(request.serial);
            }

        }
    }

    /**
     * Retries after an HTTP failure. Outgoing tasks resend the chunk still held in task.hash,
     * since offset has not moved, unless the response url is "error"; that ends the task with
     * count 36. Incoming tasks re-request the range from the bytes already written.
     */
    public final void onError(HttpRequest request, HttpRequest response) {
        synchronized (this.lock) {
            if (this.currentTask == null) {
                return;
            }

            if (this.currentTask.type == 0) {
                if ("error".equals(response.url)) {
                    this.currentTask.count = 36;
                    this.dispatchByState(this.currentTask);
                } else {
                    this.markActiveAndResume();
                    this.sendRangeRequest(this.currentTask);
                }
            } else if (this.currentTask.type == 1) {
                this.requestRangeFrom(this.currentTask, (int) this.currentTask.offset);
            }

        }
    }

    public final boolean onCheck(HttpRequest request, HttpRequest response, int attempt) {
        return true;
    }

    /**
     * Entry point for session packets; nothing is processed while logged out. Sequence 101 carries
     * plugin notices (subtype 169) and transfer messages (subtype 181), and sequence 144 carries
     * server replies; both are handled under the lock.
     */
    public final void onPacket(PacketFrame frame) {
        if (!PollTask2.isLoggedIn()) {
            return;
        }

        // Frame type 1 reports a command error and is only logged.
        if (frame.type == 1) {
            ErrorReport.logCommandError(frame.getSequence(), frame.label);
            return;
        }

        switch (frame.getSequence()) {
            case 101:
                PacketHeader2 header = (PacketHeader2) frame;
                synchronized (this.lock) {
                    dispatch:
                    switch (header.subType) {
                        case 169:
                            // Plugin notices matter only while a transfer runs or after the list
                            // request.
                            if (!this.listRequested && this.currentTask == null) {
                                return;
                            }

                            PluginData plugin;
                            if ((plugin = (PluginData) frame).type == 1) {
                                // A notice for the current incoming task that still lacks a
                                // thumbnail supplies it; requestFinish then sends it and sets
                                // level 5.
                                if (this.currentTask != null && this.currentTask.createdAt == ((TimedMessage) plugin).timestamp2 && this.currentTask.thumbnail == null && this.currentTask.type == 1) {
                                    this.currentTask.thumbnail = plugin.signature;
                                    this.requestFinish(this.currentTask);
                                    break;
                                }

                                if (!PlatformInfo.mediaEnabled) {
                                    return;
                                }

                                // Otherwise the notice names a file held on the server. It is
                                // fetched over HTTP by buddy uin and decoded uuid, and a throwaway
                                // task with count 34 only flags the conversation as unread.
                                long buddyUin = ((TimedMessage) plugin).timestamp2;
                                String uuid = ByteUtil.decode(plugin.signature, 0, plugin.signature.length);
                                String url = UpgradeForm.appendGKey("http://transfer.example/sendFromMobile/onewayRequest?type=getfile&buddyuin=" + buddyUin + "&uuid=" + uuid + "&filetype=" + 2);
                                HttpRequest request = new HttpRequest(url, null, this);
                                GameApp.httpClient.submit(request);
                                ConnectionState task;
                                (task = new ConnectionState()).updatedAt = PollTask2.currentTime();
                                task.createdAt = ((TimedMessage) plugin).timestamp2;
                                task.hidden = false;
                                task.count = 34;
                                this.dispatchByState(task);
                            }
                            break;
                        case 181:
                            DataMessage record;
                            // Kinds 1 and 5 create an incoming task. Kind 2 carries a state for
                            // the current task. Kinds 3 and 7 end a task whose title matches.
                            switch ((record = (DataMessage) frame).kind) {
                                case 1:
                                case 5:
                                    // A refused offer is answered with command kind+1 and flag 2.
                                    // Count 21 then removes the placeholder; a running transfer is left alone.
                                    if (!ProtocolSession.isVerbose() && record.level != 1 || !PlatformInfo.mediaEnabled && record.level == 1) {
                                        PollTask2.session.sendLongByteByteBytes(((TimedMessage) record).timestamp2, (byte) (record.kind + 1), (byte) 2, record.payload, this);
                                        ConnectionState rejected;
                                        (rejected = new ConnectionState()).createdAt = ((TimedMessage) record).timestamp2;
                                        rejected.count = 21;
                                        this.dispatchByState(rejected);
                                        return;
                                    }

                                    // Only one transfer can run, so an offer during another is
                                    // refused the same way and recorded with count 20, which
                                    // removes it without releasing the running task.
                                    if (this.currentTask != null) {
                                        PollTask2.session.sendLongByteByteBytes(((TimedMessage) record).timestamp2, (byte) (record.kind + 1), (byte) 2, record.payload, this);
                                        ConnectionState busy;
                                        (busy = new ConnectionState()).createdAt = ((TimedMessage) record).timestamp2;
                                        busy.count = 20;
                                        this.dispatchByState(busy);
                                        break dispatch;
                                    }

                                    Runtime runtime;
                                    (runtime = Runtime.getRuntime()).gc();
                                    long freeMemory = runtime.freeMemory();
                                    this.currentTask = new ConnectionState();
                                    // time holds the offered file size, and status holds the
                                    // offer's level, which chooses the size rules below.
                                    this.currentTask.time = record.time;
                                    this.currentTask.status = record.level;
                                    this.currentTask.createdAt = ((TimedMessage) record).timestamp2;
                                    this.currentTask.title = ByteUtil.toText(record.payload);
                                    this.currentTask.updatedAt = PollTask2.currentTime();
                                    this.currentTask.type = 1;
                                    this.currentTask.hidden = true;
                                    this.currentTask.kind = record.kind;
                                    long spareMemory = freeMemory - this.currentTask.time;
                                    this.currentTask.text = record.name;
                                    this.currentTask.count = 28;
                                    switch (this.currentTask.status) {
                                        case 1:
                                            this.currentTask.count = 28;
                                            break;
                                        case 2:
                                            // Status 2 is refused above 204800 bytes in every
                                            // case, and also when media is disabled and less than
                                            // 256000 bytes would remain. Example: a 300000-byte
                                            // file is refused even with media enabled, while a
                                            // 100000-byte file with 200000 spare bytes is refused
                                            // only when media is disabled.
                                            if (!PlatformInfo.mediaEnabled && spareMemory < 256000L || this.currentTask.time > 204800L) {
                                                this.currentTask.count = 23;
                                                PollTask2.session.sendLongByteByteBytes(((TimedMessage) record).timestamp2, (byte) (record.kind + 1), (byte) 2, record.payload, this);
                                                break;
                                            }

                                            long fileSize = this.currentTask.time;
                                            int sizeOrder = fileSize < 51200L ? -1 : (fileSize == 51200L ? 0 : 1);
                                            this.currentTask.count = 28;
                                            break;
                                        case 3:
                                            // Status 3 applies both limits only when media is
                                            // disabled; with media enabled, any size is accepted.
                                            // Example: 300000 bytes with media enabled gives count
                                            // 28.
                                            if (!PlatformInfo.mediaEnabled && (spareMemory < 256000L || this.currentTask.time > 204800L)) {
                                                this.currentTask.count = 23;
                                                PollTask2.session.sendLongByteByteBytes(((TimedMessage) record).timestamp2, (byte) (record.kind + 1), (byte) 2, record.payload, this);
                                                break;
                                            }

                                            this.currentTask.count = 28;
                                            break;
                                        default:
                                            break;
                                    }

                                    // Count 28 enqueues the new task. Count 23 removes it and,
                                    // because it is current, releases it, so a refused offer never
                                    // stays current.
                                    this.dispatchByState(this.currentTask);
                                    break dispatch;
                                case 2:
                                    // State 1 or 3 moves the current task to count 2, which
                                    // checkTimeouts turns into the first chunk once locked is set,
                                    // and priority keeps the state for sendFinish. State 2 gives
                                    // count 1, the only outcome here that is dispatched, and ends
                                    // the transfer. Other states change nothing.
                                    if (this.currentTask != null && this.currentTask.createdAt == ((TimedMessage) record).timestamp2) {
                                        if (record.state != 1 && record.state != 3) {
                                            if (record.state == 2) {
                                                this.currentTask.count = 1;
                                                break;
                                            }
                                        } else {
                                            this.currentTask.count = 2;
                                            this.currentTask.priority = record.state;
                                            this.markActiveAndResume();
                                        }
                                    }

                                    break dispatch;
                                case 3:
                                case 7:
                                    // The task ends only if both the uin and the digest title
                                    // match; outgoing tasks end with count 5 and incoming ones
                                    // with 26, and both are reported and released.
                                    if (this.currentTask != null && this.currentTask.createdAt == ((TimedMessage) record).timestamp2 && this.currentTask.title.equals(ByteUtil.toText(record.payload))) {
                                        if (this.currentTask.type == 0) {
                                            this.currentTask.count = 5;
                                        } else {
                                            this.currentTask.count = 26;
                                        }
                                        break;
                                    }

                                    break dispatch;
                                default:
                                    break dispatch;
                            }

                            this.dispatchByState(this.currentTask);
                            break;
                        default:
                            break;
                    }
                }

                return;
            case 144:
                synchronized (this.lock) {
                    ServerReply reply;
                    switch ((reply = (ServerReply) frame).type) {
                        // Type 1 gives the HTTP endpoint for outgoing chunks. It is taken once,
                        // before chunks start (level below 2), and locked stops a later reply from
                        // changing it.
                        case 1:
                            if (this.currentTask == null) {
                                return;
                            }

                            if (!this.currentTask.locked && this.currentTask.level < 2) {
                                if (reply.errorCode == 0L && reply.hostAddress != 0L) {
                                    this.markActiveAndResume();
                                    this.currentTask.thumbnail = reply.thumbnail;
                                    this.currentTask.url = ByteUtil.toText(reply.urlPath);
                                    // Port 80 is left out of the URL; any other port is appended
                                    // after a colon.
                                    this.currentTask.endUrl = "http://" + ByteUtil.toAddress(reply.hostAddress) + (reply.port == 80 ? "" : ":" + reply.port);
                                    this.currentTask.locked = true;
                                    break;
                                }

                                // An error code or a zero address ends the task with count 32.
                                this.currentTask.count = 32;
                                this.dispatchByState(this.currentTask);
                            }
                            break;
                        case 2:
                            if (this.currentTask == null) {
                                return;
                            }

                            // Count 6 means completion was already handled, so a repeated reply is
                            // dropped.
                            if (this.currentTask.count == 6) {
                                return;
                            }

                            if (reply.errorCode != 0L) {
                                this.currentTask.count = 32;
                                this.dispatchByState(this.currentTask);
                                return;
                            }

                            // An incoming task in count 30 (range fetch running) ends with count
                            // 31, which keeps the written file. Otherwise sendFinish sends the
                            // final notice and count 6 ends the task.
                            if (this.currentTask.count == 30) {
                                this.currentTask.count = 31;
                                this.dispatchByState(this.currentTask);
                            } else {
                                this.currentTask.count = 6;
                                this.sendFinish();
                                this.dispatchByState(this.currentTask);
                            }
                            break;
                        case 3:
                            // The null and error checks apply only to kind 6; other kinds do not
                            // need a current task.
                            if (reply.kind == 6) {
                                if (this.currentTask == null) {
                                    return;
                                }

                                if (reply.errorCode != 0L) {
                                    this.currentTask.count = 32;
                                    this.dispatchByState(this.currentTask);
                                    return;
                                }
                            }

                            // Kind 6 with one entry starts fetching the incoming file. The server
                            // may change the title, and the entry's host and key form endUrl for
                            // the range requests.
                            if (reply.kind == 6 && reply.count == 1) {
                                if (!this.currentTask.title.equals(ByteUtil.toText(reply.entries[0].title))) {
                                    this.currentTask.title = ByteUtil.toText(reply.entries[0].title);
                                }

                                this.currentTask.signature = reply.entries[0].signature;
                                this.currentTask.endUrl = "http://" + ByteUtil.toAddress(reply.entries[0].host) + "/?ver=" + "1223" + "&rkey=" + ByteUtil.toText(reply.entries[0].key);
                                ConnectionState task = this.currentTask;
                                // Count 30 and level 6 let resume restart range fetching after a
                                // pause.
                                task.count = 30;
                                task.level = 6;
                                this.markActive();
                                this.requestRangeFrom(task, 0);
                                return;
                            }

                            // Kind 5 is a page of unread entries; any other kind is ignored.
                            if (reply.kind != 5) {
                                return;
                            }

                            // An empty page ends the listing and flushes unread state.
                            if (reply.count <= 0) {
                                this.finished = true;
                                this.host.messageScreen.flushUnread();
                                return;
                            }

                            int index = 0;

                            // Each entry is marked as no longer unread. Action 0 asks for the next
                            // page starting at start plus end, for example 20 after a page with
                            // start 0 and end 20; action 1 ends the listing. The break then falls
                            // through to the return below.
                            while (true) {
                                if (index >= reply.entries.length) {
                                    if (reply.action == 0) {
                                        PollTask2.session.sendShortPair((short) 0, (short) (reply.start + reply.end), this);
                                    } else if (reply.action == 1) {
                                        this.host.messageScreen.flushUnread();
                                        this.finished = true;
                                    }
                                    break;
                                }

                                this.host.messageScreen.onUnreadChange(reply.entries[index].id, false);
                                ++index;
                            }
                        case 4:
                        case 5:
                        default:
                            return;
                        // Type 6 answers start's first message and is accepted only at level 0.
                        // Its rawData is the key for the upload record and is kept so that resume
                        // can resend it at level 1.
                        case 6:
                            if (this.currentTask == null) {
                                return;
                            }

                            if (this.currentTask.level > 0) {
                                return;
                            }

                            if (reply.errorCode != 0L) {
                                this.currentTask.count = 32;
                                this.dispatchByState(this.currentTask);
                                return;
                            }

                            this.currentTask.rawData = reply.rawData;
                            byte[] fileKey = ByteUtil.toBytes(this.currentTask.title);
                            // The digest title bytes fill both hash arguments.
                            this.sendUploadRequest(0L, reply.rawData, reply.rawData, (short) 0, this.currentTask.pending.getLength(), this.currentTask.text, fileKey, fileKey, "C:\\");
                            this.currentTask.level = 1;
                            this.markActiveAndResume();
                    }
                }
                break;
            default:
        }

    }

    /**
     * Begins an outgoing transfer for a task whose pending source is set. The task becomes current
     * and is enqueued under the lock, the file is hashed without holding the lock, and a second
     * locked block checks currentTask again because a cancel or failure in between leaves it null.
     */
    public final void start(long lastSeen, long lastSync, ConnectionState task) {
        byte[] digest;
        synchronized (this.lock) {
            this.currentTask = task;
            this.currentTask.type = 0;
            this.currentTask.lastSync = lastSync;
            this.currentTask.lastSeen = lastSeen;
            CacheRecord record;
            // When the cached record for createdAt is invalid at level 30 or 10, count 2 skips the
            // offer message below and lets checkTimeouts start sending once locked is set.
            if (!(record = PollTask2.getOrCreateRecord(this.currentTask.createdAt)).isValid() && (record.getLevel() == 30 || record.getLevel() == 10)) {
                this.currentTask.count = 2;
            }

            this.enqueue(this.currentTask);
        }

        try {
            ConnectionState current = this.currentTask;
            // only the leading part of large files is hashed
            long hashLength = current.pending.getLength() < 10002432L ? current.pending.getLength() : 10002432L;
            digest = Md5Digest.digestStream(current.pending.stream, hashLength);
        } catch (Exception e) {
            this.fail();
            return;
        }

        synchronized (this.lock) {
            if (this.currentTask != null) {
                this.markActive();
                // Hashing consumed the stream, so it is rewound before chunks are read; the digest
                // text becomes the title used in later commands and as filekey.
                this.currentTask.pending.reset();
                this.currentTask.title = ByteUtil.toText(digest);
                PollTask2.session.sendThreeLongs(this.currentTask.createdAt, lastSeen, lastSync, this);
                // Level 0 is the only step at which a type-6 server reply is accepted, and resume
                // resends the first message from it.
                this.currentTask.level = 0;
                if (this.currentTask.count != 2) {
                    PollTask2.session.sendLongStringBytes(this.currentTask.createdAt, this.currentTask.text, ByteUtil.toBytes(this.currentTask.title), (byte) this.currentTask.status, this.currentTask.pending.getLength(), this);
                }
            }
        }
    }

    private void sendUploadRequest(long target, byte[] key, byte[] key2, short flags, long length, String name, byte[] hash, byte[] hash2, String path) {
        PollTask2.session.sendRecord(0L, key, key2, (short) 0, length, name, hash, hash2, path, this);
    }

    /**
     * Sends a status byte keyed by the thumbnail for outgoing tasks and by the signature for
     * incoming ones; this class sends 0 when an outgoing file is confirmed complete and 3 when an
     * incoming file is complete or a task is suspended.
     */
    private void sendStatus(byte status) {
        PollTask2.session.sendLongBytesByte(this.currentTask.createdAt, this.currentTask.type == 0 ? this.currentTask.thumbnail : this.currentTask.signature, status, this);
    }

    /**
     * Builds the result byte for the final notice. It stays 0 unless the task is hidden and either
     * the cached record for createdAt is invalid at level 30 or 10, or priority is 3. Then status
     * 2 gives -127, status 3 gives -126, and status 1 gives -128 only with priority 3. Example:
     * hidden, priority 3 and status 1 gives -128; priority 1 with a valid record gives 0.
     */
    private void sendFinish() {
        CacheRecord record;
        byte result = 0;
        if (this.currentTask.hidden && (!(record = PollTask2.getOrCreateRecord(this.currentTask.createdAt)).isValid() && (record.getLevel() == 30 || record.getLevel() == 10) || this.currentTask.priority == 3)) {
            if (this.currentTask.status == 2) {
                result = -127;
            } else if (this.currentTask.status == 3) {
                result = -126;
            } else if (this.currentTask.status == 1 && this.currentTask.priority == 3) {
                result = -128;
            }
        }

        PollTask2.session.sendLongByteBytes(this.currentTask.createdAt, result, this.currentTask.thumbnail, this);
    }

    public final void markActive() {
        lastActivityTime = System.currentTimeMillis();
        active = true;
    }

    private void markIdle() {
        active = false;
        lastActivityTime = 0L;
    }

    /**
     * Like markActive, but it also undoes a timeout pause. Counts 7 and 25 are the paused states,
     * and flags holds the count that checkTimeouts saved. It needs a current task.
     */
    private void markActiveAndResume() {
        lastActivityTime = System.currentTimeMillis();
        active = true;
        if (currentTask.count == 7 || currentTask.count == 25) {
            currentTask.count = currentTask.flags;
        }

    }

    /**
     * Periodic tick. It may first send the one-time list request over HTTP and the session. Then,
     * while active, it either pauses a task idle for more than 120000 ms or advances the
     * count-driven steps. A pause saves count in flags and marks idle, so it happens once until
     * activity is marked again.
     */
    public final void checkTimeouts() {
        if (!listRequested && PollTask2.isLoggedIn() && PlatformInfo.mediaEnabled && lastListTime > 0 && System.currentTimeMillis() - lastListTime > 10000L) {
            listRequested = true;
            String url = UpgradeForm.appendGKey("http://transfer.example/sendFromMobile/onewayRequest?type=getlist");
            HttpRequest request = new HttpRequest(url, null, this);
            GameApp.httpClient.submit(request);
            PollTask2.session.sendShortPair((short) 0, (short) 0, this);
        }

        if (this.active) {
            synchronized (this.lock) {
                if (this.currentTask == null) {
                    this.markIdle();
                    return;
                }

                if (System.currentTimeMillis() - this.lastActivityTime > 120000L) {
                    if (this.currentTask.type == 0) {
                        this.currentTask.flags = this.currentTask.count;
                        // An outgoing task still at count 0 never got going, so it ends with count
                        // 10 instead of pausing.
                        if (this.currentTask.count == 0) {
                            this.currentTask.count = 10;
                            if (this.currentTask.title != null) {
                                this.sendCommand(this.currentTask, (byte) 3);
                            }

                            this.dispatchByState(this.currentTask);
                        } else {
                            // For a task sending chunks, startTime saves the offset at the pause;
                            // resume compares it to decide whether to resend the chunk.
                            if (this.currentTask.count == 3) {
                                this.currentTask.startTime = this.currentTask.offset;
                            }

                            this.currentTask.count = 7;
                        }
                    } else {
                        // Incoming tasks pause as count 25 whatever their step.
                        this.currentTask.flags = this.currentTask.count;
                        this.currentTask.count = 25;
                    }

                    this.markIdle();
                } else {
                    int step;
                    switch (this.currentTask.count) {
                        case 2:
                            break;
                        case 3:
                            // While chunks are sent, size (confirmed bytes) is moved toward
                            // position (bytes read) by a random step of 0 to 1999, only if it lags
                            // by more than 1024 and stays below position. Example: size 0,
                            // position 4096 and step 1500 give size 1500.
                            if (this.currentTask.size < this.currentTask.position - 1024L && ((step = Math.abs(this.random.nextInt() % 2000)) < 0 || this.currentTask.size + (long) step < this.currentTask.position)) {
                                this.currentTask.size += (long) step;
                            }
                            return;
                        case 9:
                            // Count 9 resends command 3, drops to count 2 and falls through to the
                            // chunk start below.
                            if (this.currentTask.title != null) {
                                this.sendCommand(this.currentTask, (byte) 3);
                                this.currentTask.count = 2;
                                break;
                            }

                            return;
                        default:
                            return;
                    }

                    // Count 2 waits here on each tick until the type-1 server reply has set
                    // locked; then the first chunk is read from the current offset.
                    if (this.currentTask.locked) {
                        this.requestChunk(this.currentTask, 0L);
                    }

                }
            }
        }
    }

    /**
     * Accepts the current incoming offer. It stores the destination resource and id, sets count 35
     * and sends the accept command (6 for kind 5, otherwise 2) with flag 1. Data flows only after
     * a server reply supplies the range endpoint.
     */
    public final void setStream(int id, ResourceHandle resource) {
        synchronized (this.lock) {
            if (this.currentTask == null) {
                return;
            }

            this.currentTask.id = id;
            this.currentTask.resource = resource;
            this.currentTask.count = 35;
            int command = this.currentTask.kind == 5 ? 6 : 2;
            PollTask2.session.sendLongByteByteBytes(this.currentTask.createdAt, (byte) command, (byte) 1, ByteUtil.toBytes(this.currentTask.title), this);
        }
    }

    /**
     * Refuses or stops the current incoming task with flag 2 and ends it with count 24; a current
     * task must exist.
     */
    public final void cancel() {
        synchronized (this.lock) {
            int command = this.currentTask.kind == 5 ? 6 : 2;
            PollTask2.session.sendLongByteByteBytes(this.currentTask.createdAt, (byte) command, (byte) 2, ByteUtil.toBytes(this.currentTask.title), this);
            this.currentTask.count = 24;
            this.dispatchByState(this.currentTask);
        }

        this.markIdle();
    }

    /**
     * Ends the current task with count 4. Command 3 is sent first only when the title exists,
     * because start sets the title only after hashing.
     */
    public final void fail() {
        synchronized (this.lock) {
            ConnectionState task;
            if ((task = this.currentTask) == null) {
                return;
            }

            if (task.title != null) {
                this.sendCommand(task, (byte) 3);
            }

            this.currentTask.count = 4;
            this.dispatchByState(this.currentTask);
        }
    }

    /**
     * Posts a summary of an ended task to the conversation and notifies the handler. It first
     * gives up file handles. For an incoming task whose type-2 resource has a path, the file is
     * closed and deleted unless the count is 31, in which case the resource is only released and
     * its path reported. An outgoing type-2 source is closed.
     */
    private void reportStatus(ConnectionState task) {
        if (!PollTask2.isLoggedIn()) {
            return;
        }

        String path = null;
        if (task.resource != null) {
            ResourceHandle resource;
            if ((path = (resource = task.resource).type == 2 ? FileStore.getDirectory(resource.handle) : null) != null && path.length() > 0 && task.getCount() != 31) {
                ResourceHandle target;
                if ((target = task.resource).type == 2) {
                    target.stream = null;
                    FileStore.closeAndDelete(target.handle);
                    target.handle = -1;
                }

                // path is cleared so the summary reports no path for a deleted file.
                task.resource = null;
                path = null;
            } else if (path != null && path.length() > 0) {
                task.resource.release();
                task.resource = null;
            }
        } else if (task.pending != null) {
            FileSource source;
            if ((path = (source = task.pending).mode == 2 ? FileStore.getDirectory(source.handle) : null) != null && path.length() > 0) {
                task.pending.close();
                task.pending = null;
            }

            // A non-empty author replaces the reported name.
            if (task.author != null && task.author.length() > 0) {
                task.text = task.author;
            }
        }

        String name = task.getText();
        int state = task.getCount();
        long fileSize = task.getTime();
        int fileType = task.getStatus();
        boolean online = task.hidden;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("filename=").append(name != null ? name : "").append("&state=").append(state).append("&filesize=").append(fileSize).append("&filetype=").append(fileType).append("&online=").append(online).append("&filepath=");
        if (path != null) {
            buffer.append(path);
        }

        String summary = buffer.toString();
        if (PollTask2.isValidUin(task.updatedAt) && PollTask2.isValidUin(task.createdAt)) {
            RequestBase message;
            // The two uins swap order by direction: outgoing tasks put updatedAt first and
            // incoming ones put createdAt first.
            if (task.type == 0) {
                message = PollTask2.createRequest(0, task.updatedAt, task.createdAt, 2, summary);
            } else {
                message = PollTask2.createRequest(0, task.createdAt, task.updatedAt, 2, summary);
            }

            this.host.pollTask.dispatchRequest(task.createdAt, message);
        }

        // The handler is notified even when no message was sent because a uin was invalid.
        if (this.responseHandler != null) {
            this.responseHandler.onTimeout(task.createdAt);
        }

    }

    /**
     * Requests bytes of the incoming file from offset from and stores the request in
     * uploadRequest, so onReply accepts only its reply. Online or on Nokia, the range is a
     * 51200-byte window ending at endTime - 1, or open-ended for the last part; otherwise one
     * open-ended range is requested. Example with a 120000-byte file: from 0 gives 0-51199, from
     * 51200 gives 51200-102399, and from 102400 gives an open range with endTime 120000.
     */
    private void requestRangeFrom(ConnectionState task, int from) {
        String range;
        if (!GameApp.httpClient.isOnline() && !PlatformInfo.isNokiaPlatform()) {
            range = "bytes=" + from + "-";
        } else if (from + 51200 < task.time - 1L) {
            this.currentTask.endTime = from + 51200;
            range = "bytes=" + from + "-" + (this.currentTask.endTime - 1L);
        } else {
            // Nothing is requested once from has reached the file size.
            if (task.time - (long) from <= 0L) {
                return;
            }

            this.currentTask.endTime = task.time;
            range = "bytes=" + from + "-";
        }

        String baseUrl = task.endUrl;
        String fullUrl;
        // Each request gets a new rnd value from 0 to 65535; an earlier rnd parameter and
        // everything after it are cut off first.
        if (baseUrl.indexOf("&rnd=") != -1) {
            fullUrl = baseUrl.substring(0, baseUrl.indexOf("&rnd=")) + "&rnd=" + (new Random().nextInt() & 0xffff);
        } else {
            fullUrl = baseUrl + "&rnd=" + (new Random().nextInt() & 0xffff);
        }

        HttpRequest request = new HttpRequest(fullUrl, null, this, true);
        request.addHeader("Range", range);
        request.httpVersion = 5;
        request.complete = true;
        this.currentTask.uploadRequest = request;
        GameApp.httpClient.submit(request);
    }

    /**
     * Records a task that is still running. It enqueues the task, then asks the handler whether it
     * holds a response for it and, if not, triggers a dispatch with no request; with no handler,
     * only the enqueue happens.
     */
    private void dispatchPlain(ConnectionState task) {
        this.enqueue(task);
        if (this.responseHandler != null) {
            boolean handled;
            if (!(handled = this.responseHandler.hasResponse(task.createdAt, task))) {
                this.host.pollTask.dispatchRequest(task.createdAt, (RequestBase) null);
            }
        }

    }

    /**
     * Counts 1, 4, 5, 6, 10, 24, 26, 27, 31, 32 and 36 are terminal: report, then release. Count
     * 12 only reports. Count 20 removes without release. Counts 21 to 23 remove, and release when
     * the task is the current one.
     */
    private void dispatchByState(ConnectionState task) {
        switch (task.getCount()) {
            // Counts 0, 28 and 30 are running states and are only enqueued.
            case 0:
                this.dispatchPlain(task);
                break;
            case 1:
            case 4:
            case 5:
            case 6:
            case 10:
            case 32:
            case 36:
                this.reportStatus(task);
                this.release();
                break;
            case 12:
                this.reportStatus(task);
                break;
            case 20:
                this.removeTask(task);
                this.responseHandler.onResponse(task.createdAt, task);
                break;
            case 21:
            case 22:
            case 23:
                this.removeTask(task);
                this.responseHandler.onResponse(task.createdAt, task);
                if (task == this.currentTask) {
                    this.release();
                }
                break;
            case 24:
            case 26:
            case 27:
                this.reportStatus(task);
                this.release();
                break;
            case 28:
            case 30:
                this.dispatchPlain(task);
                break;
            case 31:
                this.reportStatus(task);
                this.release();
                break;
            // Count 34 only marks the conversation as unread; the task is not stored.
            case 34:
                this.host.messageScreen.onUnreadChange(task.createdAt, true);
        }

    }

    /**
     * Frees the task's source and resource and drops it from the recent list; a current task stays
     * current.
     */
    private void removeTask(ConnectionState task) {
        if (task.pending != null) {
            task.pending.close();
            task.pending = null;
        }

        if (task.resource != null) {
            task.resource.release();
            task.resource = null;
        }

        this.tasks.removeElement(task);
    }

    /**
     * Stops the current transfer from this side. It sends command 7 for kind 5 and otherwise 3,
     * sends status 3 when a signature exists, then reports and releases with count 27.
     */
    public final void suspend() {
        synchronized (this.lock) {
            if (this.currentTask == null) {
                return;
            }

            int command = this.currentTask.kind == 5 ? 7 : 3;
            this.sendCommand(this.currentTask, (byte) command);
            if (this.currentTask.signature != null) {
                this.sendStatus((byte) 3);
            }

            this.currentTask.count = 27;
            this.dispatchByState(this.currentTask);
        }
    }

    /**
     * Adds a task to the recent list, except when media is enabled and the task is incoming or has
     * status 1. Duplicates by identity or sameIdAs are skipped. An incoming task whose name
     * matches an earlier entry gets the current millisecond time prefixed, and the scan continues
     * with the new name. At five entries, the oldest is dropped first.
     */
    private void enqueue(ConnectionState task) {
        if (!PlatformInfo.mediaEnabled || task.status != 1 && task.type == 0) {
            if (this.tasks.indexOf(task) != -1) {
                return;
            }

            for (int index = 0; index < this.tasks.size(); ++index) {
                ConnectionState existing;
                if ((existing = (ConnectionState) this.tasks.elementAt(index)).sameIdAs(task)) {
                    return;
                }

                if (existing.text.equals(task.text) && task.type == 1) {
                    task.text = System.currentTimeMillis() + task.text;
                }
            }

            if (this.tasks.size() >= 5) {
                this.tasks.removeElementAt(0);
            }

            this.tasks.addElement(task);
        }
    }

    /**
     * Restarts a paused task from the step in level. For count 7 (outgoing), level 0 resends the
     * first message and level 1 the upload record; level 2 resends the chunk if no bytes were
     * confirmed since the pause and otherwise sends status 0; level 3 sends status 0. For count 25
     * (incoming), level 5 resends the finish and level 6 re-requests the range from offset.
     * Afterwards count is taken from flags and the activity clock restarts.
     */
    public final void resume() {
        synchronized (this.lock) {
            if (this.currentTask == null) {
                return;
            }

            if (this.currentTask.count == 7) {
                switch (this.currentTask.level) {
                    case 0:
                        PollTask2.session.sendThreeLongs(this.currentTask.createdAt, this.currentTask.lastSeen, this.currentTask.lastSync, this);
                        break;
                    case 1:
                        this.sendUploadRequest(0L, this.currentTask.rawData, this.currentTask.rawData, (short) 0, this.currentTask.pending.getLength(), this.currentTask.text, ByteUtil.toBytes(this.currentTask.title), ByteUtil.toBytes(this.currentTask.title), "C:\\");
                        break;
                    case 2:
                        if (this.currentTask.offset == this.currentTask.startTime) {
                            try {
                                this.sendRangeRequest(this.currentTask);
                            } catch (Exception e) {
                            }
                            break;
                        }

                        this.sendStatus((byte) 0);
                        break;
                    case 3:
                        this.sendStatus((byte) 0);
                }
            } else if (this.currentTask.count == 25) {
                switch (this.currentTask.level) {
                    case 5:
                        this.requestFinish(this.currentTask);
                        break;
                    case 6:
                        this.requestRangeFrom(this.currentTask, (int) this.currentTask.offset);
                }
            }

            this.currentTask.count = this.currentTask.flags;
            this.markActive();
        }
    }

    /**
     * Sends the task's thumbnail and records level 5, the step that resume repeats for a paused
     * incoming task; a null task is ignored.
     */
    private void requestFinish(ConnectionState task) {
        if (task != null) {
            ProtocolSession session = PollTask2.session;
            byte[] thumbnail = task.thumbnail;
            session.sendBytesB(thumbnail, this);
            task.level = 5;
        }
    }

    /**
     * Sends a command byte keyed by createdAt and the digest title; this class uses it with 3 and
     * 7 to stop or fail a transfer.
     */
    private void sendCommand(ConnectionState task, byte command) {
        PollTask2.session.sendLongByteBytesB(task.createdAt, command, ByteUtil.toBytes(task.title), this);
    }
}
