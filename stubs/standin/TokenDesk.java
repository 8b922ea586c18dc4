/*
 * Stand-in for the client's servers (not a rebuild of them): the mobile token service (activation,
 * binding, unbinding, time calibration).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Cipher;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): the security token
 * service behind /cn/manage/token/ (gprs_do_bind_req, gprs_bind_uin_to_seq_req,
 * gprs_unbind_uin_req, gprs_get_svr_time_req, gprs_modify_pwd_req) and the SMS drop /sms.
 * <p>
 * Frames are the client's token frames (BindSession): byte 2, uin (4), length (2), version,
 * flags (2), option (2), sequence (4), time (4), message code (2), three version shorts, 64
 * nickname bytes, 32 token bytes, the body, 32 trailer bytes, byte 3. Codes 6, 7 and 8 carry a
 * 16-byte key in the token area and a body encrypted with Cipher under it; their replies are
 * encrypted under the same key. A reply body is a short result (0 = success) and the fields of
 * the message, or a string message on failure (short length + UTF-8).
 * <p>
 * State: tokens by serial number (seed, bound accounts), activations waiting for their bind,
 * the SMS confirmations (text = account number sent to the service number) and every SMS kept
 * per phone number. The activated tokens are kept in tokens.txt beside the data file, so they
 * survive a restart. Dynamic passwords are checked against the token seed and this machine's
 * clock (windows of 30 s, two windows either side).
 */
final class TokenDesk {

    static final short CODE_TIME = 1;
    static final short CODE_QUERY = 2;
    static final short CODE_CHECK = 3;
    static final short CODE_BIND = 5;
    static final short CODE_DO_BIND = 6;
    static final short CODE_UNBIND = 7;
    static final short CODE_PASSWORD = 8;

    static final int NOT_CONFIRMED = 1;
    static final int BAD_CODE = 2;
    static final int EXPIRED = 3;
    static final int BAD_PASSWORD = 4;
    static final int NO_ACCOUNT = 101;
    static final int NO_PHONE = 102;
    static final int NOT_BOUND = 111;
    static final int BOUND_ELSEWHERE = 112;
    static final int BAD_REQUEST = 199;

    /** How long an SMS confirmation stays valid. */
    private static final long SMS_VALID_MS = 10 * 60 * 1000L;

    /** A token: its seed and the accounts bound to it. */
    static final class Token {
        final String serial;
        final byte[] seed;
        final String device;
        boolean active;
        final List<Long> uins = new ArrayList<Long>();

        Token(String serial, byte[] seed, String device) {
            this.serial = serial;
            this.seed = seed;
            this.device = device;
        }
    }

    /** A parsed request frame. */
    static final class Frame {
        long uin;
        int sequence;
        short code;
        byte[] key;
        byte[] token;
        byte[] body;
    }

    private final Directory dir;
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
    /** Account to the serial of its activation issued by a query and not yet bound. */
    private final Map<Long, String> pending = new ConcurrentHashMap<Long, String>();
    /** Account to the time its confirmation SMS arrived. */
    private final Map<Long, Long> confirmations = new ConcurrentHashMap<Long, Long>();
    /** Phone number to the texts sent to it. */
    private final Map<String, List<String>> smsBox = new ConcurrentHashMap<String, List<String>>();

    /** The activated tokens, one a line: serial, seed and device in hex, the bound accounts. */
    private final File store;

    TokenDesk(Directory dir) throws IOException {
        this.dir = dir;
        this.store = dir.fileBeside("tokens.txt");
        if (store.exists()) {
            for (String line : Files.readAllLines(store.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split(" ", -1);
                if (f.length < 3) {
                    continue;
                }
                Token t = new Token(f[0], FileStore.raw(f[1]), new String(FileStore.raw(f[2]), StandardCharsets.ISO_8859_1));
                t.active = true;
                for (int i = 3; i < f.length; i++) {
                    t.uins.add(Long.valueOf(f[i]));
                }
                tokens.put(t.serial, t);
            }
        }
    }

    /** Writes the activated tokens to the store; called under the desk's lock after a change. */
    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Token t : tokens.values()) {
            if (t.active) {
                sb.append(t.serial).append(' ').append(Directory.hex(t.seed)).append(' ')
                        .append(Directory.hex(t.device.getBytes(StandardCharsets.ISO_8859_1)));
                for (Long uin : t.uins) {
                    sb.append(' ').append(uin);
                }
                sb.append('\n');
            }
        }
        try {
            Files.write(store.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            StandInServer.log("tokens not saved to " + store + ": " + e);
        }
    }

