/*
 * Keeps named byte-array records in a page tree built on paired ".IND" and ".DAT" record stores,
 * and adds open, batched commit, rollback and lookup around it. A store is built with validated
 * page sizes and may be given cache sizes; open must then run before any read or write, and close
 * commits and releases the tree. By default each write is committed and flushed at once, while
 * beginUpdate switches to batch mode, where writes mark the store dirty and endUpdate or rollback
 * settles them. Writes and lookups that hit an ArrayIndexOutOfBoundsException close and reopen the
 * tree once and retry. The enumerations read the tree field directly and move its shared cursor.
 */
package unnamed;

import java.util.Enumeration;

public final class BTreeObjectStore {

    /**
     * Package-visible so the enumerations can walk it; it is null whenever the store is not open.
     */
    PageStore tree;

    private String name;
    /**
     * Page sizes default to 512; the three-argument constructor accepts 512 to 64000 inclusive.
     */
    private int indexPageSize = 512;
    private int dataPageSize = 512;
    /**
     * Cache sizes reach the tree only at open, which is why the setters refuse changes once the
     * store is open.
     */
    private int indexCacheSize = 0;
    private int dataCacheSize = 0;
    private boolean isOpen = false;
    /**
     * True means the tree commits each write and the store flushes it immediately; false means a
     * batch begun by beginUpdate is in progress.
     */
    private boolean autoCommit = true;
    /**
     * Set by any write made in batch mode before the write runs, so a batch whose write failed can
     * still be rolled back.
     */
    private boolean dirty = false;

    public BTreeObjectStore(String name) {
        new Trace();

        if (StringUtil3.isBlank(name)) {
            throw new IllegalArgumentException("Illegal name parameter opening BTreeStore");
        }

        this.name = name;
    }

    public BTreeObjectStore(String name, int indexPageSize, int dataPageSize) {
        new Trace();

        if (StringUtil3.isBlank(name)) {
            throw new IllegalArgumentException("Illegal name parameter opening BTreeStore");
        }

        if (indexPageSize < 512 || indexPageSize > 64000) {
            throw new IllegalArgumentException("Illegal index page size of " + indexPageSize);
        }

        if (dataPageSize < 512 || dataPageSize > 64000) {
            throw new IllegalArgumentException("Illegal data page size of " + dataPageSize);
        }

        this.name = name;
        this.indexPageSize = indexPageSize;
        this.dataPageSize = dataPageSize;
    }

    /**
     * Dumps each numbered index store ("name.IND0", "name.IND1", and so on) and then each data
     * store. The exception raised on the first number that cannot be opened is what ends each
     * endless loop, so any Exception ends a loop silently, and only throwables that are not
     * Exceptions are logged.
     */
    private void diagnoseTree() {

        try {

        try {
            int i = 0;
            for (; ;) {
                RecordStoreWrapper rs = RecordStoreWrapper.open(name + ".IND" + i, false);
                HexUtil.dumpRecordStore(rs);
                rs.closeRecordStore();
                ++i;
            }
        } catch (Exception ex) {
            // finished
        }

        try {
            int i = 0;
            for (; ;) {
                RecordStoreWrapper rs = RecordStoreWrapper.open(name + ".DAT" + i, false);
                HexUtil.dumpRecordStore(rs);
                rs.closeRecordStore();
                ++i;
            }
        } catch (Exception ex) {
            // finished
        }

        } catch (Throwable ex) {
            Log.errorWithCause("Unexpected error in BTreeObjectStore::diagnoseTree", ex);
        }
    }

    public final void setIndexCacheSize(int size) {
        // Range is checked before state, so an out-of-range size is reported as
        // IllegalArgumentException even on an open store.
        if (size < 0 || size > 512) {
            throw new IllegalArgumentException("Index cache size must be between 0 and 512 inclusive.");
        }
        if (isOpen) {
            throw new IllegalStateException("Cache sizes must be set before opening the tree.");
        }
        indexCacheSize = size;
    }

    public final void setDataCacheSize(int size) {
        if (size < 0 || size > 512) {
            throw new IllegalArgumentException("Data cache size must be between 0 and 512 inclusive.");
        }
        if (isOpen) {
            throw new IllegalStateException("Cache sizes must be set before opening the tree.");
        }
        dataCacheSize = size;
    }

