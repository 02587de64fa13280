package unnamed;

/**
 * Simple HashTable implementation to store Object keys and values.
 * Keys are compared by identity.
 *
 */
public final class ObjectHashTable {

	/** The number of entries in the table */
	public int size = 0;

	/** Determines if the length of the buckets is a power of two */
	public final boolean powerOfTwo;

	/** The bucket array */
	public HashEntry2[] buckets;

	/**
	 * Load factor, expressed as a percentage of capacity
	 */
	public final int loadFactorPercent;

	public ObjectHashTable() {
		this(16,75);
	}

	/**
	 * Creates a new ObjectHashTable with 21 buckets and a load factor of 75 percent.
	 * The arguments are not used.
	 *
	 * @param k the requested initial capacity
	 * @param loadFactor the requested load factor
	 */
	private ObjectHashTable(int k, int loadFactor) {
		// c doubles 1, 2, 4, 8, 16, 32 and stops, so it never equals 21. powerOfTwo is always
		// false here and lookups take the modulo path.
		int c = 1;
		while (c < 21)
		{
			// just double it to the next power of 2.
			c <<= 1;
		}
		powerOfTwo = (c == 21);
		buckets = new HashEntry2[21];
		loadFactorPercent = 75;
	}


	/**
	 * Retrieves a value associated with a given Object
	 * @param key the key to look up
	 * @return the value, or null if there is none
	 */
	public final Object get(Object key) {

		if (key == null) throw new IllegalArgumentException();

		int h;
		// get the index based on what kind of table this is
		if (powerOfTwo) {
			// Masking with length - 1 is only a valid index when the bucket count is a power of
			// two.
			h = (key.hashCode() & 0x7fffffff) & (buckets.length - 1);
		}
		else {
			// Clearing the sign bit keeps the modulo non-negative. For example, hash -5 becomes
			// 2147483643, and 2147483643 % 21 = 18.
			h = (key.hashCode() & 0x7fffffff) % buckets.length;
		}

		HashEntry2 n;

		// Get that item in the buckets
		if ((n = buckets[h]) == null) {
			// Not in hashtable then
			return null;
		}

		do {
			// Keys match by identity only; an equal but distinct key object is not found.
			if (n.key == key)
				return n.value;
		}
		while ((n = n.next) != null);

		return null;
	}

	/**
	 * Converts the hashtable into an array.  This does not return the keys.
	 *
	 * @return an array containing all the values in the hashtable
	 */
	private Object[] toArray() {
		// Relies on size matching the number of chained entries; more entries than size would
		// overflow r.
		Object[] r = new Object[size];
		HashEntry2 n;
		int i = 0;
		ObjectHashTable t = this;
		for (int b = 0; b < t.buckets.length; b++) {
			n = t.buckets[b];
			while (n != null) {
				r[i++] = n.value;
				n = n.next;
			}
		}

		return r;
	}

	/**
	 * Returns a String representation of this Hashtable. It is not very well
	 * formated but it shows all the items stored in the table.
	 */
	public final String toString() {
		// 23 characters per item is only the starting capacity; the buffer grows as needed.
		StringBuffer sb = new StringBuffer(size * 23);
		sb.append(super.toString()).append("{\n");
		Object[] items = this.toArray();
		for(int i = 0; i < items.length; i++) {
			sb.append(items[i]).append('\n');
		}
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Each time the buckets table is rehashed, this gives you the up
	 * coming capacity.
	 */
	protected int getNextCapacity() {
		if (powerOfTwo) {
			return buckets.length << 1;
		}
		else {
			// Keeps odd capacities when not a power of two: 21 becomes 41, then 81.
			return (buckets.length << 1) - 1;
		}
	}

	/**
	 * Rehashes all the entries in the buckets obtaining a new index for them
	 * after the hashtable was doubled in size.
	 *
	 */
	public void rehash() {

		int newCap = getNextCapacity();
		HashEntry2[] newBuckets = new HashEntry2[newCap];

		HashEntry2 n, e;
		for (int b = 0; b < buckets.length; b++) {
			e = buckets[b];
			while (e != null) {
				int h;
				if (powerOfTwo) {
					// Uses the stored hash, so keys are not asked for hashCode again.
					h = (e.hash & 0x7fffffff) & (newCap - 1);
				}
				else {
					h = (e.hash & 0x7fffffff) % newCap;
				}
				n = newBuckets[h];
				if (n == null) {
					newBuckets[h] = e;
				}
				else {
					// New entries are appended at the chain tail, keeping the old relative order
					// within a bucket.
					while (n.next != null) {
						n = n.next;
					}
					n.next = e;
				}
				// The old next must be read before it is cleared, because e becomes the tail of
				// its new chain.
				n = e.next;
				e.next = null;
				e = n;
			}
		}
		buckets = newBuckets;
	}
}
