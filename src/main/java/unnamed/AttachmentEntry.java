package unnamed;

import com.melreno.mail.Attachment;

/**
 * A queued download of an attachment into a file of the given name in the location directory.
 */
public final class AttachmentEntry {
    public final Attachment attachment;
    public final String location;
    public final String name;
    public final TaskStateListener listener;
    public final Attributes context;

    public AttachmentEntry(Attachment attachment, String location, String name, TaskStateListener listener, Attributes context) {
        this.attachment = attachment;
        this.location = location;
        this.name = name;
        this.listener = listener;
        this.context = context;
    }

    /** Downloads of the same attachment are equal. */
    public boolean equals(Object obj) {
        // Only the attachment is compared, so entries that differ in location, name, listener or
        // context still match. A null attachment in this entry throws here.
        return obj instanceof AttachmentEntry && this.attachment.equals(((AttachmentEntry) obj).attachment);
    }
}