    /**
     * Opens the existing tree or, when create is true and opening fails, builds one first. Every
     * failure runs diagnoseTree; the already-open IllegalStateException is caught by the Throwable
     * handler below and surfaces as a StoreException.
     */
    public final void open(boolean create) throws StoreException {
        new Trace();

        try {
            if (isOpen) {
                throw new IllegalStateException("BTreeStore " + name + " is already open.");
            }

            try {
                // A BtreeException here is taken to mean the existing stores cannot be opened,
                // which is the only case that leads to creation.
                tree = FileStore2.create(name, indexCacheSize, dataCacheSize, indexPageSize, dataPageSize);
            } catch (BtreeException ex) {
                if (!create) {
                    throw new StoreException("Error occurred opening tree " + name + ". " + ex.getMessage());
                } else {
                    try {
                        // Builds the tree from the ".DAT" and ".IND" names with a final true flag,
                        // closes it, then opens it again through FileStore2.create, so both paths
                        // end with a tree obtained the same way.
                        tree = new FileStore2(name + ".DAT", name + ".IND", indexCacheSize, dataCacheSize,
                                indexPageSize, dataPageSize, true);
                        tree.close();
                        tree = FileStore2.create(name, indexCacheSize, dataCacheSize,
                                indexPageSize, dataPageSize);
                    } catch (Exception ex2) {
                        try {
                            // Cleanup errors are ignored so that the reported error is the one
                            // from creation.
                            tree.clear();
                        } catch (Exception ex3) {
                        }
                        tree = null;
                        throw new StoreException("Error occurred creating tree " + name + ". " + ex2.getMessage());
                    }
                }
            }

            isOpen = true;
            // A reopen always starts outside batch mode, which is why the retry paths call
            // beginUpdate again.
            autoCommit = true;
            if (Log.isTraceEnabled()) {
                // Counting walks every record and resets the tree cursor, so this trace costs a
                // full scan.
                Log.trace("Opened tree " + name + " with " + getNumRecords() + " indices.");
            }
        } catch (StoreException ex) {
            diagnoseTree();
            throw ex;
        } catch (Throwable th) {
            System.gc();
            diagnoseTree();
            th.printStackTrace();
            throw new StoreException("Error occurred opening tree "
                    + name + ". \r\n" + th.toString());
        }
    }

    /**
     * Does nothing if the store is not open. A commit failure throws before the close, leaving the
     * tree open and isOpen true; dirty is not cleared here.
     */
    public final void close() throws StoreException {
        new Trace();

        if (!isOpen) {
            return;
        }
        try {
            // Committing first means close makes a pending batch permanent, including the close
            // inside the retry paths.
            tree.commit();
        } catch (BtreeException ex) {
            throw new StoreException("Error committing tree " + name + ". " + ex.getMessage());
        }

        try {
            tree.close();
        } catch (BtreeException ex) {
            throw new StoreException("Error closing tree " + name + ". " + ex.getMessage());
        }

        tree = null;
        isOpen = false;
        autoCommit = true;
    }

    /**
     * Only switches the mode; calls are not counted, so a single endUpdate ends the batch however
     * many beginUpdate calls preceded it.
     */
    public final void beginUpdate() {
        new Trace();

        autoCommit = false;
    }

    public final void endUpdate() throws StoreException {
        new Trace();

        // Commits only if something was written during the batch. A commit failure is thrown and
        // leaves dirty set, so rollback() can still discard the batch.
        if (!autoCommit) {
            autoCommit = true;
            if (dirty) {
                try {
                    tree.commit();
                    tree.flushAll();
                } catch (BtreeException ex) {
                    throw new StoreException("Error committing tree. " + ex.getMessage());
                }
            }
        }
        dirty = false;
    }

    /**
     * Undoes a batch only when it wrote something; on failure autoCommit stays false and dirty
     * stays true, so the call can be repeated.
     */
    public final void rollback() throws StoreException {
        new Trace();

        try {
            if (dirty) {
                tree.rollback();
                tree.flushAll();
                dirty = false;
            }
            autoCommit = true;
        } catch (BtreeException ex) {
            throw new StoreException("Error rolling back tree " + name +
                    ". " + ex.getMessage());
        }
    }

