package unnamed;

/**
 * Encoder and decoder of the IM socket protocol: builds every request frame ProtocolSession sends
 * and turns every frame the server sends into the PacketFrame subclass its command calls for.
 *
 * <h3>Frame</h3>
 * All numbers are big-endian. A frame is:
 * <pre>
 * offset size
 *  0      1   0x02 start marker
 *  1      2   total frame length, markers included (max 32767)
 *  3      2   protocol version, 1
 *  5      2   command
 *  7      2   sequence: requests carry the client's sequence; a reply repeats the sequence of the
 *             request it answers (ProtocolSession matches a reply by command and sequence);
 *             frames the server sends of its own accord carry the server's own counter
 *  9      4   uin (unsigned). Requests: the account's uin. Replies: the account the session
 *             belongs to; the login reply gives here the uin the server logged in, which becomes
 *             the session id of the following frames.
 * 13      1   body mode: 0 clear, 1 encrypted under the session key, 2 encrypted under the
 *             keep-alive key (see below)
 * 14      n   body
 * 14+n    1   0x03 end marker
 * </pre>
 * The smallest frame is 15 bytes (one body byte). Encryption is unnamed.Cipher (TEA-CBC, random
 * IV, PKCS#5 padding) over the whole body.
 *
 * <h3>Keys</h3>
 * The GET_KEY exchange (commands 73 / 161) is in clear both ways; its success reply carries the
 * 16-byte session key. Every later frame in either direction uses body mode 1 under that key
 * (before a key is known a frame goes in clear, mode 0). The keep-alive login (138) carries its
 * own 16-byte key; the server encrypts the 140 reply with it (mode 2). The receiver always
 * decides by the mode byte.
 *
 * <h3>Field types used below</h3>
 * u8, u16, u32 unsigned; i16 / i32 signed; str = u16 byte length + UTF-8 bytes; bytes = u16
 * length + raw bytes; ids/uins are u32. "n x (...)" is a u16 count followed by n records.
 *
 * <h3>Requests (client to server), body layouts</h3>
 * <pre>
 *  73 GET_KEY      (encodeStrings; encodeStringsAlt sends the same body as 161) clear:
 *                  str language, str device name, str client id
 *  80 LOGIN        (encodeLogin; encodeLoginAlt sends it as 162):
 *                  u16 a(9), u16 b(1), u16 c(0), bytes user name (language code),
 *                  bytes md5(UTF-8 password) (16), u16 login type (0 or 40 = invisible),
 *                  u16 d(0), n x (u32 id), bytes stored login key, bytes device name
 * 150 CONFIG       (encodeByte, sent automatically after every 80/162 reply): u8 what (4)
 *  84 LIST         (encodeLongLongB): u32 list start, u32 list end
 * 164 ID_MAP       (encodeLongArray): n x (u32 id)
 * 113 QUERY_STAT   (encodeByteLong): u8 mode (2), u32 start
 * 105 DETAILS      (encodeShortDeferred): i16 cursor
 * 114 PAYLOADS     (encodeByteShortLong): u8 code (1 page / 2 one contact), i16 cursor, u32 id
 *  90 SUBSCRIBE    (encodeLongShort): u32 item id, u16 code
 * 106 SET_SELF     (encodeShort): u8 1, u16 status (10 online, 20 away, 30 busy, 40 invisible);
 *                  (encodeString): u8 3, str nickname
 * 106 also        (encodeChunk kind 3, sendLongPairs): u8 4, n x (u32 id, u32 index)
 * 107 STATUS_POLL  (encodeModeRequest): u8 mode; mode 0: u8 poll index; mode 3: u32 request id
 * 131 TIMES        (encodeLongs): n x (u32 id)
 * 132 FLAGS        (encodeLongsTyped): n x (u32 id)
 * 111 ACK_TYPES    (encodeBytesLongs): n x (u8 type, u32 id)
 *  87 SELF_INFO    (encodeBytesLongsBytes): n x (u8 type, u32 id, u8 flag)
 * 130 FACE         (encodeLongFetch): u32 uin
 * 142 RAW          (encodeBytes): bytes data
 *  85 SEND_IM      (encodeNamedRecord, encodeMessage): u32 to-uin, u8 kind (1 message,
 *                  2 auto reply), bytes message (UTF-8 text followed by a 16-byte format block).
 *                  The server delivers it to the receiver as an 86 push of type 9,
 *                  contentType 0, and answers the sender 85 with result 0.
 * 103 SEND_GROUP   (encodeLongAndString): u32 group id, bytes message (as for 85). Delivered to
 *                  the members as 101 / subtype 11 (below).
 * 141 SEND_TEMP    (encodeLongsBytesString): u32 from, u32 to, bytes signature (buildFrame
 *                  result), u16 face, str text
 * 101 RELAY        (encodeFramed): u32 to-uin (or group id), u16 length, then length bytes that
 *                  start with the 12-byte PacketHeader2 (u32 from, u32 to, u16 subtype,
 *                  u16 sequence). The server forwards those bytes to the receiver(s) as the body
 *                  of a 101 push (from-uin rewritten to the sender). Subtypes:
 *                  11 group text: u32 counter, u8 2, UTF-8 text to the end;
 *                  169 file result: u8 result, 4 x 0, u8 type (1: the file is ready), u8 0, u16 0, u8 n, n bytes data,
 *                      u16 0, 4 x 0;
 *                  181 file signalling, kind at byte 7 of the payload:
 *                      offer (kind 1 or 5): 5 x 0, u16 1, u8 kind, u16 name length, name,
 *                         u8 key length, key, u8 level, u32 file length;
 *                      answer (kind 2 or 6): 5 x 0, u16 1, u8 kind, u8 state (1 accept,
 *                         2 refuse), u8 n, n bytes key;
 *                      cancel (kind 3 or 7): 5 x 0, u16 1, u8 kind, u8 n, n bytes key
 *  91 ANSWER       (encodeByteFlag, answer to an 86 of type 18): u8 value
 *  93 CLOCK        (encodeLongMode): u8 mode (2), i64 client time in ms
 * 149 ADD_CONTACT  (encodeAuth): u8 kind (0 request, 3 approve, 4 reject; the asker gets an 86 of
 *                  type 2, 3 or 4), u8 id kind, u8 mode, str name, str note,
 *                  n x (u32 id), n x (u8 flag, str text)
 * 119 ANSWER_PUSH  (encodeReplyString: u8 type, str text; encodeReplyBytes: u8 type, u8 flag),
 *                  sent with the sequence of the 119 push it answers
 * 108 QUICK_DIAL   u8 sub-command, then: 31 (encodeTimeStamp): u8 page, u32 id;
 *                  27 (encodeTaggedText): u32 id, u8 index, str text;
 *                  12 (encodeByteLongByte): u32 id, u8 value;
 *                  16 (encodeByteLongByteBytes): u32 id, u8 value, bytes data;
 *                  170 (encodeByteLongShortBytes): u32 id, u16 count, bytes data;
 *                  29 (encodeTaggedTextAlt): u32 id, u8 slot, str text
 * 110 CONTACT_OP   (encodeByteLongBytes): u8 sub-command, u32 uin, bytes data; 3 black list
 *                  (sendByteLongB), 4 delete the buddy (sendByteLongC)
 * 109 GROUP        u8 sub-command, then: 4 info (encodeLongCode): u32 group;
 *                  9 online members, answered with an 11 reply (encodeLongFlag): u32 group;
 *                  12 members (encodeLongAndArray): u32 group, n x (u32 id); 11 remove members
 *                  (the creator; encodeLongAndArrayB): u32 group, n x (u32 id); 2 states (encodeShortBytesLongs): n x (u8 state, u32 key);
 *                  8 quit (encodeLongReset): u32 group; 16 message (encodeLongLongString) and
 *                  26 request (encodeLongLongStringB): u32 group, u32 uin, str text;
 *                  115 temporary session (encodeLongLongB with a group id): u32 group, u32 uin
 * 144 FILE         u8 sub-command, then: 1 start (encodeThreeLongs): u32 uin, u32 last seen,
 *                  u32 last sync; 2 record (encodeRecord): u32 id, bytes key, bytes key2,
 *                  u16 flags, u32 length, str name, bytes hash, bytes hash2, str path;
 *                  3 page (encodeShortPair): u16 kind, u16 start, u16 size; 4 finish
 *                  (encodeBytesB): bytes thumbnail; 5 status (encodeLongBytesByte): u32 uin,
 *                  u8 status, bytes key
 * 138 KEEPALIVE    (encodeComplex): bytes token, bytes key (16, the mode-2 key), str device,
 *                  u16 region, n x (u32 key id), bytes salt
 * 139 KEEPALIVE_Q  (encodeByteMode): u8 what (5)
 * 116 SEARCH       u8 mode, then: 0 by conditions (encodeShortTriple): u16 age range
 *                  (0 under 18, 1 18-22, 2 23-30, 3 31-40, 4 over 40), u16 sex (0 male,
 *                  1 female), u16 province (index in the search form's list, "any" excluded); -1 for 不限 (any)
 *                  1 by number (encodeChunk kind 1): str number
 * other requests that have no caller in the client use 94 (u8 sub, fields) and are not needed
 * by a server.
 * </pre>
 *
 * <h3>Replies and pushes (server to client)</h3>
 * Every body starts with u8 result (PacketFrame.type: 0 ok, 1 error) and str label (the text
 * shown or logged for errors; "" otherwise). The command fields follow only where given.
 * <pre>
 *  73/161 CryptBlock   result 0: bytes session key (16); result 2 (redirect): u32 IPv4 address
 *                      (most significant byte first) -> expiry, 2 bytes port -> key;
 *                      10/11/13: refused (alerts). Sent in clear.
 *  80/162 CryptoRecord result 0 (also 12, 14): u32 list version -> timestamp9, bytes login key
 *                      -> payload7, u16 purge interval s -> version3, n x (u32 id, u8 type,
 *                      u8 value) -> publicKey/signature/nonce; result 2: u32 address, 2 bytes
 *                      port; 3 wrong password / 4 refused: label is shown; 10/11/13 alerts.
 *                      Header uin: the account logged in.
 *  150 DataBlock       u16 account type -> length, bytes account data -> signature,
 *                      bytes group-upload key -> payload; then, when present, the configuration
 *                      URL texts: u16 n, n x (u16 id, str text) -> textIds/texts; then, when
 *                      present, the slot entries (7 portal tabs, 8 splash images, 9 service
 *                      items, 10 servers): u16 n, n x (u8 slot, str title, str url, u32 value)
 *  84  SyncReply       u8 mode, u32 startTime (next list end), i32 endTime (next list start,
 *                      0 or less = last page), n x (u32 id, u8 type, u8 value) -> sizes/header/
 *                      body (type 4 = group id, 1 = buddy)
 *  164 ListRecord      n x (u32 id, str number) -> ids/names
 *  113 ArrayRecord     u8 tag (0 more pages, else last), n x (u32 uin, u16 status, u16 state,
 *                      u32 time) -> offsets/shorts2/shorts3/ids
 *  105 MessageUpdateEvent i16 revision, n x (u32 id, u32 size, str name, u16 kind)
 *  114 ReadStateEvent  u8 code; 1: i16 cursor, n x (u32 id, bytes payload); 2: u32 id,
 *                      bytes payload
 *  90  ItemUpdateEvent u32 item id, u8 code, i16 face slot, n x (u32 id, u32 value, str name)
 *                      (entries used for code 2; code 2 or 3 for the own uin = profile switch)
 *  106 StatusChangeEvent u8 kind (1 status, 3 nickname), u8 code (0 ok/online; 3 = a contact's
 *                      id, name and level follow for the contact poll), u32 id, str name,
 *                      u16 level, n x (u32 id, u32 value, str name) (kind 3: the account's own
 *                      id first, with its new nickname)
 *  142 ScoreEvent      n x (u32 value), the first is the score
 *  107 SessionEvent    u8 code, u32 id, u16 level, u8 flag
 *  131 RecordData      n x (u32 id, u32 time) -> ids/timestamps
 *  132 DataEvent       n x (u32 id, u8 flag) -> ids/data
 *  130 ImageInfo       u8 mode, u8 status, u32 face time -> positions[0], u32 image server
 *                      address (lowest byte printed first) -> length, u32 uin -> offsets[0],
 *                      str sign -> title, u8 format -> keys[0]
 *  86  UserProfile     push: u16 type, u32 uin, u32 time (s), u8 contentType, str text, then
 *                      by type: 11: u32 group, str comment, str extra, str sender;
 *                      12: str sender, str note; 24/96: str tip title, str tip text;
 *                      34: u8 kind, u32 member, u32 target, u32 group; 35: u32 group,
 *                      u32 applicant, str comment; 36: u32 group, u32 approver;
 *                      37: u32 refuser, str comment; 38: u32 new group;
 *                      43: str account, str token, u32 created, u32 updated, u32 expires,
 *                      u8 kind (0 text, 1 picture: n x (str picture name));
 *                      140: u32 signature id, u8 type, u8 flags, u8 version, bytes header,
 *                      bytes buffer (buffer u32 at 30 = time in seconds)
 *  88  TimestampedRecord push: u32 uin, u16 status code
 *  101 Message / PluginData / DataMessage  push: the relayed bytes (see 101 RELAY); the
 *                      result/label prefix is NOT used for 101
 *  99  DetailReply     u8 kind, u32 id, u8 status, str title, bytes b1, bytes b2,
 *                      n x (str tag), n x (u32 id), bytes b3, bytes b4
 *  119 DataPacket      push: u8 type, u8 status, str text, bytes data
 *  121 SystemEvent     push: u8 type, str text
 *  134 FlagMessage     push: u8 mode
 *  148 BindRequest     push: u8 command, u8 sub, str text, str account, str token,
 *                      u32 created, u32 updated, u32 expires, u8 kind (as 86/43), u16 flags
 *  149 ContactEvent    u16 type, u32 uin, str text, str value
 *  152 RecordData3     upgrade invitation: u16 type, str client type -> name, u32 the client's
 *                      version -> timestamp4, u32 new version -> size2, str text shown -> path,
 *                      str URL opened on 确定 -> title (GroupScreen.addEntry)
 *  108 MessageRecord   u8 sub-command, u8 result (0 ok), u32 request id, u8 priority,
 *                      u8 status, bytes slots, n x (str text), bytes states
 *  109 BaseItem4       u8 subType (0 ok, 1-5 error), u8 sub-command, u16 request sequence,
 *                      str detail; for subType 0 and sub-command 4: u32 group, u32 key, u8 kind,
 *                      str name, n x (u32 sub id), u32 creator uin, n x (u32 member uin);
 *                      9: u32 id; 11: u32 group, n x (u32 online member uin); 12: u32 group,
 *                      n x (u32 id, str name, u16 flag); 115: u32 uin, u8 cmd, u8 flag,
 *                      bytes signature, bytes decrypted signature (see decode), str note
 *  144 ServerReply     u8 type, u32 error code; 1: u32 host, u16 port, bytes path,
 *                      bytes thumbnail key; 3: u8 kind, u16 start, u16 end, u8 action,
 *                      n x (u32 id, bytes title, bytes signature, u32 host, bytes key);
 *                      6: bytes data
 *  138/139/140 RecordPacket u8 flag, u32 interval s, u8 kind, bytes p, bytes digest,
 *                      bytes extra
 *  116 ListRecord      search result: n x (u32 uin, str nickname, u8 face, u8 status
 *                      (10 online, 20 offline, 30 away)) -> ids/names/data/payload4; n = 0
 *                      when nobody matches
 *  other (112, 111, 85, 103, 102, 117, 128 ...) PacketFrame with result and label only
 * </pre>
 */
