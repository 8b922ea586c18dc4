/*
 * Stand-in for the client's servers (not a rebuild of them): the HTTP legs of file transfer and
 * group picture upload.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.Cipher;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): the file legs.
 * <ul>
 * <li>http://&lt;ip&gt;/?ver=1223&amp;ukey=..&amp;filekey=..&amp;filesize=..&amp;bmd5=.. chunk uploads
 * (Range: bytes=offset-; the reply carries User-ReturnCode and Range = bytes kept) and
 * ?ver=1223&amp;rkey=..&amp;rnd=.. ranged downloads (206 + Content-Range), on the FileStore;</li>
 * <li>transfer.example/sendFromMobile/onewayRequest?type=getlist|getfile: one-way files offered to
 * the g_key's account;</li>
 * <li>upload*.example:8080 group picture upload: session packet 96, ticket 98, chunks 100 (the
 * client's GroupFileUploader/PacketBuilder frames; bodies under the upload ticket's key);</li>
 * <li>/GetFile custom head images; activation.example download confirmations.</li>
 * </ul>
 * Group upload frames: byte 2, short length, short 32, short type (96/98/100), short client
 * sequence, int session id, byte 1, 7 reserved bytes, the payload, byte 3.
 */
final class Transfers {

    /** Chunk size the group upload asks for. */
    static final short CHUNK = 2048;

    /** A group picture upload in progress or done. */
    static final class GroupUpload {
        int checksum;
        long group;
        long length;
        byte[] hash;
        String name = "";
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int nextIndex;
    }

    private final Directory dir;
    private final FileStore files;
    private final int port;
    private final Map<String, GroupUpload> byHash = new ConcurrentHashMap<String, GroupUpload>();
    private final Map<Integer, GroupUpload> byChecksum = new ConcurrentHashMap<Integer, GroupUpload>();
    /** Finished group pictures by file name. */
    private final Map<String, byte[]> groupPictures = new ConcurrentHashMap<String, byte[]>();

    Transfers(Directory dir, int port) {
        this.dir = dir;
        this.files = dir.files();
        this.port = port;
    }

    // ---- ranges ----

