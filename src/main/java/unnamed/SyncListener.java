package unnamed;

/** The platform handler told when a sync is complete. */
public interface SyncListener {
	void onSyncComplete();
}