    public final void add(byte[] data, String key) throws StoreException {
        new Trace();

        if (StringUtil3.isBlank(key)) {
            throw new IllegalArgumentException("Illegal empty name argument in key.");
        }
        if (!isOpen) {
            throw new IllegalStateException("BTreeObjectStore " + name + " is not open.");
        }

        // Flagged before the write so the flag is set even if the write throws.
        if (!autoCommit) {
            dirty = true;
        }

        Fragment keyRecord = tree.createChunkFromString(key);
        Fragment dataRecord = tree.createChunk(data);

        try {
            try {
                // The tree commits this write itself only when autoCommit is passed as true.
                tree.add(keyRecord, dataRecord, autoCommit);
            } catch (ArrayIndexOutOfBoundsException ex) {
                boolean wasAutoCommitting = autoCommit;
                close();
                open(true);
                if (!wasAutoCommitting) {
                    beginUpdate();
                }
                tree.add(keyRecord, dataRecord, wasAutoCommitting);
            }

            // After a retry, autoCommit again holds its value from before the call, so flushing
            // follows the caller's mode.
            if (autoCommit) {
                tree.flushAll();
            }
        } catch (BtreeException ex) {
            throw new StoreException("Error adding key " + key +
                    " to tree. " + ex.getMessage());
        }
    }

    /**
     * Takes the same write path as add and returns whatever the tree's add reports for this key.
     */
    public final boolean update(String key, byte[] data) throws StoreException {
        new Trace();

        if (StringUtil3.isBlank(key)) {
            throw new IllegalArgumentException("Illegal empty name argument in key.");
        }
        if (!isOpen) {
            throw new IllegalStateException("BTreeObjectStore " + name + " is not open.");
        }

        if (!autoCommit) {
            dirty = true;
        }

        Fragment keyRecord = tree.createChunkFromString(key);
        Fragment dataRecord = tree.createChunk(data);

        try {
            boolean result;
            try {
                result = tree.add(keyRecord, dataRecord, autoCommit);
            } catch (ArrayIndexOutOfBoundsException ex) {
                boolean wasAutoCommitting = autoCommit;
                close();
                open(true);
                if (!wasAutoCommitting) {
                    beginUpdate();
                }
                result = tree.add(keyRecord, dataRecord, wasAutoCommitting);
            }

            if (autoCommit) {
                tree.flushAll();
            }

            return result;
        } catch (BtreeException ex) {
            throw new StoreException("Error updating key " + key +
                    " in tree. " + ex.getMessage());
        }
    }

    /**
     * Removes the key with the same auto-commit, dirty flag and single-retry handling as add.
     */
    public final void remove(String key) throws StoreException {
        new Trace();

        if (StringUtil3.isBlank(key)) {
            throw new IllegalArgumentException("Illegal empty name argument in key.");
        }
        if (!isOpen) {
            throw new IllegalStateException("BTreeObjectStore " + name + " is not open.");
        }

        if (!autoCommit) {
            dirty = true;
        }

        Fragment keyRecord = tree.createChunkFromString(key);
        try {
            try {
                tree.remove(keyRecord, autoCommit);
            } catch (ArrayIndexOutOfBoundsException ex) {
                boolean wasAutoCommitting = autoCommit;
                close();
                open(true);
                if (!wasAutoCommitting) {
                    beginUpdate();
                }
                tree.remove(keyRecord, wasAutoCommitting);
            }

            if (autoCommit) {
                tree.flushAll();
            }
        } catch (BtreeException ex) {
            throw new StoreException("Error removing key " + key + " in tree. " +
                    ex.getMessage());
        }
    }

    /**
     * Returns the value bytes for a key, or null when the tree is empty or lacks the key. Lookups
     * use the same single close-and-reopen retry as writes; an ArrayIndexOutOfBoundsException that
     * escapes the retry dumps the stores through diagnoseTree before it is wrapped.
     */
    public final byte[] getRecord(String name) throws StoreException {
        new Trace();

        if (StringUtil3.isBlank(name)) {
            throw new IllegalArgumentException("Illegal empty name argument in key.");
        }
        if (!isOpen) {
            // this.name is needed because the parameter shadows the store's name.
            throw new IllegalStateException("BTreeObjectStore " + this.name + " is not open.");
        }

        try {

            if (tree.isEmpty()) {
                return null;
            }
            Fragment dataRecord = null;
            Fragment key = tree.createChunkFromString(name);
            try {
                dataRecord = tree.find(key);
            } catch (ArrayIndexOutOfBoundsException ex) {
                boolean wasAutoCommitting = autoCommit;
                close();
                open(true);
                if (!wasAutoCommitting) {
                    beginUpdate();
                }
                dataRecord = tree.find(key);
            }
            if (dataRecord == null) {
                return null;
            }

            byte[] dataBytes = dataRecord.toBytes();
            return dataBytes;
        } catch (ArrayIndexOutOfBoundsException ex) {
            diagnoseTree();
            throw new StoreException("Error retrieving key " + name + " in tree. " +
                    ex.getMessage());
        } catch (BtreeException ex) {
            throw new StoreException("Error retrieving key " + name + " in tree. " +
                    ex.getMessage());
        }
    }