    /** Sends body whole (200), or the part a "bytes=a-b" Range header asks for (206, or 416). */
    static void sendRange(StandInServer.Req r, byte[] body, String type, boolean always206) throws IOException {
        String range = r.header("Range");
        if (range == null || !range.trim().startsWith("bytes=")) {
            StandInServer.send(r.ex, always206 ? 206 : 200, type, body,
                    "Content-Range", "bytes 0-" + (body.length - 1) + "/" + body.length);
            return;
        }
        String spec = range.trim().substring(6);
        int dash = spec.indexOf('-');
        long a;
        long b;
        try {
            a = Long.parseLong(spec.substring(0, dash).trim());
            String end = spec.substring(dash + 1).trim();
            b = end.length() == 0 ? body.length - 1 : Math.min(Long.parseLong(end), body.length - 1);
        } catch (RuntimeException e) {
            StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("bad range"));
            return;
        }
        if (a >= body.length || b < a) {
            StandInServer.send(r.ex, 416, "text/plain; charset=utf-8", new byte[0], "Content-Range", "bytes */" + body.length);
            return;
        }
        byte[] part = Arrays.copyOfRange(body, (int) a, (int) b + 1);
        StandInServer.send(r.ex, 206, type, part, "Content-Range", "bytes " + a + "-" + b + "/" + body.length);
    }

    static String md5Hex(byte[] data) {
        try {
            return Directory.hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- file transfer legs ----

    void fileLeg(StandInServer.Req r) throws IOException {
        if (r.query.containsKey("ukey") && "POST".equals(r.method)) {
            upload(r);
            return;
        }
        FileStore.StoredFile f = files.get(r.query.get("rkey"));
        if (f == null || !f.complete()) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such file"));
            return;
        }
        sendRange(r, f.bytes(), "application/octet-stream", true);
    }

    private void upload(StandInServer.Req r) throws IOException {
        String ukey = r.query.get("ukey");
        long size;
        long offset;
        try {
            size = Long.parseLong(r.param("filesize"));
            String range = r.header("Range");
            offset = range == null ? 0 : Long.parseLong(range.trim().substring(6, range.indexOf('-')).trim());
        } catch (RuntimeException e) {
            uploadReply(r, 4, 0);
            return;
        }
        FileStore.StoredFile f = files.open(ukey, r.param("filekey"), size);
        synchronized (f) {
            if (f.size != size) {
                uploadReply(r, 2, f.length());
                return;
            }
            if (!md5Hex(r.body).equalsIgnoreCase(r.param("bmd5"))) {
                uploadReply(r, 1, f.length());
                return;
            }
            if (offset == f.length() && offset + r.body.length <= size) {
                f.data.write(r.body, 0, r.body.length);
                if (f.complete()) {
                    StandInServer.log("file " + ukey + " complete (" + size + " bytes)");
                }
            }
            uploadReply(r, offset > f.length() ? 3 : 0, f.length());
        }
    }

    private static void uploadReply(StandInServer.Req r, int code, int kept) throws IOException {
        StandInServer.send(r.ex, 200, "text/plain", new byte[0], "User-ReturnCode", Integer.toString(code),
                "Range", Integer.toString(kept));
    }

    /** transfer.example one-way files of the g_key's account. */
    void oneway(StandInServer.Req r) throws IOException {
        if (!r.path.equals("/sendFromMobile/onewayRequest")) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such request"));
            return;
        }
        long uin = r.sessionUin(dir);
        if (uin == 0) {
            StandInServer.send(r.ex, 403, "text/plain; charset=utf-8", StandInServer.utf8("g_key invalid"));
            return;
        }
        String type = r.param("type");
        if (type.equals("getlist")) {
            List<FileStore.StoredFile> list = files.offeredTo(uin);
            StringBuilder sb = new StringBuilder("0\n" + list.size() + "\n");
            for (FileStore.StoredFile f : list) {
                sb.append(f.key).append('\t').append(f.from).append('\t').append(f.name).append('\t').append(f.size).append('\n');
            }
            StandInServer.text(r, sb.toString());
        } else if (type.equals("getfile")) {
            FileStore.StoredFile f = files.get(r.param("uuid"));
            if (f == null || f.to != uin || !f.complete() || !Long.toString(f.from).equals(r.param("buddyuin"))) {
                StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such file"));
                return;
            }
            sendRange(r, f.bytes(), "application/octet-stream", false);
        } else {
            StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("unknown type"));
        }
    }

    /** activation.example: the client confirms a finished kqqwap_act=301 download. */
    void activation(StandInServer.Req r) throws IOException {
        if (!r.path.equals("/active/mobile/sendFromMobile/onewayRequest") || r.param("ver").length() == 0) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such request"));
            return;
        }
        String id = r.param("id");
        StandInServer.log("download " + id + " confirmed by " + r.sessionUin(dir));
        StandInServer.text(r, "0");
    }

    /** /GetFile: the custom head image of DSTUIN as PNG; four bytes (int 1) for an unknown account. */
    void headImage(StandInServer.Req r) throws IOException {
        Directory.Account a = null;
        try {
            a = dir.account(Long.parseLong(r.param("DSTUIN").trim()));
        } catch (NumberFormatException ignored) {
        }
        if (a == null) {
            StandInServer.send(r.ex, 200, "application/octet-stream", new byte[] { 0, 0, 0, 1 });
        } else {
            StandInServer.send(r.ex, 200, "image/png", Png.tile(40, a.uin));
        }
    }

    // ---- group picture upload ----

    void groupUpload(StandInServer.Req r) throws IOException {
        if ("GET".equals(r.method) && r.path.startsWith("/grouppic/")) {
            byte[] pic = groupPictures.get(r.path.substring("/grouppic/".length()));
            if (pic == null) {
                StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such picture"));
            } else {
                StandInServer.send(r.ex, 200, Png.typeOf(pic), pic);
            }
            return;
        }
        byte[] d = r.body;
        if (d.length < 22 || d[0] != 2 || d[d.length - 1] != 3) {
            StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("bad upload frame"));
            return;
        }
        int type = readShort(d, 5);
        int seq = readShort(d, 7);
        int session = TokenDesk.readInt(d, 9);
        byte[] payload = Arrays.copyOfRange(d, 21, d.length - 1);
        int p = type == 96 ? 0 : 4;
        int checksum = type == 96 ? 0 : TokenDesk.readInt(payload, 0);
        int tlen = readShort(payload, p);
        byte[] signature = Arrays.copyOfRange(payload, p + 2, p + 2 + tlen);
        byte[] key = dir.uploadKey(signature);
        byte[] body = key == null ? null : new Cipher().decrypt(Arrays.copyOfRange(payload, p + 2 + tlen, payload.length), key);
        if (body == null) {
            StandInServer.send(r.ex, 403, "text/plain; charset=utf-8", StandInServer.utf8("unknown upload ticket"));
            return;
        }
        byte[] content;
        synchronized (this) {
            if (type == 96) {
                content = session(body);
            } else if (type == 98) {
                content = ticket(body);
            } else if (type == 100) {
                content = chunk(checksum, body);
            } else {
                StandInServer.send(r.ex, 400, "text/plain; charset=utf-8", StandInServer.utf8("unknown upload type"));
                return;
            }
        }
        byte[] enc = new Cipher().encrypt(content, key);
        byte[] out = new byte[22 + enc.length];
        out[0] = 2;
        putShort(out, 1, out.length);
        putShort(out, 3, 32);
        putShort(out, 5, type);
        putShort(out, 7, seq);
        TokenDesk.writeInt(out, 9, session);
        out[13] = 1;
        System.arraycopy(enc, 0, out, 21, enc.length);
        out[out.length - 1] = 3;
        StandInServer.send(r.ex, 200, "application/octet-stream", out);
    }

    /** 96: uint group, uint length, 32 bytes hash. Reply: result, then the server list (this one). */
    private byte[] session(byte[] b) {
        if (b.length < 40) {
            return result96(1, "请求格式错误");
        }
        GroupUpload u = new GroupUpload();
        u.group = TokenDesk.readInt(b, 0) & 0xffffffffL;
        u.length = TokenDesk.readInt(b, 4) & 0xffffffffL;
        u.hash = Arrays.copyOfRange(b, 8, 40);
        if (u.length <= 0 || u.length > 2 * 1024 * 1024) {
            return result96(2, "文件大小不符合要求");
        }
        byHash.put(Directory.hex(u.hash), u);
        byte[] list = new byte[8];
        putShort(list, 0, 1);
        list[2] = 1;
        list[3] = 0;
        list[4] = 0;
        list[5] = 127;
        putShort(list, 6, port);
        byte[] c = new byte[4 + list.length];
        putShort(c, 0, 0);
        putShort(c, 2, list.length);
        System.arraycopy(list, 0, c, 4, list.length);
        return c;
    }

    private static byte[] result96(int result, String message) {
        byte[] m = message.getBytes(java.nio.charset.Charset.forName("GBK"));
        byte[] c = new byte[4 + m.length];
        putShort(c, 0, result);
        putShort(c, 2, m.length);
        System.arraycopy(m, 0, c, 4, m.length);
        return c;
    }

    /** 98: short 1100, uint group, uint length, 32-byte hash, short name length, name, short 0. */
    private byte[] ticket(byte[] b) {
        if (b.length < 44 || readShort(b, 0) != 1100) {
            return status98(0, 1, "请求格式错误");
        }
        GroupUpload u = byHash.get(Directory.hex(Arrays.copyOfRange(b, 10, 42)));
        int nlen = readShort(b, 42);
        if (u == null || 44 + nlen > b.length || (TokenDesk.readInt(b, 6) & 0xffffffffL) != u.length) {
            return status98(0, 1, "上传会话无效");
        }
        u.name = new String(b, 44, nlen, StandardCharsets.ISO_8859_1);
        do {
            u.checksum = Directory.randomInt(Integer.MAX_VALUE - 1) + 1;
        } while (byChecksum.containsKey(u.checksum));
        u.data.reset();
        u.nextIndex = 0;
        byChecksum.put(u.checksum, u);
        return status98(u.checksum, 0, "");
    }

    private static byte[] status98(int checksum, int status, String message) {
        byte[] m = message.getBytes(java.nio.charset.Charset.forName("GBK"));
        byte[] c = new byte[10 + m.length];
        TokenDesk.writeInt(c, 0, checksum);
        putShort(c, 4, status);
        putShort(c, 6, CHUNK);
        putShort(c, 8, m.length);
        System.arraycopy(m, 0, c, 10, m.length);
        return c;
    }

    /** 100: short last flag, short chunk index, short length, data. */
    private byte[] chunk(int checksum, byte[] b) {
        GroupUpload u = byChecksum.get(checksum);
        if (u == null || b.length < 6) {
            return status100(checksum, 1, "上传会话无效");
        }
        boolean last = readShort(b, 0) == 1;
        int index = readShort(b, 2);
        int len = readShort(b, 4) & 0xffff;
        if (6 + len > b.length) {
            return status100(checksum, 1, "请求格式错误");
        }
        if (index == u.nextIndex) {
            u.data.write(b, 6, len);
            u.nextIndex++;
        } else if (index != u.nextIndex - 1) {
            return status100(checksum, 1, "分片顺序错误");
        }
        if (last) {
            byte[] file = u.data.toByteArray();
            byte[] md5;
            try {
                md5 = MessageDigest.getInstance("MD5").digest(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (file.length != u.length || !Arrays.equals(md5, Arrays.copyOfRange(u.hash, 0, 16))) {
                byChecksum.remove(checksum);
                return status100(checksum, 1, "文件校验失败");
            }
            groupPictures.put(u.name, file);
            byChecksum.remove(checksum);
            byHash.remove(Directory.hex(u.hash));
            StandInServer.log("group " + u.group + " picture " + u.name + " (" + file.length + " bytes)");
        }
        return status100(checksum, 0, "");
    }

    private static byte[] status100(int checksum, int status, String message) {
        byte[] m = message.getBytes(java.nio.charset.Charset.forName("GBK"));
        byte[] c = new byte[8 + m.length];
        TokenDesk.writeInt(c, 0, checksum);
        putShort(c, 4, status);
        putShort(c, 6, m.length);
        System.arraycopy(m, 0, c, 8, m.length);
        return c;
    }

    static int readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }
}
