package unnamed;

/**
 * The token's HTTP exchanges. Requests are PacketMessage frames (see RequestPacket) sent through
 * the HTTP queue; sequence goes up after each send. Replies use the same frame: the message code
 * at offset 20 echoes the request's, and the body (the extra data, encrypted with Cipher when the
 * first 16 bytes of the token area hold a key) starts with a short result code (0 = success)
 * followed by fields of that message:
 * <ul>
 * <li>1 server time: int seconds since the epoch;</li>
 * <li>2 activation query: result 1 = not yet confirmed; 0 = string serial number, short length
 * and the token seed;</li>
 * <li>3 security-phone check: string, the number the confirmation SMS goes to;</li>
 * <li>5 bind, 6 activation bind, 7 unbind, 8 password change: nothing.</li>
 * </ul>
 * A failed request carries a string message after the result code. Strings are a short byte
 * length followed by UTF-8 bytes.
 */
public final class BindSession implements DataListener {

    public static final String ACTIVATE_URL = "http://w.portal.example/cn/manage/token/gprs_do_bind_req";
    public static final String BIND_URL = "http://api.safety.example/cn/manage/token/gprs_bind_uin_to_seq_req";
    public static final String PASSWORD_URL = "http://api.safety.example/cn/manage/token/gprs_modify_pwd_req";

    public static final short CODE_TIME = 1;
    public static final short CODE_QUERY = 2;
    public static final short CODE_CHECK = 3;
    public static final short CODE_BIND = 5;
    public static final short CODE_PASSWORD = 8;

    private final GameController owner;
    /** The HTTP request queue. */
    public NetworkChecker queue;
    /** Sequence number of the next request. */
    public int sequence = 0;

    public BindSession(GameController owner, NetworkChecker queue) {
        this.owner = owner;
        this.queue = queue;
    }

    private void post(String url, byte[] data) {
        HttpRequest request = new HttpRequest(url, data, this, true);
        request.method = "POST";
        request.httpVersion = 5;
        this.queue.submit(request);
        this.sequence++;
    }

    private RequestPacket newPacket(long uin, short code) {
        RequestPacket packet = new RequestPacket();
        packet.setHeader(uin, this.sequence, (int) (System.currentTimeMillis() / 1000L), code);
        return packet;
    }

    /** Asks whether this phone is the security phone of uin, for the activation. */
    public final void sendCheck(long uin) {
        this.post(ACTIVATE_URL, this.newPacket(uin, CODE_CHECK).toBytes());
    }

    /** Asks whether this phone is the security phone of uin, for binding or unbinding it. */
    public final void requestBind(long uin) {
        this.post(BIND_URL, this.newPacket(uin, CODE_CHECK).toBytes());
    }

    /**
     * Sends an activation message with the device token (cut or zero padded to 32 bytes) and the
     * update time as body.
     */
    public final void send(long uin, short code, byte[] token, long updateMillis) {
        RequestPacket packet = this.newPacket(uin, code);
        if (token != null) {
            System.arraycopy(token, 0, packet.token, 0, Math.min(token.length, packet.token.length));
        }
        packet.body = new byte[8];
        ByteUtil.putLong(packet.body, 0, updateMillis);
        this.post(ACTIVATE_URL, packet.toBytes());
    }

