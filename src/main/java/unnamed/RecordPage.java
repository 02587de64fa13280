/*
 * Base for pages that hold an array of Rope records. A record's left fragment is its key and its
 * right fragment its value. The binary searches assume the records are sorted by left key.
 * appendRecord, insertRecord, removeRecord and concatRecords never change records; they return new
 * arrays for the caller to store back. numRecords has to equal records.length, which getCount
 * checks. dataSize counts bytes: recomputeKey and restoreKey adjust it, and reset rebuilds it,
 * deriving missing right fragments by joining a record's left with the previous record's left.
 */
package unnamed;

public abstract class RecordPage implements Cursor
{
    /**
     * The btree object this page belongs to
     */
    public PageStore owner;

    /**
     * The records in this page.
     */
    public Rope[] records = new Rope[0];

    /**
     * The dataSize of this page in bytes.
     */
    public int dataSize;

    /**
     * Must equal records.length; getCount throws IllegalArgumentException when the two differ.
     */
    public int numRecords;
    /**
     * Returned by hasPrevious; PageCache writes an evicted page out only when it is true.
     */
    public boolean dirty;

    /**
     * Append a record to the records in this page.
     *
     * @param rec
     * @return the records in this page, including the new record.
     */

    public final Rope[] appendRecord(Rope rec) {
        Rope[] a = new Rope[records.length + 1];
        System.arraycopy(records, 0, a, 0, records.length);
        a[records.length] = rec;
        return a;
    }


    /**
     * Returns the records of first followed by the records of second.
     */
    public static Rope[] concatRecords(Rope[] first, Rope[] second) {
        Rope[] rawRecords = new Rope[first.length + second.length];
        System.arraycopy(first, 0, rawRecords, 0, first.length);
        System.arraycopy(second, 0, rawRecords, first.length, second.length);
        return rawRecords;

    }


