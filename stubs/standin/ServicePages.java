/*
 * Stand-in for the client's servers (not a rebuild of them): the pages the client's engine opens
 * by code (BrowserPage.dispatch).
 */
package standin;

import java.io.IOException;
import java.util.List;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): the pages the client's
 * engine opens by code (BrowserPage.dispatch reads their addresses from the configuration texts
 * 50 + code of accounts.txt), under /svc/ of the portal hosts: an account's settings, personal
 * centre and card, a chat group's space, the files two accounts exchanged, the VIP page, the
 * token's details and help, and the signature page (text 0), whose form changes the account's
 * signature. Each page answers from its request: the session (sid) names the
 * user, B_UID the account or group asked about (the user's own when 0), text the caller's
 * argument.
 */
final class ServicePages {

    private final Directory dir;
    private final Portal portal;
    private final TokenDesk token;

    ServicePages(Directory dir, Portal portal, TokenDesk token) {
        this.dir = dir;
        this.portal = portal;
        this.token = token;
    }

    void handle(StandInServer.Req r) throws IOException {
        long me = r.sessionUin(dir);
        long asked = number(r.param("B_UID")) != 0 ? number(r.param("B_UID")) : me;
        String sid = StandInServer.encode(r.param("sid"));
        Directory.Account a = dir.account(asked);
        String title;
        StringBuilder sb = new StringBuilder();
        if (r.path.equals("/svc/group")) {
            Directory.ChatGroup g = dir.chatGroup(asked);
            title = "群空间";
            if (g == null) {
                sb.append("没有群 ").append(asked).append("。<br/>\n");
            } else {
                sb.append(Portal.esc(g.name)).append("(").append(g.id).append(")的群空间<br/>\n成员 ")
                        .append(g.members.size()).append(" 人:<br/>\n");
                for (Long m : g.members) {
                    sb.append(name(m)).append(m.equals(g.members.get(0)) ? " 群主" : "").append("<br/>\n");
                }
            }
        } else if (a == null) {
            title = "提示";
            sb.append(asked == 0 ? "登录已失效，请重新登录。" : "没有这个号码。").append("<br/>\n");
        } else if (r.path.equals("/svc/settings")) {
            title = "帐号设置";
            TokenDesk.Token t = token.tokenOf(a.uin);
            sb.append("号码: ").append(a.uin).append("<br/>\n昵称: ").append(Portal.esc(a.nickname)).append("<br/>\n")
                    .append("密保手机: ").append(a.securePhone == null ? "未绑定" : a.securePhone.substring(0, 3) + "****"
                            + a.securePhone.substring(7)).append(" <a href=\"/cn/wap/mobilephone\">设置</a><br/>\n")
                    .append("手机令牌: ").append(t == null ? "未绑定" : t.serial)
                    .append(" <a href=\"/svc/token?B_UID=").append(a.uin).append("\">详情</a><br/>\n");
        } else if (r.path.equals("/svc/home")) {
            title = "个人中心";
            int buddies = 0;
            for (List<Long> group : a.buddyGroups.values()) {
                buddies += group.size();
            }
            sb.append(Portal.esc(a.nickname)).append("(").append(a.uin).append(")<br/>\n好友 ").append(buddies)
                    .append(" 人<br/>\n群:");
            for (Directory.ChatGroup g : dir.chatGroups()) {
                if (g.members.contains(a.uin)) {
                    sb.append(" ").append(Portal.esc(g.name));
                }
            }
            sb.append("<br/>\n<a href=\"/album?g_key=").append(sid).append("\">我的相册</a>(")
                    .append(portal.photosOf(a.uin).size()).append(" 张)<br/>\n")
                    .append("<a href=\"/svc/settings?B_UID=").append(a.uin).append("\">帐号设置</a><br/>\n");
        } else if (r.path.equals("/svc/card")) {
            title = "资料";
            Directory.Account self = dir.account(me);
            sb.append(Portal.esc(a.nickname)).append("(").append(a.uin).append(")<br/>\n头像: ").append(a.face)
                    .append("<br/>\n");
            if (self != null && self.uin != a.uin) {
                boolean buddy = false;
                for (List<Long> group : self.buddyGroups.values()) {
                    buddy |= group.contains(a.uin);
                }
                sb.append(buddy ? "是你的好友" : "不是你的好友").append("<br/>\n");
            }
        } else if (r.path.equals("/svc/files")) {
            title = "网页传文件";
            sb.append("与").append(name(asked)).append("互传的文件:<br/>\n");
            int n = 0;
            for (FileStore.StoredFile f : dir.files().offeredTo(me)) {
                if (f.from == asked) {
                    sb.append("收到 ").append(Portal.esc(f.name)).append(" ").append(f.size).append("字节<br/>\n");
                    n++;
                }
            }
            for (FileStore.StoredFile f : dir.files().offeredTo(asked)) {
                if (f.from == me) {
                    sb.append("发出 ").append(Portal.esc(f.name)).append(" ").append(f.size).append("字节<br/>\n");
                    n++;
                }
            }
            sb.append(n == 0 ? "还没有文件。<br/>\n" : "");
        } else if (r.path.equals("/svc/vip")) {
            title = "QQ会员";
            sb.append(Portal.esc(a.nickname)).append("(").append(a.uin).append(")还不是会员。<br/>\n")
                    .append("非会员每天发送的群图片有数量上限，会员不受此限。<br/>\n本站暂不办理会员。<br/>\n");
        } else if (r.path.equals("/svc/sign")) {
            title = "修改签名";
            if ("POST".equals(r.method) && a.uin == me) {
                a.signature = r.param("sign").trim();
                a.signatureTime = System.currentTimeMillis() / 1000;
                StandInServer.log("signature of " + me + ": " + a.signature);
                sb.append("签名已修改。<br/>\n");
            }
            sb.append("当前签名: ").append(a.signature.length() == 0 ? "(无)" : Portal.esc(a.signature)).append("<br/>\n");
            if (a.uin == me) {
                sb.append("新签名:<input name=\"sign\"/><br/>\n<anchor>确定<go href=\"/svc/sign?sid=").append(sid)
                        .append("\" method=\"post\"><postfield name=\"sign\" value=\"$(sign)\"/></go></anchor><br/>\n");
            }
        } else if (r.path.equals("/svc/token")) {
            title = "手机令牌";
            TokenDesk.Token t = token.tokenOf(a.uin);
            sb.append(a.uin).append(t == null ? " 尚未绑定手机令牌。" : " 已绑定令牌 " + t.serial).append("<br/>\n")
                    .append("帮助: 绑定后，登录时输入令牌显示的动态密码，密码每30秒更新一次。解除绑定需先发送确认短信。<br/>\n");
        } else {
            StandInServer.send(r.ex, 404, Portal.WML, StandInServer.utf8(Portal.wml("页面不存在",
                    "<p>找不到页面 " + Portal.esc(r.path) + "</p>")));
            return;
        }
        sb.append("<anchor>返回<prev/></anchor></p>");
        StandInServer.send(r.ex, 200, Portal.WML, StandInServer.utf8(Portal.wml(title, "<p>" + sb)));
    }

    private String name(long uin) {
        Directory.Account a = dir.account(uin);
        return a == null ? Long.toString(uin) : Portal.esc(a.nickname) + "(" + uin + ")";
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
