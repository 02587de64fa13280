package unnamed;

/** One int-keyed entry of an IntHashtable2 bucket chain. */
public final class HashEntry {

    public final int key;
    public Object value;
    /**
     * Next entry in the same bucket chain; null ends the chain.
     */
    public HashEntry next;

    public HashEntry(int key, Object value) {
        this.key = key;
        this.value = value;
    }
}
