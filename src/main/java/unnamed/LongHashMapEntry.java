package unnamed;

/**
 * An entry for <code>LongHashMap</code>.
 * 
 */
final class LongHashMapEntry {

    /**
     * Key.
     */
    public final long key;
    /**
     * Value.
     */
    public Object value;
    /**
     * Next <code>LongHashMapEntry</code> in the collision chain, or
     * <code>null</code> if none.
     */
    public LongHashMapEntry next;

    /**
     * Constructor.
     * 
     * @param thiskey
     *            Key
     * @param thisvalue
     *            Value
     */
    public LongHashMapEntry(final long thiskey, final Object thisvalue) {
        super();
        // The key never changes after construction; value is overwritten in place when put sees
        // the same key, and next starts as null, marking the end of a chain.
        this.key = thiskey;
        this.value = thisvalue;
    }
}