    // ---- SMS ----

    /**
     * POST phone=..&text=.. keeps the text for phone; a text to the service number that names an
     * account confirms that account's token step. GET ?phone=.. lists what phone received.
     */
    void sms(StandInServer.Req r) throws IOException {
        String phone = r.param("phone");
        if (!"POST".equals(r.method)) {
            List<String> box = smsBox.get(phone);
            StandInServer.text(r, box == null ? "" : String.join("\n", box) + "\n");
            return;
        }
        String text = r.param("text").trim();
        if (phone.length() == 0) {
            StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("no phone"));
            return;
        }
        List<String> box = smsBox.computeIfAbsent(phone, k -> new ArrayList<String>());
        synchronized (box) {
            box.add(text);
        }
        StandInServer.log("SMS to " + phone + ": " + text);
        if (phone.equals(dir.smsNumber())) {
            try {
                long uin = Long.parseLong(text);
                if (dir.account(uin) != null) {
                    confirmations.put(uin, System.currentTimeMillis());
                    StandInServer.log("SMS confirmation for " + uin);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        StandInServer.text(r, "OK");
    }

    // ---- token requests ----

    void handle(StandInServer.Req r) throws IOException {
        Frame f = parse(r.body);
        if (f == null) {
            StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("bad token frame"));
            return;
        }
        String name = r.path.substring("/cn/manage/token/".length());
        byte[] reply;
        synchronized (this) {
            reply = answer(name, f);
        }
        StandInServer.send(r.ex, 200, "application/octet-stream", reply);
    }

    private byte[] answer(String name, Frame f) {
        Directory.Account account = dir.account(f.uin);
        if (f.code == CODE_TIME && name.equals("gprs_get_svr_time_req")) {
            Body b = new Body(0);
            b.putInt((int) (System.currentTimeMillis() / 1000L));
            return reply(f, b);
        }
        if (account == null) {
            return fail(f, NO_ACCOUNT, "QQ号码不存在，请检查后重新输入。");
        }
        if (f.code == CODE_CHECK && (name.equals("gprs_do_bind_req") || name.equals("gprs_bind_uin_to_seq_req"))) {
            if (account.securePhone == null) {
                return fail(f, NO_PHONE, "该QQ号码尚未绑定密保手机，请先绑定密保手机。");
            }
            confirmations.remove(f.uin);
            Body b = new Body(0);
            b.putString(dir.smsNumber());
            return reply(f, b);
        }
        if (f.code == CODE_QUERY && name.equals("gprs_do_bind_req")) {
            if (!confirmed(f.uin)) {
                return fail(f, NOT_CONFIRMED, "");
            }
            String serial = newSerial();
            byte[] seed = Directory.randomBytes(16);
            tokens.put(serial, new Token(serial, seed, new String(f.token, StandardCharsets.ISO_8859_1).trim()));
            pending.put(f.uin, serial);
            Body b = new Body(0);
            b.putString(serial);
            b.putShort(seed.length);
            b.put(seed);
            return reply(f, b);
        }
        if (f.code == CODE_DO_BIND && name.equals("gprs_do_bind_req")) {
            if (f.body == null || f.body.length < 25) {
                return fail(f, BAD_REQUEST, "请求格式错误。");
            }
            String serial = pending.get(f.uin);
            Token t = serial == null ? null : tokens.get(serial);
            if (t == null) {
                return fail(f, EXPIRED, "激活已过期，请重新激活。");
            }
            if (!codeMatches(t.seed, text(f.body, 9, 16))) {
                return fail(f, BAD_CODE, "动态密码错误，请校准时间后重试。");
            }
            pending.remove(f.uin);
            unbindEverywhere(f.uin);
            t.active = true;
            t.uins.add(f.uin);
            save();
            StandInServer.log("token " + serial + " activated for " + f.uin);
            return reply(f, new Body(0));
        }
        if (f.code == CODE_BIND && name.equals("gprs_bind_uin_to_seq_req")) {
            if (f.body == null || f.body.length < 33) {
                return fail(f, BAD_REQUEST, "请求格式错误。");
            }
            Token t = tokens.get(Long.toString(readLong(f.body, 8)));
            if (t == null || !t.active) {
                return fail(f, EXPIRED, "手机令牌未激活，请先激活。");
            }
            if (!confirmed(f.uin)) {
                return fail(f, NOT_CONFIRMED, "未收到确认短信，请重试。");
            }
            if (!codeMatches(t.seed, text(f.body, 17, 16))) {
                return fail(f, BAD_CODE, "动态密码错误，请校准时间后重试。");
            }
            Token other = tokenOf(f.uin);
            if (other == t) {
                return fail(f, BOUND_ELSEWHERE, "该QQ号码已绑定此手机令牌。");
            }
            if (other != null) {
                return fail(f, BOUND_ELSEWHERE, "该QQ号码已绑定其他手机令牌，请先解除绑定。");
            }
            t.uins.add(f.uin);
            confirmations.remove(f.uin);
            save();
            StandInServer.log("token " + t.serial + " bound to " + f.uin);
            return reply(f, new Body(0));
        }
        if (f.code == CODE_UNBIND && name.equals("gprs_unbind_uin_req")) {
            if (f.body == null || f.body.length < 25) {
                return fail(f, BAD_REQUEST, "请求格式错误。");
            }
            Token t = tokenOf(f.uin);
            if (t == null) {
                return fail(f, NOT_BOUND, "该QQ号码未绑定手机令牌。");
            }
            if (!confirmed(f.uin)) {
                return fail(f, NOT_CONFIRMED, "未收到确认短信，请重试。");
            }
            if (!codeMatches(t.seed, text(f.body, 9, 16)) && tokenWithCode(text(f.body, 9, 16)) != null) {
                return fail(f, BOUND_ELSEWHERE, "该QQ号码已绑定其他手机令牌，请在该手机令牌上解除绑定。");
            }
            if (!codeMatches(t.seed, text(f.body, 9, 16))) {
                return fail(f, BAD_CODE, "动态密码错误，请校准时间后重试。");
            }
            t.uins.remove(Long.valueOf(f.uin));
            confirmations.remove(f.uin);
            save();
            StandInServer.log("token " + t.serial + " unbound from " + f.uin);
            return reply(f, new Body(0));
        }
        if (f.code == CODE_PASSWORD && name.equals("gprs_modify_pwd_req")) {
            if (f.body == null || f.body.length < 35) {
                return fail(f, BAD_REQUEST, "请求格式错误。");
            }
            Token t = tokens.get(Long.toString(readLong(f.body, 8)));
            if (t == null || !t.active || !t.uins.contains(f.uin)) {
                return fail(f, NOT_BOUND, "该QQ号码未绑定此手机令牌。");
            }
            if (!codeMatches(t.seed, text(f.body, 17, 16))) {
                return fail(f, BAD_CODE, "动态密码错误，请校准时间后重试。");
            }
            int len = ((f.body[33] & 0xff) << 8) | (f.body[34] & 0xff);
            if (35 + len > f.body.length) {
                return fail(f, BAD_REQUEST, "请求格式错误。");
            }
            String pwd = new String(f.body, 35, len, StandardCharsets.UTF_8);
            if (pwd.length() < 6 || pwd.length() > 16) {
                return fail(f, BAD_PASSWORD, "密码长度应为6至16位。");
            }
            if (dir.checkPassword(f.uin, pwd)) {
                return fail(f, BAD_PASSWORD, "新密码不能与原密码相同。");
            }
            account.password = pwd;
            StandInServer.log("password of " + f.uin + " changed");
            return reply(f, new Body(0));
        }
        return fail(f, BAD_REQUEST, "不支持的请求。");
    }

    private boolean confirmed(long uin) {
        Long at = confirmations.get(uin);
        return at != null && System.currentTimeMillis() - at.longValue() < SMS_VALID_MS;
    }

    Token tokenOf(long uin) {
        for (Token t : tokens.values()) {
            if (t.active && t.uins.contains(uin)) {
                return t;
            }
        }
        return null;
    }

    /** The activated token whose dynamic password code is (the unbind request names no token), or null. */
    private Token tokenWithCode(String code) {
        for (Token t : tokens.values()) {
            if (t.active && codeMatches(t.seed, code)) {
                return t;
            }
        }
        return null;
    }

    private void unbindEverywhere(long uin) {
        for (Token t : tokens.values()) {
            t.uins.remove(Long.valueOf(uin));
        }
    }

    /** 16 digits, no leading zero, so the client's parse as a long gives the same digits back. */
    private String newSerial() {
        String s;
        do {
            StringBuilder sb = new StringBuilder();
            sb.append((char) ('1' + Directory.randomInt(9)));
            for (int i = 1; i < 16; i++) {
                sb.append((char) ('0' + Directory.randomInt(10)));
            }
            s = sb.toString();
        } while (tokens.containsKey(s));
        return s;
    }

    // ---- dynamic password ----

    /** True when code is the token's password of this 30 s window or of two windows either side. */
    static boolean codeMatches(byte[] seed, String code) {
        long now = System.currentTimeMillis();
        for (int w = -2; w <= 2; w++) {
            if (dynamicCode(seed, now + w * 30000L).equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The six digits the client's token shows at time millis: SHA-256 over the seed and the
     * GMT+8 time "yyyy-MM-dd HH:mm:ss" with the seconds cut to the 30 s window; digit i is the
     * last decimal digit of the sum of the hash nibbles i+1, i+8, ..., i+57.
     */
    static String dynamicCode(byte[] seed, long millis) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        long secs = (millis / 1000L) % 60L;
        String time = fmt.format(new Date(millis)) + String.format("%02d", secs / 30 * 30);
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(seed);
            byte[] hash = sha.digest(time.getBytes(StandardCharsets.US_ASCII));
            int[] nib = new int[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                nib[2 * i] = (hash[i] & 0xff) >>> 4;
                nib[2 * i + 1] = hash[i] & 15;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                int v = 0;
                for (int j = 0; j < 9; j++) {
                    v += nib[i + 1 + j * 7];
                }
                sb.append(v % 10);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- frames ----

    static Frame parse(byte[] d) {
        if (d == null || d.length < 157 || d[0] != 2 || d[d.length - 1] != 3) {
            return null;
        }
        Frame f = new Frame();
        f.uin = readInt(d, 1) & 0xffffffffL;
        f.sequence = readInt(d, 12);
        f.code = (short) (((d[20] & 0xff) << 8) | (d[21] & 0xff));
        f.token = new byte[32];
        System.arraycopy(d, 92, f.token, 0, 32);
        byte[] body = new byte[d.length - 157];
        System.arraycopy(d, 124, body, 0, body.length);
        if (f.code == CODE_DO_BIND || f.code == CODE_UNBIND || f.code == CODE_PASSWORD) {
            f.key = new byte[16];
            System.arraycopy(f.token, 0, f.key, 0, 16);
            body = body.length == 0 ? null : new Cipher().decrypt(body, f.key);
        }
        f.body = body;
        return f;
    }

    /** A reply body under construction. */
    static final class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body(int result) {
            putShort(result);
        }

        void putShort(int v) {
            out.write(v >> 8);
            out.write(v);
        }

        void putInt(int v) {
            putShort(v >> 16);
            putShort(v);
        }

        void put(byte[] b) {
            out.write(b, 0, b.length);
        }

        void putString(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            putShort(b.length);
            put(b);
        }
    }

    private static byte[] fail(Frame f, int result, String message) {
        Body b = new Body(result);
        b.putString(message);
        return reply(f, b);
    }

    /** The reply frame: the request's uin, sequence and code; the body under the request's key. */
    static byte[] reply(Frame f, Body b) {
        byte[] body = b.out.toByteArray();
        byte[] token = new byte[32];
        if (f.key != null) {
            body = new Cipher().encrypt(body, f.key);
            System.arraycopy(f.key, 0, token, 0, 16);
        }
        int total = 92 + 32 + body.length + 32 + 1;
        byte[] d = new byte[total];
        d[0] = 2;
        writeInt(d, 1, (int) f.uin);
        d[5] = (byte) (total >> 8);
        d[6] = (byte) total;
        d[7] = 1;
        writeInt(d, 12, f.sequence);
        writeInt(d, 16, (int) (System.currentTimeMillis() / 1000L));
        d[20] = (byte) (f.code >> 8);
        d[21] = (byte) f.code;
        d[23] = 2;
        d[25] = 4;
        d[27] = 2;
        System.arraycopy(token, 0, d, 92, 32);
        System.arraycopy(body, 0, d, 124, body.length);
        d[total - 1] = 3;
        return d;
    }

    /** Up to max bytes of text at off, stopping at the first zero byte. */
    static String text(byte[] b, int off, int max) {
        int end = off;
        while (end < b.length && end < off + max && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    static long readLong(byte[] b, int off) {
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xffffffffL);
    }

    static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
