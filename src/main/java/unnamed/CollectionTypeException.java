package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;

/**
 * The server does not accept the collection's class.
 */
public final class CollectionTypeException extends SyncException {
    /**
     * Copy of the name that is also passed as the message, for handlers to read.
     */
    public String collectionName;

    public CollectionTypeException(SyncingCollectionMetaData collection) {
        super(collection.getName(), false);
        this.collectionName = collection.getName();
    }
}
