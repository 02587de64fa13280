/*
 * Yields the key strings of the store's page tree from the start, without their values. Like
 * BTreeEntryEnumeration, the first hasMoreElements call resets the shared tree cursor and reads
 * one key ahead, and nextElement returns that key and reads the next. Errors are logged and end
 * the walk.
 */
package unnamed;

import java.util.Enumeration;

final class BTreeKeyEnumeration implements Enumeration {

    private boolean initialised;
    private String nextKey;
    private final BTreeObjectStore store;

    BTreeKeyEnumeration(BTreeObjectStore store) {
        this.store = store;
        initialised = false;
        nextKey = null;
    }

    public final boolean hasMoreElements() {
        if (!initialised) {
            try {
                if (!store.tree.isEmpty()) {
                    store.tree.reset();
                    advance();
                }
            } catch (BtreeException ex) {
                Log.errorWithCause("Error initialising BTree enumeration", ex);
                nextKey = null;
            } finally {
                // Marked even on failure, so later calls do not reset the cursor again.
                initialised = true;
            }
        }

        return (nextKey != null) ? true : false;
    }

    public final Object nextElement() {
        // Returns null once exhausted, or if called before hasMoreElements has positioned the
        // cursor.
        if (nextKey == null) {
            return null;
        }

        Object toReturn = nextKey;
        advance();
        return toReturn;
    }

    private void advance() {
        try {
            Fragment[] list = store.tree.listPages();
            // Both halves of the pair must be present for a key to count, matching getNumRecords.
            if (list != null && list.length == 2 && list[0] != null && list[1] != null) {
                nextKey = list[0].asString();
            } else {
                nextKey = null;
            }
        } catch (BtreeException ex) {
            Log.errorWithCause("Error getting next element from BTree", ex);
            nextKey = null;
        }
    }
}