public final class PacketCodec {
    public static final int HEADER_LENGTH = 14;
    public static final short VERSION = 1;

    public static final int CMD_SEND_IM = 85;
    public static final int CMD_SEND_GROUP = 103;
    public static final int CMD_CONFIG = 150;
    public static final int CMD_SEND_TEMP = 141;
    public static final int CMD_ANSWER = 91;
    public static final int CMD_CLOCK = 93;
    public static final int CMD_CONTACT_OP = 110;
    public static final int CMD_MISC = 94;
    public static final int CMD_SEARCH = 116;

    /** The last frame encoded. */
    public byte[] encoderBuffer;

    private byte[] sessionKey;
    private byte[] altKey;
    private long sessionUin;
    private final Cipher cipher = new Cipher();

    public PacketCodec() {
    }

    /** The account later frames are sent for. */
    public final void updateSession(long uin) {
        this.sessionUin = uin;
    }

    // ---- frame ----

    /** The command of a frame (bytes 5-6). */
    public static short readType(byte[] frame) {
        if (frame == null || frame.length < 7) {
            return -1;
        }
        return ByteUtil.readShort(frame, 5);
    }

    private static byte[] frame(int command, long uin, short sequence, int mode, byte[] body) {
        if (body == null) {
            body = new byte[0];
        }
        int length = HEADER_LENGTH + body.length + 1;
        if (length > 32767) {
            return null;
        }
        byte[] out = new byte[length];
        out[0] = 2;
        ByteUtil.putShort(out, 1, length);
        ByteUtil.putShort(out, 3, VERSION);
        ByteUtil.putShort(out, 5, command);
        ByteUtil.putShort(out, 7, sequence);
        ByteUtil.putUInt(out, 9, uin);
        out[13] = (byte) mode;
        System.arraycopy(body, 0, out, HEADER_LENGTH, body.length);
        out[length - 1] = 3;
        return out;
    }

