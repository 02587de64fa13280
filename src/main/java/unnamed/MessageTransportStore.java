/*
 * Keeps outgoing draft mail in memory and mirrors each message as an encrypted, serialized record
 * in a file store, keyed by the message uid. open() loads every record and sorts it into
 * queuedMessages when isSaveCopy is true, or into pendingMessages otherwise. Add, update and
 * remove write the store first and then adjust the lists; all of them synchronize on this object.
 * Pending messages move to the queue in resolvePendingMessages, which countUnsent calls and which
 * can give them a uid from the owner's calendar sync tables. nextMessage hands out queued messages
 * whose status is not 4.
 */
package unnamed;

import com.melreno.mail.DraftMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class MessageTransportStore
{
    /**
     * Supplies the shared calendar sync tables and the sending flag that resolvePendingMessages
     * reads and sets.
     */
    private final OutboxState owner;
    private FileStore store;
    /**
     * Set only after open() has loaded every record; cleared by close().
     */
    boolean opened;
    /**
     * Messages with isSaveCopy true, in the order they were loaded or added; nextMessage and
     * countUnsent read only this list.
     */
    private Vector queuedMessages;
    /**
     * Messages with isSaveCopy false, waiting in resolvePendingMessages before they join
     * queuedMessages.
     */
    private Vector pendingMessages;

    public MessageTransportStore(OutboxState owner)
    {
        this.owner = owner;
        opened = false;
        queuedMessages = new Vector();
        pendingMessages = new Vector();
    }

    public final synchronized void open()
            throws StoreException, SerializationException
    {
        // Each call builds a new FileStore; the lists are recreated only when close() has set them
        // to null.
        store = new FileStore("TransportQueue", "MTS_TQ");
        if (queuedMessages == null)
            queuedMessages = new Vector();
        if (pendingMessages == null)
            pendingMessages = new Vector();
        try {
            store.open();
            for (Enumeration keys = store.store.getAllRecordNames();
                 keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Each record is read whole into memory, then decrypted and then deserialized, the
                // reverse of the serialize-then-encrypt order used when writing.
                store.load(key, os);
                byte[] data = os.toByteArray();
                MailMessage loadedMessage = null;
                try {
                    data = Serializer.decrypt(data);
                    loadedMessage = (MailMessage) Serializer.deserialize(data);
                } catch (CryptoException e) {
                    // A decryption failure aborts the load as a StoreException and opened is not
                    // set; messages read before it stay in the lists.
                    throw new StoreException("Decryption error open: " + e.getMessage());
                }
                if (loadedMessage.isSaveCopy())
                    queuedMessages.addElement(loadedMessage);
                else
                    pendingMessages.addElement(loadedMessage);
            }
            opened = true;
        } finally {
            // The underlying store is closed whether or not loading succeeded; each later
            // operation reopens it.
            store.store.close();
        }
    }

    public final synchronized void close()
    {
        queuedMessages = null;
        pendingMessages = null;
        store = null;
        opened = false;
    }

    public final synchronized int countUnsent()
            throws KeyMissingException
    {
        // Pending messages are resolved first so any that move to the queue are counted; this may
        // throw KeyMissingException before any counting.
        resolvePendingMessages();
        int unsent = 0;
        for (Enumeration e = queuedMessages.elements();
             e.hasMoreElements();) {
            MailMessage message = (MailMessage) e.nextElement();
            // Example: queued statuses 1, 4 and 2 give a count of 2.
            if (message.getStatus() != 4)
                unsent++;
        }
        
        return unsent;
    }

    public final synchronized Vector getAllMessages()
    {
        // Returns a new Vector holding the same message objects, queued ones first and then
        // pending; changing this Vector does not change the store's lists.
        Vector allMessages = new Vector(queuedMessages.size());
        for (Enumeration e = queuedMessages.elements();
             e.hasMoreElements(); allMessages.addElement(e.nextElement()));
        for (Enumeration e = pendingMessages.elements();
             e.hasMoreElements(); allMessages.addElement(e.nextElement()));
        return allMessages;
    }

    /**
     * The record is written under the message uid before the message enters a list. Serialize,
     * encrypt or write failures are logged and thrown without changing either list.
     */
    public final synchronized void addMessage(DraftMessage iMessage)
            throws SyncException
    {
        // A null message is logged and ignored rather than thrown.
        if (iMessage == null) {
            Log.error("Attempted to add null message to transport store");
            return;
        }
        // Records whether store.open succeeded, so the finally block closes only a store this call
        // opened.
        boolean isStoreOpen = false;
        try {
            Log.debug("Adding draft message " + iMessage.getUid());
            try {
                store.open();
                isStoreOpen = true;
            } catch (Exception e) {
                Log.errorWithCause("Failed to open message transport store", e);
                // Open failures surface as a SyncException carrying translated message 84; the
                // cause is only logged.
                throw new SyncException(Translations.getString(84), false);
            }
            byte[] data = null;
            try {
                data = Serializer.serialize(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to serialize draft message", e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            try {
                // Encryption is requested according to ByteCipher.isEnabled() at the time of
                // writing.
                data = Serializer.encrypt(data, ByteCipher.isEnabled());
            } catch (Exception e) {
                Log.errorWithCause("Failed to encrypt draft message", e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            try {
                // The record name is the uid as a string, the same key that updateMessage replaces
                // and removeMessage deletes.
                store.store(new ByteArrayInputStream(data), String.valueOf(iMessage.getUid()));
            } catch (Exception e) {
                Log.errorWithCause(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            // The same isSaveCopy test as in open() picks the list, so memory matches what a
            // reload would give.
            if (iMessage.isSaveCopy()) {
                Log.debug("Added message " + iMessage.getUid() + " to transport queue");
                queuedMessages.addElement(iMessage);
            } else {
                Log.debug("Added message " + iMessage.getUid() + " to pending transport queue");
                pendingMessages.addElement(iMessage);
            }
        } finally {
            // A close failure throws a SyncException with message 83, which in Java replaces any
            // exception already leaving the try block.
            if (isStoreOpen)
                try {
                    store.store.close();
                } catch (Exception e) {
                    Log.errorWithCause("Failed to close message transport store", e);
                    throw new SyncException(Translations.getString(83), false);
                }
        }
    }

    /**
     * Follows the same open, serialize and encrypt steps as addMessage, but replaces the stored
     * record instead of adding one.
     */
    public final synchronized void updateMessage(DraftMessage iMessage)
            throws SyncException
    {
        if (iMessage == null) {
            Log.error("Attempted to update null message to transport store");
            return;
        }
        boolean isStoreOpen = false;
        try {
            Log.debug("Updating draft message " + iMessage.getUid());
            try {
                store.open();
                isStoreOpen = true;
            } catch (Exception e) {
                Log.errorWithCause("Failed to open message transport store", e);
                throw new SyncException(Translations.getString(84), false);
            }
            byte[] data = null;
            try {
                data = Serializer.serialize(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to serialize draft message", e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            try {
                data = Serializer.encrypt(data, ByteCipher.isEnabled());
            } catch (Exception e) {
                Log.errorWithCause("Failed to encrypt draft message", e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            try {
                store.replace(String.valueOf(iMessage.getUid()), new ByteArrayInputStream(data));
            } catch (Exception e) {
                Log.errorWithCause(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), e);
                throw new SyncException(Translations.getFormatted(50, String.valueOf(iMessage.getUid())), false);
            }
            // The message is taken out of both lists and re-added by isSaveCopy, so a change of
            // that flag moves it between pending and queued. Vector removal uses equals, so an
            // equal but distinct object is also dropped.
            try {
                pendingMessages.removeElement(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to remove message from pending queue", e);
            }
            try {
                queuedMessages.removeElement(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to remove message from queue", e);
            }
            if (iMessage.isSaveCopy()) {
                Log.debug("Added message " + iMessage.getUid() + " to transport queue");
                queuedMessages.addElement(iMessage);
            } else {
                Log.debug("Added message " + iMessage.getUid() + " to pending transport queue");
                pendingMessages.addElement(iMessage);
            }
        } finally {
            if (isStoreOpen) {
                try {
                    store.store.close();
                } catch (Exception e) {
                    Log.errorWithCause("Failed to close message transport store", e);
                    throw new SyncException(Translations.getString(83), false);
                }
            }
        }
    }

    public final synchronized void removeMessage(DraftMessage iMessage)
            throws SyncException
    {
        if (iMessage == null) {
            Log.error("Attempted to remove null message from transport store");
            return;
        }
        boolean isStoreOpen = false;
        try {
            Log.debug("Removing draft message " + iMessage.getUid());
            try {
                store.open();
                isStoreOpen = true;
            } catch (Exception e) {
                Log.errorWithCause("Failed to open message transport store", e);
                throw new SyncException(Translations.getString(84), false);
            }
            try {
                // Unlike add and update, a failed record delete is only logged, and the lists are
                // still updated.
                store.remove(String.valueOf(iMessage.getUid()));
            } catch (Exception e) {
                Log.errorWithCause(Translations.getFormatted(51, String.valueOf(iMessage.getUid())), e);
            }
            try {
                pendingMessages.removeElement(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to remove message from pending queue", e);
            }
            try {
                queuedMessages.removeElement(iMessage);
            } catch (Exception e) {
                Log.errorWithCause("Failed to remove message from queue", e);
            }
        } finally {
            if (isStoreOpen) {
                try {
                    store.store.close();
                } catch (Exception e) {
                    Log.errorWithCause("Failed to close message transport store", e);
                    throw new SyncException(Translations.getString(83), false);
                }
            }
        }
    }

    /**
     * Returns the first queued message whose status is not 4, in list order, or null; pending
     * messages are never returned. The store is opened before the scan and closed in finally.
     */
    public final synchronized DraftMessage nextMessage()
            throws StoreException
    {
        try {
            store.open();
            for (Enumeration e = queuedMessages.elements();
                 e.hasMoreElements();) {
                DraftMessage message = (DraftMessage) e.nextElement();
                if (message.getStatus() != 4)
                    return message;
            }
            
            return null;
        } finally {
            store.store.close();
        }
    }

    /**
     * Moves pending messages to the queue, giving them a uid from the owner's CalendarSync tables
     * when one exists. Both tables are created if null so the lookups below never see null.
     */
    private synchronized void resolvePendingMessages()
            throws KeyMissingException
    {
        if (pendingMessages.isEmpty())
            return;
        CalendarSync calendarSync = owner.game.getCalendarSync();
        if (calendarSync.idsByKey == null)
            calendarSync.idsByKey = new Hashtable();
        Hashtable idsByKey = calendarSync.idsByKey;
        calendarSync = owner.game.getCalendarSync();
        if (calendarSync.idsByItem == null)
            calendarSync.idsByItem = new Hashtable();
        Hashtable idsByItem = calendarSync.idsByItem;
        for (Enumeration e = pendingMessages.elements();
             e.hasMoreElements();) {
            DraftMessage message = (DraftMessage) e.nextElement();
            // With a non-blank decrypted key the uid is looked up in idsByKey and the entry
            // consumed. Example: key "k" mapped to "17" sets uid "17", removes "k", and the
            // message moves to queued.
            String decryptedKey = message.getDecryptedKey();
            if (!StringUtil3.isBlank(decryptedKey)) {
                String uid = (String) idsByKey.get(decryptedKey);
                if (uid != null) {
                    idsByKey.remove(decryptedKey);
                    message.setUid(uid);
                } else if (!OutboxState.isSending(owner)) {
                    OutboxState.setSending(owner, true);
                    throw new KeyMissingException();
                }
            }
            // A message that gets here, with a blank key, a resolved uid or a retried lookup,
            // clears the sending flag and moves to queued.
            OutboxState.setSending(owner, false);
            pendingMessages.removeElement(message);
            queuedMessages.addElement(message);
        }

        // This second pass matches the remaining pending messages by calendar id in idsByItem; a
        // blank or missing uid leaves the message pending.
        if (!idsByItem.isEmpty()) {
            for (Enumeration i = pendingMessages.elements();
                 i.hasMoreElements();) {
                DraftMessage message = (DraftMessage) i.nextElement();
                String key = message.getCalendarId();
                String uid = (String) idsByItem.get(key);
                if (!StringUtil3.isBlank(uid)) {
                    message.setUid(uid);
                    idsByItem.remove(key);
                    pendingMessages.removeElement(message);
                    queuedMessages.addElement(message);
                }
            }
        }
    }
}
