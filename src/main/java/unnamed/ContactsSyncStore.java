/*
 * Moves contacts between the device contact list and a server sync collection. loadChanges reads
 * local changes through a PimListStore, appends them to the borrowed collection metadata, saves
 * it, and advances lastSyncDate and the sync key. createHandler builds the PimSyncHandler for a
 * sync round, stopSyncing purges stale items and may destroy the collection, and onResync clears
 * the local contacts. Every collection taken from SyncingCollectionFactory is handed back in a
 * finally block, except the one passed into the handler.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ChangeRecord;
import com.melreno.airsync.config.DeviceClientChanges;
import com.melreno.mail.Folder;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

/**
 * Syncs the device contact list; loadChanges and stopSyncing act only after setSyncOnly has set
 * the syncing flag.
 */
public final class ContactsSyncStore extends BaseSyncStore {

    private ContactList contactList;
    /**
     * May be null. When set, it becomes the PIM store's change listener in loadChanges and is
     * rebuilt in closeHandler.
     */
    ContactAddressLookup addressLookup;
    /**
     * Set by setSyncOnly and cleared by stopSyncing. While it is false, loadChanges returns false
     * and does no work.
     */
    private boolean syncing = false;

    public ContactsSyncStore(final AirSyncService service, final ContactList list) {
            super(service);
            contactList = list;
    }

    public final void setSyncOnly(final Folder folder, final boolean heading) {
            super.setSyncOnly(folder, heading);
            syncing = true;
    }

    public final void stopSyncing() {
            new ScopeTracker();
            try {
                    if (syncing) {
                            // The collection is borrowed only to get a reference to it and is
                            // handed back right away. That reference is what gets destroyed below.
                            SyncingCollectionMetaData metaSource = SyncingCollectionFactory.borrowCollection(getFolder());
                            SyncingCollectionFactory.returnCollection(metaSource);
                            SyncingCollectionMetaData session = null;
                            try {
                                    host.settings.setStatus(Translations.getString(526), 1, 0);
                                    // The collection is chosen for destruction only when
                                    // purgeStaleItems returns true. On false, or on a
                                    // PIMException, session stays null and nothing is destroyed.
                                    session = PimListStore.purgeStaleItems(contactList, false) ? metaSource : null;
                            } catch(PIMException e) {
                                    Log.errorWithCause("Exception stopping syncing", e);
                            }
                            if( session != null ) {
                                    try {
                                            session.destroy();
                                    } catch( final StoreException e ) {
                                            Log.errorWithCause("Destroying collection " + session.getName(), e);
                                    }
                            }
                            // Clears the status text once the purge step is done. This is skipped
                            // only if borrowing or returning the collection throws StoreException.
                            host.settings.setStatus("", 1, 0);
                    }
            } catch (final StoreException e) {
                    Log.errorWithCause("Failed to stop syncing contacts", e);
            } finally {
                    // Runs even after a failure, so later loadChanges calls do nothing until
                    // setSyncOnly runs again.
                    syncing = false;
            }
    }

    /** Contacts the server sent are indexed for the address lookup, as the phone's own changes are. */
    public final void closeHandler(final AbstractSyncTask handler) {
            super.closeHandler(handler);
            if (addressLookup != null) {
                    addressLookup.rebuild(true);
            }
    }

