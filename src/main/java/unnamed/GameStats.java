/*
 * Keeps one install's play statistics in a record-store entry and turns them into a pipe-delimited
 * text report. The constructor reads the stats record: when none exists it makes a random
 * 16-character id and calls reset, which saves at once; otherwise it calls load and loadKeyBytes
 * and sets restored, so hasPending reports a previous run. The record* and countPageView methods
 * change the counters in memory, and save writes every field in a fixed order that load must read
 * back in exactly the same order. buildReport reads the same fields, and clearPending then starts
 * a fresh record. primary and secondary copy the session id and key bytes, and start refreshes
 * them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

public final class GameStats {
    /**
     * Record-store ids of the stats record and of the separately stored key bytes.
     */
    private static int stateRecordId = RmsKeys.statsRecordId;
    private static int keyRecordId = RmsKeys.keyRecordId;
    // placeholder key bytes
    public static final byte[] seedBytesC = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // placeholder key bytes
    public static final byte[] seedBytesB = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // placeholder key bytes
    public static final byte[] seedBytesA = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Static, so all instances share it; loadKeyBytes sets it and getKeyBytes reads it.
     */
    private static byte[] keyBytes;
    /**
     * Seconds since the epoch at the last reset; it is the first field of both the record and the
     * report.
     */
    private long timestamp;
    public byte[] extraData;
    public long sessionStart;
    public int eventCount;
    public int score;
    public int bestScore;
    public int winCount;
    public int playCount;
    public int gameCount;
    public int streak;
    public int maxStreak;
    public int penalty;
    public int bonus;
    /**
     * Maps a Long action id to int[2]: recordStart increments slot 0 and recordEnd increments slot
     * 1.
     */
    private Hashtable actionCounters = new Hashtable();
    /**
     * Maps a Long id to a one-element int[] count; save, load and buildLevelStats use it.
     */
    private Hashtable levelCounters = new Hashtable();
    /**
     * Maps a Long mode id to a one-element int[] count that recordMode increments.
     */
    private Hashtable modeCounters = new Hashtable();
    /**
     * Leading value of the level section of the report; countPageView increments it.
     */
    private int countA = 0;
    public int rankValue = 0;
    /**
     * The trial fields are saved, loaded and cleared by reset but never appear in the report.
     */
    private int trialCount = 0;
    private int trialLevel = 0;
    public String sessionId;
    /**
     * True only after the constructor found a stored record; clearPending sets it back to false.
     */
    private boolean restored = false;
    private AppConfig backend;

    static {
        // placeholder key bytes
        byte[] keyA = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] keyB = {0, 0, 0, 0, 0, 0, 0, 0};
    }

    public GameStats(AppConfig backend) {
        // Only tells whether the stored record is absent; load reads the record again itself.
        byte[] stored = StreamUtil.readRecord(stateRecordId);
        this.backend = backend;
        if (stored == null) {
            // The id is seeded from the clock. reset keeps it because it is 16 characters long.
            this.sessionId = randomId(new Random(System.currentTimeMillis()));
            this.reset();
        } else {
            // If parsing fails, load falls back to reset, which clears the counters and saves a
            // fresh record.
            this.load();
            this.loadKeyBytes();
            this.restored = true;
        }

        // randomId only yields uppercase letters and digits, so this check mainly catches a
        // restored id. A stored id such as "ab12" is replaced because 'a' is outside both ranges.
        char[] chars = this.sessionId.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // regenerate the id if it holds anything other than A-Z or 0-9
            if ((chars[i] < 'A' || chars[i] > 'Z') && (chars[i] < '0' || chars[i] > '9')) {
                this.sessionId = randomId(new Random(System.currentTimeMillis()));
                StreamUtil.writeRecord(stateRecordId, new byte[0]);
                break;
            }
        }
        // Set here so both values are available even if start is never called.
        this.primary = this.sessionId;
        this.secondary = getKeyBytes();
    }

    /** Session id of the stats, handed to the poll task. */
    public String primary;
    /** Key bytes of the stats record, handed to the poll task. */
    public byte[] secondary;
    /** Account the stats belong to. */
    public long uin;
    private long delay;

    /**
     * How long the configured splash stays up (ms); start counts the session from its end.
     */
    public final void setDelay(long delay) {
        // Negative delays clamp to zero; for example -500 becomes 0.
        this.delay = delay > 0L ? delay : 0L;
    }

    public final synchronized void start() {
        // The session counts from the end of the splash. With now = 10000 and delay = 3000,
        // sessionStart is 13000.
        this.sessionStart = System.currentTimeMillis() + this.delay;
        this.primary = this.sessionId;
        this.secondary = getKeyBytes();
    }

    /**
     * A report from the previous run is pending when the record was restored from the store.
     */
    public final boolean hasPending() {
        return this.restored;
    }

    /**
     * Starts a fresh record once the pending report is handed over.
     */
    public final void clearPending() {
        this.restored = false;
        // reset saves at once, so the pending stats in the store are overwritten here.
        reset();
    }

    public final void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    /**
     * Reads fields in exactly the order save writes them. A missing record leaves every field
     * untouched, and a short or malformed record throws IOException, which triggers reset.
     */
    private synchronized void load() {
        byte[] stored;
        if ((stored = StreamUtil.readRecord(GameStats.stateRecordId)) == null) {
            return;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(stored);
        DataInputStream input = new DataInputStream(byteStream);

        try {
            this.timestamp = input.readLong();
            this.sessionId = input.readUTF();
            this.sessionStart = input.readLong();
            this.eventCount = input.readInt();
            this.score = input.readInt();
            this.winCount = input.readInt();
            this.playCount = input.readInt();
            this.bestScore = input.readInt();
            this.gameCount = input.readInt();
            this.streak = input.readInt();
            this.maxStreak = input.readInt();
            this.penalty = input.readInt();
            this.bonus = input.readInt();
            // Each map section has a count prefix. An action entry is a long id followed by two
            // ints, matching save.
            int count = input.readInt();
            // The table is cleared first so that loading again replaces the entries instead of
            // merging with stale ones.
            this.actionCounters.clear();

            for(int i = 0; i < count; ++i) {
                Long id = new Long(input.readLong());
                int[] counters = new int[]{input.readInt(), input.readInt()};
                this.actionCounters.put(id, counters);
            }

            this.countA = input.readInt();
            count = input.readInt();
            this.levelCounters.clear();

            for(int i = 0; i < count; ++i) {
                Long id = new Long(input.readLong());
                int[] counters = new int[]{input.readInt()};
                this.levelCounters.put(id, counters);
            }

            this.rankValue = input.readInt();
            count = input.readInt();
            this.modeCounters.clear();

            int extraLength;
            // extraLength serves first as the loop index and is then reassigned as the byte length
            // of extraData.
            for(extraLength = 0; extraLength < count; ++extraLength) {
                Long id = new Long(input.readLong());
                int[] counters = new int[]{input.readInt()};
                this.modeCounters.put(id, counters);
            }

            this.trialCount = input.readInt();
            this.trialLevel = input.readInt();
            // A length of zero or less leaves extraData as it was.
            if ((extraLength = input.readInt()) > 0) {
                byte[] data = new byte[extraLength];
                input.readFully(data);
                this.extraData = data;
            }
        } catch (IOException e) {
            // reset also saves, so the unreadable record is replaced by a zeroed one that keeps
            // the id if it is 16 characters.
            this.reset();
        } finally {
            try {
                byteStream.close();
            } catch (IOException e) {
            }

        }

    }

    /**
     * Hashtable enumeration order is not fixed, so map entries can be written in any order; load
     * does not depend on that order.
     */
    public final synchronized void save() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);

        try {
            output.writeLong(this.timestamp);
            output.writeUTF(this.sessionId);
            output.writeLong(this.sessionStart);
            output.writeInt(this.eventCount);
            output.writeInt(this.score);
            output.writeInt(this.winCount);
            output.writeInt(this.playCount);
            output.writeInt(this.bestScore);
            output.writeInt(this.gameCount);
            output.writeInt(this.streak);
            output.writeInt(this.maxStreak);
            output.writeInt(this.penalty);
            output.writeInt(this.bonus);
            output.writeInt(this.actionCounters.size());

            Long actionId;
            int[] actionValues;
            // The for-update writes slot 1 after the body has written the id and slot 0, so each
            // entry is stored as id, start count, end count.
            for(Enumeration actionKeys = this.actionCounters.keys(); actionKeys.hasMoreElements(); output.writeInt(actionValues[1])) {
                actionId = (Long)actionKeys.nextElement();
                actionValues = (int[])this.actionCounters.get(actionId);
                output.writeLong(actionId.longValue());
                output.writeInt(actionValues[0]);
            }

            output.writeInt(this.countA);
            output.writeInt(this.levelCounters.size());

            int[] levelValues;
            // Same pattern: the update writes the count after the body writes the id.
            for(Enumeration levelKeys = this.levelCounters.keys(); levelKeys.hasMoreElements(); output.writeInt(levelValues[0])) {
                Long levelId = (Long)levelKeys.nextElement();
                levelValues = (int[])this.levelCounters.get(levelId);
                output.writeLong(levelId.longValue());
            }

            output.writeInt(this.rankValue);
            output.writeInt(this.modeCounters.size());

            int[] modeValues;
            for(Enumeration modeKeys = this.modeCounters.keys(); modeKeys.hasMoreElements(); output.writeInt(modeValues[0])) {
                Long modeId = (Long)modeKeys.nextElement();
                modeValues = (int[])this.modeCounters.get(modeId);
                output.writeLong(modeId.longValue());
            }

            output.writeInt(this.trialCount);
            output.writeInt(this.trialLevel);
            // A null extraData is written as length 0 with no bytes following.
            int extraLength = 0;
            if (this.extraData != null) {
                extraLength = this.extraData.length;
            }

            output.writeInt(extraLength);
            if (extraLength > 0) {
                output.write(this.extraData);
            }

            output.flush();
            byte[] bytes = byteStream.toByteArray();
            StreamUtil.writeRecord(GameStats.stateRecordId, bytes);
        } catch (IOException e) {
            // An IOException raised before writeRecord leaves the stored record as it was.
            return;
        } finally {
            try {
                byteStream.close();
            } catch (IOException e) {
            }

        }

    }

    /**
     * Zeroes every counter and saves at once; extraData and restored are left unchanged.
     */
    public final synchronized void reset() {
        this.timestamp = System.currentTimeMillis() / 1000L;
        // A 16-character id survives a reset, so the session id stays the same across
        // clearPending.
        if (this.sessionId == null || this.sessionId.length() != 16) {
            this.sessionId = randomId(new Random(System.currentTimeMillis()));
        }

        this.sessionStart = 0L;
        this.eventCount = 0;
        this.score = 0;
        this.winCount = 0;
        this.playCount = 0;
        this.bestScore = 0;
        this.gameCount = 0;
        this.streak = 0;
        this.maxStreak = 0;
        this.penalty = 0;
        this.bonus = 0;
        this.actionCounters.clear();
        this.countA = 0;
        this.levelCounters.clear();
        this.rankValue = 0;
        this.modeCounters.clear();
        this.trialCount = 0;
        this.trialLevel = 0;
        this.save();
    }

    /**
     * A null array or one shorter than 2 bytes yields a new empty array; otherwise the shared
     * static array itself is returned.
     */
    public static synchronized byte[] getKeyBytes() {
        return keyBytes != null && keyBytes.length >= 2 ? keyBytes : new byte[0];
    }

    /**
     * Output has the form
     * 101|timestamp|sessionId|sessionStart|eventCount&score&playCount&bestScore&streak&maxStreak|actions|levels|modes.
     * winCount, gameCount, penalty and bonus are not included.
     */
    public final synchronized String buildReport() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(101).append('|').append(timestamp).append('|').append(sessionId).append('|').append(sessionStart).append('|').append(eventCount).append('&').append(score).append('&').append(playCount).append('&').append(bestScore).append('&').append(streak).append('&').append(maxStreak).append('|').append(buildActionStats()).append('|').append(buildLevelStats()).append('|').append(buildModeStats());
        return buffer.toString();
    }

    /**
     * Each entry becomes high&low&start&end, where high is bits 32–47 of the id and low is its
     * unsigned low 32 bits. For id 12884901895 (3 << 32 | 7), that is 3&7&start&end. Any count
     * outside 0..1000 empties the whole section.
     */
    private String buildActionStats() {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.actionCounters.keys();

        while(keys.hasMoreElements()) {
            Long id = (Long)keys.nextElement();
            int[] counters = (int[])this.actionCounters.get(id);
            if (counters[0] >= 0 && counters[0] <= 1000 && counters[1] >= 0 && counters[1] <= 1000) {
                buffer.append((id.longValue() >> 32) & 65535L).append('&').append(id.longValue() & 4294967295L).append('&').append(counters[0]).append('&').append(counters[1]).append('&');
            } else {
                return "";
            }
        }

        // Removes the trailing '&'; an empty table yields "".
        if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1);
        }

        return buffer.toString();
    }

    /**
     * Builds countA&, then each id from AppConfig list 5 that has no entry with a count of 0, then
     * every stored id&count. A countA or any count outside 0..1000 collapses the section to "0".
     */
    private String buildLevelStats() {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.levelCounters.keys();
        if (this.countA > 1000 || this.countA < 0) {
            buffer = new StringBuffer();
            buffer.append(0);
            return buffer.toString();
        }

        buffer.append(this.countA).append('&');

        int i;
        // Configured ids missing from the table are reported with zero so every listed item
        // appears.
        for(i = 0; i < AppConfig.getCount(5); ++i) {
            long itemId;
            if (!this.levelCounters.containsKey(new Long(itemId = AppConfig.getLong(5, i)))) {
                buffer.append(itemId).append('&').append(0).append('&');
            }
        }

        while(keys.hasMoreElements()) {
            Long id = (Long)keys.nextElement();
            int[] counters = (int[])this.levelCounters.get(id);
            buffer.append(id.longValue()).append('&').append(counters[0]).append('&');
            if (counters[0] < 0 || counters[0] > 1000) {
                buffer = new StringBuffer();
                buffer.append(0);
                return buffer.toString();
            }
        }

        // The buffer always holds at least countA&, so there is always a trailing '&' to delete.
        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Same layout as buildLevelStats, using rankValue as the leading value and AppConfig list 9
     * for the ids.
     */
    private String buildModeStats() {
        StringBuffer buffer = new StringBuffer();
        Enumeration keys = this.modeCounters.keys();
        if (this.rankValue > 1000 || this.rankValue < 0) {
            buffer = new StringBuffer();
            buffer.append(0);
            return buffer.toString();
        }

        buffer.append(this.rankValue).append('&');

        int i;
        for(i = 0; i < AppConfig.getCount(9); ++i) {
            long itemId;
            if (!this.modeCounters.containsKey(new Long(itemId = AppConfig.getLong(9, i)))) {
                buffer.append(itemId).append('&').append(0).append('&');
            }
        }

        while(keys.hasMoreElements()) {
            Long id = (Long)keys.nextElement();
            int[] counters = (int[])this.modeCounters.get(id);
            buffer.append(id.longValue()).append('&').append(counters[0]).append('&');
            if (counters[0] < 0 || counters[0] > 1000) {
                buffer = new StringBuffer();
                buffer.append(0);
                return buffer.toString();
            }
        }

        buffer.deleteCharAt(buffer.length() - 1);
        return buffer.toString();
    }

    public final boolean isRestored() {
        return restored;
    }

    /**
     * nextInt() % 36 lies in -35..35, abs maps it into 0..35, and radix 36 gives one character
     * from 0-9a-z. For example, -10 becomes 10, then "a", then "A" after toUpperCase. The result
     * is 16 characters.
     */
    private static String randomId(Random random) {
        StringBuffer buffer = new StringBuffer();

        for(int i = 0; i < 16; ++i) {
            buffer.append(Integer.toString(Math.abs(random.nextInt() % 36), 36));
        }

        return buffer.toString().toUpperCase();
    }

    /**
     * A missing entry starts as {0, 0}. Existing arrays are changed in place, so the put only
     * matters for new ones.
     */
    public final synchronized void recordStart(long actionId) {
        Long key = new Long(actionId);
        int[] counters;
        if (this.actionCounters.containsKey(key)) {
            counters = (int[])this.actionCounters.get(key);
        } else {
            counters = new int[]{0, 0};
        }

        counters[0]++;
        this.actionCounters.put(key, counters);
    }

    /** Counts one showing of the main list page (the leading value of the level section). */
    public final synchronized void countPageView() {
        this.countA++;
    }

    /**
     * An end without a start still creates an entry, which ends up as {0, 1}.
     */
    public final synchronized void recordEnd(long actionId) {
        Long key = new Long(actionId);
        int[] counters;
        if (this.actionCounters.containsKey(key)) {
            counters = (int[])this.actionCounters.get(key);
        } else {
            counters = new int[]{0, 0};
        }

        counters[1]++;
        this.actionCounters.put(key, counters);
    }

    /**
     * A first call creates {1}; later calls increment the same array in place.
     */
    public final synchronized void recordMode(long modeId) {
        Long key = new Long(modeId);
        int[] counters;
        if (this.modeCounters.containsKey(key)) {
            counters = (int[])this.modeCounters.get(key);
        } else {
            counters = new int[]{0};
        }

        counters[0]++;
        this.modeCounters.put(key, counters);
    }

    /**
     * Writes only the key record; the in-memory keyBytes stays as it is until loadKeyBytes runs. A
     * null key is ignored, and failures are printed.
     */
    public static void storeKey(byte[] key) {
        if (key != null) {
            try {
                StreamUtil.writeRecord(keyRecordId, key);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A missing or empty key record sets the shared keyBytes to an empty array.
     */
    private synchronized void loadKeyBytes() {
        byte[] stored;
        if ((stored = StreamUtil.readRecord(keyRecordId)) == null || stored.length <= 0) {
            keyBytes = new byte[0];
        } else {
            try {
                keyBytes = stored;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
