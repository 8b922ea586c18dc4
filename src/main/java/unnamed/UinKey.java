/*
 * Wraps an account uin with kind and dirty flags. Equality and hashing use only the uin, so keys
 * that differ only in their flags count as the same key in hashed collections.
 */
package unnamed;

final class UinKey {
    long uin = 0L;
    byte kind = 0;
    boolean dirty = false;

    UinKey(Account account, long uin) {
        this(account, uin, (byte)0, false);
    }

    UinKey(Account account, long uin, byte kind, boolean dirty) {
        this.uin = uin;
        this.kind = kind;
        this.dirty = dirty;
    }

    public final boolean equals(Object other) {
        if (this.uin == ((UinKey) other).uin) {
            return true;
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // Folds the 64-bit uin into 32 bits by XOR-ing its two halves, the same way Long.hashCode
        // does.
        return (int) (this.uin ^ (this.uin >>> 32));
    }
}
