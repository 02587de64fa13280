/*
 * Runs one batched round of mail sync for a single folder. getTotalCount takes the collection's
 * queued changes, puts any kept by a paused sync in front and counts them. start then takes a
 * window of those changes and attaches what each needs to go out. For each server item, addItem,
 * updateItem and deleteItem change the stored messages, keep the server-id to uid map in step and
 * record the uids touched. processResults drops the map entries of sent deletes, and finish saves
 * the sync key and passes the recorded uids to every folder listener.
 */
package unnamed;

import com.melreno.airsync.api.ChangeRecord;
import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.mail.Folder;
import com.melreno.mail.Message;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The sync task of one mail folder: sends the queued read-state changes and deletes, stores the
 * messages the server adds, changes and removes, and tells the collection's folder listeners
 * which uids were added, changed and removed.
 */
public final class EmailSyncHandler extends AbstractSyncTask {
    /**
     * Set by any add, change or delete in this round; hasReadAdded and hasUnreadAdded split the
     * adds by flag 1 of the stored message.
     */
    public boolean hasChanges;
    public boolean hasReadAdded;
    public boolean hasUnreadAdded;
    private final Folder folder;
    /**
     * Filled by getTotalCount; start and collectItems read it, and finish checks its size.
     */
    private Vector pendingChanges;
    /**
     * Uids recorded during this round for the listener notices; notify empties each list after
     * copying it.
     */
    private Vector added = new Vector();
    private Vector changed = new Vector();
    private Vector removed = new Vector();

    public EmailSyncHandler(Folder folder, SyncingCollectionMetaData data, TwoWayKeyMap mapping, SyncContext settings,
            EmailSyncCollection listener, boolean firstSync, SyncAccount account, int state) {
        super(data, mapping, settings, listener, account, state);
        this.folder = folder;
    }

    public final void execute() {
    }

    public final int getBatchSize() {
        return store.windowSize;
    }

    public final int getTotalCount() {
        // The changes must be taken before onResume runs, because onResume prepends the kept ones
        // to this vector and the count then covers both.
        pendingChanges = collectionMetaData.takeChanges();
        onResume();
        itemCount = pendingChanges.size();
        return itemCount;
    }

    /**
     * Deletes carry the server id; changes carry a MailItem of the stored summary with it (a
     * saved record keeps no data).
     */
    public final void start() {
        Vector changes = takeFirst(pendingChanges, store.windowSize);
        // Walking backward lets a record be removed without skipping the one after it.
        for (int i = changes.size() - 1; i >= 0; i--) {
            ChangeRecord record = (ChangeRecord) changes.elementAt(i);
            try {
                // Records of any other state keep the data they already carry, and are dropped
                // only if that data is null.
                if (record.getState() == 2) {
                    record.setData(context.getClientValue(record.getRecordId()));
                } else if (record.getState() == 0) {
                    record.setData(loadItem(record.getRecordId()));
                }
            } catch (Exception e) {
                // A failed lookup is only logged, so one bad record does not stop the window; the
                // null check below then decides whether the record is sent.
                Log.errorWithCause("Looking up server id of " + record.getRecordId(), e);
            }
            // A record with no data, such as a delete whose server id is no longer mapped, is left
            // out of the batch.
            if (record.getData() == null) {
                changes.removeElementAt(i);
            }
        }
        pendingItems = changes;
    }

    /** The read state and flags of the stored message with this uid, or null when it or its server id is gone. */
    private MailItem loadItem(String uid) throws StoreException, MailException {
        // With no server id the loop condition fails at once, so the store is borrowed and
        // returned without a scan and null comes back.
        String serverId = context.getClientValue(uid);
        FolderMessageStore mailStore = MailStoreFactory.borrowStore(folder);
        try {
            for (Enumeration e = mailStore.getAllUids().elements(); serverId != null && e.hasMoreElements();) {
                Message message = (Message) e.nextElement();
                if (String.valueOf(message.getUid()).equals(uid)) {
                    MailItem item = new MailItem();
                    item.loadFromMessage(message);
                    item.entryId = serverId;
                    return item;
                }
            }
        } finally {
            MailStoreFactory.returnStore(mailStore);
        }
        return null;
    }

    public final void processResults() throws SyncException {
        for (Enumeration e = pendingItems.elements(); e.hasMoreElements();) {
            ChangeRecord record = (ChangeRecord) e.nextElement();
            // Only sent deletes need follow-up: their client-side map entry is removed, and a
            // store failure aborts the round with a SyncException.
            if (record.getState() == 2) {
                try {
                    context.removeClientKey(record.getRecordId());
                } catch (StoreException ex) {
                    throw new SyncException(Translations.getFormatted(5, record.toString()) + "\r\n" + ex.getMessage(), false);
                }
            }
        }
    }

    public final void finish() {
        done = fetchRequest.moreAvailable || pendingChanges.size() > 0;
        // Saves the sync key from fetchRequest, then notifies adds, changes and removes, in that
        // order.
        collectionMetaData.setSyncKey(fetchRequest.syncKey);
        notify(added, 0);
        notify(changed, 1);
        notify(removed, 2);
    }

