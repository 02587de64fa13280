/*
 * Runs email folder syncs and the side work queued between them. syncCollection borrows a folder's
 * collection metadata and mapping, builds an EmailSyncHandler through createHandler, runs the sync
 * loop, and rolls the metadata back if the sync does not succeed. Fetches, moves and meeting
 * responses wait in three Vectors, each locked on itself, and are drained head first on the sync
 * thread. Local message changes collect in pendingChanges under changesLock; onPreSync swaps that
 * list out and applies it per folder to the message store and the collection change records.
 * Stores and collection metadata are borrowed from their factories and handed back in finally
 * blocks on every path.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ChangeRecord;
import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Relies on inherited state from SyncCollection: host (settings, transport, account),
 * currentHandler, state, folderStore and the collectionList of FolderListeners.
 */
public final class EmailSyncCollection extends SyncCollection {
    /**
     * Holds MeetingResponseEntry objects. Lock on this Vector for every read or write, because
     * processMeetingResponses reads the head and removes it only after the server has answered.
     */
    public Vector meetingResponseQueue;
    /**
     * Holds SimpleFolderEntry and AttachmentEntry objects only; processFetches throws
     * IllegalStateException on any other type. Lock on this Vector for every access.
     */
    public Vector fetchQueue;
    /**
     * Set to true by startBackgroundTask before it enqueues the task.
     */
    public boolean backgroundTaskStarted;
    /**
     * MessageEntry objects waiting for onPreSync. Guard this field with changesLock, not with the
     * Vector itself, because drainPendingChanges replaces the Vector.
     */
    public Vector pendingChanges;
    /**
     * Built on the first call to getFolderTree and reused after that.
     */
    private FolderList folderTree;
    /**
     * A fixed monitor for pendingChanges; it stays valid while the Vector it guards is swapped.
     */
    public final Object changesLock;
    /**
     * Holds MovedFolderEntry objects. The head stays in place while its move is sent and is
     * removed afterwards.
     */
    public Vector moveQueue;

    public EmailSyncCollection(AirSyncService host) {
        super(host);
        // Left null so getFolderTree can build the tree on first use.
        folderTree = null;
        meetingResponseQueue = new Vector();
        fetchQueue = new Vector();
        pendingChanges = new Vector();
        changesLock = new Object();
        moveQueue = new Vector();
    }

    /**
     * Performs a sync on either the supplied folder or if null the inbox.
     *
     * @param folder           the folder to sync, null for the inbox
     * @param suppressProgress passed on to the sync loop
     * @param filterType       filter type used when the collection has none yet
     * @param bodyType         body type for the collection
     * @param options          passed on to the sync handler
     * @throws SyncException
     */
    public final void syncCollection(Folder folder, boolean suppressProgress, int filterType, int bodyType, boolean options) throws SyncException {
        new Builder();
        // Becomes true only once a handler exists and runSyncLoop has returned; the finally block
        // rolls back whenever it is still false.
        boolean success = false;

        // Both start as null so the finally block releases only what was actually acquired.
        SyncingCollectionMetaData collectionData = null;
        TwoWayKeyMap mapping = null;
        try {
            // get inbox from the folder tree
            if (folder == null) {
                // Both lookup failures end the same way: they are logged and turned into a
                // SyncException carrying message 90 and the resettingEmailCollection code.
                try {
                    folder = getFolderTree().getFolderByType(2);
                } catch (StoreException e) {
                    Log.error("Error getting folder id for inbox from folder tree. " + e.toString());

                    String message = Translations.getString(90);
                    int id = MessageCodes.resettingEmailCollection.intValue();
                    throw new SyncException(message, false, id);
                } catch (SerializationException e) {
                    Log.error("Error getting folder id for inbox from folder tree. " + e.toString());

                    String message = Translations.getString(90);
                    int id = MessageCodes.resettingEmailCollection.intValue();
                    throw new SyncException(message, false, id);
                }
            }

            // A folder that is not in the local list stops the sync before any metadata is
            // borrowed; the FolderException carries the folder.
            if (!folderExists(folder)) {
                // The folder is not in the local folder list.
                String message = Translations.getFormatted(16, folder.name);

                throw new FolderException(message, true, folder);
            }

            try {
                // Each successful borrow here is matched by returnCollection in the finally block.
                collectionData = SyncingCollectionFactory.borrowCollection(folder);
            } catch (StoreException e) {
                Log.errorWithCause("Error opening collection meta data", e);

                throw new SyncException("Error creating sync handler", false);
            }

            try {
                // The mapping is released in the finally block before the collection is returned.
                mapping = collectionData.acquireMapping();
            } catch (StoreException e) {
                Log.errorWithCause("Error opening mapping", e);

                throw new SyncException("Error creating sync handler", false);
            }

            // createHandler makes its own borrow of the metadata for the handler; closeHandler
            // returns that borrow, separately from collectionData.
            currentHandler = createHandler(folder, mapping, filterType, bodyType, options, state);

            if (currentHandler != null) {
                // Listeners hear about the sync only when the handler reports changes, and they
                // receive its flags for read and unread messages added.
                runSyncLoop(suppressProgress);

                if (((EmailSyncHandler) currentHandler).hasChanges == true) {
                    notifyListeners(folder, ((EmailSyncHandler) currentHandler).hasReadAdded, ((EmailSyncHandler) currentHandler).hasUnreadAdded);
                }
                success = true;
            }

        } finally {
            if (currentHandler != null) {
                // A failed sync rolls back the handler's metadata and saves the rolled-back state.
                // Errors here are only logged, so the handler is still closed and the borrowed
                // resources are still returned.
                if (!success && currentHandler instanceof EmailSyncHandler) {
                    // The sync did not succeed, roll back the collection changes.
                    try {
                        currentHandler.collectionMetaData.rollback();
                        currentHandler.collectionMetaData.save();
                    } catch (Exception e) {
                        Log.error("Error rolling back changes to collection " + folder.code);
                    }
                }
                // closeHandler runs the handler's execute and returns its metadata. currentHandler
                // is then cleared so later reads see no active handler.
                closeHandler(currentHandler);
                currentHandler = null;
            }

            // A StoreException during release is rethrown as a SyncException, which replaces any
            // exception already leaving the try block.
            try {
                if (mapping != null) {
                    collectionData.releaseMapping(mapping);
                }
                if (collectionData != null) {
                    SyncingCollectionFactory.returnCollection(collectionData);
                }
            } catch (StoreException e) {
                Log.errorWithCause("Error closing collection meta data", e);

                throw new SyncException("Error destroying sync handler", false);
            }
        }
    }

