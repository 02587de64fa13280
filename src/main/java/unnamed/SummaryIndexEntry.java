/*
 * Date, uid and read-flag record for a summary index, printed as date:uid.
 */
package unnamed;

/**
 * Equality and hash use date and uid only; read is ignored.
 */
public final class SummaryIndexEntry {

    public long date;
    public int uid;
    public boolean read;

    public final int hashCode() {

        // Uses the same two fields equals compares, so equal entries hash alike; the long sum is
        // cast to int, keeping its low 32 bits. Example: date 10 and uid 3 give 37 * 639 + 3 =
        // 23646.
        int result = (int) (629 + date);
        result = 37 * result + uid;
        return result;
    }

    public final boolean equals(Object o) {

        if (o == null || !(o instanceof SummaryIndexEntry)) {
            return false;
        }
        SummaryIndexEntry sie = (SummaryIndexEntry) o;
        if (this.date != sie.date ||
                this.uid != sie.uid) {
            return false;
        }
        return true;
    }

    public final String toString() {

        String s = String.valueOf(date) + ":" + String.valueOf(uid);
        return s;
    }
}
