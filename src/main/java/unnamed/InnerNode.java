/*
 * Declares the operations of a node that maps keys to child pointers: finding and inserting child
 * entries, removing entries, tracking a parent pointer, and loading nodes by offset or from a
 * ByteStore.
 */
package unnamed;

public interface InnerNode extends Cursor {
    /**
     * Returns a separate instance; PageManager keeps one as a snapshot of the root block.
     */
    Object copy();

	void removeEntry(int pointer, int self) throws BtreeIOException;

	void initRoot(int self);

	int lookupChild(Fragment key, int self) throws BtreeIOException;

	int firstPointer();

	int getParent();

	Fragment find(Fragment key) throws BtreeIOException;

	int childIndexFor(Fragment key) throws BtreeIOException;

	Fragment getFirstKey() throws BtreeIOException;

	InnerNode getOrLoad(int offset) throws BtreeIOException;

	int getType();

	void insertEntry(Object[] entry, int pointer) throws BtreeIOException;

	InnerNode readFrom(ByteStore input, int offset) throws BtreeIOException;

	InnerNode getPage(int value) throws BtreeIOException;

	void setParent(int pointer);

	void updateParents(int pointer) throws BtreeIOException;


    /**
     * Fills the node from the given parts and returns it, so a new node can be built and used in
     * one expression.
     */
    InnerNode setContents(int parent, Rope[] records, int dataSize, int numRecords, int type, boolean dirty, int leftmost);

	int insertKey(int child, Fragment key, int self) throws BtreeIOException;


	void checkSize(int pointer) throws BtreeIOException;
}
