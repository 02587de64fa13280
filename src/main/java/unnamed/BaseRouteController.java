/*
 * A route controller that accepts no actions: handleAction always throws IllegalStateException
 * naming the class and action, and both lifecycle hooks do nothing.
 */
package unnamed;

public class BaseRouteController extends RouteController2 {
	protected final void handleAction(RouteAction action, SettingsMap args) {
		throw new IllegalStateException("RouteController: " + this.getClass().getName()
				+ ", RouteAction not known: " + action);
	}

	protected final void onResume() {
		// do nothing
	}

	protected final void onStart() {
		// do nothing
	}

}
