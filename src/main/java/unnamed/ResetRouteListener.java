/*
 * When the dialog action fires, routes to the security options screen with the "reset required"
 * argument set to true.
 */
package unnamed;

final class ResetRouteListener implements DialogListener {
	private final ApplicationController owner;

	ResetRouteListener(ApplicationController owner) {
		this.owner = owner;
	}

	public final void onDialogAction(BaseDialog event) {
		SettingsMap map = new SettingsMap();
		map.putBoolean("reset required", true);
		RouteRequest route = new RouteRequest(Destination.optionsDestination,
				RouteAction.securityOptionsAction, map);
		owner.handleRoute(route);
	}
}
