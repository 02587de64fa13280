package unnamed;

/**
 * A hashmap, mapping long keys into Object values. Hash collisions are
 * chained in linked lists. The internal structure never shrinks, but the
 * number of buckets is increased automatically when the number of elements
 * exceeds the load factor (in percent of the number of buckets).
 *
 */

public final class LongHashMap {

    /**
     * The hash buckets, each holding a chain of entries or null.
     */
    private LongHashMapEntry[] buckets;
    /**
     * Percent, not a fraction: 75 means resize once size exceeds 75% of the bucket count.
     */
    private final int maxLoadFactor;
    private final boolean powerOfTwo;
    private int size;

    /**
     * Create new hashtable with 21 buckets and load factor 0.75.
     */
    public LongHashMap() {
        // 16 goes to the unused capacity parameter; 75 is the load factor in percent.
        this(16, 75);
    }

    /**
     * Create new hashtable with custom load factor.
     * 
     * The table always starts with 21 buckets; since that is not a power of
     * two, bucket indices are computed with a modulo.
     * 
     * @param initialCapacity
     *            Not used
     * @param loadFactor
     *            the number of elements in percent of the number of buckets
     *            that will cause automatic resizing when exceeded
     */
    private LongHashMap(final int initialCapacity, final int loadFactor) {
        int numBuckets = 1;
        while (numBuckets < 21) {
            // always generate power of two
            numBuckets <<= 1;
        }
        // This flag picks masking or modulo for bucket indices in put, get and resize, so all
        // three always agree.
        powerOfTwo = numBuckets == 21;
        // The table starts at 21 buckets whatever initialCapacity is.
        buckets = new LongHashMapEntry[21];
        maxLoadFactor = loadFactor;
    }

    /**
     * Add value to the table, mapping key to value (null values are not
     * accepted)
     * 
     * @param thiskey
     *            Key to add
     * @param thisvalue
     *            Value to map key to
     * @return the old value for this key, or null if no previous value was
     *         mapped to this key.
     */
    public final Object put(final long thiskey, final Object thisvalue) {

        // don't accept nulls as values
        if (thisvalue == null) {
            // Null values are refused because get uses null to mean the key is absent.
            throw new IllegalArgumentException(new StringBuffer("HashMap cannot accept null key [").append(thiskey).append("] or value [").append(thisvalue).append("].").toString());
        }

        // Integer percent, checked before the insert and even when the key already exists: with 21
        // buckets, 16 entries give 1600 / 21 = 76 > 75, so the 17th put grows the table to 41.
        if (size * 100 / buckets.length > maxLoadFactor) {
            resize();
        }
        int hash;

        if (powerOfTwo) {
            // make sure value is an int >= 0 and not greater than MAX>>1
            hash = (int) (thiskey & 0x7FFFFFFFFFFFFFFFL & buckets.length - 1);
        } else {
            // Clearing the sign bit keeps the index non-negative: key 42 lands in bucket 0, and
            // key -1 becomes 2^63 - 1, which lands in bucket 7.
            hash = (int) ((thiskey & 0x7FFFFFFFFFFFFFFFL) % buckets.length);
        }

        LongHashMapEntry first;
        if ((first = buckets[hash]) == null) {
            // no entries here, just link into bucket
            final LongHashMapEntry newentry;
            buckets[hash] = newentry = new LongHashMapEntry(thiskey, thisvalue);
            size++;
            return null;
        }

        // entries exist, search through chain for correct location
        LongHashMapEntry previous;
        do {
            // Keys are unique in the table, so the first match is the only one; its value is
            // replaced in place and size stays unchanged.
            if (first.key == thiskey) {
                // we found element with matching key, replace value
                final Object oldvalue = first.value;
                first.value = thisvalue;
                return oldvalue;
            }
            previous = first;
        } while ((first = first.next) != null);

        // no matching key found, add value to end of chain
        previous.next = new LongHashMapEntry(thiskey, thisvalue);
        size++;
        return null;
    }

    /**
     * Get mapped value, or null if none.
     * 
     * @param key
     *            Key to search for
     * @return Object mapped to key, or null if no value was mapped to key
     */
    public final Object get(final long key) {
        int hash;
        if (powerOfTwo) {
            // make sure value is an int >= 0 and not greater than MAX>>1
            hash = (int) (key & 0x7FFFFFFFFFFFFFFFL & buckets.length - 1);
        } else {
            // Must compute the index exactly as put does, or stored keys are looked up in the
            // wrong bucket.
            hash = (int) ((key & 0x7FFFFFFFFFFFFFFFL) % buckets.length);
        }
        LongHashMapEntry first;
        if ((first = buckets[hash]) == null) {
            // no entries here
            return null;
        }
        do {
            if (first.key == key) {
                return first.value;
            }
        } while ((first = first.next) != null);
        // none of the bucket's keys match, return null
        return null;
    }

    /**
     * Returns all values contained in this hash table, without any specified
     * order.
     * 
     * @return An array of contained values.
     */
    private Object[] values() {
        final LongHashMap this_ = this;
        // The array has exactly size slots; every chained entry is counted once in size, so k
        // never runs past the end.
        final Object[] values = new Object[this_.size];
        int k = 0;
        if (this_.size > 0) {
            final LongHashMapEntry[] buckets = this_.buckets;
            for (int i = 0; i < buckets.length; i++) {
                for (LongHashMapEntry bucket = buckets[i]; bucket != null; bucket = bucket.next) {
                    values[k++] = bucket.value;
                }
            }
        }
        return values;
    }

    /**
     * Returns a String representation of this LongHashMap.
     * 
     * @return The String representation.
     */
    public final String toString() {
        // The capacity guesses 23 characters per value; it only sizes the initial buffer.
        final StringBuffer str = new StringBuffer(this.size * 23);
        str.append(super.toString()).append("{\n");
        final Object[] values = values();
        for (int i = 0; i < values.length; i++) {
            str.append(values[i]);
            str.append('\n');
        }
        str.append('}');
        return str.toString();
    }

    /**
     * Double the size of the hash table (minus one if the size is not a power
     * of two). Called automatically when maximum load factor is reached.
     */
    private void resize() {
        final int newlength;
        if (powerOfTwo) {
            newlength = buckets.length << 1;
        } else {
            // Growth keeps the size odd: 21, 41, 81, 161.
            newlength = (buckets.length << 1) - 1;
        }

        final LongHashMapEntry[] newtab = new LongHashMapEntry[newlength];
        for (int j = 0; j < buckets.length; j++) {
            for (LongHashMapEntry curr = buckets[j]; curr != null;) {
                final int hash;
                if (powerOfTwo) {
                    // make sure value is an int >= 0 and not greater than
          // MAX>>1
                    hash = (int) (curr.key & 0x7FFFFFFFFFFFFFFFL & newlength - 1);
                } else {
                    // Indices are recomputed against newlength, since an entry's bucket depends on
                    // the table size.
                    hash = (int) ((curr.key & 0x7FFFFFFFFFFFFFFFL) % newlength);
                }
                LongHashMapEntry next;
                if ((next = newtab[hash]) == null) {
                    newtab[hash] = curr;
                } else {
                    // Appends at the tail, so entries from one old chain keep their relative
                    // order.
                    while (next.next != null) {
                        next = next.next;
                    }
                    next.next = curr;
                }
                // curr.next is read before it is cleared; clearing it first would end the walk of
                // the old chain.
                next = curr;
                curr = curr.next;
                next.next = null; // detach from the old chain
            }
        }
        // The old table is replaced only after every entry has been moved.
        buckets = newtab;
    }
}
