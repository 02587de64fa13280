package unnamed;

/** Receives the progress states of a long job such as a stop or a wipe. */
public interface ProgressTracker {
	/**
	 * Called with each state as the job reaches it.
	 */
	void setState(int state);
}
