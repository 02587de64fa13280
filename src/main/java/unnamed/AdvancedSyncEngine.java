package unnamed;

import com.melreno.mail.Attachment;
import com.melreno.mail.DraftMessage;
import com.melreno.mail.Folder;
import com.melreno.mail.MessageSummary;

import java.util.Vector;

/**
 * The mail side of the sync service: folders and messages, drafts and sending, moves and
 * attachment downloads.
 */
public interface AdvancedSyncEngine {
    Vector getAllSummaries(Folder folder);

    Vector getSummariesByIds(Folder folder, int[] messageIds);

    Vector getPendingOutbox();

    /** Deletes the message (queued for the next sync). */
    void markRead(int uid, Folder folder);

    void storeDraft(DraftMessage draft);

    void sendDraft(DraftMessage draft);

    void setUnreadStatus(int uid, Folder folder, boolean unread);

    MailMessage applyUnreadStatus(int uid, Folder folder, boolean unread);

    void send(DraftMessage message, String text);

    MailMessage getFullMessage(int uid, Folder folder);

    void sendMeetingRequest(MessageInfo message);

    void addMessageListener(StoreListener listener);

    FolderList getMailboxTree();

    void queueMove(MessageSummary message, Folder sourceFolder, Folder destFolder);

    void downloadAttachment(Attachment attachment);

    ErrorResult pollAttachmentResult();

    void deleteMessage(int uid);

    void storeDraftMessage(DraftMessage draft);
}
