/*
 * Non-temporary sync failure; both its message and collectionName are the collection's name.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;

/**
 * The server rejected the collection's sync key.
 */
public final class InvalidSyncKeyException extends SyncException {
    public String collectionName;

    public InvalidSyncKeyException(SyncingCollectionMetaData collection) {
        super(collection.getName(), false);
        this.collectionName = collection.getName();
    }
}
