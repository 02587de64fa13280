/*
 * Orders SummaryIndexEntry objects newest date first, breaking ties by ascending uid; any other
 * argument, null included, throws IllegalArgumentException.
 */
package unnamed;

public final class SummaryIndexComparator implements ObjectComparator {

    /**
     * Example: date 200 sorts before date 100, and at equal dates uid 3 precedes uid 5; 0 is
     * returned only when both fields match.
     */
    public final int compare(Object a, Object b) {

        if (a == null || !(a instanceof SummaryIndexEntry)) {
            throw new IllegalArgumentException("lhs must be of type SummaryIndexEntry");
        }
        if (b == null || !(b instanceof SummaryIndexEntry)) {
            throw new IllegalArgumentException("rhs must be of type SummaryIndexEntry");
        }
        SummaryIndexEntry lhs = (SummaryIndexEntry) a;
        SummaryIndexEntry rhs = (SummaryIndexEntry) b;
        if (lhs.date > rhs.date) {
            return -1;
        } else if (lhs.date < rhs.date) {
            return 1;
        } else if (lhs.uid > rhs.uid) {
            return 1;
        } else if (lhs.uid < rhs.uid) {
            return -1;
        } else {
            return 0;
        }
    }
}