    /**
     * Builds the handler from a borrowed collection that is given collection id 1 from
     * folderStore, which is the same id getFolder uses. A store failure and a serialization
     * failure both become the same SyncException carrying the resettingCollectionAlt code. The
     * borrowed collection goes to the handler and is not returned here.
     */
    public final AbstractSyncTask createHandler(final Folder folder, final TwoWayKeyMap destMapping, int filterType, int bodyPref, final boolean fullSync, final int pageBreakSize) throws SyncException {
            String errMsg;
            if (contactList != null) {
                    try {
                            SyncingCollectionMetaData _tempCollection = SyncingCollectionFactory.borrowCollection(folder);
                            try {
                                    _tempCollection.setCollectionId(folderStore.getCollectionId(1));
                            } catch(final StoreException e) {
                                    Log.error(new StringBuffer().append("Error retrieving collection id for contacts from folderSyncStore. ").append(e.toString()).toString());
                                    String errStr = Translations.getString(79);
                                    throw new SyncException(errStr, false, MessageCodes.resettingCollectionAlt.intValue());
                            } catch(final SerializationException e) {
                                    Log.error(new StringBuffer().append("Error retrieving collection id for contacts from folderSyncStore. ").append(e.toString()).toString());
                                    String errStr = Translations.getString(79);
                                    throw new SyncException(errStr, false, MessageCodes.resettingCollectionAlt.intValue());
                            }
                            // -1 means no filter has been stored yet. For example, a stored filter
                            // of 3 is kept, while a stored -1 is replaced by the filterType
                            // argument. Body type, by contrast, is always overwritten.
                            if (_tempCollection.getFilterType() == -1) {
                                    _tempCollection.setFilterType(filterType);
                            }
                            _tempCollection.setBodyType(bodyPref);
                            return new PimSyncHandler(_tempCollection, destMapping, host.settings, this, contactList, host.settings.account, fullSync, pageBreakSize, null, null, null);
                    } catch( StoreException e ) {
                            Log.errorWithCause("Failed to borrow collection meta data", e);
                            throw new SyncException(e.getMessage(), false);
                    }
            } else {
                    // With no contact list there is nothing to sync, so a formatted error is
                    // raised instead of a handler.
                    errMsg = Translations.getString(134);
                    throw new SyncException(Translations.getFormatted(2, errMsg), false);
            }
    }

    /**
     * Synchronized so that two change scans never share pimStore, lastSyncDate or the sync key.
     * Returns true only when at least one change was read and the collection saved successfully.
     */
    public final synchronized boolean loadChanges() throws SyncException, DecodeException {
            boolean hasChanges = false;
            if (syncing) {
                    pimStore = null;
                    PIMList list = contactList;
                    // A new store is built each call, reading changes made since the current
                    // lastSyncDate.
                    pimStore = new PimListStore(list, false, lastSyncDate);
                    try {
                            // The first flag is true when the server does not list the
                            // ItemOperations command. If opening fails, the method returns false
                            // without touching the collection or the sync date.
                            pimStore.open(!host.settings.getServerInfo().hasCommand("ItemOperations"), host.settings.account.syncEventAttendees);
                    } catch(final StoreException e) {
                            Log.errorWithCause(new StringBuffer().append("Exception opening store for PIM list ").append(list.getName()).toString(), e);
                            return false;
                    }
                    pimStore.changeListener = addressLookup;
                    SyncingCollectionMetaData collectionInfo = null;
                    TwoWayKeyMap mapping = null;
                    Vector changes;
                    Date newSyncDate = null;
                    try {
                            changes = pimStore.getChanges(1, host.settings.account.includeContactCategories, 0, 0);
                            int count = changes.size();
                            // The sync date advances only for small batches. For example, 499
                            // changes set a new date, but 500 or more leave lastSyncDate where it
                            // was.
                            if (count < 500) {
                                    newSyncDate = new Date();
                            }
                    } catch(final SyncException se) {
                            Log.errorWithCause(new StringBuffer().append("Exception getting changes to PIM collection ").append(list.getName()).toString(), se);
                            throw se;
                    } finally {
                            // The store is closed even when getChanges throws. The exception is
                            // still rethrown after logging.
                            pimStore.close();
                    }
                    pimStore = null;
                    try {
                            try {
                                    collectionInfo = SyncingCollectionFactory.borrowCollection(getFolder());
                            } catch(final StoreException e) {
                                    throw new SyncException(Translations.getString(60), false);
                            }
                            try {
                                    mapping = collectionInfo.acquireMapping();
                            } catch(final StoreException se2) {
                                    throw new SyncException(Translations.getString(60), false);
                            }
                            // With no changes, nothing is saved, but a fresh date from a small
                            // batch still advances the sync key below.
                            if (changes!= null && changes.size() > 0) {
                                    hasChanges = true;
                                    Enumeration changeList = changes.elements();
                                    while (changeList.hasMoreElements()) {
                                            collectionInfo.addChange((ChangeRecord) changeList.nextElement());
                                    }
                                    try {
                                            collectionInfo.save();
                                    } catch (StoreException se) {
                                            // On a save failure the sync date and key are kept so
                                            // the changes are recomputed next time.
                                            Log.error("Error saving change records for collection Contacts");
                                            hasChanges = false;
                                            newSyncDate = null;
                                    }
                            }
                            if (newSyncDate != null) {
                                    lastSyncDate = newSyncDate;
                                    // The sync key is the new date's millisecond value as a
                                    // string. For example, a getTime() of 1500 gives the key
                                    // "1500".
                                    syncState.setSyncKey(String.valueOf(lastSyncDate.getTime()));
                            }
                    } finally {
                            // The mapping is released before the collection is returned to the
                            // factory. A StoreException here becomes a SyncException that replaces
                            // any exception already leaving the try block.
                            try {
                                    if (mapping != null) {
                                            collectionInfo.releaseMapping(mapping);
                                    }
                                    if (collectionInfo != null) {
                                            SyncingCollectionFactory.returnCollection(collectionInfo);
                                    }
                            } catch (StoreException se) {
                                    throw new SyncException(Translations.getString(59), false);
                            }
                    }
            }
            return hasChanges;
    }

