package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;
import com.melreno.airsync.api.ServerInfo;

/**
 * The engine's command channel: runs commands for the account against the server it describes,
 * and reports progress to the engine's status.
 */
public final class SyncContext {
    /**
     * send passes whatever account is here at the time of the call, so set it before sending
     * commands.
     */
    public SyncAccount account;
    private ServerInfo serverInfo;
    private final AirSyncService service;
    private final SyncStatus status;

    /**
     * Server info is not read here; the first getServerInfo reads it.
     */
    public SyncContext(AirSyncService service, SyncStatus status) {
        this.service = service;
        this.status = status;
    }

    public AirSyncService getSyncService() {
        return service;
    }

    /** What is known of the server: kept from the last start, else nothing yet. */
    public ServerInfo getServerInfo() {
        // Read from the store at most once while the field is set. A failed read is only logged,
        // and an empty ServerInfo stands in, so this never returns null.
        if (serverInfo == null) {
            try {
                NamedObjectStore store = new NamedObjectStore("ServerInfo");
                try {
                    serverInfo = (ServerInfo) store.getObject("ServerInfo");
                } finally {
                    // Closed in finally, so the store is closed even when getObject throws.
                    store.close();
                }
            } catch (Exception e) {
                Log.errorWithCause("Reading server info", e);
            }
            if (serverInfo == null) {
                serverInfo = new ServerInfo();
            }
        }
        return serverInfo;
    }

    /** Keeps what is known of the server for the next start. */
    public void save() {
        try {
            NamedObjectStore store = new NamedObjectStore("ServerInfo");
            try {
                store.setObject("ServerInfo", serverInfo);
            } finally {
                store.close();
            }
        } catch (Exception e) {
            // A save failure is only logged; the caller is not told.
            Log.errorWithCause("Saving server info", e);
        }
    }

    /** Asks the server (OPTIONS) for its protocol version and commands. */
    public void resetServerInfo() {
        // send goes through getServerInfo, so OPTIONS itself runs with the stored or empty info.
        // Its result replaces the cached info but is not stored until save. A null result makes
        // the next getServerInfo read the store again.
        OptionsCommand options = new OptionsCommand();
        send(options);
        serverInfo = (ServerInfo) options.getResult();
    }

    public void send(Command2 command) {
        command.run(account, getServerInfo());
    }

    /**
     * Runs a Sync of one collection; a status other than 1 is thrown: 3 (invalid sync key), 12
     * (folder hierarchy changed: the folders are synced again) or any other.
     */
    public SyncState2 sync(SyncRequest request, SyncingCollectionMetaData collection) {
        send(request);
        switch (request.getStatus()) {
        case 1:
            return (SyncState2) request.getResult();
        case 3:
            throw new InvalidSyncKeyException(collection);
        case 12:
            throw new NetworkStatusException();
        default:
            // The message gets the numeric status and the collection's type name.
            String[] args = { String.valueOf(request.getStatus()), StringUtil3.getCollectionTypeName(collection) };
            throw new SyncException(Translations.getWithArgs(7, args), false);
        }
    }

    public void setStatus(String message, int progress, int progressMax) {
        status.setProgress(progress, progressMax, message);
    }

    /** Ends the progress shown for the current step. */
    public void complete() {
        status.setProgress(-1, 100, "");
    }

    /** Records the end of a sync pass. */
    public void flush() {
        // Wall-clock milliseconds at the end of the pass.
        status.setLastSyncTime(System.currentTimeMillis());
    }
}
