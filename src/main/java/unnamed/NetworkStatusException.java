package unnamed;

/**
 * The server rejected the folder sync key (FolderSync status 9).
 */
public final class NetworkStatusException extends SyncException {
    public NetworkStatusException() {
        super("Invalid folder sync key", false);
    }
}
