package unnamed;

/**
 * Reply to the payload poll (command 114). code 1: a page from cursor with per-contact payloads
 * (ids, payloads), a negative cursor ending the stream; code 2: one contact's payload (id,
 * payload). kind repeats code and data repeats payload for readers of the single reply.
 */
public final class ReadStateEvent extends Event {
    public byte code;
    public byte kind;
    public short cursor;
    public long[] ids;
    public byte[][] payloads;
    public long id;
    public byte[] payload;
    public byte[] data;
}