    /**
     * Creates the sync handler for the folder's collection.
     *
     * @throws SyncException
     */
    public final AbstractSyncTask createHandler(Folder folder, TwoWayKeyMap mapping, int filterType, int bodyType, boolean options, int state) throws SyncException {
        AbstractSyncTask handler = null;

        // The metadata borrowed here becomes the handler's collectionMetaData and goes back to the
        // factory in closeHandler.
        try {
            SyncingCollectionMetaData data = SyncingCollectionFactory.borrowCollection(folder);

            // A filter type of -1 counts as unset, so a stored choice is kept and the argument is
            // only a default. The body type is overwritten on every call.
            if (data.getFilterType() == -1) {
                data.setFilterType(filterType);
            }

            data.setBodyType(bodyType);

            // The boolean argument is true only when the stored sync key is the string "0". For
            // example, a collection whose key is "0" gets a handler built with true.
            handler = new EmailSyncHandler(folder, data, mapping, host.settings, this, (data.getSyncKey().equals("0")), host.settings.account, state);
        } catch (StoreException e) {
            Log.errorWithCause("Failed to borrow collection meta data", e);

            throw new SyncException(e.getMessage(), false);
        }

        return handler;
    }

    public final void closeHandler(AbstractSyncTask handler) {
        // Execute runs before the metadata goes back, so do not use handler.collectionMetaData
        // after this method.
        handler.execute();
        SyncingCollectionFactory.returnCollection(handler.collectionMetaData);
    }

    public final boolean hasMeetingResponses() {
        boolean hasResponses = false;

        // The result is a snapshot taken under the queue lock; the queue can change as soon as the
        // lock is released.
        synchronized (meetingResponseQueue) {
            hasResponses = meetingResponseQueue.size() > 0;
        }

        return hasResponses;
    }

    public final boolean hasPendingFetches() {
        boolean hasFetches = false;

        synchronized (fetchQueue) {
            hasFetches = fetchQueue.size() > 0;
        }

        return hasFetches;
    }

    /**
     * Grab all fetches and run them in the sync thread
     *
     * @throws NetworkException
     */
    public final void processFetches() throws NetworkException {
        // Each pass removes the head under the lock and then processes it outside the lock, so
        // other threads can enqueue during network I/O. The loop ends when the queue is empty,
        // when a NetworkException is rethrown, or on an unsupported entry.
        while (true) {
            Object fetchObj = null;
            synchronized (fetchQueue) {
                if (fetchQueue.size() == 0)
                    return;

                fetchObj = fetchQueue.elementAt(0);
                fetchQueue.removeElementAt(0);
            }

            if (fetchObj instanceof SimpleFolderEntry) {
                SimpleFolderEntry fe = (SimpleFolderEntry) fetchObj;
                FolderMessageStore store = null;
                try {
                    // The full message is downloaded before the store is borrowed, so a failed
                    // download never holds a store. clearModified runs only after the save has
                    // succeeded.
                    MailMessage message = fetchItem(fe.index, fe.folder);
                    store = MailStoreFactory.borrowStore(fe.folder);
                    store.saveMessage(message);

                    message.clearModified(false);

                    fe.listener.onEnd(fe.context);

                } catch (NetworkException e) {
                    String message = Translations.getString(549);
                    fe.listener.onError(fe.context, e);

                    // A network error ends the processing.
                    throw e;
                } catch (GenericSyncException e) {
                    // Failures that are not network errors are reported to that entry's listener,
                    // and the loop goes on with the next entry.
                    String message = Translations.getString(547);
                    fe.listener.onError(fe.context, e);
                } catch (MailException e) {
                    // The message could not be written to the store.
                    Log.errorWithCause("Exception saving message to store", e);
                    String message = e.getMessage();
                    fe.listener.onError(fe.context, e);
                } catch (SyncException e) {
                    Log.errorWithCause("Exception fetching message from server", e);
                    String message = e.getMessage();
                    fe.listener.onError(fe.context, e);
                } finally {
                    // store stays null if fetchItem or the borrow threw, so it is returned only
                    // when it was obtained.
                    if (store != null) {
                        MailStoreFactory.returnStore(store);
                    }
                }
            } else if (fetchObj instanceof AttachmentEntry) {
                AttachmentEntry ae = (AttachmentEntry) fetchObj;
                try {
                    downloadAttachment(ae.attachment, ae.location, ae.name);
                    // Attachment entries may have no listener, so each callback is guarded.
                    if (ae.listener != null) {
                        ae.listener.onEnd(ae.context);
                    }
                } catch (NetworkException e) {
                    if (ae.listener != null) {
                        String message = Translations.getString(549);
                        ae.listener.onError(ae.context, e);
                    }

                    // A network error ends the processing.
                    throw e;
                } catch (SyncException e) {
                    Log.errorWithCause("Exception fetching attachment from server", e);
                    if (ae.listener != null) {
                        String message = e.getMessage();
                        ae.listener.onError(ae.context, e);
                    }
                }
            } else {
                throw new IllegalStateException("Only attachment and message fetches can be processed");
            }
        }
    }

