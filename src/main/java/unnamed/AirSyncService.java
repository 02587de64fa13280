package unnamed;

import java.util.Vector;

/**
 * The sync engine: its account, command channel and status, the collections it syncs and the
 * outgoing mail queue.
 */
public final class AirSyncService {
    public SyncAccount account;
    private final SyncStatus status = new SyncStatus();
    public final SyncContext settings = new SyncContext(this, status);
    public volatile boolean running;
    public EmailSyncCollection dataCollection;
    public OutboxState transport;

    public SyncStatus getStatus() {
        return status;
    }
}