    private byte[] seal(int command, long uin, short sequence, Writer body) {
        byte[] plain = body.toBytes();
        byte[] out;
        if (this.sessionKey != null) {
            out = frame(command, uin, sequence, 1, this.cipher.encrypt(plain, this.sessionKey));
        } else {
            out = frame(command, uin, sequence, 0, plain);
        }
        this.encoderBuffer = out;
        return out;
    }

    private static byte[] bodyOf(byte[] frame) {
        if (frame == null || frame.length < HEADER_LENGTH + 1) {
            return null;
        }
        int length = frame.length - HEADER_LENGTH - 1;
        byte[] body = new byte[length];
        System.arraycopy(frame, HEADER_LENGTH, body, 0, length);
        return body;
    }

    private byte[] open(byte[] frame, boolean preferAlt) {
        byte[] body = bodyOf(frame);
        if (body == null) {
            return null;
        }
        int mode = frame[13];
        if (mode == 0) {
            return body;
        }
        byte[] key = mode == 2 ? this.altKey : this.sessionKey;
        if (preferAlt && this.altKey != null) {
            key = this.altKey;
        }
        if (key == null) {
            return null;
        }
        return this.cipher.decrypt(body, key);
    }

    /** The body of a received frame, decrypted as its mode byte says; null if it cannot be. */
    public final byte[] decodePayload(byte[] frame) {
        return open(frame, false);
    }

    /** As decodePayload, but an encrypted body is opened with the keep-alive key when there is one. */
    public final byte[] decodePayloadAlt(byte[] frame) {
        return open(frame, true);
    }

    // ---- key exchange and login ----

    public static byte[] encodeStrings(long uin, short sequence, String language, String device, String clientId) {
        return encodeKeyRequest(73, uin, sequence, language, device, clientId);
    }

    public static byte[] encodeStringsAlt(long uin, short sequence, String language, String device, String clientId) {
        return encodeKeyRequest(161, uin, sequence, language, device, clientId);
    }

    private static byte[] encodeKeyRequest(int command, long uin, short sequence, String a, String b, String c) {
        Writer w = new Writer();
        w.str(a);
        w.str(b);
        w.str(c);
        return frame(command, uin, sequence, 0, w.toBytes());
    }

    public final byte[] encodeLogin(long uin, short sequence, short a, short b, short c, byte[] user, String password, short loginType, short d, long[] ids, byte[] loginKey, byte[] device) {
        return encodeLoginAs(80, uin, sequence, a, b, c, user, password, loginType, d, ids, loginKey, device);
    }

    public final byte[] encodeLoginAlt(long uin, short sequence, short a, short b, short c, byte[] user, String password, short loginType, short d, long[] ids, byte[] loginKey, byte[] device) {
        return encodeLoginAs(162, uin, sequence, a, b, c, user, password, loginType, d, ids, loginKey, device);
    }

    private byte[] encodeLoginAs(int command, long uin, short sequence, short a, short b, short c, byte[] user, String password, short loginType, short d, long[] ids, byte[] loginKey, byte[] device) {
        if (password == null) {
            return null;
        }
        this.sessionUin = uin;
        Writer w = new Writer();
        w.u16(a);
        w.u16(b);
        w.u16(c);
        w.bytes(user);
        w.bytes(Md5Digest.digestBytes(ByteUtil.toBytes(password)));
        w.u16(loginType);
        w.u16(d);
        w.u32s(ids);
        w.bytes(loginKey);
        w.bytes(device);
        return seal(command, uin, sequence, w);
    }

    public final byte[] encodeByte(long uin, short sequence, byte value) {
        Writer w = new Writer();
        w.u8(value);
        return seal(CMD_CONFIG, uin, sequence, w);
    }

    // ---- buddy list, statuses and polls ----

    public final byte[] encodeLongLongB(long uin, short sequence, long start, long end) {
        Writer w = new Writer();
        w.u32(start);
        w.u32(end);
        return seal(84, uin, sequence, w);
    }

    public final byte[] encodeLongArray(long uin, short sequence, long[] ids) {
        if (ids == null) {
            return null;
        }
        Writer w = new Writer();
        w.u32s(ids);
        return seal(164, uin, sequence, w);
    }

    public final byte[] encodeByteLong(long uin, short sequence, byte mode, long start) {
        Writer w = new Writer();
        w.u8(mode);
        w.u32(start);
        return seal(113, uin, sequence, w);
    }

    public final byte[] encodeShortDeferred(long uin, short sequence, short cursor) {
        Writer w = new Writer();
        w.u16(cursor);
        return seal(105, uin, sequence, w);
    }

    public final byte[] encodeByteShortLong(long uin, short sequence, byte code, short cursor, long id) {
        Writer w = new Writer();
        w.u8(code);
        w.u16(cursor);
        w.u32(id);
        return seal(114, uin, sequence, w);
    }

    public final byte[] encodeLongShort(long uin, short sequence, short code, long id) {
        Writer w = new Writer();
        w.u32(id);
        w.u16(code);
        return seal(90, uin, sequence, w);
    }

    public final byte[] encodeShort(long uin, short sequence, short status) {
        Writer w = new Writer();
        w.u8(1);
        w.u16(status);
        return seal(106, uin, sequence, w);
    }

    public final byte[] encodeString(long uin, short sequence, long unused, String text, byte[] extra, long unused2) {
        if (text == null) {
            return null;
        }
        Writer w = new Writer();
        w.u8(3);
        w.str(text);
        return seal(106, uin, sequence, w);
    }

    public final byte[] encodeChunk(long uin, short sequence, ChunkHeader chunk) {
        if (chunk == null) {
            return null;
        }
        Writer w = new Writer();
        if (chunk.kind == 3) {
            w.u8(4);
            int n = chunk.offsets == null ? 0 : chunk.offsets.length;
            w.u16(n);
            for (int i = 0; i < n; i++) {
                w.u32(chunk.offsets[i]);
                w.u32(chunk.sizes[i]);
            }
            return seal(106, uin, sequence, w);
        }
        w.u8(chunk.kind);
        w.str(chunk.label);
        return seal(chunk.kind == 1 ? CMD_SEARCH : CMD_MISC, uin, sequence, w);
    }