    public final boolean hasPendingMoves() {
        boolean hasMoves = false;
        synchronized (moveQueue) {
            hasMoves = moveQueue.size() > 0;
        }
        return hasMoves;
    }

    /**
     * Unlike processFetches, this loop only reads the head under the lock. Removal happens after
     * the move has been sent, at the bottom of the loop.
     */
    public final void processMoves() {
        MovedFolderEntry mfe;
        while (true) {
            mfe = null;
            SyncingCollectionMetaData data = null;
            FolderMessageStore store = null;
            synchronized (moveQueue) {
                if (moveQueue.size() == 0) {
                    return;
                } else {
                    mfe = (MovedFolderEntry) moveQueue.elementAt(0);
                }
            }
            try {
                // The collection and the store are both borrowed from the source folder and
                // returned in the finally block on every path.
                data = SyncingCollectionFactory.borrowCollection(mfe.sourceFolder);
                store = MailStoreFactory.borrowStore(mfe.sourceFolder);
                // The slot number, as a string, is the local key into the mapping; a null server
                // id means the server does not know this message.
                String fromUID = String.valueOf(mfe.slot);
                String serverId = data.lookupMapping(fromUID);

                if (serverId != null) {
                    MoveItemsCommand mic = new MoveItemsCommand(mfe.sourceFolder.code, serverId, mfe.destFolder.code);
                    host.settings.send(mic);

                    MoveItemsResult mir = (MoveItemsResult) mic.getResult();

                    // Only status 3 counts as success. It drops the mapping, deletes the local
                    // copy at that slot and calls the listener's onStart; any other status is
                    // reported to the listener with a null exception.
                    if (mir.status == 3) {
                        data.removeMapping(fromUID);
                        store.deleteMessages(new int[]{mfe.slot});

                        if (mfe.listener != null) {
                            mfe.listener.onStart(mfe.context);
                        }
                    } else if (mfe.listener != null) {
                        String message = "MoveItemsCommand returned status " + mir.status;
                        mfe.listener.onError(mfe.context, null);
                    }
                } else {
                    // A move without a server id is reported and then falls through to the removal
                    // at the end, so it is not retried.
                    Log.error("Error processing message move.  No server id found for " + fromUID + ", move cancelled.");

                    if (mfe.listener != null) {
                        String message = Translations.getFormatted(92, fromUID);
                        mfe.listener.onError(mfe.context, null);
                    }
                }
            } catch (GenericSyncException e) {
                // The early return skips the head removal below, so the next processMoves call
                // tries this same entry first.
                Log.error("Error processing message move " + e.getMessage());
                if (mfe.listener != null) {
                    String message = Translations.getString(546);
                    mfe.listener.onError(mfe.context, e);
                }

                // the move stays queued for the next sync
                return;
            } catch (SyncException e) {
                // After these failures the loop continues, and the entry is removed below like a
                // completed one.
                Log.error("Error processing message move " + e.getMessage());

                if (mfe.listener != null) {
                    String message = Translations.getString(544);
                    mfe.listener.onError(mfe.context, e);
                }
            } catch (StoreException e) {
                Log.error("Error processing message move " + e.getMessage());
                if (mfe.listener != null) {
                    String message = Translations.getString(552);
                    mfe.listener.onError(mfe.context, e);
                }
            } catch (MailException e) {
                Log.error("Error processing message move " + e.getMessage());
                if (mfe.listener != null) {
                    String message = Translations.getString(550);
                    mfe.listener.onError(mfe.context, e);
                }
            } finally {
                if (data != null) {
                    SyncingCollectionFactory.returnCollection(data);
                }
                if (store != null) {
                    MailStoreFactory.returnStore(store);
                }
            }

            // The head is removed only now, after the send. Entries are only added at the end of
            // the queue and removed from the front here or by deleteFolderData, so the head is
            // removed only if it is still the entry just processed.
            synchronized (moveQueue) {
                if (moveQueue.size() > 0 && moveQueue.elementAt(0) == mfe) {
                    moveQueue.removeElementAt(0);
                }
            }
        }
    }

