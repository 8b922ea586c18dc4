package unnamed;

/**
 * Helper for lightweight collections without JDK collection dependencies.
 */
public final class TypedArrayList {

    /**
     * Only the array that matches type is ever allocated; the other stays null.
     */
    private byte type = 8;   // 8: objects, 1: bytes
    private Object[] objectData;
    private byte[] byteData;
    private int size;
    private int capacity;
    /**
     * Growth increment. By default, arrays are grown according to the
     * formula <b>3 * Old / 2 + 1</b>; a positive value makes arrays
     * grow always by the same length.
     */
    private int growth;
    /**
     * This value is static, so it is shared by every list.
     */
    private static int defaultCapacity = 16;

    /**
     * Create a new object List with default capacity.
     */
    public TypedArrayList() {
        this((byte) 8, TypedArrayList.defaultCapacity);
    }

    /**
     * Create a new byte List with default capacity.
     *
     * @param dataKind ignored; the list always holds bytes
     */
    public TypedArrayList(byte dataKind) {
        this((byte) 1, TypedArrayList.defaultCapacity);
    }

    /**
     * Create a new List with specified capacity.
     *
     * @param dataKind The data type to use: 1: byte, anything else: Object
     * @param capacity The initial capacity
     */
    public TypedArrayList(byte dataKind, int capacity) {
        // A negative capacity becomes 16. Zero is allowed, and the first add then grows the array
        // to 3*0/2+1 = 1.
        if (capacity < 0) {
            capacity = TypedArrayList.defaultCapacity;
        }
        type = dataKind;
        size = 0;
        growth = 0;
        this.capacity = capacity;
        switch (type) {
        case 1:
            byteData = new byte[capacity];
            break;
        default:
            // Any kind other than 1 is treated as an object list.
            type = 8;
            objectData = new Object[capacity];
        }
    }

    /**
     * Add an element to the end of this List. The array is automatically
     * resized as needed.
     *
     * @param element the element to add
     */
    public final void add(Object element) {
        if (type == 8) {
            ensureCapacity(size + 1);
            objectData[size++] = element;
        } else {
            throw new IllegalArgumentException("Illegal data type!");
        }
    }

    /**
     * Add an element to the end of this List. The array is automatically
     * resized as needed.
     *
     * @param b the byte to add
     */
    public final void addByte(byte b) {
        if (type == 1) {
            ensureCapacity(size + 1);
            byteData[size++] = b;
        } else {
            throw new IllegalArgumentException("Illegal data type!");
        }
    }

    /**
     * Add bytes to the end of this List. The array is automatically
     * resized as needed.
     *
     * @param src    The source array
     * @param offset The offset in the source array, starting with 0
     * @param len    The number of bytes to copy
     */
    public final void addBytes(byte[] src, int offset, int len) {
        if (type == 1) {
            // Bad ranges are ignored silently. len 0, or offset equal to src.length, adds nothing.
            if (src == null || offset < 0 || offset >= src.length || len <= 0 || len > src.length - offset) {
                return;
            }
            ensureCapacity(size + len);
            System.arraycopy(src, offset, byteData, size, len);
            size += len;
        } else {
            throw new IllegalArgumentException("Illegal data type!");
        }
    }

    /**
     * Get a new array from the start of this list's data. The taken
     * bytes are removed from the list.
     *
     * @param offset Ignored; bytes are always taken from the start
     * @param len    Number of bytes to take
     * @return An array containing the bytes requested.
     */
    public final byte[] takeBytes(int offset, int len) {
        // checkIndex(0) throws IndexOutOfBoundsException on an empty list instead of returning an
        // empty array.
        checkIndex(0, (byte) 1);
        if (len > size) {
            len = size;
        }
        byte[] ret = new byte[len];
        if (len > 0) {
            System.arraycopy(byteData, 0, ret, 0, len);
        }
        // The rest moves to the front. For example, with size 10 and take 4, six bytes shift from
        // index 4 to 0 and size becomes 6.
        len = size - len;
        if (len > 0) {
            System.arraycopy(byteData, ret.length, byteData, 0, len);
            size = len;
        } else {
            size = 0;
        }
        return ret;
    }

    /**
     * Insert an element to the current List. The element currently
     * at given position and all subsequent elements are moved one
     * position forward. The array is automatically resized as needed.
     *
     * @param index   the index to add the element
     * @param element the element to add
     */
    public final void insert(int index, Object element) {
        if (type == 8) {
            ensureCapacity(size + 1);
            // An index outside 0..size-1 appends instead of throwing.
            if (index >= size || index < 0) {
                objectData[size++] = element;
            } else {
                int count = size - index;
                if (count > 0) {
                    System.arraycopy(objectData, index, objectData, index + 1, count);
                }
                objectData[index] = element;
                size++;
            }
        } else {
            throw new IllegalArgumentException("Illegal data type!");
        }
    }

