/*
 * Stand-in for the client's servers (not a rebuild of them): the program itself: the HTTP gateway
 * and its virtual hosts, and the IM socket on port + 1.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the client's servers, not a rebuild of them: one small program on loopback that
 * answers what the client sends, so the client's code runs. This class is its HTTP side, the WAP
 * gateway the client's proxy route goes through (system property kqq.server = 127.0.0.1:port):
 * it serves each virtual host named by the X-Online-Host header (the Host header when that is
 * absent) - the token module, the SMS drop (/sms), the portal pages, the post composer, file
 * transfer, group picture upload, head images, the image list, download confirmations and the
 * pages the client opens by code (ServicePages).
 * <p>
 * Arguments: port (default 8080) and the data file (default stubs/standin/accounts.txt). The IM
 * socket side is a separate class, standin.SocketSide: when it is present its
 * {@code public static void start(Directory, int port)} is called with port + 1.
 */
public final class StandInServer {

    private final TokenDesk token;
    private final Portal portal;
    private final Transfers transfers;
    private final ServicePages pages;

    StandInServer(Directory dir, int port) throws IOException {
        this.token = new TokenDesk(dir);
        this.portal = new Portal(dir);
        this.transfers = new Transfers(dir, port);
        this.pages = new ServicePages(dir, portal, token);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/standin/accounts.txt";
        Directory dir = Directory.load(data);
        startHttp(dir, port);
        log("HTTP stand-in on 127.0.0.1:" + port + " (" + dir.accounts().size() + " accounts from " + data + ")");
        try {
            Class.forName("standin.SocketSide").getMethod("start", Directory.class, int.class)
                    .invoke(null, dir, port + 1);
            log("socket side started on 127.0.0.1:" + (port + 1));
        } catch (ClassNotFoundException e) {
            log("no standin.SocketSide: HTTP side only");
        }
    }

    /** Starts the HTTP side on 127.0.0.1:port over dir. */
    static HttpServer startHttp(Directory dir, int port) throws IOException {
        StandInServer s = new StandInServer(dir, port);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", ex -> s.serve(ex));
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        return http;
    }

    static synchronized void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            log(r.method + " " + r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery)
                    + (r.body.length > 0 ? " [" + r.body.length + " bytes]" : ""));
            route(r);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", utf8("server error: " + t));
            } catch (Throwable ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        String h = r.host;
        if (r.path.startsWith("/cn/manage/token/")) {
            token.handle(r);
        } else if (r.path.equals("/sms")) {
            token.sms(r);
        } else if (r.query.containsKey("ver") && (r.query.containsKey("ukey") || r.query.containsKey("rkey"))
                && !h.equals("activation.example")) {
            transfers.fileLeg(r);
        } else if (r.path.equals("/GetFile")) {
            transfers.headImage(r);
        } else if (h.startsWith("upload") && h.endsWith(".example")
                || "POST".equals(r.method) && r.path.equals("/") && r.body.length >= 22 && r.body[0] == 2) {
            transfers.groupUpload(r);
        } else if (h.equals("transfer.example")) {
            transfers.oneway(r);
        } else if (h.equals("activation.example")) {
            transfers.activation(r);
        } else if (h.equals("images.example")) {
            portal.imageList(r);
        } else if (r.path.startsWith("/svc/")) {
            pages.handle(r);
        } else if (h.endsWith("portal.example") || h.equals("forward.example") || h.equals("fwd.example")
                || h.equals("api.safety.example") || h.equals("service.example") || isLoopback(h)) {
            portal.handle(r);
        } else {
            send(r.ex, 404, "text/plain; charset=utf-8", utf8("no such host: " + h));
        }
    }

    private boolean isLoopback(String h) {
        return h.equals("127.0.0.1") || h.equals("localhost");
    }

    // ---- request and reply helpers ----

    /** One request: method, virtual host (no port, lower case), path, query, body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String host;
        final String hostWithPort;
        final String path;
        final String rawQuery;
        final Map<String, String> query;
        final byte[] body;
        private Map<String, String> form;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            String h = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (h == null || h.length() == 0) {
                h = ex.getRequestHeaders().getFirst("Host");
            }
            this.hostWithPort = h == null ? "" : h.trim().toLowerCase();
            int colon = hostWithPort.indexOf(':');
            this.host = colon < 0 ? hostWithPort : hostWithPort.substring(0, colon);
            String p = ex.getRequestURI().getRawPath();
            this.path = p == null || p.length() == 0 ? "/" : p;
            this.rawQuery = ex.getRequestURI().getRawQuery();
            this.query = parseForm(rawQuery);
            this.body = readAll(ex.getRequestBody());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The form fields of a url-encoded POST body. */
        Map<String, String> form() {
            if (form == null) {
                String ct = header("Content-Type");
                form = ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")
                        ? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
            }
            return form;
        }

        /** A field of the POST form, else of the query, else "". */
        String param(String name) {
            String v = form().get(name);
            if (v == null) {
                v = query.get(name);
            }
            return v == null ? "" : v;
        }

        /** The g_key or sid parameter's account, 0 when it names no open session. */
        long sessionUin(Directory dir) {
            String key = param("g_key");
            if (key.length() == 0) {
                key = param("sid");
            }
            return dir.sessionUin(key);
        }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null) {
            return m;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Sends a complete reply with an exact Content-Length. Extra headers come as name, value pairs. */
    static void send(HttpExchange ex, int status, String type, byte[] body, String... headers) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        for (int i = 0; i + 1 < headers.length; i += 2) {
            ex.getResponseHeaders().set(headers[i], headers[i + 1]);
        }
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void text(Req r, String s) throws IOException {
        send(r.ex, 200, "text/plain; charset=utf-8", utf8(s));
    }
}
