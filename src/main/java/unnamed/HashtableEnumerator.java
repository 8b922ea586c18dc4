/*
 * Enumerates the slots of a Util array from the highest index down, skipping null slots.
 * hasMoreElements finds the next occupied slot and caches it in nextEntry, and nextElement uses
 * the cached slot or searches for one itself. When no occupied slot remains, nextElement throws
 * NoSuchElementException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class HashtableEnumerator
        implements Enumeration {

    private boolean keys;
    private int idx;
    private Util table[];
    private Util nextEntry;

    public final boolean hasMoreElements() {
        if (nextEntry != null) {
            return true;
        }
        while (idx-- > 0) {
            if ((nextEntry = table[idx]) != null) {
                return true;
            }
        }

        return false;
    }

    public final Object nextElement() {
        if (nextEntry == null) {
            while (idx-- > 0) {
                if ((nextEntry = table[idx]) != null) {
                    break;
                }
            }
        }
        if (nextEntry != null) {
            nextEntry = null;
            return null;
        } else {
            throw new NoSuchElementException("HashtableEnumerator");
        }
    }

    /**
     * idx starts at the array length, so the first post-decrement in either method visits the last
     * slot.
     */
    HashtableEnumerator(SimpleHashtable simplehashtable, Util aentry[], boolean flag) {
        table = aentry;
        keys = flag;
        idx = aentry.length;
    }
}
