/*
 * Keeps a B-tree in two files of fixed-size pages, an index file and a data file. New pages are
 * either appended as zeroed bytes or taken from the head of a free-page chain. Counters and the
 * root page id sit in a ten-field header of unsigned shorts at the start of the index file, which
 * flushAll writes and readHeader reads. Node creation, reading and caching go to the subclass's
 * NodeFactory and to a PageManager built on first use. add and remove send a key through the
 * in-memory root to one leaf, change that leaf, update the parent entry when the leaf's first key
 * changes, and can commit at once. listPages and setName share a cursor of page, page id and
 * position for walking leaves in key order.
 */
package unnamed;

/**
 * Keeps one index file and one data file, each allocated in fixed-size pages with a free-page
 * chain and a header of counters written by flushAll and read back by readHeader.
 */
public abstract class Btree implements PageStore {
  /**
   * Built on the first getPageManager call; readHeader sets it back to null so that the next call
   * rebuilds it.
   */
  private PageManager pageManager;

  public PageStore2 indexCache;
  public PageStore2 dataCache;
  protected NodeFactory pageFactory;

  // B Tree parameters
  private byte[] indexPageTypes;
  private byte[] dataPageTypes;
  public ByteStore indexFile;
  public ByteStore dataFile;
  /**
   * Page id of the root node; 0 means no tree yet, and add then builds the root through initRoot.
   */
  private int rootIndexPage;
  public int dataPageSize;
  public int indexPageSize;
  /**
   * Page ids are handed out as ++count, so the first page is 1 and id 0 can stand for "no page" in
   * the free chains and links.
   */
  private int indexPageCount;
  private int dataPageCount;
  /**
   * Heads of the free-page chains; 0 means the chain is empty and allocation appends a new page
   * instead.
   */
  private int freeIndexPage;
  private int freeDataPage;
  /**
   * Leaf where listPages starts a walk when no cursor page is set.
   */
  private int firstLeafPage;
  private LeafNode currentPage;
  private int currentPosition;
  /**
   * A value of 0 means no walk is in progress; reset and the end of listPages both put it back to
   * 0.
   */
  private int currentPageId;
  /**
   * Root node kept in memory; find, add, remove and setName all start from it.
   */
  private InnerNode rootPage;
  public String indexFileName;
  public String dataFileName;

  /**
   * Does nothing unless an index file is set. The caches and the header are flushed first so that
   * nothing is lost when the data file and then the index file are closed.
   */
  public final void close() throws BtreeIOException {
    new Trace();
    if(this.indexFile != null) {
      this.flushAll();
      this.dataFile.close();
      this.indexFile.close();
    }
  }

  /**
   * The page manager commits its pending pages and is then initialised again against this tree.
   */
  public final void commit() throws BtreeIOException {
    new Trace();
    this.getPageManager().commit();
    this.getPageManager().init(this);
  }

  /**
   * args[0] holds the key Fragment, args[2] an offset, args[3] a page reference and args[4] a
   * child page id. When args[4] is 0 the root gets kind 1 with args[2] as offset and args[3] as
   * reference. Otherwise it gets kind 0 pointing at page args[4], with offset -1. For example,
   * initRoot passes {key, 1, 0, 0, pageId}, which gives kind 0 and reference pageId.
   */
  public final InnerNode insert(Object[] args) throws BtreeIOException {
    Fragment key = (Fragment)args[0];
    int offset = -1;
    // The new root's page id comes from allocateDataPage and is stored as rootIndexPage before the
    // node is built.
    this.rootIndexPage = this.allocateDataPage();
    int pageRef;
    int pageKind;
    if(((Integer)args[4]).intValue() == 0) {
      pageKind = 1;
      offset = ((Integer)args[2]).intValue();
      pageRef = ((Integer)args[3]).intValue();
    } else {
      pageKind = 0;
      pageRef = ((Integer)args[4]).intValue();
    }

    Rope[] ropes = new Rope[]{this.createRope(key, key, pageRef)};
    // A one-entry root whose single rope has the key on both sides and points at pageRef, sized by
    // the key length.
    this.rootPage = this.createInnerNode().setContents(0, ropes, key.length(), 1, pageKind, true, offset);
    this.rootPage.checkSize(this.rootIndexPage);
    return this.rootPage;
  }

