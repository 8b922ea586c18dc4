/*
 * Holds one persisted record of settings, flags, strings, an optional thumbnail and a list of
 * entry ids, and moves it into and out of a byte stream through write and read. The constructor
 * taking a manager calls reset, while the no-argument constructor leaves Java defaults. Strings
 * use three encodings: the player name is a one-byte length followed by BuddyListManager bytes,
 * title, comment and note go through StreamUtil, and summary uses writeUTF. toTwoDigits is a
 * separate helper that pads a number with leading zeros.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * write and read must list fields in exactly the same order and widths. A new field has to
 * go into both at the same position.
 */
public class SaveRecord implements Persistable {
    long recordId;
    long createdTime;
    String playerName;
    boolean muted;
    short level;
    boolean vibrateOn;
    boolean soundOn;
    String title;
    short lastSlot;
    short rank;
    byte difficulty;
    String comment;
    String note;
    long startTime;
    byte[] thumbnail;
    /**
     * Written and read only together with a non-empty thumbnail; read sets it to 0 when no
     * thumbnail is stored.
     */
    long thumbnailTime;
    String summary;
    long endTime;
    boolean completed;
    boolean locked;
    boolean bonusUnlocked;
    boolean tutorialSeen;
    boolean hintShown;
    boolean paused;
    boolean replayed;
    boolean favorite;
    boolean shared;
    boolean hidden;
    boolean cleared;
    boolean rated;
    boolean archived;
    boolean synced;
    boolean deleted;
    boolean pinned;
    /** Engine mode value kept when power saving was switched on (see setSavedMode). */
    int savedMode;
    /** Group files sent on the day of groupFileTime (the daily limit of non-VIP users). */
    int groupFileCount;
    long groupFileTime;

    /**
     * How many ids write takes from entryIds, so entryIds must hold at least this many. read
     * leaves entryIds null when the stored count is 0 or less.
     */
    int entryCount;
    long[] entryIds;
    long playTime;
    long lastPlayed;
    int attempts;

    SaveRecord(BuddyListManager manager) {
        reset();
    }

    /**
     * Sound and vibration default to on and lastSlot to -1. Fields not assigned here keep their
     * current values, such as completed through pinned (except replayed and favorite), savedMode,
     * the group-file values and the entry list.
     */
    public final void reset() {
        recordId = 0;
        createdTime = 0;
        playerName = "";
        muted = false;
        level = 0;
        vibrateOn = true;
        soundOn = true;
        title = "";
        lastSlot = -1;
        rank = 0;
        difficulty = 0;
        comment = "";
        note = "";
        startTime = 0;
        thumbnail = null;
        thumbnailTime = 0;
        summary = "";
        endTime = 0;
        playTime = 0;
        replayed = false;
        favorite = false;
        lastPlayed = 0;
        attempts = 0;
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeLong(recordId);
        out.writeLong(createdTime);
        byte[] nameBytes;
        // The name is written as a one-byte length followed by the encoded bytes. A null or empty
        // encoding writes just a 0 byte, which read turns back into an empty name.
        if ((nameBytes = BuddyListManager.encodeStatic(playerName)) != null && nameBytes.length > 0) {
            out.writeByte((byte) nameBytes.length);
            out.write(nameBytes);
        } else {
            out.writeByte(0);
        }

        out.writeBoolean(muted);
        out.writeShort(level);
        out.writeBoolean(vibrateOn);
        out.writeBoolean(soundOn);
        StreamUtil.writeString(title, out);
        out.writeShort(lastSlot);
        out.writeShort(rank);
        out.writeByte(difficulty);
        StreamUtil.writeString(comment, out);
        StreamUtil.writeString(note, out);
        out.writeLong(startTime);

        // A null or empty thumbnail writes only a 0 length and no time. read relies on that to
        // skip thumbnailTime.
        if (thumbnail != null && thumbnail.length > 0) {
            out.writeInt(thumbnail.length);
            out.write(thumbnail);
            out.writeLong(thumbnailTime);
        } else {
            out.writeInt(0);
        }

        // writeUTF stores a two-byte length plus modified UTF-8, so summary must not be null here.
        out.writeUTF(summary);
        out.writeLong(endTime);
        out.writeBoolean(completed);
        out.writeBoolean(locked);
        out.writeBoolean(bonusUnlocked);
        out.writeBoolean(tutorialSeen);
        out.writeBoolean(hintShown);
        out.writeLong(playTime);
        out.writeBoolean(this.paused);
        out.writeBoolean(replayed);
        out.writeBoolean(favorite);
        out.writeBoolean(shared);
        out.writeBoolean(hidden);
        out.writeBoolean(cleared);
        out.writeBoolean(rated);
        out.writeBoolean(archived);
        out.writeBoolean(synced);
        out.writeBoolean(deleted);
        out.writeBoolean(pinned);
        out.writeInt(savedMode);
        out.writeInt(groupFileCount);
        out.writeLong(groupFileTime);
        // The count comes before the ids so read can size its array before reading them.
        out.writeInt(entryCount);

        for (int i = 0; i < entryCount; i++) {
            out.writeLong(entryIds[i]);
        }

        out.writeLong(lastPlayed);
        out.writeInt(attempts);
    }

