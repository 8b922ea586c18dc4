/*
 * Stand-in for the client's servers (not a rebuild of them): the portal pages the in-app WAP
 * browser opens, and the post composer's requests.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): the portal pages the
 * in-app WAP browser opens (portal.example, w.portal.example, fwd.portal.example,
 * forward.example, fwd.example, api.safety.example): WML and XHTML pages with links, GET and
 * POST forms and images; forward.jsp redirects to its channel; a guest book; an account search;
 * a photo album with the browser's photo upload (KqqWap_Act=304) and a marked download
 * (kqqwap_act=301); the security phone page; the mailbox; and the post composer's requests (category list,
 * post submit, picture upload, picture pick and topic pages); the server check (/update). Photos
 * and topics live in memory.
 */
final class Portal {

    static final String WML = "text/vnd.wap.wml; charset=utf-8";
    static final String XHTML = "application/xhtml+xml; charset=utf-8";

    /** Categories of the post composer. */
    static final String[] CATEGORIES = { "闲聊灌水", "图片分享", "生活百科", "求助问答" };

    /** An image kept by the album or the post composer. */
    static final class Photo {
        final int id;
        final long owner;
        final byte[] data;
        final String type;
        final long time = System.currentTimeMillis();

        Photo(int id, long owner, byte[] data) {
            this.id = id;
            this.owner = owner;
            this.data = data;
            this.type = Png.typeOf(data);
        }
    }

    /** A posted topic. */
    static final class Topic {
        int id;
        long uin;
        String category;
        String title;
        String content;
        long time = System.currentTimeMillis();
    }

    /** A guest book entry. */
    static final class Note {
        final String name;
        final String text;
        final long time = System.currentTimeMillis();

