/*
 * Orders PIM items by the first value of one string field, reducing String.compareTo to -1, 0 or
 * 1.
 */
package unnamed;

import javax.microedition.pim.PIMItem;

/**
 * used for sorting PIM items by a string field
 */
public final class PimItemComparator implements ObjectComparator {
    private int fieldIndex;

    public PimItemComparator(PimListStore store, int fieldIndex) {
        this.fieldIndex = fieldIndex;
    }

    public final int compare(final Object o1, final Object o2) {
        int fieldIndex_this = 0;
        int fieldIndex_other = 0;

        final String str1 = ((PIMItem) o1).getString(this.fieldIndex, fieldIndex_this);
        final String str2 = ((PIMItem) o2).getString(this.fieldIndex, fieldIndex_other);

        // The comparison is case-sensitive, so "Zoe" sorts before "adam" because uppercase letters
        // have lower code points.
        final int c = str1.compareTo(str2);

        if (c == 0) {
            return 0;
        }

        if (c < 0) {
            return -1;
        } else {
            return 1;
        }
    }
}
