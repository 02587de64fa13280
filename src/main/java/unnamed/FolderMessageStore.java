/*
 * Keeps one folder's mail in two record-backed stores: a header store of MessageSummary entries
 * capped at headerLimit, and a content store of full MailMessage objects, both named from the
 * folder. open() must succeed before any other instance method, since every operation dereferences
 * headers or contents. Adds and saves go to the header store first, which reports the summaries it
 * drops through a UidCollector. removeOverflow then purges those uids from both the caller's batch
 * and the content store before full messages are written. Content writes and deletes run under a
 * lock on the content store, bracketed by beginUpdate/endUpdate, and a static counter persisted in
 * its own record store issues uids for new messages.
 */
package unnamed;

import com.melreno.mail.Folder;
import com.melreno.mail.Message;
import com.melreno.mail.MessageSummary;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Per-folder message storage split into a header store (summaries, capped at headerLimit) and a
 * content store (full messages), with an optional MessageCache in front of content reads.
 */
public final class FolderMessageStore {

    private Folder folder;
    private int folderId;

    /**
     * Passed to the header store as its cap; summaries it drops are reported back through
     * UidCollector and then purged from the content store.
     */
    private int headerLimit;
    private MailSummaryStore headers;
    private MessageContentStore contents;
    private boolean open = false;
    /**
     * Optional; null disables caching. Reads fill it, saves put into it, and flag updates remove
     * from it so the next read reloads from the content store.
     */
    private MessageCache cache;

    public FolderMessageStore(Folder folder, int folderId, int headerLimit, MessageCache cache) {
        this.folder = folder;
        this.folderId = folderId;
        this.headerLimit = headerLimit;
        this.cache = cache;
    }

    public final int getFolderId() {
        return folderId;
    }

    /**
     * Process-wide uid counter shared by every folder; the static block at the end of the class
     * runs after this initializer and replaces -1 with the persisted value or 1.
     */
    private static int lastUid = -1;
    private static RecordStoreWrapper2 uidStore;

    /**
     * Inbox folders (type 2) use the fixed base name "Inbox" and others use "MailStore" plus
     * folderId; e.g. folderId 7 gives "MailStore7", and open() appends "H" and "C" for the two
     * stores.
     */
    private String getStoreName() {

        String storeName;
        if (folder.type == 2) {
            storeName = "Inbox";
        } else {
            storeName = "MailStore" + folderId;
        }
        return storeName;
    }

    /**
     * If either store fails to open, close() releases whichever one did open before the exception
     * is rethrown, leaving this object marked closed.
     */
    public final void open() throws StoreException {
        try {
            headers = new MailSummaryStore(getStoreName() + "H", headerLimit);
            contents = new MessageContentStore(getStoreName() + "C", folderId);
            headers.open();
            contents.open();
            open = true;
        } catch (StoreException se) {
            close();
            throw se;
        }
    }

    /**
     * Only stores reporting isOpen are closed and nulled; a second call finds nothing open and
     * just clears the flag.
     */
    public final void close() {
        if (headers != null && headers.isOpen()) {
            headers.close();
            headers = null;
        }
        if (contents != null && contents.isOpen()) {
            contents.close();
            this.contents = null;
        }
        open = false;
    }

    public final boolean isOpen() {
        return open;
    }

    public final Folder getFolder() {
        return folder;
    }

    /**
     * Advances the shared counter and writes it to record 1 of the uid store before returning it;
     * if that write fails the in-memory counter has still advanced, so later calls keep issuing
     * new values in this run. Example: with a freshly created store lastUid starts at 1, so the
     * first call returns 2.
     */
    public static synchronized int nextUid() {
        lastUid = lastUid + 1;
        try {
            if (uidStore != null) {
                uidStore.setObject(1, new Integer(lastUid));
            }
        } catch (RecordStoreException rse) {
        } catch (CryptoException | SerializationException cse) {
        }
        return lastUid;
    }

    /**
     * Joins code, name, header size and content size with colons; sizes 12 and 9 give a key ending
     * ":12:9", so a change in either store's size changes the key.
     */
    public final String getStateKey() {
        String code = folder.code + ":" + folder.name;
        code += ":" + headers.getSize();
        code += ":" + contents.getSize();
        return code;
    }

    /**
     * Returns the header store's unread count, not its total size.
     */
    public final int getMessageCount() throws MailException {
        return headers.countUnread();
    }

    /**
     * Number of characters cut from the end of a body on each retry when a full message is too
     * large to serialize.
     */
    private static final int MESSAGE_CONTENT_LIMIT = 1024;

