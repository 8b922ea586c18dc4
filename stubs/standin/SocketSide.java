/*
 * Stand-in for the client's servers (not a rebuild of them): the IM socket side, which parses the
 * client's frames and answers them from its data.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ByteUtil;
import unnamed.Cipher;
import unnamed.Md5Digest;

/**
 * Part of the stand-in for the client's servers (a small program for trying the client on
 * loopback, not a rebuild of those servers): the IM socket side. It speaks the frame format of
 * the class Javadoc of unnamed.PacketCodec (0x02, u16 length, u16 version, u16 command, u16
 * sequence, u32 uin, u8 body mode, body, 0x03; bodies under unnamed.Cipher), in the server's
 * direction: it parses requests and builds replies and pushes.
 * <p>
 * Each connection is one client: GET_KEY (73/161) gives it a session key, LOGIN (80/162) checks
 * the MD5 of the account's password (or of the sid of its WAP login), CONFIG (150) hands out the
 * account's web sid and a group upload ticket, then the buddy list (84, pages), buddy groups
 * (108/31), statuses (113, 88 pushes; then the keep-alive keys 140 and an upgrade offer 152; the
 * keep-alive itself, 138, when power saving is switched on),
 * messages (85 buddy, 103 chat group, 141 temporary session, 101 relays; kept for offline
 * accounts until their next login; after them the mails and notices of the data as 121 type-2
 * notices), friend requests (149), chat group commands (109), file
 * transfer tickets (144) and the polls the client sends as keep-alive are answered. A closed
 * connection logs the account out and tells its buddies.
 * <p>
 * Extension the client does not read yet: the CONFIG reply carries, after the documented
 * DataBlock fields, the configuration URL texts as n x (u16 id, str text).
 */
public final class SocketSide {

    static final int STATUS_ONLINE = 10;
    static final int STATUS_OFFLINE = 20;
    static final int STATUS_INVISIBLE = 40;

    private final Directory dir;
    /** Logged-in connections by account. */
    private final Map<Long, Conn> online = new ConcurrentHashMap<Long, Conn>();
    /** Pushes kept for accounts that were offline: {command, body, whether it is a group line}. */
    private final Map<Long, List<Object[]>> kept = new ConcurrentHashMap<Long, List<Object[]>>();
    /** Buddy groups by account (slot = group index 0..15), built from the data file on first use. */
    private final Map<Long, Groups> groups = new ConcurrentHashMap<Long, Groups>();
    /** The option pairs each account sent (142), by option. */
    private final Map<Long, Map<Integer, Integer>> options = new ConcurrentHashMap<Long, Map<Integer, Integer>>();
    /** Friend requests waiting for the other side: "from>to". */
    private final Map<String, Boolean> requests = new ConcurrentHashMap<String, Boolean>();

    private SocketSide(Directory dir) {
        this.dir = dir;
    }

