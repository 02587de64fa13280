package unnamed;

/** Told by the sync engine when a sync starts and when a state sets the status. */
public interface StatusListener {
    void onSyncStarted();

    void onSyncIdle();
}