    /**
     * Runs under stateLock after the base resume. The persisted sync context is always reset after
     * init, whether or not reading the contact changes fails.
     */
    public final void resume() {
            synchronized (stateLock) {
                    super.resume();
                    boolean changesLoaded = false;
                    try {
                            PersistSyncContext syncContext = PersistSyncContext.getInstance();
                            syncContext.init();
                            DeviceClientChanges changes = syncContext.getContactChanges();
                            changesLoaded = changes != null;
                    } finally {
                            PersistSyncContext.reset();
                    }
                    if (changesLoaded) {
                            // A low-priority PimCheckThread is started only when persisted contact
                            // changes exist.
                            Thread contactChecker = new PimCheckThread(this, "stateChanger");
                            contactChecker.setPriority(Thread.MIN_PRIORITY);
                            contactChecker.start();
                    }
            }
    }

    /**
     * If reading collection id 1 fails, the error is logged and a Folder with its default code and
     * type is returned, because type 9 is set only after the id is read.
     */
    protected final Folder getFolder() {
            Folder pimFolder = new Folder();
            try {
                    pimFolder.code = this.folderStore.getCollectionId(1);
                    pimFolder.type = 9;
            } catch (StoreException e) {
                    Log.errorWithCause("Getting collection ids as folder.", e);
            } catch (SerializationException e) {
                    Log.errorWithCause("Getting collection ids as folder.", e);
            }
            return pimFolder;
    }

    /**
     * Gathers the supported field ids of the contact list, keeping the first occurrence of each id
     * in order. For example, fields mapping to ids [1,2] and then [2,3] yield [1,2,3], and the log
     * reads "1, 2, (dropped duplicate: 2, )3, ".
     */
    protected final Vector getExtraParams() {
            new ScopeTracker();
            Vector fields = new Vector();
            StringBuffer fieldLog = new StringBuffer();
            int[] supportedFields = this.contactList.getSupportedFields();
            for (int field = 0; field < supportedFields.length; field++) {
                    int[] fieldIds = ContactConverter.getFieldIdsFor(this.contactList, supportedFields[field]);
                    for (int id = 0; id < fieldIds.length; id++) {
                            String idStr = new StringBuffer().append(fieldIds[id]).append(", ").toString();
                            // Duplicate IDs across fields are detected by checking the IDs
                            // already collected.
                            if (!fields.contains(new Integer(fieldIds[id]))) {
                                    fieldLog.append(idStr);
                                    fields.addElement(new Integer(fieldIds[id]));
                            } else {
                                    fieldLog.append(new StringBuffer().append("(dropped duplicate: ").append(idStr).append(")").toString());
                            }
                    }
            }
            // The log text is built in any case; only the output is gated on debug level.
            if (Log.isDebugEnabled()) {
                    Log.debug(new StringBuffer().append("SupportedFields: ").append(fieldLog.toString()).toString());
            }
            return fields;
    }

    /**
     * Deletes the existing contacts through PimUtil before a resync. A PIMException becomes a
     * non-fatal SyncException that carries its message.
     */
    public final void onResync() throws SyncException {
            try {
                    PimUtil.deleteItems(contactList, null);
            } catch (PIMException pe) {
                    throw new SyncException(new StringBuffer().append("failed to delete existing contact items on init. ").append(pe.getMessage()).toString(), false);
            }
    }
}