    /** Starts the socket side on 127.0.0.1:port (a daemon accept thread, one thread per client). */
    public static void start(Directory dir, int port) throws IOException {
        final SocketSide side = new SocketSide(dir);
        dir.spaceTips = (uin, title) -> side.tipBuddies(uin.longValue(), title);
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    Thread c = new Thread(side.new Conn(s), "im-" + s.getPort());
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    StandInServer.log("socket accept: " + e);
                    return;
                }
            }
        }, "im-accept");
        t.setDaemon(false);
        t.start();
    }

    // ---- buddy groups ----

    /** The buddy groups of one account: names by slot and the slot of each buddy. */
    static final class Groups {
        final String[] names = new String[16];
        /** Display position of each slot's group, as the client last ordered them (0 = unordered). */
        final int[] positions = new int[16];
        final Map<Long, Integer> slotOf = new LinkedHashMap<Long, Integer>();
        /** The account's black list (contact operation 3), kept while the stand-in runs. */
        final Set<Long> blocked = ConcurrentHashMap.newKeySet();
    }

    private Groups groupsOf(long uin) {
        return groups.computeIfAbsent(uin, u -> {
            Groups g = new Groups();
            Directory.Account a = dir.account(u);
            if (a != null) {
                int slot = 0;
                for (Map.Entry<String, List<Long>> e : a.buddyGroups.entrySet()) {
                    if (slot >= 16) {
                        break;
                    }
                    g.names[slot] = e.getKey();
                    for (Long b : e.getValue()) {
                        g.slotOf.put(b, slot);
                    }
                    slot++;
                }
            }
            if (g.names[0] == null) {
                g.names[0] = "我的好友";
            }
            return g;
        });
    }

    private boolean isBuddy(long owner, long other) {
        return groupsOf(owner).slotOf.containsKey(other);
    }

    /** The status other accounts see of uin: 20 when offline or invisible. */
    private int visibleStatus(long uin) {
        Conn c = online.get(uin);
        if (c == null || c.status == STATUS_INVISIBLE) {
            return STATUS_OFFLINE;
        }
        return c.status;
    }

    /** Tells every online account that lists uin as a buddy its new visible status (88). */
    private void announce(long uin) {
        int status = visibleStatus(uin);
        for (Conn c : online.values()) {
            if (c.uin != uin && isBuddy(c.uin, uin)) {
                Out w = new Out().u32(uin).u16(status);
                c.push(88, w.ok());
            }
        }
    }

    /** A space reminder (86 type 24: tip title, tip text) to every account that lists uin as a buddy. */
    private void tipBuddies(long uin, String title) {
        for (Directory.Account a : dir.accounts()) {
            if (a.uin != uin && isBuddy(a.uin, uin)) {
                deliver(a.uin, 86, profile(24, uin, "").str(nick(uin) + "的空间有更新").str(title).toBytes());
            }
        }
    }

    /** Sends a push to uin now, or keeps it for its next login. */
    private void deliver(long uin, int command, byte[] body) {
        deliver(uin, command, body, false);
    }

    /** As deliver; a kept group line (line) waits until the client has its groups (Conn.sendKept). */
    private void deliver(long uin, int command, byte[] body, boolean line) {
        Conn c = online.get(uin);
        if (c != null) {
            c.push(command, body);
        } else {
            List<Object[]> list = kept.computeIfAbsent(uin, u -> new ArrayList<Object[]>());
            synchronized (list) {
                list.add(new Object[] { command, body, line });
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private String nick(long uin) {
        Directory.Account a = dir.account(uin);
        return a == null ? String.valueOf(uin) : a.nickname;
    }

    /** An 86 push: u16 type, u32 uin, u32 time, u8 content type, str text, then the rest. */
    private static Out profile(int type, long uin, String text) {
        return new Out().u8(0).str("").u16(type).u32(uin).u32(now()).u8(0).str(text);
    }

    // ---- one client ----

    final class Conn implements Runnable {
        private final Socket socket;
        private OutputStream out;
        private final Cipher cipher = new Cipher();
        private byte[] key;
        private byte[] altKey;
        long uin;
        boolean loggedIn;
        volatile int status = STATUS_ONLINE;
        private int pushSequence = 1;
        private boolean keptSent;
        /** Set once the lists of this login are loaded (the first 113): the keep-alive and upgrade offer went out. */
        private boolean settled;
        private String sid;
        private String lastFileKey;
        /** The client id its GET_KEY named. */
        private String clientId;
        /** The keep-alive's 4-byte sign: the token the client's next 138 must carry. */
        private byte[] sign;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                out = socket.getOutputStream();
                byte[] head = new byte[3];
                while (true) {
                    if (!readFully(in, head, 3)) {
                        break;
                    }
                    int length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
                    if (head[0] != 2 || length < 15) {
                        StandInServer.log("im: bad frame start, closing");
                        break;
                    }
                    byte[] frame = new byte[length];
                    System.arraycopy(head, 0, frame, 0, 3);
                    if (!readFully(in, frame, length - 3, 3)) {
                        break;
                    }
                    handle(frame);
                }
            } catch (IOException e) {
                StandInServer.log("im " + uin + ": " + e.getMessage());
            } finally {
                close();
            }
        }

        private boolean readFully(InputStream in, byte[] b, int n) throws IOException {
            return readFully(in, b, n, 0);
        }

        private boolean readFully(InputStream in, byte[] b, int n, int off) throws IOException {
            int got = 0;
            while (got < n) {
                int r = in.read(b, off + got, n - got);
                if (r < 0) {
                    return false;
                }
                got += r;
            }
            return true;
        }

        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            signOff();
        }

        /** Takes this connection's account off `online`; its buddies see it go offline. */
        private void signOff() {
            if (loggedIn && online.remove(uin, this)) {
                dir.closeSession(sid);
                StandInServer.log("im " + uin + " logged out");
                announce(uin);
            }
            loggedIn = false;
        }

        // ---- frames out ----

        private synchronized void write(int command, int sequence, int mode, byte[] body) {
            byte[] b = body;
            if (mode == 1) {
                b = cipher.encrypt(body, key);
            } else if (mode == 2) {
                b = cipher.encrypt(body, altKey);
            }
            int length = 14 + b.length + 1;
            byte[] f = new byte[length];
            f[0] = 2;
            ByteUtil.putShort(f, 1, length);
            ByteUtil.putShort(f, 3, 1);
            ByteUtil.putShort(f, 5, command);
            ByteUtil.putShort(f, 7, sequence);
            ByteUtil.putUInt(f, 9, uin);
            f[13] = (byte) mode;
            System.arraycopy(b, 0, f, 14, b.length);
            f[length - 1] = 3;
            try {
                out.write(f);
                out.flush();
            } catch (IOException e) {
                StandInServer.log("im " + uin + " write: " + e.getMessage());
            }
        }

        private void reply(int command, int sequence, byte[] body) {
            write(command, sequence, key == null ? 0 : 1, body);
        }

        synchronized void push(int command, byte[] body) {
            int s = pushSequence++;
            if (pushSequence > 32000) {
                pushSequence = 1;
            }
            reply(command, s, body);
        }

        // ---- frames in ----

        private void handle(byte[] frame) {
            int command = ByteUtil.readShort(frame, 5) & 0xffff;
            int sequence = ByteUtil.readShort(frame, 7) & 0xffff;
            long headerUin = ByteUtil.readField(frame, 9);
            int mode = frame[13];
            byte[] body = Arrays.copyOfRange(frame, 14, frame.length - 1);
            if (mode == 1 || mode == 2) {
                byte[] k = mode == 2 && altKey != null ? altKey : key;
                body = k == null ? null : cipher.decrypt(body, k);
                if (body == null) {
                    StandInServer.log("im: cannot open command " + command + " (mode " + mode + ")");
                    reply(command, sequence, fail(1, "解密失败"));
                    return;
                }
            }
            In r = new In(body);
            try {
                if (command == 73 || command == 161) {
                    keyExchange(command, sequence, headerUin, r);
                } else if (command == 80 || command == 162) {
                    login(command, sequence, headerUin, r);
                } else if (!loggedIn) {
                    reply(command, sequence, fail(1, "尚未登录"));
                } else {
                    request(command, sequence, r);
                }
            } catch (RuntimeException e) {
                StandInServer.log("im " + uin + " command " + command + ": " + e);
                reply(command, sequence, fail(1, "请求格式错误"));
            }
        }

        private void keyExchange(int command, int sequence, long headerUin, In r) {
            String language = r.str();
            String device = r.str();
            String client = r.str();
            // A new login on this connection ends the account logged in on it so far.
            signOff();
            uin = headerUin;
            clientId = client;
            key = Directory.randomBytes(16);
            StandInServer.log("im GET_KEY " + headerUin + " (" + language + ", " + device + ", " + client + ")");
            write(command, sequence, 0, new Out().u8(0).str("").bytes(key).toBytes());
        }

        private void login(int command, int sequence, long headerUin, In r) {
            r.u16();
            r.u16();
            r.u16();
            r.bytes();
            byte[] md5 = r.bytes();
            int loginType = r.u16();
            uin = headerUin;
            Directory.Account a = dir.account(headerUin);
            if (a == null) {
                StandInServer.log("im LOGIN " + headerUin + ": no such account");
                reply(command, sequence, fail(3, "帐号不存在"));
                return;
            }
            byte[] expected = Md5Digest.digestBytes(ByteUtil.toBytes(a.password));
            if (!Arrays.equals(expected, md5) && !dir.checkSessionDigest(headerUin, md5)) {
                StandInServer.log("im LOGIN " + headerUin + ": wrong password");
                reply(command, sequence, fail(3, "密码错误，请重新输入"));
                return;
            }
            Conn old = online.put(headerUin, this);
            if (old != null && old != this) {
                old.loggedIn = false;
                old.push(121, new Out().u8(0).str("").u8(1).str(String.valueOf(headerUin)).toBytes());
                try {
                    old.socket.close();
                } catch (IOException e) {
                    // replaced anyway
                }
            }
            loggedIn = true;
            keptSent = false;
            settled = false;
            status = loginType == 40 ? STATUS_INVISIBLE : STATUS_ONLINE;
            sid = dir.openSession(headerUin);
            Out w = new Out().u8(0).str("");
            w.u32(listVersion(headerUin));
            w.bytes(ByteUtil.toBytes(sid));
            w.u16(180);
            List<Directory.ChatGroup> mine = chatGroupsOf(headerUin);
            w.u16(mine.size());
            for (Directory.ChatGroup g : mine) {
                w.u32(g.id).u8(4).u8(0);
            }
            StandInServer.log("im LOGIN " + headerUin + " ok, status " + status + ", sid " + sid);
            reply(command, sequence, w.toBytes());
            announce(headerUin);
        }

        private long listVersion(long owner) {
            Groups g = groupsOf(owner);
            return (g.slotOf.hashCode() * 31L + Arrays.hashCode(g.names)) & 0x7fffffffL;
        }

        private List<Directory.ChatGroup> chatGroupsOf(long member) {
            List<Directory.ChatGroup> out = new ArrayList<Directory.ChatGroup>();
            for (Directory.ChatGroup g : dir.chatGroups()) {
                if (g.members.contains(member)) {
                    out.add(g);
                }
            }
            return out;
        }

        /** The kept group lines (lines), or the other kept pushes and the data's notices, once a login. */
        private void sendKept(boolean lines) {
            List<Object[]> list = kept.getOrDefault(uin, new ArrayList<Object[]>());
            int n = 0;
            synchronized (list) {
                for (Iterator<Object[]> it = list.iterator(); it.hasNext();) {
                    Object[] p = it.next();
                    if (p[2].equals(lines)) {
                        push(((Integer) p[0]).intValue(), (byte[]) p[1]);
                        it.remove();
                        n++;
                    }
                }
            }
            if (n > 0) {
                StandInServer.log("im " + uin + ": " + n + " kept message(s) delivered");
            }
            if (lines || keptSent) {
                return;
            }
            keptSent = true;
            for (String[] f : dir.notices()) {
                if (f[1].equals(String.valueOf(uin))) {
                    push(121, new Out().u8(0).str("").u8(2).str(f[0].equals("mail") ? mailNotice(f) : Portal.rest(f, 2)).toBytes());
                }
            }
        }

        /** A mail line as the client's mail notice: "=length=text" of id, "=folder=", subject, sender, time, text. */
        private String mailNotice(String[] f) {
            StringBuilder sb = new StringBuilder("=" + f[2].length() + "=" + f[2] + "=" + f[3] + "=");
            for (String s : new String[] { f[5], f[4], Portal.time(System.currentTimeMillis()), Portal.rest(f, 6) }) {
                sb.append('=').append(s.length()).append('=').append(s);
            }
            return sb.toString();
        }

        // ---- requests of a logged-in client ----

        private void request(int command, int seq, In r) {
            switch (command) {
            case 150:
                config(seq);
                return;
            case 84:
                buddyPage(seq, r.u32(), r.u32());
                return;
            case 113:
            {
                r.u8();
                reply(113, seq, statuses());
                if (!settled) {
                    settled = true;
                    startKeepAlive();
                    offerUpgrade();
                }
                return;
            }
            case 108:
                quickDial(seq, r);
                return;
            case 105:
                details(seq);
                // kept messages follow the buddies' nicknames, so their senders show by name
                sendKept(false);
                return;
            case 114: {
                int code = r.u8();
                r.u16();
                long id = r.u32();
                if (code == 2) {
                    reply(114, seq, new Out().u8(0).str("").u8(2).u32(id).bytes(new byte[0]).toBytes());
                } else {
                    reply(114, seq, new Out().u8(0).str("").u8(1).u16(-1).u16(0).toBytes());
                }
                return;
            }
            case 90: {
                // The sync check of the own account is answered with its code (2 or 3), so the client
                // polls its signature (106 kind 4); a buddy's subscription (code 2) with its signature.
                long id = r.u32();
                int code = r.u16();
                Directory.Account a = dir.account(id);
                if (a == null) {
                    reply(90, seq, fail(3, "帐号不存在"));
                    return;
                }
                boolean buddy = id != uin && code == 2;
                Out w = new Out().u8(0).str("").u32(id).u8(id == uin || buddy ? code : 1).u16(a.face);
                reply(90, seq, (buddy ? w.u16(1).u32(id).u32(a.signatureTime).str(a.signature) : w.u16(0)).toBytes());
                return;
            }
            case 106:
                setSelf(seq, r);
                return;
            case 107: {
                reply(107, seq, new Out().u8(0).str("").u8(0).u32(uin).u16(status).u8(1).toBytes());
                return;
            }
            case 131:
            case 132: {
                long[] ids = r.u32s();
                Out w = new Out().u8(0).str("").u16(ids.length);
                for (long id : ids) {
                    if (command == 131) {
                        w.u32(id).u32(0);
                    } else {
                        w.u32(id).u8(0);
                    }
                }
                reply(command, seq, w.toBytes());
                return;
            }
            case 164: {
                // The numbers of the ids the data knows (accounts and chat groups are their own numbers).
                List<Long> known = new ArrayList<Long>();
                for (long id : r.u32s()) {
                    if (dir.account(id) != null || dir.chatGroup(id) != null) {
                        known.add(id);
                    }
                }
                Out w = new Out().u8(0).str("").u16(known.size());
                for (long id : known) {
                    w.u32(id).str(String.valueOf(id));
                }
                reply(164, seq, w.toBytes());
                return;
            }
            case 130:
                face(seq, r.u32());
                return;
            case 116:
                search(seq, r);
                return;
            case 142: {
                // Option pairs (option, value) the account keeps; the answer lists its values.
                byte[] pairs = r.bytes();
                Map<Integer, Integer> kept = options.computeIfAbsent(uin, k -> new java.util.TreeMap<Integer, Integer>());
                boolean wasSaving = saving();
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    kept.put(pairs[i] & 0xff, pairs[i + 1] & 0xff);
                }
                if (!wasSaving && saving()) {
                    // Power saving switched on: the server keeps the session alive from now on.
                    push(138, keepAliveOn());
                }
                Out w = new Out().u8(0).str("").u16(kept.size());
                for (int v : kept.values()) {
                    w.u32(v);
                }
                reply(142, seq, w.toBytes());
                return;
            }
            case 85:
                buddyMessage(seq, r);
                return;
            case 103:
                groupMessage(seq, r);
                return;
            case 141:
                tempMessage(seq, r);
                return;
            case 101:
                relay(r);
                return;
            case 149:
                addFriend(seq, r);
                return;
            case 110:
                contactOp(seq, r);
                return;
            case 109:
                group(seq, r);
                return;
            case 144:
                file(seq, r);
                return;
            case 138: {
                byte[] token = r.bytes();
                byte[] k = r.bytes();
                if (k.length == 16) {
                    altKey = k;
                }
                StandInServer.log("im " + uin + " keep-alive login" + (Arrays.equals(token, sign) ? "" : ": wrong sign"));
                if (!Arrays.equals(token, sign)) {
                    write(140, seq, altKey != null ? 2 : 1, fail(1, "验证失败"));
                    return;
                }
                write(140, seq, altKey != null ? 2 : 1, keepAliveKeys());
                return;
            }
            case 139: {
                // The client asks after an accepted keep-alive login: it stays in keep-alive (138) while
                // power saving is on (option 2), else a 139 of kind 0 ends the keep-alive.
                reply(saving() ? 138 : 139, seq, keepAliveOn());
                return;
            }
            case 119:
                return;
            case 111:
                // The client's acknowledgement of delivered items (type, id): taken, nothing to send.
                reply(111, seq, new Out().u8(0).str("").toBytes());
                return;
            case 94:
                // Sub 12, the contact's record asked as 查看资料 opens its page (SessionHandler.loadRecord):
                // the client reads only the result.
                if (r.u8() == 12) {
                    reply(94, seq, new Out().u8(0).str("").toBytes());
                    return;
                }
            default:
                StandInServer.log("im " + uin + ": command " + command + " is not served");
                reply(command, seq, fail(1, "不支持的请求"));
            }
        }

        /**
         * Once the lists are loaded, the client gets the keep-alive's key, the web sid of this login
         * and the sign its keep-alive logins carry (140). The server takes over keeping the session
         * alive (138: every 180 s) when the client switches power saving on (142), and the client
         * then holds its own polls (PollTask2.run) until it switches it off (139 ends the keep-alive).
         */
        private void startKeepAlive() {
            push(140, keepAliveKeys());
        }

        /** Whether the account has power saving on (option 2 is 1, as its 142 sent it). */
        private boolean saving() {
            Map<Integer, Integer> o = options.get(uin);
            return o != null && Integer.valueOf(1).equals(o.get(2));
        }

        /** A 138 body: keep-alive on, every 180 s. */
        private byte[] keepAliveOn() {
            return new Out().u8(0).str("").u8(0).u32(180).u8(0).bytes(new byte[0]).bytes(new byte[0]).bytes(new byte[0])
                    .toBytes();
        }

        /** A 140 body: accepted, 180 s, the mode-2 key, the sid and a new 4-byte sign. */
        private byte[] keepAliveKeys() {
            if (altKey == null) {
                altKey = Directory.randomBytes(16);
            }
            sign = Directory.randomBytes(4);
            return new Out().u8(0).str("").u8(0).u32(180).u8(0).bytes(altKey).bytes(ByteUtil.toBytes(sid)).bytes(sign)
                    .toBytes();
        }

        /** The upgrade invitation (152) of the data file, when this client's version is below the new one. */
        private void offerUpgrade() {
            String[] u = dir.upgrade(clientId);
            if (u != null && Long.parseLong(u[2]) < Long.parseLong(u[3])) {
                push(152, new Out().u8(0).str("").u16(0).str(u[1]).u32(Long.parseLong(u[2])).u32(Long.parseLong(u[3]))
                        .str(u[5]).str(u[4]).toBytes());
            }
        }

        private void config(int seq) {
            byte[][] ticket = dir.newUploadTicket();
            Out w = new Out().u8(0).str("");
            w.u16(ticket[0].length).bytes(ticket[0]).bytes(ticket[1]);
            Map<Integer, String> texts = dir.texts();
            w.u16(texts.size());
            for (Map.Entry<Integer, String> e : texts.entrySet()) {
                w.u16(e.getKey().intValue()).str(e.getValue());
            }
            w.u16(dir.entries().size());
            for (String[] e : dir.entries()) {
                w.u8(Integer.parseInt(e[1])).str(e[3]).str(e.length > 4 ? e[4] : "").u32(Long.parseLong(e[2]));
            }
            reply(150, seq, w.toBytes());
        }

        /** One page of 20 list entries: the buddies (type 1, value = group slot), then chat groups (type 4). */
        private void buddyPage(int seq, long start, long end) {
            List<long[]> all = new ArrayList<long[]>();
            for (Map.Entry<Long, Integer> e : groupsOf(uin).slotOf.entrySet()) {
                all.add(new long[] { e.getKey().longValue(), 1, e.getValue().intValue() });
            }
            for (Directory.ChatGroup g : chatGroupsOf(uin)) {
                all.add(new long[] { g.id, 4, 0 });
            }
            int from = (int) Math.min(start, all.size());
            int to = Math.min(from + 20, all.size());
            int next = to < all.size() ? to : 0;
            Out w = new Out().u8(0).str("").u8(0).u32(listVersion(uin)).u32(next).u16(to - from);
            for (int i = from; i < to; i++) {
                long[] e = all.get(i);
                w.u32(e[0]).u8((int) e[1]).u8((int) e[2]);
            }
            reply(84, seq, w.toBytes());
        }

        /** The statuses of the buddies, then the account itself (the client needs one entry at least). */
        /** Capability bits of a buddy's client (CacheRecord.size): 2 takes voice messages. */
        private static final long VOICE = 2;

        private byte[] statuses() {
            Groups g = groupsOf(uin);
            Out w = new Out().u8(0).str("").u8(1).u16(g.slotOf.size() + 1);
            for (Long b : g.slotOf.keySet()) {
                w.u32(b.longValue()).u16(visibleStatus(b.longValue())).u16(0).u32(VOICE);
            }
            w.u32(uin).u16(status).u16(0).u32(VOICE);
            return w.toBytes();
        }

        private void details(int seq) {
            Groups g = groupsOf(uin);
            Out w = new Out().u8(0).str("").u16(-1).u16(g.slotOf.size() + 1);
            Directory.Account self = dir.account(uin);
            w.u32(uin).u32(VOICE).str(nick(uin)).u16(self == null ? 0 : self.face);
            for (Long b : g.slotOf.keySet()) {
                Directory.Account a = dir.account(b.longValue());
                w.u32(b.longValue()).u32(VOICE).str(nick(b.longValue())).u16(a == null ? 0 : a.face);
            }
            reply(105, seq, w.toBytes());
        }

        /** The search value the client sends for 不限. */
        private static final int ANY = 0xFFFF;

        /**
         * User search: mode 1 by number (that account, if any); mode 0 by age range, sex and
         * province, all other accounts whose data file values match (a value not given, or ANY asked
         * for 不限, matches any).
         */
        private void search(int seq, In r) {
            List<Directory.Account> found = new ArrayList<Directory.Account>();
            if (r.u8() == 1) {
                String number = r.str().trim();
                Directory.Account a = number.matches("[0-9]{1,10}") ? dir.account(Long.parseLong(number)) : null;
                if (a != null) {
                    found.add(a);
                }
            } else {
                int age = r.u16(), sex = r.u16(), province = r.u16();
                for (Directory.Account a : dir.accounts()) {
                    if (a.uin != uin && (a.age < 0 || age == ANY || a.age == age) && (a.sex < 0 || sex == ANY || a.sex == sex)
                            && (a.province < 0 || province == ANY || a.province == province)) {
                        found.add(a);
                    }
                }
            }
            Out w = new Out().u8(0).str("").u16(found.size());
            for (Directory.Account a : found) {
                w.u32(a.uin).str(a.nickname).u8(a.face).u8(a.uin == uin ? status : visibleStatus(a.uin));
            }
            StandInServer.log("im " + uin + " search: " + found.size() + " found");
            reply(116, seq, w.toBytes());
        }

        private void face(int seq, long target) {
            Directory.Account a = dir.account(target);
            Out w = new Out().u8(0).str("").u8(0).u8(a == null ? 0 : 1).u32(now()).u32(0x0100007FL)
                    .u32(target).str(Directory.hex(Directory.randomBytes(8))).u8(0);
            reply(130, seq, w.toBytes());
        }

        private void setSelf(int seq, In r) {
            int kind = r.u8();
            Out w = new Out().u8(0).str("").u8(kind);
            if (kind == 1) {
                int s = r.u16();
                status = s == STATUS_OFFLINE ? 30 : s;
                w.u8(0).u32(uin).str(nick(uin)).u16(status).u16(0);
                reply(106, seq, w.toBytes());
                StandInServer.log("im " + uin + " status " + status);
                announce(uin);
            } else if (kind == 3) {
                String name = r.str();
                w.u8(0).u32(uin).str(name).u16(status).u16(1).u32(uin).u32(0).str(name);
                reply(106, seq, w.toBytes());
            } else if (kind == 4 && r.u16() > 0) {
                // a contact poll (n x (id, index)): code 3 with the first contact's nickname and face;
                // the own account's poll is answered as kind 3, with its signature and its time
                long id = r.u32();
                Directory.Account a = dir.account(id);
                if (id == uin && a != null) {
                    w = new Out().u8(0).str("").u8(3).u8(0).u32(uin).str(nick(uin)).u16(status).u16(1).u32(uin)
                            .u32(a.signatureTime).str(a.signature);
                } else {
                    w.u8(3).u32(id).str(nick(id)).u16(a == null ? 0 : a.face).u16(0);
                }
                reply(106, seq, w.toBytes());
            } else {
                w.u8(1).u32(uin).str("").u16(status).u16(0);
                reply(106, seq, w.toBytes());
            }
        }

        // ---- buddy groups (108) ----

        private void quickDial(int seq, In r) {
            int sub = r.u8();
            Groups g = groupsOf(uin);
            Out w = new Out().u8(0).str("").u8(sub);
            synchronized (g) {
                if (sub == 31) {
                    r.u8();
                    long id = r.u32();
                    List<Integer> slots = new ArrayList<Integer>();
                    for (int i = 0; i < 16; i++) {
                        if (g.names[i] != null) {
                            slots.add(i);
                        }
                    }
                    byte[] slotBytes = new byte[slots.size()];
                    byte[] states = new byte[slots.size()];
                    w.u8(0).u32(id).u8(0).u8(0);
                    for (int i = 0; i < slotBytes.length; i++) {
                        slotBytes[i] = (byte) slots.get(i).intValue();
                        states[i] = (byte) g.positions[slots.get(i).intValue()];
                    }
                    w.bytes(slotBytes).u16(slots.size());
                    for (Integer s : slots) {
                        w.str(g.names[s.intValue()]);
                    }
                    w.bytes(states);
                } else if (sub == 27) {
                    long id = r.u32();
                    int position = r.u8();
                    String name = r.str();
                    int free = -1;
                    for (int i = 0; i < 16 && free < 0; i++) {
                        if (g.names[i] == null) {
                            free = i;
                        }
                    }
                    if (free < 0) {
                        w.u8(1).u32(id).u8(0).u8(0);
                    } else {
                        g.names[free] = name;
                        g.positions[free] = position;
                        w.u8(0).u32(id).u8(free).u8(position);
                    }
                    w.bytes(new byte[0]).u16(0).bytes(new byte[0]);
                } else if (sub == 29) {
                    long id = r.u32();
                    int slot = r.u8();
                    String name = r.str();
                    boolean ok = slot >= 0 && slot < 16 && g.names[slot] != null;
                    if (ok) {
                        g.names[slot] = name;
                    }
                    w.u8(ok ? 0 : 1).u32(id).u8(slot).u8(0).bytes(new byte[0]).u16(0).bytes(new byte[0]);
                } else if (sub == 12) {
                    long id = r.u32();
                    int slot = r.u8();
                    boolean ok = slot > 0 && slot < 16 && g.names[slot] != null;
                    if (ok) {
                        g.names[slot] = null;
                        for (Map.Entry<Long, Integer> e : g.slotOf.entrySet()) {
                            if (e.getValue().intValue() == slot) {
                                e.setValue(0);
                            }
                        }
                    }
                    w.u8(ok ? 0 : 1).u32(id).u8(slot).u8(0).bytes(new byte[0]).u16(0).bytes(new byte[0]);
                } else if (sub == 16) {
                    long id = r.u32();
                    int n = r.u8();
                    byte[] pairs = r.bytes();
                    boolean ok = true; // pairs (slot, display position): the groups keep their slots
                    for (int i = 0; i + 1 < pairs.length && i / 2 < n; i += 2) {
                        if ((pairs[i] & 0xff) >= 16 || g.names[pairs[i] & 0xff] == null) {
                            ok = false;
                        }
                    }
                    for (int i = 0; ok && i + 1 < pairs.length && i / 2 < n; i += 2) {
                        g.positions[pairs[i] & 0xff] = pairs[i + 1] & 0xff;
                    }
                    w.u8(ok ? 0 : 1).u32(id).u8(0).u8(0).bytes(new byte[0]).u16(0).bytes(new byte[0]);
                } else if (sub == 170) {
                    long id = r.u32();
                    int n = r.u16();
                    byte[] data = r.bytes();
                    for (int i = 0; i < n && i * 5 + 5 <= data.length; i++) {
                        long buddy = ByteUtil.readField(data, i * 5);
                        int slot = data[i * 5 + 4] & 0xff;
                        if (g.slotOf.containsKey(buddy) && slot < 16 && g.names[slot] != null) {
                            g.slotOf.put(buddy, slot);
                        }
                    }
                    w.u8(0).u32(id).u8(0).u8(0).bytes(new byte[0]).u16(0).bytes(new byte[0]);
                } else {
                    w.u8(1).u32(0).u8(0).u8(0).bytes(new byte[0]).u16(0).bytes(new byte[0]);
                }
            }
            reply(108, seq, w.toBytes());
        }

        // ---- messages ----

        /** The text of a message block: UTF-8 text followed by a 16-byte format block. */
        private String messageText(byte[] message) {
            int n = message.length >= 16 ? message.length - 16 : message.length;
            return ByteUtil.decode(message, 0, n);
        }

        private void buddyMessage(int seq, In r) {
            long to = r.u32();
            int kind = r.u8();
            String text = messageText(r.bytes());
            if (dir.account(to) == null) {
                reply(85, seq, fail(1, "对方帐号不存在"));
                return;
            }
            StandInServer.log("im " + uin + " -> " + to + (online.containsKey(to) ? "" : " (kept)") + ": " + text);
            deliver(to, 86, profile(9, uin, text).toBytes());
            reply(85, seq, new Out().u8(0).str("").toBytes());
        }

        private void groupMessage(int seq, In r) {
            long id = r.u32();
            String text = messageText(r.bytes());
            Directory.ChatGroup g = dir.chatGroup(id);
            if (g == null || !g.members.contains(uin)) {
                reply(103, seq, fail(1, "您不是该群成员"));
                return;
            }
            StandInServer.log("im " + uin + " -> group " + id + ": " + text);
            // A group picture (GroupFileUploader.buildCommand): 0x15, '6', then from character 5
            // 'A' + the picture's name length, ..., the name from character 49.
            int nameLength = text.startsWith("\u00156") && text.length() > 5 ? text.charAt(5) - 'A' : -1;
            boolean picture = nameLength > 0 && text.length() >= 49 + nameLength;
            for (Long m : g.members) {
                if (m.longValue() != uin) {
                    Out w = new Out().u8(0).str("").u16(43).u32(uin).u32(now()).u8(0).str("");
                    w.str(nick(uin)).str(picture ? "[图片]" : text).u32(g.id).u32(uin).u32(now());
                    if (picture) {
                        w.u8(1).u16(1).str(text.substring(49, 49 + nameLength));
                    } else {
                        w.u8(0);
                    }
                    deliver(m.longValue(), 86, w.toBytes(), true);
                }
            }
            reply(103, seq, new Out().u8(0).str("").toBytes());
        }

        private void tempMessage(int seq, In r) {
            r.u32();
            long to = r.u32();
            r.bytes();
            r.u16();
            String text = r.str();
            if (dir.account(to) == null) {
                reply(141, seq, fail(1, "对方帐号不存在"));
                return;
            }
            StandInServer.log("im " + uin + " -> " + to + " (temporary session): " + text);
            deliver(to, 86, profile(9, uin, text).toBytes());
            reply(141, seq, new Out().u8(0).str("").toBytes());
        }

        /** 101: the relayed bytes go to the receiver (or the chat group's other members) as a 101 push. */
        private void relay(In r) {
            long to = r.u32();
            int n = r.u16();
            byte[] data = r.raw(n);
            if (data.length < 12) {
                return;
            }
            ByteUtil.putUInt(data, 0, uin);
            Directory.ChatGroup g = dir.chatGroup(to);
            if (g != null) {
                for (Long m : g.members) {
                    Conn c = online.get(m);
                    if (m.longValue() != uin && c != null) {
                        c.push(101, data);
                    }
                }
            } else if (dir.account(to) != null) {
                deliver(to, 101, data);
            }
        }

        // ---- friend requests (149) ----

        /**
         * kind 0 asks to be buddies (an add-back of a waiting request makes them buddies), 3
         * approves and 4 rejects the other's waiting request (note: the reason); the asker gets the
         * request as an 86 of type 2 and the answer as type 3 (approved) or 4 (rejected). One on
         * the other's black list is refused at once (type 190, the refusal the client shows).
         */
        private void addFriend(int seq, In r) {
            int kind = r.u8();
            r.u8();
            r.u8();
            r.str();
            String note = r.str();
            long[] ids = r.u32s();
            long to = ids.length > 0 ? ids[0] : 0;
            Out w = new Out().u8(0).str("");
            if (dir.account(to) == null || to == uin) {
                reply(149, seq, fail(1, "该号码不存在"));
                return;
            }
            boolean waiting = requests.remove(to + ">" + uin) != null;
            if (kind == 4) {
                if (waiting) {
                    StandInServer.log("im " + uin + " rejects the request of " + to + ": " + note);
                    deliver(to, 86, profile(4, uin, note).toBytes());
                }
                reply(149, seq, w.u16(0).u32(to).str("").str("").toBytes());
                return;
            }
            if (groupsOf(to).blocked.contains(uin)) {
                StandInServer.log("im " + uin + " is on the black list of " + to);
                reply(149, seq, w.u16(190).u32(to).str("对方拒绝被添加为好友").str("").toBytes());
                return;
            }
            if (isBuddy(uin, to)) {
                reply(149, seq, w.u16(44).u32(to).str("对方已经是您的好友").str("").toBytes());
                return;
            }
            if (waiting) {
                groupsOf(uin).slotOf.put(to, 0);
                groupsOf(to).slotOf.put(uin, 0);
                StandInServer.log("im " + uin + " and " + to + " are now buddies");
                reply(149, seq, w.u16(43).u32(to).str("您和" + nick(to) + "已成为好友").str("").toBytes());
                deliver(to, 86, profile(3, uin, nick(uin) + "同意了您的好友请求").toBytes());
                announce(uin);
                announce(to);
                return;
            }
            if (kind == 3) {
                reply(149, seq, fail(1, "该好友请求已失效"));
                return;
            }
            requests.put(uin + ">" + to, Boolean.TRUE);
            StandInServer.log("im " + uin + " asks " + to + " to be buddies: " + note);
            reply(149, seq, w.u16(40).u32(to).str("好友请求已发送，等待对方验证").str("").toBytes());
            deliver(to, 86, profile(2, uin, note).toBytes());
        }

        /**
         * Contact operations 4 (delete a buddy) and 3 (black list it): the buddy leaves the account's
         * list; a stranger (one who asked to be a buddy) may be black listed too.
         */
        private void contactOp(int seq, In r) {
            int sub = r.u8();
            long target = r.u32();
            if ((sub != 3 && sub != 4) || groupsOf(uin).slotOf.remove(target) == null && (sub == 4 || dir.account(target) == null)) {
                reply(110, seq, fail(1, "对方不是您的好友"));
                return;
            }
            if (sub == 3) {
                groupsOf(uin).blocked.add(target);
            }
            StandInServer.log("im " + uin + (sub == 3 ? " blacklisted " : " deleted ") + target);
            reply(110, seq, new Out().u8(0).str("").toBytes());
        }

        // ---- chat groups (109) ----

        private void group(int seq, In r) {
            int sub = r.u8();
            if (sub == 2) {
                int n = r.u16();
                for (int i = 0; i < n; i++) {
                    r.u8();
                    r.u32();
                }
                reply(109, seq, groupHead(0, sub, seq, "").toBytes());
                // the client has its groups (these are their states): it can place the kept group lines
                sendKept(true);
                return;
            }
            long id = r.u32();
            Directory.ChatGroup g = dir.chatGroup(id);
            if (g == null || !g.members.contains(uin)) {
                reply(109, seq, groupHead(1, sub, seq, "您不是该群成员").toBytes());
                return;
            }
            Out w = groupHead(0, sub, seq, "");
            switch (sub) {
            case 4: {
                w.u32(g.id).u32(g.id).u8(0).str(g.name).u16(0).u32(g.members.get(0)).u16(g.members.size());
                for (Long m : g.members) {
                    w.u32(m.longValue());
                }
                break;
            }
            case 9: // the member list is complete: the client waits for the online members (an 11 reply)
            case 11: { // 11 with ids: the creator removes those members
                long[] removed = sub == 11 ? r.u32s() : new long[0];
                synchronized (g.members) {
                    for (long m : removed) {
                        if (g.members.get(0).longValue() == uin && m != uin) {
                            g.members.remove(Long.valueOf(m));
                        }
                    }
                }
                List<Long> on = new ArrayList<Long>();
                for (Long m : g.members) {
                    if (visibleStatus(m.longValue()) != STATUS_OFFLINE) {
                        on.add(m);
                    }
                }
                w = groupHead(0, 11, seq, "").u32(g.id).u16(on.size());
                for (Long m : on) {
                    w.u32(m.longValue());
                }
                break;
            }
            case 12: {
                long[] asked = r.u32s();
                List<Long> list = new ArrayList<Long>();
                for (long a : asked) {
                    // also a sender who has left since: the client names the lines it keeps
                    if (dir.account(a) != null) {
                        list.add(a);
                    }
                }
                if (asked.length == 0) {
                    list.addAll(g.members);
                }
                w.u32(g.id).u16(list.size());
                for (Long m : list) {
                    w.u32(m.longValue()).str(nick(m.longValue())).u16(m.longValue() == g.members.get(0) ? 1 : 0);
                }
                break;
            }
            case 8:
                synchronized (g.members) {
                    g.members.remove(Long.valueOf(uin));
                }
                StandInServer.log("im " + uin + " left group " + id);
                break;
            case 16:
            case 26: {
                long target = r.u32();
                String text = r.str();
                if (sub == 26 && dir.account(target) != null && !g.members.contains(target)) {
                    synchronized (g.members) {
                        g.members.add(target);
                    }
                    Out p = new Out().u8(0).str("").u16(38).u32(uin).u32(now()).u8(0)
                            .str(nick(uin) + "邀请您加入群“" + g.name + "”" + (text.length() > 0 ? "：" + text : ""))
                            .u32(g.id);
                    deliver(target, 86, p.toBytes());
                }
                break;
            }
            case 115: {
                long target = r.u32();
                if (!g.members.contains(target)) {
                    reply(109, seq, groupHead(2, sub, seq, "对方不是该群成员").toBytes());
                    return;
                }
                w.u32(target).u8(1).u8(0).bytes(Directory.randomBytes(16)).bytes(signature(g.id, target)).str("");
                break;
            }
            default:
                break;
            }
            reply(109, seq, w.toBytes());
        }

        private Out groupHead(int subType, int sub, int seq, String detail) {
            return new Out().u8(0).str("").u8(subType).u8(sub).u16(seq).str(detail);
        }

        /** A decrypted temporary-session signature (see PacketCodec.decode): common data of 36 bytes. */
        private byte[] signature(long group, long target) {
            Out c = new Out().u8(2).u8(0).u8(0).u8(0).u32(uin).u32(target).u32(86400).u32(0).u32(0).u32(0)
                    .u32(now());
            byte[] common = c.toBytes();
            return new Out().u16(common.length).raw(common).u32(group).toBytes();
        }

        // ---- file transfer (144) ----

        private void file(int seq, In r) {
            int sub = r.u8();
            Out w = new Out().u8(0).str("").u8(sub == 4 ? 3 : sub == 5 ? 2 : sub).u32(0);
            switch (sub) {
            case 1: {
                r.u32();
                lastFileKey = dir.files().newKey();
                w.u32(0x7F000001L).u16(80).bytes(FileStore.raw(lastFileKey)).bytes(FileStore.raw(lastFileKey));
                break;
            }
            case 2: {
                long target = r.u32();
                r.bytes();
                r.bytes();
                r.u16();
                long length = r.u32();
                String name = r.str();
                if (lastFileKey != null) {
                    FileStore.StoredFile f = dir.files().get(lastFileKey);
                    if (f == null || f.size == 0) {
                        dir.files().offer(lastFileKey, name, length, uin, target);
                    } else {
                        f.from = uin;
                        f.to = target;
                    }
                }
                break;
            }
            case 3: { // a page of the offline files offered to the user: answered as list kind 5
                r.u16();
                int start = r.u16();
                int size = r.u16();
                List<FileStore.StoredFile> list = dir.files().offeredTo(uin);
                int from = Math.min(start, list.size());
                int n = Math.min(size, list.size() - from);
                w.u8(5).u16(from).u16(n).u8(from + n < list.size() ? 0 : 1).u16(n);
                for (int i = from; i < from + n; i++) {
                    FileStore.StoredFile f = list.get(i);
                    w.u32(f.from).bytes(ByteUtil.toBytes(f.name)).bytes(new byte[0]).u32(0x7F000001L)
                            .bytes(FileStore.raw(f.key));
                }
                break;
            }
            case 4: { // the receiver asks where the file of this key is
                FileStore.StoredFile f = dir.files().get(Directory.hex(r.bytes()));
                if (f == null || !f.complete()) {
                    w = new Out().u8(0).str("").u8(3).u32(1).u8(6).u16(0).u16(0).u8(1).u16(0);
                    break;
                }
                w.u8(6).u16(0).u16(1).u8(1).u16(1).u32(f.from).bytes(ByteUtil.toBytes(f.name))
                        .bytes(FileStore.raw(f.key)).u32(0x7F000001L).bytes(FileStore.raw(f.key));
                break;
            }
            case 5: { // status: 0 the sender's upload is complete, 3 the receiver has it all
                long target = r.u32();
                int status = r.u8();
                FileStore.StoredFile f = dir.files().get(Directory.hex(r.bytes()));
                if (f != null && status == 0) {
                    f.from = uin;
                    f.to = target;
                } else if (f != null && status == 3 && f.to == uin) {
                    f.to = 0; // received: no longer offered
                }
                break;
            }
            default:
                break;
            }
            reply(144, seq, w.toBytes());
        }
    }

    private static byte[] fail(int result, String label) {
        return new Out().u8(result).str(label).toBytes();
    }

    // ---- body reader and writer (big-endian, the field types of PacketCodec) ----

    static final class In {
        private final byte[] b;
        private int pos;

        In(byte[] b) {
            this.b = b;
        }

        private void need(int n) {
            if (n < 0 || pos + n > b.length) {
                throw new IllegalArgumentException("short body");
            }
        }

        int u8() {
            need(1);
            return b[pos++] & 0xff;
        }

        int u16() {
            need(2);
            int v = ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
            pos += 2;
            return v;
        }

        long u32() {
            need(4);
            long v = ByteUtil.readField(b, pos);
            pos += 4;
            return v;
        }

        byte[] raw(int n) {
            need(n);
            byte[] o = Arrays.copyOfRange(b, pos, pos + n);
            pos += n;
            return o;
        }

        byte[] bytes() {
            return raw(u16());
        }

        String str() {
            byte[] s = bytes();
            return ByteUtil.decode(s, 0, s.length);
        }

        long[] u32s() {
            int n = u16();
            long[] o = new long[n];
            for (int i = 0; i < n; i++) {
                o[i] = u32();
            }
            return o;
        }
    }

    static final class Out {
        private byte[] b = new byte[64];
        private int size;

        private void room(int n) {
            if (size + n > b.length) {
                b = Arrays.copyOf(b, Math.max(b.length * 2, size + n));
            }
        }

        Out u8(int v) {
            room(1);
            b[size++] = (byte) v;
            return this;
        }

        Out u16(int v) {
            room(2);
            b[size++] = (byte) (v >> 8);
            b[size++] = (byte) v;
            return this;
        }

        Out u32(long v) {
            room(4);
            ByteUtil.putUInt(b, size, v);
            size += 4;
            return this;
        }

        Out raw(byte[] d) {
            room(d.length);
            System.arraycopy(d, 0, b, size, d.length);
            size += d.length;
            return this;
        }

        Out bytes(byte[] d) {
            return u16(d.length).raw(d);
        }

        Out str(String s) {
            return bytes(ByteUtil.toBytes(s));
        }

        /** This body after a result 0 and an empty label. */
        byte[] ok() {
            return new Out().u8(0).str("").raw(toBytes()).toBytes();
        }

        byte[] toBytes() {
            return Arrays.copyOf(b, size);
        }
    }
}