    /**
     * Closes without committing and then clears the tree, so any pending batch is discarded. A
     * close failure leaves isOpen true, and autoCommit and dirty keep their values.
     */
    public final void destroy() throws StoreException {
        if (!isOpen) {
            throw new IllegalStateException("Tree " +
                    name +
                    " must be opened to destroy it.");
        }

        try {
            tree.close();
        } catch (BtreeException ex) {
            throw new StoreException("Error closing tree " + name +
                    ". " + ex.getMessage());
        }

        try {
            tree.clear();
        } catch (BtreeException ex) {
            throw new StoreException("Error destroying tree " +
                    name + ". " + ex.getMessage());
        }
        tree = null;
        isOpen = false;
    }

    /**
     * Counts by walking every key and value pair from the start, so the cost grows with the store
     * and the shared cursor is left at the end; with three stored keys, listPages returns three
     * pairs and then a non-pair, giving 3.
     */
    public final int getNumRecords() throws StoreException {
        if (!isOpen) {
            throw new IllegalStateException("Tree " +
                    name +
                    " must be opened to get number of records.");
        }
        try {
            int count = 0;
            if (!tree.isEmpty()) {
                tree.reset();
                Fragment[] entries = tree.listPages();
                while (entries != null && entries.length == 2 && entries[0] != null && entries[1] != null) {
                    count++;
                    entries = tree.listPages();
                }
            }
            return count;
        } catch (BtreeException ex) {
            throw new StoreException("Error retrieving record count for tree " +
                    name + ". " + ex.getMessage());
        }
    }

    public final boolean hasRecord(String name) throws StoreException {
        if (StringUtil3.isBlank(name)) {
            throw new IllegalArgumentException("Illegal empty name argument in key.");
        }
        if (!isOpen) {
            throw new IllegalStateException("Tree " +
                    this.name +
                    " must be opened to test for record.");
        }
        // The whole value is fetched through getRecord just to test it for null.
        return (this.getRecord(name) != null) ? true : false;
    }

    /**
     * The enumeration yields BTreeEntry objects with key and value, limited to keys that start
     * with prefix; a whitespace-only prefix gives every entry.
     */
    public final Enumeration getRecordNamesWithPrefix(String prefix) {
        if (!isOpen) {
            throw new IllegalStateException("Tree " +
                    name +
                    " must be opened to get record names.");
        }
        return new BTreeEntryEnumeration(this, prefix);
    }

    /**
     * Yields key strings only, starting from the first key.
     */
    public final Enumeration getAllRecordNames() {
        if (!isOpen) {
            throw new IllegalStateException("Tree " +
                    name +
                    " must be opened to get record names.");
        }
        return new BTreeKeyEnumeration(this);
    }

    /**
     * Reports true only when both first stores of a tree are listed, for storeName "orders"
     * meaning "orders.IND0" and "orders.DAT0". Higher-numbered stores are not checked, and a null
     * listing gives false.
     */
    public static boolean storeExists(String storeName) {
        boolean indFound = false;
        boolean datFound = false;
        String[] rsNames = RecordStoreWrapper.listRecordStores();
        if (rsNames == null) {
            return false;
        }
        for (int r = 0; r < rsNames.length; r++) {
            String rsName = rsNames[r];
            if (rsName.equals(storeName + ".IND0")) {
                indFound = true;
            }
            if (rsName.equals(storeName + ".DAT0")) {
                datFound = true;
            }
            if (indFound && datFound) {
                break;
            }
        }
        return (indFound && datFound) ? true : false;
    }
}
