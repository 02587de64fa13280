/*
 * Caches up to capacity pages by id in numbered slots. A Hashtable maps page id to slot, slotKeys
 * maps slot back to page id, and cachedPages holds the pages themselves. Slots fill from 0 upward
 * up to maxSlot. Once the cache is full, a miss reuses the last slot, and its old page is first
 * written through writePage if hasPrevious reports it dirty. A hit on a full cache swaps the page
 * one slot toward 0, so pages in frequent use move away from the slot that gets evicted.
 * Subclasses supply loadPage and writePage.
 */
package unnamed;

import java.util.Hashtable;

public abstract class PageCache implements PageStore2 {

    /**
     * Page id to slot number; must always agree with slotKeys.
     */
    private Hashtable slotIndex;

    private int[] slotKeys;

    /**
     * Highest filled slot, -1 when empty; never goes above capacity - 1.
     */
    private int maxSlot;

    protected int capacity;

    protected Cursor[] cachedPages;


    public abstract Cursor loadPage(int id)
            throws BtreeIOException;


    public abstract void writePage(int slot, int pageId)
            throws BtreeIOException;

    protected PageStore btree;

    /**
     * A maxCacheSize of 0 leaves the arrays null, and getCachedPage then loads every page directly;
     * cacheSize is the number of slots already treated as filled.
     */
    public PageCache(int maxCacheSize, int cacheSize, PageStore btree) {
        if (maxCacheSize > 0) {
            this.slotIndex = new Hashtable(maxCacheSize);
            this.slotKeys = new int[maxCacheSize];
            this.cachedPages = new Cursor[maxCacheSize];
        }
        this.capacity = maxCacheSize;
        this.maxSlot = cacheSize - 1;
        this.btree = btree;
    }

    /**
     * Writes every filled slot, dirty or not; with maxSlot at -1 the loop does not run.
     */
    public final void flush() throws BtreeIOException {
        for (int i = 0; i <= this.maxSlot; ++i) {
            this.writePage(i, this.slotKeys[i]);
        }

    }

    public final int getCapacity() {
        return this.capacity;
    }

    /**
     * Returns the slot holding the page id, or -1 when the page is not cached.
     */
    private int findSlot(int keyId) {
        int found = -1;
        if (slotIndex.containsKey(new Integer(keyId))) {
            Object t = slotIndex.get(new Integer(keyId));
            found = Integer.parseInt(t.toString());
        }
        return found;
    }

    public final Cursor getCachedPage(int key, boolean moveToFront)
            throws BtreeIOException {
        Cursor ret = null;
        if (0 == this.capacity) {
            ret = this.loadPage(key);

        } else {
            int i;
            if ((i = this.findSlot(key)) != -1) {
                ret = this.cachedPages[i];
                // A page moves toward the front only on a hit, only when the caller asks for it
                // and only once the cache is full. While slots are still filling, they keep their
                // load order. For example, a full cache [7, 4, 9] with a hit on 9 becomes [7, 9,
                // 4].
                if ((i > 0) && moveToFront
                        && (this.maxSlot == capacity - 1)) {
                    // swap the page one slot towards the front
                    int auxiliaryKey = key;
                    slotKeys[i] = slotKeys[i - 1];
                    slotIndex.put(new Integer(slotKeys[i]), new Integer(i));
                    slotKeys[i - 1] = auxiliaryKey;
                    slotIndex.put(new Integer(auxiliaryKey), new Integer(i - 1));
                    cachedPages[i] = cachedPages[i - 1];
                    cachedPages[i - 1] = ret;

                }
            } else {
                ret = this.loadPage(key);
                // A miss takes the next free slot while there is one; otherwise it overwrites the
                // last slot.
                if (this.maxSlot < this.capacity - 1) {
                    ++this.maxSlot;
                } else {
                    // evict the last slot, writing it out if it is dirty
                    this.slotIndex.remove(new Integer(this.slotKeys[this.maxSlot]));

                    if (this.cachedPages[this.maxSlot].hasPrevious()) {
                        this.writePage(this.maxSlot, this.slotKeys[this.maxSlot]);
                    }
                }

                this.cachedPages[this.maxSlot] = ret;
                this.slotIndex.put(new Integer(key), new Integer(this.maxSlot));
                this.slotKeys[this.maxSlot] = key;
            }

            return ret;
        }
        return ret;
    }

    /**
     * A page already cached moves up one slot when the cache is full; otherwise it replaces the
     * last slot, which is written out first if dirty. With no slots the page is passed through
     * to putPage.
     */
    public final void putCachedPage(int pageId, Cursor page) throws BtreeIOException {
        if (0 == this.capacity) {
            this.putPage(pageId, page, true);
            return;
        }
        int i;
        if ((i = this.findSlot(pageId)) != -1) {
            // On a full cache, the page in slot i-1 moves down to slot i and the given page is
            // stored in slot i-1. Otherwise the page simply replaces what is in its own slot.
            if ((i != 0) && (this.maxSlot == this.capacity - 1)) {
                this.slotKeys[i] = this.slotKeys[i - 1];
                this.slotIndex.put(new Integer(this.slotKeys[i]), new Integer(i));
                this.cachedPages[i] = this.cachedPages[i - 1];
                --i;
            }
        } else {
            if (this.maxSlot < this.capacity - 1) {
                ++this.maxSlot;
                i = this.maxSlot;
            } else {
                i = this.maxSlot;
                this.slotIndex.remove(new Integer(this.slotKeys[i]));
                if (this.cachedPages[i].hasPrevious()) {
                    this.writePage(i, this.slotKeys[i]);
                }
            }
        }

        this.cachedPages[i] = page;
        this.slotIndex.put(new Integer(pageId), new Integer(i));
        this.slotKeys[i] = pageId;
    }

}
