package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text of an SmsComposer as an SMS from the handset ("sms://" connection) on its own
 * thread and reports the outcome to the composer: notice 1 (sent) or notice 0 (failed, retry).
 * Where the device has no "sms:" connections (the emulator), SmsStandIn sends it.
 */
final class SmsSender {
    private final SmsComposer composer;
    private boolean busy;

    SmsSender(SmsComposer composer) {
        this.composer = composer;
    }

    /**
     * Sends text to phone; port is the SMS application port, -1 for the default inbox. A send
     * started while another is still running is dropped.
     */
    public final void send(final String phone, final String text, final int port) {
        synchronized (this) {
            if (this.busy) {
                return;
            }
            this.busy = true;
        }
        new Thread(new Runnable() {
            public void run() {
                boolean sent = deliver(phone, text, port);
                synchronized (SmsSender.this) {
                    SmsSender.this.busy = false;
                }
                if (SmsSender.this.composer != null) {
                    SmsSender.this.composer.showNotice(sent ? (byte) 1 : (byte) 0, "");
                }
            }
        }).start();
    }

    private static boolean deliver(String phone, String text, int port) {
        if (phone == null || phone.length() == 0) {
            return false;
        }
        String address = port >= 0 ? "sms://" + phone + ":" + port : "sms://" + phone;
        MessageConnection conn = null;
        try {
            try {
                conn = (MessageConnection) Connector.open(address);
            } catch (ConnectionNotFoundException e) {
                conn = SmsStandIn.open(address);
            }
            TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(address);
            message.setPayloadText(text == null ? "" : text);
            conn.send(message);
            return true;
        } catch (Throwable e) {
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