  public final void flushAll() throws BtreeIOException {
    new Trace();
    // Cached pages are written out before the header, so the page counts in the header match what
    // the files hold.
    if(this.indexCache != null) {
      this.indexCache.flush();
    }

    if(this.dataCache != null) {
      this.dataCache.flush();
    }

    // Header order is indexPageCount, dataPageCount, freeIndexPage, freeDataPage, indexPageSize,
    // dataPageSize, two zero fields, rootIndexPage, firstLeafPage; readHeader reads the same ten
    // fields in this order.
    this.indexFile.seek(0L);
    this.indexFile.writeShort(this.indexPageCount);
    this.indexFile.writeShort(this.dataPageCount);
    this.indexFile.writeShort(this.freeIndexPage);
    this.indexFile.writeShort(this.freeDataPage);
    this.indexFile.writeShort(this.indexPageSize);
    this.indexFile.writeShort(this.dataPageSize);
    this.indexFile.writeShort(0);
    this.indexFile.writeShort(0);
    this.indexFile.writeShort(this.rootIndexPage);
    this.indexFile.writeShort(this.firstLeafPage);
    this.dataFile.flush();
    this.indexFile.flush();
  }

  /**
   * Throws BtreeRecordException if there is no root or the root has no entries; otherwise the root
   * node does the lookup.
   */
  public final Fragment find(Fragment key) throws BtreeIOException, BtreeRecordException {
    if(this.rootPage != null && this.rootPage.getCount() != 0) {
      return this.rootPage.find(key);
    } else {
      throw new BtreeRecordException("Btree is empty");
    }
  }

  public final PageStore2 getIndexCache() {
    return this.indexCache;
  }

  public final ByteStore getIndexFile() {
    return this.indexFile;
  }

  public final LeafNode getNode(int pageId) {
    return this.getPageManager().getLeaf(pageId);
  }

  public final int getIndexCacheCapacity() {
    return this.indexCache.getCapacity();
  }

  public final byte[] getKeyBytes() {
    return this.indexPageTypes;
  }

  public final int getIndexPageSize() {
    return this.indexPageSize;
  }

  public final int getFreeIndexPage() {
    return this.freeIndexPage;
  }

  public final int getFreeDataPage() {
    return this.freeDataPage;
  }

  /**
   * Takes the head of the free chain if it has one; otherwise it writes a zeroed page and bumps
   * indexPageCount. For example, with indexPageSize 512 and the file at position 0, it writes 1024
   * bytes and returns 1.
   */
  public final int allocateIndexPage() throws BtreeIOException {
    int pageId;
    if(this.freeIndexPage == 0) {
      // The zeroed bytes go at the file's current position, as returned by position().
      long position = this.indexFile.position();
      this.indexFile.seek(position);
      if(position == 0L) {
        // the first page also reserves room for the header
        this.indexFile.write(new byte[this.indexPageSize << 1]);
      } else {
        this.indexFile.write(new byte[this.indexPageSize]);
      }

      pageId = ++this.indexPageCount;
    } else {
      pageId = this.freeIndexPage;
      // Popping the chain: the freed page's next-page link becomes the new head.
      this.freeIndexPage = this.readNode(pageId).getNextPage();
    }

    return pageId;
  }

  /**
   * Same allocation as allocateIndexPage, applied to the data file and its free chain.
   */
  public final int allocateDataPage() throws BtreeIOException {
    int pageId;
    if(this.freeDataPage == 0) {
      long position = this.dataFile.position();
      this.dataFile.seek(position);
      if(position == 0L) {
        this.dataFile.write(new byte[this.dataPageSize << 1]);
      } else {
        this.dataFile.write(new byte[this.dataPageSize]);
      }

      pageId = ++this.dataPageCount;
    } else {
      pageId = this.freeDataPage;
      // In the data chain the next free page is read from the inner node's firstPointer, not from
      // a leaf's next-page link.
      this.freeDataPage = this.readBlock(pageId).firstPointer();
    }

    return pageId;
  }

