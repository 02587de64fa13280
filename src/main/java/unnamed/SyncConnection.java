package unnamed;

import com.melreno.airsync.api.ServerInfo;

/**
 * The sync service as the application sees it: its settings, its state and status, the
 * directory lookups and the wipe.
 */
public interface SyncConnection {
    void start();

    boolean isActive();

    /** Whether a wipe is in progress. */
    boolean isWiping();

    /** Whether the engine waits for the network. */
    boolean isOffline();

    /**
     * Takes a SyncAccount2; the engine's commands run with SyncAccount.
     */
    void setAccount(SyncAccount2 account);

    /** Applies the saved configuration to the engine. */
    void reloadSettings();

    /** Queues a sync of all configured collections. */
    void syncAll();

    SyncStatus getStatus();

    ServerInfo getServerInfo();

    ContactAddressLookup getAddressLookup();

    void searchGal(ScreenState screenState);

    /** Stops the service and wipes its data. */
    void wipe(Object[] containers, boolean flag, boolean stopService, ProgressTracker progressTracker, SessionContext sessionCtx);
}
