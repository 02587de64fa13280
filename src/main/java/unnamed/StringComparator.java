package unnamed;

public final class StringComparator implements ObjectComparator {
    /**
     * Compares two objects using the standard String compareTo.
     * 
     * @param a
     *            Object a
     * @param b
     *            Object b
     * @return -1 if a lower than b, 0 if a and b have the same values, else 1
     */
    public final int compare(final Object a, final Object b) {
        // Both arguments must be Strings: anything else throws ClassCastException, and a null a
        // throws NullPointerException.
        final int res = (((String) a).compareTo((String) b));
        // Collapses the compareTo difference to -1, 0 or 1, e.g. "a" against "c" gives -2 and is
        // returned as -1.
        if (res == 0) {
            return 0;
        } else if (res < 0) {
            return -1;
        } else {
            return 1;
        }
    }
}
