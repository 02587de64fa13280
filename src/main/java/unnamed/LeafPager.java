/*
 * Same scheme as InnerPager, but for leaf nodes over the index file. Zero capacity means direct
 * loads through loadNode and direct writes; otherwise the inherited cache holds pages.
 */
package unnamed;

public final class LeafPager extends PageCache implements PageStore2 {

	public LeafPager(int cacheSize, int pageSize, PageStore memory) {
		super(cacheSize, pageSize, memory);
	}

	public final Cursor loadPage(int id) throws BtreeIOException {
		return btree.loadNode(id, btree.getIndexFile());
	}

	public final Cursor getPage(int address, boolean writing) throws BtreeIOException {
		if (this.capacity == 0) {
			return loadPage(address);
		}
		return (LeafNode) getCachedPage(address, writing);
	}

	public final void putPage(int address, Cursor page, boolean reading) throws BtreeIOException {
		if (this.capacity > 0) {
			putCachedPage(address, page);
		} else {
			((LeafNode)page).writeTo(address, btree.getIndexFile());
		}
	}

	/**
	 * Flushes a cached slot to the index file only when its hasPrevious() is true.
	 */
	public final void writePage(int slot, int address) throws BtreeIOException {
		if (cachedPages[slot].hasPrevious()) {
			((LeafNode)cachedPages[slot]).writeTo(address, btree.getIndexFile());
		}
	}
}