  public final int getDataCacheCapacity() {
    return this.dataCache.getCapacity();
  }

  public final byte[] getBytes() {
    return this.dataPageTypes;
  }

  public final PageStore2 getDataCache() {
    return this.dataCache;
  }

  public final ByteStore getDataFile() {
    return this.dataFile;
  }

  public final int getDataPageSize() {
    return this.dataPageSize;
  }

  public final int getIndexPageCount() {
    return this.indexPageCount;
  }

  public final int getDataPageCount() {
    return this.dataPageCount;
  }

  public final int getFirstLeafPage() {
    return this.firstLeafPage;
  }

  /**
   * Created lazily; readHeader clears it after loading a new root so the next call builds it
   * afresh.
   */
  private PageManager getPageManager() {
    if(this.pageManager == null) {
      // The factory builds the manager with a reference to this tree.
      this.pageManager = this.getPageFactory().createPageManager(this);
    }

    return this.pageManager;
  }

  public final int getRootIndexPage() {
    return this.rootIndexPage;
  }

  public final InnerNode getRootPage() {
    return this.rootPage;
  }

  /**
   * Allocates an index page for the first leaf and builds a root that points to it (args[4] =
   * pageId). It then places the key and data in a fresh leaf and calls seekTo with the new page id
   * on the page that locate returns.
   */
  private void initRoot(Fragment key, Fragment data) throws BtreeIOException {
    Object[] args = new Object[5];
    LeafNode leafNode = this.createLeafNode();
    int pageId = this.allocateIndexPage();
    args[0] = key;
    args[1] = new Integer(1);
    args[2] = new Integer(0);
    args[3] = new Integer(0);
    args[4] = new Integer(pageId);
    this.insert(args);
    LeafNode page = leafNode.locate(key, data);
    page.seekTo(pageId);
  }

  public final void setIndexPageCount(int count) {
    this.indexPageCount = count;
  }

  public final void setDataPageCount(int count) {
    this.dataPageCount = count;
  }

  public final void setFreeIndexPage(int pageId) {
    this.freeIndexPage = pageId;
  }

  public final void setFreeDataPage(int pageId) {
    this.freeDataPage = pageId;
  }

  public final void setRootIndexPage(int pageId) {
    this.rootIndexPage = pageId;
  }

  public final void setFirstLeafPage(int pageId) {
    this.firstLeafPage = pageId;
  }

  public final void setRootPage(InnerNode page) {
    this.rootPage = page;
  }

  /**
   * Fixed byte patterns sized to each page; readHeader and resetHeader both rebuild them after the
   * page sizes are known.
   */
  private void initPageTypes() {
    this.indexPageTypes = new byte[this.indexPageSize];
    this.dataPageTypes = new byte[this.dataPageSize];
    this.dataPageTypes[5] = 1;
    this.indexPageTypes[5] = 1;
    this.dataPageTypes[6] = 2;
    this.dataPageTypes[9] = 7;
    this.dataPageTypes[11] = 7;
  }

  /**
   * Zeroes every counter and link, so the next allocations start again at page 1. The page sizes
   * are kept and sized into the page-type patterns first.
   */
  public final void resetHeader() {
    this.initPageTypes();
    this.rootIndexPage = 0;
    this.dataPageCount = 0;
    this.indexPageCount = 0;
    this.freeDataPage = 0;
    this.freeIndexPage = 0;
    this.firstLeafPage = 0;
    // Called only for its side effect of making sure a page manager exists.
    this.getPageManager();
  }

  /**
   * Clears the cursor so that the next listPages starts again from firstLeafPage.
   */
  public final void reset() {
    this.setCursor(null, 0, -1);
  }

