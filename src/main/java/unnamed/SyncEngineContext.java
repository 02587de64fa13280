package unnamed;

/**
 * What the engine's states use of the engine: the other states, the collections, the command
 * channel and the status shown to the user.
 */
public interface SyncEngineContext {
	SyncContext getSyncContext();

	SynchronizingState getSynchronizingState();

	ErrorState getErrorState();

	OutboxState getOutboxState();

	PimChangeChecker getPimChangeState();

	/** The state that waits to be resumed: after an abort or while the network is away. */
	PausedState getPausedState();

	EmailSyncCollection getEmailSync();

	ContactsSyncStore getContactSync();

	CalendarSync getCalendarSync();

	void setStatus(String message);

	/** Shows or hides the sync progress indicator. */
	void setProgressActive(boolean active);

	/** Keeps the failure for the paused state to show. */
	void recordFailure(Exception failure);

	void showMessage(String message);

	void showException(Exception e);
}
