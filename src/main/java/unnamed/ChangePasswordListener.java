/*
 * Answers a dialog by routing the controller to the security options, with "reset required" set to
 * false in the route's settings.
 */
package unnamed;

final class ChangePasswordListener implements DialogListener {
	private final ApplicationController owner;

	ChangePasswordListener(ApplicationController owner) {
		this.owner = owner;
	}

	public final void onDialogAction(BaseDialog dialog) {
		SettingsMap map = new SettingsMap();
		map.putBoolean("reset required", false);
		owner.handleRoute(new RouteRequest(Destination.optionsDestination,
				RouteAction.securityOptionsAction, map));
	}
}
