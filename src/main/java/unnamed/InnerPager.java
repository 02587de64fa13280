/*
 * Caches inner nodes over the data file. With zero capacity every get reads from the file and
 * every put writes straight to it; otherwise pages go through the inherited cache.
 */
package unnamed;

public final class InnerPager extends PageCache implements PageStore2 {

	public InnerPager(int cacheSize, int pageSize, PageStore memory) {
		super(cacheSize, pageSize, memory);
	}

	public final Cursor loadPage(int offset) throws BtreeIOException {
		return btree.readBlockFrom(offset, btree.getDataFile());
	}

	public final Cursor getPage(int address, boolean writing) throws BtreeIOException {
		if (this.capacity == 0) {
			return loadPage(address);
		}
		return (InnerNode) getCachedPage(address, writing);
	}

	public final void putPage(int offset, Cursor page, boolean reading) throws BtreeIOException {
		if (this.capacity > 0) {
			putCachedPage(offset, page);
		} else {
			((InnerNode)page).writeTo(offset, btree.getDataFile());
		}
	}

	/**
	 * Writes a cached slot back to the data file only when its hasPrevious() reports true; other
	 * slots are skipped.
	 */
	public final void writePage(int slot, int offset) throws BtreeIOException {
		if (cachedPages[slot].hasPrevious()) {
			((InnerNode)cachedPages[slot]).writeTo(offset, btree.getDataFile());
		}
	}
}
