/*
 * Stand-in for the client's servers (not a rebuild of them): the files sent through the file
 * transfer legs, kept in memory by key.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in for the client's servers (not a rebuild of them): the files sent through
 * the file transfer legs, kept in memory by key. An upload's ukey is the key; the receiver's rkey
 * (and a one-way file's uuid) is the same key. The socket side makes the keys (newKey) and names
 * sender and receiver (offer); an upload to an unknown key starts a file under that key.
 */
final class FileStore {

    /** A file being received or complete. */
    static final class StoredFile {
        final String key;
        final String name;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        volatile long from;
        volatile long to;

        StoredFile(String key, String name, long size) {
            this.key = key;
            this.name = name;
            this.size = size;
        }

        synchronized int length() {
            return data.size();
        }

        synchronized byte[] bytes() {
            return data.toByteArray();
        }

        synchronized boolean complete() {
            return data.size() == size;
        }
    }

    private final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();

    /** A new unused key, 32 hex digits. */
    String newKey() {
        String k;
        do {
            k = Directory.hex(Directory.randomBytes(16));
        } while (files.containsKey(k));
        return k;
    }

    /** The 16 bytes a key of newKey stands for (the client writes them back as hex). */
    static byte[] raw(String key) {
        byte[] b = new byte[key.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    StoredFile get(String key) {
        return key == null ? null : files.get(key);
    }

    /** The file under key, made with name and size when there is none yet. */
    StoredFile open(String key, String name, long size) {
        return files.computeIfAbsent(key, k -> new StoredFile(k, name, size));
    }

    /** Names sender and receiver of the file under key (made empty when absent). */
    StoredFile offer(String key, String name, long size, long from, long to) {
        StoredFile f = open(key, name, size);
        f.from = from;
        f.to = to;
        return f;
    }

    /** Complete files offered to uin. */
    List<StoredFile> offeredTo(long uin) {
        List<StoredFile> out = new ArrayList<StoredFile>();
        for (StoredFile f : files.values()) {
            if (f.to == uin && f.complete()) {
                out.add(f);
            }
        }
        return out;
    }
}
