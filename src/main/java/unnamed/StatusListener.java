package unnamed;

/** Told by the sync engine when a sync starts, stops, goes idle or moves to its next state. */
public interface StatusListener {
    void onSyncStarted();

    void onSyncStopped();

    void onSyncIdle();
}
