/*
 * Uploads one file as a chain of encrypted request/reply exchanges, driven only by the
 * DataListener callbacks. start or retry hashes the stream and posts a session request to a
 * randomly chosen host. The type-96 reply gives server addresses and triggers a ticket request to
 * the first of them. The type-98 reply gives the checksum and chunk size and starts sending
 * chunks, and each type-100 reply acknowledges a chunk and sends the next or, after the last,
 * hands the built result string to the view. The state field and the cancelRequested flag are
 * shared across these callbacks.
 */
package unnamed;

import java.util.Random;

/**
 * 群文件上传处理
 */
public final class GroupFileUploader implements DataListener {
    public static byte STATE_IDLE = 0;
    private static byte STATE_REQUESTING = 1;
    private static byte STATE_AWAITING_REPLY = 2;
    private static byte STATE_UPLOADING = 3;
    /**
     * Holds one of the four STATE_ values; 0 (idle) makes onReply and onError ignore late replies
     * and makes cancel do nothing.
     */
    public byte state = 0;
    private PacketBuilder packetBuilder = new PacketBuilder();
    private NetworkChecker sender;
    private Handler progressView;
    private PollTask2 settings;
    /**
     * Set by cancel and checked at each reply and before each send; when seen, it is cleared and
     * the upload is dropped through reset, which also releases the stream.
     */
    private boolean cancelRequested = false;
    private long sessionId;
    private RecentItem fileInfo;
    private String fileName;
    private CachedStream fileSource;
    /**
     * MD5 of the stream contents followed by MD5 of fileName, sent in both the session and the
     * ticket packets.
     */
    private byte[] fileHash;
    /**
     * Post-incremented for each outbound packet, so the session request goes out with 0 and later
     * packets continue from there.
     */
    private short sequence = 0;
    /**
     * Overwritten by each type-98 and type-100 reply, so buildCommand uses the value from the
     * final chunk acknowledgement.
     */
    private int checksum = 0;
    private short chunkSize = 0;
    /**
     * Zero-based index of the chunk in flight; a chunk's byte offset is chunkIndex * chunkSize,
     * computed in int.
     */
    private short chunkIndex = 0;
    /**
     * Only the session request uses these hosts and this port; every later request goes to
     * uploadUrl.
     */
    private String[] hosts = {"upload.example", "upload2.example", "upload3.example", "upload4.example"};
    private String port = "8080";
    /**
     * One row per server from the type-96 reply: four address parts in URL order, then the port in
     * 0..65535; only row 0 is used.
     */
    private int[][] serverAddresses;
    private int reserved = 0;
    private String uploadUrl;

    GroupFileUploader(PollTask2 settings) {
        this.settings = settings;
    }

