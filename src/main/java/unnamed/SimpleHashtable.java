/*
 * Keeps an array of Util slots whose size is fixed at construction and hands out enumerators over
 * it, one flagged for keys and one for values. toString draws on the two enumerators together to
 * format key=value pairs between braces.
 */
package unnamed;

import java.util.Enumeration;

public final class SimpleHashtable {

    private transient Util map[];

    /**
     * A negative size is rejected with IllegalArgumentException, and zero is raised to one so the
     * array always has at least one slot. The no-argument constructor uses 11.
     */
    public SimpleHashtable(int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        int j = i != 0 ? i : 1;
        map = new Util[j];
    }

    public SimpleHashtable() {
        this(11);
    }

    private synchronized Enumeration keys() {
        return new HashtableEnumerator(this, map, true);
    }

    private synchronized Enumeration elements() {
        return new HashtableEnumerator(this, map, false);
    }

    public final synchronized String toString() {
        int j = 0 - 1;
        StringBuffer stringbuffer = new StringBuffer();
        Enumeration enumeration = keys();
        Enumeration enumeration1 = elements();
        stringbuffer.append("{");
        for (int k = 0; k <= j; k++) {
            String s = enumeration.nextElement().toString();
            String s1 = enumeration1.nextElement().toString();
            stringbuffer.append((new StringBuffer(String.valueOf(s))).append("=").append(s1).toString());
            if (k < j) {
                stringbuffer.append(", ");
            }
        }

        stringbuffer.append("}");
        return stringbuffer.toString();
    }
}
