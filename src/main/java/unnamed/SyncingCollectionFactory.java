/*
 * Shares one loaded SyncingCollectionMetaData per folder code among callers and counts the borrows
 * per instance. Each borrowCollection needs a matching returnCollection, and the instance is
 * closed when its count drops to zero. Both methods lock the class, so the two tables change
 * together.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.mail.Folder;

import java.util.Hashtable;

/**
 * Lends out the loaded meta data of a folder's collection; borrowers of the same folder share one
 * instance until the last one returns it.
 */
public final class SyncingCollectionFactory {
    private static final Hashtable borrowed = new Hashtable();
    private static final Hashtable counts = new Hashtable();

    public static synchronized SyncingCollectionMetaData borrowCollection(Folder folder) throws StoreException {
        SyncingCollectionMetaData collection = (SyncingCollectionMetaData) borrowed.get(folder.code);
        if (collection == null) {
            collection = new SyncingCollectionMetaData(folder);
            // load runs before the put, so if it throws StoreException nothing is stored and the
            // next borrow tries again.
            collection.load();
            borrowed.put(folder.code, collection);
            counts.put(collection, new Integer(0));
        }
        counts.put(collection, new Integer(((Integer) counts.get(collection)).intValue() + 1));
        return collection;
    }

    public static synchronized void returnCollection(SyncingCollectionMetaData collection) {
        // Example: two borrows leave the count at 2; the first return stores 1, and the second
        // reaches 0, drops both entries and closes the instance.
        int count = ((Integer) counts.get(collection)).intValue() - 1;
        if (count > 0) {
            counts.put(collection, new Integer(count));
            return;
        }
        counts.remove(collection);
        borrowed.remove(collection.getCollectionId());
        collection.close();
    }
}
