/*
 * Holds one route request so the host can run it later through the controller's handleRoute.
 */
package unnamed;

final class RouteRunnable implements Runnable {
	private final RouteRequest route;
	private final ApplicationController owner;

	RouteRunnable(ApplicationController owner, RouteRequest request) {
		this.owner = owner;
		this.route = request;
	}

	public final void run() {
		owner.handleRoute(this.route);
	}

}
