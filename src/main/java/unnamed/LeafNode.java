/*
 * Declares a leaf node holding key/value records, with firstPage and nextPage links, adding and
 * removing records, and reading or fetching leaves by page address; init returns the node for
 * chaining.
 */
package unnamed;

public interface LeafNode extends Cursor {
    boolean put(Fragment key, Fragment value);

    boolean remove(Fragment key);

    void create(int start) throws BtreeIOException;

    Fragment getKey(int index);

    int getFirstPage();

    int getNextPage();

    LeafNode locate(Fragment start, Fragment end);

    LeafNode read(ByteStore store, int start) throws BtreeIOException;

    LeafNode getPage(int pageAddr) throws BtreeIOException;

    LeafNode init(int first, int next, int dataSize, int numRecords, Rope[] records, boolean dirty);

    void setFirstPage(int page, int value) throws BtreeIOException;

    void setNextPage(int position, int value) throws BtreeIOException;
}
