/*
 * Snapshots a PageStore's page counts, root page and root index page at construction and collects
 * modified leaf and inner nodes by offset. Those nodes are then either committed to the index and
 * data files, or the snapshot is restored with reset. The node maps are created lazily and dropped
 * after commit or reset.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PageManager {
    public PageStore storage;
    public int dataPageCount;
    public int indexPageCount;
    public int rootIndexPage;
    public InnerNode rootPage;
    public Hashtable innerNodes;
    public Hashtable leafNodes;

    /**
     * Writes each pending leaf to the index file and each inner node to the data file, in
     * unspecified Hashtable order. The maps are cleared only when all writes succeed, while the
     * byte total counted so far is logged even on failure.
     */
    public void commit() throws BtreeIOException {
        new Trace();
        int total = 0;
        try {
        	if (leafNodes != null) {
	            for (Enumeration i = leafNodes.keys(); i.hasMoreElements();) {
	                Integer offset = (Integer) i.nextElement();
	                LeafNode b = (LeafNode) leafNodes.get(offset);
	                total += b.getSize();
	                b.write(offset.intValue(), storage.getIndexFile());
	            }
            }
        	if (innerNodes != null) {
	            for (Enumeration i = innerNodes.keys(); i.hasMoreElements();) {
	                Integer offset = (Integer) i.nextElement();
	                InnerNode b = (InnerNode) innerNodes.get(offset);
	                total += b.getSize();
	                b.write(offset, storage.getDataFile());
	            }
        	}
            innerNodes = null;
            leafNodes = null;
        } finally {
            if (total > 0) {
                Log.trace("BTree committed " + total + " bytes");
            }
        }
    }
    public LeafNode getLeaf(int offset) {
        return (LeafNode) leafMap().get(new Integer(offset));
    }

    public InnerNode getInner(int offset) {
        return (InnerNode) innerMap().get(new Integer(offset));
    }

    public void init(PageStore memoryMap) {
        new Trace();
        try{
			this.storage = memoryMap;
			this.dataPageCount = memoryMap.getDataPageCount();
			this.indexPageCount = memoryMap.getIndexPageCount();
			// When storage has no root page, rootPage keeps its prior value, which is null for a
			// new manager.
			if (memoryMap.getRootPage() != null) {
			    // A copy is kept so later changes to the storage's root page do not alter the
			    // snapshot.
			    this.rootPage = (InnerNode)memoryMap.getRootPage().copy();
			}
			this.rootIndexPage = memoryMap.getRootIndexPage();
		} catch( Throwable t) {
			throw t;
		}

    }

    public void putLeaf(int offset, LeafNode block) {
        leafMap().put(new Integer(offset), block);
    }

    public void putInner(int offset, InnerNode block) {
        innerMap().put(new Integer(offset), block);
    }

    /**
     * Hands the saved values, including the same rootPage object, back to storage and drops
     * pending nodes unwritten.
     */
    public void reset() {
        storage.setDataPageCount(dataPageCount);
        storage.setIndexPageCount(indexPageCount);
        storage.setRootPage(rootPage);
        storage.setRootIndexPage(rootIndexPage);
        innerNodes = null;
        leafNodes = null;
    }


    public PageManager(PageStore memoryMap) {
        init(memoryMap);
    }

    public Hashtable leafMap() {
        if (leafNodes == null) {
            leafNodes = new Hashtable(8);
        }
        return leafNodes;
    }

    public Hashtable innerMap() {
        if (innerNodes == null) {
            innerNodes = new Hashtable(8);
        }
        return innerNodes;
    }
}