    public final MessageSummary[] getSummaries(int max) throws MailException {
        return headers.getSummaries(max);
    }

    /**
     * Wraps one message in a batch and stores it in full; the wrapper is emptied in finally
     * whether or not addMessages throws.
     */
    public final void addMessage(Message message) throws MailException {

        SerializedVector wrapper = null;
        try {
            wrapper = new SerializedVector();
            wrapper.addObject(message);
            addMessages(wrapper, true);
        } finally {
            if (wrapper != null) {
                wrapper.removeAllElements();
            }
        }
    }

    /**
     * Returns the uids from the batch that survived header eviction. Entries with a negative uid
     * get one from nextUid before their summaries are built, so header and content records share
     * the same key. When storeAll is false only summaries are written.
     */
    public final Vector addMessages(SerializedVector messages, boolean storeAll) throws MailException {

        if (messages == null) {
            throw new IllegalArgumentException("Null messages argument");
        }

        // An empty batch returns at once without touching either store.
        if (messages.items.size() == 0) {

            return new Vector();
        }

        Vector summaries = new Vector(messages.items.size());
        Enumeration msgEnum = messages.elements();
        while (msgEnum.hasMoreElements()) {
            MailMessage message = (MailMessage) msgEnum.nextElement();
            // Null entries are logged and skipped here but stay in the batch; saveFullMessages
            // passes over them because null is not a MailMessage.
            if (message == null) {
                Log.error("Unexpected null entry in messages vector");
            } else {
                if (message.getUid() < 0) {
                    message.setMessageId(nextUid());
                }
                summaries.addElement(new MessageSummary(message));
            }
        }

        Vector keysRemoved = new Vector();
        try {
            // The collector appends each uid the header store drops to keysRemoved, which can
            // include older uids as well as ones from this batch.
            headers.addMessages(summaries, new UidCollector(this, keysRemoved));
        } catch (StoreException se) {
            Log.errorWithCause("Exception adding messages to list", se);
            throw new MailException("Error adding messages: " + se.getMessage());
        }

        // Runs before saveFullMessages so evicted messages are taken out of the batch and never
        // written to the content store.
        removeOverflow(keysRemoved, messages, contents);

        if (storeAll) {
            saveFullMessages(messages);
        }

        // Example: summaries for uids 5, 6 and 7 with 6 evicted return [5, 7].
        Vector added = new Vector();
        Enumeration summaryEnum = summaries.elements();
        while (summaryEnum.hasMoreElements()) {
            Integer uid =
                    new Integer(((MessageSummary) summaryEnum.nextElement()).getUid());
            if (!keysRemoved.contains(uid)) {
                added.addElement(uid);
            }
        }
        return added;
    }

    public final Vector getAllUids() {

        new CallTracer();
        Vector uids;
        try {
            uids = headers.getAllMessages();
        } catch (StoreException se) {
            Log.errorWithCause("Unable to retrieve messages from message store", se);
            uids = new Vector();
        }
        return uids;
    }

    /**
     * Checks the cache first, then the content store under its lock, caching any message loaded
     * from the store. An IllegalArgumentException from the store counts as not found and a
     * StoreException is logged; both return null. The folder is set on every returned message,
     * cached ones included.
     */
    public final MailMessage getMessage(int msgKey) {

        new CallTracer();
        MailMessage mm = null;
        if (cache != null) {
            mm = cache.get(msgKey);
        }
        if (mm == null) {
            try {
                synchronized (contents) {
                    mm = contents.getMessage(msgKey);
                }
            } catch (IllegalArgumentException nfe) {
            } catch (StoreException se) {
                Log.errorWithCause("Unable to retrieve message from content store", se);
            }
            if (mm != null && cache != null) {
                cache.put(mm);
            }
        }
        if (mm != null) {
            mm.setFolder(folder);
        }
        return mm;
    }

    /**
     * Removes the content record only if its key exists, then the summary, both while holding the
     * content lock; a StoreException is logged, not thrown.
     */
    public final void deleteMessage(int uid) {

        new CallTracer();
        try {
            synchronized (contents) {
                contents.beginUpdate();
                // Content keys are the decimal string of the uid, so uid 42 is looked up as "42".
                if (contents.containsKey(Integer.toString(uid))) {
                    contents.delete(uid);
                }
                contents.endUpdate();
                int[] uids = {uid};
                headers.removeMessagesByUid(uids);
            }
        } catch (StoreException se) {
            Log.errorWithCause("Couldn't delete message", se);
        }
    }

    public final void removeMessage(Message message) {

        Vector messages = new Vector();
        messages.addElement(message);
        removeMessages(messages);
    }

