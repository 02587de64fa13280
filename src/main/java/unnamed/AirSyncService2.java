package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ServerInfo;
import com.melreno.j2me.common.collections.IntVector;
import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.ICALAttachment;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;
import com.melreno.marja.client.Marja;
import com.melreno.marja.services.data.Collection;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class AirSyncService2 implements StatusListener, SubscriptionListener,
        TaskStateListener, FolderListener, MessageListener, AdvancedSyncEngine,
        SyncConnection, ListenerRegistry {
    /**
     * Whether or not the service is started
     */
    boolean started = false;

    /**
     * The synchronization engine
     */
    AirSyncService syncEngine = new AirSyncService();

    /**
     * The pim contact list
     */
    ContactList contactList = null;

    /**
     * The pim event list
     */
    EventList eventList = null;

    /**
     * The configuration of the sync engine
     */
    SyncAccount syncConfig = new SyncAccount();

    /**
     * The State Event Handlers
     */
    Vector statusListeners = new Vector();

    /**
     * The Message Listeners
     */
    private Vector messageListeners = new Vector();

    public void start() {
        try {
            // Initialize pim lists
            contactList = (ContactList) PIM.getInstance()
                    .openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            eventList = (EventList) PIM.getInstance()
                    .openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);

            syncEngine.contactList = contactList;
            syncEngine.eventList = eventList;

            // Start the sync engine
            syncEngine.start();

            // Check for a pending request for limited sync
            Collection contacts = syncConfig.findCollection(PIM.CONTACT_LIST);
            // A pending request is only listened for when the contact collection is set to limited
            // sync.
            if (contacts.isPinned()) {
                startPendingRequest();
            }

            // Clear status listeners
            statusListeners.removeAllElements();
            messageListeners = new Vector();
            // New-mail tone and vibration follow inbox folder events
            setListener(new AlertPlayer());

            // Start event handling
            syncEngine.dataCollection.addListener(this);
            // The check under the engine's lock keeps this service from being added twice if
            // start() is called again.
            synchronized (syncEngine.listeners) {
                if (!syncEngine.listeners.contains(this)) {
                    syncEngine.listeners.addElement(this);
                }
            }
            syncEngine.transport.addListener(this);

            // This must follow the new Vector above, since addMessageListener synchronizes on
            // messageListeners.
            addMessageListener(MailManager.getInstance());

            // Start has completed
            started = true;
            // The finish time is taken but not used.
            long finished = System.currentTimeMillis();
        } catch (Exception e) {
            Log.errorWithCause("Unable to start service", e);
            // On any failure both PIM lists are closed and cleared so a later start() opens them
            // fresh. started stays false, so methods that check it treat the service as stopped.
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (Exception e2) { /* never mind */ }
                contactList = null;
            }
            if (eventList != null) {
                try {
                    eventList.close();
                } catch (Exception e2) { /* never mind */ }
                eventList = null;
            }
        }
    }

    public boolean isActive() {
        return started;
    }

    /**
     * Sets the connection configuration from a SyncAccount2 object. If the
     * service is already started the settings are applied to it right away,
     * otherwise they are handed to the sync engine as its startup config.
     *
     * @param account a SyncAccount2 object with all the authentication settings.
     */
    public void setAccount(SyncAccount2 account) {
        syncConfig.serverUrl = account.url;
        syncConfig.username = account.user;
        syncConfig.password = account.password;
        syncConfig.collections = new Vector();
        for (Enumeration e = account.folders.elements(); e.hasMoreElements(); ) {
            Collection collection = (Collection) e.nextElement();
            syncConfig.collections.addElement(collection.copy());
        }
        syncConfig.deviceType = account.deviceType;
        syncConfig.deviceId = account.deviceId;
        syncConfig.serverKey = account.serverKey;
        syncConfig.plainTruncationSize = account.uploadBufferSize;
        syncConfig.htmlTruncationSize = account.downloadBufferSize;
        syncConfig.emailAddress = account.folderId;
        syncConfig.syncSchedule = account.schedule;
        syncConfig.enableAddressLookup = account.disabled;
        syncConfig.syncKey = account.syncKey;
        syncConfig.pingHeartbeat = account.timeout;
        syncConfig.serverEstimateLimit = account.retries;
        syncConfig.timeZoneId = account.syncName;

        /* Configure the service as necessary */
        if (!started) {
            if (syncEngine.running) {
                throw new IllegalStateException("Startup config may not be set after service is started.");
            }
            syncEngine.account = syncConfig;
        } else {
            // Listen for pending requests only while contacts are in limited sync
            boolean contactsOnly = syncConfig.findCollection(PIM.CONTACT_LIST)
                    .isPinned();
            // While started, the pending-request listener follows the contact collection's
            // limited-sync flag: it is listened to when the flag is set and unlistened otherwise.
            if (contactsOnly) {
                startPendingRequest();
            } else {
                pendingRequests.removeListener(this);
            }
            syncEngine.getSynchronizingState().applyAccount(syncConfig);
            if (syncEngine.settings.account.enableAddressLookup) {
                syncEngine.addressLookup.scheduleRebuild();
            } else {
                // Cancel any scheduled rebuild of the address lookup
                ContactAddressLookup lookup = syncEngine.addressLookup;
                // All rebuild fields are reset together under lock so a concurrent rebuild
                // never sees a half-cleared schedule. A running rebuild is only flagged as
                // cancelled, not stopped here.
                synchronized (lookup.lock) {
                    if (lookup.rebuildScheduled) {
                        if (lookup.rebuildRunning) {
                            lookup.currentRebuild.aborted = true;
                        }
                        lookup.rebuildRunning = false;
                        lookup.currentRebuild = null;
                        lookup.nextRebuildTime = 0L;
                        // An epoch date stands for "never rebuilt".
                        lookup.lastRebuildDate = new Date(0L);
                        lookup.lastRebuildTime = 0L;
                        lookup.rebuildScheduled = false;
                        lookup.rebuildTask = null;
                    }
                }
            }
        }
    }

    /** Applies the saved configuration to the engine. */
    public void reloadSettings() {
        setAccount(ApplicationController.getInstance().buildAppSettings(ServiceLocator.getSettingsStore().getConfig()));
    }

    /** Whether the engine waits for the network. */
    public boolean isOffline() {
        return started && syncEngine.currentState == syncEngine.getPausedState();
    }

    private SyncStatus cachedStatus;

    public SyncStatus getStatus() {
        // The status is fetched lazily once and then only refreshed by the onSync* callbacks, so
        // between callbacks this returns the cached value.
        if (cachedStatus == null) {
            cachedStatus = syncEngine.getStatus();
        }
        return cachedStatus;
    }

    /**
     * syncAll() does not stop anything. When started, it queues a sync of all configured
     * collections, and onSyncRequested relies on it for that.
     */
    public void syncAll() {
        if (!started) {
            return;
        }

        // Schedule a sync of all configured collections
        syncEngine.syncFolders(syncConfig.collections, 0);
    }

    /**
     * Get all emails in folder folder.
     *
     * @param folder the folder to get emails for
     * @return a Vector containing MessageSummary objects
     */
    public Vector getAllSummaries(Folder folder) {
        Vector summaries = new Vector();
        if (folder == null) {
            return summaries;
        }
        FolderMessageStore store = null;
        try {
            EmailSyncCollection emails = syncEngine.dataCollection;
            store = MailStoreFactory.borrowStore(folder);
            Vector unthreaded;
            boolean ready;

            // Only messages that checkPendingChange accepts are returned. Errors are logged and
            // whatever was gathered so far is returned, and the borrowed store is always given
            // back in finally.
            unthreaded = store.getAllUids();
            for (Enumeration e = unthreaded.elements(); e.hasMoreElements(); ) {
                MessageSummary message = (MessageSummary) e.nextElement();
                ready = emails.checkPendingChange(message);
                if (ready) {
                    summaries.addElement(message);
                }
            }
        } catch (Exception mx) {
            Log.errorWithCause("Error getting all summary emails", mx);
        } finally {
            if (store != null) {
                MailStoreFactory.returnStore(store);
            }
        }

        return summaries;
    }

    /**
     * Get the summaries for the specified messages in the specified folder.
     *
     * @param folder the folder to get emails for
     * @param messageIds the array of ids to which to limit the results
     * @return a Vector containing MessageSummary objects
     */
    public Vector getSummariesByIds(Folder folder, int[] messageIds) {
        Vector summaries = new Vector();
        if (folder == null) {
            return summaries;
        }

        //Put ids in a collection for quick searching
        IntVector ids = new IntVector(messageIds);

        FolderMessageStore store = null;
        try {
            EmailSyncCollection emails = syncEngine.dataCollection;
            store = MailStoreFactory.borrowStore(folder);
            Vector unthreaded;
            boolean ready;

            unthreaded = store.getAllUids();
            for (Enumeration e = unthreaded.elements(); e.hasMoreElements(); ) {
                MessageSummary message = (MessageSummary) e.nextElement();
                ready = emails.checkPendingChange(message);
                if (ready && ids.contains(message.getUid())) {
                    summaries.addElement(message);
                }
            }
        } catch (Exception mx) {
            Log.errorWithCause("Error getting all summary emails", mx);
        } finally {
            if (store != null) {
                MailStoreFactory.returnStore(store);
            }
        }

        return summaries;
    }

    /**
     * Gets the Outbox summaries.
     *
     * @return Vector of outgoing {@link MessageSummary}s
     */
    public Vector getPendingOutbox() {
        if (!syncEngine.running) {
            throw new IllegalStateException(
                    "AirSyncService not started yet, must call start() before accessing store or transport");
        }
        return syncEngine.transport.getQueuedMessages();
    }

    /**
     * Queues a delete of the message and triggers an email sync.
     *
     * @param uid    the uid of the message on the server
     * @param folder the folder the message resides in
     */
    public void markRead(int uid, Folder folder) {
        if (folder == null) {
            Log.error("null argument for Folder passed to setUnreadStatus");
            return;
        }

        EmailSyncCollection emails = syncEngine.dataCollection;
        if (emails == null) {
            Log.error("Failed to get email sync collection from service");
            return;
        }

        MailMessage message = null;
        try {
            // A null message from the fetch is not checked here and is queued as is.
            message = emails.fetchMessage(folder, uid, false, null, null);
        } catch (Exception mx) {
            Log.errorWithCause( //
                    "Error accessing store" + " for message " + folder.name
                            + ":" + uid, mx //
            );
            return;
        }

        // Queue state change to happen at next sync
        try {
            synchronized (emails.changesLock) {
                // Entry kind 2 is queued here, not a read flag, even though this method is named
                // markRead.
                emails.pendingChanges.addElement(new MessageEntry(message, folder, 2));
            }
            // Changes are processed at once only if no processing pass is running. Otherwise the
            // running pass is left to pick up the queued entry.
            if (!emails.processing) {
                emails.processChanges();
            }
        } catch (Exception e) {
            Log.errorWithCause("Failed to queue delete update for message "
                    + folder.name + ":" + uid, e);
            return;
        }

        // Trigger a sync of the email collection now
        try {
            Vector folders = new Vector(1);
            folders.addElement(syncConfig.findCollection(0));
            syncEngine.syncFolders(folders, 0);
        } catch (Exception ex) {
            Log.errorWithCause("Failed to queue email collection for synchronization"
                    + " after setting message read status", ex);
        }
    }

    /**
     * Store a draft message in server's Drafts folder.
     */
    public void storeDraft(DraftMessage draft) {
        if (!syncEngine.running) {
            throw new IllegalStateException(
                    "AirSyncService not started yet, must call start() before accessing store or transport");
        }
        syncEngine.transport.removeMessage(draft);
    }
    /**
     * Store a draft in the server's Drafts folder and send it.
     */
    public void sendDraft(DraftMessage draft) {
        if (!syncEngine.running) {
            throw new IllegalStateException(
                    "AirSyncService not started yet, must call start() before accessing store or transport");
        }
        syncEngine.transport.updateMessage(draft);

        // Trigger a sync of the email collection
        Vector folders = new Vector(1);
        folders.addElement(syncEngine.account.findCollection(0));
        syncEngine.syncFolders(folders, 0);
    }

    public void setUnreadStatus(int uid, Folder folder, boolean unread) {
        applyUnreadStatus(uid, folder, unread);
    }

    /**
     * Sets the unread status of a message, queues the change and triggers an
     * email sync.
     *
     * @return the updated message, or null if it could not be updated
     */
    public MailMessage applyUnreadStatus(int uid, Folder folder, boolean unread) {
        if (folder == null) {
            Log.error("null argument for Folder passed to setUnreadStatus");
            return null;
        }

        EmailSyncCollection emails = syncEngine.dataCollection;
        if (emails == null) {
            Log.error("Failed to get email sync collection from service");
            return null;
        }

        MailMessage message;
        try {
            message = emails.fetchMessage(folder, uid, false, null, null);
        } catch (Exception mx) {
            Log.errorWithCause("Error accessing store for message " + folder.name
                    + ":" + uid, mx);
            return null;
        }
        if (message == null) {
            Log.warn("Tried to set unread status for message " + folder.name + ":" + uid
                    + " which no longer exists.");
            return null;
        }

        // Queue state change to happen at next sync
        try {
            // Flag 1 is set to the opposite of unread, so unread=false sets it. The flag is
            // changed on the fetched object before queuing, so the returned message already shows
            // the new state.
            message.setFlag(1, !unread);
            synchronized (emails.changesLock) {
                emails.pendingChanges.addElement(new MessageEntry(message, folder, 0));
            }
            if (!emails.processing) {
                emails.processChanges();
            }
        } catch (Exception e) {
            Log.errorWithCause("Failed to queue read status update for message "
                    + folder.name + ":" + uid, e);
            return null;
        }

        // Trigger a sync of the email collection now
        try {
            Vector folders = new Vector(1);
            folders.addElement(syncConfig.findCollection(0));
            syncEngine.syncFolders(folders, 0);
        } catch (Exception ex) {
            Log.errorWithCause("Failed to queue email collection for synchronization"
                    + " after setting message read status", ex);
        }
        return message;
    }

    /**
     * Sends a message. Meeting responses are queued on the email collection,
     * everything else goes through the transport.
     */
    public void send(DraftMessage message, String text) {
        // Message types 8, 9 and 10 take the meeting-response path. Every other type is sent
        // through the transport.
        if (message.getMessageType() != 8 && message.getMessageType() != 10
                && message.getMessageType() != 9) {
            syncEngine.transport.addMessage(message);
            syncEmailCollection();
            return;
        }
        // The draft is made read-only before being queued so it can't change while waiting in the
        // send queue.
        message.setSaveCopy(false);
        Attributes attributes = new Attributes();
        EmailSyncCollection emails = syncEngine.dataCollection;
        SyncingCollectionMetaData data = null;
        try {
            data = SyncingCollectionFactory.borrowCollection(message.folder2);
            String serverId = data.lookupMapping(String.valueOf(message.uid));
            String collectionId = data.getCollectionId();
            short type = message.getMessageType();
            for (Enumeration e = message.getAttachments().elements(); e.hasMoreElements(); ) {
                Object item = e.nextElement();
                if (item != null && item instanceof ICALAttachment) {
                    ICALAttachment attachment = (ICALAttachment) item;
                    MailMessage event;
                    // Queue a change for the meeting the response belongs to
                    if (attachment.getMethod() == 1 && (event = attachment.getMeetingRequest()) != null
                            && event.getFolder() != null) {
                        synchronized (emails.changesLock) {
                            emails.pendingChanges.addElement(new MessageEntry(event, event.getFolder(), 6));
                        }
                    }
                }
            }
            MeetingResponseEntry entry = new MeetingResponseEntry(message, serverId, collectionId, type,
                    null, attributes);
            synchronized (emails.meetingResponseQueue) {
                // The contains check keeps the same response from being queued twice, as far as
                // the entry's equals allows.
                if (!emails.meetingResponseQueue.contains(entry)) {
                    emails.meetingResponseQueue.addElement(entry);
                }
            }
        } catch (StoreException mx) {
            Log.error("Error retrieving collection " + message.getFolder().name);
        } finally {
            if (data != null) {
                SyncingCollectionFactory.returnCollection(data);
            }
        }
        syncEmailCollection();
    }

    private void syncEmailCollection() {
        Vector folders = new Vector(1);
        folders.addElement(syncConfig.findCollection(0));
        syncEngine.syncFolders(folders, 0);
    }

    /**
     * Get full version of a message, including the body.
     *
     * @param uid the uid
     * @return a MailMessage object having all the fields of mail message
     */
    public MailMessage getFullMessage(int uid, Folder destFolder) {
        EmailSyncCollection emails = syncEngine.dataCollection;
        try {
            return emails.fetchMessage(destFolder, uid, true, this, null);
        } catch (NumberFormatException nfe) {
            Log.errorWithCause("Could not get full email for: " + uid, nfe);
        } catch (MailException mx) {
            Log.errorWithCause("Could not get full email for: " + uid, mx);
        }
        // On failure an empty MailMessage is returned instead of null, so callers can't tell a
        // failed fetch from an empty message by a null check. Other exception types propagate.
        return new MailMessage();
    }
    /**
     * Send a meeting request for new meeting.
     */
    public void sendMeetingRequest(MessageInfo message) {
        AirSyncService airsync = syncEngine;
        try {
            // Create new event
            Event2 event = new Event2(new TimeZoneRepository());
            event.setSyncMethod(1);

            // Event should be an invitation to meeting
            event.meetingRequest = true;

            // Set attendees
            Vector attendees = new Vector();
            Event2.addAttendees(message.toAddresses, attendees);
            Event2.addAttendees(message.ccAddresses, attendees);
            Event2.addAttendees(message.bccAddresses, attendees);
            event.setAttendees(attendees);
            event.setOrganizer(syncConfig.emailAddress);
            event.setSubject(message.from);
            event.setRead(message.read);

            // Set the sent date
            event.setSentDate(DateUtils.toUtcStamp(message.dateSent));
            // Set the received date
            event.setReceivedDate(DateUtils.toUtcStamp(message.dateReceived));

            // Set the size
            event.setSize(message.size);

            // Set the priority
            event.setPriority(String.valueOf(message.priority));

            // Set the deleted flag if necessary
            if (message.deleted) {
                event.setStatus(2);
            }
            // Set the body
            event.setBody(message.body);

            // The subject bytes are only converted to hex when debug logging is on, to avoid the
            // work otherwise.
            if (Log.isDebugEnabled()) {
                String tmp = StringUtil3.toHex(event.getSubject().getBytes());
                Log.debug("Event subject bytes in AirSyncClient.sendMeetingRequest(): "
                        + tmp);
            }

            // Send the request
            String newMeetingId = airsync.calendarSync.addItem(event);
            // The id returned by addItem is stored in the message's folder field, which the
            // invitation below carries as its calendar id and UID.
            if (newMeetingId != null) {
                message.folder = newMeetingId;
            }

            // Initiate sync
            airsync.syncFolders(syncConfig.collections, 0);

            // Send the invitation to the attendees through the outbox
            send(DraftMessage.createICalMessage(message, syncConfig.emailAddress, syncConfig.username,
                    ServiceLocator.getSettingsStore().getConfig().getSignature(), Marja.midlet), null);
        } catch (Exception pimx) {
            Log.errorWithCause("Meeting event '" + message.from + "' not created.",
                    pimx);
        }
    }

    public void messagesAdded(Folder dest, int[] newIds) {
        MailManager.getInstance().messagesAdded(dest, newIds);
    }
    public void messagesRemoved(Folder dest, int[] deletedIds) {
        MailManager.getInstance().messagesRemoved(dest, deletedIds);
    }
    public void messagesChanged(Folder dest, int[] changedIds) {
        MailManager.getInstance().messagesChanged(dest, changedIds);
    }
    public void folderChanged(Folder dest, boolean reloadSummaries,
                              boolean reloadFolderTree) {
        MailManager.getInstance().folderChanged(dest, reloadSummaries, reloadFolderTree);

        // Notify the status listeners of the folder change
        Event3 evt = new FolderEvent(dest, reloadFolderTree);
        notifyStatusListeners(evt);
    }
    /**
     * Informs status listeners of a state event
     *
     * @param event the event that will be passed along to status listeners
     */
    private void notifyStatusListeners(Event3 event) {
        // Listeners are copied under the lock and called outside it, so a handler can add or
        // remove listeners without a ConcurrentModification-style clash or a deadlock on
        // statusListeners.
        EventHandler[] listeners = null;
        synchronized (statusListeners) {
            listeners = new EventHandler[statusListeners.size()];
            statusListeners.copyInto(listeners);
        }
        for (int i = 0; i < listeners.length; i++) {
            EventHandler current = listeners[i];
            current.handle(event);
        }
    }

    public void setListener(EventHandler listener) {
        if (listener == null) {
            return;
        }
        synchronized (statusListeners) {
            if (!statusListeners.contains(listener)) {
                statusListeners.addElement(listener);
            }
        }
    }

    public void removeListener(EventHandler listener) {
        synchronized (statusListeners) {
            statusListeners.removeElement(listener);
        }
    }

    public boolean isWiping() {
        RecordStore store = null;
        try {
            // Check to see if a wipe is in progress
            store = RecordStore.openRecordStore("wipe in progress", false);
            // A wipe counts as in progress only if the marker store exists and holds at least one
            // record. A missing store throws and is reported as false.
            if (store != null && store.getNumRecords() > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ex) { // never mind
            }
        }
    }

    /* Wipe synchronization service. */
    private boolean wiping;
    public void wipe(Object[] containers, boolean flag, boolean stopService, ProgressTracker progressTracker, SessionContext sessionCtx) {
        /* First double check that the service isn't already shutting down */
        if( wiping )
            return;
        // The flag is set before the marker store is written and the wipe thread started, so a
        // second call returns at once. It is never cleared here, so after one wipe call every
        // later call is ignored.
        wiping = true;

        /* Set up a flag marking the wipe as in progress */
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("wipe in progress", true);
            // Only the first call writes the marker record, so the store never holds more than one
            // record from this method and isWiping keeps seeing a count above zero.
            if (store.getNumRecords() == 0) {
                byte[] bytes = "Wipe In Progress".getBytes();
                store.addRecord(bytes, 0, bytes.length);
            }
        } catch (Exception e ) {
            // the wipe flag could not be set
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ex) { // never mind
                }
            }
        }

        /* Then start off the wipe thread so we don't block the UI */
        Thread wipe = new ServiceWipeThread(this, "Shutdown", stopService, progressTracker,
                containers, true,
                sessionCtx);
        // The wipe runs on its own low-priority thread so this call returns without waiting for
        // it.
        wipe.setPriority( Thread.MIN_PRIORITY );
        wipe.start();
    }

    public void searchGal(ScreenState screenState) {
        syncEngine.contactsSync.searchGal(screenState);
    }

    public TwoSlotStringStore getActiveIdleSummary() {
        if (!started) {
            return null;
        }
        try {
            // Folder type 2 is read as the inbox here. At most the first two summaries fill the
            // two slots, and the unread count goes in the index.
            Folder inbox = getMailboxTree().getFolderByType(2);
            int unread = MailStoreFactory.getUnseenCount(inbox);
            MessageSummary[] summaries = MailStoreFactory.getMessageSummaries(inbox, 2);
            TwoSlotStringStore result = new TwoSlotStringStore();
            // With no summaries only the unread count is set. With one, only the primary slot is
            // filled.
            if (summaries.length > 0) {
                MessageSummary msg = summaries[0];
                result.setPrimary(msg.getFrom().toString(), msg.getSubject(), DateFormatter.format(new Date(msg.getSentDate().getTime()), "HH:mm"));
            }
            if (summaries.length > 1) {
                MessageSummary msg = summaries[1];
                result.setSecondary(msg.getFrom().toString(), msg.getSubject(), DateFormatter.format(new Date(msg.getSentDate().getTime()), "HH:mm"));
            }
            result.setIndex(unread);
            return result;
        } catch (Exception ex) {
            Log.errorWithCause("Error in getActiveIdleSummary", ex);
            return null;
        }
    }

    public void onSyncStarted() {
        cachedStatus = syncEngine.getStatus();
        notifyStatusListeners(new NullEvent());
    }

    public void onSyncStopped() {
        cachedStatus = syncEngine.getStatus();
        notifyStatusListeners(new NullEvent());
    }

    public void onSyncIdle() {
        cachedStatus = syncEngine.getStatus();
        notifyStatusListeners(new NullEvent());
    }

    public ContactAddressLookup getAddressLookup() {
        return syncEngine.addressLookup;
    }

    public ServerInfo getServerInfo() {
        return syncEngine.settings.getServerInfo();
    }

    public void messageAdded(Message message) {
        // Notify the message listeners
        StoreListener[] listeners = null;
        synchronized (messageListeners) {
            listeners = new StoreListener[messageListeners.size()];
            messageListeners.copyInto(listeners);
        }
        for (int i = 0; i < listeners.length; i++) {
            StoreListener current = listeners[i];
            current.onConnected();
        }
    }

    public void messageRemoved(Message message) {
        // Notify the message listeners
        StoreListener[] listeners = null;
        synchronized (messageListeners) {
            listeners = new StoreListener[messageListeners.size()];
            messageListeners.copyInto(listeners);
        }
        for (int i = 0; i < listeners.length; i++) {
            StoreListener current = listeners[i];
            current.onDisconnected();
        }
    }

    public void addMessageListener(StoreListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (messageListeners) {
            if (!messageListeners.contains(listener)) {
                messageListeners.addElement(listener);
            }
        }
    }

    public FolderList getMailboxTree() {
        EmailSyncCollection sync = syncEngine.dataCollection;
        if (sync == null) {
            throw new IllegalStateException("EmailSyncCollection not initialized");
        }
        return sync.getFolderTree();
    }

    public void queueMove(MessageSummary message, Folder sourceFolder, Folder destFolder) {
        if (message == null) {
            Log.error("null passed for message argument in queueMove");
            return;
        }
        if (sourceFolder == null) {
            Log.error("null passed for sourceFolder argument in queueMove");
            return;
        }
        if (destFolder == null) {
            Log.error("null passed for destFolder argument in queueMove");
            return;
        }

        EmailSyncCollection emails = syncEngine.dataCollection;
        if (emails == null) {
            Log.error("Failed to get email sync collection from service");
            return;
        }

        // Queue state change to happen at next sync
        try {
            synchronized (emails.changesLock) {
                emails.pendingChanges.addElement(new MessageEntry(message, sourceFolder, 5));
            }

            // Queue move to happen the next time fetch does, need to move to
            // dest folder
            MovedFolderEntry entry = null;
            // The move is queued separately from the kind 5 change above. Both are queued before
            // the sync below so that sync can carry them.
            entry = new MovedFolderEntry(sourceFolder, message.getUid(), destFolder, null, null);

            synchronized (emails.moveQueue) {
                if (!emails.moveQueue.contains(entry)) {
                    emails.moveQueue.addElement(entry);
                }
            }

            if (!emails.processing) {
                emails.processChanges();
            }
        } catch (Exception e) {
            Log.errorWithCause("Failed to queue move for message " + message.getUid() + " from "
                    + sourceFolder.name + " to " + destFolder.name, e);
            return;
        }

        // Trigger a sync now
        try {
            Vector folders = new Vector(1);
            folders.addElement(syncConfig.findCollection(0));
            syncEngine.syncFolders(folders, 0);
        } catch (Exception ex) {
            Log.errorWithCause("Failed to queue email collection for synchronization"
                    + " after setting message read status", ex);
        }
    }

    public void downloadAttachment(Attachment attachment) {
        if (attachment == null) {
            Log.error("null passed for attachment argument in downloadAttachment");
            return;
        }

        EmailSyncCollection emails = syncEngine.dataCollection;
        if (emails == null) {
            Log.error("Failed to get email sync collection from service");
            return;
        }

        // Queue fetch for a later sync
        try {
            Attributes attributes = new Attributes();
            // The FILE_NAME attribute is what onEnd and onError look for. Without it no
            // result would be added for pollAttachmentResult.
            attributes.putString("FILE_NAME", attachment.getName());

            AttachmentEntry entry = null;
            entry = new AttachmentEntry(
                    attachment,
                    DeviceInfo.getPhotoReceivedDir(),
                    attachment.getName(),
                    this, attributes);
            synchronized (emails.fetchQueue) {
                if (!emails.fetchQueue.contains(entry)) {
                    emails.fetchQueue.addElement(entry);
                }
            }
        } catch (Exception e) {
            Log.errorWithCause("Failed to queue download for attachment "
                    + attachment.getName(), e);
            return;
        }

        // Trigger a sync now
        try {
            Vector folders = new Vector(1);
            folders.addElement(syncConfig.findCollection(0));
            syncEngine.syncFolders(folders, 0);
        } catch (Exception ex) {
            Log.errorWithCause("Failed to queue email collection for synchronization", ex);
        }
    }

    private Vector attachmentResults = new Vector();

    /**
     * Results are handed out oldest first, one per call. null means none are waiting.
     */
    public ErrorResult pollAttachmentResult() {
        ErrorResult result = null;
        synchronized (attachmentResults) {
            if (attachmentResults.size() > 0) {
                result = (ErrorResult) attachmentResults.elementAt(0);
                attachmentResults.removeElementAt(0);
            }
        }
        return result;
    }

    public void deleteMessage(int uid) {
        FolderMessageStore drafts = null;
        try {
            drafts = MailStoreFactory.borrowStore(Folder.MOBILE_DRAFTS);
            drafts.deleteMessage(uid);
        } catch (MailException mx) {
            mx.printStackTrace();
        } finally {
            if (drafts != null) {
                MailStoreFactory.returnStore(drafts);
            }
        }
    }

    public void storeDraftMessage(DraftMessage draft) {
        FolderMessageStore drafts = null;
        try {
            drafts = MailStoreFactory.borrowStore(Folder.MOBILE_DRAFTS);
            // Any stored copy is removed before the draft is added, so a draft saved twice keeps
            // one entry.
            drafts.removeMessage(draft);
            drafts.addMessage(draft);
        } catch (MailException mx) {
            mx.printStackTrace();
        } finally {
            if (drafts != null) {
                MailStoreFactory.returnStore(drafts);
            }
        }
    }

    private void startPendingRequest() {
        pendingRequests.addListener(this);
    }

    /**
     * Listened to while contacts are configured for limited sync.
     */
    ContactsSapiClient pendingRequests = new ContactsSapiClient();

    public void onSyncRequested() {
        syncAll();
    }
    Object lock = new Object();

    public void onStart(Attributes context) {
        onEnd(context);
    }

    public void onEnd(Attributes attributes) {
        if (attributes != null && attributes.containsKey("FILE_NAME")) {
            synchronized (attachmentResults) {
                ErrorResult result = new ErrorResult();
                result.message = attributes.getString("FILE_NAME", "");
                result.error = null;
                attachmentResults.addElement(result);
            }
        }
    }

    public void onError(Attributes attributes, Throwable error) {
        if (attributes != null && attributes.containsKey("FILE_NAME")) {
            synchronized (attachmentResults) {
                ErrorResult result = new ErrorResult();
                result.message = attributes.getString("FILE_NAME", "");
                result.error = error;
                attachmentResults.addElement(result);
            }
        }
    }

    public boolean isRunning() {
        if (started) {
            AirSyncService service = syncEngine;
            SyncState state = service.currentState;
            if (state != null) {
                return service.running;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /* Helper methods */
    /**
     * Closes a record store until it is no longer open.
     *
     * @param recordStoreName The name of the record store
     */
    static void closeRecordStoreByName(String recordStoreName) {
        RecordStore recordStore;
        try {
            // Opening with createIfNecessary false means a missing store throws, and the method
            // returns without closing anything. This open itself adds one to the open count that
            // the loop below has to undo.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception err) {
            return;
        }
        boolean done = false;
        // RMS counts opens per store, so one close may leave it open; this keeps closing until the
        // store reports not open, which ends the loop. Any other RecordStoreException is ignored
        // and the close is retried, so a store that keeps failing that way keeps this loop
        // spinning.
        while (!done) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException rms1) {
                done = true;
            } catch (RecordStoreException rms2) {
            /* ignore */
            }
        }
    }
}
