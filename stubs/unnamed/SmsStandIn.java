/*
 * Stand-in for the handset's SMS sending (JSR-120 "sms://" connections), which MicroEmulator
 * lacks: there Connector.open("sms://...") throws ConnectionNotFoundException. GameController asks
 * Connector first and comes here only then, so on a real handset a real SMS is sent. Sending hands
 * the message to the stand-in server instead: an HTTP POST to http://<server>/sms with a
 * form-encoded body of two fields, "phone" (the number, without "sms://") and "text" (UTF-8).
 * <server> is "host:port" from the system property "kqq.server", default "127.0.0.1:8080". Any
 * answer other than HTTP 200 makes send throw, as a failed SMS would.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsStandIn implements MessageConnection {

    private static final String DEFAULT_SERVER = "127.0.0.1:8080";

    /** Destination given to open ("sms://number"), used when a message has no address. */
    private final String address;

    private SmsStandIn(String address) {
        this.address = address;
    }

    /** A stand-in connection for an "sms://number" address. */
    static MessageConnection open(String address) {
        return new SmsStandIn(address);
    }

    public Message newMessage(String type) {
        Text message = new Text();
        message.setAddress(this.address);
        return message;
    }

    public void send(Message msg) throws IOException {
        if (!(msg instanceof Text)) {
            throw new IOException("not a text message");
        }
        Text message = (Text) msg;
        String phone = message.address == null ? "" : message.address;
        if (phone.startsWith("sms://")) {
            phone = phone.substring("sms://".length());
        }
        if (phone.length() == 0) {
            throw new IOException("no address");
        }
        String server = System.getProperty("kqq.server");
        if (server == null || server.length() == 0) {
            server = DEFAULT_SERVER;
        }
        byte[] body = ("phone=" + encode(phone) + "&text=" + encode(message.text == null ? "" : message.text)).getBytes();
        HttpConnection conn = null;
        OutputStream out = null;
        try {
            conn = (HttpConnection) Connector.open("http://" + server + "/sms");
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            out = conn.openOutputStream();
            out.write(body);
            out.flush();
            int status = conn.getResponseCode();
            if (status != HttpConnection.HTTP_OK) {
                throw new IOException("SMS refused: HTTP " + status);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void close() {
    }

    /** Form encoding of the UTF-8 bytes of s: letters, digits and "-_.*" stay, the rest is %XX. */
    private static String encode(String s) throws IOException {
        byte[] bytes = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 0x0f));
            }
        }
        return sb.toString();
    }

    /** The text message of the stand-in: an address and the text. */
    private static final class Text implements TextMessage {
        String address;
        String text;

        public void setAddress(String addr) {
            this.address = addr;
        }

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
