package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.melreno.mail.Attachment;

/**
 * Confirms an attachment download or open from the reader. A download is queued on the engine,
 * which saves it to a file at the next sync; open hands that saved file to the platform, and
 * downloads it first while it is not there yet.
 */
final class AttachmentTask implements DialogListener {
    private final boolean save;
    private final Attachment attachment;

    /**
     * The owner is not kept.
     */
    AttachmentTask(EmailReader owner, boolean save, Attachment attachment) {
        this.save = save;
        this.attachment = attachment;
    }

    public void onDialogAction(BaseDialog dialog) {
        dialog.dismiss();
        // Where the saved file is expected: the encoded attachment name under the received-photos
        // directory. Save always queues a download, while open queues one only when this file is
        // missing.
        String url = DeviceInfo.getPhotoReceivedDir() + StringUtil.encodeFileName(this.attachment.getName());
        if (!this.save && exists(url)) {
            ApplicationController.showHostMessage(url);
        } else {
            MailManager.getInstance().downloadAttachment(this.attachment);
        }
    }

    /**
     * Any IOException while opening or checking counts as the file being absent, which leads to a
     * download.
     */
    private static boolean exists(String url) {
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            boolean exists = file.exists();
            file.close();
            return exists;
        } catch (IOException e) {
            return false;
        }
    }
}