    public final void processMeetingResponses() {
        // retryCount counts failed attempts on the current head. It resets to 0 whenever an entry
        // leaves the queue.
        int retryCount = 0;
        while (true) {
            boolean removePending = false;
            MeetingResponseEntry dr = null;
            synchronized (meetingResponseQueue) {
                if (meetingResponseQueue.size() == 0) {
                    return;
                } else {
                    dr = (MeetingResponseEntry) meetingResponseQueue.elementAt(0);
                }
            }

            try {

                SyncRequest2 attendeeRequest = new SyncRequest2();
                attendeeRequest.serverId = dr.subject;
                attendeeRequest.clientId = dr.messageId;
                int responseMessageClass = 0;

                // The entry flags choose the response class: 8 gives 1, 9 gives 2 and 10 gives 3.
                // Any other value is logged and sent as 3.
                switch (dr.flags) {
                    case 8:
                        responseMessageClass = 1;
                        break;
                    case 9:
                        responseMessageClass = 2;
                        break;
                    case 10:
                        responseMessageClass = 3;
                        break;
                    default:
                        Log.error("Unrecognised messageClass given in meeting response: " + dr.flags);
                        responseMessageClass = 3;
                        break;
                }

                attendeeRequest.status = responseMessageClass;

                // The command carries the entry's subject and messageId as its two identifiers,
                // with the class narrowed to short.
                MeetingResponseCommand mrc = new MeetingResponseCommand(dr.subject, dr.messageId, (short) responseMessageClass);
                host.settings.send(mrc);

                MeetingResponseResult mrr = (MeetingResponseResult) mrc.getResult();

                // Status 1 queues the entry's draft on the transport and starts a sync of
                // collection 0. If one of the IllegalStateExceptions below is thrown,
                // removePending is already true, so the finally block still drops the entry.
                if (mrr.status == 1) {
                    removePending = true;

                    DraftMessage draft = dr.draft;
                    if (!host.running) {
                        throw new IllegalStateException("AirSyncService not started yet, must call start() before accessing store or transport");
                    }
                    if (host.dataCollection == null) {
                        throw new IllegalStateException("AirSyncService cannot send email as SyncCollection is not initialised.");
                    }
                    host.transport.addMessage(draft);
                    Vector collections = new Vector(1);
                    collections.addElement(host.account.findCollection(0));
                    host.syncFolders(collections, 0);

                    if (dr.listener != null) {
                        dr.listener.onStart(dr.context);
                    }

                } else if (mrr.status == 4 || mrr.status == 3) {
                    // Statuses 3 and 4 are retried at once with no delay. retryCount is 0, 1 and 2
                    // on the first three attempts, so the fourth attempt sees 3, which is greater
                    // than 2, and drops the entry with an error.
                    if (retryCount > 2) {
                        removePending = true;

                        if (dr.listener != null) {
                            String message = Translations.getString(551) + ' ' + mrr.status;

                            dr.listener.onError(dr.context, null);
                        }
                    }
                } else {
                    // Any other status drops the entry and reports the status to the listener.
                    removePending = true;

                    if (dr.listener != null) {
                        String message = Translations.getString(551) + ' ' + mrr.status;

                        dr.listener.onError(dr.context, null);
                    }
                }

            } catch (GenericSyncException e) {
                // Both kinds of exception drop the entry instead of retrying it.
                Log.error("Error processing meeting response " + e.getMessage());
                removePending = true;

                if (dr.listener != null) {
                    String message = Translations.getString(545);
                    dr.listener.onError(dr.context, e);
                }
            } catch (SyncException e) {
                Log.error("Error processing meeting response " + e.getMessage());
                removePending = true;

                if (dr.listener != null) {
                    String message = Translations.getString(543);
                    dr.listener.onError(dr.context, e);
                }
            } finally {

                // Removal takes index 0 on the assumption that the head is still the entry
                // processed above.
                if (removePending) {
                    synchronized (meetingResponseQueue) {
                        meetingResponseQueue.removeElementAt(0);
                        retryCount = 0;
                    }
                } else {
                    retryCount++;
                }
            }
        }
    }

    /**
     * Return the message entry for this UID in the specified folder, null if the message has not been fetched yet.
     * When postToQueue is set a missing or partial (truncated) message is queued for fetching.
     *
     * @param folder
     * @param uid
     * @return
     * @throws MailException
     */
    public final MailMessage fetchMessage(Folder folder, int uid, boolean postToQueue, TaskStateListener listener, Attributes context) throws MailException {
        // The store is borrowed only for the read and is returned before anything is queued.
        FolderMessageStore store = null;
        MailMessage message = null;

        try {
            store = MailStoreFactory.borrowStore(folder);
            message = store.getMessage(uid);
        } finally {
            if (store != null) {
                MailStoreFactory.returnStore(store);
            }
        }

        // The caller gets the stored copy at once, or null, even when a fetch is queued; the full
        // message arrives later through processFetches. contains keeps a second request for the
        // same entry out of the queue.
        if (postToQueue && (message == null || message.isPartial())) {
            SimpleFolderEntry fe = new SimpleFolderEntry(folder, uid, listener, context);
            synchronized (fetchQueue) {
                if (!fetchQueue.contains(fe)) {
                    fetchQueue.addElement(fe);
                }
            }
        }
        return message;
    }

    /**
     * Fetch the individual message with the given UID
     *
     * @param uid
     * @param folder
     * @throws SyncException
     */
    private MailMessage fetchItem(int uid, Folder folder) throws SyncException {
        SyncingCollectionMetaData data = null;
        // item is filled by whichever command is sent below and then copied into the message.
        EmailItem item = new EmailItem();


        try {
            data = SyncingCollectionFactory.borrowCollection(folder);

            SyncContext settings = host.settings;
            // Without ItemOperations, the message is fetched with a sync request that carries one
            // ChangeRecord for its server id; the FullMessageFetcher writes the result into item.
            if (!settings.getServerInfo().hasCommand("ItemOperations")) {

                Vector operations = new Vector(1);
                String serverId = data.lookupMapping(String.valueOf(uid));
                if (serverId != null) {
                    ChangeRecord cr = new ChangeRecord(null, 4, serverId, -1);
                    operations.addElement(cr);

                    /**
                     * Build a sync fetch operation for this server id
                     */
                    SyncRequest sr = new SyncRequest(
                            data.getName(),
                            data.getSyncKey(),
                            data.getCollectionId(),
                            false,
                            operations,
                            settings.account.findCollection(0).getAccountId(),
                            settings.account.findCollection(0).getSyncState());

                    sr.setFullFetcher(new FullMessageFetcher(this, item));
                    host.settings.send(sr);
                } else {
                    // A UID with no server mapping cannot be requested, so it fails with message
                    // 89 followed by the UID.
                    throw new SyncException(Translations.getString(89) + ' ' + uid, false);
                }
            } else {
                // With ItemOperations, a single mailbox fetch is sent. A StoreException from the
                // mapping lookup is turned into a SyncException here.
                try {
                    // Add into item operations request rather than a sync.

                    MailboxCommand command = new MailboxCommand(data.getCollectionId(), data.lookupMapping(String.valueOf(uid)), 1, item, true);
                    ItemOperationsCommand ioc = new ItemOperationsCommand(command);
                    host.settings.send(ioc);
                } catch (StoreException e) {
                    // the fetch fails
                    throw new SyncException(e.getMessage(), false);
                }
            }
        } catch (StoreException e) {
            Log.error("Error retrieving SyncingCollection to fetch item " + uid + " in folder " + folder.code);
            throw new SyncException(e.getMessage(), false);
        } finally {
            // The metadata is returned before the result is merged, so it is not held while the
            // local store is read.
            if (data != null) {
                SyncingCollectionFactory.returnCollection(data);
            }
        }

        /**
         * Retrieve existing or build a new message out of the item downloaded
         */
        MailMessage message = null;
        try {
            // postToQueue is false so this lookup cannot queue the same message for fetching
            // again.
            message = fetchMessage(folder, uid, false, null, null);
        } catch (MailException e) {
            Log.errorWithCause("MailException fetching existing message", e);

            String message1 = Translations.getString(85);
            message1 = message1 + "\r\n" + e.getMessage();

            throw new SyncException(message1, false);
        }

        // A message not yet stored is built entirely from the item; an existing one gets only its
        // body, so its other local fields are kept.
        if (message == null) {
            message = new MailMessage(folder);
            message.setMessageId(uid);

            item.writeTo(message);
        } else {
            item.writeBody(message);
        }

        // The message is marked complete but not saved here; processFetches saves it.
        message.setPartial(false);

        return message;
    }

