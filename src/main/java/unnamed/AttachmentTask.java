package unnamed;

import com.melreno.mail.Attachment;

/**
 * Confirms an attachment download from the reader: queues it on the engine, which saves it to a
 * file at the next sync.
 */
final class AttachmentTask implements DialogListener {
    private final Attachment attachment;

    AttachmentTask(EmailReader owner, boolean save, Attachment attachment) {
        this.attachment = attachment;
    }

    public void onDialogAction(BaseDialog dialog) {
        dialog.dismiss();
        MailManager.getInstance().downloadAttachment(this.attachment);
    }
}