    public final byte[] encodeModeRequest(long uin, short sequence, ModeRequest request) {
        Writer w = new Writer();
        w.u8(request.mode);
        if (request.mode == 3) {
            w.u32(request.requestId);
        } else {
            w.u8(request.value);
        }
        return seal(107, uin, sequence, w);
    }

    public final byte[] encodeLongs(long uin, short sequence, byte kind, long[] ids) {
        Writer w = new Writer();
        w.u32s(ids);
        return seal(131, uin, sequence, w);
    }

    public final byte[] encodeLongsTyped(long uin, short sequence, byte kind, long[] ids) {
        Writer w = new Writer();
        w.u32s(ids);
        return seal(132, uin, sequence, w);
    }

    public final byte[] encodeBytesLongs(long uin, short sequence, byte[] types, long[] ids) {
        if (types == null || ids == null || types.length != ids.length) {
            return null;
        }
        Writer w = new Writer();
        w.u16(types.length);
        for (int i = 0; i < types.length; i++) {
            w.u8(types[i]);
            w.u32(ids[i]);
        }
        return seal(111, uin, sequence, w);
    }

    public final byte[] encodeBytesLongsBytes(long uin, short sequence, byte[] types, long[] ids, byte[] flags) {
        if (types == null || ids == null || flags == null || types.length != ids.length || ids.length != flags.length) {
            return null;
        }
        Writer w = new Writer();
        w.u16(types.length);
        for (int i = 0; i < types.length; i++) {
            w.u8(types[i]);
            w.u32(ids[i]);
            w.u8(flags[i]);
        }
        return seal(87, uin, sequence, w);
    }

    public final byte[] encodeLongFetch(long uin, short sequence, long target) {
        Writer w = new Writer();
        w.u32(target);
        return seal(130, uin, sequence, w);
    }

    public final byte[] encodeBytes(long uin, short sequence, byte[] data) {
        Writer w = new Writer();
        w.bytes(data);
        return seal(142, uin, sequence, w);
    }

    // ---- messages ----

    /** A one-to-one message of the given kind (1 message, 2 automatic reply). */
    public final byte[] encodeMessage(long uin, short sequence, long to, byte kind, byte[] message) {
        if (message == null) {
            return null;
        }
        Writer w = new Writer();
        w.u32(to);
        w.u8(kind);
        w.bytes(message);
        return seal(CMD_SEND_IM, uin, sequence, w);
    }

    public final byte[] encodeNamedRecord(long uin, short sequence, long to, byte[] message) {
        return encodeMessage(uin, sequence, to, (byte) 1, message);
    }

    public final byte[] encodeLongAndString(long uin, short sequence, long group, byte[] message) {
        if (message == null) {
            return null;
        }
        Writer w = new Writer();
        w.u32(group);
        w.bytes(message);
        return seal(CMD_SEND_GROUP, uin, sequence, w);
    }

    public final byte[] encodeLongsBytesString(long uin, short sequence, long from, long to, byte[] signature, short face, byte[] text) {
        Writer w = new Writer();
        w.u32(from);
        w.u32(to);
        w.bytes(signature);
        w.u16(face);
        w.bytes(text);
        return seal(CMD_SEND_TEMP, uin, sequence, w);
    }

    public final byte[] encodeFramed(long uin, short sequence, long to, short length, byte[] data) {
        if (data == null) {
            return null;
        }
        int n = length & 0xffff;
        if (n > data.length) {
            n = data.length;
        }
        Writer w = new Writer();
        w.u32(to);
        w.u16(n);
        w.raw(data, 0, n);
        return seal(101, uin, sequence, w);
    }

    public final byte[] encodeByteFlag(long uin, short sequence, byte value) {
        Writer w = new Writer();
        w.u8(value);
        return seal(CMD_ANSWER, uin, sequence, w);
    }

    public final byte[] encodeLongMode(long uin, short sequence, byte mode, long time) {
        Writer w = new Writer();
        w.u8(mode);
        w.i64(time);
        return seal(CMD_CLOCK, uin, sequence, w);
    }

    public final byte[] encodeAuth(long uin, short sequence, AuthRequest request) {
        Writer w = new Writer();
        w.u8(request.kind);
        w.u8(request.idKind);
        w.u8(request.mode);
        w.str(request.name);
        w.str(request.note);
        w.u32s(request.ids);
        int n = request.extras == null ? 0 : Math.min(request.extraCount, request.extras.length);
        w.u16(n);
        for (int i = 0; i < n; i++) {
            w.u8(request.extraFlags != null && i < request.extraFlags.length ? request.extraFlags[i] : 0);
            w.str(request.extras[i]);
        }
        return seal(149, uin, sequence, w);
    }

    public final byte[] encodeReplyString(long uin, short sequence, byte type, String text) {
        Writer w = new Writer();
        w.u8(type);
        w.str(text);
        return seal(119, uin, sequence, w);
    }

    public final byte[] encodeReplyBytes(long uin, short sequence, byte type, byte flag) {
        Writer w = new Writer();
        w.u8(type);
        w.u8(flag);
        return seal(119, uin, sequence, w);
    }

    // ---- quick dial (108) ----

    public final byte[] encodeTimeStamp(long uin, short sequence, TimeStamp stamp) {
        Writer w = new Writer();
        w.u8(stamp.hour);
        w.u8(stamp.minute);
        w.u32(stamp.millis);
        return seal(108, uin, sequence, w);
    }

