/*
 * Holds the route requests that OptionsView hands to the controller when a button or command
 * fires. A null optionsRoute hides the options button.
 */
package unnamed;

public final class OptionsModel {
	public RouteRequest contactsRoute;
	public RouteRequest contactModelRoute;
	public RouteRequest searchRoute;
	public RouteRequest searchFormModelRoute;
	public RouteRequest resetPasswordRoute;
	public RouteRequest searchFormRoute;
	public RouteRequest optionsRoute;
	public RouteRequest progressRoute;
	public RouteRequest resultRoute;
	public RouteRequest progressModelRoute;
	public RouteRequest inboxRoute;

	public void setSearchFormModelRoute(RouteRequest route) {
		searchFormModelRoute = route;
	}
}
