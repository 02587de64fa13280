/*
 * Mutable key and byte-array value pair yielded by BTreeEntryEnumeration.
 */
package unnamed;

public final class BTreeEntry {
    public String key = null;
    public byte[] value = null;
}
