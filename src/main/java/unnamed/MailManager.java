/*
 * Process-wide singleton that forwards mail operations to the engine returned by ServiceLocator
 * and relays that engine's store callbacks to registered MailChangeListeners. The constructor
 * registers this object with the engine, so the engine's messagesAdded, messagesChanged and
 * messagesRemoved calls arrive here and go to each listener in turn, a failing listener being
 * logged and skipped. notifiedFolders records folders already handled by notifyFoldersOpened; for
 * those, summary queries return empty vectors until a messagesAdded call for that folder clears
 * the entry. It also tracks a current folder and an inbox-changed flag set by folderChanged.
 */
package unnamed;

import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.MessageSummary;

import java.util.Enumeration;
import java.util.Vector;

public final class MailManager implements FolderListener, StoreListener, AdvancedSyncEngine {

    private static final Object lock = new Object();
    private static MailManager instance;

    // Listeners
    private Vector listeners = new Vector();

    /**
     * Engine that every delegating method forwards to; fixed at construction.
     */
    private AdvancedSyncEngine service;
    private Object context;
    private Object data;

    private Folder currentFolder;
    private boolean inboxChanged;
    /**
     * Folders already handled by notifyFoldersOpened; the vector itself is the lock for reading
     * and changing this set.
     */
    private Vector notifiedFolders = new Vector();

    private MailManager() {
        service = ServiceLocator.getAdvancedEngine();

        service.addMessageListener(this);
    }

    /**
     * Creates the instance on first call under a class-wide lock, so concurrent first calls
     * construct and register only one manager.
     */
    public static MailManager getInstance() {

        synchronized (lock) {
            if (instance == null) {
                instance = new MailManager();
            }
        }

        return instance;
    }

    public static void initialize() {
    }