    public final byte[] encodeTaggedText(long uin, short sequence, byte sub, long id, byte index, String text) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.u8(index);
        w.str(text);
        return seal(108, uin, sequence, w);
    }

    public final byte[] encodeByteLongByte(long uin, short sequence, byte sub, long id, byte value) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.u8(value);
        return seal(108, uin, sequence, w);
    }

    public final byte[] encodeByteLongByteBytes(long uin, short sequence, byte sub, long id, byte value, byte[] data) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.u8(value);
        w.bytes(data);
        return seal(108, uin, sequence, w);
    }

    public final byte[] encodeByteLongShortBytes(long uin, short sequence, byte sub, long id, short count, byte[] data) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.u16(count);
        w.bytes(data);
        return seal(108, uin, sequence, w);
    }

    public final byte[] encodeByteLongBytes(long uin, short sequence, byte sub, long id, byte[] data) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.bytes(data);
        return seal(CMD_CONTACT_OP, uin, sequence, w);
    }

    // ---- groups (109) ----

    private byte[] group(long uin, short sequence, int sub, long group, Writer rest) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(group);
        if (rest != null) {
            byte[] tail = rest.toBytes();
            w.raw(tail, 0, tail.length);
        }
        return seal(109, uin, sequence, w);
    }

    public final byte[] encodeLongCode(long uin, short sequence, long group) {
        return group(uin, sequence, 4, group, null);
    }

    public final byte[] encodeLongFlag(long uin, short sequence, long group) {
        return group(uin, sequence, 9, group, null);
    }

    public final byte[] encodeLongReset(long uin, long group, short sequence) {
        return group(uin, sequence, 8, group, null);
    }

    public final byte[] encodeLongAndArray(long uin, short sequence, long group, long[] ids) {
        Writer w = new Writer();
        w.u32s(ids);
        return group(uin, sequence, 12, group, w);
    }

    public final byte[] encodeLongAndArrayB(long uin, short sequence, long group, long[] ids) {
        Writer w = new Writer();
        w.u32s(ids);
        return group(uin, sequence, 11, group, w);
    }

    public final byte[] encodeShortBytesLongs(long uin, short sequence, short count, byte[] states, long[] keys) {
        Writer w = new Writer();
        w.u8(2);
        int n = Math.min(count, Math.min(states.length, keys.length));
        w.u16(n);
        for (int i = 0; i < n; i++) {
            w.u8(states[i]);
            w.u32(keys[i]);
        }
        return seal(109, uin, sequence, w);
    }

    public final byte[] encodeLongLongString(long uin, long group, long target, String text, short sequence) {
        Writer w = new Writer();
        w.u32(target);
        w.str(text);
        return group(uin, sequence, 16, group, w);
    }

    public final byte[] encodeLongLongStringB(long uin, long group, long target, String text, short sequence) {
        Writer w = new Writer();
        w.u32(target);
        w.str(text);
        return group(uin, sequence, 26, group, w);
    }

    /** Asks for a temporary-session signature to talk to target through group. */
    public final byte[] encodeTempSession(long uin, short sequence, long group, long target) {
        Writer w = new Writer();
        w.u32(target);
        return group(uin, sequence, 115, group, w);
    }

    // ---- file transfer (144) ----

    public final byte[] encodeThreeLongs(long uin, long target, long lastSeen, long lastSync, short sequence) {
        Writer w = new Writer();
        w.u8(1);
        w.u32(target);
        w.u32(lastSeen);
        w.u32(lastSync);
        return seal(144, uin, sequence, w);
    }

    public final byte[] encodeRecord(long uin, short sequence, long id, byte[] key, byte[] key2, short flags, long length, String name, byte[] hash, byte[] hash2, String path) {
        Writer w = new Writer();
        w.u8(2);
        w.u32(id);
        w.bytes(key);
        w.bytes(key2);
        w.u16(flags);
        w.u32(length);
        w.str(name);
        w.bytes(hash);
        w.bytes(hash2);
        w.str(path);
        return seal(144, uin, sequence, w);
    }

    public final byte[] encodeShortPair(long uin, short sequence, short kind, short start, short size) {
        Writer w = new Writer();
        w.u8(3);
        w.u16(kind);
        w.u16(start);
        w.u16(size);
        return seal(144, uin, sequence, w);
    }

    public final byte[] encodeBytesB(long uin, short sequence, byte[] thumbnail) {
        Writer w = new Writer();
        w.u8(4);
        w.bytes(thumbnail);
        return seal(144, uin, sequence, w);
    }

    public final byte[] encodeLongBytesByte(long uin, short sequence, byte status, long target, short length, byte[] key) {
        Writer w = new Writer();
        w.u8(5);
        w.u32(target);
        w.u8(status);
        w.bytes(key);
        return seal(144, uin, sequence, w);
    }

    // ---- keep-alive ----

    public final byte[] encodeComplex(long uin, short sequence, byte[] token, byte[] key, String device, short region, long[] keys, byte[] salt) {
        if (key != null && key.length > 0) {
            this.altKey = key;
        }
        Writer w = new Writer();
        w.bytes(token);
        w.bytes(key);
        w.str(device);
        w.u16(region);
        w.u32s(keys);
        w.bytes(salt);
        return seal(138, uin, sequence, w);
    }

    public final byte[] encodeByteMode(long uin, short sequence, byte what) {
        Writer w = new Writer();
        w.u8(what);
        return seal(139, uin, sequence, w);
    }

    // ---- requests without a caller in the client: command 94, u8 sub-command then fields ----

    private byte[] misc(long uin, short sequence, int sub, Writer rest) {
        Writer w = new Writer();
        w.u8(sub);
        if (rest != null) {
            byte[] tail = rest.toBytes();
            w.raw(tail, 0, tail.length);
        }
        return seal(CMD_MISC, uin, sequence, w);
    }

    public final byte[] encodeLong(long uin, short sequence) {
        return misc(uin, sequence, 1, null);
    }

    public final byte[] encodePing(long uin, short sequence) {
        return misc(uin, sequence, 2, null);
    }

    public final byte[] encodeEmpty(long uin, short sequence) {
        return misc(uin, sequence, 3, null);
    }

    public final byte[] encodeLongPair(long uin, short sequence, long a, long b) {
        Writer w = new Writer();
        w.u32(a);
        w.u32(b);
        return misc(uin, sequence, 4, w);
    }

    public final byte[] encodeShortTriple(long uin, short sequence, short a, short b, short c) {
        Writer w = new Writer();
        w.u8(0);
        w.u16(a);
        w.u16(b);
        w.u16(c);
        return seal(CMD_SEARCH, uin, sequence, w);
    }

    public final byte[] encodeLongOnly(long uin, short sequence, long id) {
        Writer w = new Writer();
        w.u32(id);
        return misc(uin, sequence, 6, w);
    }

    public final byte[] encodeLongC(long uin, short sequence, long id) {
        Writer w = new Writer();
        w.u32(id);
        return misc(uin, sequence, 7, w);
    }

    public final byte[] encodeByteLongString(long uin, short sequence, byte sub, long id, String text) {
        Writer w = new Writer();
        w.u8(sub);
        w.u32(id);
        w.str(text);
        return misc(uin, sequence, 8, w);
    }

    public final byte[] encodeFourBytes(long uin, short sequence, byte a, byte b, byte c, byte d) {
        Writer w = new Writer();
        w.u8(a);
        w.u8(b);
        w.u8(c);
        w.u8(d);
        return misc(uin, sequence, 9, w);
    }

    public final byte[] encodeIntBytesStrings(long uin, short sequence, int value, byte[] data, long id, String[] texts) {
        Writer w = new Writer();
        w.u32(value);
        w.bytes(data);
        w.u32(id);
        int n = texts == null ? 0 : texts.length;
        w.u16(n);
        for (int i = 0; i < n; i++) {
            w.str(texts[i]);
        }
        return misc(uin, sequence, 10, w);
    }

    public final byte[] encodeTagTwo(long uin, short sequence, long id) {
        Writer w = new Writer();
        w.u32(id);
        return misc(uin, sequence, 11, w);
    }

    public final byte[] encodeLongOpen(long uin, short sequence, long id) {
        Writer w = new Writer();
        w.u32(id);
        return misc(uin, sequence, 12, w);
    }

    public final byte[] encodeLongNamed(long uin, short sequence, long id, byte length, byte[] text) {
        Writer w = new Writer();
        w.u32(id);
        w.bytes(text);
        return misc(uin, sequence, 13, w);
    }

    public final byte[] encodeLongNamedTwo(long uin, long a, long b, String text, short sequence) {
        Writer w = new Writer();
        w.u32(a);
        w.u32(b);
        w.str(text);
        return misc(uin, sequence, 14, w);
    }

    public final byte[] encodeLongLongs(long uin, short sequence, long id, long[] ids) {
        Writer w = new Writer();
        w.u32(id);
        w.u32s(ids);
        return misc(uin, sequence, 15, w);
    }

    // ---- temporary-session signatures ----

    /**
     * The signature block sent with temporary-session messages: u8 cmd, u8 flag, then the
     * payload (u16 length + signature) as given; null payload gives just the two bytes.
     */
    public static byte[] buildFrame(byte cmd, byte flag, byte[] payload) {
        int n = payload == null ? 0 : payload.length;
        byte[] out = new byte[2 + n];
        out[0] = cmd;
        out[1] = flag;
        if (n > 0) {
            System.arraycopy(payload, 0, out, 2, n);
        }
        return out;
    }

    /**
     * Reads a decrypted temporary-session signature: u16 length, then the signature itself:
     * u16 common data length and the common data: u8 c2c type, u8 service type, u8 sig flag,
     * u8 sig type, u32 from, u32 to, u32 valid period (s), u32 last relay time, u32 rich bitmap,
     * 4 zero bytes, u32 timestamp (s; at offset 30 of the signature), then the rest of the common
     * data as reserved bytes; after the common data, a signature of c2c type 2 and service type 0
     * carries a u32 value (its SettingsBlock). Null or short data gives null.
     */
    public static DecryptedSigC2CMsg decode(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        try {
            Reader r = new Reader(data, 0, data.length);
            DecryptedSigC2CMsg msg = new DecryptedSigC2CMsg();
            msg.decryptedSigLen = (short) r.u16();
            msg.commomDataLen = (short) r.u16();
            CommonData c = msg.commonData;
            int start = r.pos;
            c.c2cType = (byte) r.u8();
            c.serviceType = (byte) r.u8();
            c.sigFlag = (byte) r.u8();
            c.sigType = (byte) r.u8();
            c.fromUin = r.u32();
            c.toUin = r.u32();
            c.validPeriod = r.u32();
            c.lastRelayTime = r.u32();
            c.richBitmap = r.u32();
            r.skip(4);
            c.timestamp = r.u32();
            int rest = msg.commomDataLen - (r.pos - start);
            if (rest > 0 && r.pos + rest <= data.length) {
                c.reserved = new byte[rest];
                System.arraycopy(data, r.pos, c.reserved, 0, rest);
                r.skip(rest);
            }
            if (c.c2cType == 2 && c.serviceType == 0 && r.pos + 4 <= data.length) {
                SettingsBlock block = new SettingsBlock();
                block.value = r.u32();
                msg.serviceData = block;
            }
            return msg;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- replies ----

    /**
     * Decodes a received frame into the PacketFrame subclass of its command. payload is the body
     * decodePayload gave, or null to read the body in clear (GET_KEY replies). Returns null for a
     * frame that is not well formed or whose body cannot be read.
     */
    public final PacketFrame parse(byte[] frame, byte[] payload) {
        if (frame == null || frame.length < HEADER_LENGTH + 1 || frame[0] != 2) {
            return null;
        }
        int command = readType(frame);
        short sequence = ByteUtil.readShort(frame, 7);
        long uin = ByteUtil.readField(frame, 9);
        byte[] body = payload;
        if (body == null) {
            if (frame[13] != 0) {
                return null;
            }
            body = bodyOf(frame);
        }
        try {
            Reader r = new Reader(body, 0, body.length);
            PacketFrame f;
            if (command == 101) {
                f = parseRelay(r);
                if (f == null) {
                    return null;
                }
            } else {
                int result = r.u8();
                String label = r.remaining() >= 2 ? r.str() : "";
                f = parseBody(command, result, r);
                f.type = result;
                f.label = label;
            }
            f.sequence = command;
            f.flags = sequence;
            f.timestamp = uin;
            return f;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private PacketFrame parseBody(int command, int result, Reader r) {
        boolean ok = result == 0;
        switch (command) {
        case 73:
        case 161: {
            CryptBlock f = new CryptBlock();
            if (ok) {
                f.payload = r.bytes();
                if (f.payload != null && f.payload.length > 0) {
                    // a new session: the keep-alive key of the last one (encodeComplex) no longer opens its 140
                    this.sessionKey = f.payload;
                    this.altKey = null;
                }
            } else if (result == 2) {
                f.expiry = r.u32();
                f.key = r.raw(2);
            }
            return f;
        }
        case 80:
        case 162: {
            CryptoRecord f = new CryptoRecord();
            if (ok || result == 12 || result == 14) {
                f.timestamp9 = r.u32();
                f.payload7 = r.bytes();
                f.version3 = r.u16();
                int n = r.u16();
                f.publicKey = new long[n];
                f.signature = new byte[n];
                f.nonce = new byte[n];
                for (int i = 0; i < n; i++) {
                    f.publicKey[i] = r.u32();
                    f.signature[i] = (byte) r.u8();
                    f.nonce[i] = (byte) r.u8();
                }
            } else if (result == 2) {
                f.expiry = r.u32();
                f.tag = r.raw(2);
            }
            return f;
        }
        case CMD_CONFIG: {
            DataBlock f = new DataBlock();
            if (ok) {
                f.length = (short) r.u16();
                f.signature = r.bytes();
                f.payload = r.bytes();
                int n = r.remaining() >= 2 ? r.u16() : 0;
                f.textIds = new int[n];
                f.texts = new String[n];
                for (int i = 0; i < n; i++) {
                    f.textIds[i] = r.u16();
                    f.texts[i] = r.str();
                }
                n = r.remaining() >= 2 ? r.u16() : 0;
                f.entrySlots = new int[n];
                f.entryTitles = new String[n];
                f.entryUrls = new String[n];
                f.entryValues = new long[n];
                for (int i = 0; i < n; i++) {
                    f.entrySlots[i] = r.u8();
                    f.entryTitles[i] = r.str();
                    f.entryUrls[i] = r.str();
                    f.entryValues[i] = r.u32();
                }
            }
            return f;
        }
        case 84: {
            SyncReply f = new SyncReply();
            if (ok) {
                f.mode = (byte) r.u8();
                f.startTime = r.u32();
                f.endTime = r.i32();
                int n = r.u16();
                f.sizes = new long[n];
                f.header = new byte[n];
                f.body = new byte[n];
                for (int i = 0; i < n; i++) {
                    f.sizes[i] = r.u32();
                    f.header[i] = (byte) r.u8();
                    f.body[i] = (byte) r.u8();
                }
            }
            return f;
        }
        case 164: {
            ListRecord f = new ListRecord();
            int n = ok ? r.u16() : 0;
            f.ids = new long[n];
            f.names = new String[n];
            for (int i = 0; i < n; i++) {
                f.ids[i] = r.u32();
                f.names[i] = r.str();
            }
            return f;
        }
        case CMD_SEARCH: {
            ListRecord f = new ListRecord();
            int n = ok ? r.u16() : 0;
            f.ids = new long[n];
            f.names = new String[n];
            f.data = new byte[n];
            f.payload4 = new byte[n];
            for (int i = 0; i < n; i++) {
                f.ids[i] = r.u32();
                f.names[i] = r.str();
                f.data[i] = (byte) r.u8();
                f.payload4[i] = (byte) r.u8();
            }
            return f;
        }
        case 113: {
            ArrayRecord f = new ArrayRecord();
            if (ok) {
                f.tag = (byte) r.u8();
                int n = r.u16();
                f.offsets = new long[n];
                f.shorts2 = new short[n];
                f.shorts3 = new short[n];
                f.ids = new long[n];
                for (int i = 0; i < n; i++) {
                    f.offsets[i] = r.u32();
                    f.shorts2[i] = (short) r.u16();
                    f.shorts3[i] = (short) r.u16();
                    f.ids[i] = r.u32();
                }
            }
            return f;
        }
        case 105: {
            MessageUpdateEvent f = new MessageUpdateEvent();
            if (ok) {
                f.revision = (short) r.u16();
                int n = r.u16();
                f.count = (short) n;
                f.ids = new long[n];
                f.sizes = new long[n];
                f.names = new String[n];
                f.kinds = new short[n];
                for (int i = 0; i < n; i++) {
                    f.ids[i] = r.u32();
                    f.sizes[i] = r.u32();
                    f.names[i] = r.str();
                    f.kinds[i] = (short) r.u16();
                }
            }
            return f;
        }
        case 114: {
            ReadStateEvent f = new ReadStateEvent();
            if (ok) {
                f.code = (byte) r.u8();
                f.kind = f.code;
                if (f.code == 1) {
                    f.cursor = (short) r.u16();
                    int n = r.u16();
                    f.ids = new long[n];
                    f.payloads = new byte[n][];
                    for (int i = 0; i < n; i++) {
                        f.ids[i] = r.u32();
                        f.payloads[i] = r.bytes();
                    }
                } else if (f.code == 2) {
                    f.id = r.u32();
                    f.payload = r.bytes();
                    f.data = f.payload;
                }
            }
            return f;
        }
        case 90: {
            ItemUpdateEvent f = new ItemUpdateEvent();
            if (ok) {
                f.itemId = r.u32();
                f.code = (byte) r.u8();
                f.slot = (short) r.u16();
                f.kind = f.code;
                f.uin = f.itemId;
                {
                    int n = r.u16();
                    f.entryIds = new long[n];
                    f.entryValues = new long[n];
                    f.names = new String[n];
                    for (int i = 0; i < n; i++) {
                        f.entryIds[i] = r.u32();
                        f.entryValues[i] = r.u32();
                        f.names[i] = r.str();
                    }
                }
            }
            return f;
        }
        case 106: {
            StatusChangeEvent f = new StatusChangeEvent();
            if (ok) {
                f.kind = (byte) r.u8();
                f.code = (byte) r.u8();
                f.id = r.u32();
                f.name = r.str();
                f.level = (short) r.u16();
                int n = r.u16();
                f.ids = new long[n];
                f.values = new long[n];
                f.names = new String[n];
                for (int i = 0; i < n; i++) {
                    f.ids[i] = r.u32();
                    f.values[i] = r.u32();
                    f.names[i] = r.str();
                }
            }
            return f;
        }
        case 142: {
            ScoreEvent f = new ScoreEvent();
            if (ok) {
                f.values = r.u32s();
            }
            return f;
        }
        case 107: {
            SessionEvent f = new SessionEvent();
            if (ok) {
                f.code = (byte) r.u8();
                f.id = r.u32();
                f.level = (short) r.u16();
                f.flag = (byte) r.u8();
            }
            return f;
        }
        case 131: {
            RecordData f = new RecordData();
            int n = ok ? r.u16() : 0;
            f.ids = new long[n];
            f.timestamps = new long[n];
            for (int i = 0; i < n; i++) {
                f.ids[i] = r.u32();
                f.timestamps[i] = r.u32();
            }
            f.dwTimeStamps = f.timestamps;
            f.uCount = (short) n;
            return f;
        }
        case 132: {
            DataEvent f = new DataEvent();
            int n = ok ? r.u16() : 0;
            f.ids = new long[n];
            f.data = new byte[n];
            for (int i = 0; i < n; i++) {
                f.ids[i] = r.u32();
                f.data[i] = (byte) r.u8();
            }
            return f;
        }
        case 130: {
            ImageInfo f = new ImageInfo();
            if (ok) {
                f.mode = (byte) r.u8();
                f.status = (byte) r.u8();
                f.positions = new long[] { r.u32() };
                f.length = r.u32();
                f.offsets = new long[] { r.u32() };
                f.title = r.str();
                f.keys = new byte[] { (byte) r.u8() };
            }
            return f;
        }
        case 86:
            return parseProfile(r);
        case 88: {
            TimestampedRecord f = new TimestampedRecord();
            f.timestamp5 = r.u32();
            f.code5 = (short) r.u16();
            return f;
        }
        case 99: {
            DetailReply f = new DetailReply();
            if (ok) {
                f.kind = (byte) r.u8();
                f.timestamp3 = r.u32();
                f.status = (byte) r.u8();
                f.text = r.str();
                f.payload3 = r.bytes();
                f.signature = r.bytes();
                int n = r.u16();
                f.tags = new String[n];
                for (int i = 0; i < n; i++) {
                    f.tags[i] = r.str();
                }
                f.ids = r.u32s();
                f.cover = r.bytes();
                f.thumbnail = r.bytes();
            }
            return f;
        }
        case 119: {
            DataPacket f = new DataPacket();
            if (ok) {
                f.type4 = (byte) r.u8();
                f.status = (byte) r.u8();
                f.text = r.str();
                f.data = r.bytes();
            }
            return f;
        }
        case 121: {
            SystemEvent f = new SystemEvent();
            if (ok) {
                f.type = r.u8();
                f.accountId = r.str();
            }
            return f;
        }
        case 134: {
            FlagMessage f = new FlagMessage();
            if (ok) {
                f.flag = r.u8();
            }
            return f;
        }
        case 148: {
            BindRequest f = new BindRequest();
            if (ok) {
                f.command = (byte) r.u8();
                f.subCommand = (byte) r.u8();
                f.payloadText = r.str();
                f.sessionInfo = readSession(r);
                f.sessionInfo.flags = (short) r.u16();
            }
            return f;
        }
        case 149: {
            ContactEvent f = new ContactEvent();
            if (ok) {
                f.type = r.u16();
                f.uin = r.u32();
                f.text = r.str();
                f.value = r.str();
            }
            return f;
        }
        case 152: {
            RecordData3 f = new RecordData3();
            if (ok) {
                f.type3 = (short) r.u16();
                f.name = r.str();
                f.timestamp4 = r.u32();
                f.size2 = r.u32();
                f.path = r.str();
                f.title = r.str();
            }
            return f;
        }
        case 108: {
            MessageRecord f = new MessageRecord();
            if (ok) {
                f.kind = (byte) r.u8();
                f.flags2 = (byte) r.u8();
                f.timestamp7 = r.u32();
                f.priority = (byte) r.u8();
                f.status = (byte) r.u8();
                f.payload5 = r.bytes();
                int n = r.u16();
                f.tags = new String[n];
                for (int i = 0; i < n; i++) {
                    f.tags[i] = r.str();
                }
                f.digest = r.bytes();
            }
            return f;
        }
        case 109:
            return ok ? parseGroup(r) : new BaseItem4();
        case 144:
            return parseFile(r, ok);
        case 138:
        case 139:
        case 140: {
            RecordPacket f = new RecordPacket();
            if (ok) {
                f.flag = (byte) r.u8();
                f.timestamp8 = r.u32();
                f.kind = (byte) r.u8();
                f.payload6 = r.bytes();
                f.digest = r.bytes();
                f.extra = r.bytes();
            } else {
                f.flag = (byte) result;
            }
            return f;
        }
        default:
            return new PacketFrame();
        }
    }

    private static SessionInfo readSession(Reader r) {
        SessionInfo s = new SessionInfo();
        s.account = r.str();
        s.token = r.str();
        s.createTime = r.u32();
        s.updateTime = r.u32();
        s.expireTime = r.u32();
        // kind 1 is a group picture: the names of its pictures follow
        s.retryCount = r.u8();
        if (s.retryCount == 1) {
            for (int n = r.u16(); n > 0; n--) {
                s.items.addElement(r.str());
            }
        }
        return s;
    }

    private static UserProfile parseProfile(Reader r) {
        UserProfile p = new UserProfile();
        p.type = (short) r.u16();
        p.uin = r.u32();
        p.seconds = r.u32();
        p.contentType = (byte) r.u8();
        p.text = r.str();
        switch (p.type) {
        case 11:
            p.joinRequest.groupId = r.u32();
            p.joinRequest.comment = r.str();
            p.joinRequest.extra = r.str();
            p.inviteInfo.sender = r.str();
            break;
        case 12:
            p.inviteInfo.sender = r.str();
            p.inviteInfo.note = r.str();
            break;
        case 24:
        case 96:
            p.tip = new UserProfile.Tip();
            p.tip.tipTitle = r.str();
            p.tip.tipText = r.str();
            break;
        case 34:
            p.groupChange.type = (byte) r.u8();
            p.groupChange.timestamp = r.u32();
            p.groupChange.targetId = r.u32();
            p.groupChange.senderId = r.u32();
            break;
        case 35:
            p.fileInfo.size = r.u32();
            p.fileInfo.modified = r.u32();
            p.fileInfo.path = r.str();
            break;
        case 36:
            p.timeRange.startTime = r.u32();
            p.timeRange.endTime = r.u32();
            break;
        case 37:
            p.packetInfo.timestamp = r.u32();
            p.packetInfo.name = r.str();
            break;
        case 38:
            p.groupCreated.groupId = r.u32();
            break;
        case 43:
            p.related = readSession(r);
            break;
        case 140:
            p.signature.id = r.u32();
            p.signature.type = (byte) r.u8();
            p.signature.flags = (byte) r.u8();
            p.signature.version = (byte) r.u8();
            p.signature.header = r.bytes();
            p.signature.buffer = r.bytes();
            break;
        default:
            break;
        }
        return p;
    }

    private static PacketFrame parseRelay(Reader r) {
        if (r.remaining() < PacketHeader2.headerLength) {
            return null;
        }
        long from = r.u32();
        long to = r.u32();
        int subtype = r.u16();
        short innerSequence = (short) r.u16();
        PacketHeader2 h;
        int start = r.pos;
        if (subtype == 11) {
            Message m = new Message();
            m.counter = r.u32();
            m.type = r.u8();
            m.text = ByteUtil.decode(r.data, r.pos, r.end - r.pos);
            h = m;
        } else if (subtype == 169) {
            PluginData d = new PluginData();
            r.skip(5);
            d.type = (byte) r.u8();
            r.skip(3);
            int n = r.u8();
            d.signature = r.raw(n);
            d.payload = d.signature;
            d.length = (short) n;
            h = d;
        } else if (subtype == 181) {
            DataMessage d = new DataMessage();
            r.skip(7);
            d.kind = (byte) r.u8();
            switch (d.kind) {
            case 1:
            case 5: {
                int nameLength = r.u16();
                d.name = ByteUtil.decode(r.data, r.pos, nameLength);
                r.skip(nameLength);
                d.payload = r.raw(r.u8());
                d.level = (byte) r.u8();
                d.time = r.u32();
                break;
            }
            case 2:
            case 6:
                d.state = (byte) r.u8();
                d.payload = r.raw(r.u8());
                break;
            default:
                d.payload = r.raw(r.u8());
                break;
            }
            h = d;
        } else {
            h = new PacketHeader2();
            r.pos = start;
        }
        h.init(from, to, (short) subtype, innerSequence);
        h.timestamp2 = from;
        return h;
    }

    private static PacketFrame parseGroup(Reader r) {
        byte subType = (byte) r.u8();
        byte command = (byte) r.u8();
        short requestSequence = (short) r.u16();
        String detail = r.str();
        BaseItem4 item;
        if (subType != 0) {
            item = new BaseItem4();
        } else {
            switch (command & 0xff) {
            case 4: {
                RecentRecord f = new RecentRecord();
                f.startTime = r.u32();
                f.endTime = r.u32();
                f.kind = (byte) r.u8();
                f.title = r.str();
                f.height = r.u32s();
                f.duration = r.u32();
                f.timestamps = r.u32s();
                item = f;
                break;
            }
            case 9: {
                TimedItem f = new TimedItem();
                f.createdAt = r.u32();
                item = f;
                break;
            }
            case 11: {
                LongListRecord f = new LongListRecord();
                f.baseTime = r.u32();
                f.samples = r.u32s();
                item = f;
                break;
            }
            case 12: {
                BlockRequestEvent f = new BlockRequestEvent();
                f.torrentId = r.u32();
                int n = r.u16();
                f.ids = new long[n];
                f.names = new String[n];
                f.flags = new short[n];
                for (int i = 0; i < n; i++) {
                    f.ids[i] = r.u32();
                    f.names[i] = r.str();
                    f.flags[i] = (short) r.u16();
                }
                item = f;
                break;
            }
            case 115: {
                SigC2CMessage f = new SigC2CMessage();
                long uin = r.u32();
                byte cmd = (byte) r.u8();
                byte flag = (byte) r.u8();
                f.sigC2CMsg = r.bytes();
                f.sigC2CMsgLength = (short) f.sigC2CMsg.length;
                f.decryptedSig = r.bytes();
                f.decryptedLength = (short) f.decryptedSig.length;
                f.note = r.str();
                byte[] encoded = f.encode();
                f.subHeader = encoded == null ? null : decode(encoded);
                if (f.subHeader == null) {
                    f.subHeader = new DecryptedSigC2CMsg();
                }
                f.subHeader.fields.cmd = cmd;
                f.subHeader.fields.flag = flag;
                f.subHeader.fields.uin = uin;
                item = f;
                break;
            }
            default:
                item = new BaseItem4();
                break;
            }
        }
        item.subType = subType;
        item.result = subType;
        item.command = command;
        if (!(item instanceof SigC2CMessage)) {
            item.subCmd = command;
        } else {
            item.subCmd = (byte) ((SigC2CMessage) item).sigC2CMsgLength;
        }
        item.sequence = requestSequence;
        item.detail = detail;
        return item;
    }

    private static PacketFrame parseFile(Reader r, boolean ok) {
        ServerReply f = new ServerReply();
        if (!ok) {
            return f;
        }
        f.type = r.u8();
        f.errorCode = r.u32();
        switch (f.type) {
        case 1:
            f.hostAddress = r.u32();
            f.port = r.u16();
            f.urlPath = r.bytes();
            f.thumbnail = r.bytes();
            break;
        case 3: {
            f.kind = r.u8();
            f.start = r.u16();
            f.end = r.u16();
            f.action = r.u8();
            int n = r.u16();
            f.count = n;
            f.entries = new ServerReply.Entry[n];
            for (int i = 0; i < n; i++) {
                ServerReply.Entry e = new ServerReply.Entry();
                e.id = r.u32();
                e.title = r.bytes();
                e.signature = r.bytes();
                e.host = r.u32();
                e.key = r.bytes();
                f.entries[i] = e;
            }
            break;
        }
        case 6:
            f.rawData = r.bytes();
            break;
        default:
            break;
        }
        return f;
    }

    // ---- body reader and writer ----

    /** Reads big-endian fields from a byte range; reading past the end throws. */
    static final class Reader {
        final byte[] data;
        int pos;
        final int end;

        Reader(byte[] data, int offset, int end) {
            this.data = data;
            this.pos = offset;
            this.end = end;
        }

        int remaining() {
            return this.end - this.pos;
        }

        private void need(int n) {
            if (n < 0 || this.pos + n > this.end) {
                throw new IllegalArgumentException("short frame");
            }
        }

        void skip(int n) {
            need(n);
            this.pos += n;
        }

        int u8() {
            need(1);
            return this.data[this.pos++] & 0xff;
        }

        int u16() {
            need(2);
            int v = ByteUtil.readShort(this.data, this.pos) & 0xffff;
            this.pos += 2;
            return v;
        }

        long u32() {
            need(4);
            long v = ByteUtil.readField(this.data, this.pos);
            this.pos += 4;
            return v;
        }

        int i32() {
            need(4);
            int v = ByteUtil.readInt(this.data, this.pos);
            this.pos += 4;
            return v;
        }

        byte[] raw(int n) {
            need(n);
            byte[] out = new byte[n];
            System.arraycopy(this.data, this.pos, out, 0, n);
            this.pos += n;
            return out;
        }

        byte[] bytes() {
            return raw(u16());
        }

        String str() {
            int n = u16();
            need(n);
            String s = ByteUtil.decode(this.data, this.pos, n);
            this.pos += n;
            return s;
        }

        long[] u32s() {
            int n = u16();
            long[] out = new long[n];
            for (int i = 0; i < n; i++) {
                out[i] = u32();
            }
            return out;
        }
    }

    /** Appends big-endian fields to a growing buffer. */
    static final class Writer {
        private byte[] buf = new byte[64];
        private int size = 0;

        private void room(int n) {
            if (this.size + n > this.buf.length) {
                byte[] grown = new byte[Math.max(this.buf.length * 2, this.size + n)];
                System.arraycopy(this.buf, 0, grown, 0, this.size);
                this.buf = grown;
            }
        }

        void u8(int v) {
            room(1);
            this.buf[this.size++] = (byte) v;
        }

        void u16(int v) {
            room(2);
            ByteUtil.putShort(this.buf, this.size, v);
            this.size += 2;
        }

        void u32(long v) {
            room(4);
            ByteUtil.putUInt(this.buf, this.size, v);
            this.size += 4;
        }

        void i64(long v) {
            room(8);
            ByteUtil.putLong(this.buf, this.size, v);
            this.size += 8;
        }

        void raw(byte[] data, int offset, int length) {
            room(length);
            System.arraycopy(data, offset, this.buf, this.size, length);
            this.size += length;
        }

        void bytes(byte[] data) {
            int n = data == null ? 0 : Math.min(data.length, 65535);
            u16(n);
            if (n > 0) {
                raw(data, 0, n);
            }
        }

        void str(String text) {
            bytes(text == null ? null : ByteUtil.toBytes(text));
        }

        void u32s(long[] values) {
            int n = values == null ? 0 : values.length;
            u16(n);
            for (int i = 0; i < n; i++) {
                u32(values[i]);
            }
        }

        byte[] toBytes() {
            byte[] out = new byte[this.size];
            System.arraycopy(this.buf, 0, out, 0, this.size);
            return out;
        }
    }
}