    private void notify(Vector uids, int kind) {
        // Nothing is sent for an empty list, so listeners hear only about kinds that happened.
        if (uids.size() == 0) {
            return;
        }
        int[] ids = new int[uids.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Integer) uids.elementAt(i)).intValue();
        }
        // The list is cleared before the listeners run, so the array is the only copy they see and
        // the next round starts empty.
        uids.removeAllElements();
        // Kinds 0, 1 and 2 call messagesAdded, messagesChanged and messagesRemoved, and every
        // listener gets the same array.
        for (Enumeration e = listener.collectionList.elements(); e.hasMoreElements();) {
            FolderListener l = (FolderListener) e.nextElement();
            if (kind == 0) {
                l.messagesAdded(folder, ids);
            } else if (kind == 1) {
                l.messagesChanged(folder, ids);
            } else {
                l.messagesRemoved(folder, ids);
            }
        }
    }

    /** Stores the new message with its content and maps its server id to its uid. */
    public final void addItem(String serverId, WbxmlParser parser) {
        FolderMessageStore mailStore = null;
        try {
            // A server id that is already mapped means the message is stored, so the call becomes
            // an update instead of a second copy.
            if (context.getServerValue(serverId) != null) {
                updateItem(serverId, parser);
                return;
            }
            EmailItem item = new EmailItem();
            item.parseResponse(parser);
            MailMessage message = new MailMessage(folder);
            item.writeTo(message);
            // The uid is taken from FolderMessageStore.nextUid before storing, and the map pair is
            // written only after addMessages succeeds.
            message.setMessageId(FolderMessageStore.nextUid());
            SerializedVector batch = new SerializedVector();
            batch.addObject(message);
            mailStore = MailStoreFactory.borrowStore(folder);
            mailStore.addMessages(batch, true);
            context.putPair(serverId, String.valueOf(message.getUid()));
            added.addElement(new Integer(message.getUid()));
            hasChanges = true;
            if (message.isFlagSet(1)) {
                hasReadAdded = true;
            } else {
                hasUnreadAdded = true;
            }
        } catch (Exception e) {
            // Any failure, from the store or the parser, becomes a SyncException naming the server
            // id and the collection type.
            throw new SyncException(Translations.getWithArgs(1, new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)}) + "\n\r" + e.getMessage(), false);
        } finally {
            if (mailStore != null) {
                MailStoreFactory.returnStore(mailStore);
            }
            reportProgress();
        }
    }

    /** Applies the read state and the flag the server sends for a stored message. */
    public final void updateItem(String serverId, WbxmlParser parser) {
        FolderMessageStore mailStore = null;
        try {
            String uid = context.getServerValue(serverId);
            // An unmapped server id turns the update into an add. addItem sends the call back here
            // only when the id is mapped, so the two cannot call each other in a loop.
            if (uid == null) {
                addItem(serverId, parser);
                return;
            }
            EmailItem item = new EmailItem();
            item.parseResponse(parser);
            Short flag = item.getFlagStatus();
            mailStore = MailStoreFactory.borrowStore(folder);
            Boolean read = item.getRead();
            // A missing read value is written as false and a missing flag as 0, with -1 in the
            // last array.
            mailStore.updateMessages(new int[] {Integer.parseInt(uid)}, new Boolean[] {read == null ? Boolean.FALSE : read},
                    new short[] {flag == null ? 0 : flag.shortValue()}, new int[] {-1});
            changed.addElement(Integer.valueOf(uid));
            hasChanges = true;
        } catch (Exception e) {
            throw new SyncException(Translations.getWithArgs(2, new String[] {serverId, StringUtil3.getCollectionTypeName(collectionMetaData)}) + "\n\r" + e.getMessage(), false);
        } finally {
            if (mailStore != null) {
                MailStoreFactory.returnStore(mailStore);
            }
            reportProgress();
        }
    }

    public final void deleteItem(String serverId) {
        FolderMessageStore mailStore = null;
        try {
            String uid = context.getServerValue(serverId);
            // A server id with no stored message is ignored: the store is not touched and nothing
            // is recorded.
            if (uid == null) {
                return;
            }
            mailStore = MailStoreFactory.borrowStore(folder);
            mailStore.deleteMessages(new int[] {Integer.parseInt(uid)});
            // The map entry is removed only after the store delete succeeds, so a failed delete
            // leaves the id mapped.
            context.removeServerKey(serverId);
            removed.addElement(Integer.valueOf(uid));
            hasChanges = true;
        } catch (Exception e) {
            throw new SyncException(Translations.getFormatted(6, StringUtil3.getCollectionTypeName(collectionMetaData)) + "\n\r" + e.getMessage(), false);
        } finally {
            if (mailStore != null) {
                MailStoreFactory.returnStore(mailStore);
            }
            reportProgress();
        }
    }

    protected final Vector collectItems() {
        return pendingChanges;
    }

    /** Puts the changes kept by a paused sync in front of the new ones. */
    public final void onResume() {
        try {
            // The kept values come from the PersistSyncContext singleton, and reset runs in the
            // finally whether or not anything was kept.
            PersistSyncContext values = PersistSyncContext.getInstance();
            values.init();
            if (values.hasNoValues()) {
                return;
            }
            // Key 1 holds the paused sync's changes; removing it ensures they are prepended only
            // once.
            Vector kept = (Vector) values.getValue((byte) 1);
            values.removeValue((byte) 1);
            pendingChanges = prependItems(pendingChanges, kept);
        } finally {
            PersistSyncContext.reset();
        }
    }
}