    // Listeners
    public final void addListener(MailChangeListener l) {

        // Null is rejected and a listener already present is not added again, so each one is
        // notified once per event.
        if (l == null) {
            throw new IllegalArgumentException();
        }
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.addElement(l);
            }
        }
    }

    public final void removeListener(MailChangeListener l) {

        if (l == null) {
            throw new IllegalArgumentException();
        }
        synchronized (listeners) {
            listeners.removeElement(l);
        }
    }

    /**
     * Called on both connect and disconnect; each listener's exception is logged so the remaining
     * listeners still run.
     */
    private void notifyEmailChanged() {
        Enumeration listenerEnum = listeners.elements();
        while (listenerEnum.hasMoreElements()) {
            MailChangeListener l = (MailChangeListener) listenerEnum.nextElement();
            try {
                l.emailChanged();
            } catch (Throwable ex) {
                Log.errorWithCause("Could not emailChanged: " + l, ex);
            }
        }
    }
    
    public final void markRead(int id, Folder folder) {
        service.markRead(id, folder);
    }

    public final void storeDraft(DraftMessage draft) {
        service.storeDraft(draft);
    }

    public final void sendDraft(DraftMessage draft) {
        service.sendDraft(draft);
    }

    public final Vector getPendingOutbox() {
        return service.getPendingOutbox();
    }

    public final MailMessage getFullMessage(int msgId, Folder folder) {
        return service.getFullMessage(msgId, folder);
    }

    public final void send(DraftMessage dm, String body) {
        service.send(dm, body);
    }

    public final void setUnreadStatus(int msgKey, Folder folder, boolean extractAttachments) {
        service.setUnreadStatus(msgKey, folder, extractAttachments);
    }

    public final MailMessage applyUnreadStatus(int msgId, Folder folder, boolean isSent) {
        return service.applyUnreadStatus(msgId, folder, isSent);
    }

    /**
     * Stays true after an inbox add or remove until clearInboxChanged is called.
     */
    public final boolean isInboxChanged() {
        return inboxChanged;
    }

    public final void clearInboxChanged() {
        inboxChanged = false;
    }

    /**
     * Only inbox folders (type 2) set the flag, and only when messages were actually added or
     * removed. A null folder (the folder list itself changed) sets nothing.
     */
    public final void folderChanged(Folder folder,
                                    boolean messagesAdded,
                                    boolean messagesRemoved) {
        if (folder != null && folder.type == 2 && (messagesAdded || messagesRemoved)) {
            inboxChanged = true;
        }
    }

    /**
     * Removing the folder first means getAllSummaries and getSummariesByIds query the engine for
     * it again before listeners react.
     */
    public final void messagesAdded(Folder folder, int[] uids) {

        synchronized (notifiedFolders) {
            notifiedFolders.removeElement(folder);
        }
        Enumeration listenerEnum = listeners.elements();
        while (listenerEnum.hasMoreElements()) {
            MailChangeListener l = (MailChangeListener) listenerEnum.nextElement();
            try {
                l.messagesAdded(folder, uids);
            } catch (Throwable ex) {
                Log.errorWithCause("Could not notify listener of added messages: " + l, ex);
            }
        }
    }

    public final void messagesChanged(Folder folder, int[] msgIds) {
        Enumeration listenerEnum = listeners.elements();
        while (listenerEnum.hasMoreElements()) {
            MailChangeListener l = (MailChangeListener) listenerEnum.nextElement();
            try {
                l.messagesChanged(folder, msgIds);
            } catch (Throwable ex) {
                Log.errorWithCause("Could not notify listener of changed messages: " + l, ex);
            }
        }
    }

    public final void messagesRemoved(Folder folder, int[] uids) {
        Enumeration listenerEnum = listeners.elements();
        while (listenerEnum.hasMoreElements()) {
            MailChangeListener l = (MailChangeListener) listenerEnum.nextElement();
            try {
                l.messagesRemoved(folder, uids);
            } catch (Throwable ex) {
                Log.errorWithCause("Could not notify listener of removed messages: " + l, ex);
            }
        }
    }

    /**
     * For each folder not yet recorded: if it is the current folder, every summary is fetched and
     * its uid reported to listeners as removed; the folder is then recorded, so later summary
     * queries for it return empty. The fetch must come before the folder is added, or
     * getAllSummaries would return nothing. Listeners run while the notifiedFolders lock is held,
     * and the nested lock in getAllSummaries succeeds because Java monitors are reentrant.
     */
    public final void notifyFoldersOpened(Vector folders) {

        synchronized (notifiedFolders) {
            Enumeration folderEnum = folders.elements();
            while (folderEnum.hasMoreElements()) {
                Folder folder = (Folder) folderEnum.nextElement();
                if (notifiedFolders.contains(folder)) {
                    continue;
                } else if (folder.equals(currentFolder)) {

                    Vector uids = MailManager.getInstance().getAllSummaries(folder);

                    // Example: summaries with uids 4 and 9 produce messagesRemoved(folder, [4,
                    // 9]).
                    int[] intUids = new int[uids.size()];
                    for (int i = 0; i < intUids.length; ++i) {
                        intUids[i] = ((MessageSummary) uids.elementAt(i)).getUid();
                    }
                    MailManager.getInstance().messagesRemoved(folder, intUids);
                }
                notifiedFolders.addElement(folder);
            }
        }
    }

    public final TwoSlotStringStore getFolderTree() {
        return null;
    }

    public final void setContext(Object context) {
        this.context = context;
    }

    public final Object getContext() {
        return context;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final Object getData() {
        return data;
    }

    public final void onConnected() {
        notifyEmailChanged();
    }

    public final void onDisconnected() {
        notifyEmailChanged();
    }

    public final void addMessageListener(StoreListener listener) {
        service.addMessageListener(listener);
    }

    public final FolderList getMailboxTree() {
        return service.getMailboxTree();
    }

    /**
     * Returns an empty vector instead of the engine's list for any folder recorded by
     * notifyFoldersOpened.
     */
    public final Vector getAllSummaries(Folder folder) {

        synchronized (notifiedFolders) {
            if (notifiedFolders.contains(folder)) {
                return new Vector();
            }
        }
        return service.getAllSummaries(folder);
    }

    public final Vector getSummariesByIds(Folder folder, int[] currentMsgs) {

        synchronized (notifiedFolders) {
            if (notifiedFolders.contains(folder)) {
                return new Vector();
            }
        }
        return service.getSummariesByIds(folder, currentMsgs);
    }

    public final void setCurrentFolder(Folder currentFolder) {
        this.currentFolder = currentFolder;
    }

    public final Folder getCurrentFolder() {
        return currentFolder;
    }

    public final void queueMove(MessageSummary message, Folder deleteFolder, Folder archiveFolder) {
        service.queueMove(message, deleteFolder, archiveFolder);
    }

    public final void deleteMessage(int msgId) {
        service.deleteMessage(msgId);
    }

    public final void storeDraftMessage(DraftMessage dm) {
        service.storeDraftMessage(dm);
    }

    public final void downloadAttachment(Attachment a) {
        service.downloadAttachment(a);
    }

    public final ErrorResult pollAttachmentResult() {
        return service.pollAttachmentResult();
    }

    public final void sendMeetingRequest(MessageInfo messageInfo) {
        service.sendMeetingRequest(messageInfo);
    }
}
