package unnamed;

/**
 * Model of the last setup step; nextScreen is shown once the sync engine is started.
 */
public final class StartingSyncEngineViewModel {

	/**
	 * Read when the step runs, so it must be set before the view gets this model.
	 */
	public RouteRequest nextScreen;
}