    /**
     * Asks to change the password of uin, an account bound to this token. The body (update time,
     * serial number, flag byte 6, 16 bytes of the dynamic password, then the new password as a
     * string) is encrypted under a fresh key.
     */
    public final void changePassword(long uin, long serial, long updateMillis, String code, String password) {
        byte[] pwd;
        try {
            pwd = password.getBytes("UTF-8");
        } catch (Exception e) {
            pwd = password.getBytes();
        }
        RequestPacket packet = this.newPacket(uin, CODE_PASSWORD);
        byte[] body = new byte[35 + pwd.length];
        ByteUtil.putLong(body, 0, updateMillis);
        ByteUtil.putLong(body, 8, serial);
        body[16] = (byte) 6;
        if (code != null) {
            ByteUtil.putBytes(body, 17, code.getBytes(), 16);
        }
        body[33] = (byte) (pwd.length >> 8);
        body[34] = (byte) pwd.length;
        System.arraycopy(pwd, 0, body, 35, pwd.length);
        packet.body = body;
        packet.setKey(TokenCrypto.newKey());
        this.post(PASSWORD_URL, packet.toBytes());
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static int readShort(byte[] b, int off) {
        return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
    }

    /** Reads a string at off; returns it and stores the offset after it in pos[0]. */
    private static String readString(byte[] b, int off, int[] pos) {
        if (off + 2 > b.length) {
            pos[0] = b.length;
            return "";
        }
        int len = readShort(b, off) & 0xffff;
        if (off + 2 + len > b.length) {
            len = b.length - off - 2;
        }
        pos[0] = off + 2 + len;
        try {
            return new String(b, off + 2, len, "UTF-8");
        } catch (Exception e) {
            return new String(b, off + 2, len);
        }
    }

    public final void onReply(HttpRequest req, HttpRequest resp) {
        byte[] data = resp == null ? null : resp.getBody();
        // 92 header and nickname bytes, 32 token bytes, 32 trailer bytes and the end byte.
        if (data == null || data.length < 157 || data[0] != 2 || data[data.length - 1] != 3) {
            this.onError(req, resp);
            return;
        }
        long uin = readInt(data, 1) & 0xffffffffL;
        short code = (short) readShort(data, 20);
        byte[] body = new byte[data.length - 157];
        System.arraycopy(data, 124, body, 0, body.length);
        byte[] key = new byte[16];
        System.arraycopy(data, 92, key, 0, 16);
        boolean keyed = false;
        for (int i = 0; i < key.length; i++) {
            keyed |= key[i] != 0;
        }
        if (keyed && body.length > 0) {
            body = new Cipher().decrypt(body, key);
        }
        if (body == null || body.length < 2) {
            this.onError(req, resp);
            return;
        }
        int result = readShort(body, 0);
        int[] pos = new int[1];
        GameController c = this.owner;
        switch (code) {
            case CODE_TIME:
                if (result == 0 && body.length >= 6 && c.listScreen != null) {
                    c.listScreen.onTimeReceived(readInt(body, 2));
                }
                break;
            case CODE_CHECK: {
                String text = readString(body, 2, pos);
                if (c.display.getCurrentScreen() instanceof QqBindScreen) {
                    if (result == 0) {
                        c.messageScreen.askConfirm(text);
                    } else {
                        c.messageScreen.onSmsReply(result, text);
                    }
                } else if (result == 0) {
                    c.inboxScreen.requestSmsConfirm(text);
                } else {
                    c.inboxScreen.onSmsReply(result, text);
                }
                break;
            }
            case CODE_QUERY: {
                if (result == 0) {
                    String serial = readString(body, 2, pos);
                    int p = pos[0];
                    int n = p + 2 <= body.length ? readShort(body, p) & 0xffff : 0;
                    byte[] seed = new byte[Math.max(0, Math.min(n, body.length - p - 2))];
                    System.arraycopy(body, p + 2, seed, 0, seed.length);
                    c.connection.setPending(uin, seed);
                    c.inboxScreen.sendBindRequest(serial);
                } else {
                    c.inboxScreen.onSmsCallback(result, readString(body, 2, pos));
                }
                break;
            }
            case TokenCrypto.CODE_DO_BIND:
                if (result == 0) {
                    c.connection.confirm();
                    c.inboxScreen.onActivationSuccess();
                } else {
                    c.inboxScreen.onActivationFailed(readString(body, 2, pos));
                }
                break;
            case CODE_BIND:
            case TokenCrypto.CODE_UNBIND:
                if (result == 0) {
                    if (code == CODE_BIND) {
                        c.connection.addUin(uin);
                    } else {
                        c.connection.removeUin(uin);
                    }
                    // State 3 of the bind screen is its success page.
                    c.messageScreen.onTimeout();
                } else {
                    c.messageScreen.onBindFailed(readString(body, 2, pos));
                }
                break;
            case CODE_PASSWORD:
                // Mode 3 of the password form is its success page; a refusal keeps its code, and
                // 111 (account not bound) offers binding.
                if (result == 0) {
                    c.inputScreen.setMode(3);
                } else {
                    String text = readString(body, 2, pos);
                    c.inputScreen.showTextWithCode(text.length() == 0 ? "修改密码失败！" : text, result);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A failed request is reported to the screen that is waiting for it; the time calibration
     * shows its failure when its wait runs out.
     */
    public final void onError(HttpRequest req, HttpRequest resp) {
        Widget current = this.owner.display.getCurrentScreen();
        if (current instanceof SmsActivateScreen) {
            this.owner.inboxScreen.onNetworkFailure();
        } else if (current instanceof QqBindScreen) {
            this.owner.messageScreen.onNetworkError();
        } else if (current instanceof PasswordChangeForm) {
            this.owner.inputScreen.showText("联网失败，请稍候重试。");
        }
    }

    public final boolean onCheck(HttpRequest req, HttpRequest resp, int total) {
        return true;
    }
}
