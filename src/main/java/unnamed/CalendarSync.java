/*
 * Keeps a PIM event list and a sync collection in step. fetchChanges opens a PimListStore over the
 * list, reads the changes since lastSyncDate, adds them to the borrowed collection metadata, saves
 * it and then commits the sync time as the sync key. createHandler builds a PimSyncHandler that
 * shares idsByKey, idsByItem and pendingIds with this object. addItem also opens its own store.
 * Store open and close in fetchChanges and addItem happen inside synchronized(lock), and pimStore
 * is set back to null afterwards. The syncing flag is set by setSyncOnly and cleared by
 * stopSyncing, and fetchChanges does nothing while it is false.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ChangeRecord;
import com.melreno.mail.Folder;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMException;

public final class CalendarSync extends BaseSyncStore {

    /**
     * Every store opened here wraps this list, and the same list is handed to each PimSyncHandler.
     */
    private EventList pimList;
    private Vector pendingIds; // ids of items added through addItem
    /**
     * Keys start with a 16-character timestamp that purgeOldIds parses, and the same table is
     * shared with the handlers built by createHandler.
     */
    Hashtable idsByKey;
    Hashtable idsByItem;
    /**
     * Time of the last purge in milliseconds. It starts at construction, so the first purge
     * happens no sooner than a day later.
     */
    private long lastCleanup;

    /**
     * True only between setSyncOnly and the end of stopSyncing. fetchChanges and stopSyncing
     * return at once while it is false.
     */
    private boolean syncing;
    /**
     * Guards pimStore and the sync time, so fetchChanges, addItem and commitSyncTime never
     * overlap.
     */
    private Object lock;


    public CalendarSync(AirSyncService service,
                        EventList pimEventList){
        super(service);
        this.syncing = false;
        this.lock = new Object();
        pimList = pimEventList;
        idsByKey = new Hashtable();
        idsByItem = new Hashtable();
        pendingIds = new Vector();
        lastCleanup = System.currentTimeMillis();
    }

    public void setSyncOnly(Folder syncOnly, boolean reset) {
        super.setSyncOnly(syncOnly, reset);
        this.syncing = true;
    }

    public void stopSyncing() {
        new Trace();

        try {
            if (this.syncing == false) {
                return;
            }

            // The metadata is handed back to the factory at once. The reference is only kept for
            // the destroy below.
            SyncingCollectionMetaData syncCollection = SyncingCollectionFactory.borrowCollection(getFolder());
            SyncingCollectionFactory.returnCollection(syncCollection);

            SyncingCollectionMetaData cmdForDeletion = null;

            try {
                this.host.settings.setStatus("Removing calendar collection data",
                                                     1, 0);

                // The collection data is destroyed only when the purge returns true. A
                // PIMException leaves it in place.
                if(PimListStore.purgeStaleItems(this.pimList,false)){
                    cmdForDeletion = syncCollection;
                }
            } catch (PIMException exc) {
                Log.errorWithCause("Exception stopping syncing",
                                   exc);
            }

            if (cmdForDeletion != null) {
                try {
                    cmdForDeletion.destroy();
                } catch (StoreException e) {
                    Log.errorWithCause("Destroying collection " +
                                       cmdForDeletion.getName(),
                                       e);
                }
            }

            this.host.settings.setStatus("", 1, 0);
        } catch (StoreException e) {
            Log.errorWithCause("Failed to stop syncing calendar", e);
        } finally {
            // Cleared in finally, so even a failed stop leaves fetchChanges returning false.
            this.syncing = false;
        }
    }


    public AbstractSyncTask
        createHandler(Folder folder,
                             TwoWayKeyMap state,
                             int filterType,
                             int bodyType,
                             boolean useHTML,
                             int htmlTruncSize) throws SyncException{

        // Without an event list no handler can work, so the caller gets a formatted SyncException
        // instead.
        if (this.pimList == null) {
            String msg =Translations.getString(136);

            throw new SyncException(Translations.getFormatted(
                    2,
                    msg),false);
        }

        try {
            /*
             * Get the collection metadata for ID info.
             */
            SyncingCollectionMetaData collectionId = SyncingCollectionFactory.borrowCollection(folder);

             // Both failures to read the collection id end in the same SyncException, carrying the
             // resetCalendarCollection code.
             try {
                collectionId.setCollectionId(this.folderStore.getCollectionId(2));
            } catch (StoreException e) {
                Log.error("Error retrieving collection id for events from folderSyncStore. " + e.toString());
                throw new SyncException(Translations.getString(74),
                        false,
                        MessageCodes.resetCalendarCollection.intValue());
            } catch (SerializationException e) {
                Log.error("Error retrieving collection id for events from folderSyncStore. " + e.toString());
                throw new SyncException(Translations.getString(74),
                        false,
                        MessageCodes.resetCalendarCollection.intValue());
            }
            // A stored filter is kept and only -1 is replaced. A stored 3 stays 3, but a stored -1
            // becomes the filterType argument. The body type, by contrast, is always overwritten.
            if (collectionId.getFilterType() == -1) {
                collectionId.setFilterType(filterType);
            }

            // set the body type.
            collectionId.setBodyType(bodyType);

            AbstractSyncTask collectionSynchronizer =
                new PimSyncHandler(collectionId,
                                          state,
                                          this.host.settings,
                                          this,
                                          this.pimList,
                                          this.host.settings.account,
                                          useHTML,
                                          htmlTruncSize,
                                          this.idsByKey,
                                          this.idsByItem,
                                          this.pendingIds);

            return collectionSynchronizer;
        } catch (StoreException e) {
            Log.errorWithCause("Failed to borrow collection meta data", e);
            throw new SyncException(e.getMessage(),
                                    false);
        }
    }


    public boolean fetchChanges() throws DecodeException {
        try {
            if (this.syncing == false) {
                return false;
            }

            SyncingCollectionMetaData syncingCollection = null;
            // Nothing in this method is synchronized on stateLock.
            Vector changes = null;
            Date syncTime = null;

            synchronized(this.lock) {

                this.pimStore = null;
                this.pimStore = new PimListStore(this.pimList,false,this.lastSyncDate);
                try{
                    // The first argument is true when the server does not list the ItemOperations
                    // command. The second comes from the account's syncEventAttendees setting.
                    this.pimStore.open(!this.host.settings.getServerInfo().hasCommand(
                            "ItemOperations"),this.host.settings.account.syncEventAttendees);
                }catch(StoreException se){
                    Log.errorWithCause("Exception opening store for PIM list " + this.pimList.getName(),
                                       se);
                    return false;
                }

                try {
                    changes =  this.pimStore
                            .getChanges(2,
                                    false,
                                    0,
                                    0);
                    // Taken only after getChanges succeeds; it is recorded once the changes are
                    // saved, so a failure leaves the old time to be retried.
                    syncTime = new Date();

                }catch(SyncException e){
                    Log.errorWithCause("Exception getting changes to PIM collection " + this.pimList.getName(),
                                       e);
                    throw e;
                } finally{
                    // The store is closed whether getChanges succeeds or throws.
                    this.pimStore.close();
                }

                this.pimStore = null;
            }

            TwoWayKeyMap state = null;
            try {
            	// A failure here leaves syncingCollection null, which the finally below checks
            	// before returning it.
            	syncingCollection = SyncingCollectionFactory.borrowCollection(getFolder());
            } catch (StoreException e) {

                throw new SyncException(Translations.getString(
                        60),
                        false);
            }

            try {
                try {
                    // state stays null when this fails, so the finally skips releaseMapping.
                    state = syncingCollection.acquireMapping();
                } catch(StoreException e) {
                    throw new SyncException( Translations.getString(
                            60),
                            false);
                }
                //add changes
                if (changes != null && changes.size() > 0) {
                    // Each ChangeRecord from the store is added to the collection in order before
                    // a single save.
                    for (Enumeration ce = changes.elements();ce.hasMoreElements();) {
                        ChangeRecord changeRecord = (ChangeRecord)ce.nextElement();
                        syncingCollection.addChange(changeRecord);
                    }

                    try {
						// A failed save is logged and false is returned, keeping the old sync time.
						syncingCollection.save();
					} catch (StoreException e) {
						Log.error("Error saving change records for collection Calendar.");
						return false;
					}

                    // Runs only after a successful save, so the sync key moves forward only once
                    // the changes are stored.
                    commitSyncTime(syncTime);
                    return true;
                }
            } finally {
                // An exception thrown here replaces both the return value and any exception from
                // the try above.
                try {
                    if (state != null) {
                        syncingCollection.releaseMapping(state);
                    }

                    if (syncingCollection != null) {
                    	SyncingCollectionFactory.returnCollection(syncingCollection);
                    }
                } catch (StoreException e) {
                    throw new SyncException(Translations.getString(
                            59),
                            false);
                }
            }

            // Only reached on a poll without changes; purges old ids over time.
            commitSyncTime(syncTime);
            this.purgeOldIds();
            // False means no change records were stored in this call.
            return false;
        } catch (Throwable t) {
            // Passes every throwable on unchanged, checked or not, without wrapping it.
            throw rethrowUnchecked(t);
        }
    }


    /**
     * Adds a single item to the store and returns the id the store created
     * for it, or null if the store could not be opened.
     */
    public String addItem(Event2 dci) {

    	String itemId = null;

        synchronized(lock) {

            this.pimStore = null;
            this.pimStore = new PimListStore(this.pimList, false, this.lastSyncDate);
            try{
                this.pimStore.open(!this.host.settings.getServerInfo().hasCommand(
                        "ItemOperations"),this.host.settings.account.syncEventAttendees);
            } catch(StoreException se) {
                Log.errorWithCause("Exception opening store for PIM list " + this.pimList.getName(),
                                se);
                return itemId;
            }

            try {
                itemId = this.pimStore.saveItem(dci);
            } catch (PIMException e) {
                Log.errorWithCause("Adding event to PIM list " + this.pimList.getName(), e);
            }

            if (this.pendingIds == null) {
                this.pendingIds = new Vector();
            }
            // Every call appends here, even when saveItem failed.
            this.pendingIds.addElement(itemId);

            //close store
            this.pimStore.close();
            this.pimStore = null;
        }

        return itemId;
    }

    public void resume(){
        // Holds the inherited stateLock for the whole resume, including the check of persisted
        // changes.
        synchronized(this.stateLock){
            super.resume();
            boolean haveFetchedChanges = false;
            try{
                PersistSyncContext psc = PersistSyncContext.getInstance();
                psc.init();
                // Only a non-null set of stored calendar changes triggers the background check
                // below.
                haveFetchedChanges = (psc.getCalendarChanges() != null);
            }finally {
                //always reset the psc before leaving this method
                PersistSyncContext.reset();
            }
            if(haveFetchedChanges) {
                // The thread gets this store and runs at minimum priority.
                Thread updateChangeRecords = new PimChangeCheckThread(this,"stateChanger");
                updateChangeRecords.setPriority(Thread.MIN_PRIORITY);
                updateChangeRecords.start();
            }
        }
    }


    /**
     * Builds the folder used to index into the store for collection metadata.
     */
    protected Folder getFolder() {
        // If the id lookup fails, the folder is returned with its default code and type.
        Folder f = new Folder();

        try {
            f.code = this.folderStore.getCollectionId(2);
            f.type = 8;
        }catch(StoreException e){
            Log.errorWithCause("Getting collection id's as folder.", e);
        }catch(SerializationException e){
            Log.errorWithCause("Getting collection id's as folder.", e);
        }

        return f;
    }

    /**
     * Once a day, purges ids whose key timestamp is 14 or more days old.
     */
    private void purgeOldIds() {
        long now = System.currentTimeMillis();
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, so the scan runs at most once a day and only when
        // fetchChanges finds no changes.
        if ((now - this.lastCleanup) >= 1000L * 60L * 60L * 24L) {
            Enumeration keysEnum = this.idsByKey.keys();
            while (keysEnum.hasMoreElements()) {
                String key = (String)keysEnum.nextElement();

                // Only the first 16 characters are parsed. Keys that fail to parse are kept,
                // because both exceptions are swallowed.
                String ts = key.substring(0, 16);
                try {
                    Date keyDate = DateUtils.parseDate(ts);
                    //purge items after 14 days
                    if ((now - keyDate.getTime()) >= 1000L * 60L * 60L * 24L * 14L) {
                        this.idsByKey.remove(key);
                    }
                } catch (IllegalArgumentException e) {

                    // eat it
                } catch (ValueException e) {

                    // eat it
                }
            }

            this.lastCleanup = now;
        }
    }

    // Deletes all existing event items in the list before the initial sync.
    public void onResync() {
        try{
            PimUtil.deleteItems(this.pimList, null);
        } catch (PIMException e) {
            // The PIMException is turned into a non-retryable SyncException and thrown without
            // being declared.
            throw rethrowUnchecked(new SyncException("failed to delete existing event items on init. "+e.getMessage(), false));
        }
    }

    // Records the new sync time and uses it as the sync key.
    private void commitSyncTime(Date syncTime) {
        synchronized(this.lock) {
            this.lastSyncDate = syncTime;
            // The key is the time in milliseconds as decimal text, so a syncTime of 1234 ms gives
            // "1234".
            syncState.setSyncKey(String.valueOf(syncTime.getTime()));
        }
    }

    // Rethrows any throwable without it having to be declared.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so no ClassCastException occurs, and the method never returns
        // normally.
        throw (T) thrown;
    }
}
