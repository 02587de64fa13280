package unnamed;

/** A sync stopped on purpose, caught before the other sync failures. */
public class AbortException extends SyncException {
	/**
	 * Only a message; the flag passed to SyncException is always false.
	 */
	public AbortException(String message) {
		super(message, false);
	}
}