        Note(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    private final Directory dir;
    private final List<Photo> photos = new ArrayList<Photo>();
    private final List<Topic> topics = new ArrayList<Topic>();
    private final List<Note> notes = new ArrayList<Note>();
    private final List<Note> feedback = new ArrayList<Note>();
    private final Map<Long, Long> lastPost = new ConcurrentHashMap<Long, Long>();

    Portal(Directory dir) {
        this.dir = dir;
    }

    /**
     * The server check (text 44): lcbd is "2,KQQ2012_B1,build,0016" under unnamed.Cipher with the
     * client's key, in hex. A release of the data with a higher build answers "0" and its version,
     * size, note and download URL, one a line; otherwise "1" (up to date).
     */
    private void update(StandInServer.Req r) throws IOException {
        byte[] plain = new unnamed.Cipher().decrypt(FileStore.raw(r.param("lcbd")), unnamed.GameStats.seedBytesB);
        String[] f = new String(plain, java.nio.charset.StandardCharsets.UTF_8).split(",");
        String[] u = dir.update();
        if (u != null && Long.parseLong(u[0]) > Long.parseLong(f[2])) {
            StandInServer.text(r, "0\n" + u[1] + "\n" + u[2] + "\n" + u[3] + "\n" + u[4]);
        } else {
            StandInServer.text(r, "1");
        }
    }

    void handle(StandInServer.Req r) throws IOException {
        String p = r.path;
        if (p.equals("/") || p.equals("/index.wml")) {
            home(r);
        } else if (p.equals("/x") || p.equals("/index.xhtml")) {
            homeXhtml(r);
        } else if (p.equals("/forward.jsp") || p.equals("/i")) {
            String to = "http://" + r.hostWithPort + "/ch" + (r.rawQuery == null ? "" : "?" + r.rawQuery);
            StandInServer.send(r.ex, 302, "text/plain; charset=utf-8", StandInServer.utf8(to), "Location", to);
        } else if (p.equals("/ch")) {
            channel(r);
        } else if (p.equals("/update")) {
            update(r);
        } else if (p.equals("/guestbook")) {
            guestbook(r);
        } else if (p.equals("/search")) {
            search(r);
        } else if (p.equals("/login")) {
            login(r);
        } else if (p.equals("/album")) {
            album(r);
        } else if (p.equals("/album/upload")) {
            albumUpload(r);
        } else if (p.equals("/album/photo")) {
            photo(r);
        } else if (p.startsWith("/dl/")) {
            download(r);
        } else if (p.equals("/img/logo.png")) {
            StandInServer.send(r.ex, 200, "image/png", Png.tile(48, 7));
        } else if (p.startsWith("/face/") && p.endsWith(".png")) {
            face(r);
        } else if (p.equals("/cn/wap/mobilephone")) {
            securePhone(r);
        } else if (p.startsWith("/post/")) {
            post(r);
        } else if (p.equals("/mail")) {
            mailbox(r);
        } else {
            StandInServer.send(r.ex, 404, WML, StandInServer.utf8(wml("页面不存在",
                    "<p>找不到页面 " + esc(p) + "<br/><a href=\"/" + keyParam(r, "?") + "\">返回首页</a></p>")));
        }
    }

    // ---- markup ----

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '$': sb.append("$$"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String wml(String title, String cardBody) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">\n"
                + "<wml><card id=\"main\" title=\"" + esc(title) + "\">\n" + cardBody + "\n</card></wml>\n";
    }

    static String xhtml(String title, String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + esc(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    private static void page(StandInServer.Req r, String markup) throws IOException {
        StandInServer.send(r.ex, 200, markup.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE wml") ? WML : XHTML,
                StandInServer.utf8(markup));
    }

    static String time(long t) {
        return new SimpleDateFormat("MM-dd HH:mm").format(new Date(t));
    }

    /** The fields of a data line from i on, joined by spaces. */
    static String rest(String[] f, int i) {
        return String.join(" ", Arrays.copyOfRange(f, i, f.length));
    }

    /** The g_key parameter to carry on links, else the sid the client opened the page with, "" when the request has neither. */
    private static String keyParam(StandInServer.Req r, String sep) {
        String name = keyName(r);
        return r.param(name).length() > 0 ? sep + name + "=" + StandInServer.encode(r.param(name)) : "";
    }

    /** The same key as a hidden field, for a GET form whose query the client builds from its fields alone. */
    private static String keyField(StandInServer.Req r) {
        String name = keyName(r);
        return r.param(name).length() > 0 ? "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(r.param(name)) + "\"/>" : "";
    }

    private static String keyName(StandInServer.Req r) {
        return r.param("g_key").length() > 0 ? "g_key" : "sid";
    }

    // ---- pages ----

    private void home(StandInServer.Req r) throws IOException {
        String k = keyParam(r, "?");
        String ka = keyParam(r, "&amp;");
        page(r, wml("门户首页",
                "<p><img src=\"/img/logo.png\" alt=\"logo\"/><br/>欢迎来到手机门户<br/>\n"
                        + "<a href=\"/ch?bid=209" + ka + "\">软件</a><br/>\n"
                        + "<a href=\"/forward.jsp?bid=61" + ka + "\">社区</a><br/>\n"
                        + "<a href=\"/guestbook" + k + "\">留言板</a><br/>\n"
                        + "<a href=\"/album" + k + "\">我的相册</a><br/>\n"
                        + "<a href=\"/post/list?x=1" + ka + "\">论坛话题</a><br/>\n"
                        + "<a href=\"/x" + k + "\">XHTML版</a><br/>\n"
                        + "找人:<input name=\"q\" title=\"号码或昵称\"/><br/>\n"
                        + "<anchor>搜索<go href=\"/search" + k + "\" method=\"get\"><postfield name=\"q\" value=\"$(q)\"/></go></anchor><br/>\n"
                        + "</p>"));
    }

    private void homeXhtml(StandInServer.Req r) throws IOException {
        String k = keyParam(r, "?");
        String ka = keyParam(r, "&amp;");
        page(r, xhtml("门户首页",
                "<p><img src=\"/img/logo.png\" alt=\"logo\"/></p>\n"
                        + "<p><a href=\"/ch?bid=209" + ka + "\">软件</a><br/>\n"
                        + "<a href=\"/guestbook?v=x" + ka + "\">留言板</a><br/>\n"
                        + "<a href=\"/album" + k + "\">我的相册</a><br/>\n"
                        + "<a href=\"/" + k + "\">WML版</a></p>\n"
                        + "<form action=\"/search\" method=\"get\"><p>找人:<input type=\"text\" name=\"q\" value=\"\"/>" + keyField(r) + "\n"
                        + "<input type=\"submit\" name=\"go\" value=\"搜索\"/></p></form>\n"
                        + "<form action=\"/guestbook?v=x" + ka + "\" method=\"post\"><p>昵称:<input type=\"text\" name=\"name\" value=\"\"/><br/>\n"
                        + "留言:<input type=\"text\" name=\"msg\" value=\"\"/><br/>\n"
                        + "<input type=\"submit\" name=\"send\" value=\"发表\"/></p></form>"));
    }

    /**
     * The page of a channel id (bid) as its request asks: a group picture (pic), a user's profile
     * (4, B_UID), the space updates of a user's buddies (34, the space reminder), a user's space
     * (729, tuin), the FAQ (46: the questions posted in 求助问答), the feedback form (47), the portal
     * home (0), or a channel of the data's channel lines with the posts of its category; 1 (聊天中 of
     * a contact, B_UID) names the contact.
     */
    private void channel(StandInServer.Req r) throws IOException {
        String bid = r.param("bid");
        String uin = r.param("tuin").length() > 0 ? r.param("tuin") : r.param("B_UID");
        Directory.Account a = account(uin);
        String who = a == null ? "" : esc(a.nickname) + "(" + a.uin + ")";
        String[] ch = dir.channel(bid);
        String ka = keyParam(r, "&amp;");
        String title;
        StringBuilder sb = new StringBuilder("<p>");
        if (r.param("pic").length() > 0) {
            Directory.ChatGroup g = null;
            try {
                g = dir.chatGroup(Long.parseLong(r.param("gid")));
            } catch (NumberFormatException ignored) {
            }
            title = "群图片";
            sb.append(g == null ? "" : esc(g.name) + "<br/>\n").append("<img src=\"http://upload.example/grouppic/")
                    .append(esc(r.param("pic"))).append("\" alt=\"图片\"/><br/>\n");
        } else if (bid.equals("0")) {
            home(r);
            return;
        } else if (a == null && (bid.equals("4") || bid.equals("34") || bid.equals("729"))) {
            title = "空间";
            sb.append("没有这个号码。<br/>\n");
        } else if (bid.equals("4")) {
            title = "个人资料";
            sb.append("<img src=\"/face/").append(a.face).append(".png\" alt=\"头像\"/><br/>\n").append(who).append("<br/>\n")
                    .append("<a href=\"/ch?bid=729&amp;tuin=").append(a.uin).append(ka).append("\">").append(esc(a.nickname))
                    .append("的空间</a><br/>\n");
        } else if (bid.equals("34")) {
            title = "好友空间更新";
            sb.append(who).append("的好友空间更新:<br/>\n");
            topics(sb, t -> a.buddyGroups.values().stream().anyMatch(g -> g.contains(t.uin)), true, ka);
        } else if (bid.equals("729")) {
            title = a.nickname + "的空间";
            sb.append(who).append("的空间<br/>\n");
            topics(sb, t -> t.uin == a.uin, false, ka);
        } else if (bid.equals("1")) {
            title = "聊天中";
            sb.append(a == null ? "没有这个号码。" : "正在与" + who + "聊天").append("<br/>\n");
        } else if (bid.equals("46")) {
            title = "常见问题";
            topics(sb, t -> CATEGORIES[3].equals(t.category), false, ka);
        } else if (bid.equals("47")) {
            title = "意见反馈";
            feedback(r, sb);
        } else if (ch != null) {
            title = ch[2];
            topics(sb, t -> ch.length > 3 && ch[3].equals(t.category), true, ka);
        } else {
            title = "频道" + bid;
            sb.append("没有这个频道。<br/>\n");
        }
        sb.append("<a href=\"/").append(keyParam(r, "?")).append("\">返回首页</a></p>");
        page(r, wml(title, sb.toString()));
    }

    /** Links to the topics that pass, newest first (with their authors when byWhom), carrying the key ka ("&amp;..."). */
    private void topics(StringBuilder sb, java.util.function.Predicate<Topic> pass, boolean byWhom, String ka) {
        int n = 0;
        synchronized (topics) {
            for (int i = topics.size() - 1; i >= 0; i--) {
                Topic t = topics.get(i);
                if (pass.test(t)) {
                    Directory.Account by = dir.account(t.uin);
                    sb.append(byWhom && by != null ? esc(by.nickname) + ": " : "").append("<a href=\"/post/topic?bId=").append(t.id).append(ka).append("\">")
                            .append(esc(t.title)).append("</a> ").append(time(t.time)).append("<br/>\n");
                    n++;
                }
            }
        }
        if (n == 0) {
            sb.append("暂无内容。<br/>\n");
        }
    }

    /** The feedback form (configuration text 47): a POST keeps the text under the session's account. */
    private void feedback(StandInServer.Req r, StringBuilder sb) {
        long uin = r.sessionUin(dir);
        String from = uin == 0 ? "匿名" : Long.toString(uin);
        String msg = r.param("msg").trim();
        if ("POST".equals(r.method) && msg.length() > 0) {
            synchronized (feedback) {
                feedback.add(new Note(from, msg));
            }
            StandInServer.log("feedback from " + from + ": " + msg);
            sb.append("谢谢您的意见，我们已收到。<br/>\n");
        }
        synchronized (feedback) {
            for (Note n : feedback) {
                if (n.name.equals(from)) {
                    sb.append(time(n.time)).append(" ").append(esc(n.text)).append("<br/>\n");
                }
            }
        }
        sb.append("意见:<input name=\"msg\"/><br/>\n<anchor>提交<go href=\"/ch?bid=47").append(keyParam(r, "&amp;"))
                .append("\" method=\"post\"><postfield name=\"msg\" value=\"$(msg)\"/></go></anchor><br/>\n");
    }

    private void guestbook(StandInServer.Req r) throws IOException {
        boolean x = r.param("v").equals("x");
        String k = keyParam(r, "?");
        if ("POST".equals(r.method)) {
            String name = r.param("name").trim();
            String msg = r.param("msg").trim();
            if (msg.length() > 0) {
                synchronized (notes) {
                    notes.add(new Note(name.length() == 0 ? "匿名" : name, msg));
                }
            }
        }
        StringBuilder list = new StringBuilder();
        synchronized (notes) {
            for (int i = notes.size() - 1; i >= 0; i--) {
                Note n = notes.get(i);
                list.append(esc(n.name)).append(" ").append(time(n.time)).append(":<br/>").append(esc(n.text)).append("<br/>\n");
            }
            if (notes.isEmpty()) {
                list.append("还没有留言。<br/>\n");
            }
        }
        if (x) {
            page(r, xhtml("留言板", "<p>" + list + "</p>\n"
                    + "<form action=\"/guestbook?v=x" + keyParam(r, "&amp;") + "\" method=\"post\"><p>昵称:<input type=\"text\" name=\"name\" value=\"\"/><br/>\n"
                    + "留言:<input type=\"text\" name=\"msg\" value=\"\"/><br/>\n"
                    + "<input type=\"submit\" name=\"send\" value=\"发表\"/></p></form>\n<p><a href=\"/x" + k + "\">返回首页</a></p>"));
        } else {
            page(r, wml("留言板", "<p>" + list
                    + "昵称:<input name=\"name\"/><br/>留言:<input name=\"msg\"/><br/>\n"
                    + "<anchor>发表<go href=\"/guestbook" + k + "\" method=\"post\"><postfield name=\"name\" value=\"$(name)\"/>"
                    + "<postfield name=\"msg\" value=\"$(msg)\"/></go></anchor><br/>\n"
                    + "<anchor>返回<prev/></anchor> <a href=\"/" + k + "\">首页</a></p>"));
        }
    }

    private void search(StandInServer.Req r) throws IOException {
        String q = r.param("q").trim();
        StringBuilder sb = new StringBuilder("<p>“" + esc(q) + "”的结果:<br/>\n");
        int n = 0;
        String ka = keyParam(r, "&amp;");
        if (q.length() > 0) {
            for (Directory.Account a : dir.accounts()) {
                if (Long.toString(a.uin).equals(q) || a.nickname.contains(q)) {
                    sb.append(esc(a.nickname)).append(" (").append(a.uin).append(") ")
                            .append("<a href=\"/ch?bid=729&amp;tuin=").append(a.uin).append(ka).append("\">空间</a><br/>\n");
                    n++;
                }
            }
        }
        if (n == 0) {
            sb.append("没有找到。<br/>\n");
        }
        sb.append("<anchor>返回<prev/></anchor></p>");
        page(r, wml("搜索", sb.toString()));
    }

    private Directory.Account account(String uin) {
        try {
            return dir.account(Long.parseLong(uin.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** WAP login: number and password checked against the directory; opens a session. */
    private void login(StandInServer.Req r) throws IOException {
        String next = r.param("next").length() == 0 ? "/album" : r.param("next");
        if ("POST".equals(r.method)) {
            Directory.Account a = account(r.param("uin"));
            if (a != null && dir.checkPassword(a.uin, r.param("pwd"))) {
                String sid = dir.openSession(a.uin);
                // KqqWap_Act=16 hands the login to the client, which signs this account in with the sid.
                String to = "http://" + r.hostWithPort + next + (next.indexOf('?') < 0 ? "?" : "&") + "g_key=" + sid
                        + "&KqqWap_Act=16&qqId=" + a.uin + "&sid=" + sid;
                StandInServer.send(r.ex, 302, "text/plain; charset=utf-8", StandInServer.utf8(to), "Location", to);
                return;
            }
        }
        page(r, wml("登录", "<p>" + ("POST".equals(r.method) ? "号码或密码错误。<br/>\n" : "")
                + "号码:<input name=\"uin\" format=\"*N\"/><br/>密码:<input name=\"pwd\" type=\"password\"/><br/>\n"
                + "<anchor>登录<go href=\"/login\" method=\"post\"><postfield name=\"uin\" value=\"$(uin)\"/>"
                + "<postfield name=\"pwd\" value=\"$(pwd)\"/><postfield name=\"next\" value=\"" + esc(next) + "\"/></go></anchor></p>"));
    }

    private void album(StandInServer.Req r) throws IOException {
        long uin = r.sessionUin(dir);
        if (uin == 0) {
            login(r);
            return;
        }
        String key = r.param("g_key").length() > 0 ? r.param("g_key") : r.param("sid");
        String post = "http://" + r.hostWithPort + "/album/upload";
        StringBuilder sb = new StringBuilder();
        sb.append("<p>").append(esc(dir.account(uin).nickname)).append("的相册</p>\n<p>");
        int n = 0;
        synchronized (photos) {
            for (Photo ph : photos) {
                if (ph.owner == uin) {
                    sb.append("<img src=\"/album/photo?id=").append(ph.id).append("\" alt=\"").append(ph.id).append("\"/> ")
                            .append(time(ph.time)).append(" <a href=\"/dl/photo").append(ph.id).append(ext(ph))
                            .append("?kqqwap_act=301&amp;ver=1223&amp;id=").append(ph.id).append("\">下载</a><br/>\n");
                    n++;
                }
            }
        }
        if (n == 0) {
            sb.append("相册里还没有照片。<br/>\n");
        }
        sb.append("<a href=\"/album?KqqWap_Act=304&amp;g_key=").append(StandInServer.encode(key))
                .append("&amp;post_url=").append(StandInServer.encode(post))
                .append("\">上传照片</a><br/>\n<a href=\"/x").append(keyParam(r, "?")).append("\">返回首页</a></p>");
        page(r, xhtml("我的相册", sb.toString()));
    }

    private static String ext(Photo ph) {
        return ph.type.equals("image/png") ? ".png" : ph.type.equals("image/jpeg") ? ".jpg" : ph.type.equals("image/gif") ? ".gif" : ".dat";
    }

    /** The browser's photo upload: raw image bytes; replies "0" when kept, "1 reason" otherwise. */
    private void albumUpload(StandInServer.Req r) throws IOException {
        long uin = r.sessionUin(dir);
        String size = r.param("ImgSize");
        if (uin == 0) {
            StandInServer.text(r, "1 登录已失效");
        } else if (r.body.length == 0 || size.length() > 0 && !size.equals(Integer.toString(r.body.length))) {
            StandInServer.text(r, "1 图片数据不完整");
        } else if (Png.typeOf(r.body).equals("application/octet-stream")) {
            StandInServer.text(r, "1 不支持的图片格式");
        } else {
            Photo ph = addPhoto(uin, r.body);
            StandInServer.log("album photo " + ph.id + " of " + uin + " (" + ph.type + ", style " + r.param("ImgStyle")
                    + ", format " + r.param("ImgFmt") + ")");
            StandInServer.text(r, "0");
        }
    }

    Photo addPhoto(long uin, byte[] data) {
        synchronized (photos) {
            Photo ph = new Photo(photos.size() + 1, uin, data);
            photos.add(ph);
            return ph;
        }
    }

    Photo photo(int id) {
        synchronized (photos) {
            return id >= 1 && id <= photos.size() ? photos.get(id - 1) : null;
        }
    }

    List<Photo> photosOf(long uin) {
        List<Photo> out = new ArrayList<Photo>();
        synchronized (photos) {
            for (Photo ph : photos) {
                if (ph.owner == uin) {
                    out.add(ph);
                }
            }
        }
        return out;
    }

    private void photo(StandInServer.Req r) throws IOException {
        Photo ph = null;
        try {
            ph = photo(Integer.parseInt(r.param("id")));
        } catch (NumberFormatException ignored) {
        }
        if (ph == null) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such photo"));
        } else {
            StandInServer.send(r.ex, 200, ph.type, ph.data);
        }
    }

    /**
     * A download. With kqqwap_act=301 the body is the client's marked format: bytes 1, key, 0, 0,
     * then the file XORed with key; a Range header is served on that body.
     */
    private void download(StandInServer.Req r) throws IOException {
        Photo ph = null;
        try {
            ph = photo(Integer.parseInt(r.param("id")));
        } catch (NumberFormatException ignored) {
        }
        if (ph == null) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such file"));
            return;
        }
        byte[] body = ph.data;
        if (r.rawQuery != null && r.rawQuery.contains("kqqwap_act=301")) {
            byte key = (byte) (1 + Directory.randomInt(255));
            body = new byte[ph.data.length + 4];
            body[0] = 1;
            body[1] = key;
            for (int i = 0; i < ph.data.length; i++) {
                body[i + 4] = (byte) (ph.data[i] ^ key);
            }
        }
        Transfers.sendRange(r, body, "application/octet-stream", false);
    }

    private void face(StandInServer.Req r) throws IOException {
        String n = r.path.substring("/face/".length(), r.path.length() - 4);
        try {
            StandInServer.send(r.ex, 200, "image/png", Png.tile(40, 1000 + Integer.parseInt(n)));
        } catch (NumberFormatException e) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such face"));
        }
    }

    /** Binds or changes the security phone of an account, proved by its password. */
    private void securePhone(StandInServer.Req r) throws IOException {
        String msg = "";
        if ("POST".equals(r.method)) {
            Directory.Account a = account(r.param("uin"));
            String phone = r.param("phone").trim();
            if (a == null || !dir.checkPassword(a.uin, r.param("pwd"))) {
                msg = "号码或密码错误。";
            } else if (!phone.matches("1\\d{10}")) {
                msg = "请输入11位手机号码。";
            } else {
                a.securePhone = phone;
                StandInServer.log("security phone of " + a.uin + " set to " + phone);
                msg = "密保手机绑定成功。";
            }
        }
        page(r, wml("绑定密保手机", "<p>" + (msg.length() > 0 ? esc(msg) + "<br/>\n" : "")
                + "QQ号码:<input name=\"uin\" format=\"*N\"/><br/>密码:<input name=\"pwd\" type=\"password\"/><br/>\n"
                + "手机号码:<input name=\"phone\" format=\"*N\"/><br/>\n"
                + "<anchor>绑定<go href=\"/cn/wap/mobilephone\" method=\"post\"><postfield name=\"uin\" value=\"$(uin)\"/>"
                + "<postfield name=\"pwd\" value=\"$(pwd)\"/><postfield name=\"phone\" value=\"$(phone)\"/></go></anchor><br/>\n"
                + "<anchor>返回<prev/></anchor></p>"));
    }

    /** The mailbox (configuration text 24): the mail mailId of folder foldId, or the inbox; the mails are the data's. */
    private void mailbox(StandInServer.Req r) throws IOException {
        long uin = r.sessionUin(dir);
        String id = r.param("mailId");
        StringBuilder sb = new StringBuilder(uin == 0 ? "登录已失效，请重新登录。<br/>\n"
                : id.length() > 0 ? "" : esc(dir.account(uin).nickname) + "的收件箱:<br/>\n");
        for (String[] f : dir.notices()) {
            if (uin != 0 && f[0].equals("mail") && f[1].equals(String.valueOf(uin))) {
                if (id.length() == 0) {
                    sb.append("<a href=\"/mail?mailId=").append(StandInServer.encode(f[2])).append("&amp;foldId=").append(StandInServer.encode(f[3]))
                            .append(keyParam(r, "&amp;")).append("\">").append(esc(f[5])).append("</a> ").append(esc(f[4])).append("<br/>\n");
                } else if (f[2].equals(id) && f[3].equals(r.param("foldId"))) {
                    sb.append("主题: ").append(esc(f[5])).append("<br/>\n发件人: ").append(esc(f[4])).append("<br/>\n").append(esc(rest(f, 6))).append("<br/>\n");
                }
            }
        }
        if (uin != 0 && sb.length() == 0) {
            sb.append("文件夹 ").append(esc(r.param("foldId"))).append(" 里没有邮件 ").append(esc(id)).append("。<br/>\n");
        }
        page(r, wml("邮箱", "<p>" + sb + "<a href=\"/mail" + keyParam(r, "?") + "\">收件箱</a><br/>\n<a href=\"/" + keyParam(r, "?") + "\">返回首页</a></p>"));
    }

    // ---- post composer (configuration texts 9, 10, 11, 12, 21) ----

    private void post(StandInServer.Req r) throws IOException {
        String p = r.path;
        long uin = 0;
        Directory.Account a = account(r.param("B_UID"));
        if (a != null) {
            uin = a.uin;
        }
        if (p.equals("/post/cats")) {
            StringBuilder sb = new StringBuilder("0\n" + CATEGORIES.length + "\n");
            for (String c : CATEGORIES) {
                sb.append(c).append('\n');
            }
            StandInServer.text(r, sb.toString());
        } else if (p.equals("/post/submit")) {
            StandInServer.text(r, "result=" + submit(r, uin));
        } else if (p.equals("/post/pic")) {
            if (uin == 0) {
                StandInServer.text(r, "0\n登录已失效");
            } else if (Png.typeOf(r.body).equals("application/octet-stream")) {
                StandInServer.text(r, "0\n不支持的图片格式");
            } else {
                Photo ph = addPhoto(uin, r.body);
                StandInServer.text(r, "1\nhttp://portal.example/album/photo?id=" + ph.id + "\n");
            }
        } else if (p.equals("/post/pick")) {
            StringBuilder sb = new StringBuilder("<p>选择图片:<br/>\n");
            List<Photo> list = uin == 0 ? new ArrayList<Photo>() : photosOf(uin);
            for (Photo ph : list) {
                sb.append("<img src=\"/album/photo?id=").append(ph.id).append("\" alt=\"").append(ph.id).append("\"/> ")
                        .append("<a href=\"/album/photo?id=").append(ph.id).append("\">图片").append(ph.id).append("</a><br/>\n");
            }
            if (list.isEmpty()) {
                sb.append("还没有图片。<br/>\n");
            }
            sb.append("<anchor>返回<prev/></anchor></p>");
            page(r, wml("选择图片", sb.toString()));
        } else if (p.equals("/post/topic")) {
            topic(r);
        } else if (p.equals("/post/list")) {
            StringBuilder sb = new StringBuilder("<p>");
            String ka = keyParam(r, "&amp;");
            synchronized (topics) {
                for (int i = topics.size() - 1; i >= 0; i--) {
                    Topic t = topics.get(i);
                    sb.append("[").append(esc(t.category)).append("] <a href=\"/post/topic?bId=").append(t.id).append(ka).append("\">")
                            .append(esc(t.title)).append("</a><br/>\n");
                }
                if (topics.isEmpty()) {
                    sb.append("还没有话题。<br/>\n");
                }
            }
            sb.append("<a href=\"/").append(keyParam(r, "?")).append("\">返回首页</a></p>");
            page(r, wml("论坛话题", sb.toString()));
        } else {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such request"));
        }
    }

    /**
     * A new topic's id, or the client's error codes: -6 the account (B_UID, and the sid when
     * given) is not valid, -1 title or content missing, -1102 posting again within 10 s.
     */
    private int submit(StandInServer.Req r, long uin) {
        String sid = r.param("sid");
        if (uin == 0 || sid.length() > 0 && dir.sessionUin(sid) != uin) {
            return -6;
        }
        String title = r.param("title").trim();
        String content = r.param("content").trim();
        if (title.length() == 0 || content.length() == 0) {
            return -1;
        }
        Long last = lastPost.get(uin);
        long now = System.currentTimeMillis();
        if (last != null && now - last.longValue() < 10000L) {
            return -1102;
        }
        lastPost.put(uin, now);
        synchronized (topics) {
            Topic t = new Topic();
            t.id = topics.size() + 1;
            t.uin = uin;
            t.category = r.param("cat");
            t.title = title;
            t.content = content;
            topics.add(t);
            StandInServer.log("topic " + t.id + " by " + uin + ": " + title);
            if (dir.spaceTips != null) {
                dir.spaceTips.accept(uin, title);
            }
            return t.id;
        }
    }

    private void topic(StandInServer.Req r) throws IOException {
        Topic t = null;
        try {
            int id = Integer.parseInt(r.param("bId"));
            synchronized (topics) {
                t = id >= 1 && id <= topics.size() ? topics.get(id - 1) : null;
            }
        } catch (NumberFormatException ignored) {
        }
        if (t == null) {
            page(r, wml("话题", "<p>话题不存在。<br/><anchor>返回<prev/></anchor></p>"));
            return;
        }
        Directory.Account a = dir.account(t.uin);
        StringBuilder sb = new StringBuilder("<p>[" + esc(t.category) + "] " + esc(t.title) + "<br/>\n");
        sb.append(esc(a == null ? Long.toString(t.uin) : a.nickname)).append(" ").append(time(t.time)).append("<br/>\n");
        for (String line : t.content.split("\n|\\[br/\\]")) {
            line = line.replace("[img]", "").replace("[/img]", "");
            int at = line.indexOf("http://");
            if (at >= 0 && line.contains("/album/photo?id=")) {
                String url = line.substring(at).trim();
                sb.append(esc(line.substring(0, at))).append("<img src=\"").append(esc(url)).append("\" alt=\"图片\"/><br/>\n");
            } else {
                sb.append(esc(line)).append("<br/>\n");
            }
        }
        String k = keyParam(r, "?");
        sb.append("<a href=\"/post/list").append(k).append("\">更多话题</a><br/><a href=\"/").append(k).append("\">返回首页</a></p>");
        page(r, wml(t.title, sb.toString()));
    }

    // ---- images.example ----

    /** images.example/send/imgList.jsp: the pictures the session's account can send to buddyuin. */
    void imageList(StandInServer.Req r) throws IOException {
        if (!r.path.equals("/send/imgList.jsp")) {
            StandInServer.send(r.ex, 404, "text/plain; charset=utf-8", StandInServer.utf8("no such page"));
            return;
        }
        long uin = r.sessionUin(dir);
        Directory.Account to = account(r.param("buddyuin"));
        if (uin == 0) {
            page(r, wml("图片", "<p>登录已失效，请重新登录。<br/><anchor>返回<prev/></anchor></p>"));
            return;
        }
        StringBuilder sb = new StringBuilder("<p>发送图片给" + (to == null ? "好友" : esc(to.nickname)) + ":<br/>\n");
        List<Photo> list = photosOf(uin);
        for (Photo ph : list) {
            sb.append("<img src=\"http://portal.example/album/photo?id=").append(ph.id).append("\" alt=\"").append(ph.id)
                    .append("\"/><br/>\n");
        }
        if (list.isEmpty()) {
            sb.append("相册里还没有照片。<br/>\n");
        }
        sb.append("<a href=\"http://portal.example/album").append(keyParam(r, "?")).append("\">我的相册</a><br/>\n")
                .append("<anchor>返回<prev/></anchor></p>");
        page(r, wml("图片", sb.toString()));
    }
}
