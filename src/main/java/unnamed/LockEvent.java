package unnamed;

/**
 * Model of the lock screen: the password check and where to go once it passes or fails for good.
 */
public final class LockEvent {

	/**
	 * The manager checks passwords; both routes are set by the caller.
	 */
	final SecurityManager manager;
	public RouteRequest okTarget;
	public RouteRequest cancelTarget;

	public LockEvent(SecurityManager manager) {
		this.manager = manager;
	}
}
