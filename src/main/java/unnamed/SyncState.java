package unnamed;

/**
 * One state of the engine's state thread: nextState runs it and names the state to run next
 * (null ends the thread). state is 0 running, 1 pause asked, 2 paused or stopping, 3 resume pending.
 */
public abstract class SyncState {
	protected final SyncEngineContext game;
	/**
	 * resume changes state only while holding this lock.
	 */
	protected final Object lock = new Object();
	protected int state;

	protected SyncState(SyncEngineContext game) {
		this.game = game;
	}

	public abstract SyncState nextState();

	public abstract int getType();

	/** A paused state becomes resume pending; a pause not yet taken is dropped. */
	public void resume() {
		synchronized (lock) {
			// 2 goes to 3 and 1 goes to 0. A state of 0 or 3 is left as it is.
			if (state == 2) {
				state = 3;
			} else if (state == 1) {
				state = 0;
			}
		}
	}

	public boolean isResumable() {
		return state == 3;
	}

	/** Whether a paused sync was stored to be resumed. */
	protected final boolean hasPendingResume() {
		// reset runs in finally, so it happens even when getInstance or isEmpty throws.
		try {
			return !PersistSyncContext.getInstance().isEmpty();
		} finally {
			PersistSyncContext.reset();
		}
	}
}