    /**
     * Batch form of deleteMessage for Message objects: content records are deleted by uid inside
     * one beginUpdate/endUpdate pair, then the header store removes the whole batch.
     */
    public final void removeMessages(Vector messages) {

        new CallTracer();
        try {
            synchronized (contents) {
                contents.beginUpdate();
                Enumeration msgEnum = messages.elements();
                while (msgEnum.hasMoreElements()) {
                    Message m = (Message) msgEnum.nextElement();
                    int uid = m.getUid();
                    if (contents.containsKey(Integer.toString(uid))) {
                        contents.delete(uid);
                    }
                }
                contents.endUpdate();
                headers.removeMessages(messages);
            }
        } catch (StoreException se) {
            Log.errorWithCause("Couldn't delete message", se);
        }
    }

    /**
     * Batch form of deleteMessage taking raw uids; the same array goes to the header store after
     * the content deletes.
     */
    public final void deleteMessages(int[] uids) {

        new CallTracer();
        try {
            synchronized (contents) {
                contents.beginUpdate();
                for (int i = 0; i < uids.length; ++i) {
                    int uid = uids[i];
                    if (contents.containsKey(Integer.toString(uid))) {
                        contents.delete(uid);
                    }
                }
                contents.endUpdate();
                headers.removeMessagesByUid(uids);
            }
        } catch (StoreException se) {
            Log.errorWithCause("Couldn't delete message", se);
        }
    }

    /**
     * All four arrays must be non-null and the same length, index i describing uid i. A null
     * flagset entry, a flags value of -1 or a priority of -1 leaves that field unchanged. Headers
     * are updated first; if that throws, null is returned and contents are untouched. A content
     * failure is only logged, and the header result is still returned.
     */
    public final Vector updateMessages(int[] uids, Boolean[] flagsets, short[] flags, int[] priorities) {

        if (uids == null ||
                flagsets == null ||
                flags == null ||
                priorities == null) {
            throw new IllegalArgumentException("null pointer passed as argument to updateMessages");
        }
        if (uids.length != flagsets.length ||
                uids.length != flags.length ||
                uids.length != priorities.length) {
            throw new IllegalArgumentException("Each update value must have an associated UID");
        }

        Vector changedFlags;
        try {
            changedFlags = headers.updateFlags(uids, flagsets, flags);
        } catch (Exception e) {
            Log.errorWithCause("Failed to update message headers", e);
            return null;
        }

        try {
            synchronized (contents) {
                contents.beginUpdate();
                for (int i = 0, n = uids.length; i < n; ++i) {
                    boolean updateCache = false;
                    if (flagsets[i] != null) {
                        updateCache = true;
                        contents.setFlag(uids[i], 1, flagsets[i].booleanValue());
                    }
                    if (flags[i] != -1) {
                        updateCache = true;
                        contents.setFlags(uids[i], flags[i]);
                    }
                    if (priorities[i] != -1) {
                        updateCache = true;
                        contents.setPriority(uids[i], priorities[i]);
                    }
                    // Any change evicts the message from the cache so getMessage reloads the
                    // updated copy from the content store.
                    if (updateCache && cache != null) {
                        cache.remove(uids[i]);
                    }
                }
                contents.endUpdate();
            }
        } catch (Exception e) {
            Log.errorWithCause("Failed to update message contents", e);
        }

        return changedFlags;
    }

    /**
     * Saves one message's summary and, if modified, its full content through saveSummaries.
     */
    public final void saveMessage(Message message) {

        SerializedVector messages = new SerializedVector();
        messages.addObject(message);
        saveSummaries(messages);
    }

    /**
     * Unlike addMessages this assigns no uids and always writes full content; summaries dropped by
     * the header update are purged first. A header failure is logged and the content write still
     * runs.
     */
    public final void saveSummaries(SerializedVector messages) {

        new CallTracer();
        Vector keysRemoved = new Vector();
        try {
            headers.updateMessages(messages, new UidCollector(this, keysRemoved));
        } catch (StoreException se) {
            Log.errorWithCause("Exception saving message summary", se);
        }
        removeOverflow(keysRemoved, messages, contents);
        saveFullMessages(messages);
    }