  /**
   * Returns the next key and value pair in leaf order, taking entry[1] from the leaf's
   * getKey(int). Once the last entry of the last leaf has been passed, it clears the cursor and
   * returns an array of two nulls, so callers can tell the end from a null entry[0].
   */
  public final Fragment[] listPages() throws BtreeIOException {
    if(this.currentPageId == 0) {
      // Starting at position -1 makes the increment below land on entry 0.
      this.seekPage(this.firstLeafPage, -1);
    }

    Fragment[] entry = new Fragment[2];
    // For example, a leaf with 3 entries at position 2 satisfies 2 >= 2, so the cursor moves to
    // the next leaf at -1 and then reads its entry 0.
    if(this.currentPosition >= this.currentPage.getCount() - 1) {
      int nextPage;
      if((nextPage = this.currentPage.getNextPage()) == 0) {
        this.setCursor(null, 0, -1);
        return entry;
      }

      this.seekPage(nextPage, -1);
    }

    ++this.currentPosition;
    entry[0] = this.currentPage.getKeyAt(this.currentPosition);
    entry[1] = this.currentPage.getKey(this.currentPosition);
    return entry;
  }

  private void setCursor(LeafNode page, int pageId, int position) {
    this.currentPage = page;
    this.currentPageId = pageId;
    this.currentPosition = position;
  }

  private void seekPage(int pageId, int position) throws BtreeIOException {
    this.setCursor(this.readNode(pageId), pageId, position);
  }

  /**
   * Places the cursor so that the following listPages, which increments before it reads, returns
   * the first key that is not smaller than the name, except that an exact match is itself skipped.
   * For example, with leaf keys [b, d, f]: "c" stops at d, is not equal, and steps back to 0, so
   * listPages returns d; "a" ends at -1, so listPages returns b.
   */
  public final void setName(String name) throws BtreeIOException {
    Fragment key = this.createChunkFromString(name);
    int pageId = this.rootPage.childIndexFor(key);
    this.seekPage(pageId, 0);

    // Moves forward while the key is larger, but never past the last entry.
    while(key.compareTo(this.currentPage.getKeyAt(this.currentPosition)) > 0 && this.currentPosition < this.currentPage.getCount() - 1) {
      ++this.currentPosition;
    }

    if(this.currentPosition != this.currentPage.getCount() - 1) {
      if(this.currentPage.getKeyAt(this.currentPosition).compareTo(key) != 0) {
        --this.currentPosition;
      }
    } else {
      // At the last entry: a larger key puts the position one past the end, so listPages moves on
      // to the next leaf. A smaller key steps back one.
      if(key.compareTo(this.currentPage.getKeyAt(this.currentPosition)) > 0) {
        ++this.currentPosition;
      } else if(key.compareTo(this.currentPage.getKeyAt(this.currentPosition)) < 0) {
        --this.currentPosition;
      }

    }
  }

