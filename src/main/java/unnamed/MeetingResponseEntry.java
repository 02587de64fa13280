package unnamed;

import com.melreno.mail.DraftMessage;

/**
 * A queued answer to a meeting request: the reply draft, the request's server id (subject) and
 * collection id (messageId), and the answer kind (flags 8 accept, 9 tentative, 10 decline).
 */
public final class MeetingResponseEntry {
    public final DraftMessage draft;
    public final String subject;
    public final String messageId;
    public final short flags;
    public final TaskStateListener listener;
    public final Attributes context;

    public MeetingResponseEntry(DraftMessage draft, String serverId, String collectionId, short type,
            TaskStateListener listener, Attributes context) {
        this.draft = draft;
        // subject holds the request's server id and messageId its collection id.
        this.subject = serverId;
        this.messageId = collectionId;
        this.flags = type;
        this.listener = listener;
        this.context = context;
    }

    /** One answer per meeting request: entries are equal when server id and collection id are. */
    public boolean equals(Object o) {
        // Draft, kind, listener and context are ignored, so a second answer to the same request
        // counts as equal. Both ids must be non-null.
        return o instanceof MeetingResponseEntry && subject.equals(((MeetingResponseEntry) o).subject)
                && messageId.equals(((MeetingResponseEntry) o).messageId);
    }
}
