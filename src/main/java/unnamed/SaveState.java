/*
 * Holds persisted user state: two flags, two longs, six short parameters, the inherited score, two
 * string lists and at most three slot entries keyed by a uin. The constructor loads it through
 * RmsStorage, and acquire, selectSlot and setParam save it back when they change it. Slots form a
 * most-recent-first list whose kinds 0 to 2 are handed out by findFreeSlot and reused when full.
 * The dirty flag on a slot marks the active one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveState extends Account
{
  private long startTime = 0L;
  private long endTime = 0L;

  private short rank = 0;
  private short stage = 1;
  private short level = 0;
  private short volume = 0;


  private short speed = 0;
  private short lives = 0;

  private boolean enabled = true;
  boolean muted = false;

  Vector primaryNames = new Vector();
  Vector secondaryNames = new Vector();
  public Vector slots = new java.util.Vector();

  /**
   * Loading runs during construction, so the fields above hold their defaults only until
   * RmsStorage.loadGlobal fills them.
   */
  protected SaveState() {
    RmsStorage.loadGlobal(this);
  }

  /**
   * The write order here is the record format. read must read the same fields in the same order,
   * and each name list and the slot list is preceded by its int count.
   */
  public final void write(DataOutputStream stream) throws IOException {
    stream.writeBoolean(this.enabled);
    stream.writeBoolean(this.muted);

    stream.writeLong(this.startTime);
    stream.writeLong(this.endTime);

    stream.writeShort(this.rank);
    stream.writeShort(this.stage);
    stream.writeShort(this.level);
    stream.writeShort(this.volume);

    stream.writeInt(this.score);

    stream.writeShort(this.speed);
    stream.writeShort(this.lives);

    stream.writeInt(this.primaryNames.size());
    for (int i = 0; i < this.primaryNames.size(); i++) {
      RecordStore2.writeString((String)this.primaryNames.elementAt(i), stream);
    }

    stream.writeInt(this.secondaryNames.size());
    for (int i = 0; i < this.secondaryNames.size(); i++) {
      RecordStore2.writeString((String)this.secondaryNames.elementAt(i), stream);
    }
    stream.writeInt(this.slots.size());
    for (int i = 0; i < this.slots.size(); i++) {
      UinKey key = (UinKey)this.slots.elementAt(i);
      stream.writeLong(key.uin);
      stream.writeByte(key.kind);
      stream.writeBoolean(key.dirty);
    }
  }

  /**
   * Lists and slots are appended to, not cleared, so a read into an object that already holds
   * entries keeps the old ones as well.
   */
  public final void read(DataInputStream stream) throws IOException {
    this.enabled = stream.readBoolean();
    this.muted = stream.readBoolean();

    this.startTime = stream.readLong();
    this.endTime = stream.readLong();

    this.rank = stream.readShort();
    this.stage = stream.readShort();
    this.level = stream.readShort();
    this.volume = stream.readShort();
    // The stored 自动刷新 flag applies from the start, as setParam(5) pushes it.
    ProtocolSession.setVerbose(this.volume == 0);

    this.score = stream.readInt();

    this.speed = stream.readShort();
    this.lives = stream.readShort();

    int count = stream.readInt();
    for (int i = 0; i < count; i++) {
      this.primaryNames.addElement(RecordStore2.readString(stream));
    }

    count = stream.readInt();
    for (int i = 0; i < count; i++) {
      this.secondaryNames.addElement(RecordStore2.readString(stream));
    }

    count = stream.readInt();
    for (int i = 0; i < count; i++) {
      // Each slot entry is rebuilt with uin 0 and then filled field by field in the order write
      // used.
      UinKey key = new UinKey(this, 0L);
      key.uin = stream.readLong();
      key.kind = stream.readByte();
      key.dirty = stream.readBoolean();
      this.slots.addElement(key);
    }
  }
  /**
   * Vector.indexOf with a probe built from the uin alone, so a match is whatever UinKey.equals
   * compares.
   */
  protected final boolean isAbsent(long uin) {
    if (this.slots.indexOf(new UinKey(this, uin)) >= 0) {
      return false;
    }
    return true;
  }

  /**
   * Moves the uin's entry to the front and returns its kind. A known uin keeps its kind. A new one
   * gets the lowest free kind while fewer than three exist, otherwise it takes over a kind from an
   * older entry. State is saved every time.
   */
  protected final byte acquire(long uin)
  {
    int index = this.slots.indexOf(new UinKey(this, uin));
    UinKey key;
    if (index >= 0) {
      key = (UinKey)this.slots.elementAt(index);

      this.slots.removeElementAt(index);
    }
    else if (this.slots.size() < 3) {
      key = new UinKey(this, uin, findFreeSlot(), false);
    }
    else {
      // All three slots taken: reuse the last one unless it is the active one
      key = (UinKey)this.slots.elementAt(2);
      if (!key.dirty) {
        this.slots.removeElementAt(2);
      }
      else {
        key = (UinKey)this.slots.elementAt(1);
        this.slots.removeElementAt(1);
      }
      // Example: slots [A kind 1, B kind 0, C kind 2 dirty]. C is active, so B is dropped and the
      // new entry takes kind 0, giving [new 0, A 1, C 2].
      key = new UinKey(this, uin, key.kind, false);
    }
    this.slots.insertElementAt(key, 0);
    RmsStorage.saveGlobal(this);
    return key.kind;
  }

  /**
   * Clears the dirty flag on all slots and sets it on each slot of the given kind. An unknown kind
   * leaves no slot active, and state is saved either way.
   */
  final void selectSlot(byte kind) {
    for (int i = 0; i < this.slots.size(); i++) {
      UinKey s = (UinKey)this.slots.elementAt(i);
      if (s.dirty)
        s.dirty = false;
      if (s.kind == kind)
        s.dirty = true;
    }
    RmsStorage.saveGlobal(this);
  }

  /**
   * Returns the kind of the first dirty slot, or -1 if none is dirty.
   */
  final byte getActiveSlot() {
    for (int i = 0; i < this.slots.size(); i++) {
      UinKey s = (UinKey)this.slots.elementAt(i);
      if (s.dirty) {
        return s.kind;
      }
    }
    return -1;
  }

  private byte findFreeSlot() {
    byte[] arr = { 0, 1, 2 };
    for (int i = 0; i < this.slots.size(); i++) {
      UinKey s = (UinKey)this.slots.elementAt(i);
      // Kinds index this three-element array directly, so a stored kind outside 0 to 2 would throw
      // here.
      arr[s.kind] = -1;
    }
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] != -1)
        return arr[i];
    }
    // Returns -1 only if all three kinds are taken; acquire calls this only with fewer than three
    // slots.
    return -1;
  }

  /**
   * Indices 0 to 5 map to rank, stage, level, speed, lives and volume. Any other index gives -1.
   */
  protected final short getParam(int idx)
  {
    switch (idx) {
    case 0:
      return this.rank;
    case 1:
      return this.stage;
    case 2:
      return this.level;
    case 3:
      return this.speed;
    case 4:
      return this.lives;
    case 5:
      return this.volume;
    }
    return -1;
  }

  /**
   * Saves only when a value actually changed. An unknown index changes nothing.
   */
  protected final void setParam(int idx, short value) {
    boolean dirty = false;
    switch (idx) {
    case 0:
      if (this.rank != value) {
        this.rank = value;
        dirty = true;
      }
      break;
    case 1:
      if (this.stage != value) {
        this.stage = value;
        dirty = true;
      }
      break;
    case 2:
      if (this.level != value) {
        this.level = value;
        dirty = true;
      }
      break;
    case 3:
      if (this.speed != value) {
        this.speed = value;
        dirty = true;
      }
      break;
    case 4:
      if (this.lives != value) {
        this.lives = value;
        dirty = true;
      }
      break;
    // Volume is stored and pushed to ProtocolSession even when unchanged, so the verbose setting
    // is reapplied on every call with index 5.
    case 5:
      if (this.volume != value) {
        dirty = true;
      }
      this.volume = value;
      ProtocolSession.setVerbose(this.volume == 0);
      break;
    }
    if (!dirty) {
      return;
    }
    RmsStorage.saveGlobal(this);
  }
}