    /**
     * Check the index and the current data type.
     *
     * @param index   The index to check
     * @param reqType The type to check
     */
    private void checkIndex(int index, byte reqType) {
        if (type != reqType) {
            throw new IllegalArgumentException("Illegal data type!");
        } else if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        } else if (index < 0) {
            throw new IndexOutOfBoundsException(index + "< 0");
        }
    }

    /**
     * Returns the element at the specified index.  The index value
     * must be valid.
     *
     * @param index the valid index value
     * @return the element at the specified index
     */
    public final Object get(int index) {
        checkIndex(index, (byte) 8);
        return objectData[index];
    }

    /**
     * Returns the byte at the specified index.  The index value
     * must be valid.
     *
     * @param index the valid index value
     * @return the byte at the specified index
     */
    public final byte getByte(int index) {
        checkIndex(index, (byte) 1);
        return byteData[index];
    }

    /**
     * Removes the element at the specified index.  The index value
     * must be valid.  All subsequent elements are moved one position
     * towards the beginning of the List.
     *
     * @param index the index of the element to remove
     * @return the removed element
     */
    public final Object remove(int index) {
        checkIndex(index, (byte) 8);
        Object element = objectData[index];
        int len = size - index - 1;
        if (len > 0) {
            System.arraycopy(objectData, index + 1, objectData, index, len);
        }
        // Nulling the freed slot stops the list from keeping the removed object reachable.
        objectData[--size] = null;
        // Let gc do its work
        return element;
    }

    /**
     * Returns the number of elements in this list.
     * @return the number of elements in this list
     */
    public final int size() {
        return size;
    }

    /**
     * Removes all items from this List.
     */
    public final void clearElements() {
        if (objectData != null) {
            // The whole backing array is wiped, not just the first size slots.
            for (int i = 0, len = objectData.length; i < len; i++) {
                objectData[i] = null;
            }
        }
        if (byteData != null) {
            for (int i = 0, len = byteData.length; i < len; i++) {
                byteData[i] = 0;
            }
        }
        size = 0;
    }

    /**
     * Check the size of the array after an add-operation and extend
     * it if necessary.
     *
     * @param value The size to check for.
     */
    private void ensureCapacity(int value) {
        // Growth example: capacity 16 becomes 3*16/2+1 = 25, or 16+512 = 528 after setGrowth. If
        // that is still below value, value is used instead.
        if (value > capacity) {
            int inc;
            if (growth > 0) {
                inc = capacity + growth;
            } else {
                // default case
                inc = 3 * capacity / 2 + 1;
            }
            if (inc < value) {
                capacity = value;
            } else {
                capacity = inc;
            }
            switch (type) {
            case 1:
                byte[] bnew = byteData;
                byteData = null;
                byteData = new byte[capacity];
                System.arraycopy(bnew, 0, byteData, 0, size);
                break;
            default:
                Object[] obnew = objectData;
                objectData = null;
                objectData = new Object[capacity];
                System.arraycopy(obnew, 0, objectData, 0, size);
            }
        }
    }

    /**
     * Returns an array containing all of the elements in this List in
     * proper sequence (from first to last element). This array is a
     * copy and not a view, so freely modification is possible.
     *
     * @return The array of elements, or null for a byte list
     */
    public final Object[] toObjectArray() {
        // The wrong type returns null rather than throwing.
        if (type != 8) {
            return null;
        }
        Object[] ret = new Object[size];
        System.arraycopy(objectData, 0, ret, 0, size);
        return ret;
    }

    /**
     * Returns an array containing all of the bytes in this List in
     * proper sequence (from first to last element). This array is a
     * copy and not a view, so freely modification is possible.
     *
     * @return The array of bytes, or null for an object list
     */
    public final byte[] toByteArray() {
        if (type != 1) {
            return null;
        }
        byte[] ret = new byte[size];
        System.arraycopy(byteData, 0, ret, 0, size);
        return ret;
    }

    /**
     * Removes unused allocated elements by rebuilding the array of
     * elements.
     */
    public final void trimToSize() {
        // An empty list is never trimmed and keeps its capacity.
        if (size > 0 && capacity > size) {
            capacity = size;
            int i;
            switch (type) {
            case 1:
                byte[] bret = new byte[size];
                for (i = 0; i < size; i++) {
                    bret[i] = byteData[i];
                }
                byteData = bret;
                break;
            default:
                Object[] ret = new Object[size];
                System.arraycopy(objectData, 0, ret, 0, size);

                objectData = ret;
            }
        }
    }

    /**
     * Resets the array by setting size to zero.
     */
    public final void reset() {
        size = 0;
    }

    /**
     * Sets a fixed growth increment of 512 items for extending the
     * array when its capacity is exceeded.
     *
     * @param growth ignored
     */
    public final void setGrowth(int growth) {
        this.growth = 512;
    }

    /** Check if an element is member of this List.
    * @param element The element to look for
    * @return int the index of the element or <b>-1</b>, if it's not a
    * member
    */
    public final int indexOf(Object element) {
        // Matching is by identity, not equals(). The scan covers only the first size slots; a null
        // element gives -1.
        int i = -1;
        if (objectData != null && element != null) {
            for (i = 0; i < size; i++) {
                if (objectData[i] == element) {
                    return i;
                }
            }
            i = -1;
        }
        return i;
    }
}
