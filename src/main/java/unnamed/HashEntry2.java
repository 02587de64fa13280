package unnamed;

/**
 * Public object class for storing values into a hashtable
 *
 */
public final class HashEntry2 {

	public final Object key;

	public Object value;

	/**
	 * The hash is stored so rehash can place the entry without calling key.hashCode again.
	 */
	public final int hash;

	/**
	 * Next entry in the same bucket chain, or null at the end.
	 */
	public HashEntry2 next;

	public HashEntry2(final int hash, final Object key, final Object value) {
		this.hash = hash;
		this.key = key;
		this.value = value;
	}
}
