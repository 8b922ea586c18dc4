package unnamed;

/**
 * Reply of the file-transfer server (command 144), filled by the packet decoder.
 * type 1 gives the upload address (hostAddress, port, urlPath) and the thumbnail key; type 2
 * acknowledges the end of a transfer; type 3 lists files (kind 5, a page of entries from start,
 * with action 0 = more pages, 1 = last page) or describes one download (kind 6, one entry);
 * type 6 carries the upload session key in rawData. errorCode 0 means success.
 */
public final class ServerReply extends PacketFrame {
    public int type;
    public long errorCode;
    public long hostAddress;
    public int port;
    public byte[] urlPath;
    public byte[] thumbnail;
    public byte[] rawData;
    public int kind;
    public int count;
    public int action;
    public int start;
    public int end;
    public Entry[] entries;

    /**
     * One listed file: its id, its key (title, the file hash), the signature of the sender, and
     * the host and key of the server that holds it.
     */
    public static final class Entry {
        public long id;
        public byte[] title;
        public byte[] signature;
        public long host;
        public byte[] key;
    }
}
