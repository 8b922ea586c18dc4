/*
 * Stand-in for the client's servers (not a rebuild of them): the account directory read from
 * accounts.txt and the state the HTTP and socket sides share.
 */
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ByteUtil;
import unnamed.Md5Digest;

/**
 * Part of the stand-in for the client's servers (a small program for trying the client on
 * loopback, not a rebuild of those servers): the account directory read from accounts.txt
 * (accounts with passwords, nicknames, security phones and buddy groups, chat groups, the
 * configuration URL texts) and the state both sides of the stand-in share at run time: login
 * sessions (sid to account), the group picture upload tickets (signature to key) and the
 * transferred files (FileStore).
 */
public final class Directory {

    /** An account of the data file. */
    public static final class Account {
        public final long uin;
        public final String nickname;
        public volatile String password;
        /** The security phone, or null when none is bound. */
        public volatile String securePhone;
        public final int face;
        /** The signature (修改签名, kept in memory) and the time in seconds it was set, 0 when never. */
        public volatile String signature = "";
        public volatile long signatureTime;
        /** Index of the user search's province, age range and sex lists; -1 (not given) matches any. */
        public int province = -1, age = -1, sex = -1;
        /** Buddy group name to the buddies in it, in file order. */
        public final Map<String, List<Long>> buddyGroups = new LinkedHashMap<String, List<Long>>();

        Account(long uin, String password, String nickname, String securePhone, int face) {
            this.uin = uin;
            this.password = password;
            this.nickname = nickname;
            this.securePhone = securePhone;
            this.face = face;
        }
    }

    /** A chat group; members.get(0) created it. */
    public static final class ChatGroup {
        public final long id;
        public final String name;
        public final List<Long> members;

        ChatGroup(long id, String name, List<Long> members) {
            this.id = id;
            this.name = name;
            this.members = members;
        }
    }

    private static final SecureRandom random = new SecureRandom();

    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<Long, ChatGroup> chatGroups = new LinkedHashMap<Long, ChatGroup>();
    private final Map<Integer, String> texts = new TreeMap<Integer, String>();
    private final List<String[]> entries = new ArrayList<String[]>();
    private final List<String[]> notices = new ArrayList<String[]>();
    private final Map<String, String[]> channels = new LinkedHashMap<String, String[]>();
    /** Upgrade offers by client id: the lines' fields (upgrade, client id, its version, new version, url, text). */
    private final Map<String, String[]> upgrades = new ConcurrentHashMap<String, String[]>();
    /** Set by the socket side: sends a space reminder about (publisher uin, post title) to its buddies. */
    public volatile java.util.function.BiConsumer<Long, String> spaceTips;
    private String smsNumber = "";
    /** The data file this directory was read from. */
    private String path;
    /** The newest client release of the update line (build, version, size, note, URL), or null. */
    private String[] update;
    private final Map<String, Long> sessions = new ConcurrentHashMap<String, Long>();
    private final Map<String, byte[]> uploadKeys = new ConcurrentHashMap<String, byte[]>();
    private final FileStore files = new FileStore();

    private Directory() {
    }

    /** Reads the data file (UTF-8); a malformed line stops with an exception naming it. */
    public static Directory load(String path) throws IOException {
        Directory d = new Directory();
        d.path = path;
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
        try {
            String line;
            int n = 0;
            while ((line = in.readLine()) != null) {
                n++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                try {
                    d.parse(line.split("\\s+"));
                } catch (RuntimeException e) {
                    throw new IOException(path + ":" + n + ": " + e.getMessage() + ": " + line);
                }
            }
        } finally {
            in.close();
        }
        return d;
    }

    private void parse(String[] f) {
        String kind = f[0];
        if (kind.equals("sms")) {
            smsNumber = f[1];
        } else if (kind.equals("account")) {
            String phone = null;
            int face = 0;
            for (int i = 4; i < f.length; i++) {
                if (f[i].startsWith("phone=")) {
                    phone = f[i].substring(6);
                } else if (f[i].startsWith("face=")) {
                    face = Integer.parseInt(f[i].substring(5));
                }
            }
            long uin = Long.parseLong(f[1]);
            Account a = new Account(uin, f[2], f[3], phone, face);
            for (int i = 4; i < f.length; i++) {
                if (f[i].startsWith("province=")) {
                    a.province = Integer.parseInt(f[i].substring(9));
                } else if (f[i].startsWith("age=")) {
                    a.age = Integer.parseInt(f[i].substring(4));
                } else if (f[i].startsWith("sex=")) {
                    a.sex = Integer.parseInt(f[i].substring(4));
                }
            }
            accounts.put(uin, a);
        } else if (kind.equals("buddies")) {
            Account a = accounts.get(Long.parseLong(f[1]));
            if (a == null) {
                throw new IllegalArgumentException("unknown account " + f[1]);
            }
            a.buddyGroups.put(f[2], numbers(f, 3));
        } else if (kind.equals("chatgroup")) {
            long id = Long.parseLong(f[1]);
            chatGroups.put(id, new ChatGroup(id, f[2], numbers(f, 3)));
        } else if (kind.equals("text")) {
            texts.put(Integer.valueOf(f[1]), f[2]);
        } else if (kind.equals("entry")) {
            entries.add(f);
        } else if (kind.equals("update")) {
            update = java.util.Arrays.copyOfRange(f, 1, 6);
        } else if (kind.equals("upgrade")) {
            upgrades.put(f[1], f);
        } else if (kind.equals("channel")) {
            channels.put(f[1], f);
        } else if (kind.equals("mail") || kind.equals("notice")) {
            notices.add(f);
        } else {
            throw new IllegalArgumentException("unknown line kind");
        }
    }

