package unnamed;

/**
 * Interface that should be implemented by componets who need to receive
 * notifications about sync state changes.
 */
public interface SyncStateListener {

    /**
     * Invoked when the sync state has changed.
     *
     * @param status
     *            the new sync state
     */
    public void onStateChanged(SyncStatus status);
}
