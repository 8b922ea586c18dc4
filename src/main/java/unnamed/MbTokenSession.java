package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * The token's own record: seed (rawData), serial number, device token, time offset, update time
 * and the accounts bound to it (uinList, Long values). It is kept in the keyed store under
 * RmsKeys.tokenRecordKey through RmsStorage. A pending activation (serial and seed from the server)
 * is held apart until reset takes it over; clear drops it. It is also the session of the password
 * form: the account it works on, whether that account is bound here, and the change request.
 */
public final class MbTokenSession implements Persistable {

    /** Slot of the token record. */
    public static final int RECORD_ID = RmsKeys.tokenRecordKey;

    private final GameController owner;

    /** The token seed, or null before activation. */
    public byte[] rawData = null;
    /** Accounts bound to the token, as Long. */
    public Vector uinList = new Vector();
    /** True once the server confirmed the activation bind. */
    public boolean activated = false;
    /** Milliseconds the token clock differs from the phone clock. */
    public long timeOffset = 0L;
    /** Time of the last activation or calibration, in milliseconds. */
    public long updateMillis = 0L;
    /** The account of the password form: number, signature and avatar. */
    public ImageEntry account = null;

    private String serial = "";
    private String token = null;
    private String pendingSerial = null;
    private byte[] pendingSeed = null;
    private long pendingUin = 0L;

    public MbTokenSession(GameController owner) {
        this.owner = owner;
    }

    /** Reads the record from the store; a missing record leaves the empty token. */
    public final void load() {
        RmsStorage.load(this, RECORD_ID);
    }

    /** Writes the record to the store. */
    public final void release() {
        RmsStorage.save(this, RECORD_ID);
    }

