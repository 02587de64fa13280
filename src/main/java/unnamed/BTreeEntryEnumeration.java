/*
 * Walks the store's page tree and yields BTreeEntry objects holding each key and its value bytes,
 * either for every key or only for the run of keys that start with a prefix. The first
 * hasMoreElements call positions the tree's cursor, and each nextElement hands back the entry
 * already read ahead and then reads the next one. The enumeration moves the same cursor as
 * getNumRecords and the other enumerations over the store, so interleaving them changes what this
 * one sees.
 */
package unnamed;

import java.util.Enumeration;

final class BTreeEntryEnumeration implements Enumeration {

    /**
     * Set after the first positioning attempt, even a failed one, so the cursor is never
     * repositioned mid-walk.
     */
    private boolean initialised;
    private BTreeEntry nextEntry;
    private final BTreeObjectStore store;
    private final String prefix;

    BTreeEntryEnumeration(BTreeObjectStore store, String prefix) {
        this.store = store;
        this.prefix = prefix;
        initialised = false;
        nextEntry = null;
    }

    public final boolean hasMoreElements() {
        if (!initialised) {
            try {
                if (!store.tree.isEmpty()) {
                    if (StringUtil3.isWhitespaceOnly(prefix)) {
                        store.tree.reset();
                    } else {
                        store.tree.setName(prefix);
                    }
                    // Reads the first entry at the positioned cursor; if the tree is empty,
                    // nextEntry stays null and the enumeration is empty.
                    advance();
                }
            } catch (BtreeException ex) {
                Log.errorWithCause("Error initialising BTree enumeration", ex);
                nextEntry = null;
            } finally {
                initialised = true;
            }
        }
        return (nextEntry != null) ? true : false;
    }

    public final Object nextElement() {
        // Returns null rather than throwing once exhausted; hasMoreElements must be called first
        // because it does the initial positioning.
        if (nextEntry == null) {
            return null;
        }
        Object toReturn = nextEntry;
        // Reading one entry ahead lets hasMoreElements answer without moving the cursor.
        advance();
        return toReturn;
    }

    private void advance() {
        try {
            Fragment[] list = store.tree.listPages();
            // listPages yields a key and value pair; anything else, including null, ends the
            // enumeration.
            if (list != null && list.length == 2 && list[0] != null && list[1] != null) {
                String nextName = list[0].asString();
                // Stops at the first key outside the prefix; if the cursor reads "ab1", "ab2",
                // then "ac" for prefix "ab", the first two are yielded and "ac" ends the walk.
                if (StringUtil3.isWhitespaceOnly(prefix) || nextName.startsWith(prefix)) {
                    nextEntry = new BTreeEntry();
                    nextEntry.key = list[0].asString();
                    nextEntry.value = list[1].toBytes();
                } else {
                    nextEntry = null;
                }
            } else {
                nextEntry = null;
            }
        } catch (BtreeException ex) {
            // Read errors are logged and end the enumeration instead of propagating.
            Log.errorWithCause("Error getting next element from BTree", ex);
            nextEntry = null;
        }
    }
}