    public final void read(DataInputStream in) throws IOException {
        recordId = in.readLong();
        createdTime = in.readLong();

        // Read player name
        byte nameLen;
        // A length byte of 0 or less gives an empty name, and no name bytes are read.
        if ((nameLen = in.readByte()) > 0) {
            byte[] nameBytes = new byte[nameLen];
            in.read(nameBytes);
            playerName = BuddyListManager.decodeStatic(nameBytes);
        } else {
            playerName = "";
        }

        muted = in.readBoolean();
        level = in.readShort();
        vibrateOn = in.readBoolean();
        soundOn = in.readBoolean();
        title = StreamUtil.readString(in);
        lastSlot = in.readShort();
        rank = in.readShort();
        difficulty = in.readByte();
        comment = StreamUtil.readString(in);
        note = StreamUtil.readString(in);
        startTime = in.readLong();

        int thumbnailSize;
        // A size of 0 or less means no thumbnail bytes and no thumbnailTime follow.
        if ((thumbnailSize = in.readInt()) > 0) {
            thumbnail = new byte[thumbnailSize];
            in.read(thumbnail);
            thumbnailTime = in.readLong();
        } else {
            thumbnail = null;
            thumbnailTime = 0;
        }

        summary = in.readUTF();
        endTime = in.readLong();
        completed = in.readBoolean();
        locked = in.readBoolean();
        bonusUnlocked = in.readBoolean();
        tutorialSeen = in.readBoolean();
        hintShown = in.readBoolean();
        playTime = in.readLong();
        this.paused = in.readBoolean();
        replayed = in.readBoolean();
        favorite = in.readBoolean();
        shared = in.readBoolean();
        hidden = in.readBoolean();
        cleared = in.readBoolean();
        rated = in.readBoolean();
        archived = in.readBoolean();
        synced = in.readBoolean();
        deleted = in.readBoolean();
        pinned = in.readBoolean();
        savedMode = in.readInt();
        groupFileCount = in.readInt();
        groupFileTime = in.readLong();

        entryCount = in.readInt();
        if (entryCount > 0) {
            entryIds = new long[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryIds[i] = in.readLong();
            }
        } else {
            entryIds = null;
        }

        lastPlayed = in.readLong();
        attempts = in.readInt();
    }

    public SaveRecord() {}

    /**
     * Converts value to decimal and inserts '0' at the front until the text has two characters. So
     * 7 gives "07", 12 stays "12", and 123 or -5 are returned unchanged because they already have
     * two or more characters.
     */
    public static String toTwoDigits(int value, int unusedLength) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(value);

        // Pad with zeros to two digits
        int paddingNeeded = 2 - buffer.length();
        for (int i = 0; i < paddingNeeded; i++) {
            // insert(0, 0) inserts the int 0 as the character '0'.
            buffer.insert(0, 0);
        }

        return buffer.toString();
    }
}