    /**
     * Binary search for the record whose key equals rec.
     *
     * @param rec the key to look for
     * @return the index of the record, or -1 if there is none.
     */
    public final int indexOf(Fragment rec) {
        // Searches the range [start, end), keeping the key at start no greater than rec, until the
        // midpoint equals start. For example, keys [a, c, e, g] searched for e: pos 2 gives start
        // 2, pos 3 gives end 3, pos 2 equals start, e matches, and 2 is returned. A rec below the
        // first key leaves start at 0 and returns -1.
        int pos = 0;
        int start = 0;
        int end = this.numRecords;

        try {
            while (true) {
                pos = (start + end) / 2;
                if (start == pos) {
                    if (rec.compareTo(this.getKeyAt(start)) == 0) {
                        return start;
                    } else {
                        return -1;
                    }
                }

                if (rec.compareTo(this.getKeyAt(pos)) < 0) {
                    end = pos;
                } else {
                    start = pos;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            StringBuffer buffer = new StringBuffer();
            HexUtil.toHex(rec.toBytes(), buffer);
            Log.trace
                    ("ArrayIndexOutOfBoundsException for record with value "
                    + buffer.toString());
            Log.trace("pos = " + String.valueOf(pos));
            Log.trace("start = " + String.valueOf(start));
            Log.trace("end = " + String.valueOf(end));
            Log.trace("numrecords = " + String.valueOf(this.numRecords));
            Log.trace
                    ("this.records.length = "
                    + String.valueOf(this.records.length));
            Log.trace(e.toString());
            throw e;
        }
    }


    /**
     * Calculate which record index the rec should be inserted into if we could
     * search all records in this page.
     *
     * @param rec the record to find the index of
     * @return the approriate insertion point for the record.
     */
    public final int insertionPoint(Fragment rec) {
        // A rec at or below the first key goes to 0. Otherwise the search finds the last key not
        // greater than rec and returns the slot after it. For example, keys [a, c, e] with rec d
        // give pos 1 (start 1), then pos 2 (end 2), and return 2; rec c also returns 2, so an
        // equal key goes after the existing one.
        if (rec.compareTo(this.getKey()) <= 0) {
            return 0;
        } else {
            int pos = 0;
            int start = 0;
            int end = this.numRecords;

            while (true) {
                pos = (start + end) / 2;
                if (start == pos) {
                    break;
                }

                if (rec.compareTo(this.getKeyAt(pos)) < 0) {
                    end = pos;
                } else {
                    start = pos;
                }
            }

            return start + 1;
        }
    }


    public final Fragment getKey() {
        return this.records[0].getLeft();
    }


    public final Fragment getValueAt(int index) {
        return this.records[index].getRight();
    }


    public final Fragment getKeyAt(int index) {
        return this.records[index].getLeft();
    }


    public final int getSize() {
        return this.dataSize;
    }

    public final int getCount() {
        if (this.numRecords != this.records.length) {
            throw new IllegalArgumentException
                    (
                            "Btree has become inconsistent. Please send debug log to support@vendor.example (Debug info: "
                                    + this.numRecords + ", " + this.records.length + ")");
        } else {
            return this.numRecords;
        }
    }


    public final Rope[] getRanges() {
        return this.records;
    }


    public final boolean hasPrevious() {
        return this.dirty;
    }


    /**
     * Index 0 puts the record first and any index past the end appends it; otherwise it shifts the
     * tail up by one.
     */
    public final Rope[] insertRecord(Rope rec, int index) {
        Rope[] result;
        if (index == 0) {
            result = new Rope[this.records.length + 1];
            result[0] = rec;
            System.arraycopy(this.records, 0, result, 1, this.records.length);
            return result;
        } else if (index > this.records.length - 1) {
            return this.appendRecord(rec);
        } else {
            result = new Rope[this.records.length + 1];
            System.arraycopy(this.records, 0, result, 0, index);
            result[index] = rec;
            System.arraycopy(this.records, index, result, index + 1, this.records.length - index);
            return result;
        }
    }


    public final Fragment getLastKey() {
        return this.records[this.numRecords - 1].getLeft();
    }


    public final Rope[] removeRecord(int index) {
        // If records is null or the index is greater than the length, the same array comes back
        // unchanged; otherwise a copy one record shorter is returned.
        if ((this.records == null) || (index > this.records.length)) {
            return this.records;
        } else if (index == 0) {
            Rope[] result = new Rope[this.records.length - 1];
            System.arraycopy(this.records, 1, result, 0, this.records.length - 1);
            return result;
        } else if (index == this.records.length - 1) {
            Rope[] result = new Rope[this.records.length - 1];
            System.arraycopy(this.records, 0, result, 0, this.records.length - 1);
            return result;
        } else {
            Rope[] result = new Rope[this.records.length - 1];
            System.arraycopy(this.records, 0, result, 0, index);
            System.arraycopy(this.records, index + 1, result, index, this.records.length - 1 - index);
            return result;
        }
    }


    /**
     * Despite the name, this writes the record's right fragment, the one getValueAt reads; the
     * left key is left alone.
     */
    public final void setKeyAt(Fragment key, int index) {
        this.records[index].setRight(key);
    }

    /**
     * Derives the right fragment of index: for index 0 it is the left fragment itself, otherwise
     * that left joined by concat with the previous left. The old right length is subtracted and
     * the new one added so dataSize stays in step. Indexes past the end are ignored.
     */
    public final void recomputeKey(int index) {
        if (index < this.records.length) {
            if (this.getValueAt(index) != null) {
                this.dataSize -= this.getValueAt(index).length();
            }

            if (index == 0) {
                this.setKeyAt(this.getKeyAt(index), index);
            } else {
                this.setKeyAt(this.getKeyAt(index).concat
                        (this.getKeyAt(index - 1)), index);
            }

            this.dataSize += this.getValueAt(index).length();
        }
    }


    /**
     * Sets the right fragment of index and adds its length without subtracting any old one. It
     * then recomputes the following record so that one matches again; recomputeKey(1) on a page
     * with one record does nothing.
     */
    public final void restoreKey(int index) {
        Fragment key;
        if (index == 0) {
            key = this.getKey();
            this.dataSize += key.length();
            this.setKeyAt(key, 0);
            this.recomputeKey(1);
        } else {
            key = this.getKeyAt(index).concat(getKeyAt(index - 1));
            dataSize += key.length();
            setKeyAt(key, index);
            if (index < this.records.length - 1)
                recomputeKey(index + 1);
        }

    }


    /**
     * Rebuilds dataSize from each record's size(). A record is rederived when its right fragment
     * is null or toggle is set, and each rederivation flips toggle, so the record after a filled
     * one is rederived too. For example, rights [x, null, y, z] rederive index 1 and then index 2,
     * while 0 and 3 are kept.
     */
    public final void reset() {
        Rope previous = null;
        boolean toggle = false;
        this.dataSize = 0;

        for (int i = 0; i < this.records.length; ++i) {
            if ((this.records[i].getRight() == null) || toggle) {
                if (previous == null) {
                    this.records[i].setRight(this.records[i].getLeft());
                } else {
                    this.records[i].setRight
                            (this.records[i].getLeft()
                                    .concat(previous.getLeft()));
                }

                toggle = !toggle;
            }

            previous = this.records[i];
            this.dataSize += this.records[i].size();
        }

    }
}
