package unnamed;

/**
 * The folder list must be synced again: the server rejected the folder sync key (FolderSync status
 * 9) or its folders changed (Sync status 12).
 */
public final class NetworkStatusException extends SyncException {
    public NetworkStatusException() {
        // The false second argument goes to SyncException as is; only the message is set here.
        super("Folder list out of date", false);
    }
}