    /**
     * The device token sent with the activation query; made once from random digits and kept in
     * the record.
     */
    public final String getToken() {
        if (this.token == null || this.token.length() == 0) {
            Random r = new Random(System.currentTimeMillis() ^ this.hashCode());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < 32; i++) {
                sb.append((char) ('0' + ((r.nextInt() >>> 1) % 10)));
            }
            this.token = sb.toString();
            this.release();
        }
        return this.token;
    }

    /** Sets the serial number of the pending activation. */
    public final void setNumber(String serial) {
        this.pendingSerial = serial;
    }

    public final String getNumber() {
        return this.serial;
    }

    /** The serial number in groups of four digits, as shown to the user. */
    public final String getAccountName() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.serial.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(this.serial.charAt(i));
        }
        return sb.toString();
    }

    /** The serial number as a number, 0 when it is not numeric. */
    public final long getSessionId() {
        try {
            return Long.parseLong(this.serial);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Holds the seed and account of an activation until reset takes it over. */
    final void setPending(long uin, byte[] seed) {
        this.pendingUin = uin;
        this.pendingSeed = seed;
    }

    /**
     * Takes over the pending activation: its serial and seed become the token's, which starts
     * unconfirmed with no bound account.
     */
    public final void reset() {
        if (this.pendingSeed != null) {
            this.rawData = this.pendingSeed;
            this.serial = this.pendingSerial == null ? "" : this.pendingSerial;
            this.activated = false;
            this.uinList.removeAllElements();
            this.timeOffset = 0L;
            this.updateMillis = System.currentTimeMillis();
        }
    }

    /** Confirms the pending activation: its account becomes the first bound one. */
    final void confirm() {
        this.activated = true;
        if (this.pendingUin != 0L) {
            this.addUin(this.pendingUin);
        }
        this.release();
    }

    /** Drops the pending activation data. */
    public final void clear() {
        this.pendingSerial = null;
        this.pendingSeed = null;
        this.pendingUin = 0L;
    }

    /** Stores the new clock offset after a calibration. */
    public final void setTimeOffset(long offset) {
        this.timeOffset = offset;
        this.updateMillis = System.currentTimeMillis();
        this.release();
    }

    public final void addUin(long uin) {
        Long value = new Long(uin);
        if (!this.uinList.contains(value)) {
            this.uinList.addElement(value);
        }
        this.release();
    }

    public final void removeUin(long uin) {
        this.uinList.removeElement(new Long(uin));
        this.release();
    }

    /**
     * Loads the bound accounts from the store and hands them to the bound-accounts page once the
     * current key event is over (the page shows its querying state first).
     */
    public final void getUinList() {
        this.load();
        MainCanvas2.getDisplay().callSerially(new Runnable() {
            public void run() {
                if (MbTokenSession.this.owner != null && MbTokenSession.this.owner.searchScreen != null) {
                    MbTokenSession.this.owner.searchScreen.onUinListLoaded();
                }
            }
        });
    }

    /** True when the token is activated and uin is one of its bound accounts. */
    public final boolean isBound(long uin) {
        return this.activated && this.rawData != null && this.uinList.contains(new Long(uin));
    }

    /** The form's account when it is bound to this token, otherwise null. */
    public final ImageEntry getValidAccount() {
        this.load();
        if (this.account != null && this.isBound(this.account.uid)) {
            return this.account;
        }
        return null;
    }

    /**
     * Checks the form's account against the token once the current key event is over: a bound
     * account opens the password input, otherwise the form shows why (code 111 when the account
     * is not bound, which offers binding it).
     */
    public final void login() {
        MainCanvas2.getDisplay().callSerially(new Runnable() {
            public void run() {
                MbTokenSession.this.checkAccount();
            }
        });
    }

    private void checkAccount() {
        PasswordChangeForm form = this.owner.inputScreen;
        this.load();
        if (this.account == null || this.account.uid == 0L) {
            form.showText("QQ号码为空！");
        } else if (!this.activated || this.rawData == null) {
            form.showText("您的手机令牌尚未激活，请先激活手机令牌。");
        } else if (!this.isBound(this.account.uid)) {
            form.showTextWithCode("QQ：" + this.account.uid + "没有绑定本手机令牌，请先绑定。", 111);
        } else {
            // The form waits in its querying state; going back from there opens the input.
            form.onBack();
        }
    }

    /**
     * Sends the password change of the form's account, proved by the current dynamic password.
     * The reply comes to the form through BindSession.
     */
    public final void changePassword(String password) {
        if (this.account == null || this.rawData == null) {
            return;
        }
        TokenScreen token = this.owner.menuScreen;
        token.secretKey = this.rawData;
        token.setTimeOffset(this.timeOffset);
        token.refresh();
        this.owner.introScreen.changePassword(this.account.uid, this.getSessionId(), this.updateMillis,
                token.getTokenCode(), password);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeBoolean(this.activated);
        StreamUtil.writeString(this.serial, out);
        StreamUtil.writeString(this.token == null ? "" : this.token, out);
        byte[] seed = this.rawData == null ? new byte[0] : this.rawData;
        out.writeShort(seed.length);
        out.write(seed);
        out.writeLong(this.timeOffset);
        out.writeLong(this.updateMillis);
        out.writeShort(this.uinList.size());
        for (int i = 0; i < this.uinList.size(); i++) {
            out.writeLong(((Long) this.uinList.elementAt(i)).longValue());
        }
    }

    public final void read(DataInputStream in) throws IOException {
        this.activated = in.readBoolean();
        this.serial = StreamUtil.readString(in);
        this.token = StreamUtil.readString(in);
        int n = in.readShort();
        if (n > 0) {
            this.rawData = new byte[n];
            in.readFully(this.rawData);
        } else {
            this.rawData = null;
        }
        this.timeOffset = in.readLong();
        this.updateMillis = in.readLong();
        int count = in.readShort();
        this.uinList.removeAllElements();
        for (int i = 0; i < count; i++) {
            this.uinList.addElement(new Long(in.readLong()));
        }
    }
}