    /**
     * Checks the pending local changes for the given message, copying over the pending flag bits for
     * a read-state change. Returns false when a pending change must not be overwritten.
     *
     * @param message
     * @return
     */
    public final boolean checkPendingChange(Message message) {
        // Returns true for a null or empty list. Otherwise every entry is scanned under
        // changesLock.
        synchronized (changesLock) {
            if (pendingChanges == null || pendingChanges.size() == 0) {
                return true;
            }

            int size = pendingChanges.size();
            for (int i = 0; i < size; i++) {
                MessageEntry entry = (MessageEntry) pendingChanges.elementAt(i);
                Message pendingMessage = entry.message;

                // The first entry for this UID with index 2, 5 or 6 returns false at once. Each
                // index 0 entry copies its flag bits and the scan goes on, so with two index 0
                // entries for one UID the later entry's bits win.
                if (message.getUid() == pendingMessage.getUid()) {
                    switch (entry.index) {
                        case 2:
                        case 5:
                        case 6:
                            return false;

                        case 0:
                            message.setFlagBits(pendingMessage.getFlagBits());
                    }
                }
            }

            return true;
        }
    }

    /**
     * Sends the message as a new mail, reporting progress.
     *
     * @param message
     */
    public final boolean sendMessage(MailMessage message) {
        boolean success = false;

        TempFile sendMessageTempFile = null;
        try {
            if (Log.isDebugEnabled()) {
                Log.debug("Building message");
            }

            // The opening status names the subject; the finally block always posts a closing
            // status.
            host.settings.setStatus(Translations.getString(540) + ' ' + message.getSubject(), 1, 0);

            // A null temp file means the message could not be built. success stays false and
            // nothing is sent.
            sendMessageTempFile = StringUtil.createTempFile(message, host.settings.account.emailAddress);

            if (sendMessageTempFile != null) {
                MailCommand send = new MailCommand(sendMessageTempFile, ServiceLocator.getSettingsStore().getConfig().isSaveInSent());
                host.settings.send(send);

                // The command result is a boxed Boolean that gives the return value.
                success = ((Boolean) send.getResult()).booleanValue();
            } else {
                success = false;
            }
        } finally {
            // The temp file is destroyed on every path. If send throws, the failure status is
            // still posted because success is still false.
            if (sendMessageTempFile != null) {
                sendMessageTempFile.destroy();
            }

            if (success) {
                host.settings.setStatus(Translations.getString(542) + ' ' + message.getSubject(), 1, 1);
            } else {
                host.settings.setStatus(Translations.getString(541) + ' ' + message.getSubject(), 1, 1);
            }
        }

        return success;
    }

    /**
     * @param message
     * @return
     */
    public final boolean smartReply(DraftMessage message) throws SyncException {
        return sendSmartCommand(message, "SmartReply");
    }

    /**
     * @param message
     * @return
     */
    public final boolean smartForward(DraftMessage message) throws SyncException {
        return sendSmartCommand(message, "SmartForward");
    }

    /**
     * Sends a SmartForward or SmartReply email command.
     *
     * @param message
     * @param protocolCommand
     * @return
     * @throws SyncException
     */
    private boolean sendSmartCommand(DraftMessage message, String protocolCommand) throws SyncException {
        boolean success = false;
        // complete becomes true only on the fallback path. It stops this method from posting a
        // second closing status, because sendMessage posts its own.
        boolean complete = false;

        TempFile replyTempFile = null;
        try {
            host.settings.setStatus(Translations.getString(540) + ' ' + message.getSubject(), 1, 0);

            // The placeholder text is replaced with the original headers before the temp file is
            // built, so the uploaded file contains the replaced body.
            message.setBody(StringUtil3.replaceAll(message.getBody(), Translations.getString(505), message.headers));
            replyTempFile = StringUtil.createTempFile(message, host.settings.account.emailAddress);

            String serverId = null;
            SyncingCollectionMetaData data = null;

            try {
                // The server id is looked up in the collection of the folder the original message
                // came from.
                data = SyncingCollectionFactory.borrowCollection(message.folder2);
                try {
                    serverId = data.lookupMapping(String.valueOf(message.uid));
                } catch (StoreException e) {
                    // A failed lookup is reported with message 122; failures to borrow the
                    // collection are handled by the outer catch.
                    throw new SyncException(Translations.getString(122), false);
                }

                if (serverId == null) {
                    /**
                     * The original message is unknown to the server, send the message as a new mail instead.
                     */

                    complete = true;
                    Log.debug("Original message ID could not be found, changing send method.");

                    // The fallback appends text to the body after replyTempFile was built.
                    // sendMessage builds its own temp file, so the appended text reaches the
                    // server and replyTempFile goes unsent.
                    String modifiedBody = message.getBody();
                    modifiedBody = modifiedBody + Translations.getString(507);

                    message.setBody(modifiedBody);

                    success = sendMessage(message);
                } else {
                    // With a known server id, the temp file is sent as SmartReply or SmartForward
                    // against that id and the collection id.
                    SmartMailCommand send = new SmartMailCommand(replyTempFile, protocolCommand, serverId, data.getCollectionId(), ServiceLocator.getSettingsStore().getConfig().isSaveInSent());
                    host.settings.send(send);

                    success = ((Boolean) send.getResult()).booleanValue();
                }
            } catch (StoreException e) {
                Folder folder = message.getFolder();

                throw new SyncException(Translations.getFormatted(30, folder.code), false);
            } finally {
                if (data != null) {
                    SyncingCollectionFactory.returnCollection(data);
                }
            }
        } finally {
            // The temp file is destroyed on every path, including the fallback.
            if (replyTempFile != null) {
                replyTempFile.destroy();
            }

            if (!complete) {
                if (success) {
                    host.settings.setStatus(Translations.getString(542) + ' ' + message.getSubject(), 1, 1);
                } else {
                    host.settings.setStatus(Translations.getString(541) + ' ' + message.getSubject(), 1, 1);
                }
            }
        }

        return success;
    }

