package unnamed;

/**
 * Int-keyed hash table whose buckets are filled directly by its user (PropertyMap); the bucket
 * count stays a power of two.
 */
public final class IntHashtable2 {

    public HashEntry[] buckets = new HashEntry[16];
    public int count;
    /** Fill, in percent of the bucket count, above which the table grows. */
    public int loadFactor = 75;
    public boolean isPowerOfTwo = true;

    /** Doubles the buckets and re-chains every entry. */
    public final void grow() {
        HashEntry[] old = buckets;
        buckets = new HashEntry[old.length << 1];
        for (int i = 0; i < old.length; i++) {
            HashEntry e = old[i];
            while (e != null) {
                HashEntry next = e.next;
                // Clearing the sign bit keeps negative keys in range; masking by length minus 1
                // works only for a power-of-two length. Key -1 in 32 buckets lands in 31.
                int index = e.key & 0x7fffffff & buckets.length - 1;
                // Entries are pushed at chain heads, so chain order can reverse after growing.
                e.next = buckets[index];
                buckets[index] = e;
                e = next;
            }
        }
    }

    /** The values in bucket order, each chain from its head. */
    public final Object[] values() {
        // Relies on count matching the chained entries; whoever fills buckets directly must keep
        // it in step.
        Object[] values = new Object[count];
        int n = 0;
        for (int i = 0; i < buckets.length; i++) {
            for (HashEntry e = buckets[i]; e != null; e = e.next) {
                values[n++] = e.value;
            }
        }
        return values;
    }
}
