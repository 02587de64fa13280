package unnamed;

import com.melreno.mail.DraftMessage;

/**
 * Keeps the outgoing messages that are queued for sending, leaving out those still pending.
 */
public final class QueuedMessageFilter implements ItemFilter {

    /**
     * Neither argument is kept; the test looks only at the item.
     */
    public QueuedMessageFilter(OutboxState state, byte kind) {
    }

    public final boolean accepts(Object item) {
        return item instanceof DraftMessage && ((DraftMessage) item).isSaveCopy();
    }
}