    private void addChangeRecords(Vector messagesToDelete, Folder folder) throws MailException {
        // The three steps below run in order: queued fetches for these messages are dropped so
        // they are not downloaded again, the messages are removed from the store, and then a
        // change record is added for each one.
        if (messagesToDelete == null || messagesToDelete.size() == 0) {
            return;
        }
        /**
         * Loop through removing any pending fetches
         */
        for (int i = 0; i < messagesToDelete.size(); i++) {
            Message changeMessage = (Message) messagesToDelete.elementAt(i);

            synchronized (fetchQueue) {
                if (fetchQueue.size() > 0) {
                    // The probe entry has no listener and is matched with indexOf, so at most one
                    // queued fetch is removed per message.
                    SimpleFolderEntry fe = new SimpleFolderEntry(folder, changeMessage.getUid(), null, null);
                    int index = fetchQueue.indexOf(fe);
                    if (index >= 0) {
                        fetchQueue.removeElementAt(index);
                    }
                }
            }
        }

        /**
         * Then remove the messages from the store.
         */
        FolderMessageStore store = null;
        try {
            store = MailStoreFactory.borrowStore(folder);
            // A MailException here leaves this method before any change record is written.
            store.removeMessages(messagesToDelete);
        } finally {
            if (store != null) {
                MailStoreFactory.returnStore(store);
            }
        }

        /**
         * Finally add a delete change record for each message to the collection.
         */
        SyncingCollectionMetaData container = null;
        try {
            container = SyncingCollectionFactory.borrowCollection(folder);
            for (int i = 0; i < messagesToDelete.size(); i++) {
                Message message = (Message) messagesToDelete.elementAt(i);

                ChangeRecord cr = new ChangeRecord();
                cr.setRecordId(String.valueOf(message.getUid()));
                // Each record is keyed by the message UID with state 2. The collection is saved
                // once after the loop.
                cr.setState(2);
                container.addChange(cr);
            }

            container.save();
        } catch (StoreException e) {
            // A StoreException during the change records is only logged and not rethrown.
            Log.error("Error adding change record to collection " + folder.code);
        } finally {
            if (container != null) {
                SyncingCollectionFactory.returnCollection(container);
            }
        }
    }

    /**
     * Stores the message summaries first, then adds a state 0 change record for each message, with
     * data built from the message and the server id from the mapping.
     */
    private static void addNewRecords(SerializedVector messages, Folder folder) throws MailException {
        /**
         * First of all make sure the messages are saved to the store
         */
        FolderMessageStore emailStore = null;
        try {
            emailStore = MailStoreFactory.borrowStore(folder);
            emailStore.saveSummaries(messages);
        } finally {
            if (emailStore != null) {
                MailStoreFactory.returnStore(emailStore);
            }
        }

        /**
         * Then add a new change record for each message to the collection
         */
        SyncingCollectionMetaData scd = null;
        try {
            scd = SyncingCollectionFactory.borrowCollection(folder);
            Enumeration enumeration = messages.elements();

            while (enumeration.hasMoreElements()) {
                Message message = (Message) enumeration.nextElement();

                ChangeRecord cr = new ChangeRecord();
                cr.setRecordId(String.valueOf(message.getUid()));
                cr.setState(0);

                MailItem mailData = new MailItem();
                mailData.loadFromMessage(message);

                try {
                    // If any lookup fails, the method returns at once: the collection is not saved
                    // by this call, though the finally block still returns it.
                    String serverId = scd.lookupMapping(cr.getRecordId());

                    mailData.entryId = serverId;
                } catch (StoreException e) {
                    Log.warnWithCause(Translations.getString(89), e);

                    return;
                }

                cr.setData(mailData);
                scd.addChange(cr);
            }

            scd.save();
        } catch (StoreException e) {
            Log.error("Error adding change record for collection " + folder.code);
        } finally {
            if (scd != null) {
                SyncingCollectionFactory.returnCollection(scd);
            }
        }
    }

