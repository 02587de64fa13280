package unnamed;

/**
 * Plain holder filled by the caller: the server's wipe request and the confirm and refuse routes.
 */
public final class RemoteWipeEvent {

	public RouteRequest okTarget;
	public RouteRequest cancelTarget;
	/**
	 * The view reads only the two routes, not this field.
	 */
	public ArgumentsException exception;
}