  /**
   * Uses the same emptiness test as find and remove.
   */
  public final boolean isEmpty() {
    if(this.rootPage == null) {
      return true;
    } else if(this.rootPage.getCount() == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads the ten header fields in the order flushAll writes them. The two page sizes and the two
   * zero fields are read and dropped, so the page sizes set on this object stay in force.
   */
  public final void readHeader() throws BtreeIOException {
    new Trace();
    this.indexFile.seek(0L);
    this.indexPageCount = this.indexFile.readUnsignedShort();
    this.dataPageCount = this.indexFile.readUnsignedShort();
    this.freeIndexPage = this.indexFile.readUnsignedShort();
    this.freeDataPage = this.indexFile.readUnsignedShort();
    this.indexFile.readUnsignedShort();
    this.indexFile.readUnsignedShort();
    this.indexFile.readUnsignedShort();
    this.indexFile.readUnsignedShort();
    this.rootIndexPage = this.indexFile.readUnsignedShort();
    this.firstLeafPage = this.indexFile.readUnsignedShort();
    this.initPageTypes();
    if(this.rootIndexPage != 0) {
      // The root is loaded only when the header names one, and the page manager is then dropped so
      // that getPageManager below rebuilds it after the new root.
      this.rootPage = this.loadBlock(this.rootIndexPage);
      this.pageManager = null;
    }

    this.getPageManager();
  }

  /**
   * Rejects null arguments with IllegalArgumentException and then checks the limits. added is set
   * only from the leaf's put; it stays false when the key goes through initRoot.
   */
  public final boolean add(Fragment key, Fragment data, boolean commitNow) throws BtreeIOException, BtreeRecordException {
    if(key == null) {
      throw new IllegalArgumentException("Input parameter iRecord may not be null.");
    } else if(data == null) {
      throw new IllegalArgumentException("Input parameter dRecord may not be null.");
    } else {
      boolean added = false;
      // Keys must be 1 to 120 bytes long. A new index page must also be available: either the
      // count is below 65534 or the free chain is not empty, since page ids are stored as unsigned
      // shorts.
      if(key.length() > 0 && key.length() < 121 && (this.indexPageCount < 65534 || this.freeIndexPage != 0)) {
        // There are 9 bytes of overhead per entry. For example, with indexPageSize 512, key and
        // data together may take at most 503 bytes.
        if(key.length() + data.length() + 9 > this.indexPageSize) {
          throw new BtreeRecordException("Combined Index and Data Record length is too long - maximum is " + (this.indexPageSize - 9) + " bytes");
        }

        if(this.rootIndexPage == 0) {
          try {
            this.initRoot(key, data);
          } catch (NullPointerException e) {
            throw new BtreeRecordException("NullPointerException calling initBtreeWith with rootIndexPage == 0.");
          }
        } else {
          int pageId;
          try {
            // The root picks the leaf page that should hold the key.
            pageId = this.rootPage.childIndexFor(key);
          } catch (NullPointerException e) {
            throw new BtreeRecordException("NullPointerException calling rootPage.getDataPageAt.");
          }

          LeafNode page;
          try {
            page = this.readNode(pageId);
          } catch (NullPointerException e) {
            throw new BtreeRecordException("NullPointerException calling this.readNewDataPage for iblock " + pageId);
          }

          if(page == null) {
            throw new BtreeRecordException("readNewDataPage returned null.");
          }

          // When the chosen leaf reports hasNext, the key is not put into it; initRoot builds a
          // new root and first leaf instead.
          if(page.hasNext()) {
            try {
              this.initRoot(key, data);
            } catch (NullPointerException e) {
              throw new BtreeRecordException("NullPointerException calling initBtreeWith for iBlock " + pageId);
            }
          } else {
            try {
              // Note the argument order: data comes before key.
              added = page.put(data, key);
            } catch (NullPointerException e) {
              throw new BtreeRecordException("NullPointerException calling tpage.addString");
            }

            // When the new key has become the leaf's first key, the leaf's entry in its parent
            // index node is updated to the new key.
            if(page.getKey().compareTo(key) == 0) {
              if(this.rootPage == null) {
                throw new BtreeRecordException("rootPage is null");
              }

              int indexPage;
              try {
                indexPage = this.rootPage.lookupChild(key, this.rootIndexPage);
              } catch (NullPointerException e) {
                throw new BtreeRecordException("NullPointerException calling tpage.findIndexPageAt for rootIndexPage " + this.rootIndexPage);
              }

              try {
                this.readBlock(indexPage).insertKey(pageId, key, indexPage);
              } catch (NullPointerException e) {
                throw new BtreeRecordException("NullPointerException calling this.readNewIndexPage for ans " + indexPage);
              }
            }

            try {
              page.seekTo(pageId);
            } catch (NullPointerException e) {
              throw new BtreeRecordException("NullPointerException calling tpage.writePageOut for iblock " + pageId);
            }
          }
        }

        // Each NullPointerException along the way is turned into a BtreeRecordException that names
        // the step that failed.
        try {
          if(commitNow) {
            this.commit();
          }
        } catch (NullPointerException e) {
          throw new BtreeRecordException("NullPointerException calling commit");
        }
      } else {
        // Here exactly one limit from the test above failed; they are reported in the order short
        // key, long key, no index page left.
        if(key.length() <= 0) {
          throw new BtreeRecordException("Record length is too short");
        }

        if(key.length() > 120) {
          throw new BtreeRecordException("Record length is too long - maximum is 120 bytes");
        }

        // The negation of the page condition above.
        if(this.indexPageCount > 65533 && this.freeIndexPage == 0) {
          throw new BtreeRecordException("Not enough Data pages left to add record");
        }
      }

      return added;
    }
  }

  public abstract NodeFactory getPageFactory();

  public final LeafNode createLeafNode() {
    return this.getPageFactory().createLeafNode(this);
  }

  public final InnerNode createInnerNode() {
    return this.getPageFactory().createInnerNode(this);
  }

  public final Rope createRope(Fragment left, Fragment right, int pageRef) {
    return this.getPageFactory().createRope(left, right, pageRef);
  }

  public final Rope createRope(Fragment left, Fragment right, Fragment extra) {
    return this.getPageFactory().createRope(left, right, extra);
  }

  public final Fragment createChunk(byte[] bytes) {
    return this.getPageFactory().createChunk(bytes);
  }

  public final Fragment createChunkFromString(String text) {
    return this.getPageFactory().createChunkFromString(text);
  }

  public final void putPage(int pageId, LeafNode page) {
    this.getPageManager().putLeaf(pageId, page);
  }

  public final void putPage2(int pageId, InnerNode page) {
    this.getPageManager().putInner(pageId, page);
  }

  public final InnerNode getBlock(int pageId) {
    return this.getPageManager().getInner(pageId);
  }

  public final LeafNode readNode(int pageId) throws BtreeIOException {
    return this.createLeafNode().getPage(pageId);
  }

  public final LeafNode loadNode(int pageId, ByteStore store) throws BtreeIOException {
    return this.createLeafNode().read(store, pageId);
  }

  public final InnerNode loadBlock(int pageId) throws BtreeIOException {
    return this.createInnerNode().getOrLoad(pageId);
  }

  public final InnerNode readBlock(int pageId) throws BtreeIOException {
    return this.createInnerNode().getPage(pageId);
  }

  public final InnerNode readBlockFrom(int pageId, ByteStore store) throws BtreeIOException {
    return this.createInnerNode().readFrom(store, pageId);
  }

  /**
   * Removes the key from its leaf and returns the leaf's result. Checked exceptions, including the
   * empty-tree BtreeRecordException, leave through rethrow without being declared.
   */
  public final boolean remove(Fragment key, boolean commitNow) {
    try {
      if(this.rootPage != null && this.rootPage.getCount() != 0) {
        int pageId = this.rootPage.childIndexFor(key);
        LeafNode page = this.readNode(pageId);
        Fragment firstKey = page.getKey();
        boolean removed = page.remove(key);
        if(page.getCount() == 0) {
          // unlink the emptied page from its neighbours and release it
          int previousPage = page.getFirstPage();
          int nextPage = page.getNextPage();
          // The emptied page is handed to create with its own id once its links have been read.
          page.create(pageId);
          if(previousPage != 0) {
            // The neighbours are linked to each other, skipping the removed page; 0 marks a
            // missing neighbour on either side.
            this.readNode(previousPage).setNextPage(previousPage, nextPage);
          }

          if(nextPage != 0) {
            this.readNode(nextPage).setFirstPage(nextPage, previousPage);
          }

          int indexPage = this.rootPage.lookupChild(key, this.rootIndexPage);
          this.readBlock(indexPage).removeEntry(pageId, indexPage);
        } else {
          // This compares object identity, not content, so any new first-key object causes the
          // parent entry to be rewritten.
          if(firstKey != page.getKey()) {
            int indexPage = this.rootPage.lookupChild(key, this.rootIndexPage);
            this.loadBlock(indexPage).insertKey(pageId, page.getKey(), indexPage);
          }

          page.seekTo(pageId);
        }

        if(commitNow) {
          this.commit();
        }

        return removed;
      } else {
        throw new BtreeRecordException("Btree is empty");
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Only the page manager is reset; the counters, links and rootPage held on this object are left
   * as they are.
   */
  public final void rollback() {
    this.getPageManager().reset();
  }

  // passes checked exceptions through a method that does not declare them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Because of erasure the cast is unchecked at run time, so the original throwable is thrown
    // unchanged.
    throw (T) thrown;
  }
}
