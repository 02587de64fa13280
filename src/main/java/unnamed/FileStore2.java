/*
 * Sets up a B-tree's paged storage: a leaf pager and an inner pager as caches, then one block file
 * for index pages and one for data pages. Page sizes are checked before any file is opened. The
 * header is then either reset or read from disk. Deleting a store removes numbered MIDP record
 * stores, each named by appending 0, 1, 2 and so on to a base name until one is missing.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FileStore2 extends Btree implements PageStore {

	public FileStore2() {
	}

	public FileStore2(String key_store_name, String value_store_name,
			int init_index_size, int init_data_size, int index_page_size,
			int data_page_size, boolean delete_old_files)
			throws BtreeException {
		dataFileName = key_store_name;
		indexFileName = value_store_name;
		if (delete_old_files)
			deleteStores(key_store_name, value_store_name);
		indexCache = getPageFactory().createLeafPager(init_index_size, 0, this);
		dataCache = getPageFactory().createInnerPager(init_data_size, 0, this);
		// Both sizes must lie in 512..65024, and the data size must be a whole multiple of the
		// index size: index 1024 with data 4096 passes, while index 2048 with data 3072 fails
		// because 3072 % 2048 is 1024.
		if (index_page_size > 65024) {
			throw new BtreeRecordException(
					"Index page size cannot exceed maximum index page size (65024 bytes)");
		}

		if (data_page_size > 65024) {
			throw new BtreeRecordException(
					"Data page size cannot exceed maximum data page size (65024 bytes)");
		}
		if (index_page_size < 512) {
			throw new BtreeRecordException(
					"Index page size must exceed minimum index page size (512 bytes)");
		}

		if (data_page_size < 512) {
			throw new BtreeRecordException(
					"Data page size must exceed minimum data page size (512 bytes)");
		}
		if (index_page_size > data_page_size) {
			throw new BtreeRecordException(
					"Index page size cannot exceed data page size ");
		}
		if (data_page_size % index_page_size != 0) {
			throw new BtreeRecordException(
					"Data page size must be an even multiple of the index page size");
		}

		this.indexPageSize = index_page_size;
		this.dataPageSize = data_page_size;
		if (indexFile != null) {
			indexFile.close();
			indexFile = null;
		}
		indexFile = new BlockFile(value_store_name, index_page_size, 0, delete_old_files);

		if (dataFile != null) {
			dataFile.close();
			dataFile = null;
		}
		dataFile = new BlockFile(key_store_name, data_page_size, 0, delete_old_files);
		// When old stores were just deleted a fresh header is written; otherwise the header
		// already stored is loaded.
		if (delete_old_files) {

			resetHeader();

		} else {

			readHeader();

		}
	}

	public final void clear() {
		deleteStores(dataFileName, indexFileName);
	}

	private void deleteStores(String key_store_name, String value_store_name) {
		deleteStoreFiles(key_store_name);
		deleteStoreFiles(value_store_name);
	}

	private void deleteStoreFiles(String rs_name) {
		// Tries suffixes 0, 1, 2 and so on, and returns at the first store that does not exist; a
		// failure that survives the retry ends the walk through the outer catch.
		int rsid = 0;
		try {
			while (true) {
				try {
					Thread.sleep(500);
					RecordStoreWrapper.deleteRecordStore(rs_name
							+ Integer.toString(rsid));

					Log.debug("deleteRecordStore "
							+ rs_name + Integer.toString(rsid));
				} catch (RecordStoreNotFoundException exc2) {

					return;

				} catch (RecordStoreException exc) {
					// MIDP refuses to delete an open record store, so the store is fully closed
					// and deletion is tried once more.
					closeStore(rs_name + Integer.toString(rsid));
					RecordStoreWrapper.deleteRecordStore(rs_name
							+ Integer.toString(rsid));
				}
				rsid++;
			}
		} catch (Exception e) {

		}
	}

	private static void closeStore(String name) {
		int done = 0;
		RecordStoreWrapper rs = null;
		try {
			rs = RecordStoreWrapper.open(name, false);
		} catch (Exception e) {

			return;
		}
		// MIDP counts each open of a record store and only closes it when that count reaches zero,
		// so close is repeated until the store reports it is no longer open.
		while (done == 0) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreNotOpenException exc) {
				done = 1;
			} catch (RecordStoreException exc1) {

			}
		}
	}

	/**
	 * All stores share one PageFactory held in a static field, created on first use.
	 */
	public final NodeFactory getPageFactory() {
		if (pageFactory == null) {
			if (PageFactory.instance == null)
				PageFactory.instance = new PageFactory();
			pageFactory = PageFactory.instance;
		}
		return pageFactory;
	}

	public static PageStore create(String dbname_prefix, int keys_cache_size,
			int values_cache_size, int key_page_size, int value_page_size)
			throws BtreeException {

		// Keeps existing stores, so the constructor reads the stored header.
		return new FileStore2(dbname_prefix + ".DAT", dbname_prefix + ".IND",
				keys_cache_size, values_cache_size, key_page_size,
				value_page_size, false);
	}
}
