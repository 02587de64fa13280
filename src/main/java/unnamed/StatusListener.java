package unnamed;

/** Told by the sync engine when a sync starts. */
public interface StatusListener {
    void onSyncStarted();
}