    /**
     * Writes each MailMessage in the batch whose isModified is true and skips every other entry.
     * Each one is put into the cache first, and a uid of -1 throws IllegalArgumentException.
     */
    private void saveFullMessages(SerializedVector messages) {

        new CallTracer();
        synchronized (contents) {
            contents.beginUpdate();
            Enumeration msgEnum = messages.elements();
            while (msgEnum.hasMoreElements()) {
                Message m = (Message) msgEnum.nextElement();
                if (!(m instanceof MailMessage)) {
                    continue;
                }
                if (cache != null) {
                    cache.put((MailMessage) m);
                }
                int uid = m.getUid();
                if (uid == -1) {
                    throw new IllegalArgumentException("Message must already have been added before saving");
                }
                boolean retry;
                do {
                    retry = false;
                    try {
                        if (m.isModified()) {
                            contents.putMessage((MailMessage) m);
                        }
                    } catch (SerializationException cfe) {
                        // Too large to serialize: shorten the body and try again
                        MailMessage mm = (MailMessage) m;
                        // Example: a 3000-character body fails, is marked partial, cut to 1976 and
                        // retried, then to 952; if that still fails, 952 is not above 1024, so the
                        // error is logged and the loop ends.
                        int len = mm.getBody().length();
                        if (len > MESSAGE_CONTENT_LIMIT) {
                            mm.setPartial(true);
                            mm.setBody(mm.getBody().substring(0, len - MESSAGE_CONTENT_LIMIT));
                            retry = true;
                        } else {
                            Log.errorWithCause("Exception saving full message", cfe);
                        }
                    } catch (StoreException se) {
                        Log.errorWithCause("Exception saving full message", se);
                    } catch (CryptoException ce) {
                        Log.errorWithCause("Encryption Error saving full message", ce);
                    }
                } while (retry);
            }
            contents.endUpdate();
        }
    }

    /**
     * Destroys both stores, reopening the content store first if it is closed; on a StoreException
     * it logs and returns false.
     */
    public final boolean destroyStore() {

        new CallTracer();
        try {
            headers.destroy();
            if (!contents.isOpen()) {
                contents.open();
            }
            contents.destroy();
            return true;
        } catch (StoreException se) {
            Log.errorWithCause("Unexpected exception destroying message store", se);
            return false;
        }
    }

    /**
     * Does nothing when no uids were evicted. Otherwise removes matching messages from the batch,
     * destroying any that are Destroyable, then deletes each evicted uid from the content store,
     * logging and carrying on past a failed delete; endUpdate runs in finally.
     */
    private static void removeOverflow(Vector keysRemoved,
                                       SerializedVector messages, MessageContentStore store) {

        new CallTracer();
        if (keysRemoved == null || keysRemoved.size() <= 0) {
            return;
        }

        store.beginUpdate();
        try {
            if (messages != null) {

                // Drop messages whose summaries were pushed out of the header store
                for (int i = messages.items.size() - 1; i >= 0; --i) {
                    Message m = (Message) messages.elementAt(i);
                    if (m != null) {
                        int uid = m.getUid();
                        Enumeration keysEnum = keysRemoved.elements();
                        while (keysEnum.hasMoreElements()) {
                            int overflowKey =
                                    ((Integer) keysEnum.nextElement()).intValue();
                            if (uid == overflowKey) {
                                Object removed = messages.items.elementAt(i);
                                if (removed != null && removed instanceof Destroyable) {
                                    ((Destroyable) removed).destroy();
                                }
                                messages.items.removeElementAt(i);
                                // Stops at the first match, so each batch entry is removed at most
                                // once.
                                break;
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < keysRemoved.size(); ++i) {
                int uid = ((Integer) keysRemoved.elementAt(i)).intValue();
                try {
                    store.delete(uid);
                } catch (StoreException e) {
                    Log.error("Error handling mail summary overflow for " +
                            uid + ". " + e.getMessage());
                }
            }
        } finally {
            store.endUpdate();
        }
    }

    static {
        // Runs once at class load: if the "msgguid" store holds exactly one record, that record is
        // the last issued uid; otherwise the counter starts at 1 and a record is added for nextUid
        // to overwrite. Any failure leaves lastUid at 1, and uidStore stays null if the wrapper
        // could not be created, so nextUid then skips its write.
        try {
            uidStore = new RecordStoreWrapper2("msgguid");
            if (uidStore.getNumRecords() == 1) {
                lastUid = ((Integer) uidStore.getObject(1)).intValue();
            } else {
                lastUid = 1;
                uidStore.addObject(new Integer(lastUid));
            }
        } catch (RecordStoreException se) {
            Log.errorWithCause("Couldn't get last UID from store", se);
            lastUid = 1;
        } catch (SerializationException cfe) {
            Log.errorWithCause("Couldn't get last UID from store", cfe);
            lastUid = 1;
        } catch (CryptoException ce) {
            Log.errorWithCause("Couldn't get last UID from store", ce);
            lastUid = 1;
        }
    }
}