    /**
     * Downloads the attachment into a new file in the given folder and returns the attachment's path.
     *
     * @param attachment the attachment to download from the mail server.
     * @param folderPath the file system path to the folder where the attachment should be stored.
     * @param fileName   the name of the attachment file.
     * @throws SyncException if the attachment file could not be downloaded.
     */
    private String downloadAttachment(Attachment attachment, String folderPath, String fileName) throws SyncException {

        // A trailing slash is added so candidate names can be joined directly onto the path.
        if (!folderPath.endsWith("/")) {
            folderPath += "/";
        }

        String baseName = fileName;

        // Find extension.
        int lastDot = fileName.lastIndexOf('.') + 1;
        String extension = null;

        if (lastDot > 0) {
            baseName = fileName.substring(0, lastDot - 1);
        }

        extension = StringUtil.getExtension(fileName);

        /**
         * Log a NAC event with the type of attachment downloaded.
         */
        Hashtable attributes = new Hashtable();
        // A usage event is reported with the direction and, when it is not blank, the extension.
        attributes.put("Direction: ", "Download");

        if (!StringUtil3.isWhitespaceOnly(extension)) {
            attributes.put("Extension: ", extension);
        }

        Log.debug("NAC MFE_ATTACHMENTS Download " + extension);
        Analytics.report("None",
                "MFE_ATTACHMENTS",
                EventType.USAGE,
                attributes);

        OutputStream os;
        FileConnection fc;
        Command2 command = null;

        String candidate;
        int count = 0;

        try {
            DateUtils.createDirectory(folderPath);

            // The first name tried is baseName, then baseName-1, baseName-2 and so on, each
            // followed by "." and the extension when the extension is not blank. The first name
            // with no existing file is created and opened; connections to taken names are closed.
            while (true) {
                candidate = baseName;

                if (count > 0) {
                    candidate += "-" + count;
                }

                if (!StringUtil3.isWhitespaceOnly(extension)) {
                    candidate += "." + extension;
                }

                // The file URL uses the encoded name, while the returned path joins folderPath
                // with the unencoded candidate.
                fc = (FileConnection) Connector.open(folderPath + StringUtil.encodeFileName(candidate));

                /**
                 * Create the first file name that is not taken yet
                 */
                if (!fc.exists()) {
                    fc.create();
                    os = fc.openOutputStream();
                    break;
                } else {
                    fc.close();
                }

                count++;
            }
        } catch (IOException e) {
            // A failure while creating the directory or probing names becomes a SyncException with
            // message 80, and nothing is sent.
            String message = Translations.getString(80);
            message = message + "\r\n" + e.getMessage();

            throw new SyncException(message, false);
        }

        // Without ItemOperations the attachment is requested by its file path; otherwise an
        // AttachmentStreamer writes it into the same stream.
        if (!host.settings.getServerInfo().hasCommand("ItemOperations")) {
            command = new GetAttachmentCommand(attachment.getFilePath(), os);
        } else {
            /**
             * Stream the attachment through an item operations command.
             */
            AttachmentStreamer streamer = new AttachmentStreamer(attachment, os);

            command = new ItemOperationsCommand(streamer);
        }

        try {
            host.settings.send(command);
        } finally {
            // The stream and the connection are closed whether or not send throws. A close failure
            // becomes a SyncException with message 75.
            try {
                if (os != null) {
                    os.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
                String message = Translations.getString(75);
                message = message + "\r\n" + e.getMessage();

                throw new SyncException(message, false);
            }
        }

        return folderPath + candidate;
    }

    /**
     * Add a listener notified of new messages.
     *
     * @param listener
     */
    public final void addListener(FolderListener listener) {
        // Duplicates are ignored, so a listener registered twice is still notified once per event.
        synchronized (collectionList) {
            if (!collectionList.contains(listener)) {
                collectionList.addElement(listener);
            }
        }
    }

    /**
     * Remove a listener watching for incoming emails.
     *
     * @param listener
     */
    public final void removeListener(FolderListener listener) {
        synchronized (collectionList) {
            collectionList.removeElement(listener);
        }
    }

    /**
     * Get the folder tree, creating it on first use.
     *
     * @return
     */
    public final FolderList getFolderTree() {
        // The tree is built from the inherited folderStore on the first call and cached after
        // that.
        if (folderTree == null) {
            folderTree = new FolderList(folderStore);
        }

        return folderTree;
    }

    /**
     * Delete all local data for this folder
     */
    public final void deleteFolderData(Folder folder) {
        // Each cleanup step catches its own exceptions, so a failure in one does not stop the ones
        // after it.
        host.settings.setStatus(Translations.getString(462), 1, 0);
        try {
            // The metadata is returned to the factory before destroy is called on it.
            SyncingCollectionMetaData smd = SyncingCollectionFactory.borrowCollection(folder);
            SyncingCollectionFactory.returnCollection(smd);

            smd.destroy();
        } catch (Exception e) {
            Log.error("Error " + e.getMessage() + " destroying syncing collection for folder " + folder);
        }

        try {
            FolderMessageStore store = MailStoreFactory.borrowStore(folder);
            // The store is borrowed only to be returned with the extra true argument.
            MailStoreFactory.returnStore(store, true);
        } catch (Exception e) {
            Log.error("Error " + e.getMessage() + " destroying mail store for folder " + folder);
        }

        synchronized (fetchQueue) {
            // Walking backwards keeps removeElementAt from shifting entries that have not been
            // checked yet.
            for (int i = fetchQueue.size() - 1; i >= 0; i--) {
                Object obj = fetchQueue.elementAt(i);
                if (obj instanceof SimpleFolderEntry) {
                    if (folder.equals(((SimpleFolderEntry) obj).folder)) {
                        fetchQueue.removeElementAt(i);
                    }
                }
            }
        }

        synchronized (moveQueue) {
            // Only moves whose source is this folder are dropped; moves into it stay queued.
            for (int i = moveQueue.size() - 1; i >= 0; i--) {
                Object obj = moveQueue.elementAt(i);
                if (obj instanceof MovedFolderEntry) {
                    if (folder.equals(((MovedFolderEntry) obj).sourceFolder)) {
                        moveQueue.removeElementAt(i);
                    }
                }
            }
        }
    }

    protected final Folder getFolder() {
        return null;
    }

    /** True while processChanges applies the queued changes. */
    public volatile boolean processing;

    /** Applies the queued read, delete and move changes to the local stores now. */
    public final void processChanges() {
        // processing is cleared in finally, so it is false again even if onPreSync throws.
        processing = true;
        try {
            onPreSync();
        } finally {
            processing = false;
        }
    }

    /**
     * Swap out the pending changes vector, returning the old one.
     *
     * @return
     */
    private Vector drainPendingChanges() {
        Vector changes = null;
        // Swapping under changesLock gives the caller sole ownership of the old list, while new
        // changes go into the fresh Vector.
        synchronized (changesLock) {
            changes = pendingChanges;
            pendingChanges = new Vector();
        }

        return changes;
    }

    /**
     * Queue the background task for this collection.
     */
    public void startBackgroundTask() {
        // The background task receives a copy of the account.
        SyncAccount account = (SyncAccount) host.settings.account.copy();
        backgroundTaskStarted = true;

        BackgroundTaskQueue.getInstance().enqueueDelayed("EmailSyncCollection.createBackgroundTask", new AddItemListener(this, account), null, -5000L, 50);
    }

    /**
     * Applies the pending new and deleted message changes to the stores and collections.
     */
    protected final void onPreSync() {
        new Builder();

        // After the drain, this method works only on its own copy of the changes, with no lock
        // held.
        Vector changes = drainPendingChanges();
        Hashtable addHash = new Hashtable();
        Hashtable delHash = new Hashtable();
        Hashtable movedHash = new Hashtable();

        /**
         * Group the changes by folder
         */
        for (int i = 0; i < changes.size(); i++) {
            MessageEntry entry = (MessageEntry) changes.elementAt(i);

            if (entry.index == 2) {
                if (!delHash.containsKey(entry.folder)) {
                    delHash.put(entry.folder, new Vector());
                }

                Vector messages = (Vector) delHash.get(entry.folder);
                messages.addElement(entry.message);
            } else if (entry.index == 0) {
                if (!addHash.containsKey(entry.folder)) {
                    addHash.put(entry.folder, new Vector());
                }

                Vector messages = (Vector) addHash.get(entry.folder);
                messages.addElement(entry.message);
            } else if (entry.index == 5 || entry.index == 6) {
                // Moved messages and answered meeting requests leave the local folder; the queued
                // move or meeting response carries the change to the server.
                if (!movedHash.containsKey(entry.folder)) {
                    movedHash.put(entry.folder, new Vector());
                }
                ((Vector) movedHash.get(entry.folder)).addElement(entry.message);
            }
        }

        try {
            /**
             * Save all new messages in bulk per folder.
             */
            Enumeration enumeration = addHash.keys();
            while (enumeration.hasMoreElements()) {
                Folder folder = (Folder) enumeration.nextElement();
                Object obj = addHash.get(folder);

                if (obj != null && obj instanceof Vector) {
                    SerializedVector messages = null;
                    // A MailException while adding to one folder is logged per folder, so the
                    // other folders still get their new records.
                    try {
                        messages = new SerializedVector();
                        Enumeration messageEnumeration = ((Vector) obj).elements();
                        while (messageEnumeration.hasMoreElements()) {
                            Message message = (Message) messageEnumeration.nextElement();
                            messages.addObject(message);
                        }

                        addNewRecords(messages, folder);
                    } catch (MailException e) {
                        Log.errorWithCause("Updating with delayed changes.", e);
                    } finally {
                        if (messages != null) {
                            // The temporary list is emptied after use, whether the records were
                            // written or not.
                            messages.removeAllElements();
                        }
                    }
                }
            }

            enumeration = delHash.keys();
            while (enumeration.hasMoreElements()) {
                Folder folder = (Folder) enumeration.nextElement();
                // A MailException in this loop or the moved loop reaches the outer catch and skips
                // every folder not yet handled.
                addChangeRecords((Vector) delHash.get(folder), folder);
            }

            enumeration = movedHash.keys();
            while (enumeration.hasMoreElements()) {
                Folder folder = (Folder) enumeration.nextElement();
                // Moved entries are removed from the store without any change record, and the
                // store is returned even if the removal throws.
                FolderMessageStore store = MailStoreFactory.borrowStore(folder);
                try {
                    store.removeMessages((Vector) movedHash.get(folder));
                } finally {
                    MailStoreFactory.returnStore(store);
                }
            }
        } catch (MailException e) {
            Log.errorWithCause("Updating with delayed changes.", e);
        }

        Enumeration enumeration = addHash.keys();
        while (enumeration.hasMoreElements()) {
            enumeration.nextElement();
        }

        // The lists showing the deleted messages are told they left their folders.
        enumeration = delHash.keys();
        // Every listener is told about the deleted UIDs of each folder, even if the store step
        // above failed for that folder.
        while (enumeration.hasMoreElements()) {
            Folder folder = (Folder) enumeration.nextElement();
            Vector messages = (Vector) delHash.get(folder);
            // The UIDs keep the order in which the entries were queued.
            int[] uids = new int[messages.size()];
            for (int i = 0; i < uids.length; i++) {
                uids[i] = ((Message) messages.elementAt(i)).getUid();
            }
            Enumeration listeners = collectionList.elements();
            while (listeners.hasMoreElements()) {
                ((FolderListener) listeners.nextElement()).messagesRemoved(folder, uids);
            }
        }
    }

    /**
     * Notifies listeners of new messages available.
     *
     * @param folder
     * @param hasReadAdded
     * @param hasUnreadAdded
     */
    private void notifyListeners(Folder folder, boolean hasReadAdded, boolean hasUnreadAdded) {
        Enumeration listeners = collectionList.elements();

        // Each listener is called in its own try, so one that throws does not stop the rest from
        // being notified.
        while (listeners.hasMoreElements()) {
            try {
                FolderListener listener = (FolderListener) listeners.nextElement();

                listener.folderChanged(folder, hasReadAdded, hasUnreadAdded);
            } catch (Exception e) {
                Log.errorWithCause("Error notifying listener of new messages available", e);
            }
        }
    }

    public final void onResync() {
        // Nothing to reset for the email collection.
    }
}
