/*
 * Declares the page-based key store behind the tree. It covers lookup, add and remove by key,
 * separate index and data pages each with a count, free page, cache, file and allocator, plus
 * commit, rollback and close.
 */
package unnamed;

/**
 * Page-based key storage; close flushes it and closes its files.
 */
public interface PageStore
{
	void close() throws BtreeIOException;

	/**
	 * The two createRope overloads match Rope's two constructors: one takes an int weight, the
	 * other a third fragment.
	 */
	Rope createRope(Fragment first, Fragment second, int weight);

	Rope createRope(Fragment first, Fragment second, Fragment third);

	void clear() throws BtreeIOException;

	Fragment find(Fragment key) throws BtreeIOException, BtreeRecordException;

	int getDataPageSize();

	int getIndexPageCount();

	int getDataPageCount();

	int getFirstLeafPage();

	Fragment[] listPages() throws BtreeIOException;

	void reset() throws BtreeIOException;

	void setName(String name) throws BtreeIOException;

	boolean isEmpty();

	void setIndexPageCount(int count);

	void setDataPageCount(int count);

	void setFirstLeafPage(int pageId);

	void setRootIndexPage(int pageId);

	void commit() throws BtreeIOException;

	LeafNode createLeafNode();

	InnerNode createInnerNode();

	Fragment createChunk(byte[] bytes);

	Fragment createChunkFromString(String str);

	InnerNode insert(Object[] keyList) throws BtreeIOException;

	void flushAll() throws BtreeIOException;

	PageStore2 getIndexCache();

	ByteStore getIndexFile();

	/**
	 * getNode, readNode and loadNode return leaf nodes, while getBlock, loadBlock, readBlock and
	 * getRootPage return inner nodes.
	 */
	LeafNode getNode(int nodeId);

	int getIndexCacheCapacity();

	byte[] getKeyBytes();

	int getIndexPageSize();

	int getFreeIndexPage();

	int getFreeDataPage();

	int allocateIndexPage() throws BtreeIOException;

	int allocateDataPage() throws BtreeIOException;

	int getDataCacheCapacity();

	byte[] getBytes();

	PageStore2 getDataCache();

	ByteStore getDataFile();

	InnerNode getBlock(int blockId);

	InnerNode loadBlock(int blockId) throws BtreeIOException;

	int getRootIndexPage();

	InnerNode getRootPage();

	/**
	 * Adds the key with its data, and commits at once when commitNow is set.
	 */
	boolean add(Fragment key, Fragment data, boolean commitNow) throws BtreeIOException, BtreeRecordException;

	/**
	 * putPage files a leaf node under an id; putPage2 does the same for an inner node.
	 */
	void putPage(int nodeId, LeafNode block);

	void putPage2(int nodeId, InnerNode node);

	LeafNode readNode(int nodeId) throws BtreeIOException;

	/**
	 * Like readNode, but reads from the ByteStore passed in instead of a store chosen by the
	 * implementation.
	 */
	LeafNode loadNode(int nodeId, ByteStore byteStore) throws BtreeIOException;

	InnerNode readBlock(int blockId) throws BtreeIOException;

	/**
	 * Reads the block for the id from the given byte store.
	 */
	InnerNode readBlockFrom(int blockId, ByteStore byteStore) throws BtreeIOException;

	/**
	 * Takes commitNow like add, but declares no checked exceptions.
	 */
	boolean remove(Fragment key, boolean commitNow);

	void rollback();

	void setFreeIndexPage(int pageId);

	void setFreeDataPage(int pageId);

	void setRootPage(InnerNode page);
}