    public final void onReply(HttpRequest request, HttpRequest response) {
        if (state == STATE_IDLE) return;
        byte[] reply = response.getBody();
        // Anything shorter than 22 bytes cannot hold the header and payload, so it fails the
        // attempt at once.
        if (reply == null || reply.length < 22) {
            failUpload();
            return;
        }
        short logType = ByteUtil.readShort(reply, 5);
        byte[] header = new byte[7];
        ByteUtil.copy(header, 0, reply, header.length);
        // The payload is length - 22 bytes starting at offset 21, which leaves out the last reply
        // byte; e.g. a 30-byte reply gives 8 payload bytes.
        byte[] payload = new byte[reply.length - 22];
        ByteUtil.copy(payload, 0, reply, 21, payload.length);
        Cipher decryptor;
        byte[] decrypted;
        short contentLength;
        byte[] content;
        switch (logType) {
            // Ticket reply: int checksum at 0, short status at 4, short chunk size at 6, short
            // content length at 8, content from 10.
            case 98:
                if (cancelRequested) {
                    cancelRequested = false;
                    state = STATE_IDLE;
                    reset();
                    return;
                }
                decryptor = new Cipher();
                // Decrypts with the key held in the shared config block, so ProtocolSession.config
                // must be set before any reply arrives.
                decrypted = decryptor.decrypt(payload, ProtocolSession.config.payload);
                if (!fits(decrypted, 0, 10)) {
                    failUpload();
                    return;
                }
                checksum = ByteUtil.readInt(decrypted, 0);
                short status = ByteUtil.readShort(decrypted, 4);
                chunkSize = ByteUtil.readShort(decrypted, 6);
                switch (status) {
                    case 0:
                        contentLength = ByteUtil.readShort(decrypted, 8);
                        // A non-positive chunk size is refused, since every chunk offset and the
                        // last-chunk test are multiples of it.
                        if (chunkSize <= 0 || !fits(decrypted, 10, contentLength)) {
                            failUpload();
                            return;
                        }
                        content = new byte[contentLength];
                        ByteUtil.copy(content, 0, decrypted, content.length);
                        sendChunk();
                        return;
                    // A non-zero status ends the attempt but keeps fileInfo and the rewound
                    // stream, so retry can restart it.
                    default:
                        contentLength = ByteUtil.readShort(decrypted, 8);
                        int errOffset = 8 + 2;
                        if (!fits(decrypted, errOffset, contentLength)) {
                            failUpload();
                            return;
                        }
                        content = decrypted;
                        ByteUtil.compact(decrypted, errOffset, contentLength);
                        state = STATE_IDLE;
                        chunkIndex = 0;
                        fileSource.reset();
                        progressView.onReady();
                        return;
                }
            // Chunk acknowledgement: int checksum at 0, short status at 4, short content length at
            // 6, content from 8.
            case 100:
                if (cancelRequested) {
                    cancelRequested = false;
                    state = STATE_IDLE;
                    reset();
                    return;
                }
                decryptor = new Cipher();
                decrypted = decryptor.decrypt(payload, ProtocolSession.config.payload);
                if (!fits(decrypted, 0, 8)) {
                    failUpload();
                    return;
                }
                checksum = ByteUtil.readInt(decrypted, 0);
                short status2 = ByteUtil.readShort(decrypted, 4);
                switch (status2) {
                    case 0:
                        contentLength = ByteUtil.readShort(decrypted, 6);
                        if (!fits(decrypted, 8, contentLength)) {
                            failUpload();
                            return;
                        }
                        content = new byte[contentLength];
                        ByteUtil.copy(content, 0, decrypted, content.length);
                        // Same last-chunk test as sendChunk, applied to the chunk just
                        // acknowledged; e.g. with 2500 bytes and chunk size 1000, the ack for
                        // index 2 (3000 >= 2500) completes the upload.
                        if (chunkIndex * chunkSize + chunkSize >= fileSource.getLength()) {
                            // The command is built before reset, which clears fileName and
                            // checksum; fileInfo is kept in a local for the same reason.
                            String msg = buildCommand();
                            RecentItem resultItem = fileInfo;
                            fileSource.release();
                            // Whole UTC day numbers from millisecond division: on the same day the
                            // counter goes up by one, and on a new day it restarts at 1 and the
                            // time is recorded.
                            long daysSinceLast = PollTask2.getLastGroupFileTime() / 86400000;
                            long daysNow = System.currentTimeMillis() / 86400000;
                            if (daysSinceLast == daysNow) {
                                PollTask2.setGroupFileCount(PollTask2.getGroupFileCount() + 1);
                            } else {
                                PollTask2.setGroupFileCount(1);
                                PollTask2.setLastGroupFileTime(System.currentTimeMillis());
                            }
                            state = STATE_IDLE;
                            reset();
                            progressView.onMessage(msg, resultItem);
                            return;
                        }
                        // Not the last chunk: advance the index and send the next chunk, whose
                        // offset sendChunk derives from it.
                        chunkIndex = (short) (chunkIndex + 1);
                        sendChunk();
                        return;
                    // Status 1 and any other status end the attempt the same way, keeping the
                    // stream rewound for retry.
                    case 1:
                        contentLength = ByteUtil.readShort(decrypted, 6);
                        int offset = 6 + 2;
                        if (!fits(decrypted, offset, contentLength)) {
                            failUpload();
                            return;
                        }
                        content = decrypted;
                        ByteUtil.compact(decrypted, offset, contentLength);
                        state = STATE_IDLE;
                        chunkIndex = 0;
                        fileSource.reset();
                        progressView.onReady();
                        return;
                    default:
                        state = STATE_IDLE;
                        chunkIndex = 0;
                        fileSource.reset();
                        Strings.get(692);
                        progressView.onReady();
                        return;
                }
            // Address reply: short result at 0, short content length at 2, content from 4; result
            // 0 carries the server list.
            case 96:
                if (cancelRequested) {
                    cancelRequested = false;
                    state = STATE_IDLE;
                    reset();
                    return;
                }
                decryptor = new Cipher();
                decrypted = decryptor.decrypt(payload, ProtocolSession.config.payload);
                if (!fits(decrypted, 0, 4)) {
                    failUpload();
                    return;
                }
                short result = ByteUtil.readShort(decrypted, 0);
                contentLength = ByteUtil.readShort(decrypted, 2);
                if (!fits(decrypted, 4, contentLength)) {
                    failUpload();
                    return;
                }
                content = new byte[contentLength];
                ByteUtil.copy(content, 0, decrypted, 4, content.length);
                switch (result) {
                    case 0:
                        int pos = 0;
                        if (content.length < 2) {
                            failUpload();
                            return;
                        }
                        // The content is a short count followed by count entries of 6 bytes each;
                        // e.g. count 2 needs 2 + 12 = 14 content bytes.
                        short count = ByteUtil.readShort(content, pos);
                        pos += 2;
                        if (count <= 0 || !fits(content, pos, count * 6)) {
                            failUpload();
                            return;
                        }
                        serverAddresses = new int[count][];
                        for (int i = 0; i < count; i++) {
                            serverAddresses[i] = new int[5];
                            serverAddresses[i][0] = content[pos + 3] & 0xff;
                            serverAddresses[i][1] = content[pos + 2] & 0xff;
                            serverAddresses[i][2] = content[pos + 1] & 0xff;
                            serverAddresses[i][3] = content[pos] & 0xff;
                            pos += 4;
                            short port = ByteUtil.readShort(content, pos);
                            pos += 2;
                            // Masking turns the signed short into an unsigned port, e.g. -8
                            // becomes 65528.
                            serverAddresses[i][4] = port & 0xffff;
                        }
                        // Cancel is checked again after parsing, before the ticket request is
                        // sent.
                        if (cancelRequested) {
                            cancelRequested = false;
                            state = STATE_IDLE;
                            reset();
                            return;
                        }
                        byte[] nameBytes = fileName.getBytes();
                        // The ticket packet carries the session, the checksum from the config,
                        // fileHash, the file length and the name bytes in the platform default
                        // charset.
                        byte[] packet = packetBuilder.buildTicketPacket(sessionId, (short) (sequence++), ProtocolSession.config.payload, checksum, ProtocolSession.config.length, ProtocolSession.config.signature, (short) 1100, fileInfo.getAccountId(), fileSource.getLength(), fileHash, (short) nameBytes.length, nameBytes, (short) 0, new byte[0]);
                        HttpRequest httpReq = new HttpRequest("", new byte[0], this, true);
                        // Every later request, including each chunk, goes to this URL built from
                        // the first server entry.
                        uploadUrl = new StringBuffer().append("http://").append(serverAddresses[0][0]).append('.').append(serverAddresses[0][1]).append('.').append(serverAddresses[0][2]).append('.').append(serverAddresses[0][3]).append(':').append(serverAddresses[0][4]).toString();
                        httpReq.setUrl(uploadUrl);
                        httpReq.method = "POST";
                        httpReq.httpVersion = 5;
                        httpReq.setBody(packet);
                        sender.submit(httpReq);
                        progressView.onStatus(Strings.get(696));
                        // Now waiting for the type-98 reply.
                        state = STATE_AWAITING_REPLY;
                        return;
                    case 1:
                        // Results 1 and 2 decode the content as GBK text and then end the attempt
                        // like a failure; if decoding throws, the method returns with state
                        // unchanged.
                        try {
                            new String(content, "gbk");
                            state = STATE_IDLE;
                            chunkIndex = 0;
                            fileSource.reset();
                            progressView.onReady();
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    case 2:
                        try {
                            new String(content, "gbk");
                            state = STATE_IDLE;
                            chunkIndex = 0;
                            fileSource.reset();
                            progressView.onReady();
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    default:
                        failUpload();
                        return;
                }
            // Unknown reply types end the attempt with the stream rewound.
            default:
                state = STATE_IDLE;
                chunkIndex = 0;
                fileSource.reset();
                Strings.get(692);
                progressView.onReady();
                return;
        }
    }

    /**
     * Ends the attempt without reset: sessionId, fileInfo and the rewound stream stay set so retry
     * can start over, and the view is told through onReady.
     */
    private void failUpload() {
        state = STATE_IDLE;
        chunkIndex = 0;
        fileSource.reset();
        Strings.get(692);
        progressView.onReady();
    }

    /**
     * Null-safe bounds check; e.g. fits(d, 10, 5) on 14 bytes is false since 15 > 14. Lengths come
     * from shorts, so offset + length stays far below int overflow.
     */
    private static boolean fits(byte[] data, int offset, int length) {
        return data != null && offset >= 0 && length >= 0 && offset + length <= data.length;
    }

    /**
     * Transport errors while idle are ignored; otherwise they end the attempt the same way
     * failUpload does.
     */
    public final void onError(HttpRequest request, HttpRequest response) {
        if (state == STATE_IDLE) return;
        state = STATE_IDLE;
        chunkIndex = 0;
        fileSource.reset();
        Strings.get(692);
        progressView.onReady();
    }

    /**
     * Accepts every status code, which leaves every outcome to onReply and onError.
     */
    public final boolean onCheck(HttpRequest req, HttpRequest resp, int code) {
        return true;
    }

    public final void setSender(NetworkChecker sender) {
        this.sender = sender;
    }

    public final void setView(Handler view) {
        this.progressView = view;
    }

    public final RecentItem getFileInfo() {
        return fileInfo;
    }

    /**
     * Restarts from the session request with the same file, session and stream, without clearing
     * sequence or checksum. fileSource must still be set: after completion or a cancel, reset has
     * made it null.
     */
    public final void retry() {
        beginUpload(fileInfo, sessionId, fileSource.getLength(), fileSource);
    }

    /**
     * Clears every per-upload field before beginUpload. The previous stream is released only when
     * it differs from the new one, so passing the same stream again keeps it open.
     */
    public final void start(RecentItem info, long sessionId, long fileLen, CachedStream stream) {
        this.sessionId = 0;
        this.fileInfo = null;
        this.fileName = "";
        if (this.fileSource != null && this.fileSource != stream) {
            this.fileSource.release();
        }
        this.fileSource = null;
        this.fileHash = null;
        this.sequence = 0;
        this.checksum = 0;
        this.chunkSize = 0;
        this.chunkIndex = 0;
        beginUpload(info, sessionId, fileLen, stream);
    }

    /**
     * Needs sender and progressView set beforehand, since both are used here without checks.
     */
    private void beginUpload(RecentItem info, long sessionId, long fileLen, CachedStream stream) {
        if (cancelRequested) {
            cancelRequested = false;
            state = STATE_IDLE;
            reset();
            return;
        }
        this.sessionId = sessionId;
        this.fileInfo = info;
        this.fileSource = stream;
        this.fileSource.reset();
        this.progressView.onStatus(Strings.get(696));
        // digestStream reads through the stream, so each hash is followed by a reset to return it
        // to the start; the first hash names the file as its hex digits plus .png.
        byte[] streamDigest = Md5Digest.digestStream(this.fileSource.stream, this.fileSource.getLength());
        String hexName = Md5Digest.hexDigestBytes(streamDigest);
        this.fileName = new StringBuffer().append(hexName).append(".png").toString();
        this.fileSource.reset();
        HttpRequest httpReq = new HttpRequest("", new byte[0], this, true);
        byte[] nameHash = Md5Digest.digestString(this.fileName);
        byte[] streamHash = Md5Digest.digestStream(this.fileSource.stream, this.fileSource.getLength());
        this.fileSource.reset();
        // fileHash is the stream digest followed by the digest of fileName.
        byte[] hash = new byte[streamHash.length + nameHash.length];
        ByteUtil.copy(hash, 0, streamHash, streamHash.length);
        ByteUtil.copy(hash, 0 + streamHash.length, nameHash, nameHash.length);
        this.fileHash = hash;
        byte[] packet = this.packetBuilder.buildSessionPacket(sessionId, (short) (this.sequence++), ProtocolSession.config.length, ProtocolSession.config.signature, ProtocolSession.config.payload, info.getAccountId(), fileLen, hash);
        Random rng = new Random();
        // With four hosts the remainder lies in -3..3, so abs yields an index from 0 to 3.
        int hostIdx = Math.abs(rng.nextInt() % this.hosts.length);
        String hostName = this.hosts[hostIdx];
        httpReq.setUrl(new StringBuffer().append("http://").append(hostName).append(":").append(this.port).toString());
        httpReq.method = "POST";
        httpReq.httpVersion = 5;
        httpReq.setBody(packet);
        this.sender.submit(httpReq);
        this.progressView.onStatus(Strings.get(693));
        // Now waiting for the type-96 reply.
        this.state = STATE_REQUESTING;
    }

    private void sendChunk() {
        if (cancelRequested) {
            cancelRequested = false;
            state = STATE_IDLE;
            reset();
            return;
        }
        // A chunk is last when it reaches the end; e.g. with length 2500 and chunk size 1000,
        // indexes 0 and 1 read 1000 bytes and index 2 reads 2500 - 2000 = 500.
        boolean isLast = chunkIndex * chunkSize + chunkSize >= fileSource.getLength();
        byte[] chunk;
        if (isLast) {
            int remaining = (int) fileSource.getLength() - chunkIndex * chunkSize;
            chunk = fileSource.read(remaining);
        } else {
            chunk = fileSource.read(chunkSize);
        }
        // The flag is 1 only on the last chunk; each chunk's type-100 reply drives the next step.
        byte[] packet = packetBuilder.buildRoutePacket(sessionId, (short) (sequence++), ProtocolSession.config.payload, checksum, ProtocolSession.config.length, ProtocolSession.config.signature, (short) (isLast ? 1 : 0), chunkIndex, chunk);
        HttpRequest httpReq = new HttpRequest("", new byte[0], this, true);
        httpReq.setUrl(uploadUrl);
        httpReq.method = "POST";
        httpReq.httpVersion = 5;
        httpReq.setBody(packet);
        // Progress in units of 1000 bytes shows this chunk's start offset, e.g. 2K/2K for index 2
        // of 2500 bytes.
        progressView.onStatus(new StringBuffer().append(chunkIndex * chunkSize / 1000).append("K/").append(fileSource.getLength() / 1000).append("K发送中...").toString());
        sender.submit(httpReq);
        state = STATE_UPLOADING;
    }

    /**
     * The first character encodes the name length: a 32-character hex name plus ".png" is 36, and
     * 'A'+36 gives 'e'. The hex fields below are padded on the left to 8 characters: the checksum
     * with zeros, as the receiver parses it, the others with spaces.
     */
    private String buildCommand() {
        StringBuffer sb = new StringBuffer();
        int prefixLen = this.fileName.length();
        
        sb.append((char) ('A' + prefixLen));
        
        sb.append('A');
        
        sb.append('1');
        
        sb.append('B');

        String checksumHex = Integer.toHexString(this.checksum);
        if (checksumHex.length() < 8) {
            int padCount = 8 - checksumHex.length();
            for (int k = 0; k < padCount; k++) {
                sb.append('0');
            }
        }
        sb.append(checksumHex);

        // Puts the four address parts back in the order they arrived on the wire before reading
        // them as one int for the hex field.
        byte[] addrBytes = new byte[4];
        addrBytes[0] = (byte) this.serverAddresses[0][3];
        addrBytes[1] = (byte) this.serverAddresses[0][2];
        addrBytes[2] = (byte) this.serverAddresses[0][1];
        addrBytes[3] = (byte) this.serverAddresses[0][0];
        String addrHex = Integer.toHexString(ByteUtil.readInt(addrBytes, 0));
        if (addrHex.length() < 8) {
            int padCount = 8 - addrHex.length();
            for (int k = 0; k < padCount; k++) {
                sb.append(' ');
            }
        }
        sb.append(addrHex);

        // E.g. port 8080 is 1f90 and gets four leading spaces.
        String portHex = Integer.toHexString(this.serverAddresses[0][4]);
        if (portHex.length() < 8) {
            int padCount = 8 - portHex.length();
            for (int k = 0; k < padCount; k++) {
                sb.append(' ');
            }
        }
        sb.append(portHex);

        // The config payload bytes are decoded with the platform default charset.
        sb.append(new String(ProtocolSession.config.payload));
        
        sb.append(this.fileName);
        
        sb.append('A');

        String content = sb.toString();
        int contentLen = content.length();
        // The five extra characters match the 0x15, '6' and three-character length prefix, so
        // totalLen equals the full result length while it stays below 1000; e.g. 95 content
        // characters give 100.
        int totalLen = contentLen + 1 + 4; 
        String totalLenStr = String.valueOf(totalLen);
        
        // prefix: 0x15, '6', then the total length right-aligned to 3 characters
        StringBuffer result = new StringBuffer();
        if (totalLenStr.length() < 3) {
            int pad = 3 - totalLenStr.length();
            for (int k = 0; k < pad; k++) {
                result.append(' ');
            }
        }
        result.append(totalLen);
        
        result.insert(0, '6'); 
        
        result.insert(0, '\u0015');
        
        result.append(content);

        String output = result.toString();
        return output;
    }

    /**
     * Drops the whole upload: releases the stream, clears every per-upload field and returns to
     * idle; used on cancel and after success.
     */
    private void reset() {
        sessionId = 0;
        fileInfo = null;
        fileName = "";
        if (fileSource != null) {
            fileSource.release();
        }
        fileSource = null;
        fileHash = null;
        sequence = 0;
        checksum = 0;
        chunkSize = 0;
        chunkIndex = 0;
        state = STATE_IDLE;
    }

    /**
     * Only sets the flag; the running exchange stops at its next reply or send check, and an idle
     * uploader ignores the call.
     */
    public final void cancel() {
        if (state == 0) return;
        cancelRequested = true;
    }
}
