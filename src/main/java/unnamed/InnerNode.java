package unnamed;

/**
 * An inner page of separator keys and child page pointers.
 */
public interface InnerNode extends Cursor {
    /**
     * Returns a separate instance; BTree keeps one as a snapshot of the root block.
     */
    Object copy();

	void setPointer(int index, int value) throws BtreeIOException;

	void create(int addr);

	int insertKey(Fragment key, int dataSize) throws BtreeIOException;

	int getFirstChild();

	int getLastChild();

	Fragment findChild(Fragment key) throws BtreeIOException;

	int indexOfKey(Fragment key) throws BtreeIOException;

	Fragment getLastKey() throws BtreeIOException;

	InnerNode getInnerAt(int offset) throws BtreeIOException;

	int getType();

	void insert(Object[] blockOffset, int dataSize ) throws BtreeIOException;

	InnerNode read(ByteStore input, int offset) throws BtreeIOException;

	InnerNode getPage(int value) throws BtreeIOException;

	void clearChild(int i);

	void removeChild(int pageAddr) throws BtreeIOException;


    InnerNode init(int type, Rope[] dataPages, int address, int startPage, int nextPage, boolean b, int l);

	int insertAt(int lowerChild, Fragment key2, int value) throws BtreeIOException;


	void truncate(int pageAddr) throws BtreeIOException;
}
