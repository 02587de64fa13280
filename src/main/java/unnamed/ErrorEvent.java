package unnamed;

/**
 * Model of the error screen: the error, and an optional button labelled message leading to route.
 */
public final class ErrorEvent {

	final Exception error;
	public ApplicationController navigator;
	public String message;
	public RouteRequest route;

	/**
	 * navigator, message and route are set afterwards. A null route means no button is shown.
	 */
	public ErrorEvent(Exception error) {
		this.error = error;
	}
}
