package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;

import java.util.Date;

/**
 * Base of the PIM collections (contacts, calendar): the store of the list being checked, the time
 * of the last change check and the lock their resume holds.
 */
public abstract class BaseSyncStore extends SyncCollection {

    PimListStore pimStore;
    /**
     * Starts at 0 ms, before any change check has run.
     */
    Date lastSyncDate = new Date(0L);
    /** Holds the time of the last change check, in ms, as its sync key. */
    final SyncingCollectionMetaData syncState = new SyncingCollectionMetaData();
    final Object stateLock = new Object();

    public BaseSyncStore(AirSyncService host) {
        super(host);
    }

    /**
     * The handler runs first, and only then is its metadata returned to the factory. It must not
     * be used afterwards.
     */
    public void closeHandler(AbstractSyncTask handler) {
        handler.execute();
        SyncingCollectionFactory.returnCollection(handler.collectionMetaData);
    }
}