    private static List<Long> numbers(String[] f, int from) {
        List<Long> list = new ArrayList<Long>();
        for (int i = from; i < f.length; i++) {
            list.add(Long.valueOf(f[i]));
        }
        return list;
    }

    public Account account(long uin) {
        return accounts.get(uin);
    }

    public Collection<Account> accounts() {
        return accounts.values();
    }

    public ChatGroup chatGroup(long id) {
        return chatGroups.get(id);
    }

    public Collection<ChatGroup> chatGroups() {
        return chatGroups.values();
    }

    /** All configuration URL texts by id. */
    public Map<Integer, String> texts() {
        return texts;
    }

    /** The configuration slot entries, as their lines give them: entry, slot, value, title, url. */
    public List<String[]> entries() {
        return entries;
    }

    /** The newest client release: build, version, size, note, download URL; null when none. */
    public String[] update() {
        return update;
    }

    /** A file of the stand-in's own state, in the data file's folder. */
    public java.io.File fileBeside(String name) {
        return new java.io.File(new java.io.File(path).getAbsoluteFile().getParentFile(), name);
    }

    /**
     * The mails and system notices, as their lines give them: mail, uin, mail id, folder id, sender,
     * subject, text...; notice, uin, text...
     */
    public List<String[]> notices() {
        return notices;
    }

    /** The channel line of a portal channel id (channel, id, name, category), or null. */
    public String[] channel(String id) {
        return channels.get(id);
    }

    /** The upgrade line of a client id, or null when the file offers that client none. */
    public String[] upgrade(String clientId) {
        return clientId == null ? null : upgrades.get(clientId);
    }

    /** The number the token's confirmation SMS goes to. */
    public String smsNumber() {
        return smsNumber;
    }

    /** True when uin is an account and password is its current password. */
    public boolean checkPassword(long uin, String password) {
        Account a = accounts.get(uin);
        return a != null && a.password.equals(password);
    }

    /** The files of the file transfer legs. */
    FileStore files() {
        return files;
    }

    // ---- sessions (the socket side opens them at login; the HTTP side reads g_key/sid) ----

    /** Opens a session of uin and returns its sid (32 hex digits). */
    public String openSession(long uin) {
        String sid = hex(randomBytes(16));
        sessions.put(sid, uin);
        return sid;
    }

    /** The account of a session, or 0 when sid is not an open session. */
    public long sessionUin(String sid) {
        Long uin = sid == null ? null : sessions.get(sid);
        return uin == null ? 0L : uin.longValue();
    }

    /** True when md5 is the MD5 of the sid of an open session of uin (a login with the WAP login's sid). */
    public boolean checkSessionDigest(long uin, byte[] md5) {
        for (Map.Entry<String, Long> e : sessions.entrySet()) {
            if (e.getValue().longValue() == uin && Arrays.equals(Md5Digest.digestBytes(ByteUtil.toBytes(e.getKey())), md5)) {
                return true;
            }
        }
        return false;
    }

    public void closeSession(String sid) {
        if (sid != null) {
            sessions.remove(sid);
        }
    }

    // ---- group picture upload tickets ----

    /**
     * A new upload ticket: {signature, key}, 16 random bytes each; the key's are 16 hex digits,
     * because the client also writes the key as 16 characters of text into the group picture
     * message (GroupFileUploader.buildCommand). The socket side hands them to the client (its
     * DataBlock signature and payload); the upload server finds the key by the signature the
     * client's packets carry.
     */
    public byte[][] newUploadTicket() {
        byte[] signature = randomBytes(16);
        byte[] key = hex(randomBytes(8)).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        uploadKeys.put(hex(signature), key);
        return new byte[][] { signature, key };
    }

    /** The key of an upload ticket, or null for an unknown signature. */
    public byte[] uploadKey(byte[] signature) {
        return uploadKeys.get(hex(signature));
    }

    public static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    public static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return sb.toString().toUpperCase();
    }
}
