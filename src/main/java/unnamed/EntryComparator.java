package unnamed;

/**
 * Comparator for list view entries.
 *
 * Sorting rules:
 * 1. By kind ascending
 * 2. By priority descending, built from the level:
 *    - level 0 -> 16
 *    - level 10 -> 8
 *    - level 30 -> 4
 *    - default -> 0
 *    plus 2 if hasDuration() and 1 if bit 4 of size is set
 * 3. By rank ascending
 */
public class EntryComparator {

    /**
     * Compares two entries for sorting.
     *
     * @param a first entry
     * @param b second entry
     * @return negative if a < b, positive if a > b, 0 if equal or either is null
     */
    public int compare(Object a, Object b) {
        // If either entry is null the result is 0. Non-CacheRecord arguments throw
        // ClassCastException.
        if (a != null && b != null) {
            int levelA = 0;
            int levelB = 0;

            CacheRecord entryA = (CacheRecord)a;
            CacheRecord entryB = (CacheRecord)b;
            if (entryA.kind < entryB.kind) {
                return -1;
            } else if (entryA.kind > entryB.kind) {
                return 1;
            } else if (entryA.kind == entryB.kind) {
                // A level other than 0, 10 or 30 contributes 0. The level always dominates the
                // flags: level 10 with both flags is 8|2|1 = 11, which is still below 16.
                switch(entryA.getLevel()) {
                case 0:
                    levelA = 16;
                    break;
                case 10:
                    levelA = 8;
                    break;
                case 30:
                    levelA = 4;
                }

                switch(entryB.getLevel()) {
                case 0:
                    levelB = 16;
                    break;
                case 10:
                    levelB = 8;
                    break;
                case 30:
                    levelB = 4;
                }

                if (entryA.hasDuration()) {
                    levelA |= 2;
                }

                if (entryB.hasDuration()) {
                    levelB |= 2;
                }

                // This tests mask 4 of size.
                if ((entryA.size & 4L) != 0L) {
                    levelA |= 1;
                }

                if ((entryB.size & 4L) != 0L) {
                    levelB |= 1;
                }

                // A higher priority sorts first, so a larger value returns -1.
                if (levelA > levelB) {
                    return -1;
                } else if (levelA < levelB) {
                    return 1;
                } else if (levelA == levelB) {
                    // Rank breaks ties in ascending order.
                    if (entryA.getRank() < entryB.getRank()) {
                        return -1;
                    } else if (entryA.getRank() > entryB.getRank()) {
                        return 1;
                    } else if (entryA.getRank() == entryB.getRank()) {
                        return 0;
                    }

                    return 0;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
